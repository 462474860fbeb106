package com.jalnotor.cid.common;

/*
 *	T N S
 *  -----
 *
 *	Temporarily changes a thread's name to maintain status more clearly for the duration of a try processing block.
 *
 *		TNS tns = new TNS("blah blah thread status blah");
 *		try
 *		{
 *			... do stuff and things
 *		}
 *		finally
 *		{
 *			tns.reset();
 *		}
 */

public class TNS
{
	Thread m_Thread = Thread.currentThread();
	private String m_OriginalName;

	public TNS(String tempName)
	{
		this(tempName, false);
	}
	
	public TNS(String tempName, boolean appendToName)
	{
		m_OriginalName = m_Thread.getName();
		if (tempName != null)
		{
			if (!appendToName || m_OriginalName == null)
			{
				m_Thread.setName(tempName);
			}
			else
			{
				m_Thread.setName(m_OriginalName + ":" + tempName);
			}
		}
	}

	public void reset()
	{
		if (m_Thread != null) m_Thread.setName(m_OriginalName);
		m_Thread = null;
		m_OriginalName = null;
	}

}
