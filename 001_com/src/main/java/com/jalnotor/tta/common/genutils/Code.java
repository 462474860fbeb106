package com.jalnotor.tta.common.genutils;

/**
 * Splits the hex crypt key of the password and token caches (lorranix.config.passcache.cryptkey,
 * lorranix.config.tokencache.cryptkey) into the two key parts the crypto classes read as
 * configkey1 and configkey2.
 */
public final class Code {

    private Code() {
    }

    /**
     * Returns the two halves of the key, each still hex and of whole bytes: "0a1b2c3d" gives
     * {"0a1b", "2c3d"}, and "0a1b2c" gives {"0a", "1b2c"}. A null key gives two nulls, which the
     * crypto classes refuse as missing keys.
     */
    public static String[] decode(String key) {
        if (key == null) {
            return new String[] { null, null };
        }
        int half = (key.length() / 4) * 2;
        return new String[] { key.substring(0, half), key.substring(half) };
    }
}
