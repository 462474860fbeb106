package com.jalnotor.tta.common.license;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Order matters: JiveLicenseKey is tried first, and since it accepts the same 29-character format
 * it is returned whenever its constructor succeeds.
 */
public class GenericLicenseKey {

    /**
     * Different types of license key that we support.
     */
    private static final Class[] classes = { JiveLicenseKey.class, ExtendedEvaluationKey.class };

    /**
     * Gets an instance of a license key, regardless of the license key type. Try all
     * classes that we're capable of as we won't necessarily know what we were given.
     * @param keyString The license key string.
     * @return An instance of the given license key string.
     * @throws InvalidKeyException When the key string is not actually a valid license key string.
     */
    public static LicenseKey getKey(String keyString) throws InvalidKeyException {
        InvalidKeyException excp=null;
        for (int loop = 0; loop < classes.length; ++loop) {
            try {
                Constructor cons = classes[loop].getConstructor(String.class);
                LicenseKey result = (LicenseKey)cons.newInstance(keyString);
                return result;
            }
            catch (InvocationTargetException ite) {
                // Only an InvalidKeyException thrown by a constructor is kept; the last one seen
                // is rethrown, Errors propagate and other failures are dropped.
                try {
                    throw ite.getTargetException();
                }
                catch(InvalidKeyException ike) {
                    excp=ike;
                }
                catch(Error e) {
                    throw e;
                }
                catch(Throwable t) {
                    // Ignore
                }
            }
            catch (Exception exc) {
                // Ignore
            }
        }
        
        // Reached only when no constructor threw InvalidKeyException, for example when every
        // constructor failed reflectively.
        if(excp==null) {
            excp = new InvalidKeyException("badformat","No license key class could even attempt instantiation");
        }
        throw excp;
    }
}
