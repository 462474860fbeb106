package com.jalnotor.tta.server.printing;

import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.services.BaseExternalService;
import com.jalnotor.tta.server.services.BaseExternalTalkingHelper;
import com.jalnotor.tta.server.services.ExternalLauncher;
import com.jalnotor.tta.server.services.ServiceException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.naming.directory.DirContext;

/**
 * Provides the printing administrating facility
 * 
 * Duties: The PrintAdmService class is responsible for: * Launching the
 * ttaprintadm binary, and sending it commands * Provide methods to remotely
 * disable/enable print services on this server
 * 
 */
public class PrintAdmService extends BaseExternalService {

  private static final long serialVersionUID = -2469208122655983542L;

  /**
   * Charset name passed to String.getBytes and new String, so commands and replies are encoded as
   * UTF-8 in both directions.
   */
  static final String ENC_UTF8 = "UTF8";
  private static final String CMDPOSTFIX = "=";
  /**
   * Each command ends with "=", the same character sendMessage splits replies on, so a sent
   * command reads "printadm_enable=".
   */
  private static final String PRINTADM_ENABLE = "printadm_enable" + CMDPOSTFIX;
  private static final String PRINTADM_DISABLE = "printadm_disable" + CMDPOSTFIX;
  private static final String PRINTADM_PURGE = "printadm_purge" + CMDPOSTFIX;
  private static final String CODEREPLY = "code";
  private static final String SEPARATOR = "\t";

  private String defaultdomain = "";
  /**
   * Relative paths are resolved against the install directory in startBinary; a value starting
   * with File.separator is used as given.
   */
  private String binaryname = "bin" + File.separator + "bin" + File.separator + "ttaprintadm";
  private String helpername = "bin" + File.separator + "bin" + File.separator + "ttahelper";
  private String[] authconfig = new String[0];
  private String[] objectclasses = {"top", "person"};
  private int cachetimeout = 120;

  // Variables for our communication with the binary
  private transient InputStream input;
  private transient OutputStream output;
  private transient BaseExternalTalkingHelper externalprocess;

  public String getDefaultDomain() {
    return defaultdomain;
  }

  public void setDefaultDomain(String _domain) {
    defaultdomain = _domain;
  }

  public String getBinaryName() {
    return binaryname;
  }

  public void setBinaryName(String _name) {
    binaryname = _name;
  }

  public String getHelperName() {
    return helpername;
  }

  public void setHelperName(String _name) {
    helpername = _name;
  }

  public String[] getAuthConfig() {
    return authconfig;
  }

  public String getAuthConfig(int i) {
    return authconfig[i];
  }

  public void setAuthConfig(String[] _config) {
    authconfig = _config;
  }

  public void setAuthConfig(int i, String _config) {
    authconfig[i] = _config;
  }

  public String[] getObjectClasses() {
    return objectclasses;
  }

  public String getObjectClasses(int i) {
    return objectclasses[i];
  }

  public void setObjectClasses(String[] _oc) {
    objectclasses = _oc;
  }

  public void setObjectClasses(int i, String _oc) {
    objectclasses[i] = _oc;
  }

  public int getCacheTimeOut() {
    return cachetimeout;
  }

  public void setCacheTimeOut(int _timeout) {
    cachetimeout = _timeout;
  }

  /**
   * Called once the helper connects back; the socket streams become the channel sendMessage writes
   * to and reads from. If they cannot be obtained the helper is destroyed, so later sends fail
   * with "no external binary".
   */
  public void helperConnected(Socket socket, String helperInput) {
    try {
      input = socket.getInputStream();
      output = socket.getOutputStream();
    } catch (IOException ioe) {
      externalprocess.destroy();
      externalprocess = null;
    }
  }

  public void reOpenLogs() {
  }

  public void reReadConfig() {
  }

  public void start(IServerPolicy sp, DirContext initialTFNContext)
      throws ServiceException {
    startBinary(sp);
  }

  public synchronized void shutdownNicely() throws ServiceException {
    if (externalprocess != null) {
      externalprocess.destroy();
      externalprocess = null;
    }
  }

  public synchronized void shutdownNow() throws ServiceException {
    if (externalprocess != null) {
      externalprocess.destroy();
      externalprocess = null;
    }
  }

  // ************* Public methods for external use *******************

  /**
   * Set printing service enabled
   * 
   * @return null for failure
   */
  public String printadm_enable() {
    String reply = null;
    try {
      reply = sendMessage(PRINTADM_ENABLE);
    } catch (Exception e) {
    }
    return reply;
  }

  /**
   * Disable printing service.
   * 
   * @return null for failure
   */
  public String printadm_disable() {
    String reply = null;
    try {
      reply = sendMessage(PRINTADM_DISABLE);
    } catch (Exception e) {
    }
    return reply;
  }

