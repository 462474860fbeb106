/*
 * Adapts the settings inherited from TccConfig to the accessor names the helpers use: each loader,
 * getter and appender here forwards to one inherited method. Subclasses supply the
 * ResourceManager, which serves both as the dialog context and as the formatter for error text, so
 * error reporting depends on it.
 */
package com.jalnotor.tta.client.so.lwplugin.common;

import com.jalnotor.tta.client.so.lwplugin.soap2.MissingParameterException;

import java.applet.Applet;
import java.net.URL;
import java.util.Map;

/**
 * The connection settings of a helper, read from applet parameters or from a parameter map, with
 * the localized error reporting of its resource manager.
 */
public abstract class ConnectionParameters extends TccConfig {

    /**
     * Backs both getContext and the log line of showError, so it must not return null once an
     * error can be reported.
     */
    public abstract ResourceManager getResourceManager();

    @Override
    public DialogHost getContext() {
        return getResourceManager();
    }

    protected void loadParameters(Map<String, String> map) {
        loadFromMap(map);
    }

    protected void loadParameters(Applet applet) {
        loadFromApplet(applet);
    }

    /**
     * The parameter overloads are final and take key and default in the same order for map and
     * applet sources, so a subclass reads either source with the same call shape.
     */
    protected final String getParameter(Map<String, String> map, String key, String deflt) {
        return getMapString(map, key, deflt);
    }

    protected final boolean getParameter(Map<String, String> map, String key, boolean deflt) {
        return getMapBoolean(map, key, deflt);
    }

    protected final String getParameter(Applet applet, String key, String deflt) {
        return getAppletString(applet, key, deflt);
    }

    protected final boolean getParameter(Applet applet, String key, boolean deflt) {
        return getAppletBoolean(applet, key, deflt);
    }

    protected final URL getParameter(Applet applet, String key, URL deflt) {
        return getAppletUrl(applet, key, deflt);
    }

    protected final URL getParameter(Applet applet, String key, URL base, URL deflt) {
        return getAppletUrl(applet, key, base, deflt);
    }

    public final String getPreferredLanguage() {
        return getLanguage();
    }

    /**
     * Unlike the other getters, this one fails instead of returning null: a missing version raises
     * MissingParameterException naming VERSION_KEY, so a caller always receives a non-null
     * version.
     */
    public final String getRequiredVersion() throws MissingParameterException {
        if (getVersion() == null)
            throw new MissingParameterException(VERSION_KEY);
        return getVersion();
    }

    /** The extra command-line options for the client (tccargs). */
    public final String getExtraOptions() {
        return getTccArgs();
    }

    /** The port the client listens on for helpers. */
    public final int getSoPort() {
        return getTccPort();
    }

    public final void setSoPort(int port) {
        setTccPort(port);
    }

    public final boolean getTccRoaming() {
        return isRoaming();
    }

    public final boolean isSecure() {
        return isSsl();
    }

    protected void appendParameters(StringBuffer out) {
        describe(out);
    }

    protected final void appendParameter(StringBuffer out, String key, Object value) {
        appendField(out, key, value);
    }

    public final void showError(String key) {
        showError(key, null);
    }

    /**
     * Logs the localized message and shows it in an error dialog.
     */
    public final void showError(String key, Object[] args) {
        // The log gets the formatted text while ErrorDialog gets the raw key and arguments;
        // logging comes first, so the message is recorded before any dialog is shown.
        Log.error(getResourceManager().formatString(key, args));
        ErrorDialog.showError(getContext(), key, args);
    }
}
