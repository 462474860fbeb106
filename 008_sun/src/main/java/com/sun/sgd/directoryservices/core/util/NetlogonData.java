package com.sun.sgd.directoryservices.core.util;

/**
 * Container class for representing netlogon data for an AD server.
 * 
 */
public class NetlogonData {

    private String dnsForestName;
    private String dnsDomainName;
    private String dnsHostName;
    private String clientSiteName;
    private String dcSiteName;
    private String netbiosDomainName;
    private String netbiosComputerName;
    private String userName;

    /**
     * Raw fixed-size fields from the reply: opCode and sbz 2 bytes, flags 4, domainGuid 16.
     */
    private byte[] opCode;
    private byte[] sbz;
    private byte[] flags;
    private byte[] domainGuid;

    /**
     * @return the client site name
     */
    public String getClientSiteName() {
        return this.clientSiteName;
    }

    /**
     * @param clientSiteName
     *            the client site name to set
     */
    public void setClientSiteName(String clientSiteName) {
        this.clientSiteName = clientSiteName;
    }

    /**
     * @return the domain controller site name
     */
    public String getDcSiteName() {
        return this.dcSiteName;
    }

    /**
     * @param dcSiteName
     *            the domain controller site name to set
     */
    public void setDcSiteName(String dcSiteName) {
        this.dcSiteName = dcSiteName;
    }

    /**
     * @return the dnsDomainName
     */
    public String getDnsDomainName() {
        return this.dnsDomainName;
    }

    /**
     * @param dnsDomainName
     *            the dnsDomainName to set
     */
    public void setDnsDomainName(String dnsDomainName) {
        this.dnsDomainName = dnsDomainName;
    }

    /**
     * @return the DnsForestName
     */
    public String getDnsForestName() {
        return this.dnsForestName;
    }

    /**
     * @param dnsForestName
     *            the DnsForestName to set
     */
    public void setDnsForestName(String dnsForestName) {
        this.dnsForestName = dnsForestName;
    }

    /**
     * @return the DNS host name
     */
    public String getDnsHostName() {
        return this.dnsHostName;
    }

    /**
     * @param dnsHostName
     *            the DNS host name
     */
    public void setDnsHostName(String dnsHostName) {
        this.dnsHostName = dnsHostName;
    }

    /**
     * @return the domainGuid
     */
    public byte[] getDomainGuid() {
        return this.domainGuid;
    }

    /**
     * @param domainGuid
     *            the domainGuid to set
     */
    public void setDomainGuid(byte[] domainGuid) {
        this.domainGuid = domainGuid;
    }

    /**
     * @return the flags
     */
    public byte[] getFlags() {
        return this.flags;
    }

    /**
     * @param flags
     *            the flags to set
     */
    public void setFlags(byte[] flags) {
        this.flags = flags;
    }

    /**
     * @return the netbiosDomainName
     */
    public String getNetbiosDomainName() {
        return this.netbiosDomainName;
    }

    /**
     * @param netbiosDomainName
     *            the netbiosDomainName to set
     */
    public void setNetbiosDomainName(String netbiosDomainName) {
        this.netbiosDomainName = netbiosDomainName;
    }

    /**
     * @return the netbiosComputerName
     */
    public String getNetbiosComputerName() {
        return this.netbiosComputerName;
    }

    /**
     * @param netbiosComputerName
     *            the netbiosComputerName to set
     */
    public void setNetbiosComputerName(String netbiosComputerName) {
        this.netbiosComputerName = netbiosComputerName;
    }

    /**
     * @return the opCode
     */
    public byte[] getOpCode() {
        return this.opCode;
    }

    /**
     * @param opCode
     *            the opCode to set
     */
    public void setOpCode(byte[] opCode) {
        this.opCode = opCode;
    }

    /**
     * @return the sbz
     */
    public byte[] getSbz() {
        return this.sbz;
    }

    /**
     * @param sbz
     *            the sbz to set
     */
    public void setSbz(byte[] sbz) {
        this.sbz = sbz;
    }

    /**
     * @return the username
     */
    public String getUserName() {
        return this.userName;
    }

    /**
     * @param userName
     *            the username to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Only the DNS and site names are shown; NetBIOS names, user name and raw fields are left out.
     */
    @Override
    public String toString() {
        return "NetLogonData("
                + "dnsHostName=" + this.dnsHostName
                + ", dnsForestName=" + this.dnsForestName
                + ", dnsDomainName=" + this.dnsDomainName
                + ", clientSiteName=" + this.clientSiteName
                + ", dcSiteName=" + this.dcSiteName
                + ")";
    }
}
