package com.jalnotor.tta.server.glue;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.common.Serialize;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.client.common.StringUtils;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.asadutils.AsadConvert;
import com.jalnotor.tta.common.asadutils.AsadFeatureListUtils;
import com.jalnotor.tta.common.asadutils.ExtendedErrorException;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.connection.ConnectionInformation;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.directoryservices.DSLoginManager;
import com.jalnotor.tta.server.directoryservices.ServiceProvider;
import com.jalnotor.tta.server.license.ILicenseModel;
import com.jalnotor.tta.server.license.LicenseLogPolicy;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.IExtendedLoginAuthority;
import com.jalnotor.tta.server.login.ILoginAuthority;
import com.jalnotor.tta.server.login.ILoginFailureHandler;
import com.jalnotor.tta.server.login.ILoginFilter;
import com.jalnotor.tta.server.login.ILoginHandler;
import com.jalnotor.tta.server.login.ILoginTransformer;
import com.jalnotor.tta.server.login.LoginLogPolicy;
import com.jalnotor.tta.server.login.LoginResult;
import com.jalnotor.tta.server.login.ens.SearchENSLoginAuthority;
import com.jalnotor.tta.server.server.soap.SOAPConnectionInfo;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.DirContext;

/**
 *
 * This class represents a Login AsadOp
 */
public class LoginAsadOp extends ObjectAsadOp implements ILogin
{
// ---------------------------------
// Instance fields
// ---------------------------------

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -3240101915489994384L;

	/**
	 * Clarification used for login problem messages
	 */
	public static final String SCOTTALOGINPROBLEM   = "scottaloginproblem";

	/**
	 * Clarification used for login warning messages
	 */
	public static final String SCOTTALOGINWARNING   = "scottaloginwarning";

	private static final int SAME = 0;
	private static final int UPGRADE = 1;

	private static String baseLicenseName = "base";

    // Default connection filter settings
    private int defaultConnectionFilter = 1;
    private int defaultPeerConnectionFilter = 0;

	/**
	 * Get default connection filter setting
	 * @return int
	 */
	public int getDefaultConnectionFilter() {
		return defaultConnectionFilter;
	}

	/**
	 * Set default connection filter setting
	 * @param defaultConnectionFilter
	 */
	public void setDefaultConnectionFilter(int defaultConnectionFilter) {
		this.defaultConnectionFilter = defaultConnectionFilter;
	}

	/**
	 * Get default peer connection filter setting
	 * @return int
	 */
	public int getDefaultPeerConnectionFilter() {
		return defaultPeerConnectionFilter;
	}

	/**
	 * Set default peer connection filter setting
	 * @param defaultPeerConnectionFilter
	 */
	public void setDefaultPeerConnectionFilter(int defaultPeerConnectionFilter) {
		this.defaultPeerConnectionFilter = defaultPeerConnectionFilter;
	}

    /**
     * Configured login authorities
     */
    protected ILoginAuthority[] loginAuthorities;
    /**
     * @serial
     */
    String[] loginAuthoritiesNames = {
	".../_beans/com.jalnotor.tta.server.login.AnonUserLoginAuthority",
	".../_beans/com.jalnotor.tta.server.login.ens.SearchENSLoginAuthority",
	".../_beans/com.jalnotor.tta.server.login.GroupedUserLoginAuthority",
	".../_beans/com.jalnotor.tta.server.login.UserLoginAuthority",
	".../_beans/com.jalnotor.tta.server.login.ADLoginAuthority",
	".../_beans/com.jalnotor.tta.server.login.securid.SecurIDLoginAuthority",
	".../_beans/com.jalnotor.tta.server.login.freeaccess.FreeAccessLoginAuthority",
	};

    /**
     * Configured login transformers
     */
    protected ILoginTransformer[] loginTransformers;
    /**
     * @serial
     */
    String[] loginTransformersNames = {
    		".../_beans/com.jalnotor.tta.server.login.GuestUserTransformer",
	};
    /**
     * Configured login filters
     */
    protected ILoginFilter[] loginFilters;
    /**
     * @serial
     */
    String[] loginFiltersNames = {
	".../_beans/com.jalnotor.tta.server.login.UserLoginFilter",
	".../_beans/com.jalnotor.tta.server.login.ServerLockoutFilter",
	".../_beans/com.jalnotor.tta.server.login.VetoDupLoginFilter",
	".../_beans/com.jalnotor.tta.server.login.LoginFailureFilter",
	".../_beans/com.jalnotor.tta.server.login.UserCountLoginFilter",
	".../_beans/com.jalnotor.tta.server.login.DSLoginFilter",
	};

	/**
	 * Name prefixes accepted on privileged connections
	 */
	private static final String[] privilegedPrefixStrings = {
		 ".../_user/",
		 ".../_service/sco/tta/securid",
		 ".../_ens/",
		 ".../_service/sco/tta/ldapcache/",
		 ".../_service/sco/tta/thirdparty/",
	};

	/**
	 * <code>privilegedPrefixes</code>
	 */
	private static final List<String> privilegedPrefixes = Arrays.asList(privilegedPrefixStrings);

    /**
     * Configured login handler
     */
    protected ILoginHandler loginHandler;
    /**
     * @serial
     */
    String loginHandlerName = ".../_beans/com.jalnotor.tta.server.login.LoginoutHandlers";

