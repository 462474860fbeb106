package com.sun.jndi.nis;

/**
 * One entry of an NIS map: its key and its value, as text.
 */
class KeyValuePair {
    private String key;
    private String value;

    KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    String getKey() {
        return key;
    }

    String getValue() {
        return value;
    }
}
