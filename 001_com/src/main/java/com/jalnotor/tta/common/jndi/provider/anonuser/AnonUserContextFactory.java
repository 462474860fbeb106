package com.jalnotor.tta.common.jndi.provider.anonuser;

import com.jalnotor.jndi.toolkit.provider.BaseContextFactory;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;

/**
 * Creates contexts of the anonuser namespace: the initial context when
 * only an environment is given, and an object context for an
 * <CODE>AnonUserObject</CODE> bound in an <CODE>AnonUserContext</CODE>.
 */
public class 
AnonUserContextFactory
extends
    BaseContextFactory {

/**
 * Method getObjectInstance.
 * 
 * @param objs
 * @param name
 * @param nameCtx
 * @param environment
 * @return the new context or null if the arguments are not supported
 * @throws Exception
 */
@Override
public Object
getObjectInstance(
    final Object    objs,
    final Name      name,
    final Context   nameCtx,
    final Hashtable environment)
throws
    Exception {

    // With only an environment this is a request for the initial context of the namespace.
    if (objs == null && name == null && nameCtx == null && environment != null)
        return new InitialAnonUserContext(environment, null, null);

    // An AnonUserObject found under a flat name in an anonuser context becomes its terminal object
    // context; anything else returns null so JNDI can try other factories.
    if (objs != null && objs instanceof AnonUserObject
        && nameCtx != null && nameCtx instanceof AnonUserContext
        && name != null && name instanceof FlatName
    )
    return new AnonUserObjectContext(
        environment,
        (AnonUserObject) objs,
        (AnonUserContext) nameCtx,
        name.toString()
    );

    return null;
}

}
