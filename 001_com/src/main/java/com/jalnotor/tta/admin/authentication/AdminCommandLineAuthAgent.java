package com.jalnotor.tta.admin.authentication;

import com.jalnotor.cid.common.URLParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.naming.InterruptedNamingException;

/**
 * An <code>IAuthAgent</code> which gets credentials from the command
 * line.
 */

public class AdminCommandLineAuthAgent extends AdminAuthAgent {


  /**
   * Version string for serialization.
   */

  private static final long serialVersionUID = -3534298730850968130L;

  
  protected static final String MY_KEY = 
    "adminCommandLinePassword";


  private static final String MAIN_PROMPT = "mainPrompt";
  private static final String AMBIG_PROMPT = "ambiguousPrompt";
  private static final String USERNAME_PROMPT = "usernamePrompt";
  private static final String PASSWORD_PROMPT = "passwordPrompt";
  public static final String OWNER_LABEL = "ownerLabel";
  public static final String ISSUER_LABEL = "issuerLabel";
  public static final String SERIAL_LABEL = "serialLabel";
  public static final String VALID_FROM_LABEL = "validFromLabel";
  public static final String VALID_UNTIL_LABEL = "validUntilLabel";
  public static final String MD5_FP_LABEL = "md5FingerprintLabel";
  public static final String SHA1_FP_LABEL = "sha1FingerprintLabel";
  public static final String CERT_NO_DATA_MSG = "certNoDataMsg";
  public static final String CERT_ACCEPT_PROMPT = "certAcceptPrompt";
  public static final String CERT_ACCEPT_PROMPT_INCORRECT = "certAcceptPromptIncorrect";
  public static final String CERT_ACCEPT_YES = "certAcceptYes";
  public static final String CERT_ACCEPT_NO = "certAcceptNo";
  public static final String CLEAN_INTRO  = "cleanIntro";
  public static final String CLEAN_ACCEPT  = "cleanAccept";
  public static final String CLEAN_PRIMARY  = "cleanPrimary";
  public static final String CLEAN_SECONDARY  = "cleanSecondary";
  public static final String CLEAN_MEMBERS  = "cleanMembers";

  /**
   * Loaded lazily on first use; transient, so a deserialized agent reloads the bundle instead of
   * carrying it.
   */
  private transient ResourceBundle rbw;
  /** False when the native library is absent: getPassword then reads through the JDK's console. */
  private static boolean nativeGetpass = true;
  static {
    // getpass0 is native and lives in this library, which is not part of this tree.
    try {
      System.loadLibrary("ttaipc");
    } catch (UnsatisfiedLinkError e) {
      nativeGetpass = false;
    }
  }
  
  /**
   * The bundle is named after the runtime class plus "Strings", so a subclass needs its own bundle
   * of that name or getBundle throws MissingResourceException.
   */
  protected ResourceBundle getBundleWrapper() {
    if (rbw == null) {
      String sClassName = getClass().getName();
      rbw = ResourceBundle.getBundle((sClassName + "Strings"));
    }//end if
    return rbw;
    
  }//getBundleWrapper ()

