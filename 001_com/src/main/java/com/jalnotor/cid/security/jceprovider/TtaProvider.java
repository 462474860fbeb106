/*
 * Registers a security provider whose "fks" KeyStore type is created from FileKeyStoreSpi, given
 * by its class name as a string.
 */
package com.jalnotor.cid.security.jceprovider;

import java.security.Provider;

public final class TtaProvider extends Provider {

    public TtaProvider() {
        super( "Lorranix", 1.0, "Lorranix Provider implementing fks KeyStore" );

        put( "KeyStore.fks", "com.jalnotor.cid.security.jceprovider.keystore.FileKeyStoreSpi" );
    }
}
