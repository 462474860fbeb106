/*
 * Stand-in for com.sun.web.ui.component.Tab of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A tab of a TabSet, itself holding the tabs of the level below: a Hyperlink
 * whose click selects it in the enclosing TabSet and fires the TabSet's action listener.
 */
package com.sun.web.ui.component;

import javax.faces.component.UIComponent;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;
import javax.faces.event.FacesEvent;

public class Tab extends Hyperlink {

    public Tab() {
    }

    public Tab(String text) {
        setText(text);
    }

    @Override
    public void broadcast(FacesEvent event) throws AbortProcessingException {
        super.broadcast(event);
        if (event instanceof ActionEvent) {
            UIComponent c = getParent();
            while (c != null && !(c instanceof TabSet)) {
                c = c.getParent();
            }
            if (c != null) {
                ((TabSet) c).tabClicked(this, (ActionEvent) event);
            }
        }
    }
}
