/*
 * Stand-in for com.sun.web.ui.component.TableRowGroup of the Sun Web UI components, which no registry serves (see
 * the README, "Stand-ins in stubs/"). A group of table rows, one for each row of its sourceData, a
 * TableDataProvider: JSF's UIData over those rows, so that while a row is current the request attribute named by
 * sourceVar is a TableRowDataProvider of that row (its tableRow the RowKey, its fields the row's values). A row is
 * selected when the "selected" binding gives true for it.
 */
package com.sun.web.ui.component;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIData;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.model.DataModel;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.TableDataProvider;
import com.sun.data.provider.impl.TableRowDataProvider;

public class TableRowGroup extends UIData {

    private final Props props = new Props();
    private RowModel model;

    public TableRowGroup() {
        setRendererType("javax.faces.Table");
    }

    public TableDataProvider getSourceData() {
        return (TableDataProvider) props.get(this, "sourceData");
    }

    public void setSourceData(TableDataProvider sourceData) {
        props.put("sourceData", sourceData);
    }

    public String getSourceVar() {
        return getVar();
    }

    public void setSourceVar(String sourceVar) {
        setVar(sourceVar);
    }

    public String getHeaderText() {
        return props.string(this, "headerText");
    }

    public void setHeaderText(String headerText) {
        props.put("headerText", headerText);
    }

    public boolean isGroupToggleButton() {
        return props.bool(this, "groupToggleButton");
    }

    public void setGroupToggleButton(boolean groupToggleButton) {
        props.put("groupToggleButton", groupToggleButton);
    }

    public boolean isSelectMultipleToggleButton() {
        return props.bool(this, "selectMultipleToggleButton");
    }

    public void setSelectMultipleToggleButton(boolean selectMultipleToggleButton) {
        props.put("selectMultipleToggleButton", selectMultipleToggleButton);
    }

    /** The keys of the rows shown: from the first row, as many as "rows" says (0: all). */
    public RowKey[] getRenderedRowKeys() {
        return rows(false);
    }

    /** The keys of the rows shown whose "selected" binding gives true. */
    public RowKey[] getRenderedSelectedRowKeys() {
        return rows(true);
    }

    private RowKey[] rows(boolean selectedOnly) {
        ValueBinding selected = getValueBinding("selected");
        List<RowKey> keys = new ArrayList<RowKey>();
        if (selectedOnly && selected == null) {
            return new RowKey[0];
        }
        FacesContext context = FacesContext.getCurrentInstance();
        int saved = getRowIndex();
        int first = getFirst();
        int end = (getRows() > 0) ? first + getRows() : Integer.MAX_VALUE;
        try {
            for (int i = first; i < end; i++) {
                setRowIndex(i);
                if (!isRowAvailable()) {
                    break;
                }
                if (!selectedOnly || Boolean.TRUE.equals(selected.getValue(context))) {
                    keys.add(((TableRowDataProvider) getRowData()).getTableRow());
                }
            }
        } finally {
            setRowIndex(saved);
        }
        return keys.toArray(new RowKey[keys.size()]);
    }

    /** The rows of sourceData, read once until the next rendering, as UIData keeps its model. */
    @Override
    protected DataModel getDataModel() {
        if (model == null) {
            model = new RowModel(getSourceData());
        }
        return model;
    }

    @Override
    public void encodeBegin(FacesContext context) throws IOException {
        model = null;
        super.encodeBegin(context);
    }

    /** The rows of a TableDataProvider as a JSF DataModel; the keys are read again each time no row is current. */
    private static final class RowModel extends DataModel {
        private final TableDataProvider provider;
        private RowKey[] keys;
        private int index = -1;

        RowModel(TableDataProvider provider) {
            this.provider = provider;
        }

        private RowKey[] keys() {
            if (keys == null) {
                int n = (provider == null) ? 0 : provider.getRowCount();
                keys = (provider == null) ? new RowKey[0] : provider.getRowKeys(n < 0 ? Integer.MAX_VALUE : n, null);
            }
            return keys;
        }

        @Override
        public boolean isRowAvailable() {
            return index >= 0 && index < keys().length;
        }

        @Override
        public int getRowCount() {
            return keys().length;
        }

        @Override
        public Object getRowData() {
            return isRowAvailable() ? new TableRowDataProvider(provider, keys()[index]) : null;
        }

        @Override
        public int getRowIndex() {
            return index;
        }

        @Override
        public void setRowIndex(int rowIndex) {
            index = rowIndex;
            if (rowIndex < 0) {
                keys = null;
            }
        }

        @Override
        public Object getWrappedData() {
            return provider;
        }

        @Override
        public void setWrappedData(Object data) {
            throw new UnsupportedOperationException("the rows come from the sourceData");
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
