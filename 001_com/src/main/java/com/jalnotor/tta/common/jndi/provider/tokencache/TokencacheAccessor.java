package com.jalnotor.tta.common.jndi.provider.tokencache;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.genutils.Code;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.sessions.SessionModel;

import java.security.SecureRandom;
import java.util.ArrayList;

import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class <b>simplifies</b> access to authentication tokens that are stored persistently.
 * <br><br>
 * To find an <b>AT</b>oken (authentication token) we need a certain user.<br>
 * And to find a user we need a certain <b>AT</b>oken.<br>
 * <br><br>
 * We are (somewhat) abstracting away all the ldap details. The fields of an entry are:<br>
 *
 * | ----------------------------------- |<br>
 * | dn                                  |<br>
 * | ...                                 |<br>
 * | scottatokencacheusername <--------- |<br>
 * | scottatokencacheloginprofile <----- |<br>
 * | scottatokencachetoken               |<br>
 * | scottatokencachecreationtime        |<br>
 * | ----------------------------------- |<br>
 * 
 */
public class TokencacheAccessor {

  // used to identify a token that is meant to serve as an authentication token (AT)
  public static final String TOKEN_PREFIX = "AT:";
  // divider between pieces of a token
  private static final String TOKEN_DIVIDER = ":";
  // marker tag to use in place of the token when printing payloads to log file
  public static final String TOKEN_PLACEHOLDER = "<authentication token>";

  private static volatile DirContext m_trustedCtx = null;              // trusted ctx used to fetch data from "restricted" jndi tree
  private static String       m_ck = null;                            // crypt key - to see if need to reset value during the lifetime of the server
  private static boolean      m_tryReset = true;                      // whether the crypt key may still need to be reset
  private static boolean      m_insideJServer = true;                 // are we inside the j-server ? or outside ? (a tool can be accessing us)

  private static final String TOKEN_SEARCH_FILTER = "(objectclass=scottatokencacheentry)"; // the filter used to identify entries of interest.


  /**
   * Interface method.
   * Returns a collection of Tokencache Attributes for the token given.
   *
   */
  public static Attributes getTokenEntry(String token) {

    // Null or empty token returns null without searching, so callers cannot tell bad input from a
    // search failure.
    if ( (token == null) || (token.length() == 0) )
      return null;

    try {
      NamingEnumeration e = null;
      // The token value goes through getSearchFilter, which escapes filter metacharacters, so a
      // token containing '*' or parentheses matches only itself.
      e = searchTokenCache( getSearchFilter("scottatokencachetoken", token) );
      Attribute a = null;
      BasicAttributes attrs = new BasicAttributes();

      // If several entries share the token, their username and login profile attributes are all
      // merged into one result; an unmatched token yields an empty, non-null set.
      while ( e.hasMore() ) {
        SearchResult sr = (SearchResult)e.next();
        Attributes attributes = sr.getAttributes();

        a = attributes.get("scottatokencacheusername");
        if (a != null)
          attrs.put(a);

        a = attributes.get("scottatokencacheloginprofile");
        if (a != null)
          attrs.put(a);
      }
      return attrs;
    } catch (Exception e) {
    }
    // Any failure, including an unreadable cache, gives null, which differs from the empty set
    // returned for "no match".
    return null;
  }

  /**
   * Interface method.
   * Return the token for this user if exists, else return null
   *
   */
  public static String getToken(String username) {

    // An empty username is not rejected here, unlike getTokenEntry; it is searched as an exact
    // match.
    if (username == null)
      return null;

    String ret = null;
    try {
      NamingEnumeration e = searchTokenCache( getSearchFilter("scottatokencacheusername", username) );
      Attribute a= null;

      // When more than one entry matches, the last one enumerated wins.
      while ( e.hasMore() ) {
        SearchResult sr = (SearchResult)e.next();
        Attributes attributes = sr.getAttributes();

        a = attributes.get("scottatokencachetoken");
        if (a != null) {
          ret = (String)a.get();
        }
      }
    } catch (Exception e) {
    }

    return ret;
  }

