/*
 * Shows a WaveformComponent over four decks through TestHost and checks what its WaveformPanel
 * draws and does. The waveform must scroll with the play time and leave the caller's Graphics
 * usable. Disabling another panel must not stop this one. Loading a track must repaint the panel,
 * switching decks must change the action trigger buttons, disabling must close the files, and
 * synchronising must match pitch and phase. setUp writes two 20 s WAV files, a loud-then-silent
 * one and a silent one, and the tests load them into decks before show. The checks count coloured
 * pixels in the middle third of the upper half of settled paints.
 */
package com.solvato.waveformcontrol.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvato.model.pn.PlayerFmod4;
import com.solvato.model.pn.PlayerGroups;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.RepaintManager;

import model.PlayerNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveformComponentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestHost host;
    private String loudThenSilent, silent;

    @Before
    public void setUp() throws Exception {
        // The loud part of this file ends at 10 s, so play times of 5000 ms and 15000 ms put the
        // middle of the view in the loud part and in the silence.
        loudThenSilent = TestHost.writeWav(new File(folder.getRoot(), "loud.wav"), 20, TestHost::loudThenSilent).getPath();
        silent = TestHost.writeWav(new File(folder.getRoot(), "silent.wav"), 20, t -> 0).getPath();
        host = new TestHost();
    }

    @After
    public void tearDown() {
        // close disables the component and disposes its frame after every test.
        host.close();
    }

    @Test
    public void waveformOfTheTrackScrollsWithTheDeck() {
        PlayerFmod4 deck = host.decks[0];
        deck.loadFile(loudThenSilent);
        host.decks[1].loadFile(silent);
        deck.setTime(5000);
        host.show();
        // Only rows above the middle are measured; that is where the changes to the first deck and
        // to the deck that replaces it as player A show.
        int half = host.panel.getHeight() / 2;

        int[] loud = TestHost.waveformProfile(host.settle(), 0, half);
        deck.setTime(15000);
        int[] quiet = TestHost.waveformProfile(host.settle(), 0, half);
        // The middle third of the panel's width.
        int left = host.panel.panelWidthThird, right = host.panel.panelWidth * 2 / 3;
        assertTrue(TestHost.sum(loud, left, right) > 5 * TestHost.sum(quiet, left, right) + 500);

        // 250 ms on, the waveform has moved 30 px to the left
        deck.setTime(5250);
        int[] moved = TestHost.waveformProfile(host.settle(), 0, half);
        // The default zoom is divided into the 250 ms to give the shift in pixels.
        int shift = (int) Math.round(250 / WaveformPanel.DEFAULT_ZOOM), differenceShifted = 0, differenceInPlace = 0;
        for (int x = left; x < right; x++) {
            // Column x of the new paint is compared with column x + shift of the earlier one and
            // with column x itself.
            differenceShifted += Math.abs(moved[x] - loud[x + shift]);
            differenceInPlace += Math.abs(moved[x] - loud[x]);
        }
        // Compared shifted, the profiles must differ less than a quarter as much as when compared
        // in place.
        assertTrue(differenceShifted * 4 < differenceInPlace);
    }

    @Test
    public void paintingLeavesTheCallersGraphicsUsable() {
        host.decks[0].loadFile(loudThenSilent);
        host.decks[1].loadFile(silent);
        host.show();
        BufferedImage image = new BufferedImage(host.panel.getWidth(), host.panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        TestHost.onEdt(() -> {
            // paintComponent is called directly with a Graphics that the test goes on using
            // afterwards.
            host.panel.paintComponent(g);
            // as Swing goes on to paint the border and children with it
            g.setColor(Color.MAGENTA);
            g.fillRect(0, 0, 1, 1);
        });
        // The magenta pixel must land at (0, 0), so the panel must leave g able to draw there.
        assertEquals(0xFF00FF, image.getRGB(0, 0) & 0xFFFFFF);
    }

    @Test
    public void disablingAnotherPanelLeavesThisOneCalculating() {
        host.decks[0].loadFile(loudThenSilent);
        host.decks[1].loadFile(silent);
        host.decks[0].setTime(15000);
        host.show();
        host.settle();
        // One-element arrays let the lambdas below set values that the test thread reads
        // afterwards.
        WaveformComponent[] other = new WaveformComponent[1];
        JFrame[] otherFrame = new JFrame[1];
        TestHost.onEdt(() -> {
            other[0] = new WaveformComponent(host.decks[0], host.decks[1], host.decks[2], host.decks[3]);
            otherFrame[0] = new JFrame();
            otherFrame[0].add(other[0]);
            otherFrame[0].setSize(600, 160);
            otherFrame[0].setVisible(true);
        });
        // This waits up to 5 s for the second component's panel to get its size.
        for (int i = 0; i < 100 && other[0].getWaveformPanel().panelWidth <= 0; i++) {
            TestHost.sleep(50);
        }
        TestHost.onEdt(() -> {
            other[0].setEnabled(false);
            otherFrame[0].dispose();
        });

        // With the other component disabled, moving this deck into the loud part must still bring
        // more than 500 coloured pixels in the middle third.
        host.decks[0].setTime(5000);
        int half = host.panel.getHeight() / 2, left = host.panel.panelWidthThird, right = host.panel.panelWidth * 2 / 3;
        assertTrue(TestHost.sum(TestHost.waveformProfile(host.settle(), 0, half), left, right) > 500);
    }

    @Test
    public void loadingTheActiveDeck3RepaintsThePanel() {
        host.decks[0].loadFile(silent);
        host.decks[1].loadFile(silent);
        host.decks[2].loadFile(silent);
        host.show();
        // Deck 3 becomes player A before the repaints are watched, so the later load concerns the
        // active deck.
        TestHost.onEdt(() -> host.component.setActivePlayerA(host.decks[2]));
        host.settle();
        List<JComponent> repainted = new CopyOnWriteArrayList<>();
        // The replaced RepaintManager records each component that a repaint is requested for
        // before passing the request on.
        TestHost.onEdt(() -> RepaintManager.setCurrentManager(new RepaintManager() {
            @Override
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                repainted.add(c);
                super.addDirtyRegion(c, x, y, w, h);
            }
        }));
        // After 300 ms for pending repaints, the list is cleared, so only requests that follow the
        // load count.
        TestHost.sleep(300);
        repainted.clear();

        host.decks[2].loadFile(loudThenSilent);
        // The deck loads the file first, then the component is told to load deck 3; within 300 ms,
        // the panel must be among the repainted components.
        TestHost.onEdt(() -> host.component.loadFile(3));
        TestHost.sleep(300);
        assertTrue(repainted.contains(host.panel));
    }

    @Test
    public void switchingDeckADrawsDeck3AndShowsItsActionTrigger() {
        host.decks[0].loadFile(silent);
        host.decks[1].loadFile(silent);
        host.decks[2].loadFile(loudThenSilent);
        host.decks[2].setTime(5000);
        host.show();
        int half = host.panel.getHeight() / 2, left = host.panel.panelWidthThird, right = host.panel.panelWidth * 2 / 3;
        int before = TestHost.sum(TestHost.waveformProfile(host.settle(), 0, half), left, right);
        // Before any switch, decks 1 and 2 are active and trigger button 1 is shown.
        assertTrue(host.panel.getB_ActiionTrigger1().isVisible());

        TestHost.onEdt(() -> host.component.setActivePlayerA(host.decks[2]));
        int after = TestHost.sum(TestHost.waveformProfile(host.settle(), 0, half), left, right);
        // Deck 3 stands at 5000 ms in its loud part, so making it player A must raise the count
        // well above the silent deck 1's.
        assertTrue(after > 5 * before + 500);
        // Trigger button 3 replaces button 1, while button 2 of player B stays.
        assertTrue(host.panel.getB_ActiionTrigger3().isVisible());
        assertFalse(host.panel.getB_ActiionTrigger1().isVisible());
        assertTrue(host.panel.getB_ActiionTrigger2().isVisible());

        // Switching player B to deck 4 works the same way for buttons 4 and 2.
        TestHost.onEdt(() -> host.component.setActivePlayerB(host.decks[3]));
        assertTrue(host.panel.getB_ActiionTrigger4().isVisible());
        assertFalse(host.panel.getB_ActiionTrigger2().isVisible());

        // disabled, the panel closes the files of the active decks
        WaveformController deck3 = (WaveformController) host.panel.getWaveformControllerByPlayerID(3);
        // While deck 3 is active, its controller holds a file pointer other than 0, and disabling
        // the component resets it to 0.
        assertTrue(deck3.getCurrentFilePointer() != 0);
        TestHost.onEdt(() -> host.component.setEnabled(false));
        assertEquals(0, deck3.getCurrentFilePointer());
        assertFalse(host.panel.isEnabled());
    }

    @Test
    public void synchronizeMatchesPitchAndPhaseToTheOtherDeck() {
        host.decks[0].loadFile(silent);
        host.decks[1].loadFile(silent);
        host.show();
        // Deck 1's beats are 500 ms apart (120 BPM) and deck 2's are 480 ms apart (125 BPM).
        PlayerNative.updateBeatList(1, true, TestHost.beats(0, 500, 40, -1), 0, 0.5, 0);
        PlayerNative.updateBeatList(2, true, TestHost.beats(0, 480, 40, -1), 0, 0.48, 0);
        // Deck 2 at 4000 ms is 160 ms into a 480 ms beat, with 320 ms to go. To match it, deck 1
        // must end up 500 × 160 / 480 ≈ 166.7 ms into its 500 ms beat.
        host.decks[0].setTime(3100);
        host.decks[1].setTime(4000);

        // Synchronising group A changes deck 1's pitch and time to match deck 2.
        TestHost.onEdt(() -> host.component.synchronize(PlayerGroups.PLAYER_GROUP_A));

        // 125 BPM on deck 2 against 120 BPM on deck 1
        assertEquals(100 * 125 / 120.0, host.decks[0].getPitchLevel(), 1e-6);
        // The controller holds the pitch as the ratio 1.25 / 1.2, while the deck's pitch level
        // holds the same ratio as a percentage.
        assertEquals(1.25 / 1.2, host.panel.getWaveformController(PlayerGroups.PLAYER_GROUP_A).getPitch(), 1e-6);
        // both decks are as far into their beat: deck 2 is 320 of 480 ms before its next beat
        assertEquals(500 - 500 * 320 / 480.0, host.decks[0].getTime() % 500, 1);
    }
}
