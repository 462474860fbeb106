package com.jalnotor.tta.admin.common.actions.beans;

/**
 * A bean with a property of each kind BeanEditor handles, shown by BeanEditor.main.
 */
public class TestBean {

    private String name = "test";
    private int count = 1;
    private boolean enabled = true;
    private String[] values = { "one", "two" };

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getCount() { return count; }
    public void setCount(int count) { this.count = count; }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public String[] getValues() { return values; }
    public void setValues(String[] values) { this.values = values; }
    public String getValues(int index) { return values[index]; }
    public void setValues(int index, String value) { values[index] = value; }
}
