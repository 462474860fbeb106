/*
 * Command-line client that reads a username and password from a properties file and calls a webtop
 * session web service. It can create a session, fetch a session token or end a session. main
 * checks the argument count, builds the client (whose constructor loads the credentials), then
 * dispatches on the operation argument. The create and token operations print the value parsed
 * from the service reply; end prints nothing. Each call asks the shared locator for the webtop
 * session endpoint.
 */
package com.oracle.sgd.client;

import com.lorranix.tta.webservices.IServiceLocator;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SOAPClient {
    public static final String LOCALHOST = "localhost";
    public static final String WEBTOPSESSION = "webtopsession";

    /**
     * Client id and locale sent with every authenticate call made by createSession.
     */
    public static final String DEFAULT_CLIENTID = "abcdef";
    public static final String DEFAULT_LOCALE = "en-us";

    public static final String PROMPT_CREDS = "Credentials for ";
    public static final String PROMPT_USERNAME = "Username: ";
    public static final String PROMPT_PASSWORD = "Password: ";

    // Property names - used in the credentials file.
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";

    // Supported operations
    public static final String OP_CREATESESSION = "create";
    public static final String OP_GETTOKEN = "token";
    public static final String OP_ENDSESSION = "end";

    /** Minimum number of command-line arguments. */
    public static final int MIN_ARGS = 2;

    private static final Logger LOG = Logger.getLogger(SOAPClient.class.getName());

    private final IServiceLocator locator = ServiceLocatorHolder.getLocator();

    private String username;

    private String password;

    public static void main(String[] args) {
        // The first argument is the credentials file path and the second the operation; token and
        // end also need a session id, so they require exactly three arguments.
        if (args.length < MIN_ARGS) {
            usage();
            return;
        }

        SOAPClient c;

        try {
            // A missing or incomplete credentials file throws IOException here, before any
            // operation runs, and lands in the same warning handler below.
            c = new SOAPClient(args[0]);
            switch (args[1]) {
                case OP_CREATESESSION: {
                    String session = c.createSession();
                    System.out.println(session);
                    return;
                }
                case OP_GETTOKEN: {
                    if (args.length != 3) {
                        usage();
                        return;
                    }
                    String token = c.getToken(args[2]);
                    System.out.println(token);
                    return;
                }
                case OP_ENDSESSION: {
                    if (args.length != 3) {
                        usage();
                        return;
                    }
                    c.endSession(args[2]);
                    return;
                }
                default:
                    // An unknown operation becomes an IOException so that it reaches the shared
                    // warning log rather than escaping main.
                    throw new IOException("Invalid operation: " + args[1]);
            }
        } catch (IOException ex) {
            // RemoteException from the service calls extends IOException, so web service failures
            // are logged here too; nothing is rethrown and main returns normally.
            LOG.log(Level.WARNING, "Error calling {0}: {1}", new Object[]{args[1], ex});
        }
    }

    public static void usage() {
        System.out.println("Usage: SOAPClient <creds> <op> [<params>]");
    }

    /**
     * Sets up the webservices client.
     *
     * @param credentialsFile path to file containing credentials
     */
    public SOAPClient(String credentialsFile) throws IOException {
        readCredentials(credentialsFile);
    }

    /**
     * Reads username and password properties from the given file.
     *
     * @throws IOException if the file can't be read or lacks either credential
     */
    private void readCredentials(String credsFile) throws IOException {
        Properties props = new Properties();
        // The stream is closed once the properties are loaded.
        try (FileInputStream in = new FileInputStream(credsFile)) {
            props.load(in);
        }

        // Both keys are read before the check, so a file lacking either one fails as a whole.
        username = props.getProperty(USERNAME);
        password = props.getProperty(PASSWORD);
        if ((username == null) || (password == null)) {
            throw new IOException("No credentials available");
        } else {
            // Trailing whitespace in the file is dropped, e.g. "password=abc " yields "abc".
            username = username.trim();
            password = password.trim();
        }
    }

    /**
     * Authenticates to the webservice.
     *
     * @return the user's session id
     */
    public String createSession() throws RemoteException {
        String authMsg = locator.getWebtopSession().authenticate(username, password,
                DEFAULT_CLIENTID, DEFAULT_LOCALE);
        // The reply text is parsed and the first value of its scottasessioncookie attribute
        // becomes the session id passed later to getToken and endSession.
        String sid = new ResponseParser().parse(authMsg).getAttribute("scottasessioncookie")[0];
        return sid;
    }

    public String getToken(String sessionID) throws RemoteException {
        // The session id must come from createSession; the first sessiontoken value of the parsed
        // reply is returned.
        String tokenMsg = locator.getWebtopSession().getSessionToken(sessionID);
        String token = new ResponseParser().parse(tokenMsg).getAttribute("sessiontoken")[0];
        return token;
    }

    public void endSession(String sessionID) throws RemoteException {
        // Nothing is returned, so a failure shows only as a RemoteException.
        locator.getWebtopSession().endSession(sessionID, true);
    }
}
