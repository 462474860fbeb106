/*
 * Holds the immutable settings for reaching one machine service: its type, endpoint URL,
 * credentials and an optional timeout. The constructor derives one configURI string from type,
 * user, URL and timeout. hashCode, equals, compareTo and toString all work only on that string, so
 * the password never affects identity or ordering, and two configs that differ only in password
 * are equal.
 */
package com.oracle.jamm;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;

/**
 * Machine service configuration.
 *
 */
public class MachineServiceConfig implements Comparable<MachineServiceConfig> {
    
    private static final String URI_PROPS_PREFIX = "?";
    private static final String URI_PROPS_DELIM = "&";
    private static final String URI_PROPS_KEY_TIMEOUT = "timeout";
    private static final String URI_FORMAT = "{0}::{1}@{2}{3}";

    private final MachineServices.TYPES type;
    private final URL url;
    private final String user;
    private final char[] password;
    private final int timeout;
    private final TimeUnit timeoutUnit;
    private final String configURI;

    public MachineServiceConfig(MachineServices.TYPES type, URL url, String user, char[] password) {
        this(type, url, user, password, -1, null);
    }

    public MachineServiceConfig(MachineServices.TYPES type, URL url, String user, char[] password, int timeout, TimeUnit timeoutUnit) {
        this.type = type;
        this.url = url;
        this.user = user;
        // A non-empty password is copied so that later changes to the caller's array do not alter
        // this config; a null or empty array is kept as given.
        if (password != null && password.length > 0) {
            this.password = Arrays.copyOf(password, password.length);
        } else {
            this.password = password;
        }
        this.timeout = timeout;
        this.timeoutUnit = timeoutUnit;
        
        // setEmptyValue makes the suffix empty rather than a bare "?" when no timeout is set. The
        // timeout is written in milliseconds, so 5 SECONDS and 5000 MILLISECONDS both give
        // "?timeout=5000".
        StringJoiner props = (new StringJoiner(URI_PROPS_DELIM, URI_PROPS_PREFIX, "")).setEmptyValue("");
        if (timeout > 0 && timeoutUnit != null) {
            props.add(URI_PROPS_KEY_TIMEOUT + "=" + TimeUnit.MILLISECONDS.convert(timeout, timeoutUnit));
        }
        this.configURI = MessageFormat.format(URI_FORMAT, this.type, this.user, this.url, props.toString());
    }

    public MachineServices.TYPES getType() {
        return type;
    }

    public URL getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    /**
     * Returns a fresh copy on each call, so a caller may clear it after use without touching the
     * stored value.
     */
    public char[] getPassword() {
        if (password != null)
            return Arrays.copyOf(password, password.length);
        else
            return password;
    }
    public boolean isTimeoutable() {
        return (timeout > 0 && timeoutUnit != null);
    }
    public int getTimeout() {
        return timeout;
    }
    public TimeUnit getTimeoutUnit() {
        return timeoutUnit;
    }

    @Override
    public int hashCode() {
        return configURI.hashCode();
    }
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof MachineServiceConfig)) return false;
        return this.configURI.equals(((MachineServiceConfig) object).configURI);
    }
    @Override
    public int compareTo(MachineServiceConfig other) {
        return this.configURI.compareTo(other.configURI);
    }
    @Override
    public String toString() {
        return "MachineServiceConfig["+ configURI + "]";
    }

}
