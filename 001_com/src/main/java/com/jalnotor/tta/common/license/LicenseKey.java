package com.jalnotor.tta.common.license;

import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.license.LicenseValues;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * The abstract superclass for license keys.
 */
public abstract class LicenseKey implements Serializable {
    public LicenseKey() {}
    /**
     * Check this key for general validity (ensuring that it does not run against
     * the provided other keys).
     * @param others A list of other license keys.
     * @param productCode If not <code>-1</code>, ensure that this license key matches
     * the given product code. Valid product codes are defined within LicenseValues.
     * @param policy The server configuration.
     * @throws InvalidKeyException Thrown if the keys are not valid together.
     */
    public void checkValid(String[] others, int productCode, IBasicServerPolicy policy) throws InvalidKeyException{
        // By default the product code is passed on but not checked; subclasses add the product
        // check.
        checkValidNotProduct(others,productCode,policy);
    }

    /**
     * Check this key for general validity (but not specifically matching the product
     * code).
     * @param others A list of other license keys.
     * @param productCode The product code.
     * @param policy The server configuration.
     * @throws InvalidKeyException Thrown if the keys are not valid together.
     */
    public abstract void checkValidNotProduct(String[] others, int productCode, IBasicServerPolicy policy) throws InvalidKeyException;
    
    /**
     * Get the number of users supported by this license key. Probably only relevant if
     * isUserCountSignificant returns True.
     * @return the number of users stored in this key, 0 for "unlimited".
     */
    public abstract int getCount();

    /**
     * Determine if this license key is for an unlimited number of users.
     * @return True if this is a unlimited key.
     */
    public abstract boolean isUnlimited();

    /** 
     * Get the types of components covered by this key.
     * @return An enumerator containing the list of types of component.
     */
    public abstract Enumeration<String> getType();

    /**
     * States whether the count stored in the license key is significant.
     * @return True if the count is significant, else false.
     */
    public abstract boolean isUserCountSignificant();

    /**
     * Checks that the given key can be removed safely from the provided list of keys.
     * @param others A string list of keys.
     * @param productCode If not <code>-1</code>, ensure that this key matches the given
     * product code.
     * @param policy The server configuration.
     * @throws UnremovableKeyException Thrown if the key cannot be removed.
     */
    public void checkCanRemove(String[] others, int productCode, IBasicServerPolicy policy) throws UnremovableKeyException {
        //Do nothing by default
    }
    /**
     * Get the product type associated with this key.
     * @return the product type associated with this key.
     */
    public abstract int getProductType();
    /**
     * Get the implementation version for this licence key.
     * @return the version.
     */
    public abstract int getVersion();
    /**
     * Get the string representation of this license key.
     * @return the string used to represent the key.
     */
    public abstract String getString();
    /**
     * Determine if this is an evaluation key.
     * @return True if this is an evaluation key.
     */
    public abstract boolean isEval();
    /**
     * See if the license key has the given component in the supported components.
     * @param componentCode The component code, converted to its name through LicenseValues.
     * @return True if the component is supported by this license key.
     */
    public boolean hasComponent(int componentCode) {
        // Resolves the code to a name and matches it against getType() by exact string equality.
        return hasComponent(LicenseValues.stringOfComponent(componentCode));
    }
    /**
     * See if the license key has the given component in the supported components.
     * @param componentName The component name, as held in LicenseValues.
     * @return True if the component is supported by this license key.
     */
    public boolean hasComponent(String componentName) {
        // Linear scan; an empty enumeration means no components and always gives false.
        Enumeration enm = getType();
        while(enm.hasMoreElements()) {
            String comp = (String)enm.nextElement();
            if(comp.equals(componentName)) return true;
        }
           
        return false;
    }
}
