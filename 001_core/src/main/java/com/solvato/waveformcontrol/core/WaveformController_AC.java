package com.solvato.waveformcontrol.core;

import com.solvato.model.pn.BeatEvent;
import com.solvato.model.pn.PlayerFmod4;

import java.util.ArrayList;
import java.util.Map;

/**
 * <code>WaveformController_AC</code> is the abstract base class of the waveform display controller.
 *
 *
 */
public abstract class WaveformController_AC {

    /**
     * Breite eines Segments.
      */

    public static final int SEGMENT_WIDTH = 512;
    /**
     * Anzahl der Segmente in der Waveform
     */
    public static final int SEGMENT_COUNT = 32;
    protected static final float SCALE = 0.94f;
    protected static final double MINIMUM_PITCH = 1d / 3d;
    protected static final double MAXIMUM_PITCH = 2d;
    protected static final int BRACKET_WIDTH = 3, BRACKET_HEIGHT = 1;

    protected Map<Integer, Long> cuePoints;

    /**
     * Gibt den Player zurück.
     * @return Player
     */
    public abstract PlayerFmod4 getPlayer();

    public abstract long getBeatEventRangeForLoopOut(long playPosition, long loopInTime);
    
    /**
     * Setzt die Pitch-Einstellung des plattform-spezifischen Players.
     * @param percent Pitch-Einstellung
     */
    public abstract void setPitchInPercent(double percent);

    /**
     * Ermittelt die Pitch-Einstellung des plattform-spezifischen Players.
     * @return Pitch-Einstellung
     */
    public abstract double getPitch();

    /**
     * Löscht alle gespeicherten Waveform-Daten vom Platformtreiber.
     */
    public abstract void invalidate();

    /**
     * Gibt die aktuellen Waveform-Settings zurück, die gezeichnet werden sollen.
     * @return Waveformsettings
     */
    public abstract WaveformSettings_IF getWaveformSettings();

    /**
     * Übergibt die aktuelle Größe des Containers, an das gezeichnet werden soll.
     * @param panelWidth Breite des Containers
     * @param panelHeight Höhe des Containers
     */
    public abstract void setPanelSize(double panelWidth, double panelHeight);

    /**
     * Zeichnet in das gegebene Grafik-Objekt die Waveform ab Position {@code leftPos} 
     * bis Position {@code rightPos}.
     * @param g Grafik, in das die Waveform gezeichnet werden soll
     * @param leftPos Startposition
     * @param rightPos Endeposition
     */
    public abstract void drawWaveform(Object g, long leftPos, long rightPos);

    public abstract boolean shouldRepaint();
    
    /**
     * Schließt die geladene Audiofile.
     */
    public abstract void closeFile();

    /**
     * Finds a sync point around pos within the interval defined by length.
     * @param pos position where to search the sync point
     * @param length length of the range to search in
     * @return a BeatEvent_HC.SyncPoint describing the found sync point
     */
    public abstract BeatEvent_HC.SyncPoint findSyncPoint(long pos, long length);

    /**
     * Gibt ein long-Array mit dem Beat-Bereich für die gegebene Pitch-Einstellung zurück.
     * @param pitch Pitcheinstellung beim Berechnen des Loopbereiches
     * @return long-Array mit dem Beat-Bereich
     */
    public abstract long[] getCurrentBeatEventRange(double pitch);

    /**
     * Gibt ein long-Array mit dem Beat-Bereich für die gegebene Position und Pitch-Einstellung zurück.
     * @param beatEvent Position, für die der Bereich zurückgegeben werden soll
     * @param pitch Pitcheinstellung beim Berechnen des Loopbereiches
     * @return long-Array mit dem Beat-Bereich
     */
    public abstract long[] getCurrentBeatEventRange(long beatEvent,double pitch);

    public abstract void setLoop(long startMs, long endMs);

    public abstract void load();
    public abstract void setSilence(long silentFrames, long startAfterSilentFrames);

    public abstract void setCuePoints(Map<Integer, Long> keys);

    public Map<Integer, Long> getCuePoints() {
        return cuePoints;
    }

    public abstract void setBeatEvents(ArrayList<BeatEvent> beatevents, double beatInterval, boolean fixedTempo, double beatPhaseShift, double pitch);

    public abstract void setGain(float gain);

    public abstract boolean setPlayPositionMs(long setPositionMs);
    
    /**
     * -1 means no sync point, and the given position is used as is.
     */
    public long getPlayPositionMs(boolean uiSync, long playPositionMs) {
        return getPlayPositionMs(uiSync, playPositionMs, -1);
    }
    /**
     * The player must be set before this is called. While the player is frame searching, the last
     * stored position is returned and no state changes.
     */
    public long getPlayPositionMs(boolean uiSync, long playPositionMs, long syncPoint) {
        if (!this.player.isFrameSearching()) {
            if(syncPoint==-1)
                this.playPositionMs=playPositionMs;
            else
                this.playPositionMs=syncPoint;
            // When playback is stopped, the stored timestamp is reset, so the next call while
            // playing records a new one.
            if (!this.player.isPlaying()) {
                uiLastTime = -1;
            } else if (uiSync) {
                // When the position is the same as the last call, the earlier timestamp is kept.
                // Otherwise the new position and the current nanoTime are recorded.
                if (this.playPositionMs == uiOldPlayPosition && uiLastTime >= 0) {
                    long diff = System.nanoTime() - uiLastTime;
                    if (diff > 0) {
                        return this.playPositionMs;
                    }
                } else { // store
                    uiOldPlayPosition = this.playPositionMs;
                    uiLastTime = System.nanoTime();
                }
            }
        }
        return this.playPositionMs;
    }
    /**
     * -1 means no position or timestamp has been recorded yet.
     */
    protected long uiOldPlayPosition = -1;
    protected long uiLastTime = -1;
    protected PlayerFmod4 player;
    protected long playPositionMs;
    public void setPlayer(PlayerFmod4 player) {
        this.player = player;
    }
}
