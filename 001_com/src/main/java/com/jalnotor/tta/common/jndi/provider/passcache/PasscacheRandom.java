/*
 * Keeps one lazily created SHA1PRNG SecureRandom and hands it out through getInstance and
 * getSecureRandomInstance.
 */
package com.jalnotor.tta.common.jndi.provider.passcache;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class PasscacheRandom {

    private static PasscacheRandom instance = null;
    private SecureRandom m_secureRandom;

    private PasscacheRandom() {
        try {
            this.m_secureRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            PasscacheLogPolicy.POLICY.logPasscacheExceptionMessage(e);
        }
    }

    protected static PasscacheRandom getInstance() {
        if (instance == null) {
            instance = new PasscacheRandom();
        }
        return instance;
    }

    /**
     * Returns null if SHA1PRNG was unavailable, because the catch leaves the field unset.
     */
    protected SecureRandom getSecureRandomInstance() {
        return this.m_secureRandom;
    }
}
