package com.sun.sgd.directoryservices.core.auth;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.util.LooselyBoundType;
import com.sun.sgd.directoryservices.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Loosely bound java type for creating instances of the AuthAgent class hierarchy.
 */
public class AuthType extends LooselyBoundType<AuthAgent> {
	
	/**
	 * Auth agent configuration resource name
	 */
	public static final String RESOURCE_NAME = "authagents";
	
	
	/**
	 * AuthAgent constructor parameter classes
	 */
	private static final Class[] CONSTRUCTOR_PARAMS = new Class[] {
		UserManager.class
	};

	/**
	 * Instantiate an AuthType of the given name
	 * @param authName
	 */
	public AuthType(String authName) {
		super(authName);
	}
	
	/**
	 * Instantiates a new AuthAgent for this AuthType
	 * @param userManager user manager to use for creation
	 * @return the new instance
	 * @throws Exception
	 */
	public AuthAgent createAuthAgent(UserManager userManager) throws Exception {
		// Every agent class must have a public constructor taking exactly one UserManager;
		// otherwise getConstructor throws NoSuchMethodException, which is not caught here.
		Constructor<? extends AuthAgent> constructor = getTypeClass().getConstructor(CONSTRUCTOR_PARAMS);
		try {
			return constructor.newInstance(userManager);
		} catch (InvocationTargetException ite) {
			// Only failures thrown inside the constructor are unwrapped and logged; reflection
			// failures go straight out.
			Exception reportable = getExceptionForFailure(ite);
			Logger.WARNING.log(this, "Failed to create auth agent for {0} : {1}", 
					new Object[]{ userManager.getService(), reportable });
			throw reportable;
		}
	}
	
	public static AuthAgent create(UserManager userManager, DirectoryControls overrides) throws Exception {
		// The mode string picks the agent class through the "authagents" resource, so every value
		// getAuthModeForScheme can return needs an entry there.
		String mode = AuthAgent.getAuthModeForScheme(
				userManager.getService().getServiceUri(),  
				overrides);

		return new AuthType(mode).createAuthAgent(userManager);

	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public String getResourceName() {
		return RESOURCE_NAME;
	}
}
