/*
 * Stand-in for com.sun.web.ui.component.TreeNode of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A node of a Tree, holding its child nodes, with a text, a tool tip, a URL, an
 * "image" facet and an expanded state; it is the naming container of its child nodes. Clicking its expand/collapse
 * control (the request parameter CLIENTID_toggle) fires an ActionEvent to its action listener, and then turns the
 * expanded state over. A visible node renders itself as a list item: that control when it has child nodes, then its
 * text, a link that makes it the tree's selection; its visible child nodes follow while it is expanded.
 */
package com.sun.web.ui.component;

import java.io.IOException;

import javax.faces.component.NamingContainer;
import javax.faces.component.UICommand;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.FacesEvent;

public class TreeNode extends UICommand implements NamingContainer {

    private final Props props = new Props();

    public TreeNode() {
        setRendererType(null);
    }

    public String getText() {
        return props.string(this, "text");
    }

    public void setText(String text) {
        props.put("text", text);
    }

    public String getToolTip() {
        return props.string(this, "toolTip");
    }

    public void setToolTip(String toolTip) {
        props.put("toolTip", toolTip);
    }

    public String getUrl() {
        return props.string(this, "url");
    }

    public void setUrl(String url) {
        props.put("url", url);
    }

    public boolean isVisible() {
        return props.bool(this, "visible");
    }

    public void setVisible(boolean visible) {
        props.put("visible", visible);
    }

    public boolean isExpanded() {
        return props.bool(this, "expanded");
    }

    public void setExpanded(boolean expanded) {
        props.put("expanded", expanded);
    }

    @Override
    public void decode(FacesContext context) {
        if (context.getExternalContext().getRequestParameterMap().containsKey(getClientId(context) + "_toggle")) {
            queueEvent(new ActionEvent(this));
        }
    }

    @Override
    public void broadcast(FacesEvent event) throws AbortProcessingException {
        super.broadcast(event);
        if (event instanceof ActionEvent && event.getComponent() == this) {
            setExpanded(!isExpanded());
        }
    }

    @Override
    public boolean getRendersChildren() {
        return true;
    }

    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        if (!isVisible()) {
            return;
        }
        ResponseWriter out = context.getResponseWriter();
        String id = getClientId(context);
        out.startElement("li", this);
        if (getChildCount() > 0) {
            out.startElement("input", this);
            out.writeAttribute("type", "submit", null);
            out.writeAttribute("name", id + "_toggle", null);
            out.writeAttribute("value", isExpanded() ? "-" : "+", null);
            out.endElement("input");
        }
        out.startElement("a", this);
        out.writeAttribute("href", "#", null);
        if (getToolTip() != null) {
            out.writeAttribute("title", getToolTip(), null);
        }
        UIComponent tree = getParent();
        while (tree != null && !(tree instanceof Tree)) {
            tree = tree.getParent();
        }
        if (tree != null) {
            out.writeAttribute("onclick", "var f = document.getElementById('" + tree.getClientId(context) + "'); f.value = '"
                    + id + "'; f.form.submit(); return false;", null);
            if (id.equals(((Tree) tree).getSelected())) {
                out.writeAttribute("style", "font-weight:bold", null);
            }
        }
        out.writeText((getText() == null) ? "" : getText(), null);
        out.endElement("a");
    }

    @Override
    public void encodeChildren(FacesContext context) throws IOException {
        if (isVisible() && isExpanded() && getChildCount() > 0) {
            ResponseWriter out = context.getResponseWriter();
            out.startElement("ul", this);
            for (Object child : getChildren()) {
                ((UIComponent) child).encodeAll(context);
            }
            out.endElement("ul");
        }
    }

    @Override
    public void encodeEnd(FacesContext context) throws IOException {
        if (isVisible()) {
            context.getResponseWriter().endElement("li");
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
