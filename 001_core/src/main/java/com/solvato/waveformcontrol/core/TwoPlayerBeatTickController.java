/*
 * Runs a background thread that, across all the given waveform controllers, finds whichever
 * player's next beat comes soonest, sleeps until it, and then calls every listener with that
 * player's ID, a volume-based intensity and a BPM taken from the delay just slept. Adding the
 * first listener starts the thread. Each round fires for the choice made in the round before, then
 * chooses again. The loop ends once no listeners remain, and the thread field is cleared under the
 * same lock that starts threads.
 */
package com.solvato.waveformcontrol.core;

import com.solvato.model.Player_IF;

import java.util.ConcurrentModificationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class runs a thread that ticks the beats to the listeners
 */
public class TwoPlayerBeatTickController implements Runnable {

    private static final long MAX_DELAY = 1000;     // ms

    private WaveformController_AC[] waveformControllers;
    private CopyOnWriteArrayList<TwoPlayerBeatTickListener> beatCallbacks = new CopyOnWriteArrayList<TwoPlayerBeatTickListener>();
    private Thread thread;
    private Player_IF tickedPlayer;
    /**
     * Length of the last sleep in ms; it is both the BPM source and the look-ahead offset for the
     * next round.
     */
    private long tickedDelay;

    public TwoPlayerBeatTickController(WaveformController_AC... waveformController) {
        this.waveformControllers = waveformController;
    }

    public synchronized void addBeatTickListener(TwoPlayerBeatTickListener listener) {
        beatCallbacks.add(listener);

        // Only the first listener, or the first one after a thread has ended, starts a thread.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void removeBeatTickListener(TwoPlayerBeatTickListener listener) {
        // Removing the last listener lets the loop end after its current sleep.
        beatCallbacks.remove(listener);
    }

    @Override
    public void run() {
        try {
            // A ConcurrentModificationException ends only the current round; an interrupt ends the
            // whole loop.
            while (!beatCallbacks.isEmpty()) {
                try {
                    // The list is copied on write, so a listener change during the callback
                    // loop leaves the round's iteration as it was.
                    if ((tickedPlayer != null) && tickedPlayer.isPlaying() && !tickedPlayer.isFrameSearching() && (tickedPlayer.getVirtualVTMode() > 0)) {
                        // A volume of 5000 gives an intensity of 0.5; on the first round
                        // tickedPlayer is null, so the zero delay is never divided by.
                        double amplitude = tickedPlayer.getMainVolume() / 10000f;
                        if (amplitude > 0) {
                            double currentBPM = 60000.0 / tickedDelay;
                            for (TwoPlayerBeatTickListener callback : beatCallbacks) {
                                // The ID tells listeners which of the players the beat belongs to.
                                callback.beatTicked(tickedPlayer.getPlayerID(), amplitude, currentBPM);
                            }
                        }
                    }

                    tickedPlayer = null;
                    long delay = MAX_DELAY;

                    for (WaveformController_AC waveformController : waveformControllers) {
                        Player_IF player = waveformController.getPlayer();
                        if (player.isPlaying() && !player.isFrameSearching() && (player.getVirtualVTMode() > 0) && (player.getMainVolume() > 0)) {
                            long playPosition = player.getTime();
                            // Looks up the beat for a point half the previous delay ahead of now;
                            // a negative result means there is none.
                            long beatPosition = waveformController.getBeatEventRangeForLoopOut(playPosition + tickedDelay / 2, 0);
                            if (beatPosition >= 0) {
                                // Converts track ms to wall-clock ms: at a combined factor of 1.1,
                                // a beat 550 track-ms ahead is 500 ms away.
                                double pitch = player.getPitchLevel() * player.getTimeStretchingLevel() / 10000.0;
                                long newDelay = Math.round((beatPosition - playPosition) / pitch);

                                // Only a strictly shorter delay replaces the choice, so on equal
                                // delays the earlier controller in the array wins.
                                if ((newDelay > 0) && (newDelay < delay)) {
                                    tickedPlayer = player;
                                    delay = newDelay;
                                }
                            }
                        }
                    }

                    tickedDelay = delay;
                    if (tickedDelay >= MAX_DELAY) {
                        // No beat is due within MAX_DELAY, so nothing fires next round and the
                        // thread polls again after 500 ms.
                        tickedPlayer = null;
                        tickedDelay = 500;
                    }
                    Thread.sleep(tickedDelay);

                } catch (ConcurrentModificationException ex) {
                }
            }
        } catch (InterruptedException ex) {
        }

        // A listener added after the loop last found the list empty gets its thread here.
        synchronized (this) {
            thread = null;
            if (!beatCallbacks.isEmpty()) {
                thread = new Thread(this);
                thread.start();
            }
        }
    }

}
