/*
 * Part of the stand-in for the Sun Web UI components (com.sun.web.ui), which no registry serves (see the README,
 * "Stand-ins in stubs/"): the JSP tag ui:tableRowGroup (META-INF/sun-web-ui.tld), which makes a TableRowGroup with
 * its sourceData, sourceVar and selected, and the border its table is drawn with.
 */
package com.sun.web.ui.taglib;

import javax.el.ValueExpression;
import javax.faces.component.UIComponent;
import javax.faces.webapp.UIComponentELTag;

import com.sun.web.ui.component.TableRowGroup;

public class TableRowGroupTag extends UIComponentELTag {

    private ValueExpression sourceData;
    private String sourceVar;
    private ValueExpression selected;
    private String border;

    public void setSourceData(ValueExpression sourceData) {
        this.sourceData = sourceData;
    }

    public void setSourceVar(String sourceVar) {
        this.sourceVar = sourceVar;
    }

    public void setSelected(ValueExpression selected) {
        this.selected = selected;
    }

    public void setBorder(String border) {
        this.border = border;
    }

    @Override
    public String getComponentType() {
        return "com.sun.web.ui.TableRowGroup";
    }

    /** The component keeps its own renderer (the standard table's). */
    @Override
    public String getRendererType() {
        return null;
    }

    @Override
    protected void setProperties(UIComponent component) {
        super.setProperties(component);
        TableRowGroup group = (TableRowGroup) component;
        group.setValueExpression("sourceData", sourceData);
        group.setValueExpression("selected", selected);
        group.setSourceVar(sourceVar);
        if (border != null) {
            group.getAttributes().put("border", border);
        }
    }

    @Override
    public void release() {
        super.release();
        sourceData = null;
        sourceVar = null;
        selected = null;
        border = null;
    }
}
