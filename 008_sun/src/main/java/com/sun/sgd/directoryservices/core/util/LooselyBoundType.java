package com.sun.sgd.directoryservices.core.util;

import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.lang.reflect.InvocationTargetException;

/**
 * This class is the base class for plugin types that can be defined in a
 * resource bundle.
 * 
 */
public abstract class LooselyBoundType<T> {

    protected static final String DEFAULT_NAME = "default";

    /**
     * The ID for this class. This will be the name used as the first key for an
     * override, and the name of the default value. Note that for instance
     * classes to chain constructors they need to pass this name in their
     * constructor, and use the name of the resource when getting overrides.
     */
    private String id;

    /**
     * The class that was bound.
     */
    private Class type;

    /**
     * Constructor that sets up the class with the given name. This is the
     * constructor to use when there is a resource associated with the subclass.
     * 
     * @param id
     *            The name for this instance
     */
    protected LooselyBoundType(String id) {
        // A null or empty id falls back to the default binding.
        if ((id == null) || (id.length() == 0)) {
            id = DEFAULT_NAME;
        }

        ResourceManager manager = ResourceManager.getManager(this);

        String className = manager.getString(this.getResourceName(), id);
        // An id with no class configured also falls back to the default binding.
        if ((className == null) || (className.equals(""))) {
            id = DEFAULT_NAME;
            className = manager.getString(this.getResourceName(), id);
        }

        try {
            // The id is assigned before loading, so it is kept even if the class fails to load.
            this.id = id;
            // A failed load is only logged; type then stays null and getTypeClass returns null.
            this.type = Class.forName(className);
        } catch (Exception e) {
            Logger.FINE.log(this, "Failed to init binding for {0}->{1} ({2})", new Object[] { id,
                    className, e});
        }
    }

    /**
     * Get the class that implements this service.
     * 
     * @return The actual instance class
     */
    public Class<? extends T> getTypeClass() {
        // Unchecked: nothing checks that the loaded class really extends T.
        return this.type;
    }

    /**
     * Get the identifier that can be used to query this class for its
     * implementer class.
     * 
     * @return the instance id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Unpacks an InvocationTargetException, determines the true exception, and
     * returns it as an Exception.
     * 
     * @param ite
     *            The InvocationTargetException to unpack
     * @return The underlying Exception, or ite if unknown
     */
    public Exception getExceptionForFailure(InvocationTargetException ite) {
        Throwable t = ite.getCause();
        // Errors and other non-Exception causes return the wrapper itself.
        if ((t != null) && (t instanceof Exception)) {
            return (Exception) t;
        }
        return ite;
    }

    /**
     * Get the property name to use for this class. This is the name of the
     * property that contains the list of bindings for the concrete subclasses.
     * 
     * @return the name of the resource holding the bindings.
     */
    public abstract String getResourceName();
}
