/*
 * Stand-in for com.sun.web.ui.component.DropDown of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A list of Option items whose chosen value is the input's value; with submitForm a
 * choice submits the form and, once the value is updated, fires an ActionEvent and runs the action.
 */
package com.sun.web.ui.component;

import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.FacesEvent;
import javax.faces.event.PhaseId;

/**
 * Keeps its properties in Props and decodes the chosen value, but with no renderer type and no
 * encode method it writes no markup at all, unlike the Sun Web UI DropDown, whose renderer writes
 * an HTML select of its items.
 */
public class DropDown extends UIInput {

    private final Props props = new Props();

    public DropDown() {
        setRendererType(null);
    }

    public Object getItems() {
        return props.get(this, "items");
    }

    public void setItems(Object items) {
        props.put("items", items);
    }

    public MethodBinding getAction() {
        return (MethodBinding) props.get(this, "action");
    }

    public void setAction(MethodBinding action) {
        props.put("action", action);
    }

    public boolean isSubmitForm() {
        return props.bool(this, "submitForm");
    }

    public void setSubmitForm(boolean submitForm) {
        props.put("submitForm", submitForm);
    }

    public String getToolTip() {
        return props.string(this, "toolTip");
    }

    public void setToolTip(String toolTip) {
        props.put("toolTip", toolTip);
    }

    public String getOnBlur() {
        return props.string(this, "onBlur");
    }

    public void setOnBlur(String onBlur) {
        props.put("onBlur", onBlur);
    }

    public String getOnChange() {
        return props.string(this, "onChange");
    }

    public void setOnChange(String onChange) {
        props.put("onChange", onChange);
    }

    public String getOnClick() {
        return props.string(this, "onClick");
    }

    public void setOnClick(String onClick) {
        props.put("onClick", onClick);
    }

    public String getOnKeyDown() {
        return props.string(this, "onKeyDown");
    }

    public void setOnKeyDown(String onKeyDown) {
        props.put("onKeyDown", onKeyDown);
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

    /** The chosen value comes as the request parameter named by the client id. */
    @Override
    public void decode(FacesContext context) {
        String v = context.getExternalContext().getRequestParameterMap().get(getClientId(context));
        if (v == null) {
            return;
        }
        setSubmittedValue(v);
        if (isSubmitForm()) {
            ActionEvent event = new ActionEvent(this);
            event.setPhaseId(PhaseId.INVOKE_APPLICATION);
            queueEvent(event);
        }
    }

    @Override
    public void broadcast(FacesEvent event) throws AbortProcessingException {
        super.broadcast(event);
        if (event instanceof ActionEvent) {
            Props.runAction(getFacesContext(), getAction());
        }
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
