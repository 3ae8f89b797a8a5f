// Stand-in for the player program's interface com.solvato.model.pn.BeatTrackListener.
package com.solvato.model.pn;

import java.util.ArrayList;

public interface BeatTrackListener {

    /**
     * Beats found so far, the tracking progress in percent, whether the list is complete, and the
     * beat interval and the first beat's time, both in seconds.
     */
    void setBeatEvents(ArrayList<BeatEvent> beats, double percent, boolean finished, double beatInterval, double beatPhaseShift);
}
