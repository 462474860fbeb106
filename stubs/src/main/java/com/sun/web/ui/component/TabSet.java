/*
 * Stand-in for com.sun.web.ui.component.TabSet of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A set of Tab children, each of which may hold a level of tabs below it; it keeps
 * the id of the selected tab (a click on a tab with tabs below it selects the first of them) and tells its action
 * listener when a tab is clicked. It renders its tabs as a row of links, and under it the tabs of the selected one;
 * the selected tabs are emphasised.
 */
package com.sun.web.ui.component;

import java.io.IOException;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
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

    @Override
    public boolean getRendersChildren() {
        return true;
    }

    @Override
    public void encodeChildren(FacesContext context) throws IOException {
        ResponseWriter w = context.getResponseWriter();
        String selected = getSelected();
        for (List<?> level = getChildren(); level != null && !level.isEmpty();) {
            List<?> next = null;
            w.startElement("div", this);
            for (Object o : level) {
                if (!(o instanceof Tab) || !((Tab) o).isRendered()) {
                    continue;
                }
                Tab tab = (Tab) o;
                boolean on = selected != null && (selected.equals(tab.getId()) || find(tab, selected) != null);
                if (on) {
                    w.startElement("strong", this);
                    next = tab.getChildren();
                }
                // The link alone: the tabs below it are the next row.
                tab.encodeBegin(context);
                tab.encodeEnd(context);
                if (on) {
                    w.endElement("strong");
                }
                w.writeText(" ", null);
            }
            w.endElement("div");
            level = next;
        }
    }

    void tabClicked(Tab tab, ActionEvent event) {
        // A tab with tabs below it selects its first one, down to a tab without.
        while (tab.getChildCount() > 0 && tab.getChildren().get(0) instanceof Tab) {
            tab = (Tab) tab.getChildren().get(0);
        }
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
