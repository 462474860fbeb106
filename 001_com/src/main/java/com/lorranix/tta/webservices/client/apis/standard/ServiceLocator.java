/*
 * Builds the client proxies for the services. The constructor maps each listed interface's fully
 * qualified name to the base URL, the services path and the lower-cased service name. Each getter
 * wraps a new SOAPPort for the URL mapped at that moment in a dynamic proxy. setPort replaces an
 * entry, so only proxies made afterwards use the new endpoint, and map reads and writes
 * synchronize on the locator.
 */
package com.lorranix.tta.webservices.client.apis.standard;

import com.lorranix.tta.webservices.ILorranixAdmin;
import com.lorranix.tta.webservices.ILorranixAppServer;
import com.lorranix.tta.webservices.ILorranixApplication;
import com.lorranix.tta.webservices.ILorranixDatastore;
import com.lorranix.tta.webservices.ILorranixEmulatorSession;
import com.lorranix.tta.webservices.ILorranixEvent;
import com.lorranix.tta.webservices.ILorranixExternalAuth;
import com.lorranix.tta.webservices.ILorranixPrint;
import com.lorranix.tta.webservices.ILorranixUser;
import com.lorranix.tta.webservices.ILorranixUtility;
import com.lorranix.tta.webservices.ILorranixWebtopContent;
import com.lorranix.tta.webservices.ILorranixWebtopSession;
import com.lorranix.tta.webservices.IServiceLocator;

import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The standard service locator: each port sends document/literal SOAP calls over HTTP to
 * {@code <base URL>/soap/services/document/<service>}, where the service is the interface name
 * less "ILorranix", in lower case. setPort points a port elsewhere.
 */
public class ServiceLocator implements IServiceLocator {
    /** System property holding the base URL of the default locator. */
    public static final String BASE_URL_PROPERTY = "com.lorranix.tta.webservices.baseurl";
    public static final String DEFAULT_BASE_URL = "http://localhost";
    public static final String SERVICES_PATH = "/soap/services/document/";
    /**
     * Followed by the service name, it is both the operation namespace and the start of the
     * SOAPAction.
     */
    public static final String NAMESPACE = "http://sgd.sun.com/webservices/document/";

    /**
     * Only these interfaces get a URL at construction; any other interface has an endpoint only
     * after setPort.
     */
    private static final Class<?>[] SERVICES = {
        ILorranixAdmin.class, ILorranixDatastore.class, ILorranixEmulatorSession.class, ILorranixEvent.class,
        ILorranixExternalAuth.class, ILorranixPrint.class, ILorranixUser.class, ILorranixUtility.class,
        ILorranixWebtopContent.class, ILorranixWebtopSession.class, ILorranixAppServer.class, ILorranixApplication.class
    };

    private final Map<String, URL> ports = new HashMap<String, URL>();

    public ServiceLocator() {
        // The property is read once, when the locator is built.
        this(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL));
    }

    public ServiceLocator(String baseURL) {
        for (Class<?> service : SERVICES) {
            try {
                // The base is joined as given, so a trailing slash on it produces a double slash
                // before soap.
                ports.put(service.getName(), new URL(baseURL + SERVICES_PATH + serviceName(service)));
            } catch (MalformedURLException e) {
                // One bad URL aborts the whole construction, for example a base with no scheme.
                throw new IllegalArgumentException("Invalid base URL: " + baseURL, e);
            }
        }
    }

    /** "ILorranixEmulatorSession" gives "emulatorsession". */
    static String serviceName(Class<?> service) {
        // The first nine characters are dropped without checking that they read ILorranix.
        return service.getSimpleName().substring("ILorranix".length()).toLowerCase();
    }

    public synchronized void setPort(String serviceInterface, URL endpoint) {
        // The key must be the fully qualified name, such as
        // com.lorranix.tta.webservices.ILorranixUtility; a simple name adds an entry that no
        // getter reads.
        ports.put(serviceInterface, endpoint);
    }

    private synchronized <T> T port(Class<T> service) {
        // A fresh handler and proxy are made per call, and the handler keeps the URL looked up
        // now.
        SOAPPort handler = new SOAPPort(ports.get(service.getName()), NAMESPACE + serviceName(service));
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service}, handler));
    }

    /**
     * Each getter returns a new proxy, and two proxies never compare equal because equals is
     * identity.
     */
    public ILorranixAdmin getAdmin() {
        return port(ILorranixAdmin.class);
    }

    public ILorranixAppServer getAppServer() {
        return port(ILorranixAppServer.class);
    }

    public ILorranixApplication getApplication() {
        return port(ILorranixApplication.class);
    }

    public ILorranixDatastore getDatastore() {
        return port(ILorranixDatastore.class);
    }

    public ILorranixEmulatorSession getEmulatorSession() {
        return port(ILorranixEmulatorSession.class);
    }

    public ILorranixUtility getUtility() {
        return port(ILorranixUtility.class);
    }

    public ILorranixWebtopSession getWebtopSession() {
        return port(ILorranixWebtopSession.class);
    }
}
