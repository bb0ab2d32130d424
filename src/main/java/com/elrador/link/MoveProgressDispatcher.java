package com.elrador.link;

import com.elrador.io.ProgressDispatcher;

/*
 * helper class to dispatch total and completed data and updates to listeners
 */
public class MoveProgressDispatcher extends ProgressDispatcher
{
	protected long total = 0;
	protected long completed = 0;
	
	public MoveProgressDispatcher()
	{
		super();
	}
	
	public void setTotal(long t)
	{
		this.total = t;
	}
	
	public long getTotal()
	{
		return(this.total);
	}
	
	public void setCompleted(long c)
	{
		this.completed = c;
	}
	
	public long getCompleted()
	{
		return(this.completed);
	}
	
	/**
	 * Call this each time a file is finished to dispatch the message to listeners
	 */
	public void fileFinished()
	{
		// Extra calls past the total are clamped, so listeners never see completed above total. If
		// total is 0, every call reports 0 of 0.
		completed += 1;
		if (completed > total)
			completed = total;
		dispatchProgress(completed, total);
	}

}
