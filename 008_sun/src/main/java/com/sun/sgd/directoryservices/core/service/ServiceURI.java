package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class representing scheme:://hostname[:port] service identifier used by
 * directory services. LDAP services use this notation exactly. MSLDAP configurations
 * can use this form to represent hosts for a domain or service name.
 * 
 */
public class ServiceURI {

    /** number of components for the URL RegEx */
    private static final int NUM_COMPONENTS = 8;
    /** delimeter used for attribute list */
    private static final String ATTR_DELIM = ";";
    /**
     * Pattern used to validate Directory Service URLs
     */
    private static final java.util.regex.Pattern urlPattern =
            /**
             * A regular expression that matches "authentication method" dn:
             * capturing group (1)
             */
            java.util.regex.Pattern.compile("^(?:(\\p{ASCII}+)@)?"
            /**
             * A regular expression that matches service URLs: mandatory
             * scheme://hostname, capturing groups 2 and 3 - optional
             * :portNumber, capturing group 4 - optional baseDN from which to
             * start search, capturing group 5 - optional attributes,
             * capturing group 6 - optional scope, capturing group 7 -
             * optional filter, capturing group 8
             */
            + "(\\p{ASCII}+)://(\\p{ASCII}+?)(?::(\\p{Digit}+?))?"
            /* Base DN */
            + "(?:/(.*?))?" + "(?:\\?(\\p{ASCII}*?))?" /* matches zero or one time  */
            /* scope */
            + "(?:\\?(sub|one|obj|base|)?)?" /* matches the scope  */
            /* filter */
            + "(?:\\?(.*?))?$");    /* matches zero or one time  */
    /**
     * Every string field is normalised to "" rather than null; port is -1 when absent.
     */
    private final String authMethod;
    private final String scheme;
    private final String hostname;
    private final int port;
    private final String baseDN;
    private final String[] attributes;
    private final String scope;
    private final String filter;
    private final String urlSpec;

    /**
     * Constructs a ServiceURI object, representing a directory service (LDAP
     * or MSLDAP).
     * @param authMethod identity as a DN or as a mechanism string
     * @param scheme protocol scheme
     * @param hostname scheme specific hostname/url fragment
     * @param port port number used by the service
     * @param baseDN base DN for ldap based services
     * @param attributes a list of attributes to seek
     * @param scope scope string, if equal to sub, base, one or obj can have
     * special meaning to Directory Services
     * @param filter any attribute filter to be applied to the directory search
     */
    public ServiceURI(String authMethod, String scheme, String hostname, int port, String baseDN, String[] attributes, String scope, String filter) {
        this.authMethod = normaliseString(authMethod);
        this.scheme = normaliseString(scheme);
        this.hostname = normaliseString(hostname);
        this.port = port;
        this.baseDN = normaliseString(baseDN);
        this.attributes = attributes == null ? new String[0] : Arrays.copyOf(attributes, attributes.length);
        this.scope = normaliseString(scope);
        this.filter = normaliseString(filter);
        StringBuilder urlBuilder = new StringBuilder();

        if (this.authMethod.length() > 0) {
            urlBuilder.append(this.authMethod).append("@");
        }

        urlBuilder.append(this.scheme).append("://").append(this.hostname);

        if (this.port != -1) {
            urlBuilder.append(":").append(this.port);
        }

        if (this.baseDN.length() > 0) {
            urlBuilder.append("/").append(this.baseDN);
        }

        // Each attribute is followed by ";", including the last, for example a and b give "?a;b;".
        if ((this.attributes != null && this.attributes.length > 0) || this.scope.length() > 0 || this.filter.length() > 0) {
            urlBuilder.append("?");

            for (String attribute : this.attributes) {
                urlBuilder.append(attribute).append(ATTR_DELIM);
            }

        }

        // An empty scope with a filter still writes "?" for the scope, so re-parsing keeps the
        // filter in its own field.
        if (this.scope.length() > 0 || this.filter.length() > 0) {
            urlBuilder.append("?").append(this.scope);
        }

        if (this.filter.length() > 0) {
            urlBuilder.append("?").append(this.filter);
        }

        this.urlSpec = urlBuilder.toString();
    }

