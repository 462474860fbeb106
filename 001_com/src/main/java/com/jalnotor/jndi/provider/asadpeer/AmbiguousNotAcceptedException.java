/*
 * Signals that an ambiguous authentication was not accepted; each constructor only passes nothing,
 * an explanation, or a resource and protocol up to its superclass.
 */
package com.jalnotor.jndi.provider.asadpeer;

import com.jalnotor.tta.common.asadutils.AuthenticationForResourceException;

public class AmbiguousNotAcceptedException extends AuthenticationForResourceException {
public AmbiguousNotAcceptedException() {
	super();
}

public AmbiguousNotAcceptedException(String explanation) {
	super(explanation);
}

public AmbiguousNotAcceptedException(String resource, String authProto) {
	super(resource, authProto);
}

}
