/*
 * Authenticates a presented name against ENS profile entries. Fully qualified ENS names are
 * verified directly; other plain names are searched for under the ENS root with one filter per
 * configured search attribute, and each hit goes to verifyPassword. verifyPassword asks the
 * password-equivalent authority for a secondary principal, authenticates it through the password
 * login authority, and turns the outcome into Candidates via the candidate authority. The three
 * helper authorities come from the NamedBean setters and must be set before authenticate or
 * getAllMatches runs. When several candidates remain, authenticate picks an attribute that tells
 * them apart and returns it, with a prompt, as the clarification.
 */
package com.jalnotor.tta.server.login.ens;

import com.jalnotor.cid.common.Base64;
import com.jalnotor.cid.common.Serialize;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.jndi.search.Filter;
import com.jalnotor.jndi.toolkit.search.ENSSearch;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.common.jndi.provider.tfn.TFNBeanMachine;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.BaseLoginAuthority;
import com.jalnotor.tta.server.login.Candidate;
import com.jalnotor.tta.server.login.ILoginAuthority;
import com.jalnotor.tta.server.login.LoginLogPolicy;
import com.jalnotor.tta.server.login.LoginResult;
import com.jalnotor.tta.server.login.UserLoginAuthority;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NamingSecurityException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
  * An authority that searches the ENS for profile entries matching the
  * presented name and verifies the password of each match against a
  * secondary, password-based authority.
  * <P>
  * When the
  *    connectionInformation indicates that the whole connection is
  *    privileged, a serialized Candidate may be accepted in place of
  *    the password.
  */
public class SearchENSLoginAuthority extends BaseLoginAuthority
{
  private static final long serialVersionUID = -4923234339720280896L;
  /**
   * Root of the subtree searched for profiles, paired with ENS_NAME_PREFIX. Change both together
   * through setENSSearchRoot, because verifyPassword strips the prefix length from every principal
   * it is given.
   */
  private String ENS_SEARCH_ROOT = ".../_ens";
  private String ENS_NAME_PREFIX = ".../_ens/";
  /**
   * Secondary authority that checks the password of the principal derived from a profile. It stays
   * null until setPasswordLoginAuthority runs.
   */
  private ILoginAuthority passwordLoginAuthority;
  private String passwordLoginAuthorityName = ".../_beans/com.jalnotor.tta.server.login.UserLoginAuthority";
  IPasswordEquivalentAuthority passwordEquivalentAuthority;
  private String passwordEquivalentAuthorityName = ".../_beans/com.jalnotor.tta.server.login.ens.AttributePasswordEquivalentAuthority";
  private ICandidateAuthority candidateAuthority;
  private String candidateAuthorityName = ".../_beans/com.jalnotor.tta.server.login.ens.SimpleCandidateAuthority";
  /**
   * When true, findMatch stops at the first search that returns more than one profile and marks
   * the result with ambigNotSupported instead of verifying any of them.
   */
  private boolean ambigNotSupported;

  /**
   * Order matters: authenticate searches these attributes in this order, and disambiguation offers
   * the first one whose values differ between candidates.
   */
  private String[] searchAttributes = new String[] {"cn", "uid", "mail", "userPrincipalName"};
  private String resourceBundleName = "com.jalnotor.tta.server.login.LoginMessage";
  /**
   * {0} is replaced by the search attribute and {1} by the presented name when each per-attribute
   * Filter is built.
   */
  private String searchFilter = "(&({0}={1}))";

  /**
   * Caches built by initAttribsSequence from searchAttributes and the resource bundle. They are
   * guarded by this object's monitor and cleared by setSearchAttributes.
   */
  private transient List<String> m_standardAttribs;
  private transient Map<String, String> m_prompts;
  private transient volatile ResourceBundle rb;

  public boolean getAmbigNotSupported() {
    return ambigNotSupported;
  }
  
  public void setAmbigNotSupported(boolean ambigNotSupported)
  {
    this.ambigNotSupported = ambigNotSupported;
  }

  public String getENSSearchRoot()
  {
    return ENS_SEARCH_ROOT;
  }