  /**
   * Interface method.
   * create a token entry in the cache for the username, loginprofile pair that will be used to access these jndi resources
   *
   */
  public static String createToken(String username, String loginprofile)
  {
    // input checks. return null if bogus input
    if ( (username == null) || (username.length() == 0) ||
         (loginprofile == null) || (loginprofile.length() == 0) )
      return null;

    try {
      // The trusted context is built lazily on first use; setTrustedContext rechecks under the
      // class lock so concurrent callers set it once.
      if (m_trustedCtx == null)
        setTrustedContext();

      IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
      // The name returned by the policy is extended in place, so it must be a fresh Name per call
      // for the two adds below to be correct.
      Name dnName = policy.getTFNGlobalServiceRoot( "tokencache" );  // tokencache/
      // The entry lives at tokencache/username/username, so each user can hold only one token; a
      // second create fails with NameAlreadyBoundException.
      dnName.add(username);  // tokencache/username
      dnName.add(username);  // tokencache/username/username
      // create new entry for token cache
      BasicAttributes attrs = new BasicAttributes();
      Attribute objclass = new BasicAttribute(AttributeNames.LCOBJECTCLASS);
      // All object classes of the file model are attached so the entry matches
      // TOKEN_SEARCH_FILTER.
      for (int i=0; i<TokencacheFileModel.OBJCLASS_COUNT; i++)
        objclass.add(TokencacheFileModel.getObjectClass(i));
      attrs.put(objclass);
      attrs.put(new BasicAttribute("scottatokencacheusername", username));
      attrs.put(new BasicAttribute("scottatokencacheloginprofile", loginprofile));
      String token = generateToken();
      attrs.put(new BasicAttribute("scottatokencachetoken", token));
      // Creation time is stored as a Long in milliseconds since the epoch.
      attrs.put(new BasicAttribute("scottatokencachecreationtime", Long.valueOf(System.currentTimeMillis())));

      m_trustedCtx.createSubcontext(dnName, attrs);

      TokencacheLogPolicy.POLICY.newTokenAdded(username);
      return token;

    } catch (Exception e) {
      // Every failure returns null; only the log entry distinguishes an existing mapping from
      // other errors.
      if (e instanceof NameAlreadyBoundException)
        TokencacheLogPolicy.POLICY.mappingAlreadyExists(username);
      else
        TokencacheLogPolicy.POLICY.tokenAddFailed(username);

      return null;
    }
  }

  /**
   * Return the username from this BasicAttributes object.
   *
   */
  public static String getUsername(Attributes attrs) {

    String ret = null;
    try {
      if (attrs != null) {
        Attribute a = attrs.get("scottatokencacheusername");

        if (a != null)
          ret = (String)a.get(0);
      }
    } catch (NamingException ne) {
    }

    return ret;
  }


