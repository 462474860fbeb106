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
     * Returns the two halves of the key, each still hex: "0a1b2c3d" gives {"0a1b", "2c3d"}. With
     * an odd length the second half holds the extra character.
     */
    public static String[] decode(String key) {
        int half = key.length() / 2;
        return new String[] { key.substring(0, half), key.substring(half) };
    }
}