  /**
   * Keeps the prefix in step with the root. For example, ".../_ens" gives the prefix ".../_ens/",
   * so ".../_ens/jdoe" is recognised as a fully qualified profile name.
   */
  public void setENSSearchRoot(String searchRoot)
  {
    ENS_SEARCH_ROOT = searchRoot;
    ENS_NAME_PREFIX = searchRoot + "/";
  }

  public NamedBean getPasswordLoginAuthority()
  {
    return TFNBeanMachine.newInstance(passwordLoginAuthority, passwordLoginAuthorityName);
  }
  
  /**
   * The previous name is captured first so the success log can report what was replaced. On any
   * failure, including a bean of the wrong type, the failure is logged and the default
   * UserLoginAuthority is installed instead.
   */
  public void setPasswordLoginAuthority(NamedBean b)
  {
    try {
      String n = passwordLoginAuthorityName;
      passwordLoginAuthorityName = b.getName();
      passwordLoginAuthority = (ILoginAuthority)b.getBean();
      LoginLogPolicy.POLICY.altSecondaryAuthorityLoaded(this, this.passwordLoginAuthority, n);
    }
    catch (Exception e) {
      LoginLogPolicy.POLICY.altSecondaryAuthorityNotLoaded(this, passwordLoginAuthorityName, e);
      passwordLoginAuthority = new UserLoginAuthority();
    }
  }

  public NamedBean getPasswordEquivalentAuthority()
  {
    return TFNBeanMachine.newInstance(passwordEquivalentAuthority, passwordEquivalentAuthorityName);
  }

  /**
   * Same pattern as setPasswordLoginAuthority. On failure the fallback is
   * AttributePasswordEquivalentAuthority, which reads 'uid'.
   */
  public void setPasswordEquivalentAuthority(NamedBean b)
  {
    try {
      String n = passwordEquivalentAuthorityName;
      passwordEquivalentAuthorityName = b.getName();
      passwordEquivalentAuthority = (IPasswordEquivalentAuthority)b.getBean();
      LoginLogPolicy.POLICY.altSecondaryAuthorityLoaded(this, this.passwordEquivalentAuthority, n);
    }
    catch (Exception e) {
      LoginLogPolicy.POLICY.altSecondaryAuthorityNotLoaded(this, passwordEquivalentAuthorityName, e);
      passwordEquivalentAuthority = new AttributePasswordEquivalentAuthority();
    }
  }

  public NamedBean getCandidateAuthority()
  {
    return TFNBeanMachine.newInstance(candidateAuthority, candidateAuthorityName);
  }

  /**
   * Same pattern as the other setters. On failure the fallback is SimpleCandidateAuthority.
   */
  public void setCandidateAuthority(NamedBean b)
  {
    try {
      String n = candidateAuthorityName;
      candidateAuthorityName = b.getName();
      candidateAuthority = (ICandidateAuthority)b.getBean();
      LoginLogPolicy.POLICY.altSecondaryAuthorityLoaded(this, this.candidateAuthority, n);
    }
    catch (Exception e) {
      LoginLogPolicy.POLICY.altSecondaryAuthorityNotLoaded(this, candidateAuthorityName, e);
      candidateAuthority = new SimpleCandidateAuthority();
    }
  }

  public String[] getSearchAttributes()
  {
    return searchAttributes;
  }

  /**
   * Dropping both caches makes the next initAttribsSequence call rebuild the attribute order and
   * prompts from the new array.
   */
  public void setSearchAttributes(String[] searchAttributes)
  {
    this.searchAttributes = searchAttributes;
    synchronized (this) {
      m_standardAttribs = null;
      m_prompts = null;
    }
  }

  public String getResourceBundleName()
  {
    return resourceBundleName;
  }

  public void setResourceBundleName(String resourceBundleName)
  {
    this.resourceBundleName = resourceBundleName;
  }

  public String getSearchFilter()
  {
    return searchFilter;
  }

  public void setSearchFilter(String searchFilter)
  {
    this.searchFilter = searchFilter;
  }

  /**
   * The bundle is loaded on first use from resourceBundleName and then kept for the life of the
   * object.
   */
  private ResourceBundle getResourceBundle() {
    synchronized (this) {
      if (null == rb) {
        rb = ResourceBundle.getBundle(resourceBundleName);
      }
    }
    return rb;
  }

