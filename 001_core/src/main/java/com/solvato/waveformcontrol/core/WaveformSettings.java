/*
 * Holds the colours, drawing style and beat-calculation flag that a waveform view reads when
 * painting, plus a process-wide debug switch. The constructors apply only their non-null arguments
 * over the defaults, and the copy constructor copies every instance field. Getters that take an
 * alpha build a new Color from the stored RGB and that alpha. getMainColor, getBrighterColor and
 * getDarkerColor derive variants of the main colour each time they are called, so a setter takes
 * effect on the next call.
 */
package com.solvato.waveformcontrol.core;

import java.awt.Color;
import java.awt.image.IndexColorModel;

public class WaveformSettings implements WaveformSettings_IF {
	
	/**
	 * Static, so there is one flag for the whole process rather than one per settings object.
	 */
	private static boolean isDebug = false;
	
	public static boolean isDebug() {
		return isDebug;
	}

	public static void setDebug(boolean debug) {
		WaveformSettings.isDebug = debug;
	}

	private WaveformStyle style = WaveformStyle.STYLE_SPLITTED;
	
	private Color mainColor = new Color(0xf9c20f);
	private Color backgroundColor = new Color(0x111111);
	private Color playPositionColor = Color.WHITE;
	private Color playPositionMask = new Color(0x7f000000, true);
	private Color silenceColor = new Color(0xCCCCCC);
	private Color loopColor = new Color(0x00ee00);
	private Color beatColor = Color.RED;
	private Color cuePointColor = new Color(0x0066ff);
	
	private Color actionTriggerColor_Active = new Color(255,0,255);
	private Color actionTriggerColor_Deactive = new Color(80, 0, 180);
	
	private boolean useStraightCalculatedBeats = false;
	
	public WaveformSettings() {
		
	}
	
	/**
	 * A null argument keeps the default colour instead of storing null.
	 */
	public WaveformSettings(Color mainColor) {
		if (mainColor != null)
			this.mainColor = mainColor;
	}
	
	public WaveformSettings(WaveformStyle style, Color mainColor) {
		if (style != null)
			this.style  = style;
		if (mainColor != null)
			this.mainColor = mainColor;
	}
	
	/**
	 * Each null argument keeps its default; the cue-point and action-trigger colours are not taken
	 * here and can only be changed afterwards through their setters.
	 */
	public WaveformSettings(WaveformStyle style, Color mainColor, Color beatColor, Color loopColor, Color silenceColor, Color playPositionColor, Color backgroundColor, Color playPositionMask) {
		
		if (style != null)
			this.style  = style;
		if (mainColor != null)
			this.mainColor = mainColor;
		if (backgroundColor != null)
			this.backgroundColor = backgroundColor;
		if (playPositionColor != null)
			this.playPositionColor = playPositionColor;
		if (playPositionMask != null)
			this.playPositionMask = playPositionMask;
		if (silenceColor != null)
			this.silenceColor = silenceColor;
		if (loopColor != null)
			this.loopColor = loopColor;
		if (beatColor != null)
			this.beatColor = beatColor;
	}
	
	public WaveformSettings(WaveformSettings settings) {
		
		this.style  = settings.getStyle();
		// The stored colour: getMainColor() gives layered styles a reduced alpha.
		this.mainColor = settings.mainColor;
		this.backgroundColor = settings.getBackgroundColor();
		this.playPositionColor = settings.getPlayPositionColor();
		this.playPositionMask = settings.getPlayPositionMask();
		this.silenceColor = settings.getSilenceColor();
		this.loopColor = settings.getLoopColor();
		this.beatColor = settings.getBeatColor();
		// Cue-point, action-trigger and beat-mode fields are copied as well, though no other
		// constructor sets them.
		this.cuePointColor = settings.getCuePointColor();
		this.actionTriggerColor_Active = settings.getActionTriggerColor_Active();
		this.actionTriggerColor_Deactive = settings.getActionTriggerColor_Deactive();
		this.useStraightCalculatedBeats = settings.isStraightCalculation();
	}
	
	@Override
	public WaveformStyle getStyle() {
		return style;
	}

	public void setStyle(WaveformStyle style) {
		this.style = style;
	}

	/**
	 * 0x3f is 63 of 255, so layered styles draw the main colour at roughly a quarter opacity.
	 */
	public static final int LAYERED_TRANSPARENCY = 0x3f;
	
	public Color getMainColor() {
		
		// The style must be non-null here: setStyle accepts null, and a switch on a null enum
		// throws NullPointerException.
		switch(style) {
			
		case STYLE_LAYERED:
		case STYLE_LAYERED_POSITIVE:
			return getMainColor(LAYERED_TRANSPARENCY);
		default:
			return mainColor;
		}
	}
	
	/**
	 * The alpha must be 0-255, or the Color constructor throws IllegalArgumentException.
	 */
	private Color getMainColor(int alpha) {
		return new Color(mainColor.getRed(), mainColor.getGreen(), mainColor.getBlue(), alpha);
	}

	public void setMainColor(Color mainColor) {
		this.mainColor = mainColor;
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}
	
