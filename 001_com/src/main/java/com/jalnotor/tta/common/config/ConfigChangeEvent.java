/*
 * Event whose source is the changed IServerConfig; getConfig returns it cast back.
 */
package com.jalnotor.tta.common.config;

import java.util.EventObject;

public class ConfigChangeEvent extends EventObject
{

    public ConfigChangeEvent(IServerConfig server)
    {
        super(server);
    }

    public IServerConfig getConfig()
    {
        return (IServerConfig)super.getSource();
    }
}
