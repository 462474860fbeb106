/*
 * Stand-in for com.sun.web.ui.util.ClientSniffer of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). Tells the browser of the current request from its User-Agent header.
 */
package com.sun.web.ui.util;

import javax.faces.context.FacesContext;

public class ClientSniffer {

    private final String userAgent;

    public ClientSniffer(FacesContext context) {
        Object ua = context.getExternalContext().getRequestHeaderMap().get("User-Agent");
        userAgent = (ua == null) ? "" : ua.toString();
    }

    /** Internet Explorer: "MSIE" up to version 10, "Trident/" in 11. */
    public boolean isIe() {
        return userAgent.contains("MSIE") || userAgent.contains("Trident/");
    }
}
