/*
 * Stand-in for com.sun.web.ui.component.StaticText of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). Read-only text: the text is the output's value (so a "text" binding is its value
 * binding), rendered by JSF's standard text renderer.
 */
package com.sun.web.ui.component;

import javax.faces.component.UIOutput;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

public class StaticText extends UIOutput {

    private final Props props = new Props();

    public StaticText() {
        setRendererType("javax.faces.Text");
    }

    public Object getText() {
        return getValue();
    }

    public void setText(Object text) {
        setValue(text);
    }

    @Override
    public void setValueBinding(String name, ValueBinding binding) {
        super.setValueBinding("text".equals(name) ? "value" : name, binding);
    }

    public boolean isEscape() {
        Object v = props.get(this, "escape");
        return v == null || props.bool(this, "escape");
    }

    public void setEscape(boolean escape) {
        props.put("escape", escape);
    }

    public String getStyle() {
        return props.string(this, "style");
    }

    public void setStyle(String style) {
        props.put("style", style);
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
