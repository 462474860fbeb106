/*
 * Part of the stand-in for the com.sun.web.ui components (Sun Web UI), which no registry serves (see the README,
 * "Stand-ins in stubs/"). The properties of one component that JSF's own bases do not hold: a value set here wins,
 * else the value binding of the same name is asked, and both are kept in the component's saved state.
 */
package com.sun.web.ui.component;

import java.util.HashMap;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;

final class Props {

    private final Map<String, Object> values = new HashMap<String, Object>();

    void put(String name, Object value) {
        values.put(name, value);
    }

    Object get(UIComponent component, String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        ValueBinding vb = component.getValueBinding(name);
        return (vb == null) ? null : vb.getValue(FacesContext.getCurrentInstance());
    }

    String string(UIComponent component, String name) {
        Object v = get(component, name);
        return (v == null) ? null : v.toString();
    }

    boolean bool(UIComponent component, String name) {
        Object v = get(component, name);
        return (v instanceof Boolean) ? ((Boolean) v).booleanValue() : (v != null && Boolean.parseBoolean(v.toString()));
    }

    int integer(UIComponent component, String name) {
        Object v = get(component, name);
        return (v instanceof Number) ? ((Number) v).intValue() : (v == null ? 0 : Integer.parseInt(v.toString()));
    }

    /** The component's state: its base's state, then these properties. */
    Object save(FacesContext context, Object baseState) {
        HashMap<String, Object> saved = new HashMap<String, Object>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            saved.put(e.getKey(), UIComponentBase.saveAttachedState(context, e.getValue()));
        }
        return new Object[] { baseState, saved };
    }

    /** Takes these properties back from a state made by save, and gives the base's state. */
    Object restore(FacesContext context, Object state) {
        Object[] s = (Object[]) state;
        values.clear();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) s[1]).entrySet()) {
            values.put((String) e.getKey(), UIComponentBase.restoreAttachedState(context, e.getValue()));
        }
        return s[0];
    }

    /** Runs an action binding and the navigation its outcome names, as a command's action does. */
    static void runAction(FacesContext context, MethodBinding action) {
        if (action == null) {
            return;
        }
        Object outcome = action.invoke(context, null);
        context.getApplication().getNavigationHandler().handleNavigation(context, action.getExpressionString(),
                (outcome == null) ? null : outcome.toString());
        context.renderResponse();
    }
}
