package com.solvato.waveformcontrol.core;

import com.solvato.util.UMBufferUtils;

import java.nio.ByteBuffer;

/**
 * <code>WaveformSegmentBuffer</code> puffert die Waveform-Daten eines Ausschnitts.
 * 
 *
 */
public class WaveformSegmentBuffer {

    /**
     * Die Anzahl die Bytes pro Pixel Wave(1 min 1 max)(2min 2 max)(3 low 3 mid 3 high). 
     */
    public static final int BYTES_PER_PIXEL = 8;
    /**
     * NIO-Buffer mit den Waveform-Daten.
     */
    private ByteBuffer buffer;
    /**
     * Der aktuell, angefragte Filename.
     */
    private String currentFilename = "";
    /**
     * Der aktuelle Dateizeiger.
     */
    private long currentFilePointer = 0;
    /**
     * Der Zoom-Faktor der gepufferten Waveform.
     */
    private double zoom = 0;
    /**
     * Die Startposition des Buffers in ms.
     */
    private long positionMs = Long.MIN_VALUE;
    /**
     * Der Limit des Buffers also der aktuelle Wert als Array-Index.
     */
    private int limit = 0;

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public byte get(int index) {
        return buffer.get(index);
    }

    public long getCurrentFilePointer() {
        return currentFilePointer;
    }

    public double getZoom() {
        return zoom;
    }

    public long getPositionMs() {
        return positionMs;
    }

    public int getLimit() {
        return limit;
    }

    public void update(String currentFilename, double zoom, long positionMs, long playPositionFromEndMs, long currentFilePointer) {
        if (buffer == null) {
            // Holds one segment: SEGMENT_WIDTH 512 × BYTES_PER_PIXEL 8 = 4096 bytes.
            this.buffer = UMBufferUtils.newByteBuffer(WaveformController_AC.SEGMENT_WIDTH * BYTES_PER_PIXEL);
        }

        this.currentFilename = currentFilename == null ? "" : currentFilename;
        this.currentFilePointer = currentFilePointer;
        this.zoom = zoom;
        // Stored clamped at 0, so any negative start compares equal to 0 in equals.
        this.positionMs = Math.max(0, positionMs);
        // The time covered by one segment, rounded. Zoom 10 gives 5120.
        final long frameDiff = (long) (zoom * WaveformController_AC.SEGMENT_WIDTH + 0.5);
        // Shrinks the usable bytes by the pixels before 0 and past the track end. Example with
        // zoom 10: positionMs -500 gives -50 pixels, so 400 bytes fewer (3696).
        // playPositionFromEndMs 3000 with frameDiff 5120 gives -212 pixels, a further 1696 bytes.
        this.limit = this.buffer.capacity() + (Math.min(0, (int) Math.round(positionMs / zoom)) + Math.min(0, (int) Math.round((playPositionFromEndMs - frameDiff) / zoom))) * WaveformSegmentBuffer.BYTES_PER_PIXEL;
    }

    /**
     * Zoom 0 stops equals from matching any nonzero zoom, which forces the next update.
     */
    public void clear() {
        this.zoom = 0;
        this.limit = 0;
    }

    /**
     * A null name never matches, because the stored name is at least "".
     */
    public boolean equals(String currentFilename, double zoom, long positionMs) {
        return buffer != null && this.currentFilename.equals(currentFilename) && this.zoom == zoom && this.positionMs == Math.max(0, positionMs);
    }
}
