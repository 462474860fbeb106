package com.jalnotor.jndi.toolkit.utils;

/**
 * Common base type for values; it adds no members.
 */
public abstract class BaseValue 
{
	// BaseValue is an abstract class
	// for the time being it does not actually provide any functionality
}
