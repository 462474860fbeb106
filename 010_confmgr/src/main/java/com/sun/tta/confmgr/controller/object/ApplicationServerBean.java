/*
 * Binds the form for an application server host to attributes of the entity returned by
 * Entity.currentEntity(). Most getters read one attribute, and most setters write it back only
 * when the value changed. For VirtualBox and Oracle VM hypervisor hosts, one stored address URI is
 * split into protocol, hostname, port and path fields. The VM subnet in "address/prefix" form is
 * shown as an address plus a dotted mask. Form setters only store these parts and the
 * password-policy flags in fields, and saveEntity() assembles and writes them before the
 * superclass saves the entity.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.Server;
import com.sun.web.ui.model.Option;
import com.sun.web.ui.model.OptionTitle;

import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Backing bean to handle attribute access for application server objects.
 *
 */
public class ApplicationServerBean extends AbstractObjectBean {
    //
    // http/https and port/path constants for hypervisor hosts
    //

    private static final String PROTOCOL_HTTP = "http";
    private static final String PROTOCOL_HTTPS = "https";

    /**
     * Fallbacks used when the stored address is empty, cannot be parsed as a URI, or lacks the
     * matching part; port and path fallbacks depend on the hypervisor type.
     */
    private static final String DEFAULT_HYPERVISOR_PROTOCOL = PROTOCOL_HTTPS;
    private static final String DEFAULT_HYPERVISOR_HOSTNAME = "localhost";
    private static final int DEFAULT_HYPERVISOR_WS_PORT = 443;
    private static final int DEFAULT_OVM_WS_PORT = 7002;
    private static final int DEFAULT_VBOX_WS_PORT = 18083;
    private static final String DEFAULT_HYPERVISOR_WS_PATH = "";
    private static final String DEFAULT_OVM_WS_PATH = "/ovm/core/wsapi/rest";
    private static final String DEFAULT_VBOX_WS_PATH = "";

    /**
     * The two values of the VM remote-access choice: "default" stores an empty subnet, "define"
     * stores the address and mask the user entered.
     */
    private static final String RA_OPTION_DEFAULT = "default";
    private static final String RA_OPTION_DEFINE = "define";

    /**
     * Filled by initLists() only for hypervisor hosts; for other hosts getRemoteAccessChoices()
     * returns null.
     */
    private Option remoteAccessChoices[];
    /**
     * Boxed so that null means "not posted by the form", which saveEntity() uses to leave the
     * stored policy alone.
     */
    private Boolean mIsSpecificPasswordPolicy;
    private Boolean mIsPasswordCache;
    /**
     * Cached drop-down selection; null means not yet derived from the stored class (see
     * getVsbClassDropDown()).
     */
    private String vsbClassDropDown;

    private static final String VSB_CLASS_OTHER = "OTHER";
    // Values entered for the address and VM settings of a hypervisor host

    private String hypervisorProtocol;
    /**
     * These hold values posted by the form and are read only when saving; the getters for the same
     * properties compute their values from the stored attributes instead.
     */
    private String hypervisorHostname;
    private int hypervisorPort;
    private String hypervisorPath;
    private String hypervisorVMSubnetAddress;
    private String hypervisorVMSubnetMask;
    /**
     * Besides form input, this is overwritten as a side effect by the subnet getters, and
     * getHypervisorVMSubnetMask() reads it.
     */
    private String hypervisorVMRemoteAccessChoice;
    /**
     * Set only for hypervisor hosts by setName(), and compared with the current name in
     * tidyUpPassCache().
     */
    private String hypervisorNewName;

    Log log = LogFactory.getLog(ApplicationServerBean.class);

    public ApplicationServerBean() {
        // Runs the superclass setup as soon as the bean is created.
        super.init();
    }

