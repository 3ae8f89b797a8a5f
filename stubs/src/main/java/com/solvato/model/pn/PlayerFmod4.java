// Stand-in for the player program's deck com.solvato.model.pn.PlayerFmod4 and its native file
// calls. It plays nothing: the play position runs on the wall clock, and the waveform columns are
// computed from the track's samples, decoded with javax.sound.sampled (PCM WAV, AIFF, AU).
package com.solvato.model.pn;

import com.solvato.model.Player_IF;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class PlayerFmod4 implements Player_IF {

    private static final Map<Integer, PlayerFmod4> DECKS = new ConcurrentHashMap<>();
    private static final Map<Long, Track> OPEN_FILES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_FILE = new AtomicLong(1);

    private final int playerID;
    private String filename;
    private long length;
    /** The play position at timeNanos; while running it moves on from there. */
    private long time;
    private long timeNanos = System.nanoTime();
    private boolean playing, pausing, frameSearching, reverse;
    private double pitchLevel = 100;

    /** Mono samples (-1..1) of a decoded track. */
    private static class Track {
        final float[] samples;
        final float sampleRate;

        Track(float[] samples, float sampleRate) {
            this.samples = samples;
            this.sampleRate = sampleRate;
        }
    }

    public PlayerFmod4(int playerID) {
        this.playerID = playerID;
        DECKS.put(playerID, this);
    }

    /** The deck last created with this ID, or null; the player program's native side knows its decks. */
    public static PlayerFmod4 getPlayerByID(int playerID) {
        return DECKS.get(playerID);
    }

    /** Loads a track, stopped at its start. False when the file can't be decoded. */
    public synchronized boolean loadFile(String filename) {
        try {
            Track track = decode(filename);
            this.length = (long) (track.samples.length * 1000L / track.sampleRate);
        } catch (Exception ex) {
            return false;
        }
        this.filename = filename;
        playing = pausing = frameSearching = reverse = false;
        setTime(0);
        return true;
    }

    @Override
    public int getPlayerID() {
        return playerID;
    }

    @Override
    public synchronized String getFilename() {
        return filename;
    }

    @Override
    public synchronized long getLength() {
        return length;
    }

    public synchronized boolean isFileLoaded() {
        return filename != null && length > 0;
    }

    @Override
    public synchronized long getTime() {
        if (playing && !pausing && !frameSearching) {
            double ms = (System.nanoTime() - timeNanos) / 1e6 * Math.abs(pitchLevel) / 100;
            return Math.max(0, Math.min(length, time + Math.round(reverse ? -ms : ms)));
        }
        return time;
    }

    /** Fixes the running position, so that a change of state counts from now on. */
    private void settle() {
        time = getTime();
        timeNanos = System.nanoTime();
    }

    public synchronized void setTime(long time) {
        settle();
        this.time = Math.max(0, Math.min(length, time));
    }

    @Override
    public synchronized void playReverse(boolean reverse) {
        settle();
        this.reverse = reverse;
    }

    @Override
    public synchronized void pitch(double percent) {
        settle();
        pitchLevel = percent;
    }

    @Override
    public synchronized double getPitchLevel() {
        return pitchLevel;
    }

    @Override
    public double getTimeStretchingLevel() {
        return 100;
    }

    @Override
    public int getMainVolume() {
        return 10000;
    }

    @Override
    public int getVirtualVTMode() {
        return 1;
    }

    /** No cue point is set on a stand-in deck. */
    public long getCuePoint() {
        return 0;
    }

    public PlayerGroups getPlayerGroups() {
        return playerID % 2 == 1 ? PlayerGroups.PLAYER_GROUP_A : PlayerGroups.PLAYER_GROUP_B;
    }

    public synchronized void play() {
        settle();
        playing = true;
        pausing = false;
    }

    public void pause() {
        pause(true);
    }

    public synchronized void pause(boolean pausing) {
        settle();
        this.pausing = pausing;
    }

    @Override
    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized boolean isPausing() {
        return pausing;
    }

    @Override
    public synchronized boolean isFrameSearching() {
        return frameSearching;
    }

    public synchronized void setFrameSearchPoint(long position) {
        setTime(position);
        frameSearching = true;
    }

    public synchronized void frameSearchOff() {
        settle();
        frameSearching = false;
    }

    private static Track decode(String filename) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(filename))) {
            AudioFormat format = in.getFormat();
            int channels = format.getChannels();
            AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, channels, true, false);
            byte[] bytes = AudioSystem.getAudioInputStream(pcm, in).readAllBytes();
            float[] samples = new float[bytes.length / 2 / channels];
            for (int i = 0; i < samples.length; i++) {
                float sum = 0;
                for (int c = 0; c < channels; c++) {
                    int at = (i * channels + c) * 2;
                    sum += (short) ((bytes[at] & 0xff) | (bytes[at + 1] << 8));
                }
                samples[i] = sum / channels / 32768f;
            }
            return new Track(samples, format.getSampleRate());
        }
    }

    /** Decodes the track, mixed to mono. Returns its handle, or 0 when it can't be read. */
    public static long openFileUnicode(String filename) {
        try {
            Track track = decode(filename);
            long file = NEXT_FILE.getAndIncrement();
            OPEN_FILES.put(file, track);
            return file;
        } catch (Exception ex) {
            return 0;
        }
    }

    public static void closeFileUnicode(long file) {
        OPEN_FILES.remove(file);
    }

    /**
     * Fills limit bytes of buffer from index 0, 8 bytes a column of msPerPixel ms from positionMs
     * on: lowest and highest sample (-128..0, 0..127), means of the negative and of the positive
     * samples, the levels (0..127) of the bands below 200 Hz, 200 Hz to 2 kHz and above 2 kHz, and
     * 0. Columns past the track's end are 0. Returns 1, or 0 for a file that isn't open.
     */
    public static long calcWaveform(long file, long positionMs, ByteBuffer buffer, int limit, double msPerPixel) {
        Track track = OPEN_FILES.get(file);
        if (track == null) {
            return 0;
        }
        float[] samples = track.samples;
        double samplesPerMs = track.sampleRate / 1000;
        double lowCoefficient = 1 - Math.exp(-2 * Math.PI * 200 / track.sampleRate);
        double midCoefficient = 1 - Math.exp(-2 * Math.PI * 2000 / track.sampleRate);
        byte[] column = new byte[8];
        for (int x = 0; x * 8 < limit; x++) {
            int from = (int) Math.min(samples.length, (positionMs + x * msPerPixel) * samplesPerMs);
            int to = (int) Math.min(samples.length, Math.max(from + 1, (positionMs + (x + 1) * msPerPixel) * samplesPerMs));
            float min = 0, max = 0, negative = 0, positive = 0;
            int negatives = 0, positives = 0;
            double low = 0, belowHigh = 0, lowSum = 0, midSum = 0, highSum = 0;
            // the filters settle over 20 ms before the column
            for (int i = Math.max(0, from - (int) (20 * samplesPerMs)); i < to; i++) {
                float sample = samples[i];
                low += lowCoefficient * (sample - low);
                belowHigh += midCoefficient * (sample - belowHigh);
                if (i >= from) {
                    min = Math.min(min, sample);
                    max = Math.max(max, sample);
                    if (sample < 0) {
                        negative += sample;
                        negatives++;
                    } else if (sample > 0) {
                        positive += sample;
                        positives++;
                    }
                    lowSum += Math.abs(low);
                    midSum += Math.abs(belowHigh - low);
                    highSum += Math.abs(sample - belowHigh);
                }
            }
            int count = Math.max(1, to - from);
            column[0] = (byte) Math.max(-128, Math.round(min * 128));
            column[1] = (byte) Math.round(max * 127);
            column[2] = (byte) Math.max(-128, Math.round(negatives > 0 ? negative / negatives * 128 : 0));
            column[3] = (byte) Math.round(positives > 0 ? positive / positives * 127 : 0);
            column[4] = level(lowSum / count);
            column[5] = level(midSum / count);
            column[6] = level(highSum / count);
            for (int b = 0; b < column.length && x * 8 + b < limit; b++) {
                buffer.put(x * 8 + b, from < to ? column[b] : 0);
            }
        }
        return 1;
    }

    private static byte level(double meanAbsolute) {
        return (byte) Math.min(127, Math.round(meanAbsolute * 254));
    }
}
