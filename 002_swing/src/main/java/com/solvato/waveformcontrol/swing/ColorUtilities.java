/*
 * Mixes two colors as if the second were painted at half its alpha over the first. Each RGB
 * channel is weighted by alpha, and the result keeps the larger alpha.
 */
package com.solvato.waveformcontrol.swing;

import java.awt.Color;

public class ColorUtilities
{

	public static Color blend(final Color c0, final Color c1)
	{
		// c1 will be overdrawn half transparent
		final double c1Alpha = c1.getAlpha() / 2.0;
		// Example: both alphas are 255, so c1Alpha is 127.5, the total is 382.5 and the weights
		// are 2/3 and 1/3.
		final double totalAlpha = c0.getAlpha() + c1Alpha;
		final double weight0 = (double) c0.getAlpha() / totalAlpha;
		final double weight1 = c1Alpha / totalAlpha;

		final double r = Math.min(weight0 * c0.getRed() + weight1 * c1.getRed(), 255);
		final double g = Math.min(weight0 * c0.getGreen() + weight1 * c1.getGreen(), 255);
		final double b = Math.min(weight0 * c0.getBlue() + weight1 * c1.getBlue(), 255);
		final double a = Math.max(c0.getAlpha(), c1.getAlpha());

		return new Color((int) r, (int) g, (int) b, (int) a);
	}

}
