/*
 * Renders and positions one fixed-width strip of a waveform display for one of two players. A
 * controller reuses an instance through reuseSegmentAtNewPosition, which sets its start time and
 * derives its duration from the panel zoom. reloadAndRepaintSegment then fills a
 * WaveformSegmentBuffer through the native PlayerFmod4.calcWaveform call and draws waveform
 * columns, track limits and silence markers into an off-screen image. drawOrInvalidate later
 * copies that image into the panel at an x derived from the play position, zoom and pitch, and
 * clears the valid flag once the strip has scrolled far enough left. Background textures and
 * placeholder patterns are static and shared by all segments; the backgrounds are kept per player
 * index.
 */
package com.solvato.waveformcontrol.swing;

import com.solvato.model.pn.PlayerFmod4;
import com.solvato.util.HC_Java;
import com.solvato.util.HC_OS;
import com.solvato.waveformcontrol.core.WaveformController_AC;
import com.solvato.waveformcontrol.core.WaveformSegmentBuffer;
import com.solvato.waveformcontrol.core.WaveformSettings;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance owns one image of SEGMENT_WIDTH pixels whose height follows the panel height and
 * display style; neighbouring segments are located by stepping one lengthMs through
 * getPositionMsPrevious and getPositionMsNext.
 */
public class WaveformSegment {
    
    /**
     * Used by drawPlaceholder, so a 90-pixel-high image gets a 30-pixel placeholder band.
     */
    private static final double PLACEHOLDER_HEIGHT = 1.0 / 3.0;    // height of silence/limit indicators (fraction of image height)
    
    private static final int BufferSegmentSize = WaveformController_AC.SEGMENT_WIDTH; // width of a segment image in pixels
    
    private static int segmentNumber = 0;
    
    private WaveformController controller;
    private WaveformPanel panel;
    private int playerID;
    private WaveformSettings settings;
    
    /**
     * Holds 8 values per pixel column, filled natively in reloadSegment and read by
     * recalcWeightedMaximum and repaintSegment; reloadSegment locks on it while comparing and
     * updating its key.
     */
    private final WaveformSegmentBuffer buffer = new WaveformSegmentBuffer();
    private long positionMs;                // current position of this segment (left border)
    private long lengthMs;                  // width of this segment
    /**
     * A value of -1 marks a segment ending at or before time zero; drawOrInvalidate rescales the
     * image height only while this is positive.
     */
    private float gain = 1.0f;              // gain after calculation of the image (for GUI display)
    
    private BufferedImage image;
    /**
     * Created together with image in initializeImageAndGraphics and replaced whenever the image is
     * replaced, so it always draws into the current image.
     */
    private Graphics2D g2d;

    // shared background textures, one per player
    private static VolatileImage[] backgroundTextureVolatile = new VolatileImage[2];
    /**
     * Index 0 belongs to the first player and 1 to the second; each texture is one pixel wide and
     * is stretched across a whole segment when drawn.
     */
    private static BufferedImage[] backgroundTextureBuff = new BufferedImage[2];

    /**
     * Shared by all segments and both players, and rebuilt whenever the tile size chosen from the
     * zoom changes.
     */
    private static TexturePaint emptyTexture;
    private static TexturePaint silenceTexture;
    
    /**
     * Set true by reuseSegmentAtNewPosition and cleared by invalidate or by drawOrInvalidate.
     */
    private boolean isValid = false;                  // whether the segment is in correct state and ready to display
    /**
     * Cleared when new data must be computed and set again at the start of
     * reloadAndRepaintSegment, even if that reload then fails.
     */
    private boolean isCalculationFinished = true;     // whether asynchronous calculation has been already done
    
    private Logger logger = Logger.getLogger(getClass().getName());
    
    /**
     * Public and mutable, so code outside the class can switch drawSegmentBackground between the
     * two texture arrays after the static block has chosen a value.
     */
    public static boolean useVolatileImages = false;  // whether to use volatile images in buffer segments

    static {
        // use volatile images if running on Mac OS X with Java >= 1.8
        if (HC_OS.isMacOSX() && HC_Java.isJava18OrHigher())
            useVolatileImages = true;
        else
            useVolatileImages = false;
    }
    
    
    /**
     * The settings are read once here, so a later replacement of the controller's settings object
     * is not picked up by this segment.
     */
    protected WaveformSegment(WaveformController controller, WaveformPanel panel, int playerID) {
        segmentNumber++;
        this.controller = controller;
        this.panel = panel;
        this.playerID = playerID;
        this.settings = (WaveformSettings) controller.getWaveformSettings();
    }

    protected long getPositionMs() {
        return positionMs;
    }

    private long getLengthMs() {  
        return lengthMs;
    }

