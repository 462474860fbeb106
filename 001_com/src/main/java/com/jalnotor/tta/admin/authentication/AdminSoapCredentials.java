/*
 * Holds one username and password pair per host. addCredential fills the table, and getUser and
 * getPasswd read it back using the same host key.
 */
package com.jalnotor.tta.admin.authentication;

import java.util.Hashtable;

public class AdminSoapCredentials {
  private Hashtable m_creds;

  public AdminSoapCredentials() {
    super();
    m_creds = new Hashtable();
  }

  public void addCredential (String host,
                             String user,
                             String passwd) {
    // A second call for the same host replaces the earlier pair. Hashtable throws
    // NullPointerException for a null host.
    m_creds.put (host, new UserPass(user, passwd));
  }

  public String getUser (String host) {
    String ret = null;
    UserPass up;

    up = (UserPass) m_creds.get (host);
    // An unknown host gives null rather than an exception, and getPasswd behaves the same way.
    if (up != null)
      ret = up.getUser ();

    return ret;
  }

  public String getPasswd (String host) {
    String ret = null;
    UserPass up;

    up = (UserPass) m_creds.get (host);
    if (up != null)
      ret = up.getPasswd ();

    return ret;
  }

  static class UserPass {
    private String user;
    private String pass;

    UserPass(String user, String pass) {
      this.user = user;
      this.pass = pass;
    }//end constructor

    String getUser () {
      return user;
    }

    String getPasswd () {
      return pass;
    }

  }   
}//class AdminSoapCredentials