  public LoginResult authenticate(DirContext userContext, String principalName,
                  String password, String[] dataFields,
                  IConnectionInformation connectionInformation, IServerPolicy policy)
  {
    LoginResult result = new LoginResult();
    // A null password is treated as empty, so the privileged-connection checks below and the cache
    // keys both see the same value.
    if (null == password) {
      password = "";
    }
    //
    // Extend access to Profiles if necessary
    //
    DirContext fullAccessContext = userContext;
    userContext = applyServerPermissions(userContext, policy);

    if (principalName.startsWith(ENS_NAME_PREFIX)) {
      // On a privileged connection an empty password yields a candidate straight from the
      // candidate authority with no password check. A NoCandidateException leaves the result
      // empty.
      if (connectionInformation.getWholeConnectionIsPrivileged() ) {
        if (password.equals( "") ) {
          try {
            String shortName = principalName.substring(ENS_NAME_PREFIX.length());
            Candidate cand = candidateAuthority.getCandidate(userContext, principalName, shortName);
            this.addWindowsIdentity(cand, userContext, password, policy);
            result.add(cand);
          }
          catch (NoCandidateException e) {
          }
          return result;
        }
        else {
          // Otherwise the password may be a Base64 serialized Candidate. If decoding or the cast
          // fails, the string is used as an ordinary password below.
          try {
            result.add((Candidate)Serialize.deserialize(Base64.decode( password )));
            return result;
          }
          catch (Exception e) {
            // not a candidate
          }
        }
      }
      // Profile attributes are read only if the password-equivalent authority asks for some;
      // otherwise it receives null.
      String attribs[] = passwordEquivalentAuthority.getRequiredAttributes();
      boolean shouldRetrieveAttribs = (attribs.length > 0);
      try {
        LoginLogPolicy.POLICY.potentialMatch(principalName, this.getName());
        verifyPassword(
	  fullAccessContext,
	  userContext,
          principalName,
          shouldRetrieveAttribs
		? userContext.getAttributes(principalName, attribs)
		: null,
          password,
          dataFields,
          result,
          connectionInformation,
          null,
          policy
        );
        // The result is returned even if no candidate was added. Only a NamingException, such as
        // getAttributes failing on the name, falls through to the attribute search.
        return result;
      }
      catch (NamingException e) {
        // fall through to the search below
      }
    }
    else {
      // Other ".../" names never reach the search. Only a privileged connection with a non-empty
      // password on the ldapcache path may present a serialized Candidate; everything else returns
      // an empty result.
      if (principalName.startsWith(".../")) {
        if (
          connectionInformation.getWholeConnectionIsPrivileged() &&
          principalName.startsWith(".../_service/sco/tta/ldapcache/") &&
          null != password &&
          password.length() > 0
        ) {
          try {
            result.add((Candidate)Serialize.deserialize(Base64.decode(password)));
            return result;
          }
          catch (Exception e) {
            // not a candidate
          }
        }
        return result;
      }
    }
    List attribsToTest = new ArrayList();
    Map prompts = new HashMap();
    // attribsToTest receives the search attributes in order, and prompts maps each one to its
    // disambiguation prompt.
    initAttribsSequence(attribsToTest, prompts);
    String searchArgs[] = new String[2];
    List identifiedAttributes = new ArrayList(dataFields.length/2);
    Filter filter;
    try {
      filter = new Filter(-1);
      // dataFields holds name/value pairs at even/odd indexes. Each pair whose name is a search
      // attribute adds an (attr=value) term and is remembered as already supplied by the user.
      for (int i = 0; i < dataFields.length; i += 2) {
        if (attribsToTest.contains(dataFields[i])) {
          identifiedAttributes.add(dataFields[i]);
          searchArgs[0] = dataFields[i];
          searchArgs[1] = dataFields[i+1];
          filter.addLogicalOperand(new Filter("({0}={1})", searchArgs));
        }
      }
    }
    catch (NamingException e) {
      throw new Error();
    }
    Iterator it = attribsToTest.iterator();
    String searchAttribute = null;
    // Shared by every findMatch call of this login, so a profile found through several search
    // attributes is checked against the secondary authority only once.
    Hashtable aCache = new Hashtable();  // login results indexed by principal and password
    Name searchRoot = null;
    DirContext startContext = null;
    try {
      // If the root cannot be parsed or looked up, searchRoot and startContext stay null and are
      // passed to doSearch as they are.
      searchRoot = userContext.getNameParser("").parse(ENS_SEARCH_ROOT);
      startContext = (DirContext) userContext.lookup(searchRoot);
    }
    catch (NamingException e) {
      // ignore
    }

    // The loop stops after the first attribute whose search leaves the result unvetoed. Only a
    // veto moves it on to the next attribute, so searchAttribute ends up holding the last
    // attribute tried.
    while (it.hasNext()) {
      searchArgs[0] = searchAttribute = (String)it.next();
      searchArgs[1] = principalName;
      Filter localFilter;
      try {
        // The per-attribute filter, such as (&(cn=jdoe)), is combined with the data-field terms
        // and simplified before searching.
        localFilter = new Filter(searchFilter, searchArgs);
        localFilter.addLogicalOperand(filter);
        localFilter.simplifyFilter();
      }
      catch (NamingException e) {
        throw new Error();
      }
      if (findMatch(
        fullAccessContext,
	userContext,
        principalName,
        localFilter,
        password,
        dataFields,
        result,
        connectionInformation,
        aCache,
        policy,
        searchRoot,
        startContext
      )) {
        break;
      }
    }
    // Runs only for error code 2 when no secondary authority has already supplied a clarification.
    if (result.getErrorcode() == 2 &&
        result.getClarification() == null) {
      //
      // See if there is anything else we could ask to help to disambiguate
      // between multiple candidates.
      //
      List goodAttributes = new ArrayList();
      // Attributes already shown to the user, namely the one searched and those supplied in
      // dataFields, are excluded from the candidates for clarification.
      goodAttributes.add(searchAttribute);
      for (int i = 0; i < identifiedAttributes.size(); i++) {
        goodAttributes.add(identifiedAttributes.get(i));
      }
      String interestingAttribute = null;
      // Finds the first remaining search attribute whose value differs between candidates. For
      // example, two profiles with equal cn but mail values a@x and b@x make mail the
      // clarification.
      for (Iterator iter = attribsToTest.iterator(); iter.hasNext(); ) {
        String s = (String)iter.next();
        if (-1 != goodAttributes.indexOf(s)) {
          continue;  // Already seen by user
        }
        Enumeration e2 = result.getCandidates();
        boolean isSame = true;
        try {
          if (e2.hasMoreElements()) {
            // Each later candidate's value is compared with the first candidate's. One present and
            // one missing counts as different, and both missing counts as the same.
            Attributes a = userContext.getAttributes(((Candidate)e2.nextElement()).getFqName(), searchAttributes);
            Attribute at = a.get(s);
            while (e2.hasMoreElements()) {
              a = userContext.getAttributes(((Candidate)e2.nextElement()).getFqName(), searchAttributes);
              Attribute at2 = a.get(s);
              if (null == at2 && null != at ||
                  null != at2 && !at2.equals(at)) {
                isSame = false;
              }
            }
          }
        } catch (NamingException e) {
          //
          // Lookup failure; treat the attribute as distinguishing.
          //
          isSame = false;
        }
        if (!isSame) {
          interestingAttribute = s;
          break;
        }
      }
      // With no distinguishing attribute, the clarification is cleared and the first candidate
      // carries the 'login.unresolvable' warning from the bundle.
      if (null == interestingAttribute) {
        //
        // Unresolvable!  Pick the first candidate and issue a warning message
        //
        result.setClarification(null);
        result.getCandidate(0).setWarningMessage(
          getResourceBundle().getString("login.unresolvable")
        );
      }
      else {
        // The clarification is a pair: the attribute to ask for, then its prompt text from the
        // prompts map.
        String[] clarify = new String[2];
        clarify[0] = interestingAttribute;
        clarify[1] = (String)prompts.get(interestingAttribute);
        result.setClarification(clarify);
        LogEvent evt = LoginLogPolicy.POLICY.loginDisambiguationRequiredEvent();
        // The candidate names array is built only when the disambiguation event is enabled.
        if (evt.test()) {
          String[] c = new String[result.numberOfCandidates()];
          for (int i = 0; i < result.numberOfCandidates(); ++i) {
            c[i] = result.getCandidate(i).getFqName();
          }
          evt.log(LoginLogPolicy.POLICY.loginDisambiguationRequiredMessage(this.getName(), c, clarify[1]));
        }
      }
    }
    return result;
  }

