/*
 * Abstract base for launch enumerations: subclasses supply each candidate given the exception from
 * the previous launch attempt, and this class adds a shared log policy and a check that sorts that
 * exception as severe or not.
 */
package com.jalnotor.tta.server.loadbalancing.common;

import com.jalnotor.tta.server.loadbalancing.log.LoadBalancingLogPolicy;

import javax.naming.CommunicationException;
import javax.naming.InsufficientResourcesException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;

public abstract class BaseLaunchEnumeration implements ILaunchEnumeration {

	final LoadBalancingLogPolicy log = LoadBalancingLogPolicy.POLICY;

	public BaseLaunchEnumeration(){
		super();
	}
	
	@Override
	public abstract LaunchCandidate nextElement(NamingException lastException) throws NamingException;
	@Override
	public abstract boolean hasMoreElements(NamingException lastException) throws NamingException;
	
	boolean launchFailureSevere(NamingException lastException){
		boolean severe = false;
		if (lastException != null){
			Class exceptionType = lastException.getClass();
			// Exact class matching means subclasses of these four types count as severe; e.g. a
			// plain NamingException gives true, a ServiceUnavailableException false, and null
			// false.
			if (exceptionType != ServiceUnavailableException.class && 
				exceptionType != OperationNotSupportedException.class && 
				exceptionType != CommunicationException.class &&
			    exceptionType != InsufficientResourcesException.class){
					severe = true;
			}
		}
		return severe;
	}
}