    protected long getPositionMsPrevious() {
        // Start of the segment immediately to the left, assuming the neighbour has the same
        // lengthMs.
        return positionMs - lengthMs;
    }

    protected long getPositionMsNext() {
        // Start of the segment immediately to the right; recalculate and repaintSegment use a
        // value of 0 or less to tell that the whole segment lies before the track start.
        return positionMs + lengthMs;
    }

    protected long getDistanceMsAbsolute(long anotherPositionMs) {
        // Absolute gap between this segment's left border and another time, in milliseconds.
        return Math.abs(positionMs - anotherPositionMs);
    }

    protected boolean isVisible() {
        // Asks the controller for the current play position, passing the panel's sync position for
        // the player's groups, and delegates to the overload below.
        return isVisible(controller.getPlayPositionMs(true, panel.getSyncPosition(controller.getPlayer().getPlayerGroups())));
    }

    protected boolean isVisible(long playPositionMs) {
        if (panel == null || image == null)
            return false;
        // Positive when the segment starts after the play position, negative when it starts before
        // it.
        long xMs = positionMs - playPositionMs;
        // Converts the millisecond offset to pixels from the play position line, rounding half away
        // from zero. The segment counts as visible while its right edge is past the left border and
        // its left edge is before the right border.
        int x = panel.panelWidthThird + (int) (xMs / panel.getZoom() / controller.getPitch() + (xMs < 0? -0.5 : 0.5));
        // The left limit is the image width divided by pitch, so at pitch 2 a segment is already
        // counted as gone once its left edge is half an image width past the panel's left border.
        // Example: xMs -25 at zoom 10 and pitch 1 gives -2.5 - 0.5, truncated to -3.
        return x > -(int) (image.getWidth() / controller.getPitch()) && x < panel.panelWidth;
    }

    protected boolean isOverlappingStart(long anotherPositionMs) {
        // True when the other time falls in the half-open range [positionMs, positionMs +
        // lengthMs), i.e. inside this segment.
        return anotherPositionMs >= positionMs && anotherPositionMs < positionMs + lengthMs;
    }

    protected boolean isOverlappingEnd(long anotherPositionMs) {
        // True when the other time falls in (positionMs - lengthMs, positionMs], i.e. inside the
        // span of the segment to the left, including this segment's own start.
        return anotherPositionMs > positionMs - lengthMs && anotherPositionMs <= positionMs;
    }

    private int getWidth() {
        return image != null? image.getWidth() : 0;
    }

    private int getHeight() {
        return image != null? image.getHeight() : 0;
    }

    protected boolean isValid() {
        return isValid;
    }

    protected void invalidate() {
        isValid = false;
    }

    protected boolean isCalculationFinished() {
        return isCalculationFinished;
    }
    
    protected void recalculate() {
        // A segment ending at or before time zero has no audio to compute, so it keeps its
        // calculation flag unchanged and is marked with gain -1; any other segment is flagged for
        // a new calculation.
        if (getPositionMsNext() <= 0) {
            gain = -1.0f;   // do not calculate audio data
        } else {
            isCalculationFinished = false;
        }
    }
    
    
    //==================================================================================================================
    // Background textures and placeholders
    //==================================================================================================================
    
    // background texture as volatile image
    private int createBackgroundTextureVolatile() {
        // The player index selects which of the two shared textures is checked and possibly
        // rebuilt.
        int i = controller.isSecondPlayer()? 1 : 0;
        // Rebuilt only when missing or when the segment height changed, so segments of equal
        // height reuse one texture.
        if (backgroundTextureVolatile[i] == null || backgroundTextureVolatile[i].getHeight() != image.getHeight()) {
            backgroundTextureVolatile[i] = panel.getGraphicsConfiguration().createCompatibleVolatileImage(1, image.getHeight(), Transparency.OPAQUE);
            Graphics2D g = backgroundTextureVolatile[i].createGraphics();
            
            // draw background
            g.setBackground(settings.getBackgroundColor());
            g.clearRect(0, 0, backgroundTextureVolatile[i].getWidth(), backgroundTextureVolatile[i].getHeight());

            // draw transparent white vertical gradient, direction depends on the player
            if (!controller.isSecondPlayer()) {
                // First player: fully transparent white at the top, fading to the 0x3f-alpha white
                // at the bottom; the second player uses the reverse order.
                g.setPaint(new GradientPaint(0, 0, new Color(0x00ffffff, true), 0, backgroundTextureVolatile[i].getHeight(), new Color(0x3fffffff, true)));
            } else {
                g.setPaint(new GradientPaint(0, 0, new Color(0x3fffffff, true), 0, backgroundTextureVolatile[i].getHeight(), new Color(0x00ffffff, true)));
            }

            g.fillRect(0, 0, backgroundTextureVolatile[i].getWidth(), backgroundTextureVolatile[i].getHeight());
            
            g.dispose();
        }
        // Callers use the returned index to pick the texture they just ensured exists.
        return i;
    }
    
