/*
 * Part of the stand-in for the Sun Web UI components (com.sun.web.ui), which no registry serves (see the README,
 * "Stand-ins in stubs/"): the JSP tag ui:wizard (META-INF/sun-web-ui.tld), a Wizard whose steps are its child
 * components and whose eventListener (a WizardEventListener) is told of each move.
 */
package com.sun.web.ui.taglib;

import javax.el.ValueExpression;
import javax.faces.component.UIComponent;
import javax.faces.webapp.UIComponentELTag;

public class WizardTag extends UIComponentELTag {

    private ValueExpression eventListener;

    public void setEventListener(ValueExpression eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public String getComponentType() {
        return "com.sun.web.ui.Wizard";
    }

    @Override
    public String getRendererType() {
        return null;
    }

    @Override
    protected void setProperties(UIComponent component) {
        super.setProperties(component);
        component.setValueExpression("eventListener", eventListener);
    }

    @Override
    public void release() {
        super.release();
        eventListener = null;
    }
}