    /**
     * Constructs a URL object, representing a directory service (LDAP
     * or MSLDAP).
     * @param urlSpec URL for the directory service to be employed
     * @throws DirectoryServiceException if the urlSpec is invalid
     */
    public ServiceURI(String urlSpec) throws DirectoryServiceException {
        this.urlSpec = urlSpec;
        Matcher m = urlPattern.matcher(urlSpec);

        int i = 1;
        // The pattern always has eight groups, so only a failed match reaches this branch; the
        // response code is 118.
        if (!m.matches() || m.groupCount() != NUM_COMPONENTS) {
            DirectoryResponse res = new DirectoryResponse(Codes.INVALID_URL);
            DirectoryServiceException dse = new DirectoryServiceException("Invalid url '" + urlSpec + "'", res);
            Logger.throwing(ServiceURI.class, "Invalid URL format {0}, group count = {1} : {2}", new Object[]{urlSpec, Integer.valueOf(m.groupCount()), dse});

            throw dse;
        } else {
            authMethod = normaliseString(m.group(i++)); // DN group
            scheme = normaliseString(m.group(i++));
            hostname = normaliseString(m.group(i++));

            try { // Port group
                String portString = m.group(i++);

                // A missing port becomes -1, the value the other constructor and LdapService treat
                // as "use the default".
                if (portString == null || portString.equals("")) {
                    port = -1;
                } else {
                    // The regex allows only digits, so this throws only when the value overflows
                    // an int.
                    port = Integer.parseInt(portString);
                }

            } catch (NumberFormatException nfe) {
                throw new DirectoryServiceException("Port in URL '" + urlSpec + "' is not a number", nfe);
            }

            baseDN = normaliseString(m.group(i++));

            String attrsString = normaliseString(m.group(i++));

            if (attrsString.equals("")) {
                attributes = new String[0]; // Empty attribute list
            } else {
                // Splitting on ";" drops trailing empty strings, so "a;b;" gives two attributes.
                attributes = attrsString.split(";");
            }

            scope = normaliseString(m.group(i++));
            filter = normaliseString(m.group(i++));

        }
    }

    /**
     * Gets a list of attributes sought by the user's request.
     *
     * @return sought attributes
     */
    public String[] getAttributes() {
        // Returns a copy so callers cannot change this URI's attributes.
        return Arrays.copyOf(attributes, attributes.length);
    }

    /**
     * Returns the base DN sought by this URL
     * @return base DN
     */
    public String getBaseDN() {
        return baseDN;
    }

    /**
     * Returns the LDAP filter
     * @return LDAP filter provided by the url
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Gets the port to be connected by the service provider
     * @return port to be connected by the service provider
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the scope specified by the URL
     * @return scope specifed by the url
     */
    public String getScope() {
        return scope;
    }

    /**
     * Gets the hostname portion of the service, only valid for scheme based
     * and ldap/msldap service URLs
     * @return hostname of the service
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Gets the scheme of the service
     * @return scheme of the service, format method
     */
    public String getScheme() {
        return scheme;
    }

    /**
     * Returns the form of authentication to be used
     * @return method of authentication
     */
    public String getAuthMethod() {
        return authMethod;
    }

    /**
     * Normalises a null string to be a empty string
     *
     * @param s string to be normalised
     * @return n empty string if s is null, else s
     */
    public final String normaliseString(String s) {
        return s != null ? s : ""; // If null, normalise to be ""
    }

    /**
     * Returns the service url associated with this handler
     * @return handlers service url
     */
    @Override
    public String toString() {
        return urlSpec;
    }
}
