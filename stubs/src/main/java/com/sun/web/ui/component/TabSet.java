/*
 * Stand-in for com.sun.web.ui.component.TabSet of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A set of Tab children, each of which may hold a level of tabs below it; it keeps
 * the id of the selected tab and tells its action listener when a tab is clicked.
 */
package com.sun.web.ui.component;

import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.event.ActionEvent;

public class TabSet extends UIComponentBase {

    private final Props props = new Props();

    public TabSet() {
        setRendererType(null);
    }

    @Override
    public String getFamily() {
        return "com.sun.web.ui.TabSet";
    }

    public String getSelected() {
        return props.string(this, "selected");
    }

    public void setSelected(String selected) {
        props.put("selected", selected);
    }

    public MethodBinding getActionListener() {
        return (MethodBinding) props.get(this, "actionListener");
    }

    public void setActionListener(MethodBinding actionListener) {
        props.put("actionListener", actionListener);
    }

    /** The tab of this set, at any level, whose id is given, or null. */
    public Tab findChildTab(String id) {
        return find(this, id);
    }

    private static Tab find(UIComponent parent, String id) {
        for (Object o : parent.getChildren()) {
            if (o instanceof Tab) {
                Tab tab = (Tab) o;
                Tab found = id.equals(tab.getId()) ? tab : find(tab, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void tabClicked(Tab tab, ActionEvent event) {
        setSelected(tab.getId());
        MethodBinding listener = getActionListener();
        if (listener != null) {
            listener.invoke(getFacesContext(), new Object[] { event });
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
