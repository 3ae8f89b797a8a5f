package com.solvato.waveformcontrol.swing;

import com.solvato.model.pn.BeatEvent;
import com.solvato.model.pn.BeatTrackListener;
import com.solvato.model.pn.PlayerFmod4;
import com.solvato.waveformcontrol.core.BeatEvent_HC;
import com.solvato.waveformcontrol.core.WaveformCache;
import com.solvato.waveformcontrol.core.WaveformController_AC;
import com.solvato.waveformcontrol.core.WaveformSettings;
import com.solvato.waveformcontrol.core.WaveformSettings_IF;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import model.PlayerNative;

/**
 * Draws one player's waveform segments and overlay lines (beat grid, cue points, action triggers,
 * loop) onto a WaveformPanel, and receives beat track changes for that player.
 */
public class WaveformController extends WaveformController_AC implements BeatTrackListener  {

    /** Shadow color for overlay lines (e.g. to have lines visible on top of the waveform). */
    protected static final Color SHADOW_COLOR = new Color(0x40000000, true);

    /** The panel to draw. */
    private WaveformPanel panel;

    /** Set whether this is for the second player on a player group (i.e. could be split in double mixer mode) */
    private boolean isSecondPlayer;

    /** The currently loaded filename. */
    private String currentFilename;

    /** The file pointer to the current 'open' file. */
    private long currentFilePointer = 0;

    /** The array of waveform segments. */
    private WaveformSegment[] segments;

    /** The position in milliseconds to move the waveform to. */
    private long playPositionMs;

    /** The graphical representation of the play position on the previous repaint (= waveform position). */
    private long previousPlayPositionInPixels = -1;

    /** Position to start painting. */
    private int paintPositionY;

    /** Height to paint. */
    private int paintHeight;

    /** Waveform settings. */
    private WaveformSettings settings;

    /** Current scale. */
    private float gain = -1;

    /** Current pitch (1 = normal). */
    private double pitch = 1.0d;

    /** If to show a silence sign to the left of the start position. */
    private boolean showSilence = true;

    /** Set the position in ms from which sound has to be rendered onward. */
    private long startSilence = -1;

    /** Set the position in ms when sound has to stop being rendered. */
    private long endSilence = -1;

    /** List with BeatEvents, for the beat grid. */
    private ArrayList<BeatEvent> beatEvents = new ArrayList<BeatEvent>();

    /** The first beat in beatEvents is the nth downbeat? */
    private int firstBeat = -1;
	
	/** If to show a cue points. */
    private boolean showCuePoints = true;

    /** If to show an action trigger. */
    private boolean showActionTrigger = true;
	 
    /** List with cue points, for the cue position(s) grid. */
    private List<Long> cuePoints = new ArrayList<Long>();

    /** List with action triggers. */
    private List<TriggerState> actiontriggers = new ArrayList<TriggerState>();

    /**
     * Ascending time order, in which the action triggers are kept: drawActionTrigger stops at the
     * first trigger right of the panel.
     */
    private static final Comparator<TriggerState> TRIGGER_TIME_ORDER = new Comparator<TriggerState>() {
        @Override
        public int compare(TriggerState lhs, TriggerState rhs) {
            if (lhs.getTime() < rhs.getTime())
                return -1;
            if (lhs.getTime() > rhs.getTime())
                return 1;
            return 0;
        }
    };

    /** If to show a loop. */
    private boolean showLoop = true;

    /** A loop start position. */
    private long loopInMs = -1;

    /** A loop end position. */
    private long loopOutMs = -1;

    private Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Beat interval in seconds (compared with the file length divided by 1000), or -1 when no beat
     * list is set.
     */
    private double beatInterval = -1;

    private double beatPhaseShift = -1;

    private ArrayList<BeatEvent> rawBeatEvents = new ArrayList<BeatEvent>();

    /**
     * Constructor of WaveformController
     *
     * @param panel The waveform panel to paint onto.
     * @param player The player to calculate/display the waveform for.
     * @param isSecondPlayer Set or this is the second player which could be drawn on one WaveformPanel.
     * @param settings The initial settings.
     */
    public WaveformController(WaveformPanel panel, PlayerFmod4 player, boolean isSecondPlayer, WaveformSettings settings) {
        this.panel = panel;
        this.player = player;
        this.isSecondPlayer = isSecondPlayer;
        this.settings = settings;
        // A fixed pool of 32 segments. drawWaveform never allocates new ones; it moves invalid or
        // far-away segments to uncovered positions.
        this.segments = new WaveformSegment[SEGMENT_COUNT];
        for (int i = 0; i < segments.length; i++) {
            this.segments[i] = new WaveformSegment(this, panel, player.getPlayerID());
        }

        //Register yourself to listen to the changes in the BeatTrack
        PlayerNative.addBeatTrackQueueListener(player.getPlayerID(), this);
    }

