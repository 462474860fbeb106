/*
 * Backs a JSF server-settings form. Nearly every getter reads one named attribute of
 * Server.currentServer(). Each matching setter writes the attribute back only when the submitted
 * value differs from the current one, so unchanged fields cause no write. The two
 * security-mechanism checkboxes work differently: their setters only store the submitted Booleans,
 * and saveServer() merges them into one comma-separated attribute before it calls save(). Setters
 * for external DNS names, the file-descriptor limit and the three heap-size attributes also raise
 * a restart-needed alert, and the drop-down option arrays are built once by the constructor.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.Server;
import com.sun.web.ui.model.Option;

import java.rmi.RemoteException;

public class SGDServerBean {

    public SGDServerBean() {
        // Clears the current server's changed-attribute record first and then fills the option
        // arrays. The option getters return these fields directly, so they would be null without
        // initLists().
        Server.currentServer().resetChangedAttributes();
        initLists();
    }

    /**
     * Folds the two submitted checkbox values into the security-mechanism attribute, then saves
     * the server and returns the JSF outcome "success". If either Boolean field is still null
     * because its setter has not been called, the attribute is left untouched but save() still
     * runs.
     */
    public String saveServer() throws RemoteException {
        if ((mIsStdEnabled != null) && (mIsSslEnabled != null)) {   // both checkboxes were submitted
            String attrValue = Server.currentServer().getAttribute(
                    "lorranix-config-server-security-mechanism");
            String secMechanism = "";
            // Example: std checked and ssl unchecked gives "std", both checked gives "std,ssl",
            // and both unchecked keeps the empty string, which is written like any other value
            // when it differs from the stored one.
            if (mIsStdEnabled && mIsSslEnabled) {
                secMechanism = "std,ssl";
            } else if (mIsStdEnabled) {
                secMechanism = "std";
            } else if (mIsSslEnabled) {
                secMechanism = "ssl";
            }
            // String.equals returns false for a null stored value, so a missing attribute is
            // always written.
            if (!secMechanism.equals(attrValue)){   // set it
                Server.currentServer().setAttribute(
                        "lorranix-config-server-security-mechanism", secMechanism);
            }
        }
        // Runs on every call, so attribute writes made earlier through the other setters on this
        // bean are persisted here as well.
        Server.currentServer().save();
        return "success";
    }

    /**
     * Queues an "info" alert through the shared ConfigManagerBean, with a label key and a detail
     * text taken from the cm resource bundle, passing Context.getDisplayLimit() to the lookup. It
     * changes no attribute. Only the setters for external DNS names, max file descriptors and the
     * three heap-size attributes call it, each before its write and only on a real change.
     */
    private void setRestartServerAlert() {
        ConfigManagerBean.getBean().setLazyAlertBinding("info",
		"restartServer_info_label",
		Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
		"restartServer_info_detail",
		Context.getDisplayLimit()));
    }

    /**
     * Joins the multi-valued external-names attribute into one text-area string, with CRLF between
     * entries and none after the last. Example: {"a", "b"} gives "a\r\nb", and an empty array
     * gives the empty string.
     */
    public String getExternalDnsNames() {
        String[] idents = Server.currentServer().getAttributes("lorranix-config-server-netservice-proxy-externalnames");
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < idents.length; i++) {
            // Leaving out the separator after the last entry lets the setter's split on CRLF give
            // back the same entries.
            if (i == (idents.length - 1)) {
                result = result.append(idents[i]);
            } else {
                result = result.append(idents[i]).append("\r\n");
            }
        }
        return result.toString();
    }

    /**
     * Compares the text with the joined form from the getter, so an unchanged text area writes
     * nothing and raises no alert; value must be non-null, since equals is called on it.
     * String.split drops trailing empty pieces, so a final line break adds no empty name, while an
     * empty text becomes a single empty-string element.
     */
    public void setExternalDnsNames(String value) {
        if (!(value.equals(getExternalDnsNames()))) {
            setRestartServerAlert();

            String[] idents = value.split("\r\n");
            Server.currentServer().setMultiAttribute("lorranix-config-server-netservice-proxy-externalnames", idents);
        }
    }

    public String getLocation() {
        return Server.currentServer().getAttribute("lorranix-config-host-locality");
    }

    /**
     * Same pattern as the other string setters below: a null argument throws from equals, and a
     * value equal to the stored one leaves the server untouched.
     */
    public void setLocation(String value) {
        if (!(value.equals(getLocation()))) {
            Server.currentServer().setAttribute("lorranix-config-host-locality", value);
        }
    }

    public boolean getIsAccessEnabled() {
        // The attribute is stored as text, and TypeConvertor.getBooleanValue turns it into the
        // checkbox state.
        return TypeConvertor.getBooleanValue(Server.currentServer().getAttribute("lorranix-config-host-acceptnewconnections"));
    }

    public void setIsAccessEnabled(boolean isAccessEnabled) {
        // Compares against the converted state, so a stored text that converts to the same boolean
        // is never rewritten.
        if (isAccessEnabled != getIsAccessEnabled()) {
            // Writes the fixed words "enabled" or "disabled" rather than going through
            // TypeConvertor.getStringValue.
            String attrValue = (isAccessEnabled)?
                "enabled":"disabled";
            Server.currentServer().setAttribute("lorranix-config-host-acceptnewconnections", attrValue);
        }
    }

    public String getRedirectionUrl() {
        return Server.currentServer().getAttribute("lorranix-config-server-redirectionurl");
    }

    public void setRedirectionUrl(String redirectionUrl) {
        if (!(redirectionUrl.equals(getRedirectionUrl()))) {
            Server.currentServer().setAttribute("lorranix-config-server-redirectionurl", redirectionUrl);
        }
    }

    public boolean getIsStdEnabled() {
        // This is a substring test on the stored mechanism list, so "std,ssl" makes both this
        // getter and getIsSslEnabled return true. The checkbox always shows the stored state, not
        // a value passed to setIsStdEnabled that saveServer() has not applied yet.
        return Server.currentServer().getAttribute("lorranix-config-server-security-mechanism").contains("std");
    }

    public void setIsStdEnabled(boolean isStdEnabled) {
        // Autoboxing makes the field non-null, and that is what lets saveServer() apply the
        // checkboxes.
        mIsStdEnabled = isStdEnabled;   // only remembered here, saveServer() applies it
    }

    public boolean getIsSslEnabled() {
        return Server.currentServer().getAttribute("lorranix-config-server-security-mechanism").contains("ssl");
    }

    public void setIsSslEnabled(boolean isSslEnabled) {
        mIsSslEnabled = isSslEnabled;	// only remembered here, saveServer() applies it
    }

    public boolean getIsSslAcceleratorEnabled() {
        return TypeConvertor.getBooleanValue(Server.currentServer().getAttribute("lorranix-config-ssldaemon-proxyplain"));
    }

    public void setIsSslAcceleratorEnabled(boolean isSslAcceleratorEnabled) {
        if (isSslAcceleratorEnabled != getIsSslAcceleratorEnabled()) {
            // Unlike setIsAccessEnabled, the stored text here comes from
            // TypeConvertor.getStringValue.
            String attrValue = TypeConvertor.getStringValue(isSslAcceleratorEnabled);
            Server.currentServer().setAttribute("lorranix-config-ssldaemon-proxyplain", attrValue);
        }
    }

    public String getSslFailureAction() {
        return Server.currentServer().getAttribute("lorranix-config-ssldaemon-failmode");
    }

    public void setSslFailureAction(String sslFailureAction) {
        if (!(sslFailureAction.equals(getSslFailureAction()))) {
            Server.currentServer().setAttribute("lorranix-config-ssldaemon-failmode", sslFailureAction);
        }
    }

    public Option[] getSslFailureActions() {
        // Returns the array built in initLists() itself. Its option values are "reducesecurity"
        // and "stopserver", which are the strings the list offers to setSslFailureAction.
        return sslFailureActions;
    }

    public String getFirewallUrl() {
        return Server.currentServer().getAttribute("lorranix-config-server-proxiedhttpsurl");
    }

    public void setFirewallUrl(String firewallUrl) {
        if (!(firewallUrl.equals(getFirewallUrl()))) {
            Server.currentServer().setAttribute("lorranix-config-server-proxiedhttpsurl", firewallUrl);
        }
    }

    // character
    public String getCharMaxSessions() {
        return Server.currentServer().getAttribute("lorranix-config-tpeconfig-maximumnumberofsessions");
    }

    public void setCharMaxSessions(String charMaxSessions) {
        if (!(charMaxSessions.equals(getCharMaxSessions()))) {
            Server.currentServer().setAttribute("lorranix-config-tpeconfig-maximumnumberofsessions", charMaxSessions);
        }
    }

    public String getCharMaxUsers() {
        return Server.currentServer().getAttribute("lorranix-config-tpeconfig-maximumusersperengine");
    }

    public void setCharMaxUsers(String charMaxUsers) {
        if (!(charMaxUsers.equals(getCharMaxUsers()))) {
            Server.currentServer().setAttribute("lorranix-config-tpeconfig-maximumusersperengine", charMaxUsers);
        }
    }

    public String getCharExitTimeout() {
        return Server.currentServer().getAttribute("lorranix-config-tpeconfig-idletimeout");
    }

    public void setCharExitTimeout(String charExitTimeout) {
        if (!(charExitTimeout.equals(getCharExitTimeout()))) {
            Server.currentServer().setAttribute("lorranix-config-tpeconfig-idletimeout", charExitTimeout);
        }
    }

    public String getCharCmdArgs() {
        return Server.currentServer().getAttribute("lorranix-config-tpeconfig-binaryargs");
    }

    public void setCharCmdArgs(String charCmdArgs) {
        if (!(charCmdArgs.equals(getCharCmdArgs()))) {
            Server.currentServer().setAttribute("lorranix-config-tpeconfig-binaryargs", charCmdArgs);
        }
    }

    // xeng
    public String getXengMonitorResolution() {
        return Server.currentServer().getAttribute("lorranix-config-xpeconfig-monitorresolution");
    }

    public void setXengMonitorResolution(String xengMonitorResolution) {
        if (!(xengMonitorResolution.equals(getXengMonitorResolution()))) {
            Server.currentServer().setAttribute("lorranix-config-xpeconfig-monitorresolution", xengMonitorResolution);
        }
    }

    // xeng
    public String getXengFontPath() {
        String attrVal = Server.currentServer().getAttribute("lorranix-config-xpeconfig-fontpath");
        // Example: a stored "/a,/b" is shown as "/a\r\n/b".
        return(attrVal.replace(",", "\r\n"));   // stored comma separated, shown one path per line
    }

    public void setXengFontPath(String xengFontPath) {
        // The comparison uses the display form returned by the getter, so it has to happen before
        // CRLFs are turned back into commas. An unchanged text area therefore writes nothing.
        if (!(xengFontPath.equals(getXengFontPath()))) {
            String attrVal = xengFontPath.replace("\r\n", ",");    // stored comma separated, shown one path per line
            Server.currentServer().setAttribute("lorranix-config-xpeconfig-fontpath", attrVal);
        }
    }

    public String getXengWindowWidth() {
        return Server.currentServer().getAttribute("lorranix-config-xpeconfig-maxclientwidth");
    }

    public void setXengWindowWidth(String xengWindowWidth) {
        if (!(xengWindowWidth.equals(getXengWindowWidth()))) {
            Server.currentServer().setAttribute("lorranix-config-xpeconfig-maxclientwidth", xengWindowWidth);
        }
    }

    public String getXengWindowHeight() {
        return Server.currentServer().getAttribute("lorranix-config-xpeconfig-maxclientheight");
    }

    public void setXengWindowHeight(String xengWindowHeight) {
        if (!(xengWindowHeight.equals(getXengWindowHeight()))) {
            Server.currentServer().setAttribute("lorranix-config-xpeconfig-maxclientheight", xengWindowHeight);
        }
    }

    public String getXengStartTimeout() {
        return Server.currentServer().getAttribute("lorranix-config-xpeconfig-sessionstarttimeout");
    }

    public void setXengStartTimeout(String xengStartTimeout) {
        if (!(xengStartTimeout.equals(getXengStartTimeout()))) {
            Server.currentServer().setAttribute("lorranix-config-xpeconfig-sessionstarttimeout", xengStartTimeout);
        }
    }

    public String getXengMaxSessions() {
        return Server.currentServer().getAttribute("lorranix-config-xpeconfig-maximumnumberofsessions");
    }

    public void setXengMaxSessions(String xengMaxSessions) {
        if (!(xengMaxSessions.equals(getXengMaxSessions()))) {
            Server.currentServer().setAttribute("lorranix-config-xpeconfig-maximumnumberofsessions", xengMaxSessions);
        }
    }

    public String getXengMaxUsers() {
        return Server.currentServer().getAttribute("lorranix-config-xpeconfig-maximumusersperengine");
    }

    public void setXengMaxUsers(String xengMaxUsers) {
        if (!(xengMaxUsers.equals(getXengMaxUsers()))) {
            Server.currentServer().setAttribute("lorranix-config-xpeconfig-maximumusersperengine", xengMaxUsers);
        }
    }

    public String getXengExitTimeout() {
        return Server.currentServer().getAttribute("lorranix-config-xpeconfig-idletimeout");
    }

    public void setXengExitTimeout(String xengExitTimeout) {
        if (!(xengExitTimeout.equals(getXengExitTimeout()))) {
            Server.currentServer().setAttribute("lorranix-config-xpeconfig-idletimeout", xengExitTimeout);
        }
    }

    public String getXengCmdArgs() {
        return Server.currentServer().getAttribute("lorranix-config-xpeconfig-binaryargs");
    }

    public void setXengCmdArgs(String xengCmdArgs) {
        if (!(xengCmdArgs.equals(getXengCmdArgs()))) {
            Server.currentServer().setAttribute("lorranix-config-xpeconfig-binaryargs", xengCmdArgs);
        }
    }

    // exec peer
    public String getExecMaxSessions() {
        return Server.currentServer().getAttribute("lorranix-config-execpeconfig-maximumnumberofsessions");
    }

    public void setExecMaxSessions(String execMaxSessions) {
        if (!(execMaxSessions.equals(getExecMaxSessions()))) {
            Server.currentServer().setAttribute("lorranix-config-execpeconfig-maximumnumberofsessions", execMaxSessions);
        }
    }

    public String getExecMaxUsers() {
        return Server.currentServer().getAttribute("lorranix-config-execpeconfig-maximumusersperengine");
    }

    public void setExecMaxUsers(String execMaxUsers) {
        if (!(execMaxUsers.equals(getExecMaxUsers()))) {
            Server.currentServer().setAttribute("lorranix-config-execpeconfig-maximumusersperengine", execMaxUsers);
        }
    }

    public String getExecExitTimeout() {
        return Server.currentServer().getAttribute("lorranix-config-execpeconfig-idletimeout");
    }

    public void setExecExitTimeout(String execExitTimeout) {
        if (!(execExitTimeout.equals(getExecExitTimeout()))) {
            Server.currentServer().setAttribute("lorranix-config-execpeconfig-idletimeout", execExitTimeout);
        }
    }

    public String getExecLoginScript() {
        return Server.currentServer().getAttribute("lorranix-config-execpeconfig-scriptdirectory");
    }

    public void setExecLoginScript(String execLoginScript) {
        if (!(execLoginScript.equals(getExecLoginScript()))) {
            Server.currentServer().setAttribute("lorranix-config-execpeconfig-scriptdirectory", execLoginScript);
        }
    }

    public String getExecCmdArgs() {
        return Server.currentServer().getAttribute("lorranix-config-execpeconfig-binaryargs");
    }

    public void setExecCmdArgs(String execCmdArgs) {
        if (!(execCmdArgs.equals(getExecCmdArgs()))) {
            Server.currentServer().setAttribute("lorranix-config-execpeconfig-binaryargs", execCmdArgs);
        }
    }

    // channel
    public String getChannelCompression() {
        return Server.currentServer().getAttribute("lorranix-config-cpeconfig-compression");
    }

    public void setChannelCompression(String channelCompression) {
        if (!(channelCompression.equals(getChannelCompression()))) {
            Server.currentServer().setAttribute("lorranix-config-cpeconfig-compression", channelCompression);
        }
    }

    public Option[] getChannelCompressions() {
        // Like the other compression lists, holds the values "auto", "always" and "never" with
        // localized labels.
        return(channelCompressions);
    }

    public String getChannelThreshold() {
        return Server.currentServer().getAttribute("lorranix-config-cpeconfig-compressionthreshold");
    }

    public void setChannelThreshold(String channelThreshold) {
        if (!(channelThreshold.equals(getChannelThreshold()))) {
            Server.currentServer().setAttribute("lorranix-config-cpeconfig-compressionthreshold", channelThreshold);
        }
    }

    public String getChannelExitTimeout() {
        return Server.currentServer().getAttribute("lorranix-config-cpeconfig-idletimeout");
    }

    public void setChannelExitTimeout(String channelExitTimeout) {
        if (!(channelExitTimeout.equals(getChannelExitTimeout()))) {
            Server.currentServer().setAttribute("lorranix-config-cpeconfig-idletimeout", channelExitTimeout);
        }
    }

    // print
    public String getPrintCompression() {
        return Server.currentServer().getAttribute("lorranix-config-ppeconfig-compression");
    }

    public void setPrintCompression(String printCompression) {
        if (!(printCompression.equals(getPrintCompression()))) {
            Server.currentServer().setAttribute("lorranix-config-ppeconfig-compression", printCompression);
        }
    }

    public Option[] getPrintCompressions() {
        return(printCompressions);
    }

    public String getPrintThreshold() {
        return Server.currentServer().getAttribute("lorranix-config-ppeconfig-compressionthreshold");
    }

    public void setPrintThreshold(String printThreshold) {
        if (!(printThreshold.equals(getPrintThreshold()))) {
            Server.currentServer().setAttribute("lorranix-config-ppeconfig-compressionthreshold", printThreshold);
        }
    }

    public String getPrintExitTimeout() {
        return Server.currentServer().getAttribute("lorranix-config-ppeconfig-idletimeout");
    }

    public void setPrintExitTimeout(String printExitTimeout) {
        if (!(printExitTimeout.equals(getPrintExitTimeout()))) {
            Server.currentServer().setAttribute("lorranix-config-ppeconfig-idletimeout", printExitTimeout);
        }
    }

    // audio
    public String getAudioCompression() {
        return Server.currentServer().getAttribute("lorranix-config-audiopeconfig-compression");
    }

    public void setAudioCompression(String audioCompression) {
        if (!(audioCompression.equals(getAudioCompression()))) {
            Server.currentServer().setAttribute("lorranix-config-audiopeconfig-compression", audioCompression);
        }
    }

    public Option[] getAudioCompressions() {
        return(audioCompressions);
    }

    // audio input
    public String getAudioInCompression() {
        return Server.currentServer().getAttribute("lorranix-config-audioinpeconfig-compression");
    }

    public void setAudioInCompression(String audioInCompression) {
        if (!(audioInCompression.equals(getAudioInCompression()))) {
            Server.currentServer().setAttribute("lorranix-config-audioinpeconfig-compression", audioInCompression);
        }
    }

    // i/o
    public String getIOCompression() {
        return Server.currentServer().getAttribute("lorranix-config-iopeconfig-compression");
    }

    public void setIOCompression(String ioCompression) {
        if (!(ioCompression.equals(getIOCompression()))) {
            Server.currentServer().setAttribute("lorranix-config-iopeconfig-compression", ioCompression);
        }
    }

    public Option[] getIOCompressions() {
        return(IOCompressions);
    }

    // performance
    public String getMaxRequests() {
        return Server.currentServer().getAttribute("lorranix-config-server-calc-maxworkers");
    }

    public void setMaxRequests(String maxRequests) {
        if (!(maxRequests.equals(getMaxRequests()))) {
            Server.currentServer().setAttribute("lorranix-config-server-calc-maxworkers", maxRequests);
        }
    }

    public String getMaxConnections() {
        return Server.currentServer().getAttribute("lorranix-config-server-connection-maxwebtopsessions");
    }

    public void setMaxConnections(String maxConnections) {
        if (!(maxConnections.equals(getMaxConnections()))) {
            Server.currentServer().setAttribute("lorranix-config-server-connection-maxwebtopsessions", maxConnections);
        }
    }

    public String getMaxFileDesc() {
        return Server.currentServer().getAttribute("lorranix-config-tuning-maxfds");
    }

    public void setMaxFileDesc(String maxFileDesc) {
        if (!(maxFileDesc.equals(getMaxFileDesc()))) {
            // The alert is queued before the attribute is written, and only when the value
            // actually changes.
            setRestartServerAlert();

            Server.currentServer().setAttribute("lorranix-config-tuning-maxfds", maxFileDesc);
        }
    }

    public String getJvmInitial() {
        return Server.currentServer().getAttribute("lorranix-config-tuning-heapsize-max");
    }

    public void setJvmInitial(String jvmInitial) {
        if (!(jvmInitial.equals(getJvmInitial()))) {
            // Writes the tuning-heapsize-max attribute and, on a change, queues the same restart
            // alert as the file-descriptor setter.
            setRestartServerAlert();

            Server.currentServer().setAttribute("lorranix-config-tuning-heapsize-max", jvmInitial);
        }
    }

    public String getJvmScale() {
        return Server.currentServer().getAttribute("lorranix-config-tuning-heapsize-scale");
    }

    public void setJvmScale(String jvmScale) {
        if (!(jvmScale.equals(getJvmScale()))) {
            setRestartServerAlert();

            Server.currentServer().setAttribute("lorranix-config-tuning-heapsize-scale", jvmScale);
        }
    }

    public String getJvmMax() {
        return Server.currentServer().getAttribute("lorranix-config-tuning-heapsize-absmax");
    }

    public void setJvmMax(String jvmMax) {
        if (!(jvmMax.equals(getJvmMax()))) {
            setRestartServerAlert();

            Server.currentServer().setAttribute("lorranix-config-tuning-heapsize-absmax", jvmMax);
        }
    }

    public String getSyncTime() {
        return Server.currentServer().getAttribute("lorranix-config-server-synchronisation-search-start");
    }

    public void setSyncTime(String syncTime) {
        if (!(syncTime.equals(getSyncTime()))) {
            Server.currentServer().setAttribute("lorranix-config-server-synchronisation-search-start", syncTime);
        }
    }

    public void setReadOnly(boolean readOnly) {
    }

    public boolean getReadOnly() {
        // The read-only state comes from AdminResources for the "config" area, not from any field
        // of this bean.
        return AdminResources.currentResources().isReadOnly("config");
    }

    /**
     * This method initializes the SGD Server options.
     */
    private void initLists() {
        // Each Option pairs the value that is stored in the attribute with a label looked up in
        // the cm resource bundle. The lists are built once per bean, so labels keep the locale in
        // effect when the bean was created.
        sslFailureActions = new Option[] {
            new Option("reducesecurity", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_sslFailture_reducesecurity_value")),
            new Option("stopserver", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_sslFailture_stopserver_value"))
        };

        keyboardMaps = new Option[] {
            new Option("lang", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_xKeyboardMap_lang_value")),
            new Option("client-locale", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_xKeyboardMap_client-locale_value")),
            new Option("custom", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_xKeyboardMap_custom_value"))
        };

        // The channel, print, audio and I/O lists all offer the same three values, auto, always
        // and never, each with its own label keys.
        channelCompressions = new Option[] {
            new Option("auto", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_channelCompression_auto_value")),
            new Option("always", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_channelCompression_always_value")),
            new Option("never", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_channelCompression_never_value"))
        };

        printCompressions = new Option[] {
            new Option("auto", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_printCompression_auto_value")),
            new Option("always", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_printCompression_always_value")),
            new Option("never", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_printCompression_never_value"))
        };

        audioCompressions = new Option[] {
            new Option("auto", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_audioCompression_auto_value")),
            new Option("always", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_audioCompression_always_value")),
            new Option("never", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_audioCompression_never_value"))
        };

        IOCompressions = new Option[] {
            new Option("auto", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_IOCompression_auto_value")),
            new Option("always", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_IOCompression_always_value")),
            new Option("never", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "sgdserver_IOCompression_never_value"))
        };
    }

    /**
     * Filled only by initLists(); the getters hand out these arrays directly.
     */
    private Option[] sslFailureActions;
    private Option[] keyboardMaps;

    private Option[] channelCompressions;
    private Option[] printCompressions;
    private Option[] audioCompressions;
    private Option[] IOCompressions;

    /**
     * Null until the matching setter runs. saveServer() rewrites the security mechanism only when
     * both are non-null.
     */
    private Boolean mIsStdEnabled;
    private Boolean mIsSslEnabled;

    private String mKeyboardMapFromList;
    private String mKeyboardMapFromText;
}
