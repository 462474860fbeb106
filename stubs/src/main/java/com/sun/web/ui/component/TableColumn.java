/*
 * Stand-in for com.sun.web.ui.component.TableColumn of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A column of a TableRowGroup (JSF's column, so its children are decoded, updated
 * and rendered once for each row), with a header text and the id of the row-selecting component it holds. The
 * header text set is shown as its header facet, which the table renderer writes.
 */
package com.sun.web.ui.component;

import javax.faces.component.UIColumn;
import javax.faces.context.FacesContext;

public class TableColumn extends UIColumn {

    private final Props props = new Props();

    public String getHeaderText() {
        return props.string(this, "headerText");
    }

    public void setHeaderText(String headerText) {
        props.put("headerText", headerText);
        StaticText text = new StaticText();
        text.setText(headerText);
        getFacets().put("header", text);
    }

    public String getSelectId() {
        return props.string(this, "selectId");
    }

    public void setSelectId(String selectId) {
        props.put("selectId", selectId);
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
