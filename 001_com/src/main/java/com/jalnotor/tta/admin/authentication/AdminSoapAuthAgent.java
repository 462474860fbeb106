/*
 * Supplies credentials for an admin agent from a preloaded AdminSoapCredentials store instead of
 * prompting anyone. When the tag parses as a URL it is reduced to its host, and otherwise the tag
 * itself is the host, which is the key used for the lookup.
 */
package com.jalnotor.tta.admin.authentication;

import com.jalnotor.cid.common.URLParser;

import java.net.MalformedURLException;

import javax.naming.InterruptedNamingException;

public class AdminSoapAuthAgent 
  extends AdminAuthAgent {

  /** 
   * Version string for serialization.
   */
  
  private static final long serialVersionUID = 8477814412674537735L;


  /**
   * Instance variables
   */
  
  private transient AdminSoapCredentials m_creds;

  /**
   * Constructors
   */

  public AdminSoapAuthAgent (AdminSoapCredentials creds) {
    super();
    m_creds = creds;    
  }//AdminSoapAuthAgent ()

  public Credential getCredentialFromUser
	(String tag, 
	 boolean cannotDetermineContext, 
	 String context) 
    throws InterruptedNamingException {
    
    Credential cred = null;
    
    /* get the current credential */
    try {
      String username;
      String password;
      username = null;
      password = null;
      String host;
      host = null;
      try {
        host = (new URLParser(tag)).getHost();
      } catch (MalformedURLException mex) {
        host = tag;
      }//end catch

      // With no store the method returns null. A host that is missing from the store still yields
      // a Credential, but its username and password are both null.
      if (m_creds != null) {
        username = m_creds.getUser (host);
	    password = m_creds.getPasswd (host);
        cred = new Credential(username, "simple", password);
	  }//end if

    } catch (Exception ex) {
      InterruptedNamingException intex;
      intex = new InterruptedNamingException
        ("Problem reading username/password from user!");
      intex.setRootCause(ex);
      throw intex;
    }//end try
    
    return cred;

  }//getCredentialFromUser ()


}//AdminSoapAuthAgent
