package com.jalnotor.tta.server.login.securid;

import com.rsa.authagent.authapi.AuthAgentException;
import com.rsa.authagent.authapi.AuthSession;
import com.rsa.authagent.authapi.AuthSessionFactory;
import com.jalnotor.cid.cache.DictionaryCache;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamingEvent;

/**
 * This class acts as the client side proxy for the RSA Authentication API.
 */
public class SecurIDServiceProvider  implements ISecurIDServiceProvider {

    /**
     * Names of the directory attributes for the SecurID settings; configChanged reads the login
     * authority value through TTA_SECURID_LOGINAUTH.
     */
    public static final String    TTA_SECURID_LOGINAUTH     = "lorranix-config-components-securidloginauthority";   //$NON-NLS-1$
    public static final String    TTA_SECURID_CONFIGPATH    = "lorranix-config-server-securidpropdir";              //$NON-NLS-1$
    public static final String    TTA_SECURID_USERMAPPING   = "lorranix-config-array-securidusermapping";           //$NON-NLS-1$
    public static final String    TTA_SECURID_TIMEOUT       = "lorranix-config-array-securidtimeout";               //$NON-NLS-1$
    private AuthSessionFactory rsaAPI;
    private SecurIDListener    listener;
    private String             configpath;
    private static SecurIDServiceProvider instance = null;
    private IBasicServerPolicy       m_serverPolicy;
    private DirContext         m_ctx;
    private boolean            connected;
    private DictionaryCache    m_dict;
    private MessageDigest      m_digest;
    private final Object       m_rsaLock = new Object();
    private Thread             m_expirer;

    /**
     * Private so that getServiceProvider is the only way to get an instance. Any exception during
     * setup is logged and not rethrown, so fields set after the failing step stay null.
     */
    private SecurIDServiceProvider() {
        try {

            m_serverPolicy = BasicServerPolicy.getBasicServerPolicy();
            m_ctx = m_serverPolicy.getInitialTFNContext();
            int time = m_serverPolicy.getServerConfig().getIntValue("timeout", "lorranix.config.login.securid"); //$NON-NLS-1$//$NON-NLS-2$
            m_dict = new DictionaryCache(time);
            configpath = m_serverPolicy.getServerConfig().getStringValue("securidpropdir", "lorranix.config.server"); //$NON-NLS-1$//$NON-NLS-2$

            // Used only by getUUIDLogString, which hashes session keys before they are logged.
            m_digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
            initialiselistener(m_ctx);
            connected = false;
        } catch (Exception e) {
            SecurIDLogPolicy.POLICY.securIDException(e);
        }
        // If getBasicServerPolicy threw above, m_serverPolicy is still null and this line throws
        // NullPointerException out of the constructor.
        if (m_serverPolicy.getServerConfig().getIntValue("securidloginauthority", "lorranix.config.components").intValue() == 1) { //$NON-NLS-1$ //$NON-NLS-2$
            startRSA();
        }
    }

    /**
     * Synchronized so concurrent first callers cannot build two providers and start the RSA
     * threads twice.
     */
    public static synchronized SecurIDServiceProvider getServiceProvider() {
        if (instance == null) {
            instance = new SecurIDServiceProvider();
        }
        return instance;
    }

    /**
     * The RSA connection is made on a separate thread, so the caller returns before rsaAPI is set.
     * Until then, authenticate fails and returns 1.
     */
    protected void startRSA() {
        Runnable startTask = new Runnable() {
            @Override
            public void run() {
                // connected is read and set under m_rsaLock, so start and stop requests run one
                // at a time.
                synchronized (m_rsaLock) {
                    if (connected) {
                        return;
                    }
                    try {
                        rsaAPI = AuthSessionFactory.getInstance(configpath);
                        connected = true;
                        // Records in the server configuration that the service is running; stopRSA
                        // writes 0 back.
                        m_serverPolicy.getServerConfig().setIntValue(Integer.valueOf(1), "securidservice", "lorranix.config.components"); //$NON-NLS-1$ //$NON-NLS-2$
                        SecurIDLogPolicy.POLICY.securIDServiceHasStarted();
                    } catch (AuthAgentException e) {
                        SecurIDLogPolicy.POLICY.securIDException(e);
                    }
                }

            }
        };
        new Thread(startTask).start();
        // The expirer thread is started once, on the first call.
        synchronized (this) {
            if (m_expirer == null) {
                m_expirer = new Thread(m_dict, "RSA Session Expirer"); //$NON-NLS-1$
                // A daemon: it must not keep a finished installer or tool alive.
                m_expirer.setDaemon(true);
                m_expirer.start();
            }
        }
    }

