// Stand-in for the player program's class com.solvato.model.pn.BeatEvent.
package com.solvato.model.pn;

/**
 * One beat of a track. Written into the waveform cache with XStream; debug is not saved.
 */
public class BeatEvent {

    private long keyDown;
    private boolean firstBeat;
    public transient boolean debug;

    public BeatEvent() {
    }

    public BeatEvent(long keyDownMs) {
        this.keyDown = keyDownMs;
    }

    /** Time of the beat in ms. */
    public long getKeyDown() {
        return keyDown;
    }

    /** Time of the beat in seconds, kept in ms. */
    public void setKeyDown(double seconds) {
        this.keyDown = Math.round(seconds * 1000);
    }

    public boolean isFirstBeat() {
        return firstBeat;
    }

    public void setFirstBeat(boolean firstBeat) {
        this.firstBeat = firstBeat;
    }
}
