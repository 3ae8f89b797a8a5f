/*
 * Checks the beat ticks sent while deck 1 plays a silent track. The beats for player 1 are given
 * directly to PlayerNative. Listeners on the panel and on a SinglePlayerBeatTickController for the
 * same deck record each tick's player id, intensity and BPM. A stopped deck and a deck without
 * beats must send no ticks.
 */
package com.solvato.waveformcontrol.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvato.waveformcontrol.core.SinglePlayerBeatTickController;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import model.PlayerNative;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BeatTickTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playingDeckTicksAtTheRateOfItsBeats() throws Exception {
        String track = TestHost.writeWav(new File(folder.getRoot(), "silent.wav"), 20, t -> 0).getPath();
        TestHost host = new TestHost();
        host.decks[0].loadFile(track);
        host.decks[1].loadFile(track);
        host.show();
        // The list has 40 beats 500 ms apart from 0 with no first beat flagged, and 0.5 as the
        // interval, which is 120 BPM.
        PlayerNative.updateBeatList(1, true, TestHost.beats(0, 500, 40, -1), 0, 0.5, 0);

        // The listeners may be called on threads other than the test's, so the lists accept
        // concurrent adds.
        List<double[]> ticks = new CopyOnWriteArrayList<>();
        List<double[]> singleTicks = new CopyOnWriteArrayList<>();
        host.panel.addBeatTickListener((playerID, intensity, bpm) -> ticks.add(new double[] {playerID, intensity, bpm}));
        new SinglePlayerBeatTickController(host.panel.getWaveformControllerByPlayerID(1))
                .addBeatTickListener((intensity, bpm) -> singleTicks.add(new double[] {1, intensity, bpm}));
        TestHost.sleep(700);
        // For 700 ms the deck is loaded but not playing, and neither listener may receive a tick.
        assertTrue("a stopped deck ticks", ticks.isEmpty() && singleTicks.isEmpty());

        host.decks[0].play();
        // About 2600 ms of play at one beat per 500 ms gives roughly five beats; the assertion
        // below allows 4 to 6 for timing.
        TestHost.sleep(2600);
        host.decks[0].pause();
        host.close();

        for (List<double[]> received : List.of(ticks, singleTicks)) {
            assertTrue("ticks: " + received.size(), received.size() >= 4 && received.size() <= 6);
            // The first tick is not checked; every later one must come from player 1 at intensity
            // 1.0 and 120 BPM, give or take 4.
            for (double[] tick : received.subList(1, received.size())) {
                assertEquals(1, tick[0], 0);
                assertEquals(1.0, tick[1], 0);
                assertEquals(120, tick[2], 4);
            }
        }
    }

    @Test
    public void singleDeckTicksNothingBeforeABeat() throws Exception {
        String track = TestHost.writeWav(new File(folder.getRoot(), "silent.wav"), 20, t -> 0).getPath();
        TestHost host = new TestHost();
        host.decks[0].loadFile(track);
        host.decks[1].loadFile(track);
        host.show();
        host.decks[0].play();

        List<Double> bpms = new CopyOnWriteArrayList<>();
        new SinglePlayerBeatTickController(host.panel.getWaveformControllerByPlayerID(1))
                .addBeatTickListener((intensity, bpm) -> bpms.add(bpm));
        TestHost.sleep(700);
        host.decks[0].pause();
        host.close();

        // No beat list is given for this deck, so 700 ms of play must produce no tick at all.
        assertTrue("ticks without beats: " + bpms, bpms.isEmpty());
    }
}
