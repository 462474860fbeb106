/*
 * Turns a control request into an action on the server's service register. getProcedure reads the
 * service name, service type and method from the request attributes into a fresh instance, and
 * execute applies that method. With neither name nor type it acts on the whole register; with only
 * a type it loads that class and acts on each registered service of it; with a name it looks up
 * that one service. Methods are matched ignoring case, an unknown method does nothing, and success
 * returns an empty attribute set.
 */
package com.jalnotor.tta.server.controls;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.tta.common.jndi.provider.exec.ServerControl;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.services.IService;
import com.jalnotor.tta.server.services.ServiceException;
import com.jalnotor.tta.server.services.ServiceRegister;
import com.jalnotor.tta.server.services.ServicesLogPolicy;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Start, stop, enable or disable services.
 *
 */

public class ServiceControl implements ServerControl {
    /**
     * These three attribute ids are the keys getProcedure reads from the request controls; each
     * value found is cast to String.
     */
    public static final String ATTRIBUTE_SERVICE_NAME = "scottaservicename";

    public static final String ATTRIBUTE_SERVICE_TYPE = "scottaservicetype";

    public static final String ATTRIBUTE_SERVICE_METHOD = "scottaservicemethod";

    /**
     * Each field is null when its attribute was absent from the request, and which of them are
     * null selects the branch taken in execute.
     */
    protected String theService;
    protected String theType;
    protected String theMethod;

    private static final ServicesLogPolicy log = ServicesLogPolicy.POLICY;

    public ServiceControl() {
    }

    public ServiceControl(String theService, String theType, String theMethod) {
        this.theService = theService;
        this.theType = theType;
        this.theMethod = theMethod;
    }

    /**
     * A new instance is built for each request so the values are not shared between calls. If
     * reading any attribute value throws NamingException, this instance is returned unchanged and
     * execute runs with its own fields.
     */
    public Procedure getProcedure(final String name, final Attributes controls, final Hashtable environment) {
        try {
            final Attribute svname = controls.get(ATTRIBUTE_SERVICE_NAME);
            final Attribute svtype = controls.get(ATTRIBUTE_SERVICE_TYPE);
            final Attribute svmeth = controls.get(ATTRIBUTE_SERVICE_METHOD);
            return new ServiceControl((svname == null) ? null : (String) svname.get(),
                                    (svtype == null) ? null : (String) svtype.get(),
                                    (svmeth == null) ? null : (String) svmeth.get());
        } catch (final NamingException exc) {
            return this;
        }
    }

    /**
     * The method may be shutdownnow, shutdownnicely, start, enable or disable.
     */
    public Object execute() throws Exception {
        // The method is required in every branch, so it is checked before the server policy is
        // fetched.
        if (theMethod == null) {
            throw new NamingException("Must specify the scottaservicemethod method.");
        }

        final IServerPolicy policy = ServerPolicy.getServerPolicy();
        final ServiceRegister register = policy.getServiceRegister();

        // The register-wide branch handles only shutdownnow, shutdownnicely and start; enable,
        // disable or any other method is logged and then ignored.
        if (theService == null && theType == null) {
            log.serviceControlCallAll(theMethod);

            if (theMethod.equalsIgnoreCase("shutdownnow")) {
                register.shutdownNow();
            } else if (theMethod.equalsIgnoreCase("shutdownnicely")) {
                register.shutdownNicely();
            } else if (theMethod.equalsIgnoreCase("start")) {
                register.start();
            }
        } else if (theService == null) {
            /*
             * The call has a type instead of a instance, so start, stop,
             * enable, or disable all the Services of the given type.
             */
            Class serviceClass;
            try {
                // The type must be a fully qualified class name loadable here; a name that cannot
                // be loaded becomes a NamingException whose message carries the
                // ClassNotFoundException text.
                serviceClass = Class.forName(theType);
            } catch (final java.lang.ClassNotFoundException exc) {
                throw new NamingException("Class not found" + exc.toString());
            }

            log.serviceControlCallType(theMethod, theType);

            final Enumeration serviceEnum = register.getServices(serviceClass);

            while (serviceEnum.hasMoreElements()) {
                // Each branch calls nextElement exactly once; an unknown method just skips the
                // service.
                if (theMethod.equalsIgnoreCase("shutdownnow")) {
                    ((IService) serviceEnum.nextElement()).shutdownNow();
                } else if (theMethod.equalsIgnoreCase("shutdownnicely")) {
                    ((IService) serviceEnum.nextElement()).shutdownNicely();
                } else if (theMethod.equalsIgnoreCase("start")) {
                    ((IService) serviceEnum.nextElement()).start( policy, policy.getInitialTFNContext() );
                } else if (theMethod.equalsIgnoreCase("enable")) {
                    ((IService) serviceEnum.nextElement()).enable( policy, policy.getInitialTFNContext() );
                } else if (theMethod.equalsIgnoreCase("disable")) {
                    ((IService) serviceEnum.nextElement()).disable();
                } else {
                    serviceEnum.nextElement();
                }
            }
        } else {
            /* The call is a method of a particular instance Service */
            log.serviceControlCall(theMethod, theService);

            IService theInstance;
            try {
                // A failed lookup is logged and rethrown as a NamingException carrying the lookup
                // exception's text.
                theInstance = register.getService(theService);
            } catch ( ServiceException ex ) {
                log.serviceControlCannotFindService(theService);
                throw new NamingException("Can't get service " + theService + ": " + ex.toString() );
            }

            // When a name is given, any type in the request is not used.
            if (theMethod.equalsIgnoreCase("shutdownnow")) {
                theInstance.shutdownNow();
            } else if (theMethod.equalsIgnoreCase("shutdownnicely")) {
                theInstance.shutdownNicely();
            } else if (theMethod.equalsIgnoreCase("start")) {
                theInstance.start( policy, policy.getInitialTFNContext() );
            } else if (theMethod.equalsIgnoreCase("enable")) {
                theInstance.enable(policy, policy.getInitialTFNContext());
            } else if (theMethod.equalsIgnoreCase("disable")) {
                theInstance.disable();
            }
        }
        
        // Passing true makes the returned attribute set ignore case in attribute ids.
        return new BasicAttributes(true);
    }
}
