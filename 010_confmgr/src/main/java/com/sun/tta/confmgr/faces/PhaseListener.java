/*
 * Listens to every JSF phase. Before each phase it stores the current PhaseId as both a session
 * and a request attribute under the PhaseId class name. It traces phase entry and exit, and prints
 * memory usage once the render response phase has finished.
 */
package com.sun.tta.confmgr.faces;

import com.sun.tta.confmgr.DebugHelper;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PhaseListener implements javax.faces.event.PhaseListener {
    
    private static Log log = LogFactory.getLog(PhaseListener.class);
    
    public void beforePhase(PhaseEvent event) {
        Context.setSessionAttribute(PhaseId.class.getName(), event.getPhaseId());
        Context.setRequestAttribute(PhaseId.class.getName(), event.getPhaseId());
        
        if (log.isTraceEnabled()) {
            log.trace("Phase:  before " + event.getPhaseId().toString());
        }
    }

    public void afterPhase(PhaseEvent event) {
        if (log.isTraceEnabled()) {
            log.trace("Phase:  after " + event.getPhaseId().toString());
        }
        // Zero from compareTo means exactly the render response phase, the last phase of a
        // lifecycle run.
        if(event.getPhaseId().compareTo(PhaseId.RENDER_RESPONSE) == 0) {
            DebugHelper.printMemoryUsage();
        }
    }

    public PhaseId getPhaseId() {
        // ANY_PHASE makes the lifecycle call beforePhase and afterPhase for all phases.
        return PhaseId.ANY_PHASE;
    }
}
