/*
 * Carries an authentication failure for a resource and protocol, together with the Attributes used
 * to tell the candidates apart and an optional feature table; the getters return these references
 * as they were stored.
 */
package com.jalnotor.jndi.provider.asadpeer;

import com.jalnotor.tta.common.asadutils.AuthenticationForResourceException;

import java.util.Hashtable;

import javax.naming.directory.Attributes;

public class AmbiguousAuthenticationException extends AuthenticationForResourceException {
	private static final long	serialVersionUID	= -9071395854239085221L;
	Attributes	disambiguation;
	Hashtable	features;

	/**
	 * @param resource
	 * @param authProto
	 * @param disambiguation
	 */
	public AmbiguousAuthenticationException(String resource, String authProto,
			Attributes disambiguation) {
		super(resource, authProto);
		this.disambiguation = disambiguation;
	}

	public AmbiguousAuthenticationException(String resource, String authProto,
			Attributes disambiguation, Hashtable features) {
		// Chains to the three-argument constructor so the superclass and the disambiguation field
		// are set the same way; features stays null when only that constructor is used.
		this(resource, authProto, disambiguation);
		this.features = features;
	}

	/**
	 * @return the disambiguation
	 */
	public Attributes getDisambiguation() {
		return disambiguation;
	}
	
	/**
	 * Returns the features applicable to the resource
	 * @return the features
	 */
	public Hashtable getFeatures() {
		return features;
	}
}
