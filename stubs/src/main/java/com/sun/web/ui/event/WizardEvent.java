/*
 * Stand-in for com.sun.web.ui.event.WizardEvent of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). One navigation of a Wizard: what was asked (the constants, whose numbers are the
 * ones its listeners switch on), the step it was asked on and, for GOTOSTEP, the step to go to.
 */
package com.sun.web.ui.event;

import javax.faces.component.UIComponent;
import javax.faces.event.FacesEvent;
import javax.faces.event.FacesListener;

import com.sun.web.ui.component.Wizard;

public class WizardEvent extends FacesEvent {

    private static final long serialVersionUID = 1L;

    public static final int CANCEL = 0;
    public static final int CLOSE = 1;
    public static final int FINISH = 2;
    public static final int GOTOSTEP = 3;
    public static final int NEXT = 6;
    public static final int PREVIOUS = 7;
    public static final int START = 10;
    public static final int COMPLETE = 11;

    private final int event;
    private final UIComponent step;
    private final String gotoStepId;

    public WizardEvent(Wizard wizard, int event, UIComponent step, String gotoStepId) {
        super(wizard);
        this.event = event;
        this.step = step;
        this.gotoStepId = gotoStepId;
    }

    public Wizard getWizard() {
        return (Wizard) getComponent();
    }

    public int getEvent() {
        return event;
    }

    public UIComponent getStep() {
        return step;
    }

    public String getGotoStepId() {
        return gotoStepId;
    }

    @Override
    public boolean isAppropriateListener(FacesListener listener) {
        return listener instanceof WizardEventListener;
    }

    @Override
    public void processListener(FacesListener listener) {
        ((WizardEventListener) listener).handleEvent(this);
    }
}
