package com.jalnotor.tta.common.license;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.license.LicenseValues;
import com.jalnotor.tta.server.replication.ArrayAuthority;
import com.jalnotor.tta.server.replication.IArrayAuthority;

import java.util.Enumeration;

import javax.naming.NamingException;

/**
 * Basic license key for Jive components, decoded from a 29-character alphabetic string.
 */
public class JiveLicenseKey extends EncodedLicenseKey {
    private static final long serialVersionUID = -4111158042922481064L;
    private int users;
    protected int version;
    protected int product;
    private boolean[] components;
    protected int serial;
    protected boolean hasUserCount=true;
    protected String stringRepresentation;

    protected JiveLicenseKey() {
        
    }
    public JiveLicenseKey(String keystring) throws InvalidKeyException {
        stringRepresentation = keystring;
        if(!checkValidFormat(keystring)) throw new InvalidKeyException(InvalidKeyException.BADFORMAT,"Invalid License Key format");
        decode(keystring);
        interpretSpecialParameters();
    }

    /**
     * Check key for basic acceptability.
     * @param others List of other license keys.
     * @param productCode If other than -1, the key must match the given product.
     * @param policy The server configuration.
     * @throws InvalidKeyException Thrown if key is invalid.
     */
    public void checkValid(String[] others, int productCode, IBasicServerPolicy policy) throws InvalidKeyException {
        // checkValidNotProduct runs first, so version and combination failures win over the
        // product code mismatch below.
        checkValidNotProduct(others, productCode, policy);
        // equal is true when this key's own string appears among the others, compared without
        // case.
        boolean equal = false;
        for (int idx = 0; idx < others.length; idx++) {
            equal |= others[idx].equalsIgnoreCase(getString());
        }
        for (int idx = 0; idx < others.length; idx++) {
            if (others[idx].toUpperCase().compareTo(getString().toUpperCase()) < 0 || equal==false) {
                LicenseKey keyOther = null;
                try {
                    keyOther = GenericLicenseKey.getKey(others[idx]);
                }
                catch (InvalidKeyException ik) {
                    keyOther = null;
                }
            }
        }
        // Eval keys and keys already present in the list skip the product code check; -1 disables
        // it.
        if(!isEval() && !equal && productCode!=-1 && productCode!=getProductType()) {
            throw new KeyCombinationException(KeyCombinationException.PRODUCTCODEMISMATCH,"Wrong product code",getString());
        }
    }

    /**
     * Check keys, but not product based. Only checks version.
     * @param others A string list of other license keys.
     * @param productCode Ignored for non-product checks.
     * @param policy The server configuration.
     * @throws InvalidKeyException Thrown if the current license key is invalid.
     */
    public void checkValidNotProduct(String[] others, int productCode, IBasicServerPolicy policy) throws InvalidKeyException {
        if (getVersion()!=policy.getVersion()) throw new InvalidKeyException(InvalidKeyException.BADVERSION,"Incorrect Version");
    }