    @Override
    public void stopRSA() {
        // Shutdown also runs on its own thread. The session cache is left as it is, so cached
        // sessions outlive the factory.
        Runnable stopTask = new Runnable() {
            @Override
            public void run() {

                synchronized (m_rsaLock) {
                    if (!connected) {
                        return;
                    }
                    try {
                        rsaAPI.shutdown();
                        connected = false;
                        rsaAPI = null;
                        m_serverPolicy.getServerConfig().setIntValue(Integer.valueOf(0), "securidservice", "lorranix.config.components"); //$NON-NLS-1$ //$NON-NLS-2$
                        SecurIDLogPolicy.POLICY.securIDServiceHasStopped();
                    } catch (AuthAgentException e) {
                        SecurIDLogPolicy.POLICY.securIDException(e);
                    }
                }

            }
        };
        new Thread(stopTask).start();
    }

    @Override
    public void configChanged(NamingEvent event) {
        // Assumes both bindings are SearchResults that carry the login authority attribute. Any
        // exception from a missing value is logged and ignored.
        Attributes oldAttributes = ((SearchResult) event.getOldBinding()).getAttributes();
        Attributes newAttributes = ((SearchResult) event.getNewBinding()).getAttributes();
        Attribute oldAttribute = oldAttributes.get(TTA_SECURID_LOGINAUTH);
        Attribute newAttribute = newAttributes.get(TTA_SECURID_LOGINAUTH);
        try {
            long oldValue = Long.valueOf((Long) oldAttribute.get());
            long newValue = Long.valueOf((Long) newAttribute.get());

            // Only transitions between 0 and 1 matter; an unchanged value or any other value does
            // nothing.
            if ((oldValue == 0) && (newValue == 1)) {
                startRSA();
            } else if ((oldValue == 1) && (newValue == 0)) {
                stopRSA();
            }
        } catch (Exception e) {
            SecurIDLogPolicy.POLICY.securIDException(e);
        }
    }

    private void initialiselistener(DirContext context) {
        try {
            listener = new SecurIDListener(context);
        } catch (NamingException e) {
            SecurIDLogPolicy.POLICY.securIDException(e);
        }
    }

    /**
     * Returns Authentication api return status code.
     * 
     * @see com.jalnotor.tta.server.login.securid.ISecurIDServiceProvider#authenticate(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public int authenticate(String userId, String passcode, String sessionKey) {
        AuthSession session;
        // Status 1 is the default, so every failure path reports the same code as a rejected
        // passcode.
        int i = 1;
        try {

            // Get the user's current session from dictionary using session key.
            // Create a new session if user does not have one, and lock it.
            if (m_dict.get(sessionKey) == null) {

                SecurIDLogPolicy.POLICY.securIDAuthSessionCreated(userId, getUUIDLogString(sessionKey));
                session = rsaAPI.createUserSession();
                m_dict.put(sessionKey, new SecurIDCachedObject(session));
                // The session is cached before lock is called; if lock throws, the cached session
                // remains and later calls reuse it.
                session.lock(userId);

            } else {

                session = ((SecurIDCachedObject) m_dict.get(sessionKey)).getSession();
            }

            // Authentication status of 2 means need to ask for the next code.
            // Calling next will place the code contained in the passcode into the rsa security session for authentication.
            if (session.getAuthStatus() == 2) {
                i = session.next(passcode);
            }
            // Otherwise the passcode is checked for the user.

            else {
                i = session.check(userId, passcode);
            }

            // A status of 0 or 1 ends the exchange, so the cached session is removed.
            if ((m_dict.get(sessionKey)) != null) {
                // Statuses 0 and 1 end the exchange. Any other status keeps the session so the
                // follow-up calls (next code, PIN) can find it by key.
                if (i == 0 || i == 1) {
                    m_dict.remove(sessionKey);
                }

            }
            return i;
        } catch (Exception e) {
            SecurIDLogPolicy.POLICY.securIDOperationFailed(e);
            // An exception, including rsaAPI being null before start, is reported as status 1.
            return 1;
        }
    }

    /**
     * Returns the Authentication Api return status code after setting the PIN.
     * 
     * @see com.jalnotor.tta.server.login.securid.ISecurIDServiceProvider#setPIN(java.lang.String, java.lang.String)
     */
    @Override
    public int setPIN(String pin, String sessionKey) {

        // With no cached session for the key, 1 is returned without contacting RSA.
        int i = 1;

        if ((m_dict.get(sessionKey)) != null) {

            AuthSession session = ((SecurIDCachedObject) m_dict.get(sessionKey)).getSession();

            try {

                i = session.pin(pin);

            } catch (AuthAgentException e) {
                SecurIDLogPolicy.POLICY.securIDOperationFailed(e);
                // An API error gives 7, which differs from the 1 returned when no session exists.
                return 7;
            }

        }
        return i;

    }