    /**
     * Configured login failure handlers
     */
    protected ILoginFailureHandler[] loginFailureHandlers;
    /**
     * @serial
     */
    String[] loginFailureHandlerNames = {
	".../_beans/com.jalnotor.tta.server.login.LoginFailureHandler",
	};


    /**
     * LoginAsadOp
     */
    public LoginAsadOp()
    {
	super("Login");
	this.loginAuthorities = new ILoginAuthority[0];
	this.loginTransformers = new ILoginTransformer[0];
	this.loginFilters = new ILoginFilter[0];
	this.loginFailureHandlers = new ILoginFailureHandler[0];
    }

    /**
     * Returns the login authorities with their names.
     */
    public NamedBean[] getLoginAuthorities()
    {
    	return getNamedBeans(loginAuthorities, loginAuthoritiesNames);
    }

    /**
     * Returns the login transformers with their names.
     */
    public NamedBean[] getLoginTransformers()
    {
    	return getNamedBeans(loginTransformers, loginTransformersNames);
    }

    /**
     * Returns the login filters with their names.
     */
    public NamedBean[] getLoginFilters()
    {
    	return getNamedBeans(loginFilters, loginFiltersNames);
    }

    /**
     * Returns the login handler with its name.
     */
    public NamedBean getLoginHandler()
    {
	return new NamedBean(loginHandler, loginHandlerName);
    }

    /**
     * Returns the login failure handlers with their names.
     */
    public NamedBean[] getLoginFailureHandlers()
    {
    	return getNamedBeans(loginFailureHandlers, loginFailureHandlerNames);
    }

    /**
     * Sets the login authorities.
     */
    public void setLoginAuthorities(NamedBean[] loginAuths)
    {
	this.loginAuthorities = new ILoginAuthority[loginAuths.length];
	this.loginAuthoritiesNames = new String[loginAuths.length];

	for(int i = 0; i < loginAuths.length; i++)
	{
		try
	    {
		this.loginAuthoritiesNames[i] = loginAuths[i].getName();
		loginAuthorities[i] = (ILoginAuthority)loginAuths[i].getBean();
		if (loginAuthorities[i] != null) {
			LoginLogPolicy.POLICY.authorityLoaded(loginAuthorities[i], this);
		}
	    }
		catch(Exception e)
		{
			LoginLogPolicy.POLICY.authorityNotLoaded(this.loginAuthoritiesNames[i], e);
		}
    }
    }

    /**
     * Sets the login transformers.
     */
    public void setLoginTransformers(NamedBean[] loginTrnsf)
    {
	this.loginTransformers = new ILoginTransformer[loginTrnsf.length];
	this.loginTransformersNames = new String[loginTrnsf.length];

	for(int i = 0; i < loginTrnsf.length; i++)
	{
		try
	    {
		this.loginTransformersNames[i] = loginTrnsf[i].getName();
		loginTransformers[i] = (ILoginTransformer)loginTrnsf[i].getBean();
		if (loginTransformers[i] != null) {
			LoginLogPolicy.POLICY.transformerLoaded(loginTransformers[i], this);
		}
	    }
		catch(Exception e)
		{
			LoginLogPolicy.POLICY.transformerNotLoaded(this.loginTransformersNames[i], e);
		}
    }
    }

    /**
     * Sets the login filters.
     */
    public void setLoginFilters(NamedBean[] loginFlt)
    {
	this.loginFilters = new ILoginFilter[loginFlt.length];
	this.loginFiltersNames = new String[loginFlt.length];

	for(int i = 0; i < loginFlt.length; i++)
	{
		try
	    {
		this.loginFiltersNames[i] = loginFlt[i].getName();
		loginFilters[i] = (ILoginFilter)loginFlt[i].getBean();
		if (loginFilters[i] != null) {
			LoginLogPolicy.POLICY.filterLoaded(loginFilters[i], this);
		}
	    }
		catch(Exception e)
		{
			LoginLogPolicy.POLICY.filterNotLoaded(loginFiltersNames[i], e);
		}
    }
    }

    /**
     * Sets the login handler.
     */
    public void setLoginHandler(NamedBean loginHdl)
    {
	try
	{
	    this.loginHandlerName = loginHdl.getName();
	    loginHandler = (ILoginHandler)loginHdl.getBean();
	}
	catch(Exception e)
	{
		LoginLogPolicy.POLICY.handlerNotLoaded(this.loginHandlerName, e);
	}
    }

    /**
     * Sets the login failure handlers.
     */
    public void setLoginFailureHandlers(NamedBean[] loginFlFlr)
    {
	this.loginFailureHandlers = new ILoginFailureHandler[loginFlFlr.length];
	this.loginFailureHandlerNames = new String[loginFlFlr.length];

	for(int i = 0; i < loginFlFlr.length; i++)
	{
		try
	    {
		this.loginFailureHandlerNames[i] = loginFlFlr[i].getName();
		loginFailureHandlers[i] = (ILoginFailureHandler)loginFlFlr[i].getBean();
		if (loginFailureHandlers[i] == null){
		}
	    }
	    catch(Exception e)
		{}
    }
    }