    public boolean isShowing() {
        return panel.isShowing();
    }

    @Override
    public PlayerFmod4 getPlayer() {
        return player;
    }

    public boolean isSecondPlayer() {
        return isSecondPlayer;
    }

    protected String getCurrentFilename() {
        return currentFilename;
    }

    protected long getCurrentFilePointer() {
        return currentFilePointer;
    }

    @Override
    public WaveformSettings_IF getWaveformSettings() {
        return settings;
    }

    /**
     * Set the new position, so the panel can be moved accordingly.
     *
     * @param moveWaveformToPlayPositionMs
     * @return If the value actually changed.
     */
    public boolean setPlayPositionMs(long moveWaveformToPlayPositionMs) {
        if (this.playPositionMs != moveWaveformToPlayPositionMs) {
            this.playPositionMs = moveWaveformToPlayPositionMs;
            return true;
        }
        return false;
    }

    @Override
    public void setPanelSize(double width, double height) {
        // Split style gives each player half the height. The second player takes the rest below it
        // minus one pixel. Example: height and panelHeight 100 give a height of 49 at y = 51.
        // Inverted style uses two thirds, so 100 gives 66, drawn at y = 34 for the second player.
        paintPositionY = 0;
        switch (settings.getStyle()) {
            case STYLE_SPLITTED:
                height /= 2;
                if (isSecondPlayer()) {
                    height = panel.panelHeight - height - 1;
                    paintPositionY = panel.panelHeight - (int)height;
                }
                break;
            case STYLE_INVERTED:
                height = height * 2 / 3;
                if (isSecondPlayer()) {
                    paintPositionY = panel.panelHeight - (int)height;
                }
                break;
        }
        paintHeight = (int)height;
        // Resetting the cached pixel position makes the next shouldRepaint return true.
        previousPlayPositionInPixels = -1;
    }

    protected float getGain() {
        // A negative gain means "not yet determined" and is drawn as 1.
        return gain < 0 ? 1.0f : gain;
    }

    /**
     * Update the gain/scale for this instance.
     *
     * @param newGain
     */
    public void setGain(float newGain) {
        //Avoid a recalculation, which shows up as flashing. This is when a value is requested as a reposition, and all values end up on the same integer for these requests.
        int newHeight = (int)((paintHeight * newGain / (gain > 0 ? gain : 1)) + 0.5);
        // Recalculates only when the scaled height changes by at least one rounded pixel. Example:
        // paintHeight 100, gain 2, newGain 2.004 gives 100.2 + 0.5, which truncates to 100, so
        // nothing is redone. A negative newGain always triggers a recalculation, which resets the
        // scale.
        if (newGain < 0 || newHeight != paintHeight) {
            gain = newGain;
            recalculateAllSegments();
        }
    }

    /**
     * Set the maximum x axis value that is allowed (127).
     *
     * @param maximum
     */
    protected void setMaximum(int maximum) {
        // Maps the peak sample value onto 94% of 127, capped at 8. Example: maximum 100 gives
        // 1.19, and maximum 10 would give 11.9 but is capped to 8. A maximum of zero or less
        // yields -1.
        float gain = Math.min(8f, maximum <= 0 ? -1 : ((127f/maximum)*SCALE));
        // Once a gain is set it can only shrink, so a louder later part never gets clipped by an
        // earlier, higher gain.
        if (this.gain < 0 || gain < this.gain) {
            setGain(gain);
        }
    }

    /**
     * Get the gain/scale set to this instance.
     *
     * @return
     */
    protected float getScale() {
        return gain;
    }

    @Override
    public double getPitch() {
        return pitch;
    }

    /**
     * Set the pitch/zoom for this instance.
     *
     * @param pitch
     */
    private void setPitch(double pitch) {
        // Pitch is clamped to 1/3..2, matching 33.33..200 percent in setPitchInPercent.
        if (pitch < MINIMUM_PITCH) {
            pitch = MINIMUM_PITCH;
        } else if (pitch > MAXIMUM_PITCH) {
            pitch = MAXIMUM_PITCH;
        }
        if (this.pitch != pitch) {
            this.pitch = pitch;
            if (!player.isPlaying()) {
                panel.repaint();
            }
        }
    }

    /**
     * @param pitchInPercent The pitch in percent (100 = normal), limited to 33.33 (= 1/3) up to 200 (= 2).
     */
    @Override
    public void setPitchInPercent(double pitchInPercent) {
        setPitch(pitchInPercent / 100);
    }

    protected long getStartSilence() {
        // Returns -1 when silence signs are hidden. An unset start counts as 0.
        return showSilence ? (startSilence >= 0 ? startSilence : 0) : -1;
    }

    protected long getEndSilence() {
        // Returns -1 when hidden. An unset end counts as the full player length.
        return showSilence ? (endSilence >= 0 ? endSilence : player.getLength()) : -1;
    }

