/*
 * Declares the directory attribute IDs used for launch settings and the operations a launch model
 * supplies for filling configuration, user and object-class data. Every method except
 * getApplicationObjectClassData and createObjectClass returns void, so those methods can pass
 * results back only through their arguments or other state.
 */
package com.jalnotor.tta.server.launch;

import com.jalnotor.tta.server.config.IServerPolicy;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public interface ILaunchModel {
    
    /**
     * The save-password and always-smartcard settings each pair an initial-state ID with an
     * active-state ID. These IDs share the lowercase "scotta" prefix that ConfigCache also gives
     * its renamed name attributes.
     */
    public static final String SAVE_PASSWORD_INITIAL_STATE = 
            "scottasavepassworduiinitialstate";
    public static final String SAVE_PASSWORD_ACTIVE_STATE = 
            "scottasavepassworduiactivestate";
    public static final String ALWAYS_SMARTCARD_INITIAL_STATE = 
            "scottaalwayssmartcarduiinitialstate";
    public static final String ALWAYS_SMARTCARD_ACTIVE_STATE = 
            "scottaalwayssmartcarduiactivestate";
    public static final String AGED_THIRD_TIER_PASSWORD = 
            "scottaagedthirdtierpassword";
    public static final String ALLOW_THIRD_TIER_PASSWORD_DIALOG = 
            "scottaallowthirdtierpassworddialog";
    public static final String RECONNECT_TIMEOUT = "scottareconnecttimeout";
    public static final String LONG_TIMEOUT = "scottalongtimeout";
    public static final String SHORT_TIMEOUT = "scottashorttimeout";
    public static final String AIP_KEEPALIVE = "scottaaipkeepalive";
    public static final String APPSERVER_AFFINITY = "scottaappserveraffinity";
    public static final String APPLICATION_LAUNCH_TYPE = 
            "scottaapplicationlaunchtype";
    public static final String WILL_DISCONNECT = "scottawilldisconnect";
    /**
     * From here on, the IDs are dotted or plain lowercase words rather than scotta-prefixed names.
     */
    public static final String CLIPBOARD_ENABLED = "clipboard.enabled";
    public static final String CLIPBOARD_CLIENTLEVEL = "clipboard.clientlevel";
    public static final String XRANDR_ENABLED = "xrandr.enabled";
    public static final String SERIALPORT_ENABLED = "serialport.enabled";
    public static final String PRINT_SERVICE = "printservice";
    public static final String CHANNEL_SERVICE = "channelservice";


	/**
	 * Takes both a policy and a DirContext, the same pair that ConfigCache needs for its directory
	 * searches.
	 */
	public void getConfigurationData(Attributes response, String oc, Attribute appServer,
		                             IServerPolicy policy, DirContext defaultDirContext)
		throws NamingException;

	public void getUserData(Attributes configData, String username, String severName, 
		                    IServerPolicy policy, DirContext defaultDirContext)
		throws NamingException;

	public Attribute getApplicationObjectClassData(Attributes response, Attributes request)
		throws NamingException;

	public void getWillDisconnect(Attributes appAttributes) throws NamingException;

	public void insertAppLaunchConfigData(Attributes appLaunchConfig, IServerPolicy policy);

	/**
	 * Unlike the other methods, this one takes no Attributes or policy, so its result depends only
	 * on ocVersion and the implementation's own state.
	 */
	public Attribute createObjectClass(int ocVersion);
}