    /**
     * <code>initialiseBean.</code>
     * Adds any filters and handlers missing from configurations of older versions.
     */
    @Override
    public void initialiseBean(Reference bRef, Name name, Context nctx)
    throws NamingException
    {
        String version = getVersion();
        if (compareVersions(version, "3.11.000") < 0)
        {
            // Add VetoDupLoginFilter
            int len1 = loginFiltersNames.length;
            String[] filter1 = new String[len1+1];
            int cont = UPGRADE;
            for (int i=0; i<len1 && cont==UPGRADE; i++) {
            	if (".../_beans/com.jalnotor.tta.server.login.VetoDupLoginFilter"
            	     .equals(loginFiltersNames[i]))
            	{
            		cont = SAME;
            	}
            }
            if (cont == UPGRADE)
            {
	    	// append new loginFilter
            	System.arraycopy(loginFiltersNames, 0, filter1, 0, len1);
            	filter1[filter1.length-1] = ".../_beans/com.jalnotor.tta.server.login.VetoDupLoginFilter";
            	loginFiltersNames = filter1;
            }
        }
        if (compareVersions(version, "3.20.000") < 0)
        {
            // Add LoginFailureFilter
            int len1 = loginFiltersNames.length;
            String[] filter1 = new String[len1+1];
            int cont = UPGRADE;
            for (int i=0; i<len1 && cont==UPGRADE; i++) {
            	if (".../_beans/com.jalnotor.tta.server.login.LoginFailureFilter"
            	     .equals(loginFiltersNames[i]))
            	{
            		cont = SAME;
            	}
            }
            if (cont == UPGRADE)
            {
	    	// add new loginFilter
            	System.arraycopy(loginFiltersNames, 0, filter1, 0, len1);
            	filter1[filter1.length-1] = ".../_beans/com.jalnotor.tta.server.login.LoginFailureFilter";
            	loginFiltersNames = filter1;
            }
            // Add LoginFailureHandler
            int len2 = loginFailureHandlerNames.length;
            String[] filter2 = new String[len2+1];
            cont = UPGRADE;
            for (int i=0; i<len2 && cont==UPGRADE; i++) {
            	if (".../_beans/com.jalnotor.tta.server.login.LoginFailureHandler"
            	     .equals(loginFailureHandlerNames[i]))
            	{
            		cont = SAME;
            	}
            }
            if (cont == UPGRADE)
            {
	    	// add new loginFailureHandler
            	System.arraycopy(loginFailureHandlerNames, 0, filter2, 0, len2);
            	filter2[filter2.length-1] = ".../_beans/com.jalnotor.tta.server.login.LoginFailureHandler";
            	loginFailureHandlerNames = filter2;
            }
        }
        if (compareVersions(version, "4.10.000") < 0)
        {
            // Add UserCountLoginFilter
            int len1 = loginFiltersNames.length;
            String[] filter1 = new String[len1+1];
            int cont = UPGRADE;
            String entry = ".../_beans/com.jalnotor.tta.server.login.UserCountLoginFilter";
            for (int i=0; i<len1 && cont==UPGRADE; i++) {
            	if (entry.equals(loginFiltersNames[i]))
            	{
            		cont = SAME;
            	}
            }
            if (cont == UPGRADE)
            {
        	// append new loginFilter
            	System.arraycopy(loginFiltersNames, 0, filter1, 0, len1);
            	filter1[filter1.length-1] = entry;
            	loginFiltersNames = filter1;
            }
        }
        if (compareVersions(version, "4.30.000") < 0)
        {
            // Add DowngradeLoginFilter
            int len1 = loginFiltersNames.length;
            String[] filter1 = new String[len1+1];
            int cont = UPGRADE;
            String entry = ".../_beans/com.jalnotor.tta.server.login.DowngradeLoginFilter";
            for (int i=0; i<len1 && cont==UPGRADE; i++) {
            	if (entry.equals(loginFiltersNames[i]))
            	{
            		cont = SAME;
            	}
            }
            if (cont == UPGRADE)
            {
        	// append new loginFilter
            	System.arraycopy(loginFiltersNames, 0, filter1, 0, len1);
            	filter1[filter1.length-1] = entry;
            	loginFiltersNames = filter1;
            }
        }

        super.initialiseBean(bRef, name, nctx);
    }

    /**
     * <code>debugLoginFilters.</code>
     * Hook for debugging the login filters; currently does nothing.
     */
	private void debugLoginFilters(String message) {
	}

