/*
 * Holds the state shared by the admin commands. setParams parses a flat array of name/value pairs
 * into typed fields such as the context, DN, hosts, search settings and credentials file, and
 * subclasses read those fields in execute. makeAttributes rescans the same array, so it needs
 * setParams to run first, and turns each pair that is not a control setting into a directory
 * attribute. The other helpers search the config services subtree in the TFN, and copy the auth
 * agent from this context to another when running under the JServer.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.toolkit.utils.CompositeNameParser;
import com.jalnotor.tta.admin.authentication.AuthJNDIOp;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.admin.common.IObjectOperationFeedback;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Name;
import javax.naming.NameParser;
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
 * The base command object for First Level Admin Operations.
 *
 */
public class BaseCommand extends AuthJNDIOp implements ICommand {
  private static final String SCOTTAOBJECTTYPE = "scottaobjecttype";
  public static final String PROPERTIES_SUFFIX = ".properties";

  protected IObjectOperationFeedback fb;
  protected DirContext ctx;
  protected Name dn;
  protected String newname;
  protected String scottaobjecttype;
  protected Attributes attributes;
  protected String[] configlist;
  /**
   * The raw pair array is kept so that makeAttributes and subclasses (ArrayNewSlaveCommand scans
   * it for "sha1fp") can rescan it after setParams.
   */
  protected Object[] arguments;
  protected List<String> hosts;
  protected List<String> vArrayServers;
  protected String arraymaster;
  protected String attname;
  protected String server;
  protected String tmpdir;
  protected String starttime;
  protected String endtime;
  protected List<String> mappings;
  protected String optype;
  protected String credsfile;
  /**
   * Set from the TRUSTFINGERPRINT pair; only the text "true", in any case, makes it true, because
   * Boolean.parseBoolean is used.
   */
  protected boolean trustWithNoPrompt;

  /* parameters for search */
  protected String filter;
  /**
   * Subtree is the default and stays in force when no SCOPE pair is given or its text is not
   * recognised.
   */
  protected int scope = SearchControls.SUBTREE_SCOPE;
  protected long countlim;
  protected int timelim;
  protected String[] attrs;
  protected boolean retobj;
  protected boolean deref = true;
  protected String service;
  protected String method;
  protected int timeBetweenAttempts;
  protected int contactAttempts;
  /**
   * Set only from a JSERVER_AUTH pair and read back through getJServerAuthenticated.
   */
  protected boolean isAuthenticated;

  /**
   * create an instance of BaseCommand with isAuthenticated = false.
   */
  public BaseCommand() {
  }


  @Override
  public DirContext getContext() {
    return (ctx);
  }


  /**
   * sets the context used by the command.
   *
   * @param ctx context
   */
  public void setContext(DirContext ctx) {
    this.ctx = ctx;
  }

  protected boolean getJServerAuthenticated() {
    return isAuthenticated;
  }

  public void setFeedback(IObjectOperationFeedback fb) {
    this.fb = fb;
  }

  public IObjectOperationFeedback getObjectOperationFeedback() {
    return fb;
  }

