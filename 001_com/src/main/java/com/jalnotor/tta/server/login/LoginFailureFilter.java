package com.jalnotor.tta.server.login;

import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;

import java.util.Enumeration;

import javax.naming.directory.DirContext;

/* Class to clear the failure table for the candidates of a login
 * This class has got the erasing function only, it does not have the checking functions
*/
public class LoginFailureFilter
extends JServerComponentBean
implements ILoginFilter {
    private static final long serialVersionUID = 7360186657876190487L;
    @Override
    public void filter(DirContext ctx, ILoginCtx loginctx, LoginResult result, IServerPolicy serverPolicy) {
		Enumeration esCandidates = null;
		esCandidates = result.getCandidates();
		synchronized (LoginFailureHandler.loginFailureTable) 
		{				
	       	if (LoginFailureHandler.loginFailureTable.size() == 0) 
			{
	       		// it does not make sense to iterate through the Enumeration when the 
	       		// table is empty
	            return; 
			}
	       	else
	       	{
	       		while (esCandidates.hasMoreElements())
	       		{
	       			Candidate _candidate = (Candidate)esCandidates.nextElement();				
	       			LoginFailureHandler.loginFailureTable.remove(_candidate.getEnsEquivName());
	       		}
	       	}
		}
	
    }
}
