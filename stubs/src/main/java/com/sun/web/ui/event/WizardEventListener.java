/*
 * Stand-in for com.sun.web.ui.event.WizardEventListener of the Sun Web UI components, which no registry serves (see
 * the README, "Stand-ins in stubs/"). Told of each step of a Wizard; returning false keeps the wizard where it is.
 * It is kept with the wizard's state, hence a StateHolder.
 */
package com.sun.web.ui.event;

import javax.faces.component.StateHolder;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.FacesListener;

public interface WizardEventListener extends FacesListener, StateHolder {
    boolean handleEvent(WizardEvent event) throws AbortProcessingException;
}
