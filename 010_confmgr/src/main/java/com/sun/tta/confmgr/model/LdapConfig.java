package com.sun.tta.confmgr.model;

import com.sun.tta.confmgr.DebugHelper;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.model.object.ServiceObject;
import com.lorranix.tta.webservices.parser.IResponse;

import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapConfig {

    private static Log log = LogFactory.getLog(LdapConfig.class);

    public static final String AD_URL_PREFIX = "ad://";
    public static final String DOMAIN_SEPARATOR = ".";
    public static final String DOMAIN_DN_PREFIX = "DC=";
    public static final String DOMAIN_DN_SEPARATOR = ",";

    /**
     * Stays null if the constructor receives an empty URL array.
     */
    private String mLdapBaseDn;

    public LdapConfig(String serviceId, String[] ldapUrls) {

        String urlBase;

        for (String url : ldapUrls) {

            if (url.endsWith("/")) {
                urlBase = url.substring(0, url.length() - 1);
            } else {
                urlBase = url;
            }

            boolean isAd = urlBase.startsWith(AD_URL_PREFIX);

            // Get positions of / and ? in container part
            int urlLimiterPos = urlBase.indexOf("/", urlBase.indexOf("//") + "//".length());
            int urlSeparatorPos = urlBase.indexOf("?", urlLimiterPos + 1);

            String ccp = ""; // Cross Container part

            if (urlLimiterPos > -1) {
                if (urlSeparatorPos < 0) {
                    urlSeparatorPos = urlBase.length();
                }
                mLdapBaseDn = urlBase.substring(urlLimiterPos + 1, urlSeparatorPos);
                ccp = urlBase.substring(0, urlLimiterPos);
            } else {
                if (isAd) {
                    mLdapBaseDn = getDnFromAdDomain(urlBase.substring(AD_URL_PREFIX.length()));
                } else {
                    mLdapBaseDn = getNamingContext(urlBase, serviceId);
                }
            }
            // Trimming strips spaces around a DN taken from the URL; an empty naming-context
            // result stays empty.
            mLdapBaseDn = mLdapBaseDn.trim();
        }
    }

    public String getLdapBaseDn() {
        return mLdapBaseDn;
    }

    /**
     * Example: corp.local becomes corp,DC=local, is upper-cased to CORP,DC=LOCAL, and gets the DC=
     * prefix, giving DC=CORP,DC=LOCAL.
     */
    private String getDnFromAdDomain(String adDomain) {

        String dn = LdapConfig.DOMAIN_DN_PREFIX // "DC="
                + adDomain.replace(LdapConfig.DOMAIN_SEPARATOR, LdapConfig.DOMAIN_DN_SEPARATOR + LdapConfig.DOMAIN_DN_PREFIX).toUpperCase();
        return dn;

    }

    /**
     * Tries up to three times, pausing 500 ms after each failed or empty attempt; returns "" if no
     * entry ever carries a namingContexts value.
     */
    private String getNamingContext(String url, String serviceId) {
        
        String nc = "";

        for (int retry = 3; retry > 0; retry--) {
        
            Enumeration details = null;

            try {

                // Query the naming contexts of the service through the webservice
                String argv[] = {
                    "--root", "",
                    "--filter", "(objectclass=*)",
                    "--scope", "object",
                    "--attrs", "namingContexts",
                    "--service-id", serviceId
                };

                // The search reads the root entry of the given service (empty base, object scope),
                // which is where an LDAP server publishes its namingContexts.
                IResponse response = TTAWebservice.runAdminCmdWithResponse(ServiceObject.SERVICE_COMMAND, ServiceObject.SEARCH_COMMAND, argv);

                details = response.getChildren();
                String[] values;

                while (details.hasMoreElements()) {
                    
                    response = (IResponse) details.nextElement();
                    values = TTAWebservice.getAttributeIgnoreCase(response, "namingContexts");
                    // Children are scanned in order, and the first one whose namingContexts lookup
                    // has a non-null first value ends all retries.
                    if (values[0] != null) {
                        nc = values[0];
                        return nc;      // Only use the first one
                    }
                }
            } catch (Exception e) {
                String sw = DebugHelper.getChainedStackTrace(e);
                log.error("java.rmi.RemoteException \n" + sw);
            }
            
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
            }
        }
        
        return nc;
    }
}
