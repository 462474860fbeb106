/*
 * Another insufficient-resources subtype beside the expired-evaluation one, letting a catch clause
 * tell the two cases apart.
 */
package com.jalnotor.tta.common.asadutils;

import javax.naming.InsufficientResourcesException;

public class InsufficientLicensesException extends InsufficientResourcesException {
	public InsufficientLicensesException(){
		super();
	}
	public InsufficientLicensesException(String s){
		super(s);
	}
}