    /**
     * Check to see if the user can remove this key. Removal is refused when the array
     * has more members than the remaining keys allow.
     * @param others Other keys in the main license; entries equal to this key are skipped.
     * @param productCode If not <code>-1</code>, ensure that this key matches the given
     * product. It is still possible to remove the key if it has the wrong product.
     * @param policy The server configuration.
     * @throws UnremovableKeyException Thrown if the license key cannot be removed.
     */
    public void checkCanRemove(String[] others, int productCode, IBasicServerPolicy policy) throws UnremovableKeyException {
        boolean upToDate;
        try {
            checkValid(others, productCode, policy);
            upToDate = true;
        }
        catch (InvalidKeyException ike) {
            upToDate = false;
        }
        // A key that is not currently valid can always be removed.
        if (!upToDate) return;
        if (hasComponent(11) || LicenseValues.stringOfProductType(getProductType()).equals("EX")){
            try {
                IArrayAuthority auth = ArrayAuthority.getInstance(policy.getInitialTFNContext().getEnvironment());
                auth.refreshArray();
                // Without a key holding component 11 or product "EX", at most 2 array members are
                // allowed.
                int allowed = 2;
                if (auth.getArrayMembers().length>allowed) {
                    for (int loop = 0; loop < others.length; ++loop) {
                        if (!others[loop].equalsIgnoreCase(getString())) {
                            try {
                                LicenseKey key = GenericLicenseKey.getKey(others[loop]);
                                try {
                                    // Result ignored; the other key counts toward the limit even
                                    // if it is not valid.
                                    key.checkValid(others, productCode, policy);
                                }
                                catch(Exception e) {
                                    //ignore
                                }
                                if (key.hasComponent(11)) {
                                    if (allowed < key.getCount()) {
                                        allowed = key.getCount();
                                    }
                                    if( key.isUnlimited() || LicenseValues.stringOfProductType(key.getProductType()).equals("EX")) {
                                        // Unlimited or "EX" keys lift the limit entirely, so no
                                        // member count can block removal.
                                        allowed=Integer.MAX_VALUE;
                                    }
                                } else if(LicenseValues.stringOfProductType(key.getProductType()).equals("EX")) {
                                    allowed=Integer.MAX_VALUE;
                                }
                            }
                            catch(InvalidKeyException ike) {
                                //ignore
                            }
                        }
                    }
                    
                    // Array membership is read again after the loop, so a change in between is
                    // seen.
                    if (auth.getArrayMembers().length>allowed) throw new CannotReduceLicensedArraySize(this);
                }
                
            }
            catch(NamingException ne) {
                //ignore
            } catch (ConfigException e) {
                //ignore
            }
        }
    }
    /** 
     * Get the number of users/arrays for which this license key is valid. A user count of "zero" means
     * "unlimited".
     * @return the number of users for which this key is valid.
     */
    public int getCount() {
        return users;
    }

    public boolean isUserCountSignificant() {
        return hasUserCount;
    }

    /**
     * Get the types in the basic license key.
     * @return a list of the license type.
     */
    public Enumeration<String> getType() {
        return new LicTypeEnum(components);
    }

    /**
     * Whether this key has no user limit.
     */
    public boolean isUnlimited() {
        return users == 0;
    }

    public int getProductType() {
        if (isEval()==false) {
            // Non-eval keys always report product 7, whatever product bits the key held.
            return 7;
        }
        else {
        return product;
        }
    }

    /**
     * Get the version number from the license key.
     * @return the version number.
     */
    public int getVersion() {
        return version;
    }

    /**
     * Get the string representation for the key.
     * @return the string representation for the key.
     */
    public String getString() {
        return stringRepresentation;
    }

    /**
     * Determine if this is an evaluation license key.
     * @return True if this key is an evaluation license.
     */
    public boolean isEval() {
        return false;
    }

    /**
     * Decode the 29-digit alphabetic data.
     * @param keystring The license key string.
     * @throws InvalidKeyException Thrown when certain sanity checks on the license key
     * fail.
     */
    protected void decode(String keystring) throws InvalidKeyException {
        rawdata = new int[14];
        // Positions 0, 5, 11, 17 and 23 hold the fixed leading letter and dashes, so 24 letters
        // feed the number.
        for (int j = 0; j < 29; j++) {
            if (j == 0 || j == 5 || j == 11 || j == 17 || j == 23)
                continue;
            addAlphaDigit(keystring.charAt(j));

        }
        decrypt();
        unpackBits();
    }

    /**
     * Interpret certain special parameters from the license tokens.
     * @throws InvalidKeyException Thrown when the license key does not represent
     * known product constituent parts.
     */
    protected void interpretSpecialParameters() throws InvalidKeyException {
        // Reset from the default true; it is set only if some present component is user, array or
        // base counted.
        hasUserCount=false;
        for (int loop=0; loop<components.length; loop++) {
            if (components[loop]) {
                hasUserCount |= LicenseValues.containsUserCountedComponents(loop);
                hasUserCount |= LicenseValues.containsArrayCountedComponents(loop);
                hasUserCount |= LicenseValues.containsLicensedToBaseComponents(loop);
            }
            if (hasUserCount) break;
        }
    }

