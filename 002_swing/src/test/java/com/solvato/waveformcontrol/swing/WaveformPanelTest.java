/*
 * Drives the waveform panel with mouse events and zoom button clicks dispatched on the event
 * thread, and checks the zoom value and the first deck's time, pause state and pitch. setUp loads
 * a track that is loud and then silent on the first two decks; every mouse event lands at y = 10,
 * where it acts on the first deck. Zoom moves in steps of the square root of 2 between a quarter
 * and four times DEFAULT_ZOOM. A left drag scratches a stopped deck and bends the pitch of a
 * playing one.
 */
package com.solvato.waveformcontrol.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvato.model.pn.PlayerFmod4;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;

import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveformPanelTest {

    private static final double DEFAULT = WaveformPanel.DEFAULT_ZOOM;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TestHost host;
    private PlayerFmod4 deck;

    @Before
    public void setUp() throws Exception {
        String track = TestHost.writeWav(new File(folder.getRoot(), "loud.wav"), 20, TestHost::loudThenSilent).getPath();
        host = new TestHost();
        deck = host.decks[0];
        deck.loadFile(track);
        host.decks[1].loadFile(track);
        host.show();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void click(int button) {
        // As the asserts show, button 0 steps the zoom down, button 1 resets it and button 2 steps
        // it up.
        TestHost.onEdt(() -> ((AbstractButton) host.panel.getZoomPanel().getComponent(button)).doClick());
    }

    private void mouse(int id, int x, int modifiers, int button) {
        // Every event has y = 10 and a click count of 1; only id, x, modifiers and button vary.
        TestHost.onEdt(() -> host.panel.dispatchEvent(new MouseEvent(host.panel, id, System.currentTimeMillis(), modifiers, x, 10, 1, false, button)));
    }

    @Test
    public void zoomButtonsWheelAndMiddleClickStepClampAndReset() {
        click(0);
        assertEquals(DEFAULT / Math.sqrt(2), host.panel.getZoom(), 1e-9);
        click(0);
        assertEquals(DEFAULT / 2, host.panel.getZoom(), 1e-9);
        for (int i = 0; i < 4; i++) {
            click(0);
        }
        // Six steps down stop at DEFAULT / 4: two reach / 2, two more reach / 4, and the last two
        // change nothing.
        assertEquals(DEFAULT / 4, host.panel.getZoom(), 1e-9);

        click(1);
        assertEquals(DEFAULT, host.panel.getZoom(), 0);
        for (int i = 0; i < 6; i++) {
            click(2);
        }
        assertEquals(DEFAULT * 4, host.panel.getZoom(), 1e-9);
        click(0);
        // Stepping down and up again from the maximum multiplies by the square root of 2 twice;
        // the zero delta checks the value snaps to exactly DEFAULT * 4.
        click(2);
        // back at the maximum exactly, rounding errors snap
        assertEquals(DEFAULT * 4, host.panel.getZoom(), 0);

        TestHost.onEdt(() -> host.panel.dispatchEvent(new MouseWheelEvent(host.panel, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 10, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
        // A wheel rotation of -1 at the maximum is one step down, to DEFAULT * 2 * sqrt(2).
        assertEquals(DEFAULT * 2 * Math.sqrt(2), host.panel.getZoom(), 1e-9);

        mouse(MouseEvent.MOUSE_PRESSED, 100, InputEvent.BUTTON2_DOWN_MASK, MouseEvent.BUTTON2);
        mouse(MouseEvent.MOUSE_RELEASED, 100, 0, MouseEvent.BUTTON2);
        // Pressing and releasing the middle button resets the zoom exactly.
        assertEquals(DEFAULT, host.panel.getZoom(), 0);
    }

    @Test
    public void leftDragWhileStoppedScratches() {
        deck.setTime(5000);
        mouse(MouseEvent.MOUSE_PRESSED, 400, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        // dragging to the left moves on in the track: 300 px are 2500 ms
        mouse(MouseEvent.MOUSE_DRAGGED, 100, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
        // 5000 + 2500 gives 7500 ms; after a second the window 6000 to 7600 allows for the timing
        // of the move.
        TestHost.sleep(1000);
        long scratched = deck.getTime();
        assertTrue("time " + scratched, scratched > 6000 && scratched <= 7600);

        mouse(MouseEvent.MOUSE_RELEASED, 100, 0, MouseEvent.BUTTON1);
        long released = deck.getTime();
        assertTrue(released >= scratched);
        // Release leaves the deck paused at normal pitch, and the unchanged time after 100 ms
        // shows it has stopped.
        assertTrue(deck.isPausing());
        assertEquals(100, deck.getPitchLevel(), 0);
        TestHost.sleep(100);
        assertEquals(released, deck.getTime());
    }

    @Test
    public void leftDragWhilePlayingBendsPitchAndCtrlKeepsIt() {
        deck.play();
        int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
        WaveformController controller = (WaveformController) host.panel.getWaveformControllerByY(10);

        mouse(MouseEvent.MOUSE_PRESSED, 300, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_DRAGGED, 400, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
        // 100 px right on a screen of width w lowers the pitch by 100 * 100 / w percent; for w =
        // 1920 that is about 5.21, giving about 94.79.
        assertEquals(100 - 100.0 * 100 / screenWidth, deck.getPitchLevel(), 1e-9);
        mouse(MouseEvent.MOUSE_RELEASED, 400, 0, MouseEvent.BUTTON1);
        // Without Ctrl, release returns the pitch to 100 and the deck keeps playing.
        assertEquals(100, deck.getPitchLevel(), 0);
        assertTrue(deck.isPlaying());
        assertFalse(deck.isPausing());

        int ctrl = InputEvent.CTRL_DOWN_MASK;
        mouse(MouseEvent.MOUSE_PRESSED, 300, InputEvent.BUTTON1_DOWN_MASK | ctrl, MouseEvent.BUTTON1);
        mouse(MouseEvent.MOUSE_DRAGGED, 200, InputEvent.BUTTON1_DOWN_MASK | ctrl, MouseEvent.NOBUTTON);
        mouse(MouseEvent.MOUSE_RELEASED, 200, ctrl, MouseEvent.BUTTON1);
        double bent = 100 + 100.0 * 100 / screenWidth;
        // With Ctrl, 100 px left raises the pitch by the same amount, release keeps it, and the
        // controller reports it as a factor, level / 100.
        assertEquals(bent, deck.getPitchLevel(), 1e-9);
        assertEquals(bent / 100, controller.getPitch(), 1e-9);
    }
}
