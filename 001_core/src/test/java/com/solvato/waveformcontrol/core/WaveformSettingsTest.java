/*
 * Tests WaveformSettings' colours: how the main colour depends on the style, what the copy
 * constructor keeps, the variants with a given alpha and the brighter variant, and the indexed
 * colour model built from the settings.
 */
package com.solvato.waveformcontrol.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.IndexColorModel;

import org.junit.Test;

public class WaveformSettingsTest {

    /**
     * The main colour shared by these tests.
     */
    private static final Color MAIN = new Color(0xF9C20F);

    @Test
    public void layeredStylesGiveTheQuarterOpaqueMainColour() {
        for (WaveformStyle style : new WaveformStyle[] {WaveformStyle.STYLE_LAYERED, WaveformStyle.STYLE_LAYERED_POSITIVE}) {
            Color color = new WaveformSettings(style, MAIN).getMainColor();
            // In both layered styles, the main colour keeps its RGB but takes LAYERED_TRANSPARENCY
            // as its alpha.
            assertEquals(MAIN.getRGB() & 0xFFFFFF, color.getRGB() & 0xFFFFFF);
            assertEquals(WaveformSettings.LAYERED_TRANSPARENCY, color.getAlpha());
        }
        for (WaveformStyle style : new WaveformStyle[] {WaveformStyle.STYLE_SPLITTED, WaveformStyle.STYLE_INVERTED}) {
            // In the other two styles, getMainColor returns the very instance that was passed in.
            assertSame(MAIN, new WaveformSettings(style, MAIN).getMainColor());
        }
    }

    @Test
    public void copyKeepsTheStoredMainColourTriggerColoursAndStraightBeats() {
        WaveformSettings settings = new WaveformSettings(WaveformStyle.STYLE_LAYERED, MAIN);
        settings.setActionTriggerColor_Active(Color.CYAN);
        settings.setActionTriggerColor_Deactive(Color.GRAY);
        settings.setUseStraightCalculatedBeats(true);

        // The copy is made from layered settings, whose returned main colour is the transparent
        // variant.
        WaveformSettings copy = new WaveformSettings(settings);
        assertEquals(Color.CYAN, copy.getActionTriggerColor_Active());
        assertEquals(Color.GRAY, copy.getActionTriggerColor_Deactive());
        assertTrue(copy.isStraightCalculation());
        copy.setStyle(WaveformStyle.STYLE_SPLITTED);
        // Once the copy switches to the splitted style, it returns the opaque main colour, so the
        // copy stored the original colour and not the variant.
        assertEquals(MAIN, copy.getMainColor());
    }

    @Test
    public void alphaVariantsKeepTheColourAndReplaceItsAlpha() {
        WaveformSettings settings = new WaveformSettings();

        // Each alpha variant keeps the default colour's RGB and replaces only its alpha bits with
        // the given value.
        assertEquals(0x80111111, settings.getBackgroundColor(0x80).getRGB());
        assertEquals(0x7F00EE00, settings.getLoopColor(0x7F).getRGB());
        // The beat colour takes its alpha as a fraction of 255: 0.5 gives 127, so the half is not
        // rounded up.
        assertEquals(127, settings.getBeatColor(0.5).getAlpha());
        assertEquals(0x3FCCCCCC, settings.getSilenceColor(0x3F).getRGB());
        assertEquals(0x00FFFFFF, settings.getPlayPositionColor(0).getRGB());
        assertEquals(127, settings.getDarkerColor().getAlpha());
    }

    @Test
    public void brighterColourIsLighterAndLessSaturated() {
        float[] main = Color.RGBtoHSB(MAIN.getRed(), MAIN.getGreen(), MAIN.getBlue(), null);
        Color brighter = new WaveformSettings(MAIN).getBrighterColor();
        float[] hsb = Color.RGBtoHSB(brighter.getRed(), brighter.getGreen(), brighter.getBlue(), null);

        // The brighter colour has 0.8 of the main colour's saturation and its brightness raised by
        // 0.2, capped at 1; the 0.01 tolerance covers rounding to RGB.
        assertEquals(main[1] * 0.8f, hsb[1], 0.01f);
        assertEquals(Math.min(1, main[2] + 0.2f), hsb[2], 0.01f);
    }

    @Test
    public void colourModelMakesATransparentBackgroundIndex() {
        WaveformSettings settings = new WaveformSettings();
        // With an opaque background, the model has no transparent index, shown by -1.
        assertEquals(-1, settings.createColorModel().getTransparentPixel());

        // A background with alpha 0 is what makes an index transparent.
        settings.setBackgroundColor(new Color(0x00111111, true));
        IndexColorModel model = settings.createColorModel();
        // The model has five entries, with the background at index 0 as the transparent one and
        // the main colour at index 1.
        assertEquals(5, model.getMapSize());
        assertEquals(0, model.getTransparentPixel());
        assertEquals(0xF9C20F, model.getRGB(1) & 0xFFFFFF);
    }
}
