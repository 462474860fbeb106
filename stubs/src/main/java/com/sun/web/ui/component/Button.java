/*
 * Stand-in for com.sun.web.ui.component.Button of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A button that submits the form and fires its action: a JSF command, rendered by
 * JSF's standard button renderer.
 */
package com.sun.web.ui.component;

import javax.faces.component.UICommand;

public class Button extends UICommand {

    public Button() {
        setRendererType("javax.faces.Button");
    }
}
