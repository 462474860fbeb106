/*
 * Drives SearchBean's drop-down "cutAction" over two selected search rows, then checks that the
 * datastore stub was never asked to delete. Request parameters carry each row's id, and the
 * session holds a ConfigManagerBean. A static service locator hands out the admin stub for
 * getAdmin and the datastore stub for every other lookup. The locator is static, so it is set just
 * before the action and cleared in finally to keep it from reaching other tests.
 */
package com.sun.tta.confmgr.controller.navigation;

import static com.sun.tta.confmgr.controller.object.ArrayActionThreadTest.faces;
import static com.sun.tta.confmgr.controller.object.ArrayActionThreadTest.stub;
import static org.junit.Assert.assertEquals;

import com.lorranix.tta.webservices.ILorranixAdmin;
import com.lorranix.tta.webservices.ILorranixDatastore;
import com.lorranix.tta.webservices.IServiceLocator;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.sun.data.provider.RowKey;
import com.sun.data.provider.impl.IndexRowKey;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.model.InterId;
import com.sun.web.ui.component.DropDown;
import com.sun.web.ui.component.TableRowGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.servlet.ServletContext;

import org.junit.Test;

/**
 * Cut on the search results: the clipboard holds one entry, so a cut of several rows deletes none of them.
 */
public class SearchBeanTest {

    @Test
    public void aCutOfSeveralRowsLeavesThemInPlace() throws Exception {
        Map<String, String> rows = new HashMap<>();
        for (String name : new String[] {"Ann", "Bob"}) {
            // The key takes rows.size() before the put, so Ann lands at index 0 and Bob at index
            // 1, matching the IndexRowKey(0) and IndexRowKey(1) that the row group reports as
            // selected.
            rows.put("SearchForm:results:" + rows.size() + ":row:id0",
                    new InterId(".../_ens/o=Example/cn=" + name, InterId.Type.ENTITY_USER, InterId.Backend.ENS).toString());
        }
        FacesContext faces = faces(stub(ServletContext.class, (name, args) -> null), rows);
        ConfigManagerBean bean = new ConfigManagerBean() {
            // The empty body means the bean does nothing when told a node was deleted, so the
            // datastore stub is the only place a delete can show up.
            public void nodeDeleted(InterId id) {
            }
        };
        faces.getExternalContext().getSessionMap().put("ConfigManagerBean", bean);
        List<Object> deleted = new ArrayList<>();
        ILorranixAdmin admin = stub(ILorranixAdmin.class, (name, args) -> "<response/>");
        ILorranixDatastore datastore = stub(ILorranixDatastore.class,
                (name, args) -> name.equals("delete") && deleted.add(args[1]) ? "" : null);
        ServiceLocatorHolder.setLocator(stub(IServiceLocator.class, (name, args) -> name.equals("getAdmin") ? admin : datastore));
        try {
            SearchBean search = new SearchBean();
            search.setGroup(new TableRowGroup() {
                public RowKey[] getRenderedSelectedRowKeys() {
                    return new RowKey[] {new IndexRowKey(0), new IndexRowKey(1)};
                }
            });
            DropDown menu = new DropDown();
            menu.setValue("cutAction");
            search.actionDropDownMenu(new ActionEvent(menu));
        } finally {
            ServiceLocatorHolder.setLocator(null);
            faces.release();
        }
        // An empty list means the cut of two rows removed neither of them.
        assertEquals(Collections.emptyList(), deleted);
    }
}