    /**
     * Set if we want to show the silence signs.
     *
     * @param showSilence
     */
    public void showSilence(boolean showSilence) {
        this.showSilence = showSilence;
    }

    /**
     * Set the position in ms from which sound has to be rendered onward and when it has to stop being rendered.
     *
     * @param startSilence
     * @param endSilence
     */
    public void setSilence(long startSilence, long endSilence) {
        if (this.startSilence != startSilence || this.endSilence != endSilence) {
            // Uses the larger of the old and new start so that segments lying before either
            // position get their silence redrawn.
            long limit = Math.max(this.startSilence, startSilence);
            this.startSilence = startSilence;
            this.endSilence = endSilence;
            for (WaveformSegment segment: segments) {
                //Repaint if a segment already covers a part after the start
                if (limit > 0 && segment.getPositionMs() < limit) {
                    segment.drawSilence(startSilence, endSilence);
                }
            }
        }
    }

    /**
     * Set the list with beat events to show in the beat grid (for next repaint).
     *
     * @param beatEvents
     * @param percent The calculation completion in percents.
     * @param finished
     */
    public void setBeatEvents(ArrayList<BeatEvent> beatEvents, double percent, boolean finished, double beatInterval, double beatPhaseShift) {
        // firstBeat is recomputed on every call and stays -1 if no downbeat is found.
        firstBeat = -1;
        if (beatEvents == null) {
            this.beatEvents.clear();
            this.beatInterval = -1;
            this.beatPhaseShift = -1;
        } else {
            rawBeatEvents = beatEvents;
            this.beatInterval = beatInterval;
            this.beatPhaseShift = beatPhaseShift;
            if (!settings.isStraightCalculation()) {
                this.beatEvents = new ArrayList<BeatEvent>(rawBeatEvents);
                int i = 0;
                // firstBeat becomes the index of the first event flagged as first beat.
                for (; i < beatEvents.size(); i++) {
                    if (beatEvents.get(i).isFirstBeat()) {
                        firstBeat = i;
                        break;
                    }
                }
            } else {
                this.beatEvents.clear();
                // For a straight grid the beats are synthesised from interval and phase shift,
                // both in seconds. Example: phase 1.25 and interval 0.5 give firstBeat 2, and
                // curPos is stepped back to 0.25. A 180000 ms file then gets 360 beats.
                firstBeat = (int)(beatPhaseShift / beatInterval);
                double curPos = beatPhaseShift;
                if (firstBeat > 0) {
                    while (curPos - beatInterval > 0) {
                        curPos -= beatInterval;
                    }
                }
                double fileLenghSec = player.getLength() / 1000d;
                int beatCount = (int)(fileLenghSec / beatInterval);
                for (int i = 0; i < beatCount; i++) {
                    BeatEvent e = new BeatEvent();
                    e.setKeyDown(curPos);
                    this.beatEvents.add(e);
                    curPos += beatInterval;
                }
            }
        }
        if (!player.isPlaying()) {
            panel.repaint();
        }
    }

    /**
     * Set if we want to show the cue point line.
     *
     * @param showCuePoints
     */
    public void showCuePoints(boolean showCuePoints) {
        if (this.showCuePoints != showCuePoints) {
            this.showCuePoints = showCuePoints;
            if (!player.isPlaying()) {
                panel.repaint();
            }
        }
    }

    /**
     * Set if we want to show the action trigger line.
     *
     * @param showActionTrigger
     */
    public void showActionTrigger(boolean showActionTrigger) {
        if (this.showActionTrigger != showActionTrigger) {
            this.showActionTrigger = showActionTrigger;
            if (!player.isPlaying()) {
                panel.repaint();
            }
        }
    }

    /**
     * Add action trigger to list
     *
     * @param actiontriggerposition
     * @param isactive
     */
    public void addActionTrigger(long actiontriggerposition, boolean isactive) {
        TriggerState state = new TriggerState(actiontriggerposition, isactive);
        actiontriggers.add(state);
        Collections.sort(actiontriggers, TRIGGER_TIME_ORDER);
    }

    /**
     * Remove action trigger from list
     *
     * @param actiontriggerposition
     */
    public void removeActionTrigger(long actiontriggerposition) {
        for (Iterator<TriggerState> iterator = actiontriggers.iterator(); iterator.hasNext();) {
            TriggerState state = iterator.next();
            if (state.getTime() == actiontriggerposition) {
                iterator.remove();
            }
        }
    }

    /**
     * Set the list with action trigger to show in the action trigger line (for next repaint).
     *
     * @param actionTriggerList
     */
    public void setActionTrigger(List<TriggerState> actionTriggerList) {
        actiontriggers.clear();
        actiontriggers.addAll(actionTriggerList);

        Collections.sort(actiontriggers, TRIGGER_TIME_ORDER);

        if (!player.isPlaying()) {
            panel.repaint();
        }
    }