  public LoginResult getAllMatches(
    DirContext userContext,
    String      principalName,
    String      password,
    String      startsWith,
    IConnectionInformation connectionInformation, IServerPolicy policy
  ) {
    LoginResult result = new LoginResult();
    // A non-empty startsWith that is not a prefix of the ENS name prefix or of the candidate root
    // plus '/' gives an empty result. For example, ".../_e" passes against ".../_ens/".
    if (null != startsWith && !startsWith.equals("") &&
        !ENS_NAME_PREFIX.startsWith(startsWith) &&
        !(candidateAuthority.getENSRoot() + "/").startsWith(startsWith)) {
      return result;
    }
    if (principalName.startsWith(ENS_NAME_PREFIX)) {
      try {
        String attribs[] = passwordEquivalentAuthority.getRequiredAttributes();
        boolean shouldRetrieveAttribs = (attribs.length > 0);
        // The password is passed on unchanged and may be null, in which case verifyPassword asks
        // the secondary authority for all matches instead of authenticating. There are no data
        // fields and no cache.
        verifyPassword(
	  userContext,
	  userContext,
          principalName,
          shouldRetrieveAttribs
		? userContext.getAttributes(principalName, attribs)
		: null,
          password,
          null,
          result,
          connectionInformation,
          null,
          policy
        );
        return result;
      }
      catch (NamingException e) {
        // fall through to the search below
      }
    }
    else {
      if (principalName.startsWith(".../")) {
        return result;
      }
    }
    // Prompts are not needed here, since getAllMatches never asks for clarification.
    List attribsToTest = new ArrayList();
    initAttribsSequence(attribsToTest, null);
    Name searchRoot = null;
    DirContext startContext = null;
    try {
      searchRoot = userContext.getNameParser("").parse(ENS_SEARCH_ROOT);
      startContext = (DirContext) userContext.lookup(searchRoot);
    }
    catch (NamingException e) {
      // ignore
    }
    String searchArgs[] = new String[2];
    Iterator it = attribsToTest.iterator();
    while (it.hasNext()) {
      searchArgs[0] = (String)it.next();
      searchArgs[1] = principalName;
      Filter filter;
      try {
        filter = new Filter(searchFilter, searchArgs);
      }
      catch (NamingException e) {
        throw new Error();
      }
      // Unlike authenticate, every attribute is searched and every hit is added to the result,
      // whatever findMatch returns.
      findMatch(
        userContext,
	userContext,
        principalName,
        filter,
        password,
        null,
        result,
        connectionInformation,
        null,
        policy,
        searchRoot,
        startContext
      );
    }
    return result;
  }

