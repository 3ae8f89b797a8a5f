/*
 * Renders a track's waveform as the face of a Swing progress bar and overlays the play position,
 * calculation progress, silence ranges, cue points and action triggers. A background thread
 * repeatedly runs doCalcAction, which takes the newest filename from a queue, reuses a stored
 * WaveformCache when one covers the full width, and otherwise opens the file natively and fills
 * the image a few pixels per step, starting at the play position. Computed columns go into the
 * cache, which is saved once every pixel is done. Beat events travel between this cache and the
 * native player, and the listener is removed around every beat-list update.
 */
package com.solvato.waveformcontrol.swing;

import com.solvato.model.Player_IF;
import com.solvato.model.pn.BeatEvent;
import com.solvato.model.pn.BeatTrackListener;
import com.solvato.model.pn.PlayerFmod4;
import com.solvato.util.UMBufferUtils;
import com.solvato.waveformcontrol.core.UM30WaveformSettings;
import com.solvato.waveformcontrol.core.WaveformCache;
import com.solvato.waveformcontrol.core.WaveformSettings;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicProgressBarUI;

import model.PlayerNative;

/**
 * Acts as both the progress bar's UI delegate and a beat-track listener. The image is written by
 * the calculation thread and drawn by paintDeterminate, and both share the fields below.
 */
public class BarSearchWaveUI extends BasicProgressBarUI implements ActionListener, BeatTrackListener {

	/**
	 * Sets the span of audio, in ms, that one calculation step covers, and also how long the
	 * thread sleeps between polls while idle.
	 */
	private static final int MAX_MS_PER_STEP = 500;
	private static final int REFRESH_SCALE_AFTER_MS = 500;
	/**
	 * SCALE_MAX is about 0.707 and SCALE_AVG about 0.293, so together they split the full height
	 * between peak and average amplitude.
	 */
	private static final float SCALE_MAX = 1f / (float) Math.sqrt(2);
	private static final float SCALE_AVG = 1 - SCALE_MAX;
	private Player_IF player = null;
	private WaveformSettings waveformSettings = null;
	private Thread calcThread;
	private int calcDelay = 40;
	private BufferedImage image = null;

	private static TexturePaint placeholderTexture;
	/**
	 * Holds at most one request at a time, because every producer clears the queue before
	 * offering. A null filename is queued as "".
	 */
	private final LinkedBlockingQueue<String> pendingFilenames = new LinkedBlockingQueue<String>();
	private boolean imageCalcIsFinished = true;
	private ByteBuffer sampleBuffer = null;
	/**
	 * Native file handle from PlayerFmod4, or 0 when no file is open.
	 */
	private long filePointer = 0;
	/**
	 * currentFilename names the file the image and cache belong to, and currentOpenFilename names
	 * the file behind filePointer. The two can differ while a switch is in progress.
	 */
	private String currentFilename = "";
	private String currentOpenFilename = "";
	private Color currentColor;
	private WaveformCache cache = new WaveformCache();
	private float currentMaxScale = 1;
	private float currentAvgScale = 1;
	/**
	 * Counts calculation steps between scale refreshes. setCalcDelay derives it, for example 500 /
	 * 40 = 12.
	 */
	private int refreshScaleAfterSteps = Integer.MAX_VALUE;
	private int cachedPixelPosition;
	private boolean showSilence = true;
	/**
	 * Fractions of the draw width in 0..1. A value of 0 or less, the default being -1, means no
	 * silence band is drawn on that side.
	 */
	private double startSilence = -1;
	private double endSilence = -1;
	private boolean showCuePoints = true;
	private boolean showActionTrigger = true;
	private List<Long> cuePoints = new ArrayList<Long>();
	private List<TriggerState> actiontriggers = new ArrayList<TriggerState>();
	/**
	 * Calculation progress in percent. The progress line is drawn only while the value is strictly
	 * between 0 and 100.
	 */
	private double calcPercentage = 0;
	private Logger logger = Logger.getLogger(this.getClass().getName());
	private boolean isCopyInstance = false;
	public String debug;
	private long current_cachesize;