  /**
   * Return the login profile from this BasicAttributes object.
   *
   */
  public static String getLoginProfile(Attributes attrs) {

    String ret = null;
    try {
      if (attrs != null) {
        Attribute a = attrs.get("scottatokencacheloginprofile");

        if (a != null)
          ret = (String)a.get(0);
      }
    } catch (NamingException ne) {
    }

    return ret;
  }


  
  /**
   * Interface method.
   * List the token users.
   * <br>If <b>withCreationTimes</b> is true, then both username, creation time will be returned.
   * 
   * @param withCreationTimes
   *
   * @return ArrayList  a list of BasicAttributes objects, similar to what ldap would return
   *
   */
  public static ArrayList listUsernames(boolean withCreationTimes) throws NamingException {
    ArrayList users = new ArrayList();

    try {
      IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
      // Uses the fallback context lookup, so this also works from a tool outside the server,
      // unlike the token lookups that need the trusted context.
      DirContext restrictedCtx = getTFNContext(policy);
      Name dnName = policy.getTFNGlobalServiceRoot( "tokencache" );  // tokencache/
      NamingEnumeration e = null;
      String[] getThese = null;
      if (withCreationTimes) {
        getThese = new String[2];
        getThese[0] = "scottatokencacheusername";
        getThese[1] = "scottatokencachecreationtime";
      }
      else {
        getThese = new String[1];
        getThese[0] = "scottatokencacheusername";
      }

      // Subtree scope with no count or time limit; only the requested attributes come back,
      // keeping token values out of the listing.
      SearchControls controls = new SearchControls ( SearchControls.SUBTREE_SCOPE, 0, 0, getThese, false, false);
      e = restrictedCtx.search(dnName, TOKEN_SEARCH_FILTER, controls);
      Attribute a = null;

      while ( e.hasMore() ) {
        SearchResult sr = (SearchResult)e.next();
        Attributes attributes = sr.getAttributes();
        BasicAttributes attrs = new BasicAttributes();

        a = attributes.get("scottatokencacheusername");
        // Assumes every entry carries a username; put of a null attribute here would throw rather
        // than be skipped.
        attrs.put(a);   // username is always returned

        if (withCreationTimes) {
          a = attributes.get("scottatokencachecreationtime");
          attrs.put(a);
        }
        users.add(attrs);
      }
    } catch (NamingException e) {
      // Logging happens only inside the server, since the log policy is for the server; the
      // exception is rethrown either way.
      if (m_insideJServer)
        TokencacheLogPolicy.POLICY.tokenListFailed(e);
      throw e;
    }

    return users;
  }


  /**
   * Interface method.
   * List the entries for a particular user.
   * <br>If <b>withCreationTimes</b> is true, then both username, creation time will be returned.
   * 
   * @param username
   * @param withCreationTimes
   *
   * @return ArrayList
   *
   */
  public static ArrayList listTokens(String username, boolean withCreationTimes) throws NamingException {
    // Filters the full listing in memory, so the cost grows with the whole cache, not with the
    // user's entries.
    ArrayList allBasicAttrs= listUsernames(withCreationTimes);
    ArrayList ret = new ArrayList();

    for (int i=0; i < allBasicAttrs.size(); i++) {
      BasicAttributes attrs = (BasicAttributes)allBasicAttrs.get(i);
      // A null username argument matches nothing because equals is called on the stored value.
      String u = (String)attrs.get("scottatokencacheusername").get();

      if (u.equals(username))
        ret.add(attrs);
    }
    return ret;
  }


  /**
   * Interface method.
   * Delete token for user.
   *
   */
  public static void deleteToken(String username) throws NamingException {

    // Null or empty input is silently ignored rather than reported.
    if ( (username == null) || (username.length() == 0) )
      return;

    try {
      IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
      DirContext restrictedCtx = getTFNContext(policy);
      Name dnName = policy.getTFNGlobalServiceRoot( "tokencache" );  // tokencache/
      // Same two-level name as createToken; both must change together.
      dnName.add(username);
      dnName.add(username);

      // The lookup makes a missing entry fail with NameNotFoundException before unbind is tried,
      // which drives the "does not exist" log below.
      DirContext ctx = (DirContext)restrictedCtx.lookup(dnName);

      // we could go and autoclose the sub contexts etc, but don't do it.
      restrictedCtx.unbind(dnName);

      if (m_insideJServer)
        TokencacheLogPolicy.POLICY.tokenDeleted(username);

    } catch (NamingException e) {
      if (m_insideJServer) {
        if (e instanceof NameNotFoundException)
          TokencacheLogPolicy.POLICY.tokenDoesNotExist(username);
        else
          TokencacheLogPolicy.POLICY.tokenDeleteFailed(username);
      }
      throw e;
    }

  }

