/*
 * Stand-in for com.sun.web.ui.model.OptionTitle of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). The title line of a list of options: an Option that shows its label and cannot be
 * chosen.
 */
package com.sun.web.ui.model;

public class OptionTitle extends Option {

    private static final long serialVersionUID = 1L;

    public OptionTitle(String label) {
        super(label, label);
        setDisabled(true);
    }
}
