/*
 * Stand-in for com.sun.web.ui.component.Tree of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). The root of a tree of TreeNodes and the naming container of their client ids;
 * it keeps the client id of the selected node. A new selection (the request parameter named by the tree's client
 * id) fires a ValueChangeEvent to the valueChangeListener binding and, with expandOnSelect, expands the node. It
 * renders that request parameter as a hidden field, which a node's link fills in before it submits the form, and
 * its nodes as a list.
 */
package com.sun.web.ui.component;

import java.io.IOException;

import javax.faces.component.NamingContainer;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.el.MethodBinding;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.FacesEvent;
import javax.faces.event.ValueChangeEvent;

public class Tree extends TreeNode implements NamingContainer {

    private final Props props = new Props();

    public String getSelected() {
        return props.string(this, "selected");
    }

    public void setSelected(String selected) {
        props.put("selected", selected);
    }

    public boolean isClientSide() {
        return props.bool(this, "clientSide");
    }

    public void setClientSide(boolean clientSide) {
        props.put("clientSide", clientSide);
    }

    public boolean isExpandOnSelect() {
        return props.bool(this, "expandOnSelect");
    }

    public void setExpandOnSelect(boolean expandOnSelect) {
        props.put("expandOnSelect", expandOnSelect);
    }

    public MethodBinding getValueChangeListener() {
        return (MethodBinding) props.get(this, "valueChangeListener");
    }

    public void setValueChangeListener(MethodBinding valueChangeListener) {
        props.put("valueChangeListener", valueChangeListener);
    }

    @Override
    public void decode(FacesContext context) {
        String selected = context.getExternalContext().getRequestParameterMap().get(getClientId(context));
        String old = getSelected();
        if (selected != null && !selected.equals(old)) {
            setSelected(selected);
            queueEvent(new ValueChangeEvent(this, old, selected));
        }
    }

    @Override
    public void broadcast(FacesEvent event) throws AbortProcessingException {
        super.broadcast(event);
        if (!(event instanceof ValueChangeEvent)) {
            return;
        }
        if (isExpandOnSelect()) {
            String id = (String) ((ValueChangeEvent) event).getNewValue();
            String own = getClientId(getFacesContext()) + NamingContainer.SEPARATOR_CHAR;
            UIComponent node = id.startsWith(own) ? findComponent(id.substring(own.length())) : null;
            if (node instanceof TreeNode) {
                ((TreeNode) node).setExpanded(true);
            }
        }
        MethodBinding listener = getValueChangeListener();
        if (listener != null) {
            listener.invoke(getFacesContext(), new Object[] { event });
        }
    }

    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        ResponseWriter out = context.getResponseWriter();
        out.startElement("input", this);
        out.writeAttribute("type", "hidden", null);
        out.writeAttribute("id", getClientId(context), null);
        out.writeAttribute("name", getClientId(context), null);
        out.writeAttribute("value", (getSelected() == null) ? "" : getSelected(), null);
        out.endElement("input");
        out.startElement("ul", this);
    }

    @Override
    public void encodeChildren(FacesContext context) throws IOException {
        for (Object child : getChildren()) {
            ((UIComponent) child).encodeAll(context);
        }
    }

    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        context.getResponseWriter().endElement("ul");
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
