package com.jalnotor.tta.server.login;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

/**
 * This login filter locks out non-peer connections while
 * the server does not accept new connections.
 */

public class ServerLockoutFilter extends JServerComponentBean
implements ILoginFilter
{



	private static final long serialVersionUID = 2841156638685538922L;

	/**
	 * Blocks this logon attempt if new connections are disabled.
	 */

	public void filter(DirContext rootcontext, ILoginCtx loginctx,
					   LoginResult candidateList, IServerPolicy policy)
	{
		String accState = policy.getAcceptNewConnections();
		// A missing setting counts as enabled. The comparison ignores case, so only "disabled" in
		// any case blocks logins.
		if (accState == null)
		{
			accState = "enabled";
		}

		// Peer connections are never blocked, so server-to-server traffic continues while new user
		// logins are refused.
		if ((!loginctx.isPeerConnection()) &&
			accState.toLowerCase().equals("disabled"))
		{
			LogEvent le = LoginLogPolicy.POLICY.loginRejectedEvent();

			// labor saving...

			if (le.test())
			{
				String fqNames[] = getFQNames(candidateList);
				LogMessage msg = LoginLogPolicy.POLICY.loginRejectedMessage(
					fqNames, this);
				le.log(msg);
			}
			candidateList.serverDisabled();
		}
	}

	private String[] getFQNames(LoginResult candidateList)
	{
		// This is a convienience routine for the logging side of
		// the client login process.  Since a login result can return
		// a LOT of candidates, a single string list is the better
		// way to handle it.

		java.util.Enumeration e = candidateList.getCandidates();
		Vector names = new Vector();
		// A non-Candidate element stops collection, and the names gathered so far are still logged
		// rather than failing the login.
		try
		{
			while (e.hasMoreElements())
			{
				names.addElement(((Candidate)e.nextElement()).getFqName());
			}
		} catch (ClassCastException cx) {

			// big trouble, but we shouldn't mask the login transaction
			// with this issue.

		}
		String [] array = new String[names.size()];
		names.copyInto(array);
		return array;
	}

}
