/*
 * Stand-in for com.sun.web.ui.model.Option of the Sun Web UI components, which no registry serves (see the README,
 * "Stand-ins in stubs/"). An item of a DropDown or list: JSF's SelectItem (value, label, disabled) with an image.
 */
package com.sun.web.ui.model;

import javax.faces.model.SelectItem;

public class Option extends SelectItem {

    private static final long serialVersionUID = 1L;

    private String image;

    public Option(Object value, String label) {
        super(value, label);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