    /**
     * Checks that the given license key is in the correct format for a basic license
     * key. This does not do any further checking for validity of the given license.
     * @param keystring the string representation of the license key.
     * @return Returns if the given key could be a basic license key.
     */
    protected boolean checkValidFormat(String keystring) {
        // Length is checked first so the charAt calls below stay in range; a null key string
        // throws NullPointerException.
        if(keystring.length()!=29) return false;
        for(int i=0; i<29; i++) {
            char ch = keystring.charAt(i);
            if(i==0) {
                if(ch!='a' && ch!='A') return false;
                else continue;
            }
            else if (i==5 || i==11 || i==17 || i==23) {
                if(ch!='-') return false;
                else continue;
            }
            else {
                if( (ch>='a'&& ch<='z') || (ch>='A' && ch<='Z' ) ) continue;
                else return false;
            }
        }
        return true;
    }

    private void unpackBits() throws InvalidKeyException {
        int inn = 2;
        int inbit = 7;
        // The CRC covers the 12 octets rawdata[2] to rawdata[13], most significant bit first, and
        // must match the two leading octets.
        crc = 0xffff;
        for (int i = 0; i < 12 * 8; i++) {
            updateCRC((rawdata[inn] >> inbit) & 0x01);
            if (--inbit < 0) {
                inbit = 7;
                inn++;
            }
        }
        int crcParts = (crc >> 8);
        if (crcParts != rawdata[0] || ((crc & 0xff) != rawdata[1])) throw new InvalidKeyException(InvalidKeyException.BADFORMAT,"CRC mismatch");
        else {
            // Users is 17 bits: all 8 of octet 2, all 8 of octet 3 and the top bit of octet 4, so
            // it ranges 0 to 131071.
            users = rawdata[2] << 9 & 0x1fe00;
            users |= rawdata[3] << 1 & 0x1fe;
            users |= rawdata[4] >> 7 & 0x01;
            version = rawdata[5] >> 1 & 0x7f;
            components = new boolean[40];
            // Component bits start at the lowest bit of octet 5
            int outOctet = 5;
            int outBit = 0;
            for (int i = 40-1; i>=0; i--) {
                // Bits for components that are neither array nor user counted are forced to false
                // even if set in the key.
                if(LicenseValues.containsArrayCountedComponents(i)||LicenseValues.containsUserCountedComponents(i))
                components[i] = ((rawdata[outOctet] >> outBit) & 0x01) == 1;
                else components[i]=false;
                if (--outBit < 0) {
                    outBit = 7;
                    outOctet++;
                }
            }
            // Product is 5 bits: bit 0 of octet 10 as the high bit and the top nibble of octet 11.
            product = rawdata[10] << 4 & 0x10;
            product |= rawdata[11] >> 4 & 0xf;
            // Serial is 20 bits: the low nibble of octet 11 plus octets 12 and 13, at most
            // 1048575.
            serial = rawdata[11] << 16 & 0xf0000;
            serial |= rawdata[12] << 8 & 0xff00;
            serial |= rawdata[13] << 0 & 0xff;
        }
    }

    private void addAlphaDigit(char c) {
        int val;
        // Any letter maps to 0 to 25 regardless of case, so each character is one base-26 digit.
        if (Character.isUpperCase(c))
            val = c - 'A';
        else
            val = c - 'a';
        multiplyDataByFactor();
        addWithCarry(val);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("License key data is: Users=");
        sb.append(users).append(", Version=").append(version).append(", Product=").append(product).append(
                ", Serial=").append(serial);
        return sb.toString();
    }
}
