/*
 * Builds a directory service object by reflection. A ServiceType named by the URI scheme uses the
 * class that getTypeClass from the LooselyBoundType base supplies. It then calls that class's
 * (String, DirectoryControls, ServiceURI) constructor, and logs and rethrows failures raised
 * inside it.
 */
package com.sun.sgd.directoryservices.core.service;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.sgd.directoryservices.core.util.LooselyBoundType;
import com.sun.sgd.directoryservices.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ServiceType extends LooselyBoundType<GenericDirectoryService> {

    static public final String RESOURCE_NAME = "services";
    /**
     * Every service class built here needs a public constructor taking exactly these three types
     * in this order, as LdapService has. Otherwise getConstructor throws NoSuchMethodException.
     */
    private static final Class[] CONSTRUCTOR_PARAMS = new Class[]{String.class, DirectoryControls.class, ServiceURI.class};

    public ServiceType(String id) {
        super(id);
    }

    public GenericDirectoryService createService(String serviceId, DirectoryControls controls, ServiceURI serviceUri) throws Exception {
        Constructor<? extends GenericDirectoryService> constructor = getTypeClass().getConstructor(CONSTRUCTOR_PARAMS);
        try {
            return constructor.newInstance(serviceId, controls, serviceUri);
        } catch (InvocationTargetException ite) {
            // An exception thrown inside the constructor arrives wrapped, and
            // getExceptionForFailure chooses what is rethrown. The log shows the wrapper when that
            // choice is null.
            Exception reportable = getExceptionForFailure(ite);
            Logger.WARNING.log(this, "Failed to create service for {0} : {1}", new Object[]{serviceUri, reportable == null ? ite : reportable});
            throw reportable;
        }
    }

    public static GenericDirectoryService create(ServiceURI serviceUri, DirectoryControls controls) throws Exception {
        // Uses the URI's full text as the service id; the overload below takes an explicit id
        // instead.
        return new ServiceType(serviceUri.getScheme()).createService(serviceUri.toString(), controls, serviceUri);
    }

    public static GenericDirectoryService create(String id, ServiceURI serviceUri, DirectoryControls controls) throws Exception {
        return new ServiceType(serviceUri.getScheme()).createService(id, controls, serviceUri);
    }

    @Override
    public String getResourceName() {
        return RESOURCE_NAME;
    }
}
