/*
 * Login authority that never matches anyone: both lookup calls return a fresh default LoginResult
 * whatever they are given, and no profile names are registered.
 */
package com.jalnotor.tta.server.login;

import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.directory.DirContext;

public class TokenLoginAuthority extends BaseLoginAuthority 
{
	private static final long serialVersionUID = -2412923847451003585L;

	/**
	 * Every argument is ignored, null ones included, and the result is a new default LoginResult.
	 */
	public LoginResult  authenticate
    (
        DirContext          currentCtx,
        String              loginId,
        String              password,
        String[]            profiles,
        IConnectionInformation    conInfo          ,
        IServerPolicy       policy 
    )
    {
        return new LoginResult();
    }

    public LoginResult getAllMatches
    ( 
        DirContext          currentCtx,
        String              loginId,
        String              password,
        String              profile,
        IConnectionInformation    conInfo          ,
        IServerPolicy       policy 
    )
    {
        return  new LoginResult();
    }

    /**
     * Returns an empty enumeration, so callers see no registered profiles.
     */
    public Enumeration getRegisteredProfileNames( DirContext currentCtx)
    {
        Vector v = new Vector(0);
        return v.elements();
    }
}