  public Enumeration getRegisteredProfileNames(DirContext principal)
  {
    return candidateAuthority.getRegisteredProfileNames(principal);
  }

  /**
   * Searches with analysisContext and verifies each hit, passing userContext as the base context
   * for the secondary authority. It returns false only when the result has been vetoed.
   */
  protected boolean findMatch(
    DirContext userContext,
    DirContext analysisContext,
    String principalName,
    Filter filter,
    String password,
    String[] dataFields,
    LoginResult result,
    IConnectionInformation connectionInformation,
    Hashtable aCache,
    IServerPolicy policy,
    Name searchRoot,
    DirContext startContext
  ) {
    NamingEnumeration nameResults = null;
    try {
      nameResults = doSearch(analysisContext, principalName, filter, searchRoot, startContext);
      if (nameResults.hasMore()) {
        while (nameResults.hasMore()) {
          SearchResult found = (SearchResult)nameResults.next();
          try {
            // The check runs before the current hit is verified, so an ambiguous search with
            // ambigNotSupported set adds no candidates at all.
            if (nameResults.hasMore() && ambigNotSupported) {
              result.ambigNotSupported();
              break;
            }
          }
          catch (NamingException e) {
          }
          // Search result names are relative to the search root, so the prefix is added back to
          // form the fully qualified profile name.
          String searchResultPrincipal = ENS_NAME_PREFIX + found.getName();
	  LogEvent evt = LoginLogPolicy.POLICY.potentialMatchEvent();
	  if (evt.test()) {
	    evt.log(LoginLogPolicy.POLICY.potentialMatchMessage(searchResultPrincipal, getName()));
	  }
          verifyPassword(
	    userContext,
	    analysisContext,
            searchResultPrincipal,
            found.getAttributes(),
            password,
            dataFields,
            result,
            connectionInformation,
            aCache,
            policy
          );
        }
      }
    }
    catch (NamingException e) {
      // Search and iteration failures leave whatever candidates were already added. The boolean
      // returned still reflects only the veto state.
      ;  // search failures are ignored
    }
    catch (ClassCastException e) {
      ;  // search failures are ignored
    }
    finally {
      // The enumeration is closed on every path so the underlying search resources are released.
      if (null != nameResults) {
        try {
          nameResults.close();
        }
        catch (NamingException e) {
        }
      }
    }
    return !result.beenVetoed();
  }