    @Override
    public String saveEntity() throws RemoteException {
        // The password policy fields are only set when the form posted them, so a null pair leaves
        // the stored attribute untouched. A missing cache flag counts as unchecked; if only the
        // cache flag is non-null, unboxing the policy flag throws a NullPointerException.
        if (mIsSpecificPasswordPolicy != null || mIsPasswordCache != null) {
            // Encodes the policy in one attribute: "default" follows the global policy, while
            // "true" or "false" sets a host-specific choice for caching the login password.
            String trycachedpassword = "default";
            String f = Entity.currentEntity().getAttribute("scottatryttapassword");
            if (mIsSpecificPasswordPolicy == false) {
                // the trycachedpassword has to be == default
                trycachedpassword = "default";
            } else {
                if (Boolean.TRUE.equals(mIsPasswordCache)) {
                    trycachedpassword = "true";
                } else {
                    trycachedpassword = "false";
                }
            }
            if (!trycachedpassword.equals(f)) {
                Entity.currentEntity().setAttribute("scottatryttapassword", trycachedpassword);
            }
        }
        // When "OTHER" is chosen, the class typed into the text field (set via setVsbClass) is
        // kept; any listed broker overwrites it.
        if (getVsbClassDropDown() != null && !getVsbClassDropDown().equals(VSB_CLASS_OTHER)) {
            setVsbClass(getVsbClassDropDown());
        }

        // The address and subnet are rebuilt only when the form posted a remote-access choice,
        // which means the hypervisor section was submitted. tidyUpPassCache() runs before the
        // entity is saved by the superclass.
        if (getIsHypervisorHost()) {
            if (hypervisorVMRemoteAccessChoice != null) {
                saveHypervisorAddress();
                saveHypervisorVMSubnet();
            }
            tidyUpPassCache();
        }

        return super.saveEntity();
    }

    public String getAddress() {
        return Entity.currentEntity().getAttribute("scottadnsname");
    }

    public void setAddress(String value) {
        String f = getAddress();
        // value must be non-null; equals is called on it.
        if (!value.equals(f)) {
            Entity.currentEntity().setAttribute("scottadnsname", value);
        }
    }

    public String getUserAssignment() {
        // Multi-valued attribute shown as one text block, each value followed by CRLF; for
        // example, ["a","b"] becomes "a\r\nb\r\n".
        String[] f = Entity.currentEntity().getAttributes("sgdusersearch");
        StringBuilder ret = new StringBuilder();
        for (String a : f) {
            ret.append(a).append("\r\n");
        }
        return ret.toString();
    }

    public void setUserAssignment(String value) {
        String f = getUserAssignment();
        if (!value.equals(f)) {
            // split drops trailing empty strings, so the final CRLF produced by the getter does
            // not add an empty value.
            String[] af = value.split("\r\n");
            Entity.currentEntity().setMultiAttribute("sgdusersearch", af);
        }
    }

    public String getMaxCount() {
        return Entity.currentEntity().getAttribute("sgdmaxcount");
    }

    public void setMaxCount(String value) {
        String f = getMaxCount();
        if (!value.equals(f)) {
            Entity.currentEntity().setAttribute("sgdmaxcount", value);
        }
    }

    /**
     * returns true if the current entity is a virtual host.  The matching setter
     * doesn't actually set anything.
     */
    public boolean getIsVirtual() {
        // Calls equals on the stored objectclass, which must therefore be present; the hypervisor
        // checks below compare from the constant and give false on null.
        if (Entity.currentEntity().getAttribute("objectclass").equals("scottavirtualhost")) {
            return true;
        }
        return false;
    }

    public void setIsVirtual() {
    }

    public String getVsbClass() {
        return Entity.currentEntity().getAttribute("sgdvsbclass");
    }

    public void setVsbClass(String s) {
        Entity.currentEntity().setAttribute("sgdvsbclass", s);
    }

    public String getVsbParams() {
        return Entity.currentEntity().getAttribute("sgdvsbparams");
    }

    public void setVsbParams(String s) {
        Entity.currentEntity().setAttribute("sgdvsbparams", s);
    }

    public boolean getIsOVMHost() {
        if ("sgdttaovmhost".equals(Entity.currentEntity().getAttribute("objectclass"))) {
            return true;
        }
        return false;
    }

    public void setIsOVMHost() {
    }