    // background texture as buffered image
    private int createBackgroundTextureBuff() {
        int i = controller.isSecondPlayer()? 1 : 0;
        // Same steps as the volatile variant, but producing a BufferedImage for platforms where
        // useVolatileImages is false.
        if (backgroundTextureBuff[i] == null || backgroundTextureBuff[i].getHeight() != image.getHeight()) {
            backgroundTextureBuff[i] = panel.getGraphicsConfiguration().createCompatibleImage(1, image.getHeight(), Transparency.OPAQUE);
            Graphics2D g = backgroundTextureBuff[i].createGraphics();
            
            // draw background
            g.setBackground(settings.getBackgroundColor());
            g.clearRect(0, 0, backgroundTextureBuff[i].getWidth(), backgroundTextureBuff[i].getHeight());
            
            // draw transparent white vertical gradient, direction depends on the player
            if (!controller.isSecondPlayer()) {
                g.setPaint(new GradientPaint(0, 0, new Color(0x00ffffff, true), 0, backgroundTextureBuff[i].getHeight(), new Color(0x3fffffff, true)));
            } else {
                g.setPaint(new GradientPaint(0, 0, new Color(0x3fffffff, true), 0, backgroundTextureBuff[i].getHeight(), new Color(0x00ffffff, true)));
            }
            
            g.fillRect(0, 0, backgroundTextureBuff[i].getWidth(), backgroundTextureBuff[i].getHeight());
            
            g.dispose();
        }
        return i;
    }
    
    private int createPlaceholderTextures() {
        int i = controller.isSecondPlayer()? 1 : 0;
        // The result is the edge length of a square pattern tile in pixels.
        int size = 16;
        // The tile size grows as zoom shrinks: below half the default zoom it is 64 px, below the
        // default zoom it is 32 px, otherwise 16 px.
        if (panel.getZoom() < WaveformPanel.DEFAULT_ZOOM / 2)
            size = size << 2;
        else if (panel.getZoom() < WaveformPanel.DEFAULT_ZOOM)
            size = size << 1;

        // create empty texture pattern
        if (emptyTexture != null && emptyTexture.getImage().getWidth() == size || settings == null) {
            // Returns early when a tile of the wanted size already exists or when no settings are
            // available; both shared textures are rebuilt together, so checking emptyTexture alone
            // covers silenceTexture too.
            return i;
        }

        BufferedImage texture = panel.getGraphicsConfiguration().createCompatibleImage(size, size, Transparency.TRANSLUCENT);
        Graphics2D g = texture.createGraphics();
        
        // draw background
        if (texture.getTransparency() == Transparency.OPAQUE) {
            g.setBackground(settings.getBackgroundColor());
            g.clearRect(0, 0, texture.getWidth(), texture.getHeight());
        }
        
        // The empty and silence patterns share the same geometry and differ only in the value
        // passed to getSilenceColor, 0x0f here and 0x3f below.
        g.setColor(settings.getSilenceColor(0x0f));
        // The corner triangle and the band below it make diagonal stripes that join across tile
        // borders when the pattern repeats.
        g.fillPolygon(new int[] {0, texture.getWidth() / 2, 0}, 
                              new int[] {0, 0, texture.getHeight() / 2}, 
                              3);
        g.fillPolygon(new int[] {texture.getWidth(), texture.getWidth(), texture.getWidth() / 2, 0},
                              new int[] {0, texture.getHeight() / 2, texture.getHeight(), texture.getHeight()}, 
                              4);
        g.dispose();

        // The anchor rectangle equals the tile, so the pattern repeats from the image origin at
        // the tile's size.
        emptyTexture = new TexturePaint(texture, new Rectangle(texture.getWidth(), texture.getHeight()));

        // create silence texture pattern
        texture = panel.getGraphicsConfiguration().createCompatibleImage(size, size, Transparency.TRANSLUCENT);
        g = texture.createGraphics();

        // draw background
        if (texture.getTransparency() == Transparency.OPAQUE) {
            g.setBackground(settings.getBackgroundColor());
            g.clearRect(0, 0, texture.getWidth(), texture.getHeight());
        }
        
        g.setColor(settings.getSilenceColor(0x3f));
        g.fillPolygon(new int[] {0, texture.getWidth() / 2, 0}, 
                               new int[] {0, 0, texture.getHeight() / 2}, 
                               3);
        g.fillPolygon(new int[] {texture.getWidth(), texture.getWidth(), texture.getWidth() / 2, 0},
                               new int[] {0, texture.getHeight() / 2, texture.getHeight(), texture.getHeight()}, 
                               4);
        g.dispose();

        silenceTexture = new TexturePaint(texture, new Rectangle(texture.getWidth(), texture.getHeight()));

        return i;
    }
    
    
    //==================================================================================================================
    // Drawing the waveform
    //==================================================================================================================
    
