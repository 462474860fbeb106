/*
 * Builds the list of SgdServer rows for a server table from the backend's "status" admin command.
 * retrieveBackendData walks the response's children. Each "server" element is turned into
 * localized start time, status severity/icon/text, connection yes/no values and session counts,
 * and is kept if it passes the filter. A non-empty "skewedserver" element sets the skew flag. The
 * collected list replaces the provider's object list only after the whole response has been read,
 * and isSkewed reports the flag.
 */
package com.sun.tta.confmgr.model.navigation;

import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SgdServerDataProvider extends ObjectListDataProvider {

    private static Log log = LogFactory.getLog(SgdServerDataProvider.class);

    /**
     * Bundle name used for every localized string this provider produces: status texts, yes/no and
     * "not applicable".
     */
    private String mResourceBundle;
    /**
     * Set to true by retrieveBackendData when a named skewedserver element appears; nothing in
     * this class sets it back to false.
     */
    private boolean mSkewed;

    /**
     *  Creates a new instance of SgdServerDataProvider
     */
    public SgdServerDataProvider(String sResourceBundle) {
        super();
        mResourceBundle = sResourceBundle;
    }

    /**
     * sFilter must not be null, because its length is read for every server. If the command fails
     * with RemoteException, or a count attribute is not a number and parseInt throws, the method
     * exits before the list is replaced, so the previous rows stay.
     */
    public void retrieveBackendData(String sFilter) throws RemoteException {
        IResponse status = TTAWebservice.runAdminCmdWithResponse("status", "", new String[0]);
        Enumeration children = status.getChildren();
        LinkedList serverList = new LinkedList();

        while (children.hasMoreElements()) {
            IResponse child = (IResponse) children.nextElement();
            String sElementName = child.getElementName();

            if (sElementName.equals("server")) {
                // Only the first value of each attribute is used; the start time, count and
                // security-level checks below treat a null first value as absent.
                String sName = TTAWebservice.getAttributeIgnoreCase(child, "name")[0];
                String sType = TTAWebservice.getAttributeIgnoreCase(child, "type")[0];
                String sState = TTAWebservice.getAttributeIgnoreCase(child, "state")[0];
                String sSecurityLevel = TTAWebservice.getAttributeIgnoreCase(child, "securitylevel")[0];

                String sStartTime = TTAWebservice.getAttributeIgnoreCase(child, "starttime")[0];
                // If parsing throws ParseException, the error is logged and processing continues
                // with nStartTime still 0 and sStartTime still holding the server's unlocalized
                // text.
                long nStartTime = 0L;
                try {
                    if (sStartTime != null) {
                        // The pattern expects English text such as "Mon Jan 05 03:04:05 GMT 2009".
                        // The hour is read on the 24-hour clock, so 12:00 is noon and 15:00 is
                        // accepted.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.ENGLISH);
                        nStartTime = dateFormat.parse(sStartTime).getTime();
                        // Replaces the raw text with a localized rendering of the same instant, so
                        // the display string and the timestamp agree.
                        sStartTime = Context.getL10nDateTime(nStartTime);
                    }
                    else {
                        nStartTime = 0L;
                        sStartTime = Context.getL10nMessage(mResourceBundle, "notApplicable_value");
                    }
                }
                catch (ParseException e) {
                    if (log.isErrorEnabled()) {
                        log.error("Exception:", e);
                    }
                }

                // Each count stays 0 when its sub-element or attribute is missing.
                int iWebtopSessions = 0;
                int iWebtopSessionsStd = 0;
                int iWebtopSessionsSec = 0;
                int iEmulatorSessions = 0;
                int iEmulatorSessionsTerm = 0;
                int iEmulatorSessionsGraph = 0;

                Enumeration attributes = child.getChildren();
                while (attributes.hasMoreElements()) {
                    IResponse attribute = (IResponse) attributes.nextElement();
                    sElementName = attribute.getElementName();
                    // STDcount feeds the standard part and SSLcount the secure part; e.g. STDcount
                    // "3" and SSLcount "2" later give a webtop total of 5.
                    if (sElementName.equals("webtopsessions")) {
                        String sStd = TTAWebservice.getAttributeIgnoreCase(attribute, "STDcount")[0];
                        String sSec = TTAWebservice.getAttributeIgnoreCase(attribute, "SSLcount")[0];
                        iWebtopSessionsStd = (sStd == null) ? 0 : Integer.parseInt(sStd);
                        iWebtopSessionsSec = (sSec == null) ? 0 : Integer.parseInt(sSec);
                    }

                    // xpeconfigcount goes to the Graph count and tpeconfigcount to the Term count;
                    // their sum becomes the emulator total.
                    if (sElementName.equals("emulatorsessions")) {
                        String sGraph = TTAWebservice.getAttributeIgnoreCase(attribute, "xpeconfigcount")[0];
                        String sTerm = TTAWebservice.getAttributeIgnoreCase(attribute, "tpeconfigcount")[0];
                        iEmulatorSessionsGraph = (sGraph == null) ? 0 : Integer.parseInt(sGraph);
                        iEmulatorSessionsTerm = (sTerm == null) ? 0 : Integer.parseInt(sTerm);
                    }
                }

                // A state other than the three handled below leaves severity, icon and text empty,
                // so the row shows no icon and isUp is false.
                String sStatusSeverity = "";
                String sStatusIcon =  "";
                String sStatusText = "";
                // Falls back to "oracletheme" when the init parameter is missing or empty.
                String sTheme = Context.getServletContext().getInitParameter("com.sun.web.ui.DEFAULT_THEME");
                if (sTheme == null || sTheme.equals("")) {
                    sTheme = "oracletheme";
                }
                // With theme "oracletheme", the up icon becomes
                // "/theme/com/sun/web/ui/oracletheme/images/alerts/ok_small.gif".
                String sJsfContextPath = "/theme/com/sun/web/ui/"+sTheme+"/images/";
                // The state attribute must be present, because equals is called on it and a null
                // value would throw NullPointerException.
                if (sState.equals("started")) {
                    sStatusSeverity = "ok";
                    sStatusIcon = sJsfContextPath + "alerts/ok_small.gif";
                    sStatusText = Context.getL10nMessage(mResourceBundle, "sgdServers_status_up_value");
                }
                else if (sState.equals("stopped")) {
                    sStatusSeverity = "down";
                    sStatusIcon = sJsfContextPath + "alarms/down_small.gif";
                    sStatusText = Context.getL10nMessage(mResourceBundle, "sgdServers_status_down_value");
                }
                else if (sState.equals("notresponding")) {
                    sStatusSeverity = "critical";
                    sStatusIcon = sJsfContextPath + "alarms/critical_small.gif";
                    sStatusText = Context.getL10nMessage(mResourceBundle, "sgdServers_status_notResponding_value");
                }

                // STD gives standard yes and secure no, SSL gives no and yes, and STD_SSL gives
                // yes and yes. Any other level, including null, keeps both as "not applicable",
                // because each comparison is made on the literal.
                String sConnStd = Context.getL10nMessage(mResourceBundle, "notApplicable_value");
                String sConnSec = Context.getL10nMessage(mResourceBundle, "notApplicable_value");
                if ("STD".equals(sSecurityLevel)) {
                    sConnStd = Context.getL10nMessage(mResourceBundle, "yes_value");
                    sConnSec = Context.getL10nMessage(mResourceBundle, "no_value");
                }
                else {
                    if ("SSL".equals(sSecurityLevel)) {
                        sConnStd = Context.getL10nMessage(mResourceBundle, "no_value");
                        sConnSec = Context.getL10nMessage(mResourceBundle, "yes_value");
                    }
                    else {
                        if ("STD_SSL".equals(sSecurityLevel)) {
                            sConnStd = Context.getL10nMessage(mResourceBundle, "yes_value");
                            sConnSec = Context.getL10nMessage(mResourceBundle, "yes_value");
                        }
                    }
                }

                // An empty filter keeps every server; otherwise the filter must be a
                // case-sensitive substring of the name or the type, e.g. "prim" matches type
                // "primary". Status and counts are computed before this check even for servers it
                // drops.
                if (sFilter.length() == 0 ||
                    sName.contains(sFilter) ||
                    sType.contains(sFilter))
                {
                    // Only the exact string "primary" gives a primary id; any other type becomes
                    // secondary.
                    InterId.Type eType = (sType.equals("primary"))
                                                ? InterId.Type.SGDSERVER_PRIMARY
                                                : InterId.Type.SGDSERVER_SECONDARY;
                    InterId id = new InterId(sName, eType, null);
                    // Totals are summed here: webtop as standard plus secure, emulator as terminal
                    // plus graphical.
                    serverList.add(new SgdServer(id, sStartTime, nStartTime,
                                                       sStatusSeverity, sStatusIcon, sStatusText,
                                                       sConnStd, sConnSec,
                                                       iWebtopSessionsStd + iWebtopSessionsSec,
                                                       iWebtopSessionsStd, iWebtopSessionsSec,
                                                       iEmulatorSessionsTerm + iEmulatorSessionsGraph,
                                                       iEmulatorSessionsTerm, iEmulatorSessionsGraph));
                }
            }
            else if (sElementName.equals("skewedserver")) {
                // A skewed server only raises the flag and is never added to the list; an empty
                // name leaves the flag unchanged.
                String sName = TTAWebservice.getAttributeIgnoreCase(child, "name")[0];
                if (sName.length() > 0) {
                    mSkewed = true;
                }
            }
        }
        // The old rows are cleared and replaced in one place, after every child has been
        // processed.
        clearObjectList();
        setList(serverList);
    }

    /**
     * Reflects only what earlier calls to retrieveBackendData have seen; it stays false until one
     * of them finds a named skewed server.
     */
    public boolean isSkewed() {
        return mSkewed;
    }
}