	@Override
	protected void installListeners() {
		// Repaints only when the value moves to a different pixel column, so value changes within
		// one pixel cause no repaint.
		progressBar.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {

				int x = getValueInPixel();

				if (x != cachedPixelPosition) {

					cachedPixelPosition = x;

					if (progressBar != null) {
						progressBar.repaint();
					}
				}
			}

		});
	}


	/**
	 * Player IDs 1 and 3 get settings A and IDs 2 and 4 get settings B. For any other ID, Init is
	 * not called, so player and settings stay null and no calculation thread starts.
	 */
	public BarSearchWaveUI(Player_IF player) {
		if ((player.getPlayerID() == 1) || (player.getPlayerID() == 3)) {
			Init(player, UM30WaveformSettings.SEARCH_WAVEFORM_A.waveformSetting);
		}

		if ((player.getPlayerID() == 2) || (player.getPlayerID() == 4)) {
			Init(player, UM30WaveformSettings.SEARCH_WAVEFORM_B.waveformSetting);
		}

	}

	private BarSearchWaveUI(Player_IF player, WaveformSettings waveformSettings) {
		Init(player, waveformSettings);
	}

	/**
	 * Registers for beat events, starts the calculation thread through setCalcDelay, and queues
	 * the player's current file for the first calculation.
	 */
	private void Init(Player_IF player, WaveformSettings waveformSettings) {
		this.player = player;
		this.waveformSettings = waveformSettings;
		PlayerNative.addBeatTrackQueueListener(this.player.getPlayerID(), this);
		setCalcDelay(calcDelay);
		restartWaveformCalculation();
	}

	public WaveformSettings getWaveformSettings() {
		return waveformSettings;
	}

	/**
	 * Starts the worker thread only on the first call; later calls change only the delay and the
	 * refresh step count. The thread never ends. It sleeps 500 ms between steps while
	 * imageCalcIsFinished is true and loops without sleeping while a calculation is running.
	 */
	public void setCalcDelay(int delay) {
		calcDelay = delay;

		if (delay > 0) {
			refreshScaleAfterSteps = REFRESH_SCALE_AFTER_MS / delay;
		} else {
			refreshScaleAfterSteps = progressBar.getWidth() / 10;
		}

		if (calcThread == null) {
			calcThread = new Thread(new Runnable() {

				@Override
				public void run() {
					while (true) {
						try {
							doCalcAction();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						try {
							if (imageCalcIsFinished) {
								Thread.sleep(imageCalcIsFinished ? MAX_MS_PER_STEP : calcDelay);
							}
						} catch (InterruptedException ex) {
							logger.log(Level.WARNING, "", ex);
						}
					}
				}

			});
			calcThread.start();
		}
	}

	@Override
	public void paintIndeterminate(Graphics g, JComponent c) {
		super.paintIndeterminate(g, c);
	}

	/**
	 * Paints in layers, each over the last: waveform image (or an empty background), progress
	 * line, silence hatching, play-position mask and line, then cue and trigger markers.
	 */
	@Override
	public void paintDeterminate(Graphics g, JComponent c) {
		if ((progressBar == null) || (progressBar.getWidth() <= 0) || (progressBar.getHeight() <= 0)) {
			return;
		}

		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);

		int x;
		long lengthMs = 0;
		int drawWidth = getDrawWidth();
		int drawHeight = getDrawHeight();

		if (image != null) {
			// The image is stretched to the current draw area. A width mismatch after a resize
			// queues a recalculation, and the stretched old image stays visible until then.
			g2d.drawImage(image, getDrawLeft(), getDrawTop(), drawWidth, drawHeight, null);

			if (image.getWidth() != drawWidth) {
				restartWaveformCalculation();
			}
		} else {
			drawBackground(g2d, getDrawLeft(), getDrawTop(), drawWidth, drawHeight);
		}

		if ((calcPercentage > 0) && (calcPercentage < 100)) {
			// Example: 25 % of a 400 px draw width gives x = 100, so the gradient covers the first
			// 100 px of the one-pixel line at the top.
			x = (int) ((calcPercentage * drawWidth / 100) + .5);
			int x2 = getDrawLeft() + x;

			g2d.setColor(Color.BLACK);
			g2d.fillRect(getDrawLeft(), getDrawTop(), drawWidth, 1);

			g2d.setPaint(new GradientPaint(x2 - (drawWidth / 2), 0, waveformSettings.getBeatColor(0x7f), x2, 0,
					waveformSettings.getBeatColor(0xbf)));
			g2d.fillRect(getDrawLeft(), getDrawTop(), x, 1);
		}

		if (player != null) {
			lengthMs = player.getLength();
		}

		if (showSilence && (lengthMs > 0))
		{
			createPlaceholderTexture();

			g2d.setPaint(placeholderTexture);

			if (startSilence > 0) {
				g2d.fillRect(getDrawLeft(), getDrawTop(), (int) (drawWidth * startSilence), drawHeight);
			}

			if (endSilence > 0) {
				// Example: endSilence 0.9 with width 400 gives p = 360, so columns 360 to 399 are
				// hatched.
				int p = (int) (drawWidth * endSilence);
				g2d.fillRect(getDrawLeft() + p, getDrawTop(), drawWidth - p, drawHeight);
			}

			g2d.setPaint(Color.BLACK);
		}

		x = getValueInPixel();

		g2d.setColor(waveformSettings.getPlayPositionMask());
		// Darkens the already-played part with the mask color, then draws a 2 px line around x and
		// arrow markers at the top and bottom edges.
		g2d.fillRect(getDrawLeft(), getDrawTop(), x + 2, drawHeight);
		g2d.setColor(waveformSettings.getPlayPositionColor());
		g2d.fillRect(x - 1, getDrawTop(), 2, drawHeight);

		WaveformPanel.fillArrow(g2d, x - 1, 0, +3, true);
		WaveformPanel.fillArrow(g2d, x - 1, drawHeight - 1, -3, true);

		if (showCuePoints && (lengthMs > 0)) {
			g2d.setColor(waveformSettings.getCuePointColor());
			for (Long point : cuePoints) {
				if (point > 0) {
					// Point is a Long, so the product is computed in long arithmetic. Example: 400
					// px, a point at 30000 ms and a length of 120000 ms give column 100, and the 2
					// px mark starts at 99.
					g2d.fillRect(getDrawLeft() + ((int) (drawWidth * point / lengthMs)) - 1, getDrawTop(), 2,
							drawHeight);
				}
			}

		}
		if (showActionTrigger && (lengthMs > 0)) {
			for (TriggerState state : actiontriggers) {
				if (state.getIs_active()) {
					g2d.setColor(waveformSettings.getActionTriggerColor_Active());
				} else {
					g2d.setColor(waveformSettings.getActionTriggerColor_Deactive());
				}
				if (state.getTime() > 0) {
					g2d.fillRect(getDrawLeft() + ((int) (drawWidth * state.getTime() / lengthMs)) - 1, getDrawTop(), 2,
							drawHeight);
				}
			}

		}

		g2d.dispose();

	}

	/**
	 * Builds one 11×11 translucent tile of diagonal stripes in the silence color. The tile is
	 * static and built once, so every instance uses the silence color of whichever instance paints
	 * silence first.
	 */
	private void createPlaceholderTexture() {
		if (placeholderTexture != null) {
			return;
		}

		int size = 11;
		BufferedImage texture = progressBar.getGraphicsConfiguration().createCompatibleImage(size, size,
				Transparency.TRANSLUCENT);

		Graphics2D g2dTexture = texture.createGraphics();
		g2dTexture.setColor(waveformSettings.getSilenceColor());
		g2dTexture.fillPolygon(new int[] { 0, texture.getWidth() / 2, 0 },
				new int[] { 0, 0, texture.getHeight() / 2 }, 3);
		g2dTexture.fillPolygon(new int[] { texture.getWidth(), texture.getWidth(), texture.getWidth() / 2, 0 },
				new int[] { 0, texture.getHeight() / 2, texture.getHeight(), texture.getHeight() }, 4);
		g2dTexture.dispose();

		placeholderTexture = new TexturePaint(texture, new Rectangle(texture.getWidth(), texture.getHeight()));
	}

	private int getDrawLeft() {
		return progressBar.getInsets().left;
	}

	private int getDrawTop() {
		return progressBar.getInsets().top;
	}

	private int getDrawWidth() {
		return progressBar.getWidth() - progressBar.getInsets().left - progressBar.getInsets().right;
	}

	private int getDrawHeight() {
		return progressBar.getHeight() - progressBar.getInsets().top - progressBar.getInsets().bottom;
	}

	/**
	 * Maps the bar value into the draw width and rounds it. Example: range 1000, value 250 and
	 * width 400 give 100. A range of 0 or less yields 0, and negative results are clamped to 0.
	 */
	private int getValueInPixel() {
		if (progressBar == null) {
			return 0;
		}

		int x = 0;
		int range = progressBar.getMaximum() - progressBar.getMinimum();

		if (range > 0) {
			x = (int) ((progressBar.getValue() * getDrawWidth() / (float) range) + .5f);
		}

		if (x < 0) {
			x = 0;
		}

		return x;
	}

	public boolean isCalculationFinished() {
		return imageCalcIsFinished;
	}

	public void showSilence(boolean showSilence) {
		if (this.showSilence != showSilence) {
			this.showSilence = showSilence;

			if (progressBar != null) {
				progressBar.repaint();
			}
		}
	}

	/**
	 * Does not repaint; the new range shows on the next paint.
	 */
	public void setSilence(double startSilence, double endSilence) {
		this.startSilence = startSilence;
		this.endSilence = endSilence;
	}

	public void showCuePoints(boolean showCuePoints) {
		if (this.showCuePoints != showCuePoints) {
			this.showCuePoints = showCuePoints;

			if (progressBar != null) {
				progressBar.repaint();
			}
		}
	}

	public void showActionTrigger(boolean showActionTrigger) {
		if (this.showActionTrigger != showActionTrigger) {
			this.showActionTrigger = showActionTrigger;

			if (progressBar != null) {
				progressBar.repaint();
			}
		}
	}

	public void setCalcPercentage(double calcPercentage) {
		this.calcPercentage = calcPercentage;

		if (progressBar != null) {
			progressBar.repaint();
		}
	}

	/**
	 * Duplicates are allowed. removeActionTrigger deletes every entry at that time, and neither
	 * method repaints.
	 */
	public void addActionTrigger(long actiontriggerposition, boolean isactive) {
		TriggerState state = new TriggerState(actiontriggerposition, isactive);

		actiontriggers.add(state);
	}

	public void removeActionTrigger(long actiontriggerposition) {
		for (Iterator<TriggerState> it = actiontriggers.iterator(); it.hasNext();) {
			TriggerState state = it.next();
			if (state.getTime() == actiontriggerposition) {
				it.remove();
			}
		}
	}

	/**
	 * Keeps only positive millisecond values and ignores the map keys. The List overload copies
	 * every element, and painting then skips those of 0 or less.
	 */
	public void setCuePoints(Map<Integer, Long> cuePoints) {
		this.cuePoints.clear();

		for (Long cuePointMs : cuePoints.values()) {
			if (cuePointMs > 0) {
				this.cuePoints.add(cuePointMs);
			}
		}

		if (progressBar != null) {
			progressBar.repaint();
		}
	}

	/**
	 * Every trigger taken from the map is added as active.
	 */
	public void setActionTrigger(Map<Integer, Long> actiontriggersmap) {
		actiontriggers.clear();

		for (Long actiontriggerMs : actiontriggersmap.values()) {
			if (actiontriggerMs > 0) {
				addActionTrigger(actiontriggerMs, true);
			}
		}

		if (progressBar != null) {
			progressBar.repaint();
		}
	}

	public void setCuePoints(List<Long> cuePoints) {
		this.cuePoints.clear();

		if (cuePoints != null) {
			this.cuePoints.addAll(cuePoints);
		}

		if (progressBar != null) {
			progressBar.repaint();
		}
	}

	public void refresh() {
		if (progressBar != null) {
			progressBar.repaint();
		}

		restartWaveformCalculation();
	}

	/**
	 * Same as restartWaveformCalculation but also requeues when the file is unchanged yet the
	 * natively opened file is a different one. In the else branch nothing is recalculated, and
	 * stored beat events matching the file are sent back to the native player.
	 */
	public void restartWaveformCalculation4P() {
		if (player == null) {
			return;
		}

		String filename = player.getFilename();

		if ((image == null) || (progressBar == null) || (image.getWidth() != getDrawWidth())
				|| (image.getHeight() != getDrawHeight()) || (filename == null) || !filename.equals(currentFilename)
				|| ((filename.equals(currentFilename) && !currentFilename.equals(currentOpenFilename))
				|| !waveformSettings.getMainColor().equals(currentColor)))
		{
			pendingFilenames.clear();
			pendingFilenames.offer((filename != null) ? filename : "");

			calcPercentage = 0;
		} else if (cache != null) {
			if ((cache.beatEvents != null) && (cache.beatEvents.size() > 0) && cache.equals(filename)) {

				delegateBeatEvents(cache.beatEvents, cache.beatInterval, cache.beatPhaseShift);
			}
		}
	}

	private void restartWaveformCalculation() {
		
		if (player == null) {
			return;
		}

		String filename = player.getFilename();

		// Queues a recalculation if the image is missing, differs in size from the draw area,
		// belongs to another file, or was drawn in another main color.
		if ((image == null) || (progressBar == null) || (image.getWidth() != getDrawWidth())
				|| (image.getHeight() != getDrawHeight()) || (filename == null) || !filename.equals(currentFilename)
				|| !waveformSettings.getMainColor().equals(currentColor))
		{
			pendingFilenames.clear();
			pendingFilenames.offer((filename != null) ? filename : "");

			calcPercentage = 0;
		} else if (cache != null) {
			if ((cache.beatEvents != null) && (cache.beatEvents.size() > 0) && cache.equals(filename)) {

				delegateBeatEvents(cache.beatEvents, cache.beatInterval, cache.beatPhaseShift);
			}
		}

	}

	/**
	 * Beat-tracking callback. The percentage drives the progress line. A finished result is stored
	 * in the cache, while an unfinished one clears cached beat data, using -1 as the "unset"
	 * marker.
	 */
	public void setBeatEvents(ArrayList<BeatEvent> beatEvents, double percent, boolean finished, double beatInterval,
			double beatPhaseShift) {
		setCalcPercentage(percent);
		
		if (finished) {
			saveBeatEvents(beatEvents, beatInterval, beatPhaseShift);
		} else {
			cache.beatEvents = null;
			cache.beatInterval = -1;
			cache.beatPhaseShift = -1;
		}
	}

	public void startBeatTracking(boolean start) {
		try {
			if (start) {
				// Clears the native beat list before tracking restarts, so old beats of another
				// file are not kept.
				delegateBeatEvents(null, -1, 1);
			}

			long result = PlayerNative.startBeatTracking(player.getPlayerID(), start);

			if (result != 1) {
				logger.warning("PlayerNative.startBeatTracking(" + start + ") returned " + result);
			}
		} catch (UnsatisfiedLinkError ex) {
			logger.log(Level.SEVERE, "BeatTracking missing in PlayerNative", ex);
		}
	}

	/**
	 * Removes this listener while the native list is replaced and adds it back afterwards. It
	 * returns true only when the native call reports 1, and false on any exception.
	 */
	private boolean delegateBeatEvents(ArrayList<BeatEvent> beatEvents, double beatInterval, double beatPhaseShift) {
		int playerID = player.getPlayerID();
		int result = 0;

		try {
			PlayerNative.removeBeatTrackQueueListener(playerID, this);
			result = PlayerNative.updateBeatList(playerID, true, beatEvents, 0, beatInterval, beatPhaseShift);
			PlayerNative.addBeatTrackQueueListener(playerID, this);
			return result == 1;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Ignores null or empty beat lists, so an empty result never overwrites stored beats.
	 */
	public void saveBeatEvents(ArrayList<BeatEvent> beatEvents, double beatInterval, double beatPhaseShift) {
		if ((beatEvents != null) && (beatEvents.size() > 0) && (cache != null)) {
			cache.setBeatInterval(beatInterval);
			cache.setBeatPhaseShift(beatPhaseShift);
			cache.setBeatEvents(beatEvents);

			saveRawData(false);
		}
	}

	private void saveRawData(boolean recalcWeightedMaximum) {
		if (cache != null) {
			if (recalcWeightedMaximum) {
				refreshScale();
			}
			
			// Writes only for non-copy instances, and only while the cache still belongs to the
			// player's current file, so a result computed for a file that has since been replaced
			// is not saved.
			if (!isCopyInstance && currentFilename.equals(player.getFilename())) {
				
				boolean isSaved = cache.save(player,player.getPlayerID());
				
				if (isSaved) {
					logger.fine("CACHE_LENGHT: " + cache.length);
					logger.fine("PLAYER_LENGHT: " + player.getLength());
					logger.fine("CACHE_FILENAME: " + cache.filename);
					logger.fine("CURRENT_TITLE: " + currentFilename);
					logger.fine("CURRENT_OPEN_TITLE: " + currentOpenFilename);
					logger.fine((isCopyInstance) ? "MINI Player" : "BIG Player");
					logger.fine("Saved Waveform Cache");
				}
			}
		}
	}

	/**
	 * Stops beat tracking, then either hands stored beats to the player or restarts tracking for a
	 * non-empty filename. A non-empty stored cache becomes this.cache and is drawn at min(cache
	 * width, draw width). It returns true only when that fills the full width. For example, a
	 * 300-column cache on a 400 px bar returns false, and the caller then recalculates at 400.
	 */
	private boolean loadAndDrawRawData(String filename, GraphicsConfiguration gc,
			int cachefilePlayerid) {

		startBeatTracking(false);

		WaveformCache cache = WaveformCache.load(filename, player.getLength(), player.getPlayerID());
		logger.fine((isCopyInstance) ? "MINI Player" : "BIG Player");
		logger.fine("CACHE: " + cache);
		if ((cache != null) && (cache.beatEvents != null) && (cache.beatEvents.size() > 0)) {
			delegateBeatEvents(cache.beatEvents, cache.beatInterval, cache.beatPhaseShift);
		} else if ((filename != null) && (filename.length() > 0)) {

			startBeatTracking(true);

		}

		if ((cache != null) && !cache.isEmpty()) {
			logger.fine("CACHE_FILENAME: " + cache.filename);
			logger.fine("CURRENT_TITLE: " + filename);
			logger.fine((isCopyInstance) ? "MINI Player" : "BIG Player");
			logger.fine("Loaded Waveform Cache is Valid");

			this.cache = cache;

			int drawWidth = getDrawWidth();
			int imageWidth = Math.min(cache.getWidth(), drawWidth);

			image = gc.createCompatibleImage(imageWidth, getDrawHeight(), Transparency.OPAQUE);

			drawRawData();

			currentFilename = filename;
			currentColor = waveformSettings.getMainColor();
			imageCalcIsFinished = (image.getWidth() == drawWidth);

			progressBar.repaint();

			return imageCalcIsFinished;
		}

		return false;
	}

	/**
	 * Replays cache columns into the image, 8 values per column. When several columns fall on one
	 * image pixel, min and max accumulate over them; for example, with 800 columns into 400 px,
	 * columns 0 and 1 share pixel 0. Band values are stored halved, so they are doubled and
	 * clamped to 0..255 here.
	 */
	private boolean drawRawData() {
		if ((cache == null) || (cache.waveform == null) || (image == null)) {
			return false;
		}

		currentMaxScale = cache.getMaximumScale();
		currentAvgScale = cache.getAverageScale();

		Graphics2D g2d = image.createGraphics();
		g2d.setBackground(waveformSettings.getBackgroundColor());

		int xImage;
		int xPrev = -1;
		int lowPassAvg, midPassAvg, highPassAvg;
		int minValue = 0, maxValue = 0;
		int xCache = 0;

		for (int i = 0; i + 3 < cache.waveform.length; i += 8) {
			if (cache.isCalculated(xCache)) {
				xImage = xCache * image.getWidth() / cache.getWidth();

				if (xImage != xPrev) {
					maxValue = 0;
					minValue = 0;
					xPrev = xImage;
				}

				if (cache.waveform[i] < minValue) {
					minValue = cache.waveform[i];
				}

				if (cache.waveform[i + 1] > maxValue) {
					maxValue = cache.waveform[i + 1];
				}

				lowPassAvg = Math.max(0, Math.min(255, cache.waveform[i + 4] * 2));
				midPassAvg = Math.max(0, Math.min(255, cache.waveform[i + 5] * 2));
				highPassAvg = Math.max(0, Math.min(255, cache.waveform[i + 6] * 2));

				drawPointScaled(g2d, xImage, minValue, maxValue, cache.waveform[i + 2], cache.waveform[i + 3],
						lowPassAvg, midPassAvg, highPassAvg);
			}

			xCache++;
		}

		return true;
	}

	/**
	 * Redraws the image from the cache, for example after the colors in the settings changed.
	 */
	public void forceRepaint() {
		drawRawData();
		progressBar.repaint();
	}

	/**
	 * Redraws only when the cache reports a recalculated maximum and one of its scales differs
	 * from the scales used for the current image.
	 */
	public void refreshScale() {
		if ((cache != null) && cache.recalcWeightedMaximum()
				&& ((cache.getMaximumScale() != currentMaxScale) || (cache.getAverageScale() != currentAvgScale))) {
			drawRawData();
			progressBar.repaint();
		}
	}

	/**
	 * Runs the same step as the worker thread, so a Swing Timer can also drive it.
	 */
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		doCalcAction();
	}

	/**
	 * Each call does at most one unit of work: it prepares an image for a queued file, or computes
	 * one chunk of pixels, or opens the player's current file.
	 */
	private void doCalcAction() {
		if ((player != null) && (progressBar != null) && (progressBar.getWidth() > 0)
				&& (progressBar.getHeight() > 0)) {
			String filename;

			if ((filename = pendingFilenames.poll()) != null) {
				GraphicsConfiguration gc = progressBar.getGraphicsConfiguration();

				// A missing graphics configuration, for example a bar not yet shown, aborts this
				// step after the filename has already been taken from the queue.
				if (gc == null) {
					return;
				}

				if (loadAndDrawRawData(filename, gc, player.getPlayerID())) {
					return;
				}

				BufferedImage newImage = gc.createCompatibleImage(getDrawWidth(), getDrawHeight(),
						Transparency.OPAQUE);
				Graphics2D g2d = newImage.createGraphics();

				// A new file or color starts from an empty background and resets the scales to 1.
				// Otherwise the old image is stretched onto the new size as a preview until the
				// columns are recomputed.
				if ((image == null) || (filename == null) || !filename.equals(currentFilename)
						|| !waveformSettings.getMainColor().equals(currentColor)) {
					drawBackground(g2d, 0, 0, newImage.getWidth(), newImage.getHeight());

					currentFilename = filename;
					currentColor = waveformSettings.getMainColor();
					currentMaxScale = 1;
					currentAvgScale = 1;
				} else {
					g2d.drawImage(image, 0, 0, newImage.getWidth(), newImage.getHeight(), null);
					drawEmptyWaveform(g2d, 0, 0, newImage.getWidth(), newImage.getHeight());
				}

				image = newImage;

				if (cache == null) {
					cache = new WaveformCache();
				}

				cache.initialize(image.getWidth());

				// Nothing needs calculating when there is no file name or the track has no length.
				imageCalcIsFinished = ((filename == null) || (filename.length() <= 0) || (player.getLength() <= 0));

				if (imageCalcIsFinished) {
					progressBar.repaint();
				}
			}

			if (!imageCalcIsFinished) {
				filename = player.getFilename();

				// Chunks are computed only while the open file is still the player's file.
				// Otherwise the else branch switches the open file first.
				if ((filePointer != 0) && (filename != null) && filename.equals(currentOpenFilename)) {

					// Example: 240000 ms over 400 px gives 600 ms per pixel, so newCapacity =
					// max(1, round(500/600)) × 8 = 8 bytes, one pixel per step. With 60000 ms the
					// result is 150 ms per pixel and 24 bytes, three pixels per step.
					double msPerPixel = (double) player.getLength() / (image.getWidth());

					{
						int newCapacity = (Math.max(1, (int) ((MAX_MS_PER_STEP / msPerPixel) + .5)) * 8);

						if (((sampleBuffer == null) || (sampleBuffer.capacity() != newCapacity))
								&& (newCapacity > 0)) {
							sampleBuffer = UMBufferUtils.newByteBuffer(newCapacity);
						}

						imageCalcIsFinished = true;

						// Starts at the column under the play position. For example, width 400 and
						// value 500 of 1000 give x = 199.
						int x = ((image.getWidth() - 1) * progressBar.getValue() / progressBar.getMaximum());

						// search the next uncalculated pixel, starting at the current play position
						for (int i = image.getWidth(); i > 0; i--) {
							// Walks forward at most once around the image, wrapping at the width,
							// until it finds an uncomputed column. If none is found, the image is
							// complete.
							if ((cache == null) || !cache.isCalculated(x)) {
								imageCalcIsFinished = false;
								break;
							}

							x++;
							x %= image.getWidth();
						}

						// newCapacity >> 2 equals twice the pixels per step. With 3 pixels per
						// step and 12 refresh steps, the scale refreshes when x / 6 is a multiple
						// of 12, so for x in 0..5, 72..77 and so on.
						if (imageCalcIsFinished
								|| (((x / (newCapacity >> 2)) + refreshScaleAfterSteps) % refreshScaleAfterSteps) == 0) {
							refreshScale();
						}

						// On completion, the native file is closed and the cache is saved with a
						// weighted-maximum recalculation.
						if (imageCalcIsFinished) {
							if (filePointer != 0) {
								PlayerFmod4.closeFileUnicode(filePointer);
								filePointer = 0;
							}

							if (filename.equals(currentOpenFilename)) {
								saveRawData(true);
							}

							return;
						}

						long xInMs = (long) ((x * msPerPixel) + .5);

						// Bytes left until the end of the track, 8 per pixel. When none remain,
						// the buffer is zeroed so the remaining columns are drawn silent.
						int maxCapacity = (int) ((player.getLength() - xInMs) / msPerPixel) * 8;

						if (maxCapacity <= 0) {
							sampleBuffer.rewind();

							for (int i = sampleBuffer.capacity(); i > 0; i--) {
								sampleBuffer.put((byte) 0);
							}
						} else {
							long result = PlayerFmod4.calcWaveform(filePointer, xInMs, sampleBuffer,
									Math.min(maxCapacity, sampleBuffer.capacity()), msPerPixel);

							// Any native result other than 1 ends the calculation and closes the
							// file, leaving the uncomputed columns as they are.
							if (result != 1) {
								logger.warning("Failed calculating waveform, calcWaveform() returned " + result);
								imageCalcIsFinished = true;

								if (filePointer != 0) {
									PlayerFmod4.closeFileUnicode(filePointer);
									filePointer = 0;
								}

								return;
							}

						}

						Graphics2D g2d = image.createGraphics();
						g2d.setBackground(waveformSettings.getBackgroundColor());

						int minValue, maxValue, avgNegative, avgPositive;
						int lowPassAvg, midPassAvg, highPassAvg;
						int width = image.getWidth();

						// 8 bytes per pixel: min, max, avg negative, avg positive, low, mid, high, unused
						for (int i = 0; i < sampleBuffer.capacity() && x < width; x++) {

							minValue = sampleBuffer.get(i++);
							maxValue = sampleBuffer.get(i++);
							avgNegative = sampleBuffer.get(i++);
							avgPositive = sampleBuffer.get(i++);
							lowPassAvg = (int) ((sampleBuffer.get(i++) * 2) + .5f);
							midPassAvg = (int) ((sampleBuffer.get(i++) * 2) + .5f);
							highPassAvg = (int) ((sampleBuffer.get(i++) * 2) + .5f);

							i++;

							// Squares the signed peaks while keeping their sign, which lowers
							// quiet levels. For example, -64 becomes -32 and 64 becomes 32.
							minValue = Math.round((minValue * minValue) / -128f);
							maxValue = Math.round((maxValue * maxValue) / 127f);

							if (cache != null) {
								// Band values are stored halved, and drawRawData doubles them
								// again when replaying the cache.
								cache.put(x, minValue, maxValue, avgNegative, avgPositive, lowPassAvg / 2,
										midPassAvg / 2, highPassAvg / 2);
							}

							drawPointScaled(g2d, x, minValue, maxValue, avgNegative, avgPositive, lowPassAvg,
									midPassAvg, highPassAvg);

						}

						progressBar.repaint();
					}
				} else {

					// Closes any previous handle before opening the player's current file. On
					// success the file is requeued, so the next step builds an image that belongs
					// to it.
					if (filePointer != 0) {
						PlayerFmod4.closeFileUnicode(filePointer);
						filePointer = 0;
					}
					if ((filename != null) && (filename.length() > 0)) {
						filePointer = PlayerFmod4.openFileUnicode(filename);
					}

					currentOpenFilename = filename;

					if (filePointer != 0) {
						restartWaveformCalculation();
					} else {
						imageCalcIsFinished = true;
					}
				}
			}
		}
	}

	private void drawBackground(Graphics2D g2d, int left, int top, int width, int height) {
		g2d.setBackground(waveformSettings.getBackgroundColor());
		g2d.clearRect(left, top, width, height);

		drawEmptyWaveform(g2d, left, top, width, height);
	}

	private void drawEmptyWaveform(Graphics2D g2d, int left, int top, int width, int height) {
		g2d.setColor(waveformSettings.getMainColor());
		g2d.fillRect(left, top + (height / 2), width, 1);
	}

	/**
	 * Applies the cache scales and the fixed peak/average split. Subtracting or adding 0.5 before
	 * the cast rounds negative and positive values away from zero.
	 */
	private void drawPointScaled(Graphics2D g2d, int x, int minValue, int maxValue, int avgNegative, int avgPositive,
			int lowPassAvg, int midPassAvg, int highPassAvg) {
		drawPoint(g2d, x, (int) ((minValue * currentMaxScale * SCALE_MAX) - .5f),
				(int) ((maxValue * currentMaxScale * SCALE_MAX) + .5f),
				(int) ((avgNegative * currentAvgScale * SCALE_AVG) - .5f),
				(int) ((avgPositive * currentAvgScale * SCALE_AVG) + .5f), 1, (int) ((lowPassAvg * currentMaxScale)),
				(int) ((midPassAvg * currentMaxScale)), (int) ((highPassAvg * currentMaxScale)));
	}

	private void drawPoint(Graphics2D g2d, int x, int minValue, int maxValue, int avgNegative, int avgPositive,
			int lowPassAvg, int midPassAvg, int highPassAvg) {
		drawPoint(g2d, x, minValue, maxValue, avgNegative, avgPositive, 1, lowPassAvg, midPassAvg, highPassAvg);
	}

	/**
	 * Clears the column first, then draws the peak range at half alpha and the average range
	 * opaque, blended with the main color. Example: height 40 gives middle 20 and scale ≈0.157, so
	 * max 100 maps to y1 = 4 and min -100 to y2 = 36.
	 */
	private void drawPoint(Graphics2D g2d, int x, int minValue, int maxValue, int avgNegative, int avgPositive,
			int width, int lowPassAvg, int midPassAvg, int highPassAvg) {
		g2d.clearRect(x, 0, width, image.getHeight());

		int middle = image.getHeight() / 2;
		float scale = image.getHeight() / 255f;

		int y1 = middle - (int) ((maxValue * scale) + .5f);
		int y2 = middle - (int) ((minValue * scale) - .5f);

		Color waveColor = new Color(Math.min(lowPassAvg, 255), Math.min(midPassAvg, 255), Math.min(highPassAvg, 255),
				0x7f);
		g2d.setColor(waveColor);
		g2d.fillRect(x, y1, width, y2 - y1 + 1);

		y1 = middle - (int) ((avgPositive * scale) + .5f);
		y2 = middle - (int) ((avgNegative * scale) - .5f);

		waveColor = new Color(Math.min(lowPassAvg, 255), Math.min(midPassAvg, 255), Math.min(highPassAvg, 255), 0xff);
		waveColor = ColorUtilities.blend(waveColor, waveformSettings.getMainColor());
		g2d.setColor(waveColor);
		g2d.fillRect(x, y1, width, y2 - y1 + 1);
	}

	public boolean isCopyInstance() {
		return isCopyInstance;
	}

	/**
	 * When set, saveRawData skips writing the cache for this instance.
	 */
	public void setCopyInstance(boolean copyInstance) {
		isCopyInstance = copyInstance;
	}

}
