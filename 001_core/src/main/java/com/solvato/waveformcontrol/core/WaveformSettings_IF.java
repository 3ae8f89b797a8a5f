/*
 * Exposes only the waveform style getter, which WaveformSettings implements.
 */
package com.solvato.waveformcontrol.core;

public interface WaveformSettings_IF {

	public WaveformStyle getStyle();
}
