/*
 * Reports whether acceleration is used; the shown method always answers false.
 */
package com.solvato.waveformcontrol.core.util;

public class WaveformControl_Utils {

    public boolean isAccelerated() {
        return false;
    }

}
