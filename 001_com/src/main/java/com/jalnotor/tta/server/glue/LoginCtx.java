package com.jalnotor.tta.server.glue;

import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadBinary;
import com.jalnotor.tta.common.asad.AsadFeature;
import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadString;
import com.jalnotor.tta.common.asad.AsadValue;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.SgdWebtopSessionDeathListener;
import com.jalnotor.tta.server.login.ILoginFeature;
import com.jalnotor.tta.server.login.ILoginFeatureList;
import com.jalnotor.tta.server.login.WebtopSessionDeathListener;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.server.IEnvelopeConnectOwner;

import java.util.Iterator;

import javax.naming.directory.DirContext;

/**
 * This class represents application level information
 * regarding the login command on an ASAD interface.
 */
public class LoginCtx extends BaseLoginCtx implements ILoginCtx
{
  // variables
  private IConnectionInformation connectionInformation;
  /**
   * Set by loggedIn. It is null until then, and any feature list built before that sends a null
   * name.
   */
  private String ensEquivName;
  private String[] clarification;
  private AsadFeatureList negotiateReqFeatureList;
  private String[] secondarySpecs;
  private WebtopSessionDeathListener webtopSessionDeathListener;
  private AsadFeatureList loginRespFeatureList;
  private IEnvelopeConnectOwner connectOwner;

  private String sessionId;
  private String webservicesClientId;
  private String tccClientId;

  public String getEnsEquivName()
  {
    return ensEquivName;
  }

  public AsadFeatureList getLoginRespFeatureList()
  {
    return loginRespFeatureList;
  }

  /**
   * Builds an AsadList from the flat clarification array. Even indexes hold names and odd indexes
   * hold values; for example, {"a","x","b","y"} gives the two attributes a=x and b=y. An
   * odd-length array makes the last index + 1 read throw ArrayIndexOutOfBoundsException. A null
   * array, including after setLoginCompleted, gives an empty list.
   */
  public AsadList getClarification()
  {
    AsadList clarList = new AsadList(new AsadAttribute());
    if (clarification != null)
    {
      // clarification holds name/value pairs
      for (int x = 0; x < clarification.length; x += 2)
      {
        AsadAttribute att = new AsadAttribute();
        att.name(new AsadString(clarification[x]));

        AsadValue val = new AsadValue();
        // Every value is sent with syntax atom 1 and locale 0, and each attribute carries exactly
        // one value.
        val.syntaxatom(1);
        val.locale(0);
        val.value(new AsadString(clarification[x + 1]));


        AsadList xl = new AsadList(new AsadValue());
        xl.add(val);
        att.values(xl);
        att.values_length(1);

        clarList.add(att);

      }
    }
    return clarList;
  }

  // used by the server side

  /**
   * Constructs an object to hold login information
   *
   * @param secondarySpecs the secondary specs from the client
   */
  public LoginCtx(DirContext requestersInitialContext, boolean isPeer, String userName,
    int credentialType, AsadBinary credential,
    IConnectionInformation connectionInformation,
    AsadFeatureList negotiateReqFeatureList,
    AsadFeatureList loginReqFeatureList,
    String[] secondarySpecs,
    WebtopSessionDeathListener logoutNotify,
    IEnvelopeConnectOwner connectOwner)
  {
    super(requestersInitialContext, isPeer, userName,
      credentialType, credential);
    this.negotiateReqFeatureList = negotiateReqFeatureList;
    this.connectionInformation = connectionInformation;
    this.secondarySpecs = secondarySpecs;
    this.webtopSessionDeathListener = logoutNotify;
    // fqName is cleared so that it stays null until loggedIn supplies it.
    fqName = null;
    this.connectOwner = connectOwner;
    // Passwords are cached by default. Callers opt out with setCachePassword(false).
    this.cachePassword = true;
  }

  /**
   * Constructs an object to hold login information, with empty feature lists,
   * no secondary specs and a default session death listener
   */
  public LoginCtx(DirContext requestersInitialContext, boolean isPeer, String userName,
    int credentialType, AsadBinary credential, IConnectionInformation connectionInformation)
  {
    // The defaults are empty feature lists, no secondary specs, an SgdWebtopSessionDeathListener
    // and no connect owner. getEnvelopeConnectOwner therefore returns null.
    this(requestersInitialContext, isPeer, userName,
      credentialType, credential, connectionInformation,
      new AsadFeatureList(), new AsadFeatureList(),
      new String[0],
      new SgdWebtopSessionDeathListener(),
      null);
  }


  /**
   * Gets the login's secondary object specifications.
   *
   * @return the secondary specifications
   */
  public String[] getSecondarySpecs()
  {
    return secondarySpecs;
  }

