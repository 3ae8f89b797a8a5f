/*
 * Tests WaveformCache's saving, loading and deleting on disk, and its viewer run as a separate
 * program. setUp points the static cache folder at a fresh temporary folder before each test, so
 * no test sees another's files. createCache fills every column of a 200-column waveform and adds a
 * list of beats. The tests save it under a track path, a length and a further int, then load it
 * back or delete it. The viewer tests start a second JVM with the same class path, working in the
 * cache folder, and inspect the PNG files it writes there.
 */
package com.solvato.waveformcontrol.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solvato.model.pn.BeatEvent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveformCacheTest {

    /**
     * WIDTH is the number of waveform columns; LENGTH is the track length in ms that is passed to
     * save and load.
     */
    private static final int WIDTH = 200;
    private static final long LENGTH = 20000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File cacheDir;
    private String track;

    @Before
    public void setUp() throws Exception {
        cacheDir = folder.newFolder("cache");
        // The folder is static state that save, load and delete all rely on, so it is set before
        // any of them runs.
        WaveformCache.setCacheDir(cacheDir);
        // The WAV file itself is never written; only its path is handed to the cache as the
        // track's key.
        track = new File(folder.getRoot(), "track.wav").getPath();
    }

    /** A waveform loud in its first half and silent in its second, with a beat every second. */
    private WaveformCache createCache() {
        WaveformCache cache = new WaveformCache();
        cache.initialize(WIDTH);
        for (int x = 0; x < WIDTH; x++) {
            // Columns 0 to 99 get peaks of ±100 and columns 100 to 199 get zeros, which is what
            // the loaded min and max values are checked against.
            int peak = x < WIDTH / 2 ? 100 : 0;
            cache.put(x, -peak, peak, -peak / 2, peak / 2, 40, 50, 60);
        }
        ArrayList<BeatEvent> beats = new ArrayList<>();
        // Beats fall at 1000, 2000, …, 19000 ms: 19 beats, with index 2 at 3000 ms, which is the
        // one flagged as the first beat.
        for (long ms = 1000; ms < LENGTH; ms += 1000) {
            beats.add(new BeatEvent(ms));
        }
        beats.get(2).setFirstBeat(true);
        cache.setBeatEvents(beats);
        cache.setBeatInterval(1.0);
        cache.setBeatPhaseShift(1.0);
        return cache;
    }

    @Test
    public void savedCacheLoadsWithWaveformAndBeats() {
        WaveformCache saved = createCache();
        assertTrue(saved.save(track, LENGTH, 1));

        WaveformCache loaded = WaveformCache.load(track, LENGTH, 1);
        assertNotNull(loaded);
        // Loading must give back the waveform array exactly, not just its size.
        assertArrayEquals(saved.waveform, loaded.waveform);
        assertEquals(WIDTH, loaded.getWidth());
        assertTrue(loaded.isCalculated(WIDTH - 1));
        assertEquals(-100, loaded.getMinValue(WIDTH / 2 - 1));
        assertEquals(100, loaded.getMaxValue(WIDTH / 2 - 1));
        assertEquals(0, loaded.getMaxValue(WIDTH / 2));
        assertEquals(19, loaded.beatEvents.size());
        assertEquals(3000, loaded.beatEvents.get(2).getKeyDown());
        assertTrue(loaded.beatEvents.get(2).isFirstBeat());
        assertFalse(loaded.beatEvents.get(1).isFirstBeat());
        assertEquals(1.0, loaded.beatInterval, 0);
        // the maximum is recalculated from the waveform: the loud half's 3-column average is 100
        assertEquals(100, loaded.maximum);
    }

    @Test
    public void incompleteWaveformIsSavedWithoutIt() {
        WaveformCache cache = new WaveformCache();
        // Only column 0 is filled, so the waveform counts as incomplete; the save still succeeds,
        // but it stores no waveform.
        cache.initialize(WIDTH);
        cache.put(0, -10, 10, -5, 5, 1, 1, 1);
        assertTrue(cache.save(track, LENGTH, 1));

        WaveformCache loaded = WaveformCache.load(track, LENGTH, 1);
        assertNull(loaded.waveform);
        assertTrue(loaded.isEmpty());
        // the cache in memory keeps what it has
        assertEquals(WIDTH, cache.getWidth());
    }

    @Test
    public void loadRefusesAnotherLengthOrName() throws Exception {
        createCache().save(track, LENGTH, 1);
        File trackFile = cacheDir.listFiles()[0];

        // A different length is refused, a length of 0 is accepted, and a different third argument
        // finds no file.
        assertNull(WaveformCache.load(track, LENGTH + 1, 1));
        assertNotNull(WaveformCache.load(track, 0, 1));
        assertNull(WaveformCache.load(track, LENGTH, 2));

        // another track whose cache file holds this track's cache, as after a hash collision
        String other = new File(folder.getRoot(), "other.wav").getPath();
        createCache().save(other, LENGTH, 1);
        // The filter picks the other track's file, which is the only one not named like the first.
        File otherFile = cacheDir.listFiles((dir, name) -> !name.equals(trackFile.getName()))[0];
        // After this copy, the other track's file holds this track's cache, so loading it must be
        // refused because the stored track does not match, whatever the file is called.
        Files.copy(trackFile.toPath(), otherFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertNull(WaveformCache.load(other, LENGTH, 1));
        assertNotNull(WaveformCache.load(track, LENGTH, 1));
    }

    @Test
    public void deleteRemovesOnlyCacheFiles() throws Exception {
        createCache().save(track, LENGTH, 1);
        // The same track is saved twice, once under 1 and once under 2, giving two cache files.
        createCache().save(track, LENGTH, 2);
        File keep = new File(cacheDir, "notes.txt");
        assertTrue(keep.createNewFile());

        assertTrue(WaveformCache.deleteCacheForTrack(new File(track), 2));
        assertNull(WaveformCache.load(track, LENGTH, 2));
        assertNotNull(WaveformCache.load(track, LENGTH, 1));
        assertTrue(WaveformCache.deleteCacheForTrack(track, 2));

        // deleteCacheDir removes the cache files but leaves other files alone, so notes.txt is the
        // single file left.
        assertTrue(WaveformCache.deleteCacheDir());
        assertEquals(1, cacheDir.listFiles().length);
        assertTrue(keep.exists());
    }

    /** The cache viewer, run in the cache folder, writes a PNG of the waveform and the beats. */
    @Test
    public void viewerWritesPngOfTheCache() throws Exception {
        createCache().save(track, LENGTH, 1);
        // The child JVM runs WaveformCache's main method with the cache folder as its working
        // directory; headless mode lets it draw images without a display.
        Process viewer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), WaveformCache.class.getName())
                .directory(cacheDir).inheritIO().start();
        // An exit code of 0 means the viewer finished without an error.
        assertEquals(0, viewer.waitFor());

        // The PNG is named after the track's file name with ".png" added, and it has one pixel
        // column per waveform column.
        BufferedImage png = ImageIO.read(new File(cacheDir, "track.wav.png"));
        assertEquals(WIDTH, png.getWidth());
        // the loud first half is drawn as red peaks around the middle, the silent half is not
        assertEquals(0xFF0000, png.getRGB(WIDTH / 4, 128 - 80) & 0xFFFFFF);
        assertEquals(0x000000, png.getRGB(WIDTH * 3 / 4, 128 - 80) & 0xFFFFFF);
    }

    /** A cache without waveform gives no PNG, one without beats gives its waveform; neither stops the viewer. */
    @Test
    public void viewerGoesOnPastCachesWithoutWaveformOrBeats() throws Exception {
        WaveformCache incomplete = new WaveformCache();
        incomplete.initialize(WIDTH);
        // This cache has its columns initialized but never filled, so it is saved without a
        // waveform.
        incomplete.save(new File(folder.getRoot(), "incomplete.wav").getPath(), LENGTH, 1);
        WaveformCache noBeats = createCache();
        noBeats.setBeatEvents(null);
        // With its beats set to null, this cache still keeps a complete waveform.
        noBeats.save(new File(folder.getRoot(), "nobeats.wav").getPath(), LENGTH, 1);
        Process viewer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), WaveformCache.class.getName())
                .directory(cacheDir).inheritIO().start();
        assertEquals(0, viewer.waitFor());

        // No PNG appears for the cache without a waveform, yet the exit code of 0 above shows the
        // viewer carried on to the next file.
        assertFalse(new File(cacheDir, "incomplete.wav.png").exists());
        assertEquals(WIDTH, ImageIO.read(new File(cacheDir, "nobeats.wav.png")).getWidth());
    }
}
