/*
 * A distinct insufficient-resources naming exception; both constructors pass straight to the
 * parent, and it adds no state.
 */
package com.jalnotor.tta.common.asadutils;

import javax.naming.InsufficientResourcesException;

public class ExpiredEvaluationException extends InsufficientResourcesException {

	public ExpiredEvaluationException(){
		super();
	}
	public ExpiredEvaluationException(String s){
		super(s);
	}
}
