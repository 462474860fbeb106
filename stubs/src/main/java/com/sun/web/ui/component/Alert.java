/*
 * Stand-in for com.sun.web.ui.component.Alert of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A message of a type ("error", "warning", "information", "success"), with a
 * summary, a detail and an optional link; the link is a Hyperlink kept as the "alertLink" facet and made from the
 * link properties.
 */
package com.sun.web.ui.component;

import javax.faces.component.UIComponent;
import javax.faces.component.UIOutput;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;

public class Alert extends UIOutput {

    private final Props props = new Props();

    public Alert() {
        setRendererType(null);
    }

    public String getType() {
        return props.string(this, "type");
    }

    public void setType(String type) {
        props.put("type", type);
    }

    public String getSummary() {
        return props.string(this, "summary");
    }

    public void setSummary(String summary) {
        props.put("summary", summary);
    }

    public String getDetail() {
        return props.string(this, "detail");
    }

    public void setDetail(String detail) {
        props.put("detail", detail);
    }

    public String getLinkText() {
        return props.string(this, "linkText");
    }

    public void setLinkText(String linkText) {
        props.put("linkText", linkText);
    }

    public String getLinkToolTip() {
        return props.string(this, "linkToolTip");
    }

    public void setLinkToolTip(String linkToolTip) {
        props.put("linkToolTip", linkToolTip);
    }

    public MethodBinding getLinkAction() {
        return (MethodBinding) props.get(this, "linkAction");
    }

    public void setLinkAction(MethodBinding linkAction) {
        props.put("linkAction", linkAction);
    }

    public String getLinkTarget() {
        return props.string(this, "linkTarget");
    }

    public void setLinkTarget(String linkTarget) {
        props.put("linkTarget", linkTarget);
    }

    public String getLinkURL() {
        return props.string(this, "linkURL");
    }

    public void setLinkURL(String linkURL) {
        props.put("linkURL", linkURL);
    }

    /** The alert's link, brought up to date with the link properties. */
    public UIComponent getAlertLink() {
        Hyperlink link = (Hyperlink) getFacets().get("alertLink");
        if (link == null) {
            link = new Hyperlink();
            link.setId("alertLink");
            getFacets().put("alertLink", link);
        }
        link.setText(getLinkText());
        link.setToolTip(getLinkToolTip());
        link.setAction(getLinkAction());
        link.setTarget(getLinkTarget());
        // A link with a URL goes there rather than firing the action.
        if (getLinkURL() != null) {
            link.getAttributes().put("url", getLinkURL());
        } else {
            link.getAttributes().remove("url");
        }
        return link;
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