  /**
   * sets the parameters in the command.
   *
   * @param targs parameters
   */
  @Override
  public void setParams(Object[] targs) throws Exception {
    // The DN text is collected here and parsed only after the loop, so a CONTEXT pair may come
    // after the DN pair and still be used to parse it.
    String tmpstr = "";
    arguments = targs;
    // The three lists are rebuilt on every call, while scalar fields keep whatever earlier calls
    // set unless a pair overrides them.
    hosts = new ArrayList<>();
    vArrayServers = new ArrayList<>();
    mappings = new ArrayList<>();

    // The array is read as pairs: the name sits at counter, is post-incremented to reach its
    // value, and the loop step then moves to the next name. For example, {"filter", "(cn=x)",
    // "scope", "ONELEVEL_SCOPE"} reads names at 0 and 2 and values at 1 and 3.
    for (int counter = 0; counter < targs.length; counter++) {
      String curarg = (String) targs[counter++];
      // A null name stops parsing at once; later pairs are ignored, and because this returns
      // rather than breaking, the DN parsing after the loop is skipped too.
      if (curarg == null) {
        return;
      }

      ICommandEnum cmdArgs = ICommandEnum.getEnum(curarg);
      switch (cmdArgs) {
        case CONTEXT:
          ctx = (DirContext) targs[counter];
          break;
        case DN:
          tmpstr = (String) targs[counter];
          break;
        case SERVER:
          this.server = (String) targs[counter];
          break;
        case TMPDIR:
          tmpdir = (String) targs[counter];
          break;
        case STARTTIME:
          starttime = (String) targs[counter];
          break;
        case ENDTIME:
          endtime = (String) targs[counter];
          break;
        case NEWNAME:
          newname = (String) targs[counter];
          break;
        case CONFIGLIST:
          configlist = (String[]) targs[counter];
          break;
        case TTAHOSTNAME:
          this.hosts.add((String) targs[counter]);
          break;
        case TTAARRAYMASTER:
          // The primary's name is stored in lower case so later comparisons and logging use one
          // form.
          this.arraymaster = ((String) targs[counter]).toLowerCase();
          break;
        case CREDSFILE:
          this.credsfile = (String) targs[counter];
          break;
        case TRUSTFINGERPRINT:
          // Text other than "true", in any case, turns trust-without-prompt off.
          this.trustWithNoPrompt =
              Boolean.parseBoolean((String) targs[counter]);
          break;
        case FILTER:
          filter = (String) targs[counter];
          break;
        case SCOPE:
          String scopestring = targs[counter].toString();
          if (scopestring.equals("OBJECT_SCOPE")) {
            scope = SearchControls.OBJECT_SCOPE;
          } else if (scopestring.equals("ONELEVEL_SCOPE")) {
            scope = SearchControls.ONELEVEL_SCOPE;
          } else if (scopestring.equals("SUBTREE_SCOPE")) {
            scope = SearchControls.SUBTREE_SCOPE;
          }
          break;
        case COUNTLIM:
          // The value goes through Integer and is then widened to long, so a count outside int
          // range fails with NumberFormatException.
          countlim = Integer.valueOf(targs[counter].toString());
          break;
        case TIMELIM:
          timelim = Integer.valueOf(targs[counter].toString());
          break;
        case ATTRS:
          String attrS = targs[counter].toString();
          // The literal text "null" clears the list, which SearchControls reads as returning every
          // attribute. A String[] is taken as it is. Any other text is split on runs of spaces and
          // commas, so " cn, mail sn" gives {"cn", "mail", "sn"}.
          if (attrS.equals("null")) {
            attrs = null;
          } else if (targs[counter] instanceof String[]) {
            attrs = (String[]) targs[counter];
          } else {
            attrs = attrS.trim().split("[\\s,]+");
          }
          break;
        case RETOBJ:
          // Only "true", in any case, turns object return or dereferencing on; any other text
          // turns it off.
          retobj = targs[counter].toString().equalsIgnoreCase("true");
          break;
        case DEREF:
          deref = targs[counter].toString().equalsIgnoreCase("true");
          break;
        case ATTRIBUTENAME:
          attname = (String) targs[counter];
          break;
        case SERVICE:
          this.service = (String) targs[counter];
          break;
        case METHOD:
          this.method = (String) targs[counter];
          break;
        case JSERVER_AUTH:
          // This value must be a Boolean object, not text, or the cast fails.
          this.isAuthenticated = ((Boolean) targs[counter]).booleanValue();
          break;
        case SOAPCOMMAND_ARRAY_SERVER:
          // Each repeated SOAPCOMMAND_ARRAY_SERVER or TTAHOSTNAME pair adds one more entry instead
          // of replacing the last one.
          this.vArrayServers.add((String) targs[counter]);
          break;
        case CONTACT_ATTEMPTS:
          this.contactAttempts = Integer.parseInt((String) targs[counter]);
          break;
          case TIME_BETWEEN_ATTEMPTS:
          this.timeBetweenAttempts = Integer.parseInt((String) targs[counter]);
          break;
        case MAPTYPE:
        // MAPTYPE and MAPPING both add to the same list, and empty names are dropped.
        case MAPPING:
          String mapName = targs[counter].toString();
          if (!mapName.equals("")) {
            mappings.add(mapName);
          }
          break;
        case OPTYPE:
          this.optype = targs[counter].toString();
          break;
        default:
          // scottaobjecttype is matched by its literal name in this fallback branch.
          if (curarg.equals(SCOTTAOBJECTTYPE)) {
            scottaobjecttype = (String) targs[counter];
          }
          break;
      }
    }
    if (!tmpstr.equals(""))  {
      NameParser parser;
      /* DNs may start with "..." (i.e. TFN) but we cant get a context
       * to parse that properly as ctx may be in a different naming domain.
       * (e.g. a TFN context on a global service) so when creating or modifying configuration
       * items/jobs we have to allow for this.
       */
      if (tmpstr.startsWith("...")) {
        parser = new CompositeNameParser();
      } else {
        // Without the "..." prefix, ctx must already be set, either by a CONTEXT pair or by
        // setContext, or this throws a NullPointerException.
        parser = ctx.getNameParser("");
      }
      this.dn = parser.parse(tmpstr);
    }
  }

