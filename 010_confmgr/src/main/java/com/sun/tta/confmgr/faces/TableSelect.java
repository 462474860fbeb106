/*
 * Keeps table row selection state row by row and stores it in a TableSelectPhaseListener. The row
 * each call works on comes from evaluating, in the current FacesContext, the value binding
 * expression given at construction. The getters and setters are therefore only meaningful while
 * that expression resolves to the row being rendered or decoded.
 */
package com.sun.tta.confmgr.faces;

import com.sun.data.provider.RowKey;
import com.sun.web.ui.event.TableSelectPhaseListener;

import javax.faces.context.FacesContext;

public class TableSelect {

	private TableSelectPhaseListener tspl = null;
	
	private String mSourceVar = null;

	public TableSelect(String sourceVar) {
		tspl = new TableSelectPhaseListener();
		mSourceVar = sourceVar;
	}

	public void clear() {
		tspl.clear();
	}

	public boolean isKeepSelected() {
		return tspl.isKeepSelected();
	}

	public void keepSelected(boolean keep) {
		tspl.keepSelected(keep);
	}

	public Object getSelected() {
	    return tspl.getSelected(getTableRow());
	}

	public void setSelected(Object value) {
	    RowKey rkey = getTableRow();
	    
	    // When the expression yields no row key, the value is dropped without error.
	    if (rkey != null) {
	    	tspl.setSelected(rkey, value);
        }
	}

	public Object getSelectedValue() {
	    	RowKey rkey = getTableRow();

	    	return (rkey != null) ? rkey.getRowId() : null;
	}

	public boolean getSelectedState() {
	    return getSelectedState(getTableRow());
	}

	public boolean getSelectedState(RowKey rkey) {
	    return tspl.isSelected(rkey);
	}

    private RowKey getTableRow() {
		FacesContext context = FacesContext.getCurrentInstance();
	    // The expression is parsed again on every call, and its value must be a RowKey or the cast
	    // throws ClassCastException.
	    return (RowKey) context.getApplication().createValueBinding(mSourceVar).getValue(context);
	}
}