  /**
   * Provides information that is unique to the connection, and the connection medium.
   *
   * @return the information
   */
  public IConnectionInformation getConnectionInformation()
  {
    return connectionInformation;
  }

  /**
   * Get the EnvelopeConnectOwner for this login
   */
  public IEnvelopeConnectOwner getEnvelopeConnectOwner()
  {
    return connectOwner;
  }

  /**
   * Accesses the ASAD Feature List that was in the "REQ" section of a Negotiate command
   * previous to this login.
   *
   * @return the feature list
   */
  public AsadFeatureList getNegotiateReqFeatureList()
  {
    return negotiateReqFeatureList;
  }

  /**
   * Get's the WebtopSessionDeathListener for this login.
   * Null if not a Webtop type login
   */
  public WebtopSessionDeathListener getWebtopSessionDeathListener()
  {
    return webtopSessionDeathListener;
  }


  /**
   * Sets the sessionId identifier if the server returns a session for the created environment.
   *
   * @param sessionId
   */
  public void setSessionId(String sessionId)
  {
    this.sessionId = sessionId;
  }

  /**
   * Gets the sessionId identifier if the server returns a session for the created environment.
   *
   * @return Returns the sessionId string or null
   */
  public String getSessionId()
  {
    return sessionId;
  }

  /**
   * Sets the webservicesClientId
   *
   * @param webservicesClientId
   */
  public void setWebservicesClientId(String webservicesClientId)
  {
    this.webservicesClientId = webservicesClientId;
  }

  /**
   * Gets the webservicesClientId
   *
   * @return Returns the webservicesClientId string or null
   */
  public String getWebservicesClientId()
  {
    return webservicesClientId;
  }
  
  /**
   * Sets the tccClientId
   *
   * @param tccClientId
   */
  public void setTccClientId(String tccClientId)
  {
    this.tccClientId = tccClientId;
  }
  
  /**
   * Gets the tccClientId
   *
   * @return the tccClientId
   */
  public String getTccClientId()
  {
    return tccClientId;
  }
  
  /**
   * Set login was authToken
   *
   * @param usedAuthToken Boolean indicator
   */
  public void setUsedAuthToken(boolean usedAuthToken)
  {
    this.usedAuthToken = usedAuthToken;
  }

  /**
   * Get login was a authToken
   *
   * @return Returns boolean indicator
   */
  public boolean getUsedAuthToken()
  {
    return usedAuthToken;
  }


  private boolean join;
  private boolean registeredDeathEvent;
  private String loginErrorStr;
  private String authenticationToken;
  private boolean cachePassword;
  private boolean usedAuthToken;
  private String clientLocale;
  private IServerPolicy serverPolicy;


  /**
   * Set we want to join to existing session
   *
   * @param join Boolean indicator
   */
  public void setJoin(boolean join)
  {
    this.join = join;
  }

  /**
   * Gets that we want to join to existing session
   *
   * @return Returns boolean indicator
   */
  public boolean getJoin()
  {
    return join;
  }


  /**
   * Set we have registerd the WebtopDeathListener
   *
   * @param registeredDeathEvent Boolean indicator
   */
  public void setRegisteredDeathListener(boolean registeredDeathEvent)
  {
    this.registeredDeathEvent = registeredDeathEvent;
  }

  /**
   * Gets that we have registered the WebtopDeathListener
   *
   * @return Returns boolean indicator
   */
  public boolean getRegisteredDeathListener()
  {
    return registeredDeathEvent;
  }

  /**
   * Set the authencitionToken
   *
   * @param token Token
   */
  public void setAuthenticationToken(String token)
  {
    this.authenticationToken = token;
  }

  /**
   * Get the authencitionToken
   *
   * @return String
   */
  public String getAuthenticationToken()
  {
    return authenticationToken;
  }

  /**
   * Set that we should factor out the password before adding to ENVELOPE
   *
   * @param pcToken Boolean indicator
   */
  public void setCachePassword(boolean pcToken)
  {
    this.cachePassword = pcToken;
  }

  /**
   * Get whether to factor out the password before adding it to an environment
   *
   * @return boolean
   */
  public boolean getCachePassword()
  {
    return cachePassword;
  }

  
  /**
   * Set the client locale
   *
   * @param clientLocale the client's locale string
   */
  public void setClientLocale(String clientLocale)
  {
    this.clientLocale = clientLocale;
  }
  
  
  /**
   * Get the client locale
   *
   * @return String
   */
  public String getClientLocale()
  {
    return clientLocale;
  }

  
  
  /**
   * Sets the server policy for this user
   *
   * @param userServerPolicy object
   */
  public void setServerPolicy(IServerPolicy userServerPolicy)
  {
    this.serverPolicy = userServerPolicy;
  }

