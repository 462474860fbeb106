/*
 * Checks that a SelectIconBean keeps its icon options in name order across Java serialization. It
 * creates b.gif and then a.gif in a temporary folder and points the servlet context's getRealPath
 * at that folder. It then builds the bean, writes it to bytes, reads it back and compares the
 * option labels.
 */
package com.sun.tta.confmgr.controller.object;

import static com.sun.tta.confmgr.controller.object.ArrayActionThreadTest.faces;
import static com.sun.tta.confmgr.controller.object.ArrayActionThreadTest.stub;
import static org.junit.Assert.assertEquals;

import com.sun.web.ui.model.Option;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The icon picker's session bean is serialized with the session (passivation, replication), icons and all. */
public class SelectIconBeanTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theBeanIsSerializedWithItsSortedIcons() throws Exception {
        File icons = folder.newFolder();
        // The files are created in reverse name order, so the expected order cannot come from
        // creation order.
        new File(icons, "b.gif").createNewFile();
        new File(icons, "a.gif").createNewFile();
        // getRealPath answers with the temporary folder whatever path is asked for.
        FacesContext faces = faces(stub(ServletContext.class, (name, args) -> name.equals("getRealPath") ? icons.getPath() : null),
                Collections.emptyMap());
        SelectIconBean bean = new SelectIconBean();
        // The context is released before serializing, so the round trip and getIcons run with no
        // current faces context.
        faces.release();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(bean);
        bean = (SelectIconBean) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        List<String> labels = new ArrayList<>();
        for (Option icon : bean.getIcons()) {
            labels.add(icon.getLabel());
        }
        // Labels are the file names, sorted ascending.
        assertEquals("[a.gif, b.gif]", labels.toString());
    }
}
