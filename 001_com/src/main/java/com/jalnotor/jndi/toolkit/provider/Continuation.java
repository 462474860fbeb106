/*
 * Carries the state of one resolution step. CompoundContext hands an instance down through its pc_
 * and c_ calls and into cannotProceed; implementers supply the pending CannotProceedException,
 * build NamingExceptions of a requested class, and expose attributes.
 */
package com.jalnotor.jndi.toolkit.provider;

import javax.naming.CannotProceedException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public interface Continuation {

    public abstract CannotProceedException getCannotProceedException();

    public abstract NamingException getSimpleException(Class exceptionType, String explanation);

    public abstract NamingException getSimpleException(Class exceptionType);

    public abstract NamingException getSimpleException(Class exceptionType, String explanation, Name remainingName, Name resolvedName);

    public abstract Attributes getAttributes();

    public abstract Attribute getAttribute(String id);

}
