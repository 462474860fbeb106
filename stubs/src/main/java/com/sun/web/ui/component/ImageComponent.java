/*
 * Stand-in for com.sun.web.ui.component.ImageComponent of the Sun Web UI components, which no registry serves (see
 * the README, "Stand-ins in stubs/"). An image of a given size and tool tip: JSF's graphic (its url), rendered by
 * JSF's standard image renderer.
 */
package com.sun.web.ui.component;

import javax.faces.component.UIGraphic;
import javax.faces.context.FacesContext;

public class ImageComponent extends UIGraphic {

    private final Props props = new Props();

    public ImageComponent() {
        setRendererType("javax.faces.Image");
    }

    public int getHeight() {
        return props.integer(this, "height");
    }

    public void setHeight(int height) {
        props.put("height", height);
    }

    public int getWidth() {
        return props.integer(this, "width");
    }

    public void setWidth(int width) {
        props.put("width", width);
    }

    public String getToolTip() {
        return props.string(this, "toolTip");
    }

    public void setToolTip(String toolTip) {
        props.put("toolTip", toolTip);
    }

    /** The standard renderer writes the tool tip as the image's alt text. */
    public String getAlt() {
        return getToolTip();
    }

    @Override
    public Object saveState(FacesContext context) {
        return props.save(context, super.saveState(context));
    }

    @Override
    public void restoreState(FacesContext context, Object state) {
        super.restoreState(context, props.restore(context, state));
    }
}