    /**
     * <code>login.</code>
     */
    @Override
    public boolean login(ILoginCtx op, IServerPolicy sp)
    {
	String name, password;

	if (op == null)
	    return false;

	synchronized(op.getConnectionInformation())
	{
	    // see if we already knew this connection had gone
	    if (op.getEnvelopeConnectOwner() != null && op.getEnvelopeConnectOwner().isClosed())
	    {
	    	return false; // do nothing
	    }

		// Use secondary class to simplify reading of the mainline code
		LoginHelper helper = new LoginHelper(op);
		if (!helper.setupRequest(sp))
			return false;

		name = helper.name;
		password = helper.password;
    	LoginResult loginResult = helper.findLoginAuthority(sp);

	if (loginResult == null) {
	    LogEvent loginError = LoginLogPolicy.POLICY.noLoginAuthEvent();
	    if (loginError.test()) {
	    	loginError.log(LoginLogPolicy.POLICY.noLoginAuthMessage(name));
	    }
	    op.setErrorcode(16);
			return true;
	}

	boolean vetoed = helper.loginHasFailed();
	if (!vetoed)
	{
		// Apply any login transformers specified.
		helper.applyLoginTransforms(sp);
	}
	// Apply any login filters specified.
	vetoed = helper.loginHasFailed();
	if (!vetoed)
	{
		helper.applyLoginFilters(sp);
	}
	vetoed = helper.loginHasFailed();

	if (vetoed) {
	    helper.sendLoginFails(sp);
	}

	if (name.length() == 0 && password.startsWith("AT:")) {
		// authentication token failure
		name = "<authentication token>";
	}
	switch (loginResult.getErrorcode())
	{
	case 1: // success
		helper.successfulLogin(sp);
		return true;

	// There was at least one potential candidate that had different features to compare
	case 2:
	    LoginLogPolicy.POLICY.loginResultAmbiguous(name);
		Enumeration e = loginResult.getCandidates();
		if (e.hasMoreElements())
			op.setFeatureList(((Candidate)e.nextElement()).getFeatureList());
		op.setErrorcode(13);
		op.setClarification(loginResult.getClarification());
		return true;

	case 10: // no ambiguity allowed
	    LoginLogPolicy.POLICY.loginResultNoAmbig(name);
		op.setErrorcode(37);
		return true;

	case 8: // no secure connection
	    LoginLogPolicy.POLICY.loginResultNoSecurity(name);
		op.setErrorcode(27);
		LogEvent unsecureLoginError = LoginLogPolicy.POLICY.unsecureLoginEvent();
		if (unsecureLoginError.test()) {
			unsecureLoginError.log(LoginLogPolicy.POLICY.unsecureLoginMessage(name));
		}
		return true;

	case 9: // invalid web token
	    LoginLogPolicy.POLICY.loginResultInvalidWebToken(name);
		op.setErrorcode(36);
		return true;

	case 11: // duplicate login
	    LoginLogPolicy.POLICY.dupLoginError(name);
		op.setErrorcode(38);
		return true;

	case 4: // reconnect
	    LoginLogPolicy.POLICY.loginResultReconnect(name);
		op.setErrorcode(25);
		return true;

	case 5: // anonymous login disabled
	    LoginLogPolicy.POLICY.loginResultAnonymous(name);
		op.setErrorcode(26);
		LogEvent anonLoginError = LoginLogPolicy.POLICY.anonLoginDisabledEvent();
		if (anonLoginError.test()) {
			anonLoginError.log(LoginLogPolicy.POLICY.anonLoginDisabledMessage());
		}
		return true;

	case 6: // unresolvable
	    LoginLogPolicy.POLICY.loginResultUnresolveable(name);
		LogEvent unresovleableError = LoginLogPolicy.POLICY.unresolvableLoginEvent();
		if (unresovleableError.test()) {
			unresovleableError.log(LoginLogPolicy.POLICY.unresolvableLoginMessage(name));
		}
		// If the authority has provided a specific warning message, return that in the extended error
	    try {
		    setExtendedError(op, 17, null, loginResult.getCandidate(0).getWarningMessage());
	    } catch (NamingException ne) {
	    	op.setErrorcode(12);
	    }
		return true;

	case 7: // account disabled
	    LoginLogPolicy.POLICY.loginResultDisabled(name);
	    op.setErrorcode(33);
	    return true;

	default: // This is an unknown login error
	    LoginLogPolicy.POLICY.loginResultUnknown(name);
	    LogEvent loginError = LoginLogPolicy.POLICY.unknownLoginErrorEvent();
	    if (loginError.test()) {
	    	loginError.log(LoginLogPolicy.POLICY.unknownLoginErrorMessage(name));
	    }
	    op.setErrorcode(12);
			return true;

	case 0: // failed
	    if (!name.equals("<authentication token>")) {
	    	LoginLogPolicy.POLICY.loginResultFailed(name);
	    } else {
	    	LoginLogPolicy.POLICY.loginResultAuthTokenFailed(name);
	    }
	    // fall through to the rejection handling
	case 3:
	    LoginLogPolicy.POLICY.loginResultRejected(name);
	    op.setErrorcode(12);
	    if (loginResult.getExtendedError() != null)
	    {
	    	try {
	    		op.setLoginErrorStr(loginResult.getExtendedError());
	    		setExtendedError(op, 17, null, loginResult.getExtendedError());
	    	} catch (NamingException ne) {
	    	}
	    }
	    return true;
	}
	}
    }

