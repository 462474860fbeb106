package com.lorranix.tta.webservices;

/**
 * One key and value pair, as the web services pass attributes, options and preferences.
 */
public class Item {
    private String key;
    private Object value;

    public Item() {
    }

    public Item(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String toString() {
        return key + "=" + value;
    }
}
