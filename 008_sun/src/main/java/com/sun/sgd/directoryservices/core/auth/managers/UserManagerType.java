package com.sun.sgd.directoryservices.core.auth.managers;

import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;
import com.sun.sgd.directoryservices.core.util.LooselyBoundType;
import com.sun.sgd.directoryservices.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * UserManagerType lets you resolve a user manager from a defined user manager type.
 *
 */
public class UserManagerType extends LooselyBoundType<UserManager> {
    public static final String RESOURCE_NAME = "usermanagers";

    /**
     * The constructor parameters to create a UserManager using Type.create.
     */
    private static final Class [] CONSTRUCTOR_PARAMS =
            new Class [] { GenericDirectoryService.class };

    /**
     * Create a UserManagerType from its string name.
     *
     * @param name The name of the UserManager type.
     */
    public UserManagerType(String name) {
        super(name);
    }

    /**
     * Create a new user manager of the current type.
     *
     * @param service The directory service that this user manager is being
     * created for
     * @return A user manager instance
     * @throws Exception on failure to create
     */
    public UserManager createUserManager(GenericDirectoryService service)
            throws Exception {
        // Every UserManager subclass must have a public constructor that takes a single
        // GenericDirectoryService; if not, getConstructor throws NoSuchMethodException.
        Constructor<? extends UserManager> constructor = 
                getTypeClass().getConstructor(CONSTRUCTOR_PARAMS);
        try {
            return constructor.newInstance(service);
        } catch (InvocationTargetException ite) {
            Exception reportable = getExceptionForFailure(ite);
            Logger.WARNING.log(this, "Failed to create user manager for {0} : {1}",
                    new Object [] { service, ite.getCause() });
            throw reportable;
        }
    }

    /**
     * Create a new user manager instance for the specified user manager id.
     *
     * @param id The user manager id to create a new user manager for
     * @param service The directory service that this user manager is being
     * created for
     * @return A user manager instance for the id
     * @throws Exception on failure
     */
    public static UserManager create(String id,
            GenericDirectoryService service)
            throws Exception {
        // A new type object is built on every call, so the class is resolved each time.
        return new UserManagerType(id).createUserManager(service);
    }

    /**
     * The name of the UserManagerType
     *
     * @return UserManagerType.RESOURCE_NAME
     */
    @Override
    public String getResourceName() {
        return RESOURCE_NAME;
    }

}