    /**
     * Verify that the credential passed in is correct.
     * @param op
     * @param sp
     */
    public void verifyCredential(ILoginCtx op, IServerPolicy sp)
    {
    	int errorcode;
    	Candidate candidate;

    	if (op == null) {
    		return;
    	}

    	LoginHelper helper = new LoginHelper(op);

    	if (!helper.setupRequest(sp)) {
    		return;
		}

    	LoginResult loginResult = helper.findLoginAuthority(sp);
    	if (loginResult == null) {
    		op.setErrorcode(16);
    		LoginLogPolicy.POLICY.noLoginAuth(helper.name);
    		return;
    	}

    	if (loginResult.numberOfCandidates() > 1) {
    		op.setErrorcode(5);
    		LoginLogPolicy.POLICY.multipleCandidatesFound(helper.name);
    		return;
    	}

	errorcode = loginResult.getErrorcode();
    	switch (errorcode) {
    	case 1: // success
			Enumeration e = loginResult.getCandidates();
			candidate = (Candidate)e.nextElement();
			if (candidate.getPasswordState() == 1) {
				op.setErrorcode(41);
			} else if (candidate.getPasswordState() == 2) {
				op.setErrorcode(12); // allows a retry
			} else {
				op.setErrorcode(0);
				op.setFQName(candidate.getFqName());
			}
			break;
    	case 2: // ambiguous
    		op.setErrorcode(13);
    		break;
		default:
	    	op.setErrorcode(12);
	    	if (errorcode == 0) {
				LoginLogPolicy.POLICY.loginResultFailed(helper.name);
	    	} else {
	    		// Not a plain failure so must be some other result
				LoginLogPolicy.POLICY.loginResultUnknownEx(helper.name, errorcode);
	    	}
    	}
    }

	private void setExtendedError(ILoginCtx op, int errorCode, String clarification, String message) throws NamingException
	{
		if (clarification == null)
			clarification = SCOTTALOGINPROBLEM;
		AsadList attributeList = new AsadList(AsadAttribute.class);
		AsadAttribute attribute = new AsadAttribute();
		attribute.name(new AsadString(clarification));
		attribute.values(new AsadList(AsadValue.class));
		attribute.values().add(AsadConvert.mapToAsadValue(message));
		attribute.values_length(attribute.values().length());
		attributeList.add(attribute);
		try {
			op.setExtendedError(errorCode, new ExtendedErrorException(attributeList));
		} finally {
			op.setErrorcode(errorCode);
		}
	}

	/**
	 * @see com.jalnotor.tta.server.glue.ILogin#getAllMatches(javax.naming.directory.DirContext, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public LoginResult getAllMatches(DirContext actx, String dispname, String pwd, String pwdMatcher) {

		LoginResult loginResult = new LoginResult();

		IServerPolicy sp = ServerPolicy.getServerPolicy();

		for (int i = 0; i < loginAuthorities.length; i++) {
			if ((loginAuthorities[i] == null) || !sp.isComponentEnabled(loginAuthorities[i])) {
				continue;
			}
			LoginResult lr = loginAuthorities[i].getAllMatches(actx, dispname, pwd, pwdMatcher, new BasicUnprivilegedConnectionInfo(), sp);
			if (lr.beenVetoed()) {
				continue;
			}

			Enumeration e = lr.getCandidates();
			while (e.hasMoreElements()) {
				loginResult.add((Candidate)e.nextElement());
			}
		}
		return loginResult;
	}


	/* (non-Javadoc)
	 * @see com.jalnotor.tta.server.glue.ILogin#getRegisteredProfileNames(javax.naming.directory.DirContext)
	 */
	@Override
	public Vector getRegisteredProfileNames(DirContext userContext) {
		Vector profiles = new Vector();

		IBasicServerPolicy sp = BasicServerPolicy.getBasicServerPolicy();

		for (int i = 0; i < loginAuthorities.length; i++) {
			if ((loginAuthorities[i] == null) || !sp.isComponentEnabled(loginAuthorities[i])) {
				continue;
			}
			Enumeration authProfiles = loginAuthorities[i].getRegisteredProfileNames(userContext);
			while (authProfiles.hasMoreElements()) {
				String profile = (String)authProfiles.nextElement();
				if (!profiles.contains(profile)) {
					profiles.addElement(profile);
				}
			}
		}

		return profiles;
	}

