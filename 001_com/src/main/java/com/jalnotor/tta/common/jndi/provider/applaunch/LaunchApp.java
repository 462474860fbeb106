package com.jalnotor.tta.common.jndi.provider.applaunch;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;

/**
 *
 * Represents a Launchable Application.
 *
 */
public class LaunchApp extends AbstractLaunchObject
{
    private final LaunchLogPolicy       log = LaunchLogPolicy.POLICY;
    private Attribute                   backupHosts;

    /**
     * Constructor, must look-up the attributes in the given TFN context, or
     * in the policy's initial TFN context if none is given
     */
    public LaunchApp(String AppName, IServerPolicy config, DirContext tfnCtx)
            throws NamingException {
        nameStr   = AppName;
        nameAttr  = new BasicAttribute("scottasessionappname", nameStr);
        setAppAttribs(AppName, config, tfnCtx);
    }

    /** Constructor, must look-up the attributes in the given TFN context, or
     * in the policy's initial TFN context if none is given */
    public LaunchApp(Attribute AppAttrib, IServerPolicy config, DirContext tfnCtx)
            throws NamingException {
        nameAttr = AppAttrib;
        // A null value from the attribute fails here with a NullPointerException before the null
        // check below; an empty attribute makes get throw.
        nameStr  = nameAttr.get().toString();
        if(nameStr != null)
            setAppAttribs(nameStr, config, tfnCtx);
        else
            throw new NamingException("Cannot construct LaunchApp");
    }

    private void setAppAttribs(String AppName, IServerPolicy config, DirContext tfnCtx)
            throws NamingException {
        DirContext ctx = tfnCtx;

        try {
            // Falls back to the policy's initial context only when the caller passes none.
            if(ctx == null)
                ctx = config.getInitialTFNContext();
            theAttribs = ((DirContext) ctx.lookup(AppName)).getAttributes("");
        } catch (ConfigException  ce) {}    // not available

        if(theAttribs == null) {
            log.applicationLaunchNoAttributes(AppName);
            throw new NamingException("Cannot get attributes for application " + AppName);
        }
    }

    /**
     * Only stores the hosts; nothing here reads them except fetchTier3BackupHosts.
     */
    public void saveTier3BackupHosts(Attribute hosts) {
        backupHosts = hosts;
    }

    public Attribute fetchTier3BackupHosts() {
        return(backupHosts);
    }
}