  /**
   * Prints the certificate details to stderr and loops until the user answers; it returns only on
   * the yes word (true), or on the no word, an empty line or end of input (false).
   */
  public boolean acceptCertificate
    (X509Certificate certificate)
    throws NoSuchAlgorithmException, CertificateEncodingException {
    
    String ownerLabel = getBundleWrapper().getString(OWNER_LABEL);
    String issuerLabel = getBundleWrapper().getString(ISSUER_LABEL);
    String serialLabel = getBundleWrapper().getString(SERIAL_LABEL);
    String validFromLabel = getBundleWrapper().getString(VALID_FROM_LABEL);
    String validUntilLabel = getBundleWrapper().getString(VALID_UNTIL_LABEL);
    String md5Label = getBundleWrapper().getString(MD5_FP_LABEL);
    String sha1Label = getBundleWrapper().getString(SHA1_FP_LABEL);
    String noDataMsg = getBundleWrapper().getString(CERT_NO_DATA_MSG);
    String acceptPrompt = getBundleWrapper().getString(CERT_ACCEPT_PROMPT);
    String acceptPromptIncorrect = getBundleWrapper().getString
      (CERT_ACCEPT_PROMPT_INCORRECT);
    String acceptYes = getBundleWrapper().getString(CERT_ACCEPT_YES);
    String acceptNo = getBundleWrapper().getString(CERT_ACCEPT_NO);
    
    String answer;
    BufferedReader in = null;
    
    /* Report details of the certificate */
    
    System.err.print(ownerLabel);
    System.err.println(certificate.getSubjectDN());
    System.err.print(issuerLabel);
    System.err.println(certificate.getIssuerDN());
    System.err.print(serialLabel);
    System.err.println(certificate.getSerialNumber());
    System.err.print(validFromLabel);
    System.err.println(certificate.getNotBefore());
    System.err.print(validUntilLabel);
    System.err.println(certificate.getNotAfter());
    System.err.print(md5Label);
    System.err.println(getMD5Fingerprint(certificate));
    System.err.print(sha1Label);
    System.err.println(getSHA1Fingerprint(certificate));
    
    /* Ask the user if they want to accept using this certificate */
    
    System.err.println("");
    System.err.println(noDataMsg);
    System.err.println("");
    System.err.print(acceptPrompt);
    
    in = new BufferedReader(new InputStreamReader(System.in));
    
    // An unrecognised answer falls through to the retry prompt; a read error or end of input
    // declines the certificate.
    for (;;) {

      /* Get the user's response */

      answer = null;
      try {        
        answer = in.readLine();        
      } catch (IOException ioex) {      
        /* swallowed */        
      }//end catch

      /* Accept only "yes" and "no" in any case combination, nothing else */
      
      if (answer != null) {
      
        if (answer.equalsIgnoreCase(acceptYes)) {
          return true;
        } else if ((answer.equalsIgnoreCase(acceptNo)) ||
          (answer.equals(""))) {
          return false;
        }//end if
      }//end if
      
      if (answer == null) {
        return false;
      }//end if
      System.err.print(acceptPromptIncorrect);
    }//end for
    
  }//acceptCertificate ()

  /**
   * Lists the members with the primary first, then asks for yes/no; the reply rules are the same
   * as in acceptCertificate.
   */
  public boolean acceptCleanedArray
    (String primaryName, ArrayList<String> members) {
    
    String acceptYes = getBundleWrapper().getString(CERT_ACCEPT_YES);
    String acceptNo = getBundleWrapper().getString(CERT_ACCEPT_NO);
    String introText = getBundleWrapper().getString(CLEAN_INTRO);
    String primaryText = getBundleWrapper().getString(CLEAN_PRIMARY);
    String secondaryText = getBundleWrapper().getString(CLEAN_SECONDARY);
    String acceptPrompt = getBundleWrapper().getString(CLEAN_ACCEPT);
    String membersLabel = getBundleWrapper().getString(CLEAN_MEMBERS);
    String answer;

    System.err.println();
    BufferedReader in = null;
    StringBuilder output=new StringBuilder(introText);
    output.append("\n");
    output.append(membersLabel);
    output.append(" (");
    // The count is members.size(), which counts the primary too if it is in the list, even though
    // it is printed only once.
    output.append(members.size());
    output.append(")\n");
    output.append(" - ");
    output.append(primaryName);
    output.append(" ");
    output.append(primaryText);
    output.append("\n");
    for(String curMember:members){
      // Case-insensitive match, so the primary is printed once even if the list spells it in
      // another case.
      if(!curMember.equalsIgnoreCase(primaryName)){
        output.append(" - ");
        output.append(curMember);
        output.append(" ");
        output.append(secondaryText);
        output.append("\n");
      }
    }

    System.err.println(output.toString());

    in = new BufferedReader(new InputStreamReader(System.in));

    // The prompt is printed again on every pass, unlike acceptCertificate, which prints its first
    // prompt only once.
    for (;;) {

      /* Get the user's response */
      System.err.print(acceptPrompt);

      answer = null;
      try {        
        answer = in.readLine();
      } catch (IOException ioex) {      
        /* swallowed */
      }//end catch

      /* Accept only "yes" and "no" in any case combination, nothing else */

      if (answer != null) {
      
        if (answer.equalsIgnoreCase(acceptYes)) {
          return true;
        } else if ((answer.equalsIgnoreCase(acceptNo)) ||
          (answer.equals(""))) {
          return false;
        }//end if
      }//end if
      
      if (answer == null) {
        return false;
      }//end if
      System.err.println();
    }//end for

  }//acceptCleanedArray

