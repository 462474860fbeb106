package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.login.ILoginFeatureList;
import com.jalnotor.tta.server.login.WebtopSessionDeathListener;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;

/**
 * This interface defines those methods of a login context item,  used at the application side.
 * This method returns the relevant login information for the operation.
 */
public interface ILoginCtx extends IBaseLoginCtx
{
  // interface methods

  /**
   * Gets the login's secondary object specifications.
   *
   * @return the secondary specifications
   */
  public String[] getSecondarySpecs();

  /**
   * Provides information that is unique to the connection, and the connection medium.
   *
   * @return the information
   */
  public IConnectionInformation getConnectionInformation();

  /**
   * Get the EnvelopeConnectOwner for this login
   */
  public IEnvelopeConnectOwner getEnvelopeConnectOwner();

  /**
   * Accesses the ASAD Feature List that was in the "REQ" section of a Negotiate command
   * previous to this login.
   *
   * @return the feature list
   */
  public AsadFeatureList getNegotiateReqFeatureList();

  /**
   * Get's the WebtopSessionDeathListener for this login.
   * Null if not a Webtop type login
   */
  public WebtopSessionDeathListener getWebtopSessionDeathListener();

  /**
   * Sets the sessionId identifier if the server returns a session for the created environment.
   *
   * @param sessionId
   */
  public void setSessionId(String sessionId);

  /**
   * Gets the sessionId identifier if the server returns a session for the created environment.
   *
   * @return Returns the sessionId string or null
   */
  public String getSessionId();
  
  /**
   * Sets the webservicesClientId (this is the UUID returned for an anonymous login)
   */
  public void setWebservicesClientId(String webservicesClientId);

  /**
   * Gets the webservicesClientId (this is the UUID returned for an anonymous login)
   *
   * @return Returns the webservicesClientId string or null
   */
  public String getWebservicesClientId();
  
  /**
   * Sets the tccClientId (this is the UUID to be put in the CSIS header)
   */
  public void setTccClientId(String tccClientId);

  /**
   * Gets the tccClientId (this is the UUID to be put in the CSIS header)
   *
   * @return Returns the tccClientId string or null
   */
  public String getTccClientId();

  /**
   * Sets that a authencitionToken is being used
   *
   */
  public void setUsedAuthToken(boolean usedToken);

  /**
   * Gets that a authencitionToken is being used
   *
   * @return Returns the authentication flag
   */
  public boolean getUsedAuthToken();

  /**
   * Flag if we should join an already existing session or not
   *
   * @param doJoin the join flag
   */
  public void setJoin(boolean doJoin);

  /**
   * Flag if we should join an already existing session or not
   *
   * @return Returns the join flag
   */
  public boolean getJoin();


  /**
   * Flag if we should register a Webtop Death Listener
   *
   * @param registeredDeathEvent
   */
  public void setRegisteredDeathListener(boolean registeredDeathEvent);

  /**
   * Flag if we have  registered a Webtop Death Listener
   *
   * @return Returns the death listener registration flag
   */
  public boolean getRegisteredDeathListener();


  /**
   * Gets the authentication token, or null if none has been set.
   */
  public String getAuthenticationToken();
  
  /**
   * Set the authencitionToken
   *
   */
  public void setAuthenticationToken(String token);
  
  /**
   * Set that we should factor out the password before adding to ENVELOPE
   *
   * @param pcToken
   */
  public void setCachePassword(boolean pcToken);

  /**
   * Get whether to factor out the password before adding it to an environment
   *
   * @return boolean
   */
  public boolean getCachePassword();
  
  /**
   * Sets that the client locale
   *
   * @param clientLocale the client's locale string
   */
  public void setClientLocale(String clientLocale);

  /**
   * Gets the client locale
   *
   * @return String
   */
  public String getClientLocale();
  
  /**
   * Sets the server policy for this user
   *
   * @param policy the server policy object
   */
  public void setServerPolicy(IServerPolicy policy);

  /**
   * Gets the server policy for this user
   */
  public IServerPolicy getServerPolicy();
  
  /**
   * Sets login error if applicable
   *
   * @param loginError the error string if the login failed
   */
  public void setLoginErrorStr(String loginError);

  /**
   * Gets the error string if there is one
   *
   * @return String
   */
  public String getLoginErrorStr();
  
  /*
   * Sets the login information into the context as it currently exists.
   *
   * @param      tfnName  the TFName for the user's connection
   * @param      ensEquivName   the EnsName for the created environment
   * @param   featureList   the ASAD feature list to send to the client
   * @param basic_server_policy the server policy configured at server level
   */
  public void loggedIn(String tfnName, String ensEquivName,
    ILoginFeatureList featureList,
    IServerPolicy basic_server_policy);

  /**
   * Sets clarification info if any is 'had'
   *
   * @param      clarification  the string array of file issues
   */
  public void setClarification(String clarification[]);

  /**
   * Sets the Asad Feature List (only), for the resource login
   */
  public void setFeatureList(ILoginFeatureList asadFeatureList);
}