    /**
     * Set the list with cue points to show in the cue position line (for next repaint).
     *
     * @param cuePoints
     */
    public void setCuePoints(Map<Integer, Long> cuePoints) {
        super.cuePoints = cuePoints;
        this.cuePoints.clear();
        // The player's own cue point is listed unless it equals the silence start. Only positive
        // positions are kept.
        if (player != null && player.getCuePoint() > 0 && player.getCuePoint() != startSilence) {
            this.cuePoints.add(player.getCuePoint());
        }
        if (cuePoints != null) {
            for (Long cuePoint : cuePoints.values()) {
                if (cuePoint != null && cuePoint > 0) {
                    this.cuePoints.add(cuePoint);
                }
            }
            // Sorted for the same early stop in drawCuePoints.
            Collections.sort(this.cuePoints);
        }
        if (!player.isPlaying()) {
            panel.repaint();
        }
    }

    /**
     * Set if we want to show the loop markers.
     *
     * @param showLoop
     */
    public void showLoop(boolean showLoop) {
        if (this.showLoop != showLoop) {
            this.showLoop = showLoop;
            // Unlike the other setters, this repaints even while playing.
            panel.repaint();
        }
    }

    /**
     * Set the loop positions.
     *
     * @param loopInMs
     * @param loopOutMs
     */
    public void setLoop(long loopInMs, long loopOutMs) {
        this.loopInMs = loopInMs;
        this.loopOutMs = loopOutMs;
        if (!player.isPlaying()) {
            panel.repaint();
        }
    }

    @Override
    public void load() {
        invalidate();
        cuePoints.clear();
        actiontriggers.clear();
        loopInMs = -1;
        loopOutMs = -1;
    }

    protected boolean openFileIfRequired() {
        String filename = player.getFilename();
        //If this is a different filename than is opened, close the current file
        if (currentFilePointer == 0 || filename == null || !filename.equals(currentFilename)) {
            closeFile();
            currentFilename = filename;
            if (currentFilename != null && currentFilename.length() > 0) {
                try {
                    currentFilePointer = PlayerFmod4.openFileUnicode(currentFilename);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Unexpected exception in waveform calculation!", ex);
                }
            }
        }
        return currentFilePointer != 0;
    }

    @Override
    public void closeFile() {
        if (currentFilePointer != 0) {
            try {
                PlayerFmod4.closeFileUnicode(currentFilePointer);
                currentFilePointer = 0;
                // Clearing the gain lets setMaximum pick a fresh scale for the next file.
                gain = -1;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Unexpected exception in waveform calculation!", ex);
            }
        }
    }

    @Override
    public void invalidate() {
        for (WaveformSegment segment : segments) {
            segment.invalidate();
        }
        previousPlayPositionInPixels = -1;
    }

    protected void recalculateAllSegments() {
        for (WaveformSegment segment: segments) {
            segment.recalculate();
            panel.addToWaveformSegmentQueue(segment);
        }
    }

    public boolean multiplyBeatEvents(double multiplier) {
        if (beatEvents != null && beatEvents.size() > 1) {
            // Halving keeps every other beat, namely those whose index parity matches firstBeat,
            // so downbeats survive. Removal runs from the end so lower indexes stay valid.
            // Example: 9 beats with firstBeat 2 removes 7, 5, 3 and 1 and keeps 0, 2, 4, 6 and 8.
            // firstBeat becomes 1.
            if (multiplier == 0.5 && firstBeat >= 0) {
                int i = beatEvents.size() - 1;
                if (firstBeat >= 0) {
                    if (i % 2 == firstBeat % 2) {
                        i--;
                    }
                    firstBeat /= 2;
                } else if (i % 2 == 0) {
                    i--;
                }
                for (; i >= 0; i -= 2) {
                    beatEvents.remove(i);
                }
                return delegateBeatEvents();
            } else if (multiplier == 2) {
                int last = beatEvents.size() - 1;
                long pos = beatEvents.get(last).getKeyDown();
                long previousPos = pos;
                // Average tempo over the whole list. Example: 9 beats spanning 4000 ms give 8 *
                // 60000 / 4000 = 120 bpm. Lists already at 250 bpm or more are not doubled.
                double bpm = last * 60000d / (previousPos - beatEvents.get(0).getKeyDown());
                if (bpm >= 250) {
                    return false;
                }
                // Midpoints are appended while walking backwards, so the indexes still being read
                // are untouched. The sort afterwards restores time order.
                for (int i = beatEvents.size() - 2; i >= 0; i--) {
                    pos = beatEvents.get(i).getKeyDown();
                    beatEvents.add(new BeatEvent((pos + previousPos) / 2));
                    previousPos = pos;
                }
                WaveformCache.sortBeatEvents(beatEvents);
                // Each old beat index doubles once midpoints are interleaved. Index 0 stays 0.
                if (firstBeat > 0) {
                    firstBeat *= 2;
                }
                return delegateBeatEvents();
            }
        }
        return false;
    }

