/*
 * Stand-in for com.sun.web.ui.component.HelpWindow of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A link that opens the help; its callers use no member of its own.
 */
package com.sun.web.ui.component;

public class HelpWindow extends Hyperlink {
}
