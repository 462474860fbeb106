package com.jalnotor.tta.common.genutils;

/**
 * Splits a stored crypt key, a string of hex digits, into the two hex key
 * parts that the passcache and token cache keys are made from: the first
 * half and the second half (each of an even length, so each part is whole
 * bytes).
 */
public final class Code {

    private Code() {
    }

    /**
     * @return two hex strings; both null when key is null
     */
    public static String[] decode(String key) {
        if (key == null) {
            return new String[] { null, null };
        }
        int half = (key.length() / 4) * 2;
        return new String[] { key.substring(0, half), key.substring(half) };
    }
}