    /**
     * Returns The maximum length of a valid PIN.
     * 
     * @see com.jalnotor.tta.server.login.securid.ISecurIDServiceProvider#getMaxPIN(java.lang.String)
     */
    @Override
    public int getMaxPIN(String sessionKey) {

        // -1 means either no cached session or an API error.
        if ((m_dict.get(sessionKey)) != null) {
            try {
                return ((SecurIDCachedObject) m_dict.get(sessionKey)).getSession().getPinData().getMaxPinLength();
            } catch (AuthAgentException e) {
                SecurIDLogPolicy.POLICY.securIDOperationFailedMessage(e);
                return -1;
            }
        }
        return -1;

    }

    /**
     * Returns The minimum length of a valid PIN.
     * 
     * @see com.jalnotor.tta.server.login.securid.ISecurIDServiceProvider#getMinPIN(java.lang.String)
     */
    @Override
    public int getMinPIN(String sessionKey) {

        if ((m_dict.get(sessionKey)) != null) {

            try {

                return ((SecurIDCachedObject) m_dict.get(sessionKey)).getSession().getPinData().getMinPinLength();

            } catch (AuthAgentException e) {

                e.printStackTrace();
                SecurIDLogPolicy.POLICY.securIDOperationFailed(e);
                return -1;
            }
        }
        return -1;

    }

    /**
     * Returns the system PIN of the session, or null if there is none or it can't be read.
     * 
     * @see com.jalnotor.tta.server.login.securid.ISecurIDServiceProvider#getSysPIN(java.lang.String)
     */
    @Override
    public String getSysPIN(String sessionKey) {

        String syspin;

        try {

            // With no cached session, null is returned without logging.
            if (((SecurIDCachedObject) m_dict.get(sessionKey)) == null) {
                return null;
            }

            syspin = ((SecurIDCachedObject) m_dict.get(sessionKey)).getSession().getPinData().getSystemPin();

        } catch (AuthAgentException e) {
            // An API error gives null, the same result as having no system PIN.
            syspin = null;
        }

        return syspin;

    }

    /**
     * Returns true if the Server requires an alphanumeric PIN, else it returns false.
     * 
     * @see com.jalnotor.tta.server.login.securid.ISecurIDServiceProvider#isAlphaNumericPIN(java.lang.String)
     */
    @Override
    public boolean isAlphaNumericPIN(String sessionKey) {

        if ((m_dict.get(sessionKey)) != null) {
            try {

                return ((SecurIDCachedObject) m_dict.get(sessionKey)).getSession().getPinData().isAlphanumeric();

            } catch (AuthAgentException e) {
                SecurIDLogPolicy.POLICY.securIDOperationFailed(e);
                return false;
            }
        }

        return false;

    }

    /**
     * Returns Flag indicating whether the user can enter a PIN.
     * 
     * @see com.jalnotor.tta.server.login.securid.ISecurIDServiceProvider#getPINMode(java.lang.String)
     */
    @Override
    public int getPINMode(String sessionKey) {

        if ((m_dict.get(sessionKey)) != null) {
            try {

                return ((SecurIDCachedObject) m_dict.get(sessionKey)).getSession().getPinData().getUserSelectable();
            } catch (AuthAgentException e) {
                SecurIDLogPolicy.POLICY.securIDOperationFailed(e);
                return -1;
            }
        }

        // Only the missing-session case is logged here; API errors are logged in the catch block
        // above.
        SecurIDLogPolicy.POLICY.securIDUnexpectedError("Unable to determine users PIN mode."); //$NON-NLS-1$
        return -1;
    }

    /**
     * Returns defaultValue when value is null.
     */
    protected boolean bool(boolean defaultValue, Boolean value) {
        return (value == null) ? defaultValue : value.booleanValue();
    }

    @Override
    public void expireSession(String sessionKey) {

        // Removing a key that is not cached does nothing.
        if ((m_dict.get(sessionKey)) != null) {

            m_dict.remove(sessionKey);
        }
    }

    @Override
    public String getUUIDLogString(String input) {
        // Gives an unsigned hex MD5 of the key in the platform charset. Leading zeros are dropped,
        // so the result can be shorter than 32 characters. MessageDigest is not thread safe, so
        // callers take turns using it.
        synchronized (m_digest) {
            return new BigInteger(1, m_digest.digest(input.getBytes())).toString(16);
        }
    }
}
