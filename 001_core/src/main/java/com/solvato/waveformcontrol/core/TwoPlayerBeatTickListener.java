/*
 * Receives beat ticks tagged with the ID of the player that beat.
 */
package com.solvato.waveformcontrol.core;

import java.util.EventListener;

public interface TwoPlayerBeatTickListener extends EventListener {

    void beatTicked(int playerID, double intensity, double bpm);
}
