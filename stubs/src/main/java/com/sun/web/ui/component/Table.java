/*
 * Stand-in for com.sun.web.ui.component.Table of the Sun Web UI components, which no registry serves (see the
 * README, "Stand-ins in stubs/"). A titled table made of TableRowGroup children, with buttons to select and
 * deselect all rows. It renders its title, then its row groups.
 */
package com.sun.web.ui.component;

import java.io.IOException;

import javax.faces.component.NamingContainer;
import javax.faces.component.UIComponentBase;
import javax.faces.context.FacesContext;

/**
 * Keeps its properties in Props, but encodeBegin writes only the title in a div and never the
 * select or deselect buttons, unlike the Sun Web UI Table, whose renderer also writes those
 * buttons and the table around its row groups.
 */
public class Table extends UIComponentBase implements NamingContainer {

    private final Props props = new Props();

    public Table() {
        setRendererType(null);
    }

    @Override
    public String getFamily() {
        return "com.sun.web.ui.Table";
    }

    /** The first TableRowGroup child, or null. */
    public TableRowGroup getTableRowGroupChild() {
        for (Object child : getChildren()) {
            if (child instanceof TableRowGroup) {
                return (TableRowGroup) child;
            }
        }
        return null;
    }

    public String getTitle() {
        return props.string(this, "title");
    }

    public void setTitle(String title) {
        props.put("title", title);
    }

    public boolean isSelectMultipleButton() {
        return props.bool(this, "selectMultipleButton");
    }

    public void setSelectMultipleButton(boolean selectMultipleButton) {
        props.put("selectMultipleButton", selectMultipleButton);
    }

    public String getSelectMultipleButtonOnClick() {
        return props.string(this, "selectMultipleButtonOnClick");
    }

    public void setSelectMultipleButtonOnClick(String onClick) {
        props.put("selectMultipleButtonOnClick", onClick);
    }

    public boolean isDeselectMultipleButton() {
        return props.bool(this, "deselectMultipleButton");
    }

    public void setDeselectMultipleButton(boolean deselectMultipleButton) {
        props.put("deselectMultipleButton", deselectMultipleButton);
    }

    public String getDeselectMultipleButtonOnClick() {
        return props.string(this, "deselectMultipleButtonOnClick");
    }

    public void setDeselectMultipleButtonOnClick(String onClick) {
        props.put("deselectMultipleButtonOnClick", onClick);
    }

    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        if (getTitle() != null) {
            context.getResponseWriter().startElement("div", this);
            context.getResponseWriter().writeText(getTitle(), null);
            context.getResponseWriter().endElement("div");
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
