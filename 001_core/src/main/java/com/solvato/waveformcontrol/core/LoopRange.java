/*
 * Lists the loop lengths, in beats, that a loop can span, each twice the one before from 1/32 to
 * 32, with a text label for each.
 */
package com.solvato.waveformcontrol.core;

public enum LoopRange {

    LOOP_RANGE_1_32(1.0 / 32, "1/32"),
    LOOP_RANGE_1_16(1.0 / 16, "1/16"),
    LOOP_RANGE_1_8(1.0 / 8, "1/8"),
    LOOP_RANGE_1_4(1.0 / 4, "1/4"),
    LOOP_RANGE_1_2(1.0 / 2, "1/2"),
    LOOP_RANGE_1(1.0, "1"),
    LOOP_RANGE_2(2.0, "2"),
    LOOP_RANGE_4(4.0, "4"),
    LOOP_RANGE_8(8.0, "8"),
    LOOP_RANGE_16(16.0, "16"),
    LOOP_RANGE_32(32.0, "32");

    /**
     * Length in beats, as a fraction for sub-beat loops.
     */
    public double beats;
    public String name;

    LoopRange(LoopRange otherLoopRange) {
        this(otherLoopRange.beats, otherLoopRange.name);
    }

    private LoopRange(double beats, String name) {
        this.beats = beats;
        this.name = name;
    }

}
