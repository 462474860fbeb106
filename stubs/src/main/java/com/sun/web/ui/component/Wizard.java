/*
 * Stand-in for com.sun.web.ui.component.Wizard of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A sequence of steps, its rendered children, one of which is current. Each
 * navigation asked for (the request parameters CLIENTID:event, a WizardEvent code, and CLIENTID:gotoStep) becomes a
 * WizardEvent; the wizard's eventListener is told first, and the move is made only if it returns true. The first
 * rendering tells the listener START. Only the current step takes part in a request and is rendered, followed by
 * the buttons that ask for the moves (previous, next or finish, cancel).
 */
package com.sun.web.ui.component;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.component.NamingContainer;
import javax.faces.component.UIComponent;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.FacesEvent;
import javax.faces.event.PhaseId;

import com.sun.web.ui.event.WizardEvent;
import com.sun.web.ui.event.WizardEventListener;

public class Wizard extends UIComponentBase implements NamingContainer {

    private final Props props = new Props();

    public Wizard() {
        // With no renderer type, this stub writes its own markup in encodeChildren: the current
        // step, then plain submit buttons with fixed English labels. Woodstock's Wizard instead
        // names its own renderer, which draws the wizard's whole page.
        setRendererType(null);
    }

    @Override
    public String getFamily() {
        return "com.sun.web.ui.Wizard";
    }

    public WizardEventListener getEventListener() {
        return (WizardEventListener) props.get(this, "eventListener");
    }

    public void setEventListener(WizardEventListener eventListener) {
        props.put("eventListener", eventListener);
    }

    /** The number of the current step, counted from 1. */
    public String getCurrentStepNumberString() {
        return String.valueOf(currentIndex() + 1);
    }

    private List<UIComponent> steps() {
        List<UIComponent> steps = new ArrayList<UIComponent>();
        for (Object o : getChildren()) {
            if (((UIComponent) o).isRendered()) {
                steps.add((UIComponent) o);
            }
        }
        return steps;
    }

    private int currentIndex() {
        Object v = props.get(this, "currentStep");
        return (v == null) ? 0 : ((Integer) v).intValue();
    }

    private UIComponent currentStep() {
        List<UIComponent> steps = steps();
        int i = currentIndex();
        return (i < steps.size()) ? steps.get(i) : null;
    }

    @Override
    public void decode(FacesContext context) {
        Map<?, ?> params = context.getExternalContext().getRequestParameterMap();
        String clientId = getClientId(context);
        Object code = params.get(clientId + NamingContainer.SEPARATOR_CHAR + "event");
        if (code != null) {
            WizardEvent event = new WizardEvent(this, Integer.parseInt(code.toString()), currentStep(),
                    (String) params.get(clientId + NamingContainer.SEPARATOR_CHAR + "gotoStep"));
            event.setPhaseId(PhaseId.INVOKE_APPLICATION);
            queueEvent(event);
        }
    }

    @Override
    public void broadcast(FacesEvent event) throws AbortProcessingException {
        super.broadcast(event);
        if (!(event instanceof WizardEvent)) {
            return;
        }
        WizardEvent we = (WizardEvent) event;
        WizardEventListener listener = getEventListener();
        if (listener != null && !listener.handleEvent(we)) {
            return;
        }
        List<UIComponent> steps = steps();
        int i = currentIndex();
        switch (we.getEvent()) {
            case WizardEvent.NEXT:
                i = Math.min(i + 1, steps.size() - 1);
                break;
            case WizardEvent.PREVIOUS:
                i = Math.max(i - 1, 0);
                break;
            case WizardEvent.GOTOSTEP:
                for (int s = 0; s < steps.size(); s++) {
                    if (steps.get(s).getId().equals(we.getGotoStepId())) {
                        i = s;
                    }
                }
                break;
            case WizardEvent.CANCEL:
            case WizardEvent.CLOSE:
            case WizardEvent.COMPLETE:
                i = 0;
                props.put("started", Boolean.FALSE);
                break;
            default:
                break;
        }
        props.put("currentStep", Integer.valueOf(Math.max(i, 0)));
    }

    @Override
    public void encodeBegin(FacesContext context) throws java.io.IOException {
        if (!props.bool(this, "started")) {
            props.put("started", Boolean.TRUE);
            WizardEventListener listener = getEventListener();
            if (listener != null) {
                listener.handleEvent(new WizardEvent(this, WizardEvent.START, currentStep(), null));
            }
        }
        super.encodeBegin(context);
    }

    @Override
    public boolean getRendersChildren() {
        return true;
    }

    @Override
    public void encodeChildren(FacesContext context) throws IOException {
        UIComponent step = currentStep();
        if (step != null) {
            step.encodeAll(context);
        }
        ResponseWriter out = context.getResponseWriter();
        String name = getClientId(context) + NamingContainer.SEPARATOR_CHAR + "event";
        int i = currentIndex();
        if (i > 0) {
            button(out, name, WizardEvent.PREVIOUS, "Previous");
        }
        button(out, name, (i < steps().size() - 1) ? WizardEvent.NEXT : WizardEvent.FINISH,
                (i < steps().size() - 1) ? "Next" : "Finish");
        button(out, name, WizardEvent.CANCEL, "Cancel");
    }

    private void button(ResponseWriter out, String name, int code, String label) throws IOException {
        out.startElement("button", this);
        out.writeAttribute("type", "submit", null);
        out.writeAttribute("name", name, null);
        out.writeAttribute("value", String.valueOf(code), null);
        out.writeText(label, null);
        out.endElement("button");
    }

    @Override
    public void processDecodes(FacesContext context) {
        if (!isRendered()) {
            return;
        }
        UIComponent step = currentStep();
        if (step != null) {
            step.processDecodes(context);
        }
        decode(context);
    }

    @Override
    public void processValidators(FacesContext context) {
        UIComponent step = isRendered() ? currentStep() : null;
        if (step != null) {
            step.processValidators(context);
        }
    }

    @Override
    public void processUpdates(FacesContext context) {
        UIComponent step = isRendered() ? currentStep() : null;
        if (step != null) {
            step.processUpdates(context);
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
