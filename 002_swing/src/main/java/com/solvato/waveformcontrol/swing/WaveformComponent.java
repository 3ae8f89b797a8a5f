package com.solvato.waveformcontrol.swing;

import com.solvato.model.pn.PlayerFmod4;
import com.solvato.model.pn.PlayerGroups;
import com.solvato.waveformcontrol.core.BeatEvent_HC;
import com.solvato.waveformcontrol.core.WaveformController_AC;
import com.solvato.waveformcontrol.core.WaveformSettings;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Das Waveforms besteht aus drei Panels.
 * <ol>
 * <li>ActionTriggerButtonPanel</li>
 * <li>WaveformPanel</li>
 * <li>ZoomPanel</li>
 * </ol>
 */

// TODO Add zoom buttons to deactivated mode
public class WaveformComponent extends JPanel
{

	private WaveformSettings waveformSettings;
	private WaveformPanel waveformPanel;

	/**
	 * Creates a new Waveform
	 * 
	 * @param playerA
	 *            Player A
	 * @param playerB
	 *            Player B
	 * @param playerC
	 *            Player C
	 * @param playerD
	 *            Player D
	 */
	public WaveformComponent(final PlayerFmod4 playerA, final PlayerFmod4 playerB, final PlayerFmod4 playerC, final PlayerFmod4 playerD)
	{
		setOpaque(true);
		// Three columns: trigger buttons, the growing waveform, then the zoom panel. The adds
		// below must follow this order.
		setLayout(new MigLayout("flowx, insets 0 0 0 0, gap 0", "[][fill,grow][]", "[grow,fill]"));

		waveformPanel = new WaveformPanel(playerA, playerB, playerC, playerD);
		add(waveformPanel.getActionTriggerButtonPanel());
		add(waveformPanel);
		add(waveformPanel.getZoomPanel());
		// Settings, and so the background colour, come only from player group A's controller.
		waveformSettings = (WaveformSettings) waveformPanel.getWaveformController(PlayerGroups.PLAYER_GROUP_A).getWaveformSettings();
		setBackground(waveformSettings.getBackgroundColor());
	}

	/**
	 * Does a zoom in
	 */
	private void zoomIn()
	{
		waveformPanel.zoomIn();
	}

	/**
	 * Does a zoom out
	 */
	private void zoomOut()
	{
		waveformPanel.zoomOut();
	}

	private void zoomReset()
	{
		waveformPanel.zoomReset();
	}

	public WaveformPanel getWaveformPanel()
	{
		return waveformPanel;
	}

	public void setActivePlayerA(final PlayerFmod4 playerA)
	{
		waveformPanel.setGotchaActivePlayerA(playerA);
	}

	public void setActivePlayerB(final PlayerFmod4 playerB)
	{
		waveformPanel.setGotchaActivePlayerB(playerB);
	}

	@Override
	public void setEnabled(final boolean enabled)
	{
		super.setEnabled(enabled);
		waveformPanel.setEnabled(enabled); // TODO also propagate to waveformSettings ..gotcha + waveformPanel
	}

	/**
	 * Lade einen file in den entsprechenden player group
	 * 
	 * @param playerGroup
	 */
	public void loadFile(final PlayerGroups playerGroup)
	{
		getWaveformPanel().getWaveformController(playerGroup).load();
	}

	public void loadFile(final int playerID)
	{
		getWaveformPanel().getWaveformControllerByPlayerID(playerID).load();
	}

	/**
	 * TODO: Can be removed!
	 * 
	 * @param playerGroup
	 */
	@Deprecated
	public void synchronize(final PlayerGroups playerGroup)
	{
		// Get otherPlayerGroup
		final PlayerGroups otherPlayerGroup;

		// Group A syncs against B; every other group syncs against A.
		switch (playerGroup)
		{
			case PLAYER_GROUP_A:
				otherPlayerGroup = PlayerGroups.PLAYER_GROUP_B;
				break;
			default:
				otherPlayerGroup = PlayerGroups.PLAYER_GROUP_A;
				break;
		}

		// Sync this player group to other
		final WaveformController_AC myController = getWaveformPanel().getWaveformController(playerGroup);
		final WaveformController_AC otherController = getWaveformPanel().getWaveformController(otherPlayerGroup);

		final long myTime = myController.getPlayer().getTime();
		final long otherTime = otherController.getPlayer().getTime();

		final BeatEvent_HC.SyncPoint mySyncPoint = myController.findSyncPoint(myTime, BeatEvent_HC.DEFAULT_LOOKAHEAD_TIME);
		final BeatEvent_HC.SyncPoint otherSyncPoint = otherController.findSyncPoint(otherTime, BeatEvent_HC.DEFAULT_LOOKAHEAD_TIME);

		// Without a sync point for either player, tempo and phase stay untouched.
		if (mySyncPoint == null || otherSyncPoint == null)
			return;

		// Scales this pitch so both tempos match. For example, other pitch 100 at 120 BPM against
		// 125 BPM here gives 100 * 120 / 125 = 96.
		final double myPitch = (otherController.getPlayer().getPitchLevel() * otherSyncPoint.syncBPM) / mySyncPoint.syncBPM;
		myController.getPlayer().pitch(myPitch);
		myController.setPitchInPercent(myPitch);

		// Sync phase
		final double myMsPerBeat = 60000d / mySyncPoint.syncBPM;
		final double otherMsPerBeat = 60000d / otherSyncPoint.syncBPM;
		final double myDistanceInMs = mySyncPoint.time - myTime;
		final double otherDistanceInMs = otherSyncPoint.time - otherTime;
		// Phase offset, with the other distance rescaled into this track's beat length.
		long delta = Math.round(myDistanceInMs - ((otherDistanceInMs * myMsPerBeat) / otherMsPerBeat));

		// Move into one period
		delta = Math.round((((delta + myMsPerBeat * 1.5) % myMsPerBeat + myMsPerBeat) % myMsPerBeat) - (myMsPerBeat * 0.5));

		// Shift position to get in phase
		if (Math.abs(delta) > 1)
			myController.getPlayer().setTime(myController.getPlayer().getTime() + delta);
	}
}
