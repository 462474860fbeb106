package com.jalnotor.tta.common.jndi.provider.passcache;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Passcache context factory for user entries.
 */
public class UserPasscacheContextFactory extends PasscacheContextFactory {

    /**
     * Builds the object through the PasscacheContextFactory and resolves it
     * by the user naming variable.
     */
    @Override
    public Object getObjectInstance(Object objNamingContext,
                                    Name nameObject,
                                    Context nameCtx,
                                    Hashtable environment) throws Exception {

        // The base factory's result is passed on as the object to resolve rather than returned
        // directly.
        Object objTmp;
        objTmp = super.getObjectInstance(objNamingContext,
                nameObject,
                nameCtx,
                environment);
        // The object is resolved by the "java.naming.user.fedname" variable, which separates user
        // entries from other passcache entries.
        return getNamedObjectInstance(objNamingContext,
                nameObject,
                nameCtx,
                environment,
                objTmp,
                "java.naming.user.fedname");

    }
}
