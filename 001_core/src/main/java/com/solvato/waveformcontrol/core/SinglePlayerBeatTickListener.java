/*
 * Receives one-player beat ticks with intensity and beats per minute.
 */
package com.solvato.waveformcontrol.core;

import java.util.EventListener;

public interface SinglePlayerBeatTickListener extends EventListener {

    void beatTicked(double intensity, double bpm);
}
