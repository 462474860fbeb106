/*
 * Plain data holder whose fields start at "test", 1 and {"one", "two"}, with whole-array and
 * per-element accessors working on the same array.
 */
package com.jalnotor.tta.admin.common.actions.beans;

/**
 * Sample JavaBean whose properties BeanEditor.main shows: a simple, a primitive, an indexed and a
 * read-only property.
 */
public class TestBean {

    private String name = "test";

    private int count = 1;

    private String[] values = { "one", "two" };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Returns the array itself, so element changes made by a caller show in the bean.
     */
    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    /**
     * An index outside the array throws ArrayIndexOutOfBoundsException.
     */
    public String getValues(int index) {
        return values[index];
    }

    public void setValues(int index, String value) {
        values[index] = value;
    }

    public String getVersion() {
        return "1.0";
    }
}
