/*
 * Stand-in for com.sun.web.ui.component.Hyperlink of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A link that submits the form and fires its action (a JSF command): the text is
 * the command's value, rendered by JSF's standard command-link renderer with its UIParameter children.
 */
package com.sun.web.ui.component;

import javax.faces.component.UICommand;
import javax.faces.context.FacesContext;

public class Hyperlink extends UICommand {

    private final Props props = new Props();

    public Hyperlink() {
        setRendererType("javax.faces.Link");
    }

    public Object getText() {
        return getValue();
    }

    public void setText(Object text) {
        setValue(text);
    }

    public String getToolTip() {
        return props.string(this, "toolTip");
    }

    public void setToolTip(String toolTip) {
        props.put("toolTip", toolTip);
    }

    /** The standard renderer writes the tool tip as the link's title. */
    public String getTitle() {
        return getToolTip();
    }

    public String getOnClick() {
        return props.string(this, "onClick");
    }

    public void setOnClick(String onClick) {
        props.put("onClick", onClick);
    }

    public String getOnclick() {
        return getOnClick();
    }

    public String getTarget() {
        return props.string(this, "target");
    }

    public void setTarget(String target) {
        props.put("target", target);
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
