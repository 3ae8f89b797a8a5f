/*
 * Handles mouse input on the waveform panel. A press picks the player under the pointer. Dragging
 * then scrubs the track if that player was stopped, or bends its pitch if it was playing. The
 * wheel zooms, and a middle-button release resets the zoom. While scrubbing, a 16 ms timer steers
 * the playback speed toward the dragged target; releasing restores the pitch and the play state
 * from the press.
 */
package com.solvato.waveformcontrol.swing;

import com.solvato.model.Player_IF;
import com.solvato.waveformcontrol.core.WaveformController_AC;

import java.awt.AWTException;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class WaveformPanel_ML extends MouseAdapter implements MouseWheelListener, MouseMotionListener
{

	private WaveformPanel waveformPanel;
	/**
	 * Chosen on each press by Y position. The drag handler, the release handler and the timers all
	 * use it.
	 */
	private WaveformController_AC mouseDownController;
	/**
	 * True only if the player was playing, not pausing and not frame-searching at the press. It
	 * decides between scrubbing and pitch bending.
	 */
	private boolean wasPlaying;
	/**
	 * Shifted by the same amount whenever the pointer is warped, so diffX stays continuous across
	 * the jump.
	 */
	private int mouseDownX;
	/**
	 * Moved when the target is clamped, so that reversing the drag leaves the bound at once.
	 */
	private long mouseDownMs;
	private double mouseDownPitch;
	private double pitchRange;
	/**
	 * The screen width at the press; dragging across the full width changes the pitch by
	 * pitchRange.
	 */
	private int availableSpace;

	private Timer frameSearchTimer;
	private Timer scratchTimer;
	private long scratchTarget;
	/**
	 * Holds the last five tick pitches, whose average smooths the scratch speed.
	 */
	private double[] scratchPitches = new double[5];
	private int scratchPitchesIndex = 0;
	/**
	 * Remembers the last direction sent, so playReverse is called only when the direction changes.
	 */
	private boolean scratchReverse = false;

	private Robot robot;
	private Logger logger = Logger.getLogger(this.getClass().getName());

	public WaveformPanel_ML(final WaveformPanel waveformPanel)
	{
		this.waveformPanel = waveformPanel;

		try
		{
			robot = new Robot();
		}
		catch (final AWTException e)
		{
			logger.log(Level.WARNING, "", e);
		}

		frameSearchTimer = new Timer(100, new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				mouseDownController.getPlayer().setTime(mouseDownController.getPlayPositionMs(false, waveformPanel.getSyncPosition(mouseDownController.getPlayer().getPlayerGroups())));
			}
		});
		frameSearchTimer.setRepeats(false);

		// Filling every slot with 100 makes the first ticks average toward that value.
		Arrays.fill(scratchPitches, 100);
		scratchTimer = new Timer(16, new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				final Player_IF player = mouseDownController.getPlayer();
				final long playPosition = player.getTime();
				final long diff = scratchTarget - playPosition;
				// The distance in ms divided by the 16 ms delay is squared with its sign kept,
				// then divided by 100. A target 160 ms ahead gives 1, and one 1600 ms ahead gives
				// 100.
				double pitch = (double) diff / scratchTimer.getDelay();
				pitch = Math.signum(pitch) * (pitch * pitch);
				pitch /= 100;

				// When the player has exactly reached the target, 100 is used rather than 0.
				if (diff == 0)
					pitch = 100;

				scratchPitches[scratchPitchesIndex] = pitch;
				scratchPitchesIndex = (scratchPitchesIndex + 1) % scratchPitches.length;
				pitch = 0;

				for (final double p : scratchPitches)
					pitch += p;

				// Example: four slots at 100 and a new value of -20 average to 76.
				pitch /= scratchPitches.length;

				final boolean reverse = pitch < 0;

				if (reverse != scratchReverse)
				{
					player.playReverse(reverse);
					scratchReverse = reverse;
				}

				player.pitch(pitch);
				System.out.println("pitch = " + pitch);
			}
		});
	}

	private void prepareSoundPlayerPanel(final MouseEvent e)
	{
		mouseDownController = waveformPanel.getWaveformControllerByY(e.getY());
	}

	@Override
	public void mousePressed(final MouseEvent e)
	{
		prepareSoundPlayerPanel(e);
		wasPlaying = mouseDownController.getPlayer().isPlaying() && !mouseDownController.getPlayer().isPausing() && !mouseDownController.getPlayer().isFrameSearching();
		mouseDownX = e.getX();
		mouseDownMs = mouseDownController.getPlayer().getTime();
		mouseDownPitch = mouseDownController.getPlayer().getPitchLevel();
		// The range is 100, or 300 with Shift held.
		pitchRange = 100;

		if (e.isShiftDown())
			pitchRange *= 3;

		availableSpace = Toolkit.getDefaultToolkit().getScreenSize().width;

		// Scrubbing begins at the current time. The player is started so that the timer can steer
		// its speed.
		if (!wasPlaying && SwingUtilities.isLeftMouseButton(e))
		{
			scratchTarget = mouseDownController.getPlayer().getTime();
			scratchTimer.start();
			mouseDownController.getPlayer().play();
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e)
	{
		if (mouseDownController == null)
			return;

		// The release logic runs for any button except a right click that moved 4 pixels or less.
		if (!SwingUtilities.isRightMouseButton(e) || Math.abs(e.getX() - mouseDownX) > 4)
		{
			if (SwingUtilities.isMiddleMouseButton(e))
				waveformPanel.zoomReset();
			else if (!wasPlaying && SwingUtilities.isLeftMouseButton(e))
			{
				// Snaps to the position at the sync point, pauses there and ends the scrub.
				final long pos = mouseDownController.getPlayPositionMs(false, waveformPanel.getSyncPosition(mouseDownController.getPlayer().getPlayerGroups()));

				mouseDownController.getPlayer().setTime(pos);
				mouseDownController.getPlayer().setFrameSearchPoint(pos);
				mouseDownController.getPlayer().frameSearchOff();
				mouseDownController.getPlayer().pause();
				scratchTimer.stop();
			}
		}

		// With Ctrl held, the pitch set while dragging is kept.
		if (!e.isControlDown())
		{
			mouseDownController.getPlayer().pitch(mouseDownPitch);
			mouseDownController.setPitchInPercent(mouseDownPitch);
		}

		final boolean isPlaying = mouseDownController.getPlayer().isPlaying() && !mouseDownController.getPlayer().isPausing() && !mouseDownController.getPlayer().isFrameSearching();

		// If the press or the drag changed whether the player runs, this puts back the state from
		// the press.
		if (isPlaying != wasPlaying)
		{
			mouseDownController.getPlayer().pause(!wasPlaying);
			mouseDownController.getPlayer().frameSearchOff();
		}
	}

	@Override
	public void mouseEntered(final MouseEvent e)
	{
		waveformPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void mouseWheelMoved(final MouseWheelEvent e)
	{
		// A negative rotation zooms in; any other value, zero included, zooms out.
		if (e.getWheelRotation() < 0)
			waveformPanel.zoomIn();
		else
			waveformPanel.zoomOut();
	}

	@Override
	public void mouseDragged(final MouseEvent e)
	{
		// TODO skip to autosync: reverse search

		// Prevent mouse going out of screen
		final int diffX = e.getX() - mouseDownX;
		// At the left edge the pointer jumps right by width-2, and at the right edge it jumps
		// left. For a width of 500, reaching x=0 moves it to 498.
		int moveMouse = 0;

		if (e.getX() <= 0)
			moveMouse += waveformPanel.getWidth() - 2;
		else if (e.getX() >= waveformPanel.getWidth() - 1)
			moveMouse -= waveformPanel.getWidth() - 2;

		// Without a robot (its creation failed) the pointer is not moved.
		if (moveMouse != 0 && robot != null)
		{
			final Point p = e.getPoint();
			SwingUtilities.convertPointToScreen(p, waveformPanel);
			robot.mouseMove(p.x + moveMouse, p.y);
			mouseDownX += moveMouse;
		}

		if (diffX != 0)
			if (!wasPlaying && SwingUtilities.isLeftMouseButton(e))
			{
				// The pixel distance is scaled by zoom and pitch into ms. Dragging right moves the
				// target earlier: 10 px at zoom 20 and pitch 1 gives 200 ms.
				long newFrameSearchTime = mouseDownMs - Math.round(diffX * waveformPanel.getZoom() * mouseDownController.getPitch());

				if (newFrameSearchTime < 0)
				{
					// Example: mouseDownMs 100 and a computed -50 give mouseDownMs 150 and a
					// target of 0.
					mouseDownMs -= newFrameSearchTime;
					newFrameSearchTime = 0l;
				}

				if (newFrameSearchTime >= mouseDownController.getPlayer().getLength())
				{
					mouseDownMs += mouseDownController.getPlayer().getLength() - newFrameSearchTime;
					newFrameSearchTime = mouseDownController.getPlayer().getLength();
				}

				// The scratch timer steers toward this value on its next tick.
				scratchTarget = newFrameSearchTime;
			}
			else if (wasPlaying && SwingUtilities.isLeftMouseButton(e))
			{
				// Example: pitch 100, a 192 px drag to the right on a 1920 px screen and a range
				// of 100 give 90.
				final double pitch = mouseDownPitch - (diffX * pitchRange / availableSpace);

				if (e.isControlDown())
				{
					// Also updating the shown percent lets the release keep this pitch.
					mouseDownController.getPlayer().pitch(pitch);
					mouseDownController.setPitchInPercent(pitch);
				}
				else
					mouseDownController.getPlayer().pitch(pitch);
			}
	}

	/**
	 * Moving without a button pressed does nothing; only drags act.
	 */
	@Override
	public void mouseMoved(final MouseEvent mouseEvent)
	{
	}
}
