/*
 * Stand-in for com.sun.web.ui.event.TableSelectPhaseListener of the Sun Web UI components, which no registry serves
 * (see the README, "Stand-ins in stubs/"). Keeps the selected value of each table row by row key, a row being
 * selected when its value is neither null nor Boolean.FALSE. As a phase listener it forgets the selection once the
 * page has been rendered, unless told to keep it.
 */
package com.sun.web.ui.event;

import java.util.HashMap;
import java.util.Map;

import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

import com.sun.data.provider.RowKey;

public class TableSelectPhaseListener implements PhaseListener {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> selected = new HashMap<String, Object>();
    private boolean keep;

    public void clear() {
        selected.clear();
    }

    public boolean isKeepSelected() {
        return keep;
    }

    public void keepSelected(boolean keepSelected) {
        keep = keepSelected;
    }

    public Object getSelected(RowKey row) {
        return (row == null) ? null : selected.get(row.getRowId());
    }

    public void setSelected(RowKey row, Object value) {
        if (value == null) {
            selected.remove(row.getRowId());
        } else {
            selected.put(row.getRowId(), value);
        }
    }

    public boolean isSelected(RowKey row) {
        Object v = getSelected(row);
        return v != null && !Boolean.FALSE.equals(v);
    }

    public PhaseId getPhaseId() {
        return PhaseId.RENDER_RESPONSE;
    }

    public void beforePhase(PhaseEvent event) {
    }

    public void afterPhase(PhaseEvent event) {
        if (!keep) {
            clear();
        }
    }
}
