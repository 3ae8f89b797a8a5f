/*
 * Paints a JXButton that uses MiniButtonUI into an ARGB image, then checks its width, the pixels
 * of its top-left corner and where its text lands.
 */
package com.solvato.waveformcontrol.swing;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.jdesktop.swingx.JXButton;
import org.junit.Test;

public class MiniButtonUITest {

    @Test
    public void buttonShowsItsTextInTheMiddleWithRoundedCorners() {
        JXButton button = new JXButton("+") {
            @Override
            public void updateUI() {
                // Swing calls updateUI from the button's constructor as well, so the override
                // installs MiniButtonUI from the start.
                setUI(new MiniButtonUI());
            }
        };
        button.setSize(button.getPreferredSize());
        BufferedImage image = new BufferedImage(button.getWidth(), button.getHeight(), BufferedImage.TYPE_INT_ARGB);
        button.paint(image.createGraphics());

        assertEquals(20, image.getWidth());
        // Along the top row, pixel 0 is fully transparent, pixel 1 half transparent and pixel 2
        // opaque grey, which rounds the corner.
        assertEquals(0, image.getRGB(0, 0) >>> 24);
        assertEquals(0x7F, image.getRGB(1, 0) >>> 24);
        assertEquals(0xFF999999, image.getRGB(2, 0));

        // the dark pixels of the text lie around the middle
        int count = 0, sumX = 0, sumY = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Pixels with a red value below 0x60 count as the text's dark pixels.
                if (new Color(image.getRGB(x, y)).getRed() < 0x60) {
                    count++;
                    sumX += x;
                    sumY += y;
                }
            }
        }
        // The centre of the dark pixels must lie within 1.5 px of (10, 10), the middle of the 20
        // px wide button.
        assertEquals(10, sumX / (double) count, 1.5);
        assertEquals(10, sumY / (double) count, 1.5);
    }
}
