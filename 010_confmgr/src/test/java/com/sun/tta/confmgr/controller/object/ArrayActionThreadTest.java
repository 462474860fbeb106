/*
 * Holds two helpers that the other tests import statically, plus a test of ArrayActionThread. The
 * first helper, stub, builds a dynamic proxy for any interface that answers from a lambda. The
 * second, faces, builds a FacesContext on stubbed servlet request, response and session objects.
 * The test's admin stub reports the joined server as "host2", but its server list names it
 * "host2.example.com", so the expected map {localhost=primary, host2=secondary} is never matched.
 * The test waits up to 90 seconds for the thread to end. It then checks that the thread stopped
 * and that the bean carries the error label passed in.
 */
package com.sun.tta.confmgr.controller.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorranix.tta.webservices.ILorranixAdmin;
import com.lorranix.tta.webservices.IServiceLocator;
import com.sun.faces.application.ApplicationFactoryImpl;
import com.sun.faces.context.ExternalContextImpl;
import com.sun.faces.context.FacesContextImpl;
import com.sun.faces.lifecycle.LifecycleFactoryImpl;
import com.sun.faces.lifecycle.LifecycleImpl;
import com.sun.faces.renderkit.RenderKitFactoryImpl;
import com.sun.tta.confmgr.controller.ConfigManagerBean;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.function.BiFunction;

import javax.faces.FactoryFinder;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * An array action whose array never comes to the expected state (the joined server is listed under another name)
 * ends, and the servers page is told it failed.
 */
public class ArrayActionThreadTest {

    /** An object of the interface type whose methods answer by their name and arguments (null: the type's default). */
    public static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
        // The proxy implements only the given interface and sends every call, Object methods
        // included, to answer by method name. For a method with no parameters, args is null, so an
        // answer lambda may only index args for methods that take arguments.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object value = answer.apply(method.getName(), args);
            Class<?> r = method.getReturnType();
            // A proxy cannot return null for a primitive return type, so int and boolean get 0 and
            // false. An Enumeration return gets an empty one, so callers can loop over it. Every
            // other type gets null.
            return value != null ? value : r == int.class ? 0 : r == boolean.class ? false
                    : r == Enumeration.class ? Collections.emptyEnumeration() : null;
        }));
    }

    /** The faces context of a request with the parameters given in a new session, in English, on the servlet context given. */
    public static FacesContext faces(ServletContext servlet, Map<String, String> parameters) {
        // Registers the JSF reference factory classes by name, so lookups through FactoryFinder
        // resolve without a faces configuration.
        FactoryFinder.setFactory(FactoryFinder.APPLICATION_FACTORY, ApplicationFactoryImpl.class.getName());
        FactoryFinder.setFactory(FactoryFinder.RENDER_KIT_FACTORY, RenderKitFactoryImpl.class.getName());
        FactoryFinder.setFactory(FactoryFinder.LIFECYCLE_FACTORY, LifecycleFactoryImpl.class.getName());
        Map<String, Object> attributes = new HashMap<>();
        // The session keeps its attributes in a plain map: getAttribute reads from it and
        // setAttribute writes to it. The one session object is returned by every getSession call,
        // so values put in the session map persist for the whole test.
        HttpSession session = stub(HttpSession.class, (name, args) -> name.equals("getAttribute") ? attributes.get(args[0])
                : name.equals("setAttribute") ? attributes.put((String) args[0], args[1]) : null);
        // The request answers getSession with the shared session and takes getParameter and
        // getParameterNames from the given map. The response stub ignores every call.
        FacesContext faces = new FacesContextImpl(new ExternalContextImpl(servlet,
                stub(HttpServletRequest.class, (name, args) -> name.equals("getSession") ? session
                        : name.equals("getParameter") ? parameters.get(args[0])
                        : name.equals("getParameterNames") ? Collections.enumeration(parameters.keySet()) : null),
                stub(HttpServletResponse.class, (name, args) -> null)), new LifecycleImpl());
        // Gives the context a view root whose locale is English, for code that reads the view's
        // locale.
        faces.setViewRoot(new UIViewRoot());
        faces.getViewRoot().setLocale(Locale.ENGLISH);
        return faces;
    }

    @Test
    public void anArrayThatNeverComesToTheExpectedStateEndsInTheActionsError() throws Exception {
        FacesContext faces = faces(stub(ServletContext.class, (name, args) -> null), Collections.emptyMap());
        ConfigManagerBean bean = new ConfigManagerBean();
        // A call whose second argument is "array" gets the joined-server reply. Any other call
        // gets the server list, where the second server is "host2.example.com" and not "host2".
        ILorranixAdmin admin = stub(ILorranixAdmin.class, (name, args) -> args[1].equals("array") ? "joined: host2"
                : "<response><obj name=\"server\"><attr name=\"name\">localhost</attr><attr name=\"type\">primary</attr></obj>"
                + "<obj name=\"server\"><attr name=\"name\">host2.example.com</attr><attr name=\"type\">secondary</attr></obj></response>");
        TreeMap<String, String> expected = new TreeMap<>();
        expected.put("localhost", "primary");
        expected.put("host2", "secondary");
        Thread join = new ArrayActionThread("join", new Vector<>(Arrays.asList("--secondary", "host2")),
                "sgdServers_join_error_label", expected, stub(IServiceLocator.class, (name, args) -> admin), bean, faces, "localhost");
        join.start();
        // The join waits at most 90000 ms. Liveness is read before the interrupt, so a thread that
        // is still running fails the assertion, while the interrupt asks it to stop.
        join.join(90000);
        boolean alive = join.isAlive();
        join.interrupt();
        faces.release();
        assertFalse(alive);
        assertEquals("sgdServers_join_error_label", bean.getArrayErrorLabel());
    }
}
