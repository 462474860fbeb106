/*
 * Login authority that hands authenticate, getAllMatches and profile-name requests to a delegate
 * LdapLoginAuthority and maps names between two prefixes. An incoming username that begins with
 * OTHER_NAMESPACE has that prefix replaced by the LDAP root from getLDAPRoot before it reaches the
 * delegate. In each returned result, candidate names that begin with the root get the root swapped
 * back to OTHER_NAMESPACE. The delegate field starts null, so setDelegate must run before any
 * delegated call.
 */
package com.jalnotor.tta.server.ldapcache;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.jndi.provider.tfn.TFNBeanMachine;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.BaseLoginAuthority;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.LoginResult;
import com.jalnotor.tta.server.login.ldap.LdapLoginAuthority;

import java.util.Enumeration;

import javax.naming.directory.DirContext;

public class LdapCacheLoginAuthority
    extends BaseLoginAuthority
{
	private static final long serialVersionUID = -389989846769417899L;

	/**
	 * Prefix used in both mapping directions. It is an instance field that setOtherNamespace can
	 * replace, so a change affects later calls in both directions.
	 */
	String OTHER_NAMESPACE = ".../_service/sco/tta/ldapcache/";

    LdapLoginAuthority delegate = null;
    String delegateName = ".../_beans/com.jalnotor.tta.server.login.LdapLoginAuthority";

    /**
     * Both mapping methods read the root through this call on every use, so a subclass override
     * changes both directions together.
     */
    protected String getLDAPRoot()
    {
        return ".../_ldapmulti/forest/";
    }
    
    public String getOtherNamespace()
    {
        return OTHER_NAMESPACE;
    }

    public void setOtherNamespace(String s)
    {
        OTHER_NAMESPACE = s;
    }

    /**
     * The delegate passed here is null until setDelegate has run.
     */
    public NamedBean getDelegate()
    {
        return TFNBeanMachine.newInstance( delegate, delegateName );
    }

    /**
     * On failure the previous delegate and name are kept and the failure is reported to the
     * caller, since both are assigned only after the cast.
     */
    public void setDelegate( NamedBean bean )
    {
        try
        {
            // A bean of any other type fails this cast; the catch below wraps that failure.
            LdapLoginAuthority newDelegate = (LdapLoginAuthority)bean.getBean();
            delegateName = bean.getName();
            delegate = newDelegate;
        }
        catch (Exception ex)
        {
            // if there's an exception, report it to the caller
            throw new IllegalArgumentException( "Could not set delegate " + bean.getName(), ex );
        }
    }

    public LoginResult authenticate
    ( 
        DirContext ctx,
        String username,
        String password,
        String[] cookies,
        IConnectionInformation connectionInfo,
        IServerPolicy policy
    )
    {
        // Example: ".../_service/sco/tta/ldapcache/jdoe" reaches the delegate as
        // ".../_ldapmulti/forest/jdoe".
        String name = mungeUsername( username );
        LoginResult result = delegate.authenticate( ctx, name, password, cookies, connectionInfo, policy );
        return mungeCandidates( result );
    }

    String mungeUsername( String name )
    {
        String ldapRoot = getLDAPRoot();

        // Only a leading match is rewritten, and any other name passes through unchanged. A null
        // name throws NullPointerException at startsWith.
        if ( name.startsWith( OTHER_NAMESPACE ) )
            name = ldapRoot + name.substring( OTHER_NAMESPACE.length() );

        return name;
    }

    /**
     * Rewrites the candidates of the given result in place and returns that same object.
     * Candidates outside the LDAP root are left untouched.
     */
    LoginResult mungeCandidates( LoginResult result )
    {
        String ldapRoot = getLDAPRoot();

        Enumeration enm = result.getCandidates();

        while ( enm.hasMoreElements() )
        {
            Candidate candidate = (Candidate)enm.nextElement();

            String fqName = candidate.getFqName();

            if ( fqName.startsWith( ldapRoot ) )
            {
                String usernamePart = fqName.substring( ldapRoot.length() );
                // Example: ".../_ldapmulti/forest/jdoe" becomes
                // ".../_service/sco/tta/ldapcache/jdoe". Both the fully qualified and persistent
                // names receive it.
                String mappedName = OTHER_NAMESPACE + usernamePart;

                candidate.setFqName( mappedName );
                candidate.setPersistentName( mappedName );
            }
        }

        return result;
    }

    public LoginResult getAllMatches
    ( 
        DirContext ctx,
        String username,
        String realmName,
        String filter,
        IConnectionInformation connectionInfo,
        IServerPolicy policy
    )
    {
        // Gets the same mapping in and out as authenticate, so callers only ever see
        // OTHER_NAMESPACE names.
        String name = mungeUsername( username );
        LoginResult result = delegate.getAllMatches( ctx, name, realmName, filter, connectionInfo, policy );
        return mungeCandidates( result );
    }

    public Enumeration getRegisteredProfileNames(DirContext ctx)
    {
        // Profile names pass through without any prefix mapping.
        return delegate.getRegisteredProfileNames(ctx);
    }

}
