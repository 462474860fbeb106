/*
 * Stand-in for com.sun.web.ui.component.PanelGroup of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A group of child components with a style class: JSF's panel, rendered by JSF's
 * standard group renderer.
 */
package com.sun.web.ui.component;

import javax.faces.component.UIPanel;
import javax.faces.context.FacesContext;

public class PanelGroup extends UIPanel {

    private final Props props = new Props();

    public PanelGroup() {
        setRendererType("javax.faces.Group");
    }

    public String getStyleClass() {
        return props.string(this, "styleClass");
    }

    public void setStyleClass(String styleClass) {
        props.put("styleClass", styleClass);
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
