package com.sun.directoryservices.auth;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryService;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.DirectoryServiceContext;
import com.sun.sgd.directoryservices.core.auth.password.MultiServicePasswordUpdate;
import com.sun.sgd.directoryservices.util.ResourceManager;

/**
 * Entry point for authentication, password changes and user lookup against a directory service.
 */
public class LoginHelper {
// ----------------------- Static Initializers ----------------------------------

  /**
   * User identifier filter definition control key
   */
  public final static String                 USER_ID_FILTER          = "auth.USER_ID_FILTER";

  /**
   * Control key for allowing authentication when no matching user identifier filter is found
   */
  public final static String                 ALLOW_AUTH_WITHOUT_ID   = "auth.ALLOW_AUTH_WITHOUT_ID";

  /**
   * User identifier control, this specifies a list of attributes to be ignored as part of authentication
   * disambiguation.
   */
  public final static String                 IGNORED_ID_ATTRIBUTES   = "auth.IGNORED_ID_ATTRIBUTES";

  /**
   * Base domain (realm) control key for locating users
   */
  public final static String                 USER_BASE_DOMAIN        = "auth.USER_BASE_DOMAIN";

  /**
   * Default domain (realm) control key
   */
  public final static String                 USER_DEFAULT_DOMAIN     = "auth.USER_DEFAULT_DOMAIN";

  /**
   * Authentication disambiguation control key
   */
  public final static String                 ATTEMPT_DISAMBIGUATION  = "auth.ATTEMPT_DISAMBIGUATION";

  /**
   * Indicates whether all disambiguation attributes should be returned
   */
  public final static String                 RETRIEVE_ALL_DISAMBIG_ATTRS = "auth.RETRIEVE_ALL_DISAMBIG_ATTRS";

  /**
   * Unique attribute control key for disambiguated authentication
   */
  public final static String                 UNIQUE_USER_ATTRIBUTES  = "auth.UNIQUE_USER_ATTRIBUTES";

  /**
   * Expired password handling.
   */
  public final static String                 PASSWORD_CHANGE_REQUIRED = "auth.PASSWORD_CHANGE_REQUIRED";

  /**
   * Control key for extra attributes to return as part of the authentication response
   */
  public final static String                 EXTRA_RESPONSE_ATTRS    = "auth.EXTRA_RESPONSE_ATTRS";

  /**
   * Password update mode control key
   */
  public final static String                 PASSWORD_UPDATE_MODE    = "auth.PASSWORD_UPDATE_MODE";

  /**
   * Authentication system control prefix
   */
  public static final String                 CONTROL_PREFIX          = "auth";

// ---------------------- Protected Attributes -----------------------------------

  /**
   * Parent directory service for authentication calls
   */
  protected DirectoryService                  parent                  = null;

  protected DirectoryServiceContext          serviceCtx              = null;

// ------------------------ Constructors ------------------------------------------

  /**
   * Convenience constructor
   */
  public LoginHelper(DirectoryService parent)
      throws DirectoryServiceException {
    this.parent = parent;

    // The context must be a DirectoryServiceContext, or construction fails with
    // ClassCastException.
    serviceCtx = (DirectoryServiceContext)this.parent.getContext();

    ResourceManager resourceManager = ResourceManager.getManager(this);
    // Loads every resource under the "auth" prefix as default controls of the parent, so values
    // already set there are expected to take precedence over these defaults.
    this.parent.getGlobalControls().addDefaults(resourceManager.loadAll(CONTROL_PREFIX));
  } // LoginHelper(DirectoryService)

// ---------------------------- Public Methods -------------------------------------

  /**
   * Provides access to the parent directory service
   */
  public DirectoryService getParent() {
    return parent;
  } // getParent()

  /**
   * Authenticate a credential
   */
  public DirectoryResponse authenticate(Credential credential)
      throws DirectoryServiceException {
    // Without controls this relies only on the global controls of the parent.
    return serviceCtx.authenticate(credential);
  } // authenticate(Credential)

  /**
   * Authenticate a credential, with optional controls
   */
  public DirectoryResponse authenticate(Credential credential, DirectoryControls controls)
      throws DirectoryServiceException {
    // Works on a copy so the caller's controls are not modified.
    DirectoryControls authControls = new DirectoryControls(controls);
    return serviceCtx.authenticate(credential, authControls);
  } // authenticate(Credential, DirectoryControls)

  /**
   * Update a credential
   */
  public DirectoryResponse updatePassword(Credential credential)
      throws DirectoryServiceException {
    return updatePassword(credential, new DirectoryControls());
  } // updatePassword(Credential)

  /**
   * Update a credential with optional controls
   */
  public DirectoryResponse updatePassword(Credential credential, DirectoryControls controls)
      throws DirectoryServiceException {
    // Create and execute a password update operation
    MultiServicePasswordUpdate passwordUpdate = new MultiServicePasswordUpdate(credential);
    // Passed to the parent rather than the context because it runs as an extended operation that
    // can reach several services.
    return parent.extendedOperation(passwordUpdate, controls);
  } // updatePassword(Credential, DirectoryControls)

  /**
   * Get user information for credential
   */
  public DirectoryResponse searchForUser(Credential credential)
      throws DirectoryServiceException {
    return searchForUser(credential, new DirectoryControls());
  } // searchForUser(Credential)

  /**
   * Get user information for credential, with additional user-specified controls
   */
  public DirectoryResponse searchForUser(Credential credential, DirectoryControls overrides)
      throws DirectoryServiceException {
    // Copied so that adding the mode override does not change the caller's controls.
    DirectoryControls searchControls = new DirectoryControls(overrides);
    // When retrieving user info, we override the auth mode to permissive
    searchControls.add("core.auth.MODE_OVERRIDE", "permissive");

    // A lookup is an authentication in permissive mode; any mode the caller put in the overrides
    // is replaced.
    return authenticate(credential, searchControls);
  } // searchForUser(Credential, DirectoryControls)
} // class LoginHelper
