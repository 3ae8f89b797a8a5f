package com.solvato.waveformcontrol.example;

import com.solvato.model.pn.PlayerFmod4;
import com.solvato.waveformcontrol.swing.BarSearchWaveUI;
import com.solvato.waveformcontrol.swing.WaveformComponent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Plays the host program's part: four decks, the given tracks on decks 1 and 2 (one track goes on
 * both), the scrolling waveform of the decks between the overview bars of decks 1 and 2.
 */
public class WaveformExample
{

	public static void main(final String[] args)
	{
		if (args.length < 1)
		{
			System.err.println("Usage: WaveformExample track.wav [track2.wav]");
			System.exit(1);
		}
		final PlayerFmod4[] decks = new PlayerFmod4[4];
		for (int i = 0; i < decks.length; i++)
			decks[i] = new PlayerFmod4(i + 1);
		for (int i = 0; i < 2; i++)
		{
			final String track = args[Math.min(i, args.length - 1)];
			if (!decks[i].loadFile(track))
			{
				System.err.println("Can not read " + track);
				System.exit(1);
			}
		}

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				final JFrame frame = new JFrame("Waveform");
				frame.add(createSearchBar(decks[0]), BorderLayout.NORTH);
				frame.add(new WaveformComponent(decks[0], decks[1], decks[2], decks[3]), BorderLayout.CENTER);
				frame.add(createSearchBar(decks[1]), BorderLayout.SOUTH);
				frame.setSize(1000, 300);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setVisible(true);
				decks[0].play();
				decks[1].play();
			}
		});
	}

	/**
	 * An overview bar whose maximum follows the deck's length and whose value follows its time.
	 */
	private static JProgressBar createSearchBar(final PlayerFmod4 deck)
	{
		final JProgressBar bar = new JProgressBar();
		bar.setUI(new BarSearchWaveUI(deck));
		bar.setPreferredSize(new Dimension(1000, 40));
		new Timer(40, new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				bar.setMaximum((int) deck.getLength());
				bar.setValue((int) deck.getTime());
			}
		}).start();
		return bar;
	}
}
