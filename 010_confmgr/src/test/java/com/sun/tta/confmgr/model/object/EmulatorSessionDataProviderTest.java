/*
 * Loads one suspended session through an EmulatorSessionDataProvider whose labels come from the
 * German bundle Labels. A static service locator returns the session-service stub for every
 * lookup, and that stub answers any call with one XML object whose scottasessionstate is
 * "suspended". The test checks two things: the status shows the bundle's label "Angehalten", and
 * getSuspended still reports "true". The flag therefore holds even though the status text is
 * translated.
 */
package com.sun.tta.confmgr.model.object;

import static com.sun.tta.confmgr.controller.object.ArrayActionThreadTest.faces;
import static com.sun.tta.confmgr.controller.object.ArrayActionThreadTest.stub;
import static org.junit.Assert.assertEquals;

import com.lorranix.tta.webservices.ILorranixEmulatorSession;
import com.lorranix.tta.webservices.IServiceLocator;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.sun.tta.confmgr.model.InterId;

import java.util.Collections;
import java.util.ListResourceBundle;

import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import org.junit.Test;

/** The sessions of a server listed in another language: a suspended one is still known as suspended. */
public class EmulatorSessionDataProviderTest {

    /** The labels of the session states in German. */
    public static class Labels extends ListResourceBundle {
        protected Object[][] getContents() {
            // Holds only the suspended label, so no other state label is resolved from this
            // bundle.
            return new Object[][] {{"emulatorSessions_status_suspend_value", "Angehalten"}};
        }
    }

    @Test
    public void aSuspendedSessionIsSuspendedWhateverItsLabel() throws Exception {
        FacesContext faces = faces(stub(ServletContext.class, (name, args) -> null), Collections.emptyMap());
        // The attribute values fill the session's id, owner, application, peer host, launch time
        // (0), state and application class.
        ILorranixEmulatorSession sessions = stub(ILorranixEmulatorSession.class, (name, args) -> "<response><obj name=\"s\">"
                + "<attr name=\"scottasessionid\">s1</attr><attr name=\"scottasessionowner\">.../_user/joe</attr>"
                + "<attr name=\"scottasessionappname\">.../_ens/o=applications/cn=xterm</attr>"
                + "<attr name=\"scottasessionpeerdnsname\">localhost</attr><attr name=\"scottasessionlaunchtime\">0</attr>"
                + "<attr name=\"scottasessionstate\">suspended</attr><attr name=\"scottasessionappclass\">scottaxapplication</attr>"
                + "</obj></response>");
        ServiceLocatorHolder.setLocator(stub(IServiceLocator.class, (name, args) -> sessions));
        // ResourceBundle can load a class-based bundle by its binary name,
        // "...EmulatorSessionDataProviderTest$Labels". That works only because Labels is public,
        // static and has a public no-argument constructor.
        EmulatorSessionDataProvider provider = new EmulatorSessionDataProvider(Labels.class.getName());
        try {
            provider.loadSessions(new InterId("localhost", InterId.Type.SGDSERVER, InterId.Backend.ENS), null, null);
        } finally {
            // The locator is static, so it is cleared whether or not loading fails.
            ServiceLocatorHolder.setLocator(null);
            faces.release();
        }
        // The stub's reply holds a single object, so index 0 is that session.
        EmulatorSession session = (EmulatorSession) provider.getList().get(0);
        assertEquals("Angehalten", session.getStatus());
        assertEquals("true", session.getSuspended());
    }
}