    private boolean delegateBeatEvents() {

        int playerID = player.getPlayerID();

        // The listener is detached for the native update and reattached afterwards. The result is
        // true only when the native call returns 1.
        PlayerNative.removeBeatTrackQueueListener(playerID, this);
        int result = PlayerNative.updateBeatList(playerID, true, beatEvents, 0, beatInterval, beatPhaseShift);

        PlayerNative.addBeatTrackQueueListener(playerID, this);

        return result == 1;
    }

    public long[] getCurrentBeatEventRange(double beatsAhead) {
        if (player != null) {
            // A whole beat or more anchors at the beat at or before the time. Less than one beat
            // anchors at the nearest beat.
            if (beatsAhead >= 1) {
                return getCurrentBeatEventRangeLookbehind(player.getTime(), beatsAhead);
            }
            return getCurrentBeatEventRange(player.getTime(), beatsAhead);
        }
        return null;
    }

    /**
     * Anchors at whichever is closer: the first beat at or after targetTime (not counting index
     * 0), or the beat before it. The end is the beat (int)beatsAhead further on, or a fraction of
     * the next interval. Example: beats 1000, 1500, 2000, target 1400, beatsAhead 0.5 give {1500,
     * 1750}. Returns null when no beat qualifies. The end stays 0 when no later beat exists.
     */
    public long[] getCurrentBeatEventRange(long targetTime, double beatsAhead) {
        long beatRange[] = new long[2];
        long previous = -1;
        for (int i = 0; i < beatEvents.size(); i++) {
            beatRange[0] = beatEvents.get(i).getKeyDown();
            if (previous >= 0 && beatRange[0] >= targetTime) {
                if (Math.abs(targetTime-previous) < Math.abs(beatRange[0] - targetTime)) {
                    i--;
                    beatRange[0] = previous;
                }
                if ((int)beatsAhead > 0 && i + (int)beatsAhead < beatEvents.size()) {
                    beatRange[1] = beatEvents.get(i + (int)beatsAhead).getKeyDown();
                } else if (beatsAhead > 0 && i + 1 < beatEvents.size()) {
                    beatRange[1] = beatRange[0] + (long)((beatEvents.get(i + 1).getKeyDown() - beatRange[0]) * beatsAhead);
                }
                return beatRange;
            }
            previous = beatRange[0];
        }
        return null;
    }

    /**
     * Anchors at the beat at or before targetTime, or at the first beat if the time precedes it.
     * Example: beats 1000, 1500, 2000, target 1400, beatsAhead 2 give {1000, 2000}.
     */
    public long[] getCurrentBeatEventRangeLookbehind(long targetTime, double beatsAhead) {
        long beatRange[] = new long[2];
        for (int i = 0; i < beatEvents.size(); i++) {
            if (beatEvents.get(i).getKeyDown() >= targetTime) {
                if (i > 0 && beatEvents.get(i).getKeyDown() > targetTime) {
                    i--;
                }
                beatRange[0] = beatEvents.get(i).getKeyDown();
                if ((int)beatsAhead > 0 && i + (int)beatsAhead < beatEvents.size()) {
                    beatRange[1] = beatEvents.get(i + (int)beatsAhead).getKeyDown();
                } else if (beatsAhead > 0 && i + 1 < beatEvents.size()) {
                    beatRange[1] = beatRange[0] + (long)((beatEvents.get(i + 1).getKeyDown() - beatRange[0]) * beatsAhead);
                }
                return beatRange;
            }
        }
        return null;
    }

    public long getBeatEventRangeForLoopOut(long loopInTime) {
        if (player != null) {
            return getBeatEventRangeForLoopOut(player.getTime(), loopInTime);
        }
        return -1;
    }

    /**
     * The first beat at or after loopInTime fixes the loop start. Returns the first later beat at
     * or after playPosition, or -1 if there is none.
     */
    public long getBeatEventRangeForLoopOut(long playPosition, long loopInTime) {
        int loopInIndex = -1;
        for (int i = 0; i < beatEvents.size(); i++) {
            long current = beatEvents.get(i).getKeyDown();
            if (loopInIndex < 0) {
                if (current >= loopInTime) {
                    loopInIndex = i;
                }
            } else {
                if (current >= playPosition) {
                    int loopLength = i - loopInIndex;
                    if (loopLength > 0) {
                        return current;
                    }
                }
            }
        }
        return -1;
    }

    public long[] getBar() {
        if (player != null) {
            return getBar(player.getTime());
        }
        return null;
    }

