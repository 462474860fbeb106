package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.jalnotor.tta.common.jndi.provider.applaunch.ILaunchObject;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;

import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 *
 * <p/>
 * Handles all the App Servers (Server Groups + User Searches for L2/L3)
 *
 */
public class AppServerProvider
{
    private final List<LaunchGroupBuilder> builders;

    /**
     * Constructor
     */
    public AppServerProvider(ILaunchObject application, String server, Attributes clientAttribs, DirContext tfnCtx, IServerPolicy config)
        throws NamingException
    {
        // The factory fixes the builder order, and that order decides the result of getAppServers.
        builders = LaunchGroupBuilderFactory.getBuilderListForLaunch(application, server, clientAttribs, tfnCtx, config);
    }

    /**
     * Constructor for ENS-published applications
     */
    public AppServerProvider(String server, String ensApp1, String ensApp2, DirContext tfnCtx, IServerPolicy config)
        throws NamingException
    {
        builders = LaunchGroupBuilderFactory.getBuilderListForENSApp(server, ensApp1, ensApp2, tfnCtx, config);
    }

    /**
     * Get all the configured App Server servers based on the User's Server Groups + User
     * Searches (for L2/L3).
     */
    @SuppressWarnings("unchecked") public LaunchGroup getAppServers()
        throws NamingException
    {
        LaunchGroup launchGroup = new LaunchGroup();

        // Each builder gets the previous result and may keep, extend or replace it, so a later
        // builder can discard earlier hosts.
        for (LaunchGroupBuilder builder : builders)
        {
            launchGroup = builder.createLaunchGroup(launchGroup);
        }

        return launchGroup;
    }
}
