/*
 * Stand-in for com.sun.web.ui.component.Checkbox of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A check box whose "selected" value (the input's value, so a "selected" binding is
 * its value binding) is its "selectedValue" when checked and null when not; Boolean.TRUE and FALSE when it has no
 * selectedValue. Inside a TableRowGroup it is decoded and updated once for each row. It renders as an HTML check box
 * whose value is the selectedValue, checked while selected.
 */
package com.sun.web.ui.component;

import java.io.IOException;

import javax.faces.component.UIInput;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.el.ValueBinding;

public class Checkbox extends UIInput {

    private final Props props = new Props();

    public Checkbox() {
        setRendererType(null);
    }

    public Object getSelected() {
        return getValue();
    }

    public void setSelected(Object selected) {
        setValue(selected);
    }

    public Object getSelectedValue() {
        Object v = props.get(this, "selectedValue");
        return (v == null) ? Boolean.TRUE : v;
    }

    public void setSelectedValue(Object selectedValue) {
        props.put("selectedValue", selectedValue);
    }

    public String getOnClick() {
        return props.string(this, "onClick");
    }

    public void setOnClick(String onClick) {
        props.put("onClick", onClick);
    }

    @Override
    public void setValueBinding(String name, ValueBinding binding) {
        super.setValueBinding("selected".equals(name) ? "value" : name, binding);
    }

    @Override
    public ValueBinding getValueBinding(String name) {
        return super.getValueBinding("selected".equals(name) ? "value" : name);
    }

    /** A checked box sends its client id as a request parameter; an unchecked one sends nothing. */
    @Override
    public void decode(FacesContext context) {
        String v = context.getExternalContext().getRequestParameterMap().get(getClientId(context));
        setSubmittedValue((v == null) ? "" : v);
    }

    @Override
    protected Object getConvertedValue(FacesContext context, Object submitted) {
        Object selectedValue = getSelectedValue();
        if ("".equals(submitted)) {
            return (selectedValue instanceof Boolean) ? Boolean.FALSE : null;
        }
        return selectedValue;
    }

    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        ResponseWriter out = context.getResponseWriter();
        Object selected = getSelected();
        out.startElement("input", this);
        out.writeAttribute("type", "checkbox", null);
        out.writeAttribute("id", getClientId(context), null);
        out.writeAttribute("name", getClientId(context), null);
        out.writeAttribute("value", String.valueOf(getSelectedValue()), null);
        if (selected != null && !Boolean.FALSE.equals(selected)) {
            out.writeAttribute("checked", "checked", null);
        }
        if (getOnClick() != null) {
            out.writeAttribute("onclick", getOnClick(), null);
        }
        out.endElement("input");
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