    private boolean initializeImageAndGraphics() {
        
        // initialize image and Graphics2D context
        int height = panel.panelHeight;
        // The image height depends on the style and player so that both players' strips fit the
        // panel together.
        switch (settings.getStyle()) {
            case STYLE_SPLITTED:
                height = height / 2;
                if (controller.isSecondPlayer())
                    height = panel.panelHeight - height - 1;
                break;
            case STYLE_INVERTED:
                // Inverted style uses two thirds of the panel height for either player.
                height = (height * 2 / 3);
                if (controller.isSecondPlayer()) {
                }
                break;
            case STYLE_LAYERED:
                break;
            case STYLE_LAYERED_POSITIVE:
                break;
        }
        
        // A panel with no height yet yields no image, and reloadSegment then reports failure.
        if (height <= 0)
            return false;
        // The image is only replaced when the height changes; its width is always the segment
        // width.
        if (image == null || height != image.getHeight()) {
            int transparency = Transparency.OPAQUE;

            // Accelerated panels get translucent images so the segment background can be cleared
            // to transparent.
            if (panel.isAccelerated())
                transparency = Transparency.TRANSLUCENT;
            else
                transparency = Transparency.OPAQUE;

            image = panel.getGraphicsConfiguration().createCompatibleImage(BufferSegmentSize, height, transparency);
            g2d = image.createGraphics();

            // For translucent images the background colour keeps its RGB but gets alpha 0, so
            // clearRect in drawSegmentBackground leaves the pixels transparent.
            if (image.getTransparency() != Transparency.OPAQUE)
                g2d.setBackground(new Color(settings.getBackgroundColor().getRGB() & 0x00ffffff, true));
            else
                g2d.setBackground(settings.getBackgroundColor());

            // Favours drawing speed over quality and disables dithering for every segment graphics
            // context.
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);            
            g2d.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);            
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, (image.getType() == BufferedImage.TYPE_BYTE_INDEXED) 
                                                                  ? RenderingHints.VALUE_ANTIALIAS_OFF
                                                                  : RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        
        return true;
    }
    
    private void drawSegmentBackground() {
            // Translucent images are cleared to the transparent background colour; opaque images
            // are covered with the player's gradient texture stretched to the full image size.
            if (image.getTransparency() != Transparency.OPAQUE)
                g2d.clearRect(0, 0, image.getWidth(), image.getHeight());
            else {
                // opaque image: stretch the prepared background texture over it
                if (useVolatileImages) {
                    int i = createBackgroundTextureVolatile();
                    g2d.drawImage(backgroundTextureVolatile[i], 0, 0, image.getWidth(), image.getHeight(), null);
                } 
                else {
                    int i = createBackgroundTextureBuff();
                    g2d.drawImage(backgroundTextureBuff[i], 0, 0, image.getWidth(), image.getHeight(), null);
                }
            }
    }
    
    protected void drawSilence(long startSilence, long endSilence) {
        // draw start silence time and end silence time; -1 (hidden or unset) draws nothing
        if (startSilence > 0) {
            // x0 is the pixel where time zero falls inside this segment. Example: positionMs 1000,
            // zoom 10 and startSilence 1500 give x0 -100 and x1 50, so the band covers pixels 0 to
            // 49 after clipping.
            int x0 = (int) Math.round(-positionMs / panel.getZoom());
            int x1 = (int) Math.round((startSilence - positionMs) / panel.getZoom());
            drawPlaceholder(true, x0, x1 - x0);
        }
        // The end marker runs from endSilence to the track length, and is drawn only if it does
        // not start before the start silence.
        if (endSilence >= 0 && endSilence >= startSilence) {
            int x0 = (int) Math.round((endSilence - positionMs) / panel.getZoom());
            long length = controller.getPlayer().getLength();
            int x1 = (int) Math.round((length - positionMs) / panel.getZoom());
            // Starts one pixel to the right of the endSilence pixel.
            drawPlaceholder(true, x0 + 1, x1 - x0);
        } 
    }
    
    private void drawTrackLimits() {
        long length = controller.getPlayer().getLength();
        // A track length of zero or less fills the whole segment with the empty pattern and skips
        // the edge shading.
        if (length <= 0) {
            // empty file, draw placeholder
            drawPlaceholder(false, 0, BufferSegmentSize);
            return;
        }

        // x1 and x2 are the pixels of track start and track end relative to this segment; they may
        // lie far outside the image.
        int x1 = (int) Math.round(-positionMs / panel.getZoom());
        int x2 = (int) Math.round((length - positionMs) / panel.getZoom());
        // The empty pattern fills the area before the track start and, from one pixel after the
        // end, the area after it; drawPlaceholder drops parts that fall outside the image.
        drawPlaceholder(false, 0, x1);
        drawPlaceholder(false, Math.max(0, x2 + 1), BufferSegmentSize);
        
        // Shades 25 one-pixel black columns inward from each track edge, alpha starting at 0x80
        // and multiplied by 0.8 each step until it is no longer above 0.5 (128 × 0.8^24 is about
        // 0.6, × 0.8^25 about 0.48).
        float alpha = 0x80;
        for (int i = 0; alpha > 0.5; i++) {
            // Only the alpha byte is set, so the colour is black with that opacity.
            g2d.setColor(new Color(Math.round(alpha) << 24, true));
            g2d.fillRect(x1 + i, 0, 1, image.getHeight());
            g2d.fillRect(x2 - i, 0, 1, image.getHeight());
            alpha *= 0.8f;
        }
    }
    
    private void drawPlaceholder(boolean silence, int x, int width) {
        // Skips drawing when there is no image, when the width is not positive, or when the range
        // lies entirely left or right of the image.
        if (image == null || width <= 0 || x >= image.getWidth() || x <= -width)
            return;
        
        int y = 0;
        int height = (int) Math.round(image.getHeight() * PLACEHOLDER_HEIGHT);
        // The band sits against the side where the waveform has no bars: bottom for the first
        // player in split style, top for the second, mirrored in inverted style, centred in
        // layered style and at the bottom in positive layered style.
        switch (settings.getStyle()) {
            case STYLE_SPLITTED:
                y = controller.isSecondPlayer()? 0 : image.getHeight() - height;
                break;
            case STYLE_INVERTED:
                y = controller.isSecondPlayer()? image.getHeight() - height : 0;
                break;
            case STYLE_LAYERED:
                y = (image.getHeight() - height) / 2;
                break;
            case STYLE_LAYERED_POSITIVE:
                y = image.getHeight() - height;
                break;
        }
        
        if (height > 0) {
            // Ensures the shared patterns match the current zoom before they are used.
            createPlaceholderTextures();
            g2d.setPaint(silence? silenceTexture : emptyTexture);
            g2d.fillRect(x, y, width, height);
            // Resets the paint so later colour-based drawing is not tiled with the pattern.
            g2d.setPaint(Color.BLACK);
        }
    }
    
    private void drawDebugStuff() {
        // Only in debug mode: outlines the image, marks two opposite corners with short diagonals
        // and prints the segment start time.
        if (WaveformSettings.isDebug()) {
            g2d.setColor(settings.getBrighterColor());
            g2d.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
            g2d.drawLine(0 + 15, 0, 0, 0 + 15);
            g2d.drawLine(0 + image.getWidth() - 16, 0 + image.getHeight() - 1, 0 + image.getWidth() - 1, 0 + image.getHeight() - 16);
            g2d.setColor(Color.white);
            g2d.drawString(String.format("%d ms", positionMs), 0 + 15, 0 + 13);
        }
    }
    
    
    protected void reuseSegmentAtNewPosition(long positionMs) {
        // The segment is marked valid immediately, before any waveform data exists for the new
        // position.
        isValid = true;
        this.positionMs = positionMs;
        // The duration is the pixel width times the zoom rounded to the nearest millisecond; a
        // 256-pixel segment at zoom 10 would cover 2560 ms.
        lengthMs = (long) (BufferSegmentSize * panel.getZoom() + 0.5);
        // Only segments starting before time zero get their background drawn here; all others are
        // drawn when reloadAndRepaintSegment runs.
        if (positionMs < 0 && initializeImageAndGraphics()) {
            drawSegmentBackground();
        }
        isCalculationFinished = false;
    }
    
    protected boolean reloadAndRepaintSegment() {
        // Set first so the segment is not queued again for calculation even if the reload below
        // fails.
        isCalculationFinished = true;
        if (!reloadSegment())
            return false;
        
        // The controller's maximum is updated from the new buffer before the columns are drawn.
        recalcWeightedMaximum();
        try {
            repaintSegment();
            drawDebugStuff();
            return true;
        } catch (NullPointerException ex) {
            return false;
        }
    }
    
    // calculate waveform data into this segment from the file
    private boolean reloadSegment() {
        if (!initializeImageAndGraphics())
            return false;
        
        // Any exception from file handling or the native call is logged and reported as false.
        try {
            // (re)open the file if required
            if (!controller.openFileIfRequired()) {
                // no file has been opened, clear the segment's buffer
                buffer.clear();
                // With no file open the buffer is emptied and true is returned, so repaintSegment
                // draws only background and placeholders.
                return true;
            } else {
                // The comparison and update happen under the buffer lock so the stored file name,
                // zoom and position stay consistent with each other.
                synchronized (buffer) {
                    // file does not need to be reloaded if the calculated buffer matches file name, zoom and time
                    if (buffer.equals(controller.getCurrentFilename(), panel.getZoom(), positionMs))
                        return true;

                    // Remaining track time from this segment's start and the current file pointer
                    // are passed on along with the lookup key.
                    buffer.update(controller.getCurrentFilename(), panel.getZoom(), positionMs, 
                            controller.getPlayer().getLength() - positionMs, controller.getCurrentFilePointer());
                }

                // request waveform buffer from the native library only if there is data to be calculated
                if (buffer.getLimit() > 0) {
                    // Only a return value of 1 counts as success; any other value empties the
                    // buffer so stale samples are not drawn.
                    long result = PlayerFmod4.calcWaveform(buffer.getCurrentFilePointer(), buffer.getPositionMs(), buffer.getBuffer(), buffer.getLimit(), buffer.getZoom());
                    if (result != 1) {
                        buffer.clear();
                        logger.warning("Failed calculating waveform, calcWaveform() returned " + result);
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unexpected exception in waveform calculation!", ex);
            return false;
        }
    }
    
    // keeps track of maximum values in the buffer smoothed by a moving average
    private void recalcWeightedMaximum() {
        // Two running sums, one per tracked buffer value, each over a ring of three recent
        // columns.
        int[] sum = new int[2];                 // running sums for the first two values of each buffer entry
        int[][] values = new int[sum.length][3];// values for moving-average
        int i = 0;                              // index for moving average
        int maximum = -1;
        // Steps 8 values per column, but only offsets 0 and 1 are read.
        for (int pointer = 0; pointer < buffer.getLimit(); pointer += 8) {
            for (int offset = 0; offset < sum.length; offset++) {
                sum[offset] -= values[offset][i];
                // Offset 0 is negated minus one so negative peaks become non-negative magnitudes:
                // -128 becomes 127, -1 becomes 0. Offset 1 is used as is.
                values[offset][i] = (offset % 2 == 0)? -buffer.get(pointer + offset) - 1 : buffer.get(pointer + offset);
                sum[offset] += values[offset][i];
                // Dividing the ring sum by 3 gives the moving average; values 30, 60 and 90 give
                // 60. The first two columns average with the ring's initial zeros.
                int avg = (int) Math.round((double) sum[offset] / values[0].length);
                if (avg > maximum) {
                    maximum = avg;
                }
            }
            i = (i + 1) % values[0].length;
        }
        // The controller is updated only when a positive average was found, so an empty or silent
        // buffer leaves the previous maximum unchanged.
        if (maximum > 0) {
            controller.setMaximum(maximum);
        }
    }

    private void drawGradientLine(Graphics2D g2d, Color c, int x, int yend, int ystart) {
        // gradient calculation is more time consuming than optimized drawing of lines of the same color
        if (panel.isAccelerated()) {
            // On accelerated panels each pixel gets its own alpha, rising from 0 at ystart to 1 at
            // the midpoint and falling back to 0 at yend.
            float alpha = 1.0f;
            // Example: ystart 0 and yend 10 give ymean 5 and ymid 5, so y 2 has alpha 0.4, y 5 has
            // 1 and y 10 has 0.
            int ymean = (yend - ystart) / 2;
            int ymid = ymean + ystart;
            for (int y = ystart; y < yend + 1; y++) {
                if (y < ymid) {
                    // Guards the first pixel and zero-length halves, which would otherwise divide
                    // by zero.
                    if (y - ystart == 0)
                        alpha = 0.0f;
                    else
                        alpha = (float) (y - ystart) / ymean;
                } else {
                    if (yend - ymid == 0)
                        alpha = 0.0f;
                    else
                        alpha = 1f - (y - ymid) / ((float) yend - ymid);
                }
                // Reassigning c keeps its RGB, so every pixel uses the original colour with a new
                // alpha.
                c = new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) (alpha * 255));
                g2d.setColor(c);
                g2d.drawLine(x, y, x, y);
            }
        } else {
            // Unaccelerated panels draw one solid line from ystart to yend.
            g2d.setColor(c);
            g2d.drawLine(x, ystart, x, yend);
        }
    }
    
    private void repaintSegment() {
        if (image == null)
            return;
        
        // The image is cleared first so no columns from an earlier position remain.
        drawSegmentBackground();
        
        // remember the gain used for this image so that drawing can compensate for later gain changes
        gain = getPositionMsNext() > 0? controller.getGain() : -1.0f;
        // Segments before the track start or a non-positive controller gain get only track limits,
        // with no waveform columns.
        if (gain <= 0) {
            drawTrackLimits();
            return;
        }
                
        // The controller's scale multiplies every amplitude value read from the buffer.
        float scale = controller.getScale();
        drawTrackLimits();
        
        int width = image.getWidth();
        int height = image.getHeight();
        int middle = height / 2;
        int yLow = Integer.MIN_VALUE;
        int yLowPrev = yLow;
        int meanLow = yLow;
        int meanLowPrev = meanLow;
        int yHigh = Integer.MAX_VALUE;
        int yHighPrev = yHigh;
        int meanHigh = yHigh;
        int meanHighPrev = meanHigh;
        boolean paintDirectionUp = false;
        boolean paintDirectionDown = false;
        // The direction flags choose one of three drawing branches below: centred around the
        // middle, bars rising from the bottom, or bars hanging from the top.
        switch (settings.getStyle()) {
            case STYLE_SPLITTED:
                paintDirectionUp = !controller.isSecondPlayer();
                paintDirectionDown = !paintDirectionUp;
                break;
            case STYLE_INVERTED:
                paintDirectionUp = controller.isSecondPlayer();
                paintDirectionDown = !paintDirectionUp;
                break;
            case STYLE_LAYERED:
                paintDirectionDown = true;
                paintDirectionUp = true;
                break;
            case STYLE_LAYERED_POSITIVE:
                paintDirectionUp = true;
                paintDirectionDown = false;
                break;
        }

        Color waveformColor = settings.getMainColor();
        Color brighterColor = settings.getBrighterColor();
        Color darkerColor = settings.getDarkerColor();
        // Starts drawing at the pixel of time zero when the segment begins before the track,
        // otherwise at the left edge.
        int x = Math.max(0, -(int) Math.round(positionMs / panel.getZoom()));
        // Stops at whichever runs out first, the buffer data or the image width.
        for (int i = 0; i < buffer.getLimit() && x < width; x++) {
            // The four amplitude values are rounded away from zero: minima downward, maxima
            // upward.
            int minValue = (int) (buffer.get(i++) * scale - 0.5f);
            int maxValue = (int) (buffer.get(i++) * scale + 0.5f);
            int avgNegative = (int) (buffer.get(i++) * scale - 0.5f);
            int avgPositive = (int) (buffer.get(i++) * scale + 0.5f);
            // The three band averages are doubled and used as red, green and blue to colour the
            // column.
            int lowPassAvg = (int) (buffer.get(i++) * 2 + 0.5f);
            int midPassAvg = (int) (buffer.get(i++) * 2 + 0.5f);
            int highPassAvg = (int) (buffer.get(i++) * 2 + 0.5f);
            // The eighth value of each column is skipped.
            i++;

            // coloring from the frequency band averages
            // first, convert RGB to hsb color space
            float[] hsbvals = new float[3];
            // The RGB is converted to HSB so that the brightness can be raised without changing
            // hue or saturation.
            hsbvals = Color.RGBtoHSB(lowPassAvg, midPassAvg, highPassAvg, hsbvals);
            // second, for dark colors rise brightness at least to 0.6
            if (hsbvals[2] < 0.6f)
                hsbvals[2] = 0.6f;
            // darkerColor becomes the band colour, and waveformColor is an opaque copy blended
            // with the main colour from the settings.
            darkerColor = Color.getHSBColor(hsbvals[0], hsbvals[1], hsbvals[2]);
            waveformColor = new Color(darkerColor.getRed(), darkerColor.getGreen(), darkerColor.getBlue(), 0xff);
            waveformColor = ColorUtilities.blend(waveformColor, settings.getMainColor());
            brighterColor = waveformColor.brighter();
                
            g2d.setColor(darkerColor);
            // Both directions: peaks and means are drawn as lines around the vertical middle
            // scaled by 255. Example: height 100, min -64 and max 64 give lines from 25 to 75.
            if (paintDirectionUp && paintDirectionDown) {
                // peak range
                yHigh = middle + minValue * height / 255;
                yLow = middle + maxValue * height / 255;
                g2d.drawLine(x, yHigh, x, yLow);
                // mean range
                meanHigh = middle + avgNegative * height / 255;
                meanLow = middle + avgPositive * height / 255;
                g2d.setColor(waveformColor);
                g2d.drawLine(x, meanHigh, x, meanLow);
            } else if (paintDirectionUp) {
                // peak part
                yHigh = height - Math.max(-minValue, maxValue) * height / 127;
                // Rising bars: the larger absolute peak is scaled by 127 from the bottom edge, so
                // a peak of 64 at height 100 reaches y 50.
                drawGradientLine(g2d, darkerColor, x, height, yHigh);
                
                // mean part
                meanHigh = height - Math.max(-avgNegative, avgPositive) * height / 127;
                g2d.setColor(waveformColor);
                g2d.drawLine(x, meanHigh, x, height);
                // draw connecting line after the main line (i has passed the first column's 8 values)
                if (i > 8) {
                    // Reached only from the second column on, because i exceeds 8 only after two
                    // columns have been read.
                    g2d.setColor(brighterColor);
                    // Joins the previous column's mean top to this one with the brighter colour,
                    // outlining the mean envelope.
                    g2d.drawLine(x - 1, meanHighPrev, x, meanHigh);
                }
                meanHighPrev = meanHigh;
            } else {
                // peak part
                yLow = Math.max(-minValue, maxValue) * height / 128 - 1;
                // start above the top border so the gradient is cut off there
                drawGradientLine(g2d, darkerColor, x, yLow, -1);
                // Hanging bars: peaks and means are scaled by 128 and measured from the top edge,
                // one pixel less.
                meanLow = Math.max(-avgNegative, avgPositive) * height / 128 - 1;
                g2d.setColor(waveformColor);
                g2d.drawLine(x, -1, x , meanLow);
                // draw connecting line after the main line (i has passed the first column's 8 values)
                if (i > 8) {
                    g2d.setColor(brighterColor);
                    g2d.drawLine(x - 1, meanLowPrev, x, meanLow);
                }
                meanLowPrev = meanLow;
            }
            yHighPrev = yHigh;
            yLowPrev = yLow;
        }

        // Silence markers are drawn last so they cover the waveform columns.
        drawSilence(controller.getStartSilence(), controller.getEndSilence());
    }
    
    
    /**
     * zoom times pitch gives milliseconds per screen pixel. Example: zoom 10 and pitch 1 with the
     * segment 2000 ms ahead of the play position gives x = 200 + panelWidthThird. Width is the
     * rounded end minus the rounded start, so adjacent segments meet without gaps or overlaps.
     */
    protected boolean drawOrInvalidate(Graphics g, long playPositionMs, int paintPositionY, int paintHeight) {
        // Without an image there is nothing to paint, and the segment is marked invalid.
        if (image == null) {
            isValid = false;
            return false;
        }
        
        // Both edges are rounded from milliseconds to pixels separately, and the width is taken as
        // their difference.
        long xMs = positionMs - playPositionMs;
        double zoom = panel.getZoom() * controller.getPitch();
        int x = (int) (xMs / zoom + (xMs < 0? -0.5 : 0.5));
        xMs += lengthMs;
        int width = (int) (xMs / zoom + (xMs < 0? -0.5 : 0.5)) - x;
        x += panel.panelWidthThird;
        boolean reverse = false;

        // A segment more than three of its widths past the left border is marked invalid; any
        // other segment keeps its flag.
        if (x <= -3 * width) {
            isValid = false;
        } else if (x > -width && x < panel.panelWidth) {
            // compensate for possible gain difference since the image was calculated
            int height = paintHeight;
            // Scales the drawn height by the current gain over the gain used when the image was
            // drawn; paintHeight 100 drawn at gain 1.0 and shown at gain 1.5 becomes 150.
            if (gain > 0) { 
                height = (int) (paintHeight * controller.getGain() / gain + 0.5);
            }
            // For a paint position at or above zero the top is moved up by the extra height,
            // keeping the bottom edge fixed: 0 becomes -50 with height 150.
            if (paintPositionY <= 0) {
                paintPositionY += (paintHeight - height);
            }
            
            // w1 is the image's own width on screen; width can exceed it by rounding.
            int w1 = (int) (lengthMs / zoom + 0.5);
            g.drawImage(this.image, x, paintPositionY, w1, height, null);

            // fill the remaining width by stretching the last image column
            int w2 = width - w1;
            // Any leftover pixels are filled by stretching the last image column, so adjacent
            // segments leave no gap.
            if (w2 > 0) {
                g.drawImage(this.image, x + w1, paintPositionY, x + w1 + w2, paintPositionY + height, this.image.getWidth() - 1, 0, this.image.getWidth(), this.image.getHeight(), null);
            }
        }

        // Returns the stored flag, which this method can only clear and never sets.
        return isValid;
    }


}
