package com.jalnotor.tta.server.login.securid;

import java.lang.reflect.InvocationTargetException;

public class SecurIDServiceProviderFactory {

	/** Classes of the SecurID API that must be loadable */
	private static final String[] REQUIRED_SECURID_CLASSES = {
		"com.rsa.authagent.authapi.AuthAgentException",
		"com.rsa.authagent.authapi.AuthSession",
		"com.rsa.authagent.authapi.AuthSessionFactory",
		"com.rsa.authagent.authapi.PinData"
	};
	private static final String CONCRETE_SERVICE_PROVIDER_CLASS = "com.jalnotor.tta.server.login.securid.SecurIDServiceProvider";
	
    /**
     * Loads the provider reflectively, so this class stays usable when the RSA classes are absent.
     */
    public static ISecurIDServiceProvider getSecurIDServiceProvider()
        throws SecurIDUnavailableException, SecurIDServiceProviderException
    {

        // A missing SecurID API is reported as unavailable rather than as a provider error.
        if (!isSecurIDAvailable()) {
            // A missing API is reported as unavailable and is not treated as an error.
            throw new SecurIDUnavailableException();
        }

        // Invoke the static getServiceProvider method of the concrete provider class.
        Object securIDServiceProvider = null;
        try {
        	// Calls the static getServiceProvider with no target. Because the singleton
        	// constructor logs its own errors, a partly initialised provider can still be returned
        	// here.
        	securIDServiceProvider = Class.forName(CONCRETE_SERVICE_PROVIDER_CLASS).
            getMethod( "getServiceProvider").invoke( null );

            return ( ISecurIDServiceProvider ) securIDServiceProvider;
        }
        catch (ClassNotFoundException | LinkageError | NoSuchMethodException |
               NullPointerException | SecurityException | IllegalAccessException |
               IllegalArgumentException | InvocationTargetException e) {
            // Every reflection or loading failure is wrapped, which keeps the caller down to two
            // checked exceptions.
            throw new SecurIDServiceProviderException(e);
        }
    }

	/**
	 * This method checks whether the SecurID API is available.
	 * @throws SecurIDServiceProviderException
	 *     If a required class could not be loaded
	 */
	private static boolean isSecurIDAvailable() throws SecurIDServiceProviderException {
		for (String className : REQUIRED_SECURID_CLASSES) {
			try {
				// Loading each class also initialises it.
				Class.forName(className);
			} catch (ClassNotFoundException e) {
				// A class that is absent means unavailable. A LinkageError means the class is
				// present but broken, so it becomes a provider error.
				return false;
			} catch (LinkageError e) {
				throw new SecurIDServiceProviderException(e);
			}
		}

		return true;
	}
}