    /**
     * Bars are groups of four beats starting at firstBeat. Returns the four beats before the first
     * downbeat after playPosition, or null when firstBeat is unknown or no such downbeat exists.
     */
    public long[] getBar(long playPosition) {
        if (firstBeat < 0) {
            return null;
        }
        for (int i = firstBeat + 4; i < beatEvents.size(); i = i + 4) {
            if (beatEvents.get(i).getKeyDown() > playPosition) {
                return new long[] {beatEvents.get(i - 4).getKeyDown(), beatEvents.get(i - 3).getKeyDown(), beatEvents.get(i - 2).getKeyDown(), beatEvents.get(i - 1).getKeyDown()};
            }
        }
        return null;
    }

    @Override
    public BeatEvent_HC.SyncPoint findSyncPoint(long playPosition, long fadingTime) {
        return BeatEvent_HC.findSyncPoint(beatEvents, playPosition, fadingTime);
    }

    @Override
    public boolean shouldRepaint() {
        // Converts to whole pixels so repaints happen only when the waveform moves at least one
        // pixel. Example: at 10 ms per pixel, 1234 ms and 1236 ms both round to 124.
        long playPositionInPixels = (long)(getPlayPositionMs(true, panel.getSyncPosition(player.getPlayerGroups())) / panel.getZoom() + 0.5);
        //Check if the panel should update
        if (playPositionInPixels == previousPlayPositionInPixels) {
            return false;
        }
        previousPlayPositionInPixels = playPositionInPixels;
        return true;
    }
    
    @Override
    public void drawWaveform(Object graphicsContext, long syncPosition, long givenPostionMs) {

        Graphics2D g2d = (Graphics2D)graphicsContext;

        // Determine absolute position, based on the player group's sync position and the given position in milliseconds
        long drawPositionMs = getPlayPositionMs(true, panel.getSyncPosition(player.getPlayerGroups()), givenPostionMs);

        // Remembers the nearest segment that could not draw, and the farthest one that did, as
        // candidates for reuse.
        WaveformSegment invalidSegment = null, farthestSegment = null;
        long invalidSegmentDistance = Long.MAX_VALUE, farthestSegmentDistance = 0;

        //Paint the waveform segments
        for (WaveformSegment segment: segments) {
            long distance = segment.getDistanceMsAbsolute(drawPositionMs);
            if (!segment.drawOrInvalidate(g2d, drawPositionMs, paintPositionY, paintHeight)) {
                if (distance < invalidSegmentDistance) {
                    invalidSegment = segment;
                    invalidSegmentDistance = distance;
                }
            //Pick a segment with the farthest distance for reuse
            } else if (distance > farthestSegmentDistance) {
                farthestSegment = segment;
                farthestSegmentDistance = distance;
            }
        }

        //Paint the playposition line
        g2d.setColor(settings.getPlayPositionColor());
        g2d.fillRect(panel.panelWidthThird-2, paintPositionY, 2, paintHeight);

        // Draw grid, cue, action trigger and loop lines if a file is loaded
        if (player.isFileLoaded()) {
            // Draw the beat grid
            drawBeatEvents(g2d, drawPositionMs);

            // Draw the cue positions
            drawCuePoints(g2d, drawPositionMs);

            // Draw the action trigger
            drawActionTrigger(g2d, drawPositionMs);

            // Draw the loop marker
            drawLoop(g2d, drawPositionMs);
        }

        // Decide if a segment should be moved to a missing position
        long missingPosNext = drawPositionMs;
        // The backward search starts 512 pixels before the draw position, converted to ms.
        // Example: zoom 10 gives 5120 ms.
        long missingPosPrev = missingPosNext - (long)(SEGMENT_WIDTH * panel.getZoom() + 0.5);
        boolean missingPosNextFound = false, missingPosPrevFound = false;

        // Segments are unordered, so the scan repeats until neither edge moves. This finds the
        // first uncovered position ahead and behind.
        while (!missingPosNextFound || !missingPosPrevFound) {
            missingPosPrevFound = missingPosNextFound = true;
            for (WaveformSegment segment: segments) {
                if (segment != null && segment.isValid()) {
                    if (segment.isOverlappingStart(missingPosNext)) {
                        missingPosNext = segment.getPositionMsNext();
                        missingPosNextFound = false;
                    }
                    if (segment.isOverlappingEnd(missingPosPrev)) {
                        missingPosPrev = segment.getPositionMsPrevious();
                        missingPosPrevFound = false;
                    }     
                }
            }
        }

        // If no valid segment covers the draw position, segments ahead of it are invalidated so
        // they can be placed again.
        if (missingPosNext == drawPositionMs) {
            for (WaveformSegment segment: segments) {
                if (segment.getPositionMs() > drawPositionMs) {
                    segment.invalidate();
                }
            }
        }

        WaveformSegment invalidOrFarthestSegment = invalidSegment;
        // The farthest drawn segment is reused only when it is off screen.
        if (invalidOrFarthestSegment == null && farthestSegment != null && !farthestSegment.isVisible(drawPositionMs)) {
            //Invalidate, fallback is below
            invalidOrFarthestSegment = farthestSegment;
        }
        boolean nextVisible = isWaveformSegmentVisible(missingPosNext, drawPositionMs);
        boolean prevVisible = isWaveformSegmentVisible(missingPosPrev, drawPositionMs);
        // A visible gap ahead is filled first, otherwise a visible gap behind.
        if (nextVisible) {
            invalidSegment = invalidOrFarthestSegment;
        } else if (prevVisible) {
            invalidSegment = invalidOrFarthestSegment;
            missingPosNext = missingPosPrev;
        }

        if (invalidSegment != null) {
            invalidSegment.reuseSegmentAtNewPosition(missingPosNext);
            panel.addToWaveformSegmentQueue(invalidSegment);
        }
    }

