package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.util.DirectoryServiceUtils;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.ArrayList;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Utility class to probe directory servers for capabilities.
 *
 */
public class CapabilitiesAgent {

    private GenericDirectoryService service;

    /* Attributes that may hold the server version */
    public static final String VERSION_ATTRIBUTES = "service.caps.VERSION_ATTRIBUTES";
    public static final String SUPPORTED_CONTROLS_ATTRIBUTES = "service.caps.SUPPORTED_CONTROLS_ATTRIBUTES";
    public static final String SUPPORTED_CAPS_ATTRIBUTES = "service.caps.SUPPORTED_CAPS_ATTRIBUTES";
    public static final String SUPPORTED_EXTENSION_ATTRIBUTES = "service.caps.SUPPORTED_EXTENSION_ATTRIBUTES";
    public static final String AD_CAPS_OIDS = "service.caps.AD_CAPS_OIDS";
    public static final String AD_DEFAULT_VERSION = "AD";

    /**
     * @param service
     *            the directory service to probe
     */
    public CapabilitiesAgent(GenericDirectoryService service) {
        this.service = service;
    }

    /**
     * Get the version of this directory server.
     *
     * @return The version of this directory server.
     * @throws DirectoryServiceException
     *             If an error occurs trying to parse the version info.
     */
    public String getVersion() throws DirectoryServiceException {
        /* Get the version string from the server */
        String[] versionAttrs = this.service.getControls(null).getStringValues(VERSION_ATTRIBUTES);

        // An empty name looks up the RootDSE; the lookup controls make it ignore any URL base.
        DirectoryResponse lookupResponse = this.service.lookup("", versionAttrs,
                getLookupControls());

        Attributes results = (Attributes) lookupResponse.getResultData("result.LOOKUP");

        /* Walk through the attributes until we find the version */
        String version = "";
        try {
            // A missing or empty result is not an error here; the version stays empty and the AD
            // check below still runs.
            if (results == null || results.size() == 0) {
                Logger.FINE.log(this, "Failed to find any service version " + "attributes for {0}.", this.service);
            } else {
                Attribute versionAttr;
                // Attributes are tried in configured order, and the first one present wins, even
                // if its value is empty.
                VERSION: for (String attr : versionAttrs) {
                    if ((versionAttr = results.get(attr)) != null) {
                        // Only the first value of a multi-valued attribute is used.
                        version = versionAttr.get().toString();
                        break VERSION;
                    }
                }
            }
        } catch (NamingException ne) {
            Logger.throwing(this, "Failed to parse directory version", new Object[] { ne });
            throw DirectoryServiceUtils.getAPIException(ne);
        }

        /* No version found, but this might be AD */
        if (version.length() == 0 && isADServer()) {
            version = CapabilitiesAgent.AD_DEFAULT_VERSION;
        }

        Logger.FINEST.log(this, "Service {0} version is {1}", new Object[] { this.service, version });
        return version;
    }

    /**
     * Tells you whether or not the underlying LDAP server supports the
     * capability specified by the OID in the <code>capabilityOID</code>
     * parameter.
     *
     * @param capabilityOID
     *            String representation of a capability OID.
     * @return <code>true</code> if this capability is specified in the RootDSE
     *         supported capabilities for this LDAP server, otherwise
     *         <code>false</code>.
     * @throws DirectoryServiceException
     *             if the client does not have access to the RootDSE attributes.
     */
    public boolean isSupportedCapability(String capabilityOID) throws DirectoryServiceException {
        ArrayList<String> supportedCaps = getSupportedCapabilities();
        // Matching is exact, case-sensitive string equality on the OID.
        boolean supported = supportedCaps.contains(capabilityOID);
        Logger.FINER.log(this, "Ldap capability {0} {1} supported", new Object[] { capabilityOID, supported ? "is"
                : "isn't" });
        return supported;
    }

    /**
     * Tells you whether or not the underlying LDAP server supports the control
     * specified by the OID in the <code>controlOID</code> parameter.
     *
     * @param controlOID
     *            String representation of a control OID.
     * @return <code>true</code> if this control is specified in the RootDSE
     *         supported controls for this LDAP server, otherwise
     *         <code>false</code>.
     * @throws DirectoryServiceException
     *             if the client does not have access to the RootDSE attributes.
     */
    public boolean isSupportedControl(String controlOID) throws DirectoryServiceException {
        ArrayList<String> supportedControls = getSupportedControls();
        boolean supported = supportedControls.contains(controlOID);
        Logger.FINER.log(this, "Ldap control {0} {1} supported", new Object[] { controlOID, supported ? "is"
                : "isn't" });
        return supported;
    }