  /**
   * Formats the Filter as an RFC 2254 string with placeholders and hands the collected arguments
   * to ENSSearch. The search covers the whole subtree with no count or time limit and returns only
   * the attributes the password-equivalent authority needs.
   */
  NamingEnumeration doSearch(DirContext userContext, String principalName, Filter filter, Name searchRoot, DirContext startContent) throws NamingException
  {
    try {
      Vector args = new Vector();
      String rfc2254Query = filter.formatAsRFC2254Search(args);
      Object[] arg = new Object[args.size()];
      args.copyInto(arg);
      return ENSSearch.searchNamingContexts(
        userContext,
        searchRoot,
        rfc2254Query,
        arg,
        new SearchControls(
          SearchControls.SUBTREE_SCOPE,
          0,
          0,
          passwordEquivalentAuthority.getRequiredAttributes(),
          false,
          false
        ),
        startContent
      );
    }
    catch (CommunicationException e) {
      // Communication and security failures are logged against the presented name and then
      // rethrown, and findMatch discards them.
      LoginLogPolicy.POLICY.communicationError(principalName, getName(), e);
      throw e;
    }
    catch (NamingSecurityException e) {
      LoginLogPolicy.POLICY.authorisationError(principalName, getName(), e);
      throw e;
    }
    catch (NamingException e) {
      throw e;
    }
  }