    private void drawBeatEvents(Graphics2D g2d, long playPositionMs) {
        Color beatColorMajor = settings.getBeatColor();
        Color beatColorMinor = settings.getBeatColor(191);
        g2d.setColor(settings.getBeatColor());

        // Get the first BeatEvent shown on the waveform panel
        int i = 0;
        if (firstBeat >= 0) {
            // i counts beats relative to the first downbeat, so i % 4 == 0 marks downbeats and
            // negative i lies before it.
            i = -firstBeat;
        } else if (startSilence > 0 && beatEvents.size() > 1) {
            long first = beatEvents.get(0).getKeyDown();
            // Without a known downbeat, the beat count before startSilence is estimated from the
            // average spacing. Example: first 500, last 8500 and 17 beats give a spacing of 500,
            // so startSilence 2000 gives i = -4 and firstBeat = 4. This stores firstBeat for later
            // calls.
            long avgDistance = (beatEvents.get(beatEvents.size() - 1).getKeyDown() - first) / (beatEvents.size() - 1);
            i = -(int)((startSilence - first + avgDistance) / avgDistance);
            firstBeat = -i;
            while (firstBeat < 0) {
                firstBeat += 4;
            }
        }

        //Calculate the default zoom scale
        double zoom = panel.getZoom() * pitch;

        int width = 1;
        int height = paintHeight;
        int y = paintPositionY;

        //Collect the start position to check
        long fromMs = playPositionMs - (long)(panel.panelWidthThird * zoom);

        //Start looping through the waveform, from left to right
        int index = 0;
        // Halving steps move index toward the beats just left of fromMs, which avoids scanning
        // from index 0. The beats must be in time order.
        for (int d = beatEvents.size() >> 1; d > 0; d = d >> 1) {
            if (beatEvents.get(index + d).getKeyDown() < fromMs) {
                index += d;
            }
        }
        i += index;
        for (; index < beatEvents.size(); index++) {
            BeatEvent beat = beatEvents.get(index);
            long currentKeyDown = beat.getKeyDown();
            long xMs = currentKeyDown - playPositionMs;
            // Rounds half away from zero so beats left and right of the play position line snap
            // symmetrically.
            int x = panel.panelWidthThird + (int)(xMs / zoom + (xMs < 0 ? -0.5 : 0.5));
            
            if (x >= panel.panelWidth || endSilence > 0 && currentKeyDown > endSilence) {
                break;
            }
            // Skips beats left of the panel, and beats before the first downbeat that also lie
            // before the silence start.
            if (x < -1 || i < 0 && currentKeyDown < startSilence) {
                // Skip if we are before the request start/negative POS
            } else {
                // Downbeats are drawn two pixels wide, other beats one.
                if (i >= 0 && i % 4 == 0) {
                    if (panel.isAccelerated()) {
                        g2d.setColor(SHADOW_COLOR);
                        g2d.fillRect(x, y, 1, height);
                        g2d.setColor(beatColorMajor);
                    }
                    g2d.fillRect(x - width * 2, y, width * 2, height);
                } else {
                    if (panel.isAccelerated()) {
                        g2d.setColor(SHADOW_COLOR);
                        g2d.fillRect(x, y, 1, height);
                        g2d.setColor(beatColorMinor);
                    }
                    g2d.fillRect(x - width, y, width, height);
                }
            }
            if (WaveformSettings.isDebug() && beat.debug) {
                g2d.setColor(new Color(0x7fff00ff, true));
                g2d.fillRect(x - width - 5, y, width + 10, height);
            }
            i++;
        }
    }

