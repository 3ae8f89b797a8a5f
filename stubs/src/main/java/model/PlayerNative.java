// Stand-in for the player program's native bridge model.PlayerNative: the beat lists of the decks
// and a plain beat tracker (an onset where a 10 ms frame's energy rises to twice the average of the
// second before it, at least 250 ms after the last one).
package model;

import com.solvato.model.pn.BeatEvent;
import com.solvato.model.pn.BeatTrackListener;
import com.solvato.model.pn.PlayerFmod4;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PlayerNative {

    private static final int FRAME_MS = 10;
    private static final int FRAMES_PER_SECOND = 1000 / FRAME_MS;
    private static final int MIN_BEAT_FRAMES = 250 / FRAME_MS;
    /** Frames analysed between two progress reports, 5 s of the track. */
    private static final int CHUNK_FRAMES = 500;

    private static final Map<Integer, List<BeatTrackListener>> LISTENERS = new ConcurrentHashMap<>();
    private static final Map<Integer, Thread> TRACKING = new ConcurrentHashMap<>();

    private static List<BeatTrackListener> getListeners(int playerID) {
        return LISTENERS.computeIfAbsent(playerID, new Function<Integer, List<BeatTrackListener>>() {
            @Override
            public List<BeatTrackListener> apply(Integer id) {
                return new CopyOnWriteArrayList<BeatTrackListener>();
            }
        });
    }

    public static void addBeatTrackQueueListener(int playerID, BeatTrackListener listener) {
        getListeners(playerID).add(listener);
    }

    public static void removeBeatTrackQueueListener(int playerID, BeatTrackListener listener) {
        getListeners(playerID).remove(listener);
    }

    /**
     * Takes the list (null clears it) as the deck's beats and hands it to the deck's listeners as
     * a finished list. The flag and the index that the callers pass (true, 0) are not used here.
     */
    public static int updateBeatList(int playerID, boolean replace, ArrayList<BeatEvent> beats, int index, double beatInterval, double beatPhaseShift) {
        report(playerID, beats == null ? null : new ArrayList<>(beats), 100, true, beatInterval, beatPhaseShift);
        return 1;
    }

    private static void report(int playerID, ArrayList<BeatEvent> beats, double percent, boolean finished, double beatInterval, double beatPhaseShift) {
        for (BeatTrackListener listener : getListeners(playerID)) {
            listener.setBeatEvents(beats, percent, finished, beatInterval, beatPhaseShift);
        }
    }

    /**
     * Starts the analysis of the deck's track on a background thread, or stops a running one.
     * Returns 1, or 0 when there is no deck with this ID.
     */
    public static long startBeatTracking(int playerID, boolean start) {
        Thread running = TRACKING.remove(playerID);
        if (running != null) {
            running.interrupt();
        }
        PlayerFmod4 deck = PlayerFmod4.getPlayerByID(playerID);
        if (deck == null) {
            return 0;
        }
        if (start) {
            String filename = deck.getFilename();
            long length = deck.getLength();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    trackBeats(playerID, filename, length);
                }
            }, "BeatTracking " + playerID);
            thread.setDaemon(true);
            TRACKING.put(playerID, thread);
            thread.start();
        }
        return 1;
    }

    /**
     * Reports the beats found so far after each chunk, then the whole list with the median beat
     * interval and the first beat's time, both in seconds.
     */
    private static void trackBeats(int playerID, String filename, long length) {
        long file = PlayerFmod4.openFileUnicode(filename);
        if (file == 0) {
            return;
        }
        try {
            int frames = (int) (length / FRAME_MS);
            int[] energy = new int[frames];
            ByteBuffer buffer = ByteBuffer.allocate(CHUNK_FRAMES * 8);
            ArrayList<BeatEvent> beats = new ArrayList<>();
            long lastSecond = 0;
            int lastBeat = -MIN_BEAT_FRAMES;
            for (int chunk = 0; chunk < frames; chunk += CHUNK_FRAMES) {
                PlayerFmod4.calcWaveform(file, (long) chunk * FRAME_MS, buffer, buffer.capacity(), FRAME_MS);
                for (int i = chunk; i < Math.min(frames, chunk + CHUNK_FRAMES); i++) {
                    int level = buffer.get((i - chunk) * 8 + 3) - buffer.get((i - chunk) * 8 + 2);
                    energy[i] = level * level;
                    double average = (double) lastSecond / Math.max(1, Math.min(i, FRAMES_PER_SECOND));
                    if (energy[i] > 2 * average + 100 && i - lastBeat >= MIN_BEAT_FRAMES) {
                        beats.add(new BeatEvent((long) i * FRAME_MS));
                        lastBeat = i;
                    }
                    lastSecond += energy[i] - (i >= FRAMES_PER_SECOND ? energy[i - FRAMES_PER_SECOND] : 0);
                }
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                report(playerID, new ArrayList<>(beats), 100.0 * Math.min(frames, chunk + CHUNK_FRAMES) / frames, false, -1, -1);
            }
            double interval = -1, phaseShift = -1;
            if (beats.size() > 1) {
                List<Long> intervals = new ArrayList<>();
                for (int i = 1; i < beats.size(); i++) {
                    intervals.add(beats.get(i).getKeyDown() - beats.get(i - 1).getKeyDown());
                }
                Collections.sort(intervals);
                interval = intervals.get(intervals.size() / 2) / 1000.0;
            }
            if (!beats.isEmpty()) {
                beats.get(0).setFirstBeat(true);
                phaseShift = beats.get(0).getKeyDown() / 1000.0;
            }
            report(playerID, beats, 100, true, interval, phaseShift);
        } finally {
            PlayerFmod4.closeFileUnicode(file);
            TRACKING.remove(playerID, Thread.currentThread());
        }
    }
}
