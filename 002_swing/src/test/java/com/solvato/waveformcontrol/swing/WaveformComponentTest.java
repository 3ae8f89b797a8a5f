package com.solvato.waveformcontrol.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvato.model.pn.PlayerFmod4;
import com.solvato.model.pn.PlayerGroups;

import java.awt.image.BufferedImage;
import java.io.File;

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
        loudThenSilent = TestHost.writeWav(new File(folder.getRoot(), "loud.wav"), 20, TestHost::loudThenSilent).getPath();
        silent = TestHost.writeWav(new File(folder.getRoot(), "silent.wav"), 20, t -> 0).getPath();
        host = new TestHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void waveformOfTheTrackScrollsWithTheDeck() {
        PlayerFmod4 deck = host.decks[0];
        deck.loadFile(loudThenSilent);
        host.decks[1].loadFile(silent);
        deck.setTime(5000);
        host.show();
        int half = host.panel.getHeight() / 2;

        int[] loud = TestHost.waveformProfile(host.settle(), 0, half);
        deck.setTime(15000);
        int[] quiet = TestHost.waveformProfile(host.settle(), 0, half);
        int left = host.panel.panelWidthHalf, right = host.panel.panelWidth * 2 / 3;
        assertTrue(TestHost.sum(loud, left, right) > 5 * TestHost.sum(quiet, left, right) + 500);

        // 250 ms on, the waveform has moved 30 px to the left
        deck.setTime(5250);
        int[] moved = TestHost.waveformProfile(host.settle(), 0, half);
        int shift = (int) Math.round(250 / WaveformPanel.DEFAULT_ZOOM), differenceShifted = 0, differenceInPlace = 0;
        for (int x = left; x < right; x++) {
            differenceShifted += Math.abs(moved[x] - loud[x + shift]);
            differenceInPlace += Math.abs(moved[x] - loud[x]);
        }
        assertTrue(differenceShifted * 4 < differenceInPlace);
    }

    @Test
    public void switchingDeckADrawsDeck3AndShowsItsActionTrigger() {
        host.decks[0].loadFile(silent);
        host.decks[1].loadFile(silent);
        host.decks[2].loadFile(loudThenSilent);
        host.decks[2].setTime(5000);
        host.show();
        int half = host.panel.getHeight() / 2, left = host.panel.panelWidthHalf, right = host.panel.panelWidth * 2 / 3;
        int before = TestHost.sum(TestHost.waveformProfile(host.settle(), 0, half), left, right);
        assertTrue(host.panel.getB_ActiionTrigger1().isVisible());

        TestHost.onEdt(() -> host.component.setActivePlayerA(host.decks[2]));
        int after = TestHost.sum(TestHost.waveformProfile(host.settle(), 0, half), left, right);
        assertTrue(after > 5 * before + 500);
        assertTrue(host.panel.getB_ActiionTrigger3().isVisible());
        assertFalse(host.panel.getB_ActiionTrigger1().isVisible());
        assertTrue(host.panel.getB_ActiionTrigger2().isVisible());

        TestHost.onEdt(() -> host.component.setActivePlayerB(host.decks[3]));
        assertTrue(host.panel.getB_ActiionTrigger4().isVisible());
        assertFalse(host.panel.getB_ActiionTrigger2().isVisible());

        // disabled, the panel closes the files of the active decks
        WaveformController deck3 = (WaveformController) host.panel.getWaveformControllerByPlayerID(3);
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
        PlayerNative.updateBeatList(1, true, TestHost.beats(0, 500, 40, -1), 0, 0.5, 0);
        PlayerNative.updateBeatList(2, true, TestHost.beats(0, 480, 40, -1), 0, 0.48, 0);
        host.decks[0].setTime(3100);
        host.decks[1].setTime(4000);

        TestHost.onEdt(() -> host.component.synchronize(PlayerGroups.PLAYER_GROUP_A));

        // 125 BPM on deck 2 against 120 BPM on deck 1
        assertEquals(100 * 125 / 120.0, host.decks[0].getPitchLevel(), 1e-6);
        assertEquals(1.25 / 1.2, host.panel.getWaveformController(PlayerGroups.PLAYER_GROUP_A).getPitch(), 1e-6);
        // both decks are as far into their beat: deck 2 is 320 of 480 ms before its next beat
        assertEquals(500 - 500 * 320 / 480.0, host.decks[0].getTime() % 500, 1);
    }
}