    private void drawLoop(Graphics2D g2d, long playPositionMs) {
        // Drawn only when both ends are set and the out point lies after the in point.
        if (showLoop && loopInMs >= 0 && loopOutMs > loopInMs) {
            long xMs = loopOutMs - playPositionMs;
            int x2 = panel.panelWidthThird + (int)(xMs / panel.getZoom()  / pitch + (xMs < 0 ? -0.5 : 0.5));
            if (x2 >= -1) {
                xMs = loopInMs - playPositionMs;
                int x1 = panel.panelWidthThird + (int)(xMs / panel.getZoom() / pitch + (xMs < 0 ? -0.5 : 0.5));
                if (x1 < panel.panelWidth) {
                    int width = Math.min(x2, panel.panelWidth) - x1;
                    if (!panel.isAccelerated()) {
                        g2d.setColor(settings.getLoopColor());
                        // Without acceleration, only a 2 pixel bar is drawn, at the bottom of a
                        // lower paint area or at the top otherwise.
                        g2d.fillRect(x1, paintPositionY > 0 ? (paintPositionY + paintHeight - 2) : 0, width, 2);
                    } else {
                        g2d.setColor(settings.getLoopColor(SHADOW_COLOR.getAlpha()));
                        g2d.fillRect(x1, paintPositionY, width, paintHeight);
                        g2d.setColor(SHADOW_COLOR);
                        g2d.fillRect(x1 - 3, paintPositionY, 4, paintHeight);
                        g2d.fillRect(x2 - 3, paintPositionY, 4, paintHeight);
                    }
                    g2d.setColor(settings.getLoopColor());
                    g2d.fillRect(x1, paintPositionY, 3, 1);
                    g2d.fillRect(x1, paintPositionY + paintHeight - 1, 3, 1);
                    g2d.fillRect(x2 - 2 - 3, paintPositionY, 3, 1);
                    g2d.fillRect(x2 - 2 - 3, paintPositionY + paintHeight - 1, 3, 1);
                    g2d.fillRect(x1 - 2, paintPositionY, 2, paintHeight);
                    g2d.fillRect(x2 - 2, paintPositionY, 2, paintHeight);
                }
            }
        }
    }

    private void drawActionTrigger(Graphics2D g2d, long playPositionMs) {
        if (!showActionTrigger) {
            return;
        }
        int bracketWidth = 8;
        for (TriggerState triggerState : actiontriggers) {
            long xMs = triggerState.getTime() - playPositionMs;
            int x = panel.panelWidthThird + (int)(xMs / panel.getZoom()  / pitch + (xMs < 0 ? -0.5 : 0.5)) - 2;
            // Triggers are sorted, so everything after the first trigger right of the panel is
            // also off screen.
            if (x >= panel.panelWidth) {
                return;
            }
            if (x >= -1) {
                if (panel.isAccelerated()) {
                    g2d.setColor(SHADOW_COLOR);
                    g2d.fillRect(x - 1, paintPositionY, bracketWidth / 2, paintHeight);
                }
                if (triggerState.getIs_active()) {
                    g2d.setColor(settings.getActionTriggerColor_Active());
                } else {
                    g2d.setColor(settings.getActionTriggerColor_Deactive());
                }
                g2d.fillRect(x - (bracketWidth / 2) + 1, paintPositionY, bracketWidth, 1);
                g2d.fillRect(x - (bracketWidth / 2) + 1, paintPositionY + paintHeight - 1, bracketWidth, 1);
                g2d.fillRect(x, paintPositionY, 2, paintHeight);
            }
        }
    }


    private void drawCuePoints(Graphics2D g2d, long playPositionMs) {
        if (!showCuePoints) {
            return;
        }
        int bracketWidth = 8;
        g2d.setColor(settings.getCuePointColor());
        for (Long point : cuePoints) {
            long xMs = point - playPositionMs;
            int x = panel.panelWidthThird + (int)(xMs / panel.getZoom()  / pitch + (xMs < 0 ? -0.5 : 0.5)) - 2;
            // Cue points are sorted, so drawing stops at the first one right of the panel.
            if (x >= panel.panelWidth) {
                return;
            }
            if (x >= -1) {
                if (panel.isAccelerated()) {
                    g2d.setColor(SHADOW_COLOR);
                    g2d.fillRect(x - 1, paintPositionY, bracketWidth / 2, paintHeight);
                    g2d.setColor(settings.getCuePointColor());
                }
                g2d.fillRect(x - (bracketWidth / 2) + 1, paintPositionY, bracketWidth, 1);
                g2d.fillRect(x - (bracketWidth / 2) + 1, paintPositionY + paintHeight - 1, bracketWidth, 1);
                g2d.fillRect(x, paintPositionY, 2, paintHeight);
            }
        }
    }

    /**
     * Check if a segment is (partially) visible on the screen.
     *
     * @param positionMs
     * @param playPositionMs
     * @return If the segment is visible on the screen.
     */
    private boolean isWaveformSegmentVisible(long positionMs, long playPositionMs) {
        long xMs = positionMs - playPositionMs;
        int x = panel.panelWidthThird + (int)(xMs / panel.getZoom() / pitch + (xMs < 0 ? -0.5 : 0.5));
        // A segment starting at x is visible while its 512 / pitch pixel width reaches past the
        // left edge and x is left of the right edge.
        return x > -(int)(SEGMENT_WIDTH / pitch) && x < panel.panelWidth;
    }
}