  /**
   * Gets the server policy for this user
   *
   * @return the user server_policy object
   */
  public IServerPolicy getServerPolicy()
  {
    return serverPolicy;
  }
  
  
  /**
   * Sets login error if applicable
   *
   * @param loginError the error string if the login failed
   */
  public void setLoginErrorStr(String loginError)
  {
    this.loginErrorStr = loginError;
  }


  /**
   * Gets the error string if there is one
   *
   * @return String
   */
  public String getLoginErrorStr()
  {
    return loginErrorStr;
  }

  /**
   * Sets the login information into the context as it currently exists.
   *
   * @param      fqName  the fully qualified TFName for the user's connection
   * @param      ensName   the EnsName for the created environment
   * @param     featureList   the ASAD feature list to send to the client
   * @param server_policy  the server policy configured for this Tframework
   */
  public void loggedIn(String fqName, String ensName,
    ILoginFeatureList featureList, IServerPolicy server_policy)
  {
    // fqName and ensEquivName must be set first. The feature list built below reads ensEquivName
    // through getEnsEquivName.
    this.fqName = fqName;
    this.ensEquivName = ensName;
    // create an AsadFeatureList from the feature list, skipping features without a value
    AsadFeatureList alf = new AsadFeatureList();
    Iterator itList = featureList.getAll();
    while (itList.hasNext())
    {
      ILoginFeature innrFeature = (ILoginFeature)itList.next();
      Object data = innrFeature.getValue();

      AsadFeature f = new AsadFeature();
      f.name(new AsadString(innrFeature.getName()));
      // A feature with a null value is left out of the response, and the AsadFeature already built
      // for it is discarded.
      if (data == null)
      {
        continue;
      }
      else
      {
        f.data(new AsadBinary(data.toString()));
        alf.items().add(f);
      }
    }

    // Also add the array members into the return string
    try
    {
      // The shared replication manager is tried first. Only when it is null does the code fall
      // back to creating one from the policy's initial context.
      IReplicationManager replicationManager = ReplicationManager.getInstance();
      if (replicationManager == null)
      {
        replicationManager = ReplicationManager.getInstance(server_policy.getInitialTFNContext());
      }

      // Each array member becomes its own "arrayMember" feature, so the name repeats once per
      // member.
      String[] amNames = replicationManager.getArrayMembers();

      for (int x = 0; x < amNames.length; x++)
      {
        AsadFeature f = new AsadFeature();
        f.name(new AsadString("arrayMember"));
        f.data(new AsadBinary(amNames[x]));
        alf.items().add(f);
      }
    }
    catch (Exception e)
    {
      // don't pass exceptions to caller
    }

    // add the ENS equivalent name
    AsadFeature f = new AsadFeature();
    f.name(new AsadString("ensequivname"));
    f.data(new AsadBinary(this.getEnsEquivName()));
    alf.items().add(f);

    // items_length must match the final item count. It is set only after all items, including
    // ensequivname, have been added.
    alf.items_length(alf.items().length());
    loginRespFeatureList = alf;
  }

  /**
   * Sets clarification info if any is 'had'
   *
   * @param      clarification  the string array of file issues
   */
  public void setClarification(String clarification[])
  {
    this.clarification = clarification;
  }

  /**
   * Sets the login response feature list from the given feature list,
   * adding the ENS equivalent name.
   */
  public void setFeatureList(ILoginFeatureList featureList)
  {
    // create an AsadFeatureList from the feature list, skipping features without a value
    AsadFeatureList alf = new AsadFeatureList();
    Iterator itList = featureList.getAll();
    while (itList.hasNext())
    {
      ILoginFeature innrFeature = (ILoginFeature)itList.next();
      Object data = innrFeature.getValue();

      AsadFeature f = new AsadFeature();
      f.name(new AsadString(innrFeature.getName()));
      if (data == null)
      {
        continue;
      }
      else
      {
        f.data(new AsadBinary(data.toString()));
        alf.items().add(f);
      }
    }

    // Unlike loggedIn, this does not set ensEquivName and adds no array members. The ensequivname
    // sent is whatever loggedIn last stored, or null.
    AsadFeature f = new AsadFeature();
    f.name(new AsadString("ensequivname"));
    f.data(new AsadBinary(this.getEnsEquivName()));
    alf.items().add(f);

    alf.items_length(alf.items().length());
    loginRespFeatureList = alf;
  }


  /**
   * Flags a login as complete.
   */
  public void setLoginCompleted()
  {
    // After completion, clarification, the negotiate feature list and the secondary specs are
    // released. Their getters then return null, and getClarification returns an empty list.
    super.setLoginCompleted();
    clarification = null;
    negotiateReqFeatureList = null;
    secondarySpecs = null;
  }

}
