package com.sun.sgd.directoryservices.core.auth.password;

import com.sun.sgd.directoryservices.core.auth.managers.UserManager;
import com.sun.sgd.directoryservices.core.util.LooselyBoundType;

import java.lang.reflect.Constructor;

/**
 * A representation of a password updater type, loaded from the resources.
 *
 *
 */
public class PasswordUpdateType extends LooselyBoundType<PasswordUpdater> {
    /** The name of the password updater resource we use */
    public static final String RESOURCE_NAME = "passwordupdaters";

    /** Parameters to the constructor we call */
    private static final Class[] CONSTRUCTOR_PARAMS = { UserManager.class };


    /**
     * Creates a new <code>PasswordUpdateType</code> instance.
     *
     * @param id Type identifier.
     */
    public PasswordUpdateType(final String id) {
        super(id);
    }

    /**
     * Creates a password updater of this type.
     *
     * @param userManager User manager.
     * @return The created updater.
     *
     * @throws Exception if an error occurs.
     */
    public PasswordUpdater createPasswordUpdater(final UserManager userManager) throws Exception {
        // The class named in the resource must have a public constructor taking exactly one
        // UserManager. Otherwise getConstructor throws NoSuchMethodException.
        final Constructor<? extends PasswordUpdater> constructor = getTypeClass().getConstructor(CONSTRUCTOR_PARAMS);
        // Exceptions thrown by the updater's constructor arrive wrapped in
        // InvocationTargetException.
        return constructor.newInstance(userManager);
    }

    /**
     * Loads a password updater of the specified type id.  Handy shorthand for <code>new
     * PasswordUpdateType(mode).createPasswordUpdater(userManager)</code>.
     *
     * @param mode The password update type.
     * @param userManager User manager.
     * @return The created updater.
     *
     * @throws Exception if an error occurs.
     */
    public static PasswordUpdater create(final String mode, final UserManager userManager) throws Exception {
        // A fresh type object is built on each call, and nothing is cached here.
        return new PasswordUpdateType(mode).createPasswordUpdater(userManager);
    }

    /* (non-Javadoc)
     * @see com.sun.sgd.directoryservices.core.util.LooselyBoundType#getResourceName()
     */
    public String getResourceName() {
        // Type ids are resolved against this resource name by LooselyBoundType.
        return RESOURCE_NAME;
    }

}
