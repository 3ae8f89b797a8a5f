package com.solvato.waveformcontrol.swing;

import com.solvato.model.pn.BeatEvent;
import com.solvato.model.pn.PlayerFmod4;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.DoubleUnaryOperator;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Plays the host program in the tests as the example does: tracks written as WAV files, four
 * decks, a WaveformComponent shown in a frame, and its panel painted into an image.
 */
class TestHost {

    static final float RATE = 11025;

    final PlayerFmod4[] decks = new PlayerFmod4[4];
    JFrame frame;
    WaveformComponent component;
    WaveformPanel panel;

    TestHost() {
        for (int i = 0; i < decks.length; i++) {
            decks[i] = new PlayerFmod4(i + 1);
        }
    }

    static File writeWav(File file, double seconds, DoubleUnaryOperator signal) throws IOException {
        int count = (int) (seconds * RATE);
        byte[] data = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            long sample = Math.round(Math.max(-1, Math.min(1, signal.applyAsDouble(i / RATE))) * 32767);
            data[2 * i] = (byte) sample;
            data[2 * i + 1] = (byte) (sample >> 8);
        }
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, count), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /** Loud for the first 10 s, its level swelling twice a second, silent after. */
    static double loudThenSilent(double t) {
        return t < 10 ? 0.9 * Math.sin(2 * Math.PI * 440 * t) * (0.2 + 0.8 * Math.abs(Math.sin(2 * Math.PI * t))) : 0;
    }

    /** A 10 ms click every 500 ms. */
    static double clicks(double t) {
        return t % 0.5 < 0.01 ? Math.sin(2 * Math.PI * 1000 * t) : 0;
    }

    /** count beats, interval ms apart from first on, the one at index firstBeat (unless -1) flagged as first beat. */
    static ArrayList<BeatEvent> beats(long first, long interval, int count, int firstBeat) {
        ArrayList<BeatEvent> beats = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            beats.add(new BeatEvent(first + i * interval));
        }
        if (firstBeat >= 0) {
            beats.get(firstBeat).setFirstBeat(true);
        }
        return beats;
    }

    static void onEdt(Runnable runnable) {
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /** Shows the decks' WaveformComponent in a frame and waits until its panel has its size. */
    TestHost show() {
        onEdt(() -> {
            component = new WaveformComponent(decks[0], decks[1], decks[2], decks[3]);
            panel = component.getWaveformPanel();
            frame = new JFrame();
            frame.add(component);
            frame.setSize(1000, 160);
            frame.setVisible(true);
        });
        for (int i = 0; i < 100 && panel.panelWidth <= 0; i++) {
            sleep(50);
        }
        return this;
    }

    void close() {
        onEdt(() -> {
            component.setEnabled(false);
            frame.dispose();
        });
    }

    BufferedImage paint() {
        BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> panel.paintComponent(image.createGraphics()));
        return image;
    }

    /** Paints until the segments are calculated and two paints in a row are the same. */
    BufferedImage settle() {
        BufferedImage previous = paint();
        for (int i = 0; i < 50; i++) {
            sleep(200);
            BufferedImage image = paint();
            if (i > 0 && same(previous, image)) {
                return image;
            }
            previous = image;
        }
        throw new AssertionError("The waveform does not settle");
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Per column, the coloured pixels between the rows, as the waveform draws them on grey. */
    static int[] waveformProfile(BufferedImage image, int fromY, int toY) {
        int[] profile = new int[image.getWidth()];
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = fromY; y < toY; y++) {
                int rgb = image.getRGB(x, y);
                int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 60) {
                    profile[x]++;
                }
            }
        }
        return profile;
    }

    static int sum(int[] values, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += values[i];
        }
        return sum;
    }

    /** Whether a pixel of the colour lies in a column within 3 of x, between the rows. */
    static boolean hasColour(BufferedImage image, int x, int fromY, int toY, int rgb) {
        for (int column = Math.max(0, x - 3); column <= Math.min(image.getWidth() - 1, x + 3); column++) {
            for (int y = fromY; y < toY; y++) {
                if ((image.getRGB(column, y) & 0xFFFFFF) == rgb) {
                    return true;
                }
            }
        }
        return false;
    }
}