  /**
   * Get the user's credential.
   
   * @param tag The tag of the agent; if it parses as a URL, its host is
   * shown in the prompt, otherwise the tag itself.
   * @param cannotDetermineContext Selects the ambiguous prompt instead of
   * the main prompt.
   * @param context String representation of the context for which these
   * credentials will be used; not used here.
   
   * @return A <code>Credential</code> object with authentication
   * information for this agent.
   
   * @exception InterruptedNamingException If we encounter an problem trying
   * to get the data from the user.
   */
  
  public Credential getCredentialFromUser
    (String tag, boolean cannotDetermineContext, String context) 
    throws InterruptedNamingException {
    
    Credential cred = null;
    
    /* Prompt the user for username and password */
    
    try {

      BufferedReader in;
      in = new BufferedReader (new InputStreamReader (System.in));
      
      String host;
      host = null;
      try {
        host = (new URLParser(tag)).getHost();
      } catch (MalformedURLException mex) {
        host = tag;
      }//end catch

      /* Prompt with predefined string substitutions */
      
      String prompt;
      Object [] objs = 
        new Object []{host};   
      if (cannotDetermineContext) {
        prompt = MessageFormat.format
          (getBundleWrapper().getString(AMBIG_PROMPT), objs);
      } else {
        prompt = MessageFormat.format
          (getBundleWrapper().getString(MAIN_PROMPT), objs);
      }//end if
      System.err.println(prompt);
      System.err.print(getBundleWrapper().getString(USERNAME_PROMPT));
      // At end of input readLine returns null, and that null becomes the username.
      String username = in.readLine();
      
      /*
       * The system property selects plain line input (the password is shown
       * in the console) instead of the native password prompt.
       */
      String password;
      // Boolean.getBoolean is true only when the property is set to "true" (case ignored); unset
      // or any other value uses the native prompt.
      if (Boolean.getBoolean("com.jalnotor.tta.admin.authentication.AdminCommandLineAuthAgent.getpass")) {
        System.err.print(getBundleWrapper().getString(PASSWORD_PROMPT));
        password = in.readLine();
      } else {
        password = getPassword(getBundleWrapper().getString(PASSWORD_PROMPT));
      }//end if
      
      /* Build the resulting credential */
      
      cred = new Credential(username, "simple", password);
      
    } catch (IOException ioex) {
      // IOException is wrapped so callers see only a NamingException, with the original kept as
      // root cause.
      InterruptedNamingException intex;
      intex = new InterruptedNamingException
        ("Problem reading username/password from user!");
      intex.setRootCause(ioex);
      throw intex;
    }//end catch
    
    return cred;
    
  }//getCredentialFromUser ()
  
  /**
   * Holds the class lock so two threads never drive the console prompt at once.
   */
  public static String getPassword(String prompt) throws IOException{
    synchronized(AdminCommandLineAuthAgent.class){
      if (!nativeGetpass) {
        if (System.console() == null) throw new IOException("No console to read the password from");
        char[] pw = System.console().readPassword("%s", prompt);
        if (pw == null) throw new IOException("No password read from the console");
        return new String(pw);
      }
      // Both the prompt bytes and the returned password use the platform default charset.
      byte[] pass=AdminCommandLineAuthAgent.getpass0(prompt.getBytes());
      return new String(pass);
    }
  }
  
  private static native byte[] getpass0(byte[] prompt) throws IOException;

}//class AdminCommandLineAuthAgent
