/*
 * JAAS Configuration that answers any application name with one required Krb5LoginModule entry,
 * whose options come from the controls under "auth.krb.<appName>.option". Defaults are loaded once
 * per class from resources with the auth.krb prefix, and each instance merges the caller's
 * controls in. A process-wide flag set through krbReinitRequired makes the next options lookup add
 * refreshKrb5Config=true and then clears itself, so only that login rereads the Kerberos
 * configuration.
 */
package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.Hashtable;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class KrbConnectConfig extends Configuration
{
    public static final String APP_NAME = "auth.krb.APP_NAME";
    public static final String CONTROL_PREFIX = "auth.krb";
    public static final String APP_NAME_LOGINONLY = "LoginOnly";
    public static final String APP_NAME_ADMINLOGIN = "AdminLogin";
    public static final String APP_NAME_REFRESHCONFIG = "RefreshConfig";

    /**
     * Guarded by the class lock: krbReinitRequired is static synchronized, and getOptionsForApp
     * synchronizes on KrbConnectConfig.class.
     */
    private static boolean requiresReinit = false;

    protected static final DirectoryControls defaults =
        (new ResourceManager()).loadAll(KrbConnectConfig.CONTROL_PREFIX);

    /**
     * Starts from the class-wide defaults; the constructor then merges the caller's controls in.
     */
    protected DirectoryControls controls =
        new DirectoryControls(defaults);

    public KrbConnectConfig(DirectoryControls controls)
        throws DirectoryServiceException
    {
        this.controls = this.controls.merge(controls);
    }

    public String getConfigValue(String name) throws DirectoryServiceException
    {
        return controls.getStringValue(name, 0);
    }

    /**
     * If building the options fails, it logs and returns an empty array, so no login module entry
     * is offered for that name.
     */
    public AppConfigurationEntry[] getAppConfigurationEntry(String appName)
    {
        try
        {
            return new AppConfigurationEntry[] {
                new AppConfigurationEntry
                    ("com.sun.security.auth.module.Krb5LoginModule",
                     AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                     getOptionsForApp(appName))
            };
        } catch (Exception e)
        {
            Logger.FINE.log(this,
                "Failed to initialize config for Kerberos login module [{0}]",
                e.getMessage());
            return new AppConfigurationEntry[] {};
        }
    }

    private Hashtable getOptionsForApp(String appName)
        throws DirectoryServiceException
    {
        // Example: appName "LoginOnly" gives the prefix "auth.krb.LoginOnly.option".
        String optionPrefix = CONTROL_PREFIX + "." + appName + ".option";
        Hashtable options = controls.getByPrefix(optionPrefix).asHashtable();

        synchronized (KrbConnectConfig.class)
        {
            // Test-and-clear under the lock, so only one caller sees the flag set.
            if (requiresReinit)
            {
                requiresReinit = false;
                options.put("refreshKrb5Config", "true");
            }
        }

        return options;
    }

    public static synchronized void krbReinitRequired(boolean required)
    {
        requiresReinit = required;
    }

    public void refresh()
    {
        Logger.FINE.log(this, "Called refresh(), currently a no-op");
    }
}