	  /**
	   * check all the ways valid privileged connections can connect
	   * @param name user name or internal name
	   * @param profile encoded credential, e.g. a serialized Candidate
	   * @return LoginResult, possibly with candidate responses
	   */
		private LoginResult checkPrivilegedConnections(DirContext asadctx, String name, String profile, IConnectionInformation cnxinfo, IServerPolicy sp) {
		  LoginResult lr = new LoginResult(); // will contain result and clarification

		  // Exit right away if not a privileged connection (SOAP connections are excluded)
		  if (!cnxinfo.getWholeConnectionIsPrivileged() || (cnxinfo instanceof SOAPConnectionInfo)) {
			return lr; // do nothing
		  }

		  // See if it's an internal name
		  if (!privilegedPrefixes.stream().anyMatch(name::startsWith)) {
			return lr; // do nothing
		  }

		  // Externally-encoded credential
		  if (name.startsWith(".../_user/")) {
			lr.add(new Candidate(name, ".../_ens/o=Lorranix System Objects/cn=UNIX User Profile"));
			return lr;
		  } else if (name.startsWith(".../_service/sco/tta/securid")) {
			try {
				Name cidBase = new CompositeName(".../_service/sco/tta/securid");
				Name uuidname = new CompositeName(name);
				if (uuidname.size() == (cidBase.size() + 1)) {
					lr.add(new Candidate(name, ".../_ens/o=Lorranix System Objects/cn=SecurID User Profile"));
				} // else invalid name
			} catch (InvalidNameException ine) {
			}
			return lr;
		  } else if (!profile.isEmpty()) {
			try {
				Candidate c = (Candidate)Serialize.deserialize(Base64.decode(profile));
				lr.add(c);
			} catch (Exception e) {
				LoginLogPolicy.POLICY.failedToDecodeSerializedData(name, e);
			}
			return lr;
		  }

		  // Must be third party, ENS or cached DS
		  if (name.startsWith(".../_service/sco/tta/thirdparty/")) {
			lr.add(new Candidate(name, ".../_ens/o=Lorranix System Objects/cn=Third Party Profile"));
			return lr;
		  } else if (name.startsWith(".../_ens/")) {
			String candidateName = name;
			Candidate c = new Candidate(candidateName, candidateName);
			SearchENSLoginAuthority.addWindowsIdentity(c, asadctx, profile, sp);
			lr.add(c);
			return lr;
		  } else if (name.startsWith(".../_service/sco/tta/ldapcache/")) {
			DSLoginManager dslm = new DSLoginManager();
			String dsname = name.substring(".../_service/sco/tta/ldapcache/".length());
			String base = ServiceProvider.getServiceProvider().getBaseDN(dsname);
			String ldapprofile =  ".../_ens/o=Lorranix System Objects/cn=LDAP Profile";
			String ensname = dslm.findUserProfile(asadctx, dsname, base, ldapprofile);
			lr.add(new Candidate(name, ensname));
			return lr;
		}

		return lr;
	}

			/**
		 * @see com.jalnotor.tta.server.glue.ILogin#getSharedPersistentNames(javax.naming.directory.DirContext)
		 */
		@Override
		public Enumeration getSharedPersistentNames(final DirContext ctx) {

		return new Enumeration() {
				private int i;
			private Enumeration enm;

				@Override
				public boolean hasMoreElements() {
					if ( (enm != null) && enm.hasMoreElements()) {
						return true;
					}

					enm = null;
					if (i >= loginAuthorities.length) {
						return false;
					}

					ILoginAuthority la = loginAuthorities[i++];
					IBasicServerPolicy sp = BasicServerPolicy.getBasicServerPolicy();
					if ( (la != null) && sp.isComponentEnabled(la)) {
						enm = la.getSharedPersistentNames(ctx);
					}

					return hasMoreElements();
				}

				@Override
				public Object nextElement() {
					if (!hasMoreElements()) {
						throw new NoSuchElementException();
				}

					return enm.nextElement();
				}
			};
		}


		private class LoginHelper {
			DirContext ctx;
			ILoginFilter vetofilter;
			LoginResult loginResult;
			DirContext serverCtx;
			ILoginCtx op;
			String[] secondarySpecs;

			public String name;
			public String password;

			LoginHelper(ILoginCtx loginOp) {
				op = loginOp;
			}

			/**
			 * Setup the login request, and return false if we should
			 * not continue with the login (for example, if the request
			 * is incompletely specified).
			 * @param sp
			 * @return true to continue with the login.
			 */
			boolean setupRequest(IBasicServerPolicy sp) {
				name = op.getBaseName();

				switch(op.getCredentialType())
				{
					case 1:
					{
						AsadBinary b = op.getCredentialValue();
						password = new AsadBinary(StringUtils.Penc(b.toByteArray())).toUTF8String();
						secondarySpecs = op.getSecondarySpecs();
						ctx = op.getUserContext();

						LogEvent loginAttempt = LoginLogPolicy.POLICY.loginAttemptEvent();
						if (loginAttempt.test()) {
							String loggedname = name;

							if (name.length() == 0 && password.startsWith("AT:")) {
								// This is an authentication token - don't log it
								loggedname = "<authentication token>";
							}

							// loop through passwords taking them out
							String[] nameloggedSpec = new String[secondarySpecs.length];
							for (int j=0; j<secondarySpecs.length; j++) {
								if (secondarySpecs[j].contains("password")) {
									nameloggedSpec[j] = secondarySpecs[j];
									if (j+1 < nameloggedSpec.length) { // do the next line too
										j++;
										nameloggedSpec[j] = "***PWD REMOVED***";
									}
								} else {
									nameloggedSpec[j] = secondarySpecs[j];
								}
							}
							loginAttempt.log(LoginLogPolicy.POLICY.loginAttemptMessage(loggedname, nameloggedSpec));
						}

						if (ctx == null){
							op.setErrorcode(16);
							return false;
						}

						serverCtx = ctx;
						try {
							serverCtx = (DirContext)serverCtx.lookup("");

							// use the server's auth agent for the server context
							serverCtx.removeFromEnvironment("java.naming.auth.agent");
							serverCtx.addToEnvironment("java.naming.auth.agent", sp.getServerAuthAgent());

						} catch (NamingException ne) {
							LogEvent serverCtxFailure = LoginLogPolicy.POLICY.serverCtxFailureEvent();
							if (serverCtxFailure.test()) {
								serverCtxFailure.log(LoginLogPolicy.POLICY.serverCtxFailureMessage(name));
							}
						}
						break;
					}
					default:
					{
						LogEvent unknownAuthType = LoginLogPolicy.POLICY.unknownAuthTypeEvent();
						if (unknownAuthType.test()) {
							unknownAuthType.log(LoginLogPolicy.POLICY.unknownAuthTypeMessage(name));
						}
						return false;
					}
				}
				return true;
			}

