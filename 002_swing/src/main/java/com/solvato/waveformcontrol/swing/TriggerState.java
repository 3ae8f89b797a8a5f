/*
 * A mutable pair of a Long time, which may be null, and an active flag, with no logic beyond
 * getters and setters.
 */
package com.solvato.waveformcontrol.swing;

public class TriggerState
{

	private Long time;
	private boolean is_active;

	public TriggerState(final Long time, final boolean is_active)
	{
		this.time = time;
		this.is_active = is_active;
	}

	public Long getTime()
	{
		return time;
	}

	public void setTime(final Long time)
	{
		this.time = time;
	}

	public boolean getIs_active()
	{
		return is_active;
	}

	public void setIs_active(final boolean is_active)
	{
		this.is_active = is_active;
	}

}
