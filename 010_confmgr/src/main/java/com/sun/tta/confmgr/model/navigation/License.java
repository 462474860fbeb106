/*
 * Holds the per-platform seat counts and feature values of one license key for display and
 * editing. Static helpers pass a key straight to the license admin commands. Count fields are
 * Integers exposed as Strings: each getter calls toString, so the field must be set, and each
 * setter uses Integer.parseInt, so non-numeric input throws NumberFormatException. The three
 * feature fields are plain strings.
 */
package com.sun.tta.confmgr.model.navigation;

import com.sun.tta.confmgr.TTAWebservice;

import java.rmi.RemoteException;

/**
 * Model representing a license
 *
 */
public class License {

    private String key = null;
    private Integer base = null;
    private Integer security = null;
    private Integer advSecurity = null;
    private Integer windows = null;
    private Integer unix = null;
    private Integer as400 = null;
    private Integer mainframe = null;
    private String dsi = null;
    private String loadBalancing = null;
    private String portal = null;

    /** Creates a new instance of License */
    public License(String key, Integer base, Integer security, Integer advSecurity, Integer windows, Integer unix, Integer as400, Integer mainframe, String dsi, String loadBalancing, String portal) {

        this.key = key;
        this.base = base;
        this.security = security;
        this.advSecurity = advSecurity;
        this.windows = windows;
        this.unix = unix;
        this.as400 = as400;
        this.mainframe = mainframe;
        this.dsi = dsi;
        this.loadBalancing = loadBalancing;
        this.portal = portal;
    }

    /**
     * Sends the key as the only argument of "license add"; the response is not examined.
     */
    public static void add(String sKey) throws RemoteException {
        TTAWebservice.runAdminCmdWithResponse("license","add",
                new String[] {sKey});
    }

    /**
     * Deletion uses the "remove" subcommand, again with the key as the only argument.
     */
    public static void delete(String sKey) throws RemoteException {
        TTAWebservice.runAdminCmdWithResponse("license","remove",
                new String[] {sKey});
    }

    /**
     * Shows the first five characters, "...", and everything from index 24 on; for a 29-character
     * key that is characters 0–4 and 24–28. A key shorter than 24 characters throws
     * StringIndexOutOfBoundsException.
     */
    public String getName()             { return key.substring(0,5) + "..." + key.substring(24,key.length()); }
    public void setName(String m)                               { }

    /**
     * Returns the full key, unlike the shortened form from getName.
     */
    public String getId0()              { return key; }
    public void setId0(String m)                                { }

    public String getBase()          { return base.toString(); }
    /**
     * Example: "12" stores 12, while "" or "abc" throws.
     */
    public void setBase(String m)                               { base = Integer.parseInt(m); }

    public String getSecurity()      { return security.toString(); }
    public void setSecurity(String m)                           { security = Integer.parseInt(m); }

    public String getAdvSecurity()      { return advSecurity.toString(); }
    public void setAdvSecurity(String m)                           { advSecurity = Integer.parseInt(m); }

    public String getWindows()      { return windows.toString(); }
    public void setWindows(String m)                           { windows = Integer.parseInt(m); }

    public String getUnix()                                     { return unix.toString(); }
    public void setUnix(String m)                               { unix = Integer.parseInt(m); }

    public String getAs400()                                    { return as400.toString(); }
    public void setAs400(String m)                              { as400 = Integer.parseInt(m); }

    public String getMainframe()                                { return mainframe.toString(); }
    public void setMainframe(String m)                          { mainframe = Integer.parseInt(m); }

    public String getDsi()                                      { return dsi.toString(); }
    public void setDsi(String m)                                { dsi = m; }

    public String getLoadBalancing()                            { return loadBalancing; }
    public void setLoadBalancing(String m)                      { loadBalancing = m; }

    public String getPortal()                                   { return portal; }
    public void setPortal(String m)                             { portal = m; }

}
