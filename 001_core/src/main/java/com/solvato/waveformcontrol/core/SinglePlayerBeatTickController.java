/*
 * Runs a background thread that sleeps until the next beat of one player and then calls every
 * listener with an intensity taken from the player's volume and a BPM taken from the delay just
 * slept. Adding the first listener starts the thread. Each round first fires for the player chosen
 * in the round before, then asks the waveform controller where the next beat lies and sleeps until
 * it. The loop ends once the listener list is found empty, and the thread field is cleared under
 * the same lock that starts threads.
 */
package com.solvato.waveformcontrol.core;

import com.solvato.model.Player_IF;

import java.util.ConcurrentModificationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class runs a thread that ticks the beats to the listeners
 */
public class SinglePlayerBeatTickController implements Runnable {

    private static final long MAX_DELAY = 1000;     // ms

    private WaveformController_AC waveformController;
    private Player_IF tickedPlayer;
    private CopyOnWriteArrayList<SinglePlayerBeatTickListener> beatCallbacks = new CopyOnWriteArrayList<SinglePlayerBeatTickListener>();
    private Thread thread;
    /**
     * Length of the last sleep in ms; it is both the BPM source and the look-ahead offset for the
     * next round.
     */
    private long tickedDelay;

    public SinglePlayerBeatTickController(WaveformController_AC waveformController) {
        this.waveformController = waveformController;
    }

    public synchronized void addBeatTickListener(SinglePlayerBeatTickListener listener) {
        beatCallbacks.add(listener);

        // Only the first listener, or the first one after a thread has ended, starts a thread.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void removeBeatTickListener(SinglePlayerBeatTickListener listener) {
        // Removing the last listener lets the loop end after its current sleep.
        beatCallbacks.remove(listener);
    }

    @Override
    public void run() {
        try {
            // A ConcurrentModificationException ends only the current round; an interrupt ends the
            // whole loop.
            while (!beatCallbacks.isEmpty()) {
                // The list is copied on write, so a listener change during the callback loop
                // leaves the round's iteration as it was.
                try {
                    // The player is checked again because it may have stopped during the sleep; on
                    // the first round tickedPlayer is null, so the zero tickedDelay never reaches
                    // the BPM division.
                    if ((tickedPlayer != null) && tickedPlayer.isPlaying() && !tickedPlayer.isFrameSearching() && (tickedPlayer.getVirtualVTMode() > 0)) {
                        // A volume of 5000 gives an intensity of 0.5.
                        double amplitude = tickedPlayer.getMainVolume() / 10000f;
                        if (amplitude > 0) {
                            // A 500 ms sleep gives 120 BPM.
                            double currentBPM = 60000.0 / tickedDelay;
                            for (SinglePlayerBeatTickListener callback : beatCallbacks) {
                                callback.beatTicked(amplitude, currentBPM);
                            }
                        }
                    }

                    tickedPlayer = null;
                    long delay = MAX_DELAY;

                    Player_IF player = waveformController.getPlayer();
                    if (player.isPlaying() && !player.isFrameSearching() && (player.getVirtualVTMode() > 0) && (player.getMainVolume() > 0)) {
                        long playPosition = player.getTime();
                        // Looks up the beat for a point half the previous delay ahead of now; a
                        // negative result means there is none.
                        long beatPosition = waveformController.getBeatEventRangeForLoopOut(playPosition + tickedDelay / 2, 0);
                        if (beatPosition >= 0) {
                            // Converts track ms to wall-clock ms: at a combined factor of 1.1, a
                            // beat 550 track-ms ahead is 500 ms away.
                            double pitch = player.getPitchLevel() * player.getTimeStretchingLevel() / 10000.0;
                            long newDelay = Math.round((beatPosition - playPosition) / pitch);

                            // Only a beat less than MAX_DELAY ahead is ticked; otherwise
                            // tickedPlayer stays null.
                            if ((newDelay > 0) && (newDelay < delay)) {
                                tickedPlayer = player;
                                delay = newDelay;
                            }
                        }
                    }

                    tickedDelay = delay;
                    // With no beat to tick, the thread polls again after 500 ms.
                    if (tickedDelay >= MAX_DELAY) {
                        tickedDelay = 500;
                    }
                    Thread.sleep(tickedDelay);

                } catch (ConcurrentModificationException ex) {
                }
            }
        } catch (InterruptedException ex) {
        }

        // Cleared so addBeatTickListener knows to start a new thread. A listener added after the
        // loop last found the list empty gets its thread here.
        synchronized (this) {
            thread = null;
            if (!beatCallbacks.isEmpty()) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

}