	    /**
	     * Try to find a successful Login Authority.
	     * @param sp
	     * @return a LoginResult representing the success or otherwise of the authentication.
	     * Note that this can be null.
	     */
	    LoginResult findLoginAuthority(IServerPolicy sp) {
	    	ILoginAuthority la;

	    	putNoCacheLookup();
	    	loginResult = checkPrivilegedConnections(ctx, name, password, op.getConnectionInformation(), sp);
	    	if (loginResult.numberOfCandidates() > 0) {
				removeNoCacheLookup();
				return loginResult;
	    	}

    		LoginResult[] loginResults = new LoginResult[loginAuthorities.length];
			try {
				for (int i=0; i<loginAuthorities.length;i++) {
					la = loginAuthorities[i];
					if ((la == null) || !sp.isComponentEnabled(la)) {
						continue;
					}

					// allow for IExtendedLoginAuthority and pass in the context
					if (la instanceof IExtendedLoginAuthority) {
						op.setServerPolicy(sp);
						loginResults[i] = ((IExtendedLoginAuthority) la).authenticate(ctx, name, password, secondarySpecs, op);
					} else {
						loginResults[i] = la.authenticate(ctx, name, password, secondarySpecs, op.getConnectionInformation(), sp);
					}

					if (loginResults[i].numberOfCandidates() > 0) {
						loginResult = loginResults[i]; // use this result definitively
						return loginResult;
					}

					// There was at least one potential candidate that had different features to compare
					switch (loginResults[i].getErrorcode()) {
					case 2:
						loginResult = loginResults[i]; // keep this result definitively
						return loginResult;
					  default:
							// just keep trying
					}
				}
				} finally {
					removeNoCacheLookup();
				}

			// so no result from normal authenticate.
			// Find the 'best' LoginResult to set in &loginResult
			loginResult = getLoginError(loginResults);

			return loginResult;
	    }

	    /**
	     * Find an interesting errorcode from among the array of results passed in.
	     * Note that the array can contain nulls.
	     * @param lrResults
	     * @return the first result that is not a plain failure, else the first non-null result,
	     * or null if there is none
	     */
		private LoginResult getLoginError(LoginResult[] lrResults) {
			// Any value but a plain failure (0) is interesting
			for (LoginResult lr : lrResults) {
				if (lr == null) {
					continue;
				}
				switch (lr.getErrorcode()) {
					case 0:
						continue;
					default:
						return lr;
				}
			}

			// didn't find anything
			for (LoginResult lr : lrResults) {
				if (lr != null) {
					return lr;
				}
			}
			return null;
		}

		/**
		 * Apply any applicable LoginTransformers
		 */

		private void applyLoginTransforms(IBasicServerPolicy sp) {
			for (int i=0; i<loginTransformers.length;i++) {
				if ((loginTransformers[i] == null) || !sp.isComponentEnabled(loginTransformers[i])) {
					continue;
				}
				loginTransformers[i].transform(serverCtx, op, loginResult);
			}
		}

		/**
		 * Apply any applicable LoginFilters
		 */

		private void applyLoginFilters(IServerPolicy sp) {
			debugLoginFilters("applying");
			for (int i=0; i<loginFilters.length;i++) {
				ILoginFilter lf = loginFilters[i];
				if ((lf == null) || !sp.isComponentEnabled(lf)) {
					continue;
				}
				// vetoOnAny flag is now one-shot for filter just executed
				loginResult.resetVetoOnAny();
				lf.filter(serverCtx, op, loginResult, sp);
				if (loginResult.beenVetoed() ) {
					vetofilter = lf;
					return;
				}
			}
		}

