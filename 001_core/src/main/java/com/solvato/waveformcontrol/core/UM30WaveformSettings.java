/*
 * Holds four fixed waveform presets, mix and search views for players A and B, all in split style.
 * Each A and B pair differs only in its first color, and the mix and search presets differ only in
 * their darker shade. The colors built with the true flag read their top byte as the alpha
 * channel.
 */
package com.solvato.waveformcontrol.core;

import java.awt.Color;

public enum UM30WaveformSettings {

    MIX_WAVEFORM_A(new WaveformSettings(
            WaveformStyle.STYLE_SPLITTED,
            new Color(0xF9C20F),
            Color.RED,
            new Color(0x00EE00),
            new Color(0x3FCCCCCC, true),
            Color.WHITE,
            new Color(0x111111),
            new Color(0x7F000000, true)
    )),
    MIX_WAVEFORM_B(new WaveformSettings(
            WaveformStyle.STYLE_SPLITTED,
            new Color(0xFEE289),
            Color.RED,
            new Color(0x00EE00),
            new Color(0x3FCCCCCC, true),
            Color.WHITE,
            new Color(0x111111),
            new Color(0x7F000000, true)
    )),
    SEARCH_WAVEFORM_A(new WaveformSettings(
            WaveformStyle.STYLE_SPLITTED,
            new Color(0xF9C20F),
            Color.RED,
            new Color(0x00EE00),
            new Color(0x3FCCCCCC, true),
            Color.WHITE,
            new Color(0x222222),
            new Color(0x7F000000, true)
    )),
    SEARCH_WAVEFORM_B(new WaveformSettings(
            WaveformStyle.STYLE_SPLITTED,
            new Color(0xFEE289),
            Color.RED,
            new Color(0x00EE00),
            new Color(0x3FCCCCCC, true),
            Color.WHITE,
            new Color(0x222222),
            new Color(0x7F000000, true)
    ));

    public WaveformSettings waveformSetting;

    private UM30WaveformSettings(WaveformSettings waveformSetting) {
        this.waveformSetting = waveformSetting;
    }

}
