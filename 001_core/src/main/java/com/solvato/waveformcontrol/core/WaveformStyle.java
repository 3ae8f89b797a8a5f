package com.solvato.waveformcontrol.core;

/**
 * Drawing styles of a waveform: splitted (first player above, second below the middle), inverted
 * (two thirds of the height each, the first hanging from the top, the second standing on the
 * bottom), layered (both around the middle) and layered positive (both upwards from the bottom).
 */
public enum WaveformStyle {

	STYLE_SPLITTED,
	STYLE_INVERTED,
	STYLE_LAYERED,
	STYLE_LAYERED_POSITIVE

}
