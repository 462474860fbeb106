package com.jalnotor.tta.common.jndi.provider.passcache;

import java.security.ProviderException;
import java.util.Hashtable;

/**
 * Reader of password cache entries written by a 4.6 server, used when a cache
 * of that version is upgraded. The 4.6 entry encryption is not known to this
 * project, so no such entry can be read: extractResourcePwd always fails, and
 * the upgrade reports the entry as not converted.
 */
class Passcache46 {

    Passcache46(Hashtable env, PasscacheCrypto ctx) {
    }

    byte[] extractResourcePwd(byte[] salt, byte[] input) {
        throw new ProviderException("Password cache entries of version 4.6 cannot be read");
    }
}