	public Color getBackgroundColor(int alpha) {
		// Keeps the low 24 RGB bits and puts the alpha in the top byte; for example, 0x111111 with
		// alpha 0x80 gives 0x80111111. Only the low 8 bits of the alpha survive the shift, so 256
		// yields full transparency.
		return new Color((backgroundColor.getRGB() & 0x00ffffff) | (alpha << 24), true);
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public Color getPlayPositionColor() {
		return playPositionColor;
	}
	
	public Color getPlayPositionColor(int alpha) {
		return new Color((playPositionColor.getRGB() & 0x00ffffff) | (alpha << 24), true);
	}

	public void setPlayPositionColor(Color playPositionColor) {
		this.playPositionColor = playPositionColor;
	}
	
	public Color getPlayPositionMask() {
		return playPositionMask;
	}
	
	public void setPlayPositionMask(Color playPositionMask) {
		this.playPositionMask = playPositionMask;
	}

	public Color getSilenceColor() {
		return silenceColor;
	}

	public void setSilenceColor(Color silenceColor) {
		this.silenceColor = silenceColor;
	}

	public Color getLoopColor() {
		return loopColor;
	}
	
	public Color getLoopColor(int alpha) {
		return new Color((loopColor.getRGB() & 0x00ffffff) | (alpha << 24), true);
	}

	public void setLoopColor(Color loopColor) {
		this.loopColor = loopColor;
	}

	public Color getBeatColor() {
		return beatColor;
	}
	
	public Color getBeatColor(double alpha) {
		// Scales a 0.0-1.0 fraction to 0-255 by truncation; for example, 0.5 gives 127.
		return getBeatColor((int)(alpha * 255));
	}
		
	public Color getBeatColor(int alpha) {
		return new Color((beatColor.getRGB() & 0x00ffffff) | (alpha << 24), true);
	}
	
	public void setBeatColor(Color beatColor) {
		this.beatColor = beatColor;
	}
	
	public Color getCuePointColor() {
		return cuePointColor;
	}
	
	public void setCuePointColor(Color cuePointColor) {
		this.cuePointColor = cuePointColor;
	}
	
	public Color getActionTriggerColor_Active() {
		return actionTriggerColor_Active;
	}

	public void setActionTriggerColor_Active(Color actionTriggerColor) {
		this.actionTriggerColor_Active = actionTriggerColor;
	}
	
	public Color getActionTriggerColor_Deactive() {
		return actionTriggerColor_Deactive;
	}

	public void setActionTriggerColor_Deactive(Color actionTriggerColor_Deactive) {
		this.actionTriggerColor_Deactive = actionTriggerColor_Deactive;
	}

	public Color getSilenceColor(int alpha) {
		return new Color((silenceColor.getRGB() & 0x00ffffff) | (alpha << 24), true);
	}
	
	public Color getBrighterColor() {
		final float[] hsb = new float[3];
		
		// RGBtoHSB fills hsb with hue, saturation and brightness, each in the range 0-1.
		Color.RGBtoHSB(mainColor.getRed(), mainColor.getGreen(), mainColor.getBlue(), hsb);
		
		// Cuts saturation by a fifth and raises brightness by 0.2, capped at 1. The default
		// 0xf9c20f already has a brightness of about 0.98, so it clamps to 1. The result is opaque
		// and ignores the stored alpha.
		return Color.getHSBColor(hsb[0], hsb[1] * 0.8f, Math.min(1, hsb[2] + 0.2f));
	}
	
	public Color getDarkerColor() {
		// Uses the main colour's RGB at alpha 127, about half opacity; the channel values
		// themselves are unchanged.
		return getMainColor(127);
	}
	
	@Deprecated
	public IndexColorModel createColorModel() {
		// Palette indices follow the array order: 0 background, 1 main, 2 beat, 3 loop, 4 green.
		// Per-colour alpha is not carried into the model.
		final Color[] colors = { backgroundColor, mainColor, beatColor, loopColor, Color.green };
		final int colorCnt = colors.length;
		final byte[] r = new byte[colorCnt];
		final byte[] g = new byte[colorCnt];
		final byte[] b = new byte[colorCnt];
		
		for(int i = 0; i < colorCnt; i++ ) {
			r[i] = (byte)colors[i].getRed();
			g[i] = (byte)colors[i].getGreen();
			b[i] = (byte)colors[i].getBlue();
		}
		
		// A Color's alpha is never negative, so this tests for zero. A zero alpha makes index 0
		// the transparent pixel, so pixels holding the background index show through.
		if (backgroundColor.getAlpha() <= 0) {
			// 8 bits per pixel, with 5 palette entries used.
			return new IndexColorModel(8, colorCnt, r, g, b, 0);
		} else {
			return new IndexColorModel(8, colorCnt, r, g, b);
		}
	}

	public boolean isStraightCalculation() {
		return useStraightCalculatedBeats;
	}

	/**
	 * Sets the flag that isStraightCalculation returns and that the copy constructor carries over.
	 */
	public void setUseStraightCalculatedBeats(boolean set) {
		this.useStraightCalculatedBeats = set;
	}
}
