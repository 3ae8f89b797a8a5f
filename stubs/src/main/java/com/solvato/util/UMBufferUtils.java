// Stand-in for the player program's class com.solvato.util.UMBufferUtils.
package com.solvato.util;

import java.nio.ByteBuffer;

public class UMBufferUtils {

    /**
     * A direct buffer of the given size, as the native waveform calculation fills it.
     */
    public static ByteBuffer newByteBuffer(int capacity) {
        return ByteBuffer.allocateDirect(capacity);
    }
}
