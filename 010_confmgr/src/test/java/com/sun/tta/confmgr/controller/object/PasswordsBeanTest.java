/*
 * Builds a faces context with no request parameters and puts a fresh ConfigManagerBean in the
 * session. It then calls changeRender on a PasswordsBean whose table row group has no selection
 * and expects the outcome "success". Releasing the context in finally clears the current context
 * even when the assertion fails.
 */
package com.sun.tta.confmgr.controller.object;

import static com.sun.tta.confmgr.controller.object.ArrayActionThreadTest.faces;
import static com.sun.tta.confmgr.controller.object.ArrayActionThreadTest.stub;
import static org.junit.Assert.assertEquals;

import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.web.ui.component.TableRowGroup;

import java.util.Collections;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.junit.Test;

/** The password cache page's Edit... with no entry selected stays on the page. */
public class PasswordsBeanTest {

    @Test
    public void editWithNoEntrySelectedStaysOnThePage() throws Exception {
        FacesContext faces = faces(stub(ServletContext.class, (name, args) -> null), Collections.emptyMap());
        try {
            faces.getExternalContext().getSessionMap().put("ConfigManagerBean", new ConfigManagerBean());
            PasswordsBean bean = new PasswordsBean();
            // A new TableRowGroup has no rows, so nothing is selected.
            bean.setTableRowGroup(new TableRowGroup());
            assertEquals("success", bean.changeRender());
        } finally {
            faces.release();
        }
    }
}