  /**
   * Purge all pending print jobs
   * 
   * @return null for failure
   */
  public String printadm_purge() {
    String reply = null;
    try {
      reply = sendMessage(PRINTADM_PURGE);
    } catch (Exception e) {
    }
    return reply;
  }

  // ***************** Package-private methods below ***********************

  /**
   * Start the binary. Does nothing if it is already running.
   * 
   * @param sp ServerPolicy
   * @exception ServiceException If any errors occur.
   */
  void startBinary(IServerPolicy sp) throws ServiceException {
    // Only start the binary if it is not running yet
    if (externalprocess != null) {
      return;
    }
    // Try to start the binary
    try {
      ExternalLauncher elauncher = sp.getServiceRegister().getExternalLauncher();
      String fixedbinaryname = binaryname;
      // Throws StringIndexOutOfBoundsException on an empty name, which surfaces as a
      // ServiceException below.
      if (!fixedbinaryname.substring(0, 1).equals(File.separator)) {
        fixedbinaryname = sp.getBootstrapValues().getInstallDir() + File.separator
            + fixedbinaryname;
      }
      // The helper is started with the binary path as its argument, joined by a single space, so a
      // path containing spaces is split.
      externalprocess = (BaseExternalTalkingHelper) elauncher.launchExternalTalkingHelper(sp
          .getBootstrapValues().getInstallDir() + File.separator + helpername + " "
          + fixedbinaryname, this);
    } catch (Exception e) {
      throw new ServiceException(
          "Failed to start printadm binary: " + e.getMessage());
    }
  }

  /**
   * Sends a message to the binary, and waits for a reply.
   * 
   * @param _msg The message
   * @return The contents of the reply with errorcode stripped of
   * @exception Exception If any errors occur, or if the reply is bad.
   */
  synchronized String sendMessage(String _msg) throws Exception {
    // If we have no external program then throw exception
    if (externalprocess == null) {
      throw new Exception("Cannot send message if no external binary");
    }

    // Make line
    String line = _msg + "\n";

    // Write it
    try {
      output.write(line.getBytes(ENC_UTF8));
    } catch (IOException ioe) {
      throw new Exception(
          "Failed to write message to printadm binary: " + ioe.getMessage());
    }

    // Read the reply
    byte[] buffer = new byte[256];
    // Reads byte by byte up to and including the newline; the buffer doubles when full, so a
    // 300-byte reply grows it from 256 to 512.
    int pos = 0;
    int c = -1;
    try {
      do {
        c = input.read();
        buffer[pos++] = (byte) ((c < 128) ? c : (c - 256));
        if (pos >= buffer.length) {
          byte[] newbuffer = new byte[2 * buffer.length];
          System.arraycopy(buffer, 0, newbuffer, 0, buffer.length);
          buffer = newbuffer;
        }
      } while ((c != '\n') && (c >= 0));
    } catch (IOException ioe) {
      throw new Exception(
          "Failed to read message from printadm binary: " + ioe.getMessage());
    }
    // EOF before any newline means the binary went away; a partial line is discarded.
    if (c == -1) {
      throw new Exception("Got EOF while reading from external binary");
    }
    // Drops the trailing newline from the length so it is not decoded.
    if (pos > 0) buffer[--pos] = 0;

    // Parse the reply
    String reply = null;
    try {
      reply = new String(buffer, 0, pos, ENC_UTF8);
      // Delimiters are returned as tokens, so "code=0\tok" yields "code", "=", "0", "\t", "ok".
      StringTokenizer st = new StringTokenizer(reply, SEPARATOR + CMDPOSTFIX, true);
      String complete = CODEREPLY;
      if (st.nextToken().compareTo(complete) != 0) {
        throw new Exception();
      }
      complete = CMDPOSTFIX;
      if (st.nextToken().compareTo(complete) != 0) {
        throw new Exception();
      }
      int code = Integer.parseInt(st.nextToken());
      StringBuilder reply_sb = new StringBuilder();
      // The remainder keeps its tab and "=" delimiters, so the payload is returned verbatim after
      // the code.
      while (st.hasMoreTokens()) {
        reply_sb.append(st.nextToken());
      }
      reply = reply_sb.toString();
      // Only code 0 is success; any other code falls through to the error thrown after the try
      // block.
      if (code == 0) {
        return reply;
      }
    } catch (Exception e) {
      // Covers a missing "code" or "=", a non-numeric code and running out of tokens.
      throw new Exception("Bad reply from printadm binary: " + reply + " " + e);
    }
    throw new Exception("The printadm binary sent an error: " + reply);
  }
}