  /**
   * Interface method.
   * Delete tokens for ALL users.
   *
   * @return ArrayList the list of username found whose tokens were deleted
   *
   */
  public static ArrayList deleteTokens() {
    ArrayList ret = new ArrayList();

    try {
      // Per-user failures are swallowed so one bad entry does not stop the rest; the returned list
      // holds only usernames actually deleted.
      ArrayList users = listUsernames(false);
      for ( int i=0; i < users.size(); i++ ) {
        String fieldStr = null;
        BasicAttributes attrs = (BasicAttributes)users.get(i);
        Attribute field = null;

        field = attrs.get("scottatokencacheusername");
        try {
          fieldStr = field.get(0).toString();
          if (fieldStr != null) {
            deleteToken(fieldStr);
            ret.add(fieldStr);
          }
        } catch (Exception e) {
        }

      }
    } catch (Exception e) {  // usernames will throw our exceptions
    }

    return ret;
  }

  /*
   * ===========================================================================
   * Note: methods below are not intended to be exported as an interface spec 
   */
  protected static void setTrustedContext() throws NamingException, ConfigException {
    IServerPolicy policy = ServerPolicy.getServerPolicy();

    // Double-checked under the class lock; the policy is fetched outside it.
    synchronized( TokencacheAccessor.class ) {   // do once
      if (m_trustedCtx == null) {
        DirContext ctx = policy.getInitialTFNContext();
        m_ck = policy.getCryptKey();
        // Unless the policy asks for a fresh key on restart, later searches never compare the key
        // again.
        if (policy.getFreshKeyOnRestart() != 1)  // don't keep trying to reset
          m_tryReset = false;
        // The decoded key must yield at least two parts; both go into the context environment for
        // the provider to use.
        String parts[] = Code.decode(m_ck);
        ctx.addToEnvironment("java.naming.tokencache.configkey1", parts[0]);
        ctx.addToEnvironment("java.naming.tokencache.configkey2", parts[1]);
        m_trustedCtx = ctx;
      }
    }
  }

  /**
   * return the correct search filter for the attribute, value passed
   *
   */
  protected static String getSearchFilter(String attr, String val) {
    StringBuilder sb = new StringBuilder("(");
    sb.append(attr);
    sb.append("=");
    sb.append(escapeFilterValue(val));
    sb.append(")");

    return (new String(sb));
  }

