/*
 * Drives the waveform controller of a live host panel through its public calls, and checks both
 * what it paints and the beat ranges it computes. setUp puts a silent 20 s track on two decks,
 * parks the first deck at 5000 ms and shows the panel, so every drawn position is checked as a
 * pixel offset from panelWidthThird, the play line, in the upper half. Beat lists come from
 * TestHost.beats, and each setBeatEvents call replaces the list before. Listeners registered with
 * PlayerNative receive only what multiplyBeatEvents hands on. tearDown closes the host so no
 * window or deck outlives a test.
 */
package com.solvato.waveformcontrol.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solvato.model.pn.BeatEvent;
import com.solvato.model.pn.BeatTrackListener;
import com.solvato.waveformcontrol.core.WaveformSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import model.PlayerNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveformControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestHost host;
    private WaveformController controller;

    @Before
    public void setUp() throws Exception {
        String silent = TestHost.writeWav(new File(folder.getRoot(), "silent.wav"), 20, t -> 0).getPath();
        host = new TestHost();
        host.decks[0].loadFile(silent);
        host.decks[1].loadFile(silent);
        // The deck is stopped after loadFile, so 5000 ms stays the play position while painting;
        // at 60 px per 500 ms, t ms is drawn at panelWidthThird + (t - 5000) * 0.12.
        host.decks[0].setTime(5000);
        host.show();
        controller = (WaveformController) host.panel.getWaveformControllerByPlayerID(1);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Reduces beats to their times in ms so a list handed on can be compared with
     * assertArrayEquals.
     */
    private static long[] times(ArrayList<BeatEvent> beats) {
        long[] times = new long[beats.size()];
        for (int i = 0; i < times.length; i++) {
            times[i] = beats.get(i).getKeyDown();
        }
        return times;
    }

    @Test
    public void overlaysAppearWhereTheyBelongAndVanishWhenHidden() {
        // each 500 ms after the play position at 5000 ms lies 60 px right of the play line
        controller.setBeatEvents(TestHost.beats(5500, 10000, 1, -1), 100, true, -1, -1);
        Map<Integer, Long> cuePoints = Collections.singletonMap(1, 6000L);
        controller.setCuePoints(cuePoints);
        controller.setLoop(6500, 7000);
        controller.addActionTrigger(7500, true);
        int line = host.panel.panelWidthThird, height = host.panel.getHeight() / 2;

        BufferedImage image = host.paint();
        assertTrue(TestHost.hasColour(image, line + 60, 0, height, 0xFF0000));
        assertTrue(TestHost.hasColour(image, line + 120, 0, height, 0x0066FF));
        assertTrue(TestHost.hasColour(image, line + 180, 0, height, 0x00EE00));
        assertTrue(TestHost.hasColour(image, line + 240, 0, height, 0x00EE00));
        assertTrue(TestHost.hasColour(image, line + 300, 0, height, 0xFF00FF));
        // No red at +90 (5750 ms) over the whole height, so the beat shows as a line, not a filled
        // stretch.
        assertFalse(TestHost.hasColour(image, line + 90, 0, height * 2, 0xFF0000));
        // assertSame proves the controller hands back the very map it was given.
        assertSame(cuePoints, controller.getCuePoints());

        // Null beats take the beat line away; the cue points, loop and trigger are switched off
        // with their show calls.
        controller.setBeatEvents(null, 100, true, -1, -1);
        controller.showCuePoints(false);
        controller.showLoop(false);
        controller.showActionTrigger(false);
        image = host.paint();
        assertFalse(TestHost.hasColour(image, line + 60, 0, height, 0xFF0000));
        assertFalse(TestHost.hasColour(image, line + 120, 0, height, 0x0066FF));
        assertFalse(TestHost.hasColour(image, line + 180, 0, height, 0x00EE00));
        assertFalse(TestHost.hasColour(image, line + 300, 0, height, 0xFF00FF));
    }

    /** Per column, whether the rows show the stripes of a placeholder hatch: a sharp step between neighbours. */
    private static boolean[] hatched(BufferedImage image, int fromY, int toY) {
        boolean[] hatched = new boolean[image.getWidth()];
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = fromY; y < toY - 1; y++) {
                // Only the lowest 8 bits of each pixel are compared; a step of more than 8 between
                // vertical neighbours marks the column, so a flat fill gives false.
                hatched[x] |= Math.abs((image.getRGB(x, y) & 0xFF) - (image.getRGB(x, y + 1) & 0xFF)) > 8;
            }
        }
        return hatched;
    }

    /** Zooming in and out draws the segments again. */
    private void redraw() {
        // Both calls run on the event thread; the zoom ends where it started, but the segments are
        // drawn again with the new silence setting.
        TestHost.onEdt(() -> {
            host.panel.zoomIn();
            host.panel.zoomOut();
        });
    }

    @Test
    public void silenceHatchesItsRangesAndNothingWhenHidden() {
        // the hatch of the first deck lies in the lowest third of the upper half
        int line = host.panel.panelWidthThird, height = host.panel.getHeight() / 2;
        controller.setSilence(6000, 8000);
        redraw();
        // Rows stay 2 px inside that third. 6000 and 8000 ms lie at +120 and +360; the hatch shows
        // at +60 (5500 ms) and +420 (8500 ms) but not at +240 (7000 ms), so the range set stays
        // plain and the time outside it is hatched.
        boolean[] hatched = hatched(host.settle(), height * 2 / 3 + 2, height - 2);
        assertTrue(hatched[line + 60]);
        assertFalse(hatched[line + 240]);
        assertTrue(hatched[line + 420]);

        controller.showSilence(false);
        redraw();
        hatched = hatched(host.settle(), height * 2 / 3 + 2, height - 2);
        // With silence hidden, no column across the width may show a hatch step.
        for (int x = 0; x < hatched.length; x++) {
            assertFalse("hatched at " + x, hatched[x]);
        }
    }

    @Test
    public void actionTriggersAddedOutOfOrderAreDrawn() {
        controller.addActionTrigger(20000, true);
        // The earlier time is added second; its mark at +240 (7000 ms) must still appear.
        controller.addActionTrigger(7000, true);

        assertTrue(TestHost.hasColour(host.paint(), host.panel.panelWidthThird + 240, 0, host.panel.getHeight() / 2, 0xFF00FF));
    }

    @Test
    public void straightGridIsBuiltFromIntervalAndPhase() {
        WaveformSettings settings = (WaveformSettings) controller.getWaveformSettings();
        settings.setUseStraightCalculatedBeats(true);
        // The flag is reset in finally so the settings are back to normal for later use even if
        // setBeatEvents throws.
        try {
            controller.setBeatEvents(TestHost.beats(0, 1000, 3, -1), 100, true, 0.5, 1.25);
        } finally {
            settings.setUseStraightCalculatedBeats(false);
        }
        // 20 s of 0.5 s beats, from 0.25 s on
        assertArrayEquals(new long[] {250, 750}, controller.getCurrentBeatEventRangeLookbehind(300, 1));
        assertArrayEquals(new long[] {19250, 19750}, controller.getCurrentBeatEventRangeLookbehind(19300, 1));
        // The last grid beat inside the 20 s track is 19750 ms, so no range starts after 19800 ms.
        assertNull(controller.getCurrentBeatEventRange(19800, 1));
    }

    @Test
    public void beatRangesLoopOutAndBar() {
        controller.setBeatEvents(TestHost.beats(0, 500, 9, 2), 100, true, 0.5, 0);

        // Beats run 0, 500, ... 4000 ms. From 1400 ms the next beat is 1500 and half a beat adds
        // 250; at 1400 looking behind, two beats span 1000 to 2000; before the first beat the
        // range starts at 0; on the last beat the end is 0 for lack of a next one; past it there
        // is none.
        assertArrayEquals(new long[] {1500, 1750}, controller.getCurrentBeatEventRange(1400, 0.5));
        assertArrayEquals(new long[] {1000, 2000}, controller.getCurrentBeatEventRange(1200, 2));
        assertArrayEquals(new long[] {1000, 2000}, controller.getCurrentBeatEventRangeLookbehind(1400, 2));
        assertArrayEquals(new long[] {0, 500}, controller.getCurrentBeatEventRangeLookbehind(-100, 1));
        assertArrayEquals(new long[] {4000, 0}, controller.getCurrentBeatEventRangeLookbehind(4000, 1));
        assertNull(controller.getCurrentBeatEventRange(5000, 1));

        assertEquals(2000, controller.getBeatEventRangeForLoopOut(1600, 1000));
        assertEquals(1500, controller.getBeatEventRangeForLoopOut(0, 1000));
        // At 4100 ms no beat follows, so the loop-out search gives -1.
        assertEquals(-1, controller.getBeatEventRangeForLoopOut(4100, 0));

        // bars of four beats from the downbeat at 1000 ms
        assertArrayEquals(new long[] {1000, 1500, 2000, 2500}, controller.getBar(1200));
        // The bar from 3000 ms would need beats up to 4500 ms, past the last beat at 4000, so none
        // is returned.
        assertNull(controller.getBar(3100));
        controller.setBeatEvents(TestHost.beats(0, 500, 9, -1), 100, true, 0.5, 0);
        // Without a downbeat there are no bars at all.
        assertNull(controller.getBar(1200));
    }

    @Test
    public void newBeatsReplaceTheOldOnes() {
        controller.setBeatEvents(TestHost.beats(0, 500, 9, -1), 100, true, 0.5, 0);
        controller.setBeatEvents(TestHost.beats(10000, 500, 9, -1), 100, true, 0.5, 10);

        // Only the new beats count: at 1400 ms the earliest is 10000, so nothing of the old list
        // is left.
        assertArrayEquals(new long[] {10000, 10500}, controller.getCurrentBeatEventRangeLookbehind(1400, 1));
    }

    @Test
    public void halvingKeepsDownbeatsAndDoublingAddsMidpointsForThePlayer() {
        final ArrayList<ArrayList<BeatEvent>> handedOn = new ArrayList<>();
        PlayerNative.addBeatTrackQueueListener(1, new BeatTrackListener() {
            @Override
            public void setBeatEvents(ArrayList<BeatEvent> beats, double percent, boolean finished, double beatInterval, double beatPhaseShift) {
                handedOn.add(beats);
            }
        });
        controller.setBeatEvents(TestHost.beats(0, 500, 11, 2), 100, true, 0.5, 0);

        assertTrue(controller.multiplyBeatEvents(0.5));
        // Halving keeps 0, 1000, ... 5000, so the downbeat at 1000 ms survives; setBeatEvents
        // itself handed nothing on, as this is the first list received.
        assertArrayEquals(new long[] {0, 1000, 2000, 3000, 4000, 5000}, times(handedOn.get(0)));
        // the downbeat at 1000 ms is now the second beat
        assertArrayEquals(new long[] {1000, 2000, 3000, 4000}, controller.getBar(500));

        assertTrue(controller.multiplyBeatEvents(2));
        // Doubling puts the midpoints back, giving the 11 beats at 500 ms spacing again.
        assertArrayEquals(new long[] {0, 500, 1000, 1500, 2000, 2500, 3000, 3500, 4000, 4500, 5000}, times(handedOn.get(1)));
        assertArrayEquals(new long[] {1000, 1500, 2000, 2500}, controller.getBar(500));

        // 250 BPM are not doubled, and only halving and doubling are done
        controller.setBeatEvents(TestHost.beats(0, 240, 9, 0), 100, true, 0.24, 0);
        assertFalse(controller.multiplyBeatEvents(2));
        assertFalse(controller.multiplyBeatEvents(3));
        // Refused calls hand nothing on, so only the two earlier lists arrived.
        assertEquals(2, handedOn.size());
    }
}
