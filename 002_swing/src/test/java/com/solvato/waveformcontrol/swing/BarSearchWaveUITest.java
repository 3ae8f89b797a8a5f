/*
 * Runs BarSearchWaveUI as the UI of a JProgressBar over a real deck that plays a generated click
 * track. In the background, the UI calculates the overview, tracks the beats and saves a
 * WaveformCache, and the test polls the disk until that cache appears. The test then checks the
 * drawn overview and the colours of an action trigger and a cue point. Finally it shows that a
 * second UI, added after the track file is deleted, can still draw from the cache. Every Swing
 * change and paint goes through TestHost.onEdt on the event dispatch thread.
 */
package com.solvato.waveformcontrol.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solvato.model.pn.PlayerFmod4;
import com.solvato.waveformcontrol.core.WaveformCache;

import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;

import javax.swing.JFrame;
import javax.swing.JProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BarSearchWaveUITest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private JFrame frame;

    private JProgressBar addBar(PlayerFmod4 deck, BarSearchWaveUI ui) {
        // The bar's maximum is the deck length in ms, so a marker at time t sits t / length of the
        // way across the bar's inner width.
        JProgressBar bar = new JProgressBar(0, (int) deck.getLength());
        TestHost.onEdt(() -> {
            bar.setUI(ui);
            frame.add(bar);
            frame.validate();
        });
        return bar;
    }

    private static BufferedImage paint(JProgressBar bar) {
        BufferedImage image = new BufferedImage(bar.getWidth(), bar.getHeight(), BufferedImage.TYPE_INT_RGB);
        TestHost.onEdt(() -> bar.paint(image.createGraphics()));
        return image;
    }

    /** Coloured pixels above the middle line, which an empty overview draws. */
    private static int drawn(JProgressBar bar) {
        BufferedImage image = paint(bar);
        // Only rows from the top down to 2 above the middle are counted, so the middle line that
        // an empty overview draws adds nothing.
        return TestHost.sum(TestHost.waveformProfile(image, 0, image.getHeight() / 2 - 2), 0, image.getWidth());
    }

    @Test
    public void trackIsDrawnTrackedCachedAndDrawnFromTheCacheNextTime() throws Exception {
        // The folder is set before the UI is created, so the cache it saves lands in the temporary
        // folder where load looks.
        WaveformCache.setCacheDir(folder.newFolder("cache"));
        // Twenty seconds of clicks every 500 ms gives the 40 beats checked below.
        File track = TestHost.writeWav(new File(folder.getRoot(), "clicks.wav"), 20, TestHost::clicks);
        PlayerFmod4 deck = new PlayerFmod4(1);
        deck.loadFile(track.getPath());
        TestHost.onEdt(() -> {
            frame = new JFrame();
            // The two grid rows give the second bar, added later, its own half of the frame.
            frame.setLayout(new GridLayout(2, 1));
            frame.setSize(800, 120);
            frame.setVisible(true);
        });
        BarSearchWaveUI ui = new BarSearchWaveUI(deck);
        JProgressBar bar = addBar(deck, ui);

        WaveformCache cache = null;
        // This polls every 100 ms, for at most 10 s, until the cache on disk holds a waveform and
        // beats; the length passed must be the deck's length, or load refuses the file.
        for (int i = 0; i < 100 && (cache == null || cache.isEmpty() || cache.beatEvents == null); i++) {
            TestHost.sleep(100);
            cache = WaveformCache.load(track.getPath(), deck.getLength(), 1);
        }
        assertNotNull(cache);
        assertFalse(cache.isEmpty());
        assertTrue(ui.isCalculationFinished());
        // the beat tracking found the clicks
        assertEquals(40, cache.beatEvents.size());
        assertEquals(500, cache.beatEvents.get(1).getKeyDown());
        // The beat interval is stored in seconds: 0.5 here for clicks 500 ms apart.
        assertEquals(0.5, cache.beatInterval, 0);
        assertTrue(drawn(bar) > 200);

        // action triggers are drawn as active ones, cue points in their own colour
        ui.setActionTrigger(Collections.singletonMap(1, 10000L));
        ui.setCuePoints(Collections.singletonMap(1, 5000L));
        BufferedImage image = paint(bar);
        // The insets are taken off both sides, so the positions are measured within the area the
        // UI draws.
        int width = bar.getWidth() - bar.getInsets().left - bar.getInsets().right, y = bar.getHeight() / 2;
        assertEquals(0xFF00FF, image.getRGB(bar.getInsets().left + width / 2, y) & 0xFFFFFF);
        assertEquals(0x0066FF, image.getRGB(bar.getInsets().left + width / 4, y) & 0xFFFFFF);

        // without the track, a second overview of it can only draw from the cache
        assertTrue(track.delete());
        // The track file is gone, so this UI can only get its waveform from the cache saved above.
        JProgressBar second = addBar(deck, new BarSearchWaveUI(deck));
        // This waits up to 5 s for the second overview to draw more than 200 coloured pixels.
        for (int i = 0; i < 50 && drawn(second) < 200; i++) {
            TestHost.sleep(100);
        }
        assertTrue(drawn(second) > 200);
        TestHost.onEdt(() -> frame.dispose());
    }
}
