/*
 * Base for commands that act on emulator sessions. It holds a person, an application server and an
 * application as names, plus lists of sessid and peid values. getCommandLineArgs fills these from
 * keyword/value pairs, putting short person and application names under .../_ens and resolving app
 * servers not already under .../_ens to a canonical name under .../_dns. createNameInViewsTable
 * then builds a name under the global views root from the application and appserver.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;

import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public abstract class BaseEmulatorSessionsCommand extends BaseCommand {

  public static final String SUSPENDED = "suspended";
  public static final String DOESNOTEXIST = "doesnotexist";
  public static final String APPLICATION = "application";
  public static final String APPSERVER = "appserver";
  public static final String SESSID = "sessid";
  public static final String PEID = "peid";

  private Name person;
  private Name appserver;
  private Name application;
  /**
   * Both lists start empty. The setters replace the whole list, so getCommandLineArgs appends to
   * whatever list was last set.
   */
  private Vector peids = new Vector();
  private Vector sessids = new Vector();

  public void setPerson(Name aname) {
    person = aname;
  }

  public void setPerson(String astr) throws InvalidNameException {
    person = new CompositeName(astr);
  }

  public Name getPerson() {
    return (person);
  }

  public void setAppserver(Name astr) {
    appserver = astr;
  }

  public void setAppserver(String astr) throws InvalidNameException {
    appserver = new CompositeName(astr);
  }

  public Name getAppserver() {
    return (appserver);
  }

  public void setApplication(Name aname) {
    application = aname;
  }

  public void setApplication(String aname) throws InvalidNameException {
    application = new CompositeName(aname);
  }

  public Name getApplication() {
    return (application);
  }

  public void setSessids(Vector sessids) {
    this.sessids = sessids;
  }

  public Vector getSessids() {
    return (sessids);
  }

  public void setPeids(Vector peids) {
    this.peids = peids;
  }

  public Vector getPeids() {
    return (peids);
  }

  /**
   * Create the proper DN for the view table in the global TFN,
   * for the given values of appserver and application.
   */
  protected Name createNameInViewsTable() {
    try {
      Name name =
          BasicServerPolicy.getBasicServerPolicy().getTFNGlobalServiceRoot("views");
      // The application segment always comes before the appserver segment, and each full name is
      // added as a single component. For example, with only application .../_ens/foo, the result
      // is the views root followed by "_app" and ".../_ens/foo".
      if (this.application != null) {
        name.add("_app");
        name.add(this.application.toString());
      }
      if (this.appserver != null) {
        name.add("_tier3host");
        name.add(this.appserver.toString());
      }
      return (name);
    } catch (NamingException e) {
      return null;
    }
  }

  protected CompositeName canonicaliseDNSName(String name)
      throws NamingException {

    // The extra 1 also drops the slash after the prefix, so ".../_dns/a/b" becomes "a/b".
    if (name.startsWith(".../_dns")) {
      name = name.substring(
          ".../_dns".length() + 1);
    }

    // resolve in the DNS tree
    DirContext dnscontext = CCContextProvider.resolveToContextInTFN("");
    Context ctx = (Context) dnscontext.lookup(".../_dns");

    // The name is resolved relative to the DNS root, and the resulting context's full namespace
    // name is appended, which gives a single canonical form for any accepted spelling.
    Context t = (Context) ctx.lookup(name);
    CompositeName dnamename = new CompositeName(".../_dns");
    dnamename.add(t.getNameInNamespace());
    return dnamename;
  }

  @SuppressWarnings("PMD.AvoidDeeplyNestedIfStmts")
  protected void getCommandLineArgs(String[] args)
      throws NamingException {
    //go thru the arguments

    for (int counter = 0; counter < args.length; counter++) {
      // Only the keyword is lower-cased, not its value. The value is read from the next index,
      // which the pre-increment then skips. Unrecognised words are skipped one at a time, so a
      // value after one is itself checked as a keyword.
      String aname = args[counter].toLowerCase();

      if (aname.equals("person")) {
        String s = args[++counter];
        // A name starting with "..." is taken as already complete. Any other name is put under
        // .../_ens.
        if (s.startsWith("...")) {
          setPerson(s);
        } else {
          CompositeName n = new CompositeName(".../_ens");
          n.addAll(new CompositeName(s));
          setPerson(n);
        }
      } else if (aname.equals(APPSERVER)) {
        String s = args[++counter];
        // An app server outside .../_ens is resolved through the DNS tree, so a name that does not
        // resolve throws NamingException from this method.
        if (!s.startsWith(".../_ens")) {
          CompositeName n = canonicaliseDNSName(s);
          setAppserver(n);
        } else {
          setAppserver(s);
        }
      } else if (aname.equals(APPLICATION)) {
        String s = args[++counter];
        if (!s.startsWith(".../_ens")) {
          CompositeName n = new CompositeName(".../_ens");
          n.addAll(new CompositeName(s));
          setApplication(n);
        } else {
          setApplication(s);
        }
      } else if (aname.equals(SESSID)) {
        // Repeated sessid or peid keywords each add one more entry.
        sessids.addElement(args[++counter]);
      } else if (aname.equals(PEID)) {
        peids.addElement(args[++counter]);
      }
    }
  }
}