    /**
     * Tells you whether or not the underlying LDAP server supports the extension
     * operations specified by the OID in the <code>opOID</code> parameter.
     *
     * @param opOID
     *            String representation of an extended operation OID.
     * @return <code>true</code> if this extended operation is specified in the
     *         RootDSE supported extensions for this LDAP server, otherwise
     *         <code>false</code>.
     * @throws DirectoryServiceException
     *             if the client does not have access to the RootDSE attributes.
     */
    public boolean isSupportedExtensions(String opOID) throws DirectoryServiceException {
        ArrayList<String> supportedExtensions = getSupportedExtensions();
        boolean supported = supportedExtensions.contains(opOID);
        Logger.FINER.log(this, "Ldap extension {0} {1} supported", new Object[] { opOID, supported ? "is"
                : "isn't" });
        return supported;
    }

    /**
     * Gets the list of supported capabilities as defined in the RootDSE.
     *
     * @return a list of <code>String</code> representations of the supported
     *         capability OIDs as defined in the RootDSE.
     * @throws DirectoryServiceException
     *             if the user does not have rights to read the RootDSE.
     */
    public ArrayList<String> getSupportedCapabilities() throws DirectoryServiceException {
        // The no-argument getControls is used here, unlike getVersion, which passes null.
        String[] supportedCapsAttributes = this.service.getControls().getStringValues(SUPPORTED_CAPS_ATTRIBUTES);
        ArrayList<String> supportedCaps = this.getStringValuesFromRoot(supportedCapsAttributes);
        if (supportedCaps.isEmpty()) {
            Logger.FINER.log(this, "Unable to get supported capabilities for {0}", this.service);
        }
        return supportedCaps;
    }

    /**
     * Gets the list of supported controls as defined in the RootDSE.
     *
     * @return a list of <code>String</code> representations of the supported
     *         controls OIDs as defined in the RootDSE.
     * @throws DirectoryServiceException
     *             if the user does not have rights to read the RootDSE.
     */
    public ArrayList<String> getSupportedControls() throws DirectoryServiceException {
        String[] supportedControlsAttributes = this.service.getControls().getStringValues(SUPPORTED_CONTROLS_ATTRIBUTES);
        ArrayList<String> supportedControls = this.getStringValuesFromRoot(supportedControlsAttributes);
        if (supportedControls.isEmpty()) {
            Logger.FINER.log(this, "Unable to get supported controls for {0}", this.service);
        }
        return supportedControls;
    }

    /**
     * Gets the list of supported extended operations as defined in the RootDSE.
     *
     * @return a list of <code>String</code> representations of supported
     *         extended operation OIDs as defined in the RootDSE.
     * @throws DirectoryServiceException
     *             if the user does not have rights to read the RootDSE.
     */
    public ArrayList<String> getSupportedExtensions() throws DirectoryServiceException {
        String[] supportedExtensionAttributes = this.service.getControls().getStringValues(SUPPORTED_EXTENSION_ATTRIBUTES);
        ArrayList<String> supportedExtensions = this.getStringValuesFromRoot(supportedExtensionAttributes);
        if (supportedExtensions.isEmpty()) {
            Logger.FINER.log(this, "Unable to get supported extensions for {0}", this.service);
        }
        return supportedExtensions;
    }

    /**
     * Gets the String values of the specified attributes under the RootDSE
     * node.
     *
     * @param attributes
     *            String array of LDAP attribute names which we want to extract
     *            values of.
     * @return A list of <code>String</code> values contained under
     *         <code>attributes</code>.
     */
    protected ArrayList<String> getStringValuesFromRoot(String[] attributes) throws DirectoryServiceException {
        /* This is a lookup under the RootDSE node. */
        DirectoryResponse lookupResponse = this.service.lookup("", attributes,
                getLookupControls());

        Attributes results = (Attributes) lookupResponse.getResultData("result.LOOKUP");

        /* Collect all the values under attributes and return. */
        ArrayList<String> values = new ArrayList<String>();
        try {
            // All values of all returned attributes are merged into one flat list, so duplicates
            // across attributes are kept.
            NamingEnumeration<? extends Attribute> allAttrs = results.getAll();
            while (allAttrs.hasMore()) {
                NamingEnumeration<?> all = allAttrs.next().getAll();
                while (all.hasMore()) {
                    values.add(all.next().toString());
                }
            }
        } catch (NamingException ne) {
            Logger.FINE.log(this, "Failed to get values from root {0} : {1}", new Object[] { this, ne});
        }

        return values;
    }

    /**
     * Get the default controls for lookups.
     *
     * @return controls that make the lookup ignore the URL base
     */
    protected DirectoryControls getLookupControls() {
        DirectoryControls controls = new DirectoryControls();
        // Without this, a lookup of "" could be resolved against the base DN from the service URL
        // instead of the RootDSE.
        controls.add("service.IGNORE_URL_BASE", Boolean.valueOf(true));
        return controls;
    }

    /**
     * @return whether this is an Active Directory server
     * @throws DirectoryServiceException
     */
    protected boolean isADServer() throws DirectoryServiceException {
        String[] oids = service.getControls().getStringValues(CapabilitiesAgent.AD_CAPS_OIDS);
        // Returns true on the first supported OID; each check reads the RootDSE capabilities
        // again.
        for (String oid : oids) {
            if (isSupportedCapability(oid)) {
                return true;
            }
        }
        return false;
    }
}
