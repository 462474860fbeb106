/*
 * Stand-in for com.sun.web.ui.component.TreeNode of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A node of a Tree, holding its child nodes, with a text, a tool tip, a URL, an
 * "image" facet and an expanded state. Clicking its expand/collapse control (the request parameter
 * CLIENTID_toggle) fires an ActionEvent to its action listener, and then turns the expanded state over.
 */
package com.sun.web.ui.component;

import javax.faces.component.UICommand;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.FacesEvent;

public class TreeNode extends UICommand {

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
    public Object saveState(FacesContext context) {
        return props.save(context, super.saveState(context));
    }

    @Override
    public void restoreState(FacesContext context, Object state) {
        super.restoreState(context, props.restore(context, state));
    }
}