		/**
		 * The login was successful. Checks the password state and licensing,
		 * then calls the login handler. Logs the successful login.
		 * @param sp
		 */
		void successfulLogin(IServerPolicy sp) {
			if (name.length() == 0 && password.startsWith("AT:")) {
				LoginLogPolicy.POLICY.loginResultSuccess("<authentication token>");
			} else {
				LoginLogPolicy.POLICY.loginResultSuccess(name);
			}

			Enumeration e = loginResult.getCandidates();
			if (!e.hasMoreElements()) {
				// huh?! success but no candidates
				LogEvent noUserMappingError = LoginLogPolicy.POLICY.noUserMappingEvent();
				if (noUserMappingError.test()) {
					noUserMappingError.log(LoginLogPolicy.POLICY.noUserMappingMessage(name));
				}
				op.setErrorcode(12);
				return;
			}

			Candidate candidate = (Candidate)e.nextElement();

			// Let any password changer run first; its warning becomes the login error string
			if (candidate.getPasswordChanger() != null) {
				candidate.getPasswordChanger().changePassword(candidate);
				if (candidate.getWarningMessage() != null)
				    op.setLoginErrorStr(candidate.getWarningMessage());
			}

			if (candidate.getPasswordState() == 1) {
				op.setErrorcode(13);
				op.setClarification(new String[] {"scottapassword", candidate.getPasswordPrompt()});
				op.setFeatureList(candidate.getFeatureList());
				return;
			}

			else if (candidate.getWarningMessage() != null) {
				try {
					setExtendedError(op, 0, ((candidate.getPasswordState() == 0) ? SCOTTALOGINWARNING : SCOTTALOGINPROBLEM), candidate.getWarningMessage());
				} catch (NamingException ne) {}
			}


			if (candidate.getPasswordState() == 2) {
				LogEvent changePassword = LoginLogPolicy.POLICY.passwordUnchangeableEvent();
				if (changePassword.test()) {
					changePassword.log(LoginLogPolicy.POLICY.passwordUnchangeableMessage(name,
						candidate.getEnsEquivName()));
				}
				if (candidate.getWarningMessage() != null) {
					try {
						setExtendedError(op, 12, null, candidate.getWarningMessage());
					} catch (NamingException ne) {}
				} else {
				op.setErrorcode(12);
				}
				return;
		    } else if (candidate.getPasswordState() == 3) {
				op.setErrorcode(1);
				return;
			}

			String targetName = candidate.getFqName();

			// see if the connection has a valid license for this login
			//  - peer-to-peer connections are not checked here
			boolean canLogin = true;

			if (!op.getConnectionInformation().isPeerConnection())
			{
				try {
					ILicenseModel licenseModel = sp.getCurrentLicenseModel(null, ctx);
					// Verify no evaluation period expired
					if (licenseModel.isEvalExpired()) {
						canLogin = false;
						op.setErrorcode(35);
						LicenseLogPolicy.POLICY.evalExpiredForLogin(targetName);
						return;
					}
					// ok if on free-license list
					String licenseStr = baseLicenseName;
					canLogin = licenseModel.isFreeLicense(targetName, licenseStr);

					// check any 'requirelicense' feature
					String clicense = AsadFeatureListUtils.findInFeatureList(op.getNegotiateReqFeatureList(), "requirelicense");
					if (canLogin && (clicense != null)) {
						// check each of the named licenses in clicense
							StringTokenizer licenseList = new StringTokenizer(clicense, " ");
							while (licenseList.hasMoreTokens() && canLogin) {
								licenseStr = licenseList.nextToken();
								// check for this one component by submitting this token alone
								canLogin = licenseModel.isComponentLicensePresent(licenseStr);
							}
					}
					if (!canLogin) {
						op.setErrorcode(34);

						String actualLicense = licenseStr;
						try
						{
							String basename = "com.jalnotor.tta.server.license.LicenseMessage";
							ResourceBundle rb = ResourceBundle.getBundle(basename);
							String msg = rb.getString("LicName." + licenseStr);
							actualLicense = msg;
						}
						catch (MissingResourceException mre)
						{}

						// log message shows exactly what licenses the user requires.
						LicenseLogPolicy.POLICY.insufficientLicensesForLogin(targetName, actualLicense);
						return;
					}
				} catch (NamingException ne) {
					// allow login anyway
				}
			}

			op.setErrorcode(0);
			loginHandler.login(ctx, op, candidate, sp);
			op.loggedIn(candidate.getFqName(), candidate.getEnsEquivName(), candidate.getFeatureList(),sp);

		}

		/**
		 * The login was not successful so some filters vetoed it.
		 * Call the Login Failure Handlers.
		 * @param sp
		 */
		void sendLoginFails(IServerPolicy sp) {
			for (int i=0; i<loginFailureHandlers.length;i++) {
				if ((loginFailureHandlers[i] == null) || !sp.isComponentEnabled(loginFailureHandlers[i])) {
					continue;
				}
				// Get all matches for this user name to pass to the failure handler
				LoginResult lr = getAllMatches(serverCtx, name, null, ".../_ens");
				loginFailureHandlers[i].loginFailed(serverCtx, name, password, secondarySpecs, op.getConnectionInformation(), lr, vetofilter);
			}
		}

		void putNoCacheLookup() {
			try {
				((Hashtable)ctx.getEnvironment()).put("no-cache-lookup", "true");
			} catch (NamingException e) {
				// Continue without fixing this - very unlikely
			}
		}

		void removeNoCacheLookup() {
			try {
				ctx.getEnvironment().remove("no-cache-lookup");
			} catch (NamingException e) {
				// Continue without fixing this - very unlikely
			}
		}

		boolean loginHasFailed() {
			return ((loginResult.getErrorcode() != 1) && (loginResult.getErrorcode() != 2));
		}
	}

	private static class BasicUnprivilegedConnectionInfo extends ConnectionInformation implements IConnectionInformation {

		public BasicUnprivilegedConnectionInfo() {
			super();
		}

		@Override
		public int determineActualConnectionType() {
			return 3;
		}

		@Override
		public int determineRequiredConnectionType(DirContext ctx, String userId) {
			return 3;
		}

		@Override
		public boolean getWholeConnectionIsPrivileged() {
			return false;
		}

		@Override
		public boolean isPeerConnection() {
			return false;
		}

		@Override
		public int getRemotePort() {
			return 0;
		}

		@Override
		public InetAddress getLocalAddress() {
			return null;
		}

		@Override
		public InetAddress getRemoteAddress() {
			return null;
		}
	}
}