    public boolean getIsVBoxHost() {
        if ("sgdttavboxhost".equals(Entity.currentEntity().getAttribute("objectclass"))) {
            return true;
        }
        return false;
    }

    public void setIsVBoxHost() {
    }

    /*
     * True for both VirtualBox and Oracle VM hypervisor hosts.
     */
    public boolean getIsHypervisorHost() {
        // Drives which hypervisor fields, defaults and save steps apply throughout this bean.
        if (getIsVBoxHost() || getIsOVMHost()) {
            return true;
        }

        return false;
    }

    public void setIsHypervisorHost() {
    }

    /*
     * Should be used instead of getIsVirtual, getIsOVMHost or getIsVBoxHost 
     * whenever some common functionality can be shared by all virtual hosts, 
     * including hypervisor hosts. 
     * 
     * No need for Setters
     */
    public boolean getIsVirtualOrHypervisor() {
        // True for plain virtual hosts as well as both hypervisor types.
        if ((getIsVirtual() || getIsVBoxHost() || getIsOVMHost())) {
            return true;
        }

        return false;
    }

    public boolean getIsAutoStartHostEnabled() {
        // The stored string is converted with TypeConvertor; the setter writes the converted
        // string only when the boolean differs.
        return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute("sgdautostart"));
    }

    public void setIsAutoStartHostEnabled(boolean b) {
        boolean f = getIsAutoStartHostEnabled();
        if (b != f) {
            Entity.currentEntity().setAttribute("sgdautostart", TypeConvertor.getStringValue(b));
        }
    }

    public boolean getIsAutoStopHostEnabled() {
        return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute("sgdautostop"));
    }

    public void setIsAutoStopHostEnabled(boolean b) {
        boolean f = getIsAutoStopHostEnabled();
        if (b != f) {
            Entity.currentEntity().setAttribute("sgdautostop", TypeConvertor.getStringValue(b));
        }
    }

    public String getIdleTimeout() {
        String f = Entity.currentEntity().getAttribute("sgdidletimeout");
        // A missing timeout is shown as "0"; the setter writes whatever the form sends, with no
        // change check.
        if (f == null) {
            f = "0";
        }
        return f;
    }

    public void setIdleTimeout(String value) {
        Entity.currentEntity().setAttribute("sgdidletimeout", value);
    }

    public void setHypervisorVBoxGroups(String value) {
        Entity.currentEntity().setAttribute("sgdvboxgroups", value);
    }

    public String getHypervisorVBoxGroups() {
        return Entity.currentEntity().getAttribute("sgdvboxgroups");
    }

    public void setHypervisorOVMTags(String value) {
        Entity.currentEntity().setAttribute("sgdovmtags", value);
    }

    public String getHypervisorOVMTags() {
        return Entity.currentEntity().getAttribute("sgdovmtags");
    }

    public void setHypervisorOVMPools(String value) {
        Entity.currentEntity().setAttribute("sgdovmpools", value);
    }

    public String getHypervisorOVMPools() {
        return Entity.currentEntity().getAttribute("sgdovmpools");
    }

    public void setHypervisorOVMServers(String value) {
        Entity.currentEntity().setAttribute("sgdovmservers", value);
    }

    public String getHypervisorOVMServers() {
        return Entity.currentEntity().getAttribute("sgdovmservers");
    }

    public void setHypervisorVMNames(String value) {
        Entity.currentEntity().setAttribute("sgdvmnames", value);
    }

    public String getHypervisorVMNames() {
        return Entity.currentEntity().getAttribute("sgdvmnames");
    }

    public void setHypervisorVMOSTypes(String value) {
        Entity.currentEntity().setAttribute("sgdvmostypes", value);
    }

    public String getHypervisorVMOSTypes() {
        return Entity.currentEntity().getAttribute("sgdvmostypes");
    }

    public void setHypervisorVMSubnet(String value) {
        Entity.currentEntity().setAttribute("sgdvmsubnet", value);
    }

    public String getHypervisorVMSubnet() {
        return Entity.currentEntity().getAttribute("sgdvmsubnet");
    }

    /*
        * Returns inlineHelp message for the credentials section, according to the
        * hypervisor host type.
        * 
        */
    public String getHypervisorCredentialsHelpText() {

        if (getIsVBoxHost()) {
            // All three branches look up keys in the same resource bundle; only the key depends on
            // the host type.
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisor_credentials_vbox_inlineHelp");
        } else if (getIsOVMHost()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisor_credentials_ovm_inlineHelp");
        } else {
            //Should never happen
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisor_credentials_generic_inlineHelp");
        }
    }

    /*
     * Returns a label for the section header, depending on the type of host.
     * 
     */
    public String getHypervisorConfigSectionTitle() {

        if (getIsVBoxHost()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisor_config_vbox_sectionTitle");
        } else if (getIsOVMHost()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisor_config_ovm_sectionTitle");
        } else {
            //Should never happen
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisor_config_generic_sectionTitle");
        }
    }

    public Option[] getHypervisorProtocolOptions() {
        // Option values are the scheme strings that getHypervisorProtocol() returns for a parsed
        // address.
        Option vals[] = new Option[2];
        vals[0] = new Option(PROTOCOL_HTTP, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "hypervisor_protocol_http"));
        vals[1] = new Option(PROTOCOL_HTTPS, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "hypervisor_protocol_https"));
        return vals;
    }

    public void setHypervisorProtocol(String protocol) {
        this.hypervisorProtocol = protocol;
    }

    public String getHypervisorProtocol() {
        String hypervisorAddress = getAddress();

        if (hypervisorAddress == null || hypervisorAddress.isEmpty()) {
            return DEFAULT_HYPERVISOR_PROTOCOL;
        }

        try {
            URI h = new URI(hypervisorAddress);
            // An address without a scheme, such as "host1:18083", may parse as a URI whose scheme
            // is "host1", so parsing can succeed and return something other than http or https.
            String protocol = h.getScheme();

            if (protocol != null) {
                return protocol;
            } else {
                return DEFAULT_HYPERVISOR_PROTOCOL;
            }
        } catch (URISyntaxException ex) {
            return DEFAULT_HYPERVISOR_PROTOCOL;
        }
    }

    public void setHypervisorHostname(String hostname) {
        this.hypervisorHostname = hostname;
    }

    public String getHypervisorHostname() {
        String hypervisorAddress = getAddress();

        if (hypervisorAddress == null || hypervisorAddress.isEmpty()) {
            return DEFAULT_HYPERVISOR_HOSTNAME;
        }

        try {
            // getHost() is null when the address has no authority part (no "//"), and then
            // "localhost" is shown.
            URI h = new URI(hypervisorAddress);
            String hostname = h.getHost();

            if (hostname != null) {
                return hostname;
            } else {
                return DEFAULT_HYPERVISOR_HOSTNAME;
            }
        } catch (URISyntaxException ex) {
            return DEFAULT_HYPERVISOR_HOSTNAME;
        }
    }

    public void setHypervisorPort(int newPort) {
        this.hypervisorPort = newPort;
    }

    public int getHypervisorPort() {
        // The fallback port depends on the host type: 18083 for VirtualBox and 7002 for Oracle VM.
        int defaultPort;
        if (getIsVBoxHost()) {
            defaultPort = DEFAULT_VBOX_WS_PORT;
        } else if (getIsOVMHost()) {
            defaultPort = DEFAULT_OVM_WS_PORT;
        } else {
            // Should never happen.
            defaultPort = DEFAULT_HYPERVISOR_WS_PORT;
        }
        String hypervisorAddress = getAddress();

        if (hypervisorAddress == null || hypervisorAddress.isEmpty()) {
            return defaultPort;
        }

        try {
            URI h = new URI(hypervisorAddress);
            int port = h.getPort();

            if (port != -1) {
                return port;
            } else {
                return defaultPort;
            }
        } catch (URISyntaxException ex) {
            return defaultPort;
        }
    }

    public void setHypervisorPath(String newPath) {
        this.hypervisorPath = newPath;
    }

    public String getHypervisorPath() {
        String defaultPath;
        // The fallback path depends on the host type: empty for VirtualBox and
        // "/ovm/core/wsapi/rest" for Oracle VM.
        if (getIsVBoxHost()) {
            defaultPath = DEFAULT_VBOX_WS_PATH;
        } else if (getIsOVMHost()) {
            defaultPath = DEFAULT_OVM_WS_PATH;
        } else {
            // Should never happen.
            defaultPath = DEFAULT_HYPERVISOR_WS_PATH;
        }
        String hypervisorAddress = getAddress();

        if (hypervisorAddress == null || hypervisorAddress.isEmpty()) {
            return defaultPath;
        }

        try {
            URI h = new URI(hypervisorAddress);
            String path = h.getPath();

            if (path != null) {
                return path;
            } else {
                return defaultPath;
            }
        } catch (URISyntaxException ex) {
            return defaultPath;
        }
    }

    public void saveHypervisorAddress() {
        // The seven-argument URI constructor rejects a relative path when a host is given, so
        // "api" is turned into "/api" before building.
        if (hypervisorPath != null && !hypervisorPath.isEmpty()) {
            if (!hypervisorPath.startsWith("/")) {
                hypervisorPath = '/' + hypervisorPath;
            }
        }
        try {
            URI hypervisorAddress = new URI(hypervisorProtocol, null, hypervisorHostname, hypervisorPort, hypervisorPath, null, null);
            setAddress(hypervisorAddress.toASCIIString());
        } catch (URISyntaxException ex) {
            // On a malformed address, an error alert is queued and the stored address is left
            // unchanged.
            ConfigManagerBean.getBean().setLazyAlertBinding("error", "operationFailed_error_label", "hypervisor_config_error_detail");
        }
    }

    public String getHypervisorHostnameHelpText() {
        if (getIsVBoxHost()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_vboxhostname_inlineHelp");
        } else if (getIsOVMHost()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_ovmhostname_inlineHelp");
        } else {
            //Should never happen
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisorhostname_inlineHelp");
        }
    }

    public String getHypervisorPortHelpText() {
        if (getIsVBoxHost()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_vboxport_inlineHelp");
        } else if (getIsOVMHost()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_ovmport_inlineHelp");
        } else {
            //Should never happen
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisorport_inlineHelp");
        }
    }

    public String getHypervisorPathHelpText() {
        if (getIsVBoxHost()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_vboxpath_inlineHelp");
        } else if (getIsOVMHost()) {
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_ovmpath_inlineHelp");
        } else {
            //Should never happen
            return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisorpath_inlineHelp");
        }
    }

    public void setRemoteAccessChoice(String choice) {
        hypervisorVMRemoteAccessChoice = choice;
        // Clearing both subnet fields makes saveHypervisorVMSubnet() store an empty subnet; choice
        // must be non-null.
        if (choice.equals(RA_OPTION_DEFAULT)) {
            setHypervisorVMSubnetMask("");
            setHypervisorVMSubnetAddress("");
        }
    }

    private boolean isValidSubnetAddressAndMask(String vMNetPrefixMask) {
        // Check for an empty mask
        if (vMNetPrefixMask == null || vMNetPrefixMask.isEmpty()) {
            return false;
        }

        // Divide the subnet in the address and the prefix length
        int slash = vMNetPrefixMask.indexOf('/');
        if (slash == -1 || slash + 1 >= vMNetPrefixMask.length()) {
            return false;
        }

        // Find the prefix length
        try {
            // Only the prefix length is checked (0 to 32); the address part before the slash is
            // not validated.
            int prefixLength = Integer.parseInt(vMNetPrefixMask.substring(slash + 1));
            if (prefixLength < 0 || prefixLength > 32) {
                return false;
            } else {
                return true;
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public String getRemoteAccessChoice() {
        // Recomputed from the stored subnet on every call, and the result also overwrites the
        // field that saveEntity() tests.
        hypervisorVMRemoteAccessChoice = RA_OPTION_DEFAULT;
        if (isValidSubnetAddressAndMask(getHypervisorVMSubnet())) {
            hypervisorVMRemoteAccessChoice = RA_OPTION_DEFINE;
        }
        return hypervisorVMRemoteAccessChoice;
    }

    public void setHypervisorVMSubnetAddress(String address) {
        this.hypervisorVMSubnetAddress = address;
    }

    public String getHypervisorVMSubnetAddress() {
        String vMNetPrefixMask = getHypervisorVMSubnet();

        // Besides returning the address part, this sets the remote-access choice field as a side
        // effect.
        if (!isValidSubnetAddressAndMask(vMNetPrefixMask)) {
            hypervisorVMRemoteAccessChoice = RA_OPTION_DEFAULT;
            return "";
        } else {
            hypervisorVMRemoteAccessChoice = RA_OPTION_DEFINE;
        }

        return vMNetPrefixMask.substring(0, vMNetPrefixMask.indexOf('/'));
    }

    public void setHypervisorVMSubnetMask(String mask) {
        this.hypervisorVMSubnetMask = mask;
    }

    public String getHypervisorVMSubnetMask() {
        String vMNetPrefixMask = getHypervisorVMSubnet();

        // Also returns "" when the choice field already says "default", so the value returned
        // depends on which getters ran earlier in the request.
        if (!isValidSubnetAddressAndMask(vMNetPrefixMask) || (hypervisorVMRemoteAccessChoice != null && hypervisorVMRemoteAccessChoice.equals(RA_OPTION_DEFAULT))) {
            hypervisorVMRemoteAccessChoice = RA_OPTION_DEFAULT;
            return "";
        }

        try {
            int prefixLength = Integer.parseInt(vMNetPrefixMask.substring(vMNetPrefixMask.indexOf('/') + 1));
            int inverseMask = 32 - prefixLength;
            int mask = (inverseMask == 32 ? 0 : 0xFFFFFFFF - ((1 << inverseMask) - 1));

            hypervisorVMRemoteAccessChoice = RA_OPTION_DEFINE;
            // Takes each byte from the most significant down; masking with 0xFF discards the sign
            // bits that the arithmetic shift copies in.
            return Integer.toString((mask >> 24) & 0xFF) + "."
                    + Integer.toString((mask >> 16) & 0xFF) + "."
                    + Integer.toString((mask >> 8) & 0xFF) + "."
                    + Integer.toString((mask >> 0) & 0xFF);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public void saveHypervisorVMSubnet() {
        String vMNetPrefixMask = "";

        // No posted choice means the VM section was not submitted, so the stored subnet is left as
        // it is.
        if (hypervisorVMRemoteAccessChoice == null) {
            return;
        }

        if (hypervisorVMRemoteAccessChoice.equals(RA_OPTION_DEFAULT)) {
            vMNetPrefixMask = "";
        } else if (hypervisorVMRemoteAccessChoice.equals(RA_OPTION_DEFINE)) {
            if (hypervisorVMSubnetAddress == null || hypervisorVMSubnetAddress.isEmpty()
                    || hypervisorVMSubnetMask == null || hypervisorVMSubnetMask.isEmpty()) {
                // Both parts are needed for a custom subnet; on a missing part an alert is queued
                // and nothing is written.
                ConfigManagerBean.getBean().setLazyAlertBinding("error", "operationFailed_error_label", "hypervisor_config_error_detail");
                return;
            }

            // Count the 1 bits in the netmask
            String[] octets = hypervisorVMSubnetMask.split("\\.");
            int prefixLength = 0;

            // Convert the subnet mask addres to the equivalent prefix notation
            for (String octet : octets) {
                try {
                    int maskOctet = Integer.parseInt(octet);
                    // Each loop adds one per left shift until the byte is zero, which gives 8
                    // minus the trailing zero bits. This equals the count of set bits only for
                    // contiguous masks: 255 gives 8, 240 gives 4, but 10 gives 7.
                    while (maskOctet > 0) {
                        // Count the bit we are going to erase with the next
                        // shift left
                        prefixLength++;
                        // maskOctet is shifted left and kept within one byte,
                        // so the loop ends once no set bits remain.
                        maskOctet = (maskOctet << 1) % 256;
                    }
                } catch (NumberFormatException e) {
                    ConfigManagerBean.getBean().setLazyAlertBinding("error", "operationFailed_error_label", "hypervisor_config_error_detail");
                    return;
                }
            }

            String subnetPrefixLength = '/' + String.valueOf(prefixLength);
            
            vMNetPrefixMask = hypervisorVMSubnetAddress + subnetPrefixLength;
        }

        // With the "default" choice this stores an empty string.
        setHypervisorVMSubnet(vMNetPrefixMask);
    }

    public boolean getIsAccessEnabled() {
        // Uses the same boolean/string conversion pattern as the auto-start and auto-stop flags.
        return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute("scottahostavailable"));
    }

    public void setIsAccessEnabled(boolean b) {
        boolean f = getIsAccessEnabled();
        if (b != f) {
            Entity.currentEntity().setAttribute("scottahostavailable", TypeConvertor.getStringValue(b));
        }
    }

    public String getWindowsNTDomain() {
        return Entity.currentEntity().getAttribute("scottantdomain");
    }

    public void setWindowsNTDomain(String value) {
        String f = getWindowsNTDomain();
        if (!value.equals(f)) {
            Entity.currentEntity().setAttribute("scottantdomain", value);
        }
    }

    public boolean getIsSpecificPasswordPolicy() {
        // Any stored value other than "default" counts as a host-specific policy; the attribute
        // must be present because equals is called on it.
        return Entity.currentEntity().getAttribute("scottatryttapassword").equals("default") == false;
    }

    public void setIsSpecificPasswordPolicy(boolean f) {
        // Only records the posted value; saveEntity() turns it into the stored attribute.
        mIsSpecificPasswordPolicy = f;
    }

    public boolean getIsPasswordCache() {
        return Entity.currentEntity().getAttribute("scottatryttapassword").equals("true");
    }

    public void setIsPasswordCache(boolean f) {
        mIsPasswordCache = f;
    }

    public String getGlobalPasswordPolicy() throws RemoteException {
        // The global setting is read from the array server and normalized to "true" or "false" for
        // display; its setter ignores input.
        String value = Server.arrayServer().getAttribute("lorranix-config-security-trycachedttaloginpassword");
        return Boolean.toString(TypeConvertor.getBooleanValue(value));
    }

    public void setGlobalPasswordPolicy(String s) {
        // do nothing here
    }

    public String getGlobalAppAuthTab() {
        return "generalAppAuth";
    }

    public String getLocale() {
        return Entity.currentEntity().getAttribute("scottahostlocale");
    }

    public void setLocale(String locale) {
        String f = getLocale();
        if (!locale.equals(f)) {
            Entity.currentEntity().setAttribute("scottahostlocale", locale);
        }
    }

    public String test() {
        if (getIsHypervisorHost()) {
            // Hypervisor hosts are first checked by hostname alone, and only if that succeeds is
            // the full address URI checked.
            if (ConfigManagerBean.getBean().testAppServer(getHypervisorHostname())) {
                // The hostname exists, now test the connection
                ConfigManagerBean.getBean().testConnection(getAddress());
            }
        } else {
            ConfigManagerBean.getBean().testAppServer(getAddress());
        }
        // Returns "success" whatever the test results were.
        return "success";
    }

    public Option[] getVsbClassDropDownItems() {

        // The resource string lists brokers as comma-separated value,label pairs, for example
        // "a,A,b,B".
        String vsbClassDropDownString = Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationServer_vsbClassDropDown_brokers");

        // Make sure element array has at least length 0 if error occurs
        String[] vsbOptions = new String[0];

        // Convert string to array
        if (vsbClassDropDownString != null) {
            vsbOptions = vsbClassDropDownString.split(",");
        }

        // Capacity covers the pairs plus the title and the "OTHER" entry.
        ArrayList<Option> vsbBrokerList = new ArrayList(vsbOptions.length / 2 + 2);

        vsbBrokerList.add(new OptionTitle(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationServer_vsbClassDropDown_title")));

        // The entries come as value,label pairs
        if (vsbOptions.length % 2 == 0) {
            for (int i = 0; i < vsbOptions.length; i += 2) {
                vsbBrokerList.add(new Option(vsbOptions[i], vsbOptions[i + 1]));
            }
        } else {
            if (log.isTraceEnabled()) {
                log.trace("VSB Brokers Dropdown string is an invalid format!  Couldn't populate VSB Brokers dropdown list.");
            }
        }

        // "OTHER" is always the last entry and reveals the free-text class field.
        vsbBrokerList.add(new Option(ApplicationServerBean.VSB_CLASS_OTHER, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationServer_vsbClassDropDown_other")));

        return vsbBrokerList.toArray(new Option[vsbBrokerList.size()]);
    }

    public String getVsbClassDropDown() {
        // Derived once and then cached in the field. If the stored class is empty and matches no
        // option, the result stays null and is derived again on the next call.
        if (vsbClassDropDown == null) {
            String vsbClass = getVsbClass();

            if (vsbClass != null && !vsbClass.equals("")) {
                // A non-empty class defaults to "OTHER", and the loop below replaces it when the
                // class equals a listed option value.
                vsbClassDropDown = ApplicationServerBean.VSB_CLASS_OTHER;
            }

            // A class matching one of the listed brokers is selected directly instead of "Other"
            Option[] vsbDropDownOptions = getVsbClassDropDownItems();

            for (Option o : vsbDropDownOptions) {
                String optionValue = o.getValue().toString();

                if (optionValue != null && optionValue.equals(vsbClass)) {
                    vsbClassDropDown = vsbClass;
                }
            }
        }
        return vsbClassDropDown;
    }

    public void setVsbClassDropDown(String s) {
        vsbClassDropDown = s;
    }

    public boolean isVsbClassTextFieldVisible() {
        String vsbClass = getVsbClassDropDown();

        if (vsbClass != null) {
            // The free-text field is shown only when "OTHER" is selected.
            return vsbClass.equals(VSB_CLASS_OTHER);
        }

        return false;
    }

    public String getLocation() {
        return Entity.currentEntity().getAttribute("l");
    }

    public void setLocation(String value) {
        String f = getLocation();
        if (!value.equals(f)) {
            Entity.currentEntity().setAttribute("l", value);
        }
    }

    @Override
    protected void initLists() {
        // Remote-access choices are built only for hypervisor hosts; the labels come from the same
        // resource bundle as the other texts.
        if (getIsHypervisorHost()) {
            remoteAccessChoices = new Option[]{
                        new Option(RA_OPTION_DEFAULT, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisor_vmsettings_remoteaccess_default_label")),
                        new Option(RA_OPTION_DEFINE, Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "applicationserver_hypervisor_vmsettings_remoteaccess_custom_label"))
                    };
        }
    }

    public void setReadOnly(boolean flag) {
    }

    public boolean getReadOnly() {
        // Read-only state comes from the admin resources for "ens"; the setter ignores its
        // argument.
        return AdminResources.currentResources().isReadOnly("ens");
    }

    public Option[] getRemoteAccessChoices() {
        return remoteAccessChoices;
    }

    @Override
    public void setName(String newName) {
        // For hypervisor hosts, remember the new name so that tidyUpPassCache()
        // can delete the cached credentials at saveEntity() time.
        if (getIsHypervisorHost()) {
            // Stored before the superclass setter runs.
            hypervisorNewName = newName;
        }

        super.setName(newName);
    }

    public void tidyUpPassCache() {
        // Does nothing unless a new name was recorded for a hypervisor host and the entity has a
        // name.
        if (hypervisorNewName == null || getName() == null) {
            return;
        }

        if (!hypervisorNewName.equals(getName())) {
            // A differing name causes the cached hypervisor credentials to be deleted;
            // saveEntity() calls this before the entity itself is saved.
            HypervisorCredentialsBean.sendDeleteCredentials();
        }
    }
}
