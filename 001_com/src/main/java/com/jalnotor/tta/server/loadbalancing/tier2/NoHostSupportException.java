/*
 * Launch failure for when no host supports the application type being launched.
 */
package com.jalnotor.tta.server.loadbalancing.tier2;

/**
 * @exclude Exclude from JavaDocs.
 * Internal use only.
 */
public class NoHostSupportException extends Tier2LaunchException {

    public NoHostSupportException() {
        super("No host supports the application type you are trying to launch");
    }

    /**
     * Puts the application name in parentheses in the message.
     */
    public NoHostSupportException( String appName ) {
        super("No host supports the application type(" + appName + ") you are trying to launch." );
    }
}
