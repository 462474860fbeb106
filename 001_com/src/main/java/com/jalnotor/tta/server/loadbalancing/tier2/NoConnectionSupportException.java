/*
 * Launch failure for when no host supports the requested connection type; both messages suggest
 * logging in again because the server's security level may have changed.
 */
package com.jalnotor.tta.server.loadbalancing.tier2;

/**
 * @exclude Exclude from JavaDocs.
 * Internal use only.
 */
public class NoConnectionSupportException extends Tier2LaunchException {
    public NoConnectionSupportException() {
        super("No hosts currently support the connection type you require. The security level\nof the server may have changed. Try logging out, closing your browser or\nNative Client, and then logging in again.");
    }
    /**
     * Puts the given description in parentheses inside the message.
     */
    public NoConnectionSupportException(String desc) {
        super("No hosts currently support the connection type ("+desc+") you require.\nThe security level of the server may have changed. Try logging out, closing\nyour browser or Native Client, and then logging in again.");
    }
}