  /**
   * create AttributeSet from arguments.
   */
  public void makeAttributes() {
    // This reads the pairs in arguments in the same order as setParams and builds a fresh
    // attribute set on each call.
    attributes = new BasicAttributes();
    for (int counter = 0; counter < arguments.length; counter++) {
      String attrName = (String) arguments[counter++];
      ICommandEnum cmdArgs = ICommandEnum.getEnum(attrName);
      switch (cmdArgs) {
        case CONTEXT:
        case DN:
        case TTAHOSTNAME:
        case TTAARRAYMASTER:
        case CREDSFILE:
        case TRUSTFINGERPRINT:
        case FILTER:
        case SCOPE:
        case COUNTLIM:
        case TIMELIM:
        case ATTRS:
        case RETOBJ:
        case DEREF:
        case ATTRIBUTENAME:
        case JSERVER_AUTH:
        case TYPE:
          // These names are control settings, not attributes, and are left out. Names not listed
          // here, such as SERVER or TMPDIR, still become attributes.
          break;
        default:
          if (attrName.equals(SCOTTAOBJECTTYPE)) {
            break;
          }
          String attrVal = (String) arguments[counter];
          Attribute att = null;
          // A repeated name adds another value to the same attribute, so {"mail", "a", "mail",
          // "b"} yields one attribute, mail, holding a and b.
          if ((att = attributes.get(attrName)) != null) {
            att.add(attrVal);
          } else {
            att = new BasicAttribute(attrName, attrVal);
            attributes.put(att);
          }
          break;
      }
    }
  }

  /**
   * Execute the  command.
   */
  public void execute() throws Exception {
  }

  /**
   * Add existing authentication information from this context to the
   * argument context.
   *
   * @param target target context
   * @throws NamingException on naming failure
   */
  public void addAuthToContext(DirContext target)
      throws NamingException {
    // This does nothing when either context is missing.
    if ((ctx == null) || (target == null)) {
      return;
    }
    Hashtable h = ctx.getEnvironment();
    // Only under the JServer is the auth agent copied. In any other mode the target context is
    // left unchanged.
    if (CCContextProvider.isJServer()) {
      IAuthAgent o = (IAuthAgent) h.get("java.naming.auth.agent");
      if (o != null) {
        target.addToEnvironment("java.naming.auth.agent", o);
      }
      return;
    }
  }

  /**
   * Given a servicename we want to check the config dir to find the
   * correct resource property file.
   *
   * @param servicename servicename
   */
  protected String getServiceResourceMapping(String servicename)
      throws NamingException {
    // This searches the whole services subtree of the TFN config for config-directory-service
    // entries. It returns the first one whose name, with a trailing ".properties" removed, equals
    // servicename exactly, or null if none does.
    DirContext tfnctx = CCContextProvider.resolveToContextInTFN("");
    StringBuilder filter = new StringBuilder(256);
    StringBuilder dnbuf = new StringBuilder(128);
    dnbuf.append(".../_service/sco/tta/config/");
    dnbuf.append("services/");
    SearchControls controls =
        new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, false,
            false);
    filter.append("(objectclass=scottaconfigdirectoryservice)");
    NamingEnumeration e = tfnctx.search(dnbuf.toString(), filter.toString(), controls);
    try {
      while (e.hasMoreElements()) {
        SearchResult result = (SearchResult) e.nextElement();
        String resourcetype = result.getName();
        // For example, an entry named "foo.properties" becomes "foo" and matches servicename
        // "foo".
        if (resourcetype.endsWith(PROPERTIES_SUFFIX)) {
          resourcetype =
              resourcetype.substring(0, resourcetype.length() - PROPERTIES_SUFFIX
                  .length());
        }


        if (resourcetype.equals(servicename)) {
          // This returns only the first value of the service URL attribute.
          return result.getAttributes().get("lorranix-config-service-url")
              .get().toString();
        }
      }
    } finally {
      // The enumeration is closed even when a match returns early from inside the loop.
      e.close();
    }
    return null;
  }

  /**
   * Given an existing directory Context (ctx) return Enumeration of existing
   * services from Lorranix Configuration subtree.
   *
   * @param ctx   Existing DirContext for search
   * @param attrs Attributes to retrieve or null if no Attributes needed
   * @return Enumeration of existing services
   */
  protected Enumeration getExistingServices(DirContext ctx, String[] attrs)
      throws NamingException {

    StringBuilder dnbuf = new StringBuilder(128);
    dnbuf.append(".../_service/sco/tta/config/");
    dnbuf.append("services/");
    // This uses the same base and filter as getServiceResourceMapping, but searches the caller's
    // context, returns the caller's choice of attributes, and hands back the enumeration still
    // open for the caller to close.
    SearchControls ctrls = new SearchControls();
    ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    ctrls.setReturningAttributes(attrs);

    String filter = "(objectclass=scottaconfigdirectoryservice)";

    return (ctx.search(dnbuf.toString(), filter, ctrls));
  }

  public static String trimIllegalSpace(String value) {
    // This strips trailing backslashes and spaces in any mix until neither is last, so "abc \ "
    // becomes "abc". An empty string is returned unchanged.
    while (value.endsWith("\\") || value.endsWith(" ")) {
      value = value.substring(0, value.length() - 1);
    }
    return value;
  }

}
