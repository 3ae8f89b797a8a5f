/*
 * Paints a small button as a square with half-transparent corner pixels and its text centered.
 * installDefaults must run before paint, because it stores the button that paint reads text, font
 * and colors from. It also fixes the size, font and cursor. Font metrics are taken on the first
 * paint and reused after that. The main method shows a demo button whose label follows a text
 * field.
 */
package com.solvato.waveformcontrol.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicButtonUI;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXButton;

public class MiniButtonUI extends BasicButtonUI
{

	/**
	 * Button size in pixel, the button must be a square.
	 */
	private static final int size = 20;
	/**
	 * Filled on the first paint from the button font, then kept.
	 */
	private FontMetrics fontMetrics;
	/**
	 * Set in installDefaults; paint reads from this field, not from the component argument.
	 */
	private AbstractButton abstractButton;

	@Override
	public void installDefaults(AbstractButton abstractButton)
	{
		this.abstractButton = abstractButton;
		super.installDefaults(abstractButton);

		abstractButton.setForeground(Color.black); // TODO add a color for enabled and disabled state
		abstractButton.setBackground(new Color(0x999999));
		abstractButton.setContentAreaFilled(false);
		abstractButton.setBorder(null);
		abstractButton.setBorderPainted(false);
		// The preferred and maximum sizes are both 20 by 20, and the minimum is zero, so a layout
		// may shrink the button but not grow it.
		abstractButton.setPreferredSize(new Dimension(size, size));
		abstractButton.setMinimumSize(new Dimension(0, 0));
		abstractButton.setMaximumSize(abstractButton.getPreferredSize());
		abstractButton.setOpaque(false);
		abstractButton.setFont(abstractButton.getFont().deriveFont(Font.PLAIN, 9f));
		abstractButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	@Override
	public void paint(Graphics graphics, JComponent jComponent)
	{
		final Graphics2D g2d = ((Graphics2D) graphics);

		// Keeps the background RGB but sets alpha to 0x7F, about half opacity.
		g2d.setColor(new Color(jComponent.getBackground().getRGB() & 0x00FFFFFF | 0x7F000000, true));
		// These two rectangles cover everything except the four corner pixels. The opaque fills
		// below then leave only the pixels beside each corner, such as (1,0) and (0,1), half
		// transparent, which softens the corners.
		g2d.fillRect(1, 0, jComponent.getWidth() - 2, jComponent.getHeight());
		g2d.fillRect(0, 1, jComponent.getWidth(), jComponent.getHeight() - 2);

		g2d.setColor(jComponent.getBackground());
		g2d.fillRect(2, 0, jComponent.getWidth() - 4, jComponent.getHeight());
		g2d.fillRect(0, 2, jComponent.getWidth(), jComponent.getHeight() - 4);
		g2d.fillRect(1, 1, jComponent.getWidth() - 2, jComponent.getHeight() - 2);

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setFont(abstractButton.getFont());
		if (fontMetrics == null)
			fontMetrics = g2d.getFontMetrics();

		// Example: a width of 20 with text 6 pixels wide gives x = 7.
		final int x = Math.round((abstractButton.getWidth() - fontMetrics.stringWidth(abstractButton.getText())) / 2.0f);
		// Example: height 20, ascent 9 and descent 2 give (20+9-2)/2 = 13 by integer division,
		// which centers the glyphs vertically.
		final int y = (abstractButton.getHeight() + fontMetrics.getAscent() - fontMetrics.getDescent()) / 2;

		g2d.setColor(abstractButton.getForeground());
		g2d.drawString(abstractButton.getText(), x, y);
	}

	public static void main(final String[] args)
	{
		final JXButton b_zoomIN = new JXButton("+")
		{

			@Override
			public void updateUI()
			{
				// Overriding updateUI keeps this delegate even when the look and feel is
				// refreshed.
				setUI(new MiniButtonUI());
			}
		};
		final JTextField input = new JTextField();

		input.addKeyListener(new KeyAdapter()
		{

			@Override
			public void keyReleased(final KeyEvent e)
			{
				// Every key release copies the field text into the label, so centering can be
				// checked with any string.
				b_zoomIN.setText(input.getText());
			}
		});

		final JFrame frame = new JFrame();
		frame.setLayout(new MigLayout("", "[400!, fill, grow][fill, grow]", "[fill, grow]"));
		frame.add(input);
		frame.add(b_zoomIN, "h 0::200, w 0::200");
		frame.setSize(600, 200);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setVisible(true);
	}

}
