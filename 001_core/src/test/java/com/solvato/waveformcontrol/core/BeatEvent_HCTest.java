/*
 * Tests BeatEvent_HC's tempo and sync-point calculations on lists of BeatEvent built from
 * millisecond times. Two helpers build the lists, one from given times and one from a regular
 * grid. Each test then checks one thing: the mean BPM taken from the beat intervals, that
 * intervals far from the most frequent one are left out, or where the returned sync point falls
 * relative to the beats.
 */
package com.solvato.waveformcontrol.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.solvato.model.pn.BeatEvent;

import java.util.ArrayList;

import org.junit.Test;

public class BeatEvent_HCTest {

    private static ArrayList<BeatEvent> beats(long... times) {
        ArrayList<BeatEvent> beats = new ArrayList<>();
        for (long time : times) {
            beats.add(new BeatEvent(time));
        }
        return beats;
    }

    /**
     * Beat i lies at first + i * interval, so grid(250, 500, 40) gives 250, 750, and so on up to
     * 19750.
     */
    private static ArrayList<BeatEvent> grid(long first, long interval, int count) {
        ArrayList<BeatEvent> beats = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            beats.add(new BeatEvent(first + i * interval));
        }
        return beats;
    }

    @Test
    public void beatsEvery500msGive120BpmAndASyncPointOnTheGrid() {
        ArrayList<BeatEvent> beats = grid(250, 500, 40);

        // A minute of 60000 ms divided by the 500 ms interval gives 120 BPM.
        assertEquals(120.0, BeatEvent_HC.calcMeanBPM(beats), 1e-9);

        BeatEvent_HC.SyncPoint syncPoint = BeatEvent_HC.findSyncPoint(beats, 1300, 5000);
        assertEquals(500.0, syncPoint.interval, 1e-9);
        assertEquals(120.0, syncPoint.syncBPM, 1e-9);
        // The grid's beats all sit 250 ms into each 500 ms interval, so the sync point must have
        // the same phase wherever it lands.
        assertEquals(250, syncPoint.time % 500);
    }

    @Test
    public void intervalsFarFromTheMostFrequentOneAreLeftOut() {
        // a missed beat (1000 ms) and a double beat (250 ms) among 500 ms intervals
        ArrayList<BeatEvent> beats = beats(0, 500, 1000, 2000, 2250, 2500, 3000, 3510, 4000);

        // the mean of 500, 500, 500, 510 and 490 ms
        assertEquals(60000.0 / 500, BeatEvent_HC.calcMeanBPM(beats), 1e-9);
    }

    @Test
    public void withoutARepeatedIntervalAllAreAveraged() {
        // The intervals are 400 and 500 ms and neither repeats, so their mean of 450 ms gives
        // about 133.3 BPM.
        assertEquals(60000.0 / 450, BeatEvent_HC.calcMeanBPM(beats(0, 400, 900)), 1e-9);
    }

    @Test
    public void syncPointAveragesThePhaseOfTheBeatsInStep() {
        // beats 5 ms off either way around a grid at 100 + k * 500
        ArrayList<BeatEvent> beats = beats(95, 605, 1095, 1605, 2095, 2605, 3095, 3605, 4095);

        BeatEvent_HC.SyncPoint syncPoint = BeatEvent_HC.findSyncPoint(beats, 0, 5000);
        assertEquals(500.0, syncPoint.interval, 1e-9);
        // The offsets alternate between -5 and +5 ms, so averaging them lands on the grid; the 1
        // ms tolerance allows for the odd count of beats.
        assertEquals(100, syncPoint.time % 500, 1);
    }

    @Test
    public void noSyncPointWithoutBeatsAfterTheTime() {
        // The grid ends at 4500 ms, so no beat lies after 6000; an empty list also gives null
        // rather than failing.
        assertNull(BeatEvent_HC.findSyncPoint(grid(0, 500, 10), 6000, 5000));
        assertNull(BeatEvent_HC.findSyncPoint(new ArrayList<BeatEvent>(), 0, 5000));
    }
}