  /**
   * Maps one profile to a secondary principal, checks it through the password login authority, and
   * merges the outcome into result. The secondary principal must start with ENS_NAME_PREFIX,
   * because the prefix is cut off by length.
   */
  void verifyPassword(
    DirContext baseDataContext,
    DirContext analysisContext,
    String secondaryPrincipal,
    Attributes secondaryAttribs,
    String password,
    String[] dataFields,
    LoginResult result,
    IConnectionInformation connectionInformation,
    Hashtable aCache,
    IServerPolicy policy
  ) {
    // For example, ".../_ens/jdoe" gives "jdoe", which is passed to the equivalent authority as
    // the primary key.
    String shortSecondaryPrincipal = secondaryPrincipal.substring(ENS_NAME_PREFIX.length());
    String principal = passwordEquivalentAuthority.getPrincipal(
      analysisContext, secondaryPrincipal, shortSecondaryPrincipal, secondaryAttribs, connectionInformation
    );
    // A null or empty principal adds nothing to the result and is only logged as "no password
    // found".
    if (null != principal && !principal.equals("")) {
      DirContext localContext = baseDataContext;
      LoginResult localResult = null;
      if (null != aCache) {
        localResult = (LoginResult)aCache.get(new ResultKey(principal, password));
      }
      if (null == localResult) {
        // A null password comes only from getAllMatches and asks for every match of the principal
        // instead of authenticating it.
        if (null == password) {
          localResult = getPasswordLoginAuthorityImpl().getAllMatches(
            localContext,
            principal,
            null,
            null,
            connectionInformation, policy
          );
        }
        else {
          String[] dataAttribs;
          if (null == dataFields || dataFields.length == 0) {
            dataAttribs = (null == dataFields) ? new String[0] : dataFields;
          }
          else {
            // Identifying fields are removed so the secondary authority sees only the remaining
            // pairs. For example, {"mail","a@x","pin","1234"} with mail as a search attribute
            // becomes {"pin","1234"}.
            List passwordAttribs = new ArrayList();
            List identifyingNames = new ArrayList();
            initAttribsSequence(identifyingNames, null);
            for (int i = 0; i < dataFields.length; i += 2) {
              if (!identifyingNames.contains(dataFields[i])) {
                passwordAttribs.add(dataFields[i]);
                passwordAttribs.add(dataFields[i+1]);
              }
            }
            dataAttribs = new String[passwordAttribs.size()];
            passwordAttribs.toArray(dataAttribs);
          }
          localResult = getPasswordLoginAuthorityImpl().authenticate(
            localContext,
            principal,
            password,
            dataAttribs,
            connectionInformation, policy
          );
        }
        if (null != aCache) {
          if (null != aCache.put(new ResultKey(principal, password), localResult)) {
            aCache.remove(new ResultKey(principal, password));
          }
        }
      }
      // For code 1 the candidate authority builds a candidate for the profile, chained to the
      // secondary result's first candidate as its next reference.
      if (localResult.getErrorcode() == 1) {
        try {
          Candidate cand = candidateAuthority.getCandidate(localContext, secondaryPrincipal, shortSecondaryPrincipal, localResult.getCandidate(0));
          this.addWindowsIdentity(cand, localContext, password, policy);
          result.add(cand);
        }
        catch (NoCandidateException e) {
          // Do nothing
        }
      }
      else {
        // For other codes the secondary candidates are copied as they are. Code 2 supplies the
        // clarification if none is set yet, and code 3 vetoes the whole login, which stops
        // findMatch's caller from breaking early.
        Enumeration localCandidates = localResult.getCandidates();
        while (localCandidates.hasMoreElements()) {
          result.add((Candidate)localCandidates.nextElement());
        }
        if (localResult.getErrorcode() == 2 &&
            result.getClarification() == null) {
          result.setClarification(localResult.getClarification());
        }
        if (localResult.getErrorcode() == 3) {
          result.vetoLogin();
        }
      }
    }
    else {
      LogEvent evt = LoginLogPolicy.POLICY.noPasswordFoundEvent();
      if (evt.test()) {
	evt.log(LoginLogPolicy.POLICY.noPasswordFoundMessage(secondaryPrincipal, passwordEquivalentAuthority));
      }
    }
  }

  /**
   * Returns the configured secondary authority used by verifyPassword; this is null until
   * setPasswordLoginAuthority runs.
   */
  ILoginAuthority getPasswordLoginAuthorityImpl()
  {
    return passwordLoginAuthority;
  }

  /**
   * Copies the cached attribute order and prompts into the caller's collections, rebuilding the
   * caches first if setSearchAttributes cleared them. Either argument may be null to skip it.
   */
  void initAttribsSequence(List<String> attribs, Map<String, String> prompts)
  {
    synchronized (this) {
      if (null == m_prompts || null == m_standardAttribs) {
        m_prompts = new HashMap<>();
        m_standardAttribs = new ArrayList<>();
        ResourceBundle rb = getResourceBundle();
        for (int i = 0; i < searchAttributes.length; ++i) {
          String thePrompt;
          try {
            // Each prompt is looked up as 'disambig.<attr>'. If that key is missing, the lookup
            // falls back to the attribute name plus the 'disambig.attribute' text, and finally to
            // the bare attribute name.
            thePrompt = rb.getString("disambig." + searchAttributes[i]);
          }
          catch (MissingResourceException e) {
	    LogEvent evt = LoginLogPolicy.POLICY.loginAuthorityErrorEvent();
	    if (evt.test()) {
	      evt.log(LoginLogPolicy.POLICY.loginAuthorityErrorMessage(this, e));
	    }
            try {
              thePrompt = searchAttributes[i] + rb.getString("disambig.attribute");
            }
            catch (MissingResourceException e2) {
              thePrompt = searchAttributes[i];
            }
          }
          m_standardAttribs.add(searchAttributes[i]);
          m_prompts.put(searchAttributes[i], thePrompt);
        }
      }
    }
    // The copies are made outside the lock, from the fields as they stand after the rebuild.
    if (null != attribs) {
      attribs.addAll(m_standardAttribs);
    }
    if (null != prompts) {
      prompts.putAll(m_prompts);
    }
  }
}
