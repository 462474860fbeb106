package com.jalnotor.tta.server.login;

import java.util.EventListener;

/**
 * An interface to be notified when a Webtop session monitored for death
 * closes.
 */

public interface WebtopSessionDeathListener extends EventListener {

    /**
     * Fired when a Webtop session closes.
     *
     * @param event The <code>WebtopSessionDeathEvent</code> event.
     * @see    com.jalnotor.tta.server.login.WebtopSessionDeathEvent
     */
    public void webtopSessionDied(WebtopSessionDeathEvent event);

    /**
     * A listener must also report a connection name, in addition to handling the death event.
     */
    public String getConnectionName ();
}