  /**
   * escape the characters that have a special meaning in a search filter value
   *
   */
  private static String escapeFilterValue(String val) {
    if (val == null)
      return val;

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < val.length(); i++) {
      char c = val.charAt(i);
      switch (c) {
        // Escapes per the LDAP filter rules: backslash first-class as \5c, so input like "a*"
        // becomes "a\2a".
        case '\\': sb.append("\\5c"); break;
        case '*':  sb.append("\\2a"); break;
        case '(':  sb.append("\\28"); break;
        case ')':  sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * create a new token from a unique timestamp and a random number
   *
   */
  private static String generateToken() {
    // The unique timestamp keeps tokens distinct; the secure random part makes them hard to guess.
    // Example shape: "AT:<timestamp>:<signed long>", the random part may start with '-'.
    Long timestamp = new Long( SessionModel.getInstance().getUniqueTimeStamp() );
    SecureRandom randomGen = new SecureRandom();
    StringBuilder sb = new StringBuilder(TOKEN_PREFIX);   // AT:
    sb.append(timestamp);
    sb.append(TOKEN_DIVIDER);
    Long random = new Long(randomGen.nextLong());
    sb.append( Long.toString(random.longValue()) );

    return (new String(sb));
  }

  /**
   * get the TFN context, falling back to the admin client context when not inside the server
   *
   */
  private static DirContext getTFNContext(IBasicServerPolicy policy) throws NamingException {
    // Failing to get the server context is taken to mean a tool is calling; this permanently turns
    // off server logging for the process.
    try {  // on jserver, can just do this
      return policy.getInitialTFNContext();
    }
    catch (Exception e) {  // guess we're on a toolnode
      m_insideJServer = false;
      return CCContextProvider.resolveToContextInTFN("");
    }
  }

  /**
   * search the token cache 
   *
   */
  private static NamingEnumeration searchTokenCache(String filter) throws NamingException, ConfigException {
    IServerPolicy policy = ServerPolicy.getServerPolicy();

    if (m_trustedCtx == null)
      setTrustedContext();  // fresh set
    // check every time if we need to reset
    if ( m_tryReset && !(policy.getTokenCryptKey().equals(m_ck)) ) {
      synchronized( TokencacheAccessor.class ) {
        m_ck = policy.getTokenCryptKey();
        String parts[] = Code.decode(m_ck);
        m_trustedCtx.addToEnvironment("java.naming.tokencache.configkey1", parts[0]);
        m_trustedCtx.addToEnvironment("java.naming.tokencache.configkey2", parts[1]);
      }
      // Set outside the lock, so two threads may both apply the same new key, which is harmless.
      m_tryReset = false;  // reset only once
    }

    Name searchBase = policy.getTFNGlobalServiceRoot( "tokencache" );  // tokencache/
    String[] getThese = {"scottatokencacheusername", "scottatokencacheloginprofile", "scottatokencachetoken"};
    SearchControls controls = new SearchControls ( SearchControls.SUBTREE_SCOPE, 0, 0, getThese, false, false);

    // The caller must consume the enumeration; it is not closed here.
    return m_trustedCtx.search(searchBase, filter, controls);
  }


  /**
   * Component test method
   *
   */
  public static void test() {

    try {

    System.err.println("TEST : Adding token");
    String ret0 = createToken("AAA", "111");
    System.err.println("TEST : Token returned " + ret0);

    String ret1 = createToken("", "111");
    System.err.println("TEST : Token returned " + ret1);

    String ret2 = createToken(null, "111");
    System.err.println("TEST : Token returned " + ret2);

    String ret3 = createToken("BBB", "");
    System.err.println("TEST : Token returned " + ret3);

    String ret4 = createToken("BBB", null);
    System.err.println("TEST : Token returned " + ret4);

    System.err.println("TEST : user AAA has token " + getToken("AAA"));

    String r1 = getToken("");
    System.err.println("TEST : user has token " + r1);

    String r2 = getToken(null);
    System.err.println("TEST : user null has token " + r2);

    System.err.println("TEST : Users are " + listUsernames(false));

    System.err.println("TEST : Users are " + listUsernames(true));

    String token0 = createToken("AAA", "AAA");
    System.err.println("TEST : Token returned " + token0);

    String token1 = createToken("BBB", "BBB");
    System.err.println("TEST : Token returned " + token1);

    String token2 = createToken("CCC", "AAA");
    System.err.println("TEST : Token returned " + token2);


    System.err.println("TEST : Users are " + listUsernames(false));

    System.err.println("TEST : Users are " + listUsernames(true));

    Attributes ats = getTokenEntry(ret0);
    System.err.println("TEST :user is " + getUsername(ats));

    Attributes ats1 = getTokenEntry(ret1);
    System.err.println("TEST :user is " + getUsername(ats1));

    Attributes ats2 = getTokenEntry("token3");
    System.err.println("TEST :user is " + getUsername(ats2));

    Attributes ats3 = getTokenEntry("");
    System.err.println("TEST :user is " + getUsername(ats3));

    System.err.println("TEST :profile is " + getLoginProfile(ats));
    System.err.println("TEST :profile is " + getLoginProfile(ats1));
    System.err.println("TEST :profile is " + getLoginProfile(ats2));
    System.err.println("TEST :profile is " + getLoginProfile(ats3));

    deleteToken("AAA");
    System.err.println("TEST : Users are " + listUsernames(false));
 
    deleteToken("CCC");
    deleteToken("");
    deleteToken(null);
    System.err.println("TEST : Users are " + listUsernames(false));

    ArrayList deleted = deleteTokens();
    System.err.println("TEST : Deleted - " + deleted);

    System.err.println("TEST : Users are " + listUsernames(false));

    } catch (Exception e) {
      System.err.println("Exception " + e);
    }

  }
}
