/*
 * A Swing button that draws no background, border or filled content area, so only its text or icon
 * shows over whatever lies behind it.
 */
package com.solvato.waveformcontrol.core;

import javax.swing.JButton;

/**
 * Waveform buttons have a transparent background
 */
public class WaveformButton extends JButton {

    public WaveformButton() {
        init();
    }

    public WaveformButton(String text) {
        super(text);
        init();
    }

    private void init() {
        setOpaque(false);
        setBorderPainted(false);
        setContentAreaFilled(false);
    }

}
