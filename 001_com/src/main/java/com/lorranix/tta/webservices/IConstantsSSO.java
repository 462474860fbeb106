/*
 * String constants shared by single sign-on handling: request parameter and attribute names, a
 * resource name, a page name, a cookie name and two server URI paths; the interface declares no
 * methods, so implementers and importers only read these values.
 */
package com.lorranix.tta.webservices;

public interface IConstantsSSO {

public static final String SSO_SESSION_TOKEN = "token";
public static final String SSO_DESTINATION   = "dest";
public static final String SSO_RESOURCE      = ".../_sso/SSO_resource";
public static final String SSO_LOADER        = "sso_loader";
public static final String SSO_USERNAME      = "SSO_USERNAME";
public static final String SSO_PASSWORD      = "SSO_PASSWORD";
public static final String SSO_JSP           = "sso.jsp";
public static final String OAM_RESOURCE_URL  = "resource_url";
public static final String OAM_END_URL       = "end_url";
public static final String OAM_ERROR_CODE    = "p_error_code";
public static final String OAM_REQUEST_ID    = "request_id";
/**
 * Both URI values begin with a slash, so they are paths from a server root rather than relative
 * paths.
 */
public static final String OAM_LOGIN_URI     = "/oam/server/auth_cred_submit";
public static final String OAM_LOGOUT_URI    = "/oam/server/logout";
public static final String SSO_DOOAMLOGOUT   = "SSO_DOOAMLOGOUT";
public static final String SSO_DATA          = "sso_data";
public static final String SSO_URL           = "SSO_URL";
/**
 * The passcache type is held as a string rather than a number, so it must be compared with equals.
 */
public static final String SSO_PASSCACHE_TYPE = "2";
public static final String SSO_MESSAGES       = "SSO_MESSAGES";

public static final String OAM_LOGGEDOUT_COOKIE = "SGDOAMLOGGEDOUT";

}
