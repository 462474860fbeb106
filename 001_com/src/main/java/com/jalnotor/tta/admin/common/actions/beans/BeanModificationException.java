/*
 * Carries an error raised while editing a bean's properties: a readable message, a resource-key
 * tag, and optionally the failing property, the bean name and the underlying cause. The
 * reflection-failure constructor sorts the cause by its runtime type into a message and a tag.
 * Subclasses call the message constructor, then set the tag and names directly. getI18nTag joins
 * the tag, property and bean name into one key.
 */
package com.jalnotor.tta.admin.common.actions.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;

public class BeanModificationException extends Exception {

	private static final long serialVersionUID = 3909827985896929294L;

	private static final String i18n_INVOC = "beanedit_err_invocation";
	private static final String i18n_VETO = "beanedit_err_vetoed";
	private static final String i18n_ACC = "beanedit_err_illaccess";
	private static final String i18n_ARG = "beanedit_err_argument";
	private static final String i18n_INTRO = "beanedit_err_introspection";
	private static final String i18n_IDXBOUNDS = "beanedit_err_indexbounds";
	
	/**
	 * Sentinel meaning "no array index". Any arrIdx above it, including -1 or 0, is printed in the
	 * message as an index.
	 */
	private static final int NOT_IDXD = -1000000;
	
	
	/**
	 * getMessage returns this instead of the Throwable message. It stays empty unless a
	 * constructor sets it.
	 */
	protected String message = "";
	/**
	 * Base resource key. The reflection constructor's catch-all branch leaves it empty, so
	 * getI18nTag may then begin with the property separator.
	 */
	protected String i18nTag = "";
	protected Throwable targetException;
	
	/**
	 * getI18nTag appends propertyName and beanName when they are non-null. Subclasses assign them
	 * after calling super.
	 */
	protected String propertyName;
	protected String beanName;
	/**
	 * 
	 * @param msg The description of the error
	 */
	public BeanModificationException( String msg ) {
		this.message = msg;
	}
	
	
	
	/**
	 * Builds the message and tag from a reflection failure on a property. arrIdx appears in the
	 * message only when it is above NOT_IDXD.
	 */
	public BeanModificationException( Exception e, String property, int arrIdx ) {
		targetException = e;
		this.propertyName = property;
		
		StringBuffer desc = new StringBuffer();

		try {
			// Rethrowing e lets the catch clauses below sort it by runtime type. Every branch then
			// falls through to store the built message.
			throw e;
		} catch (InvocationTargetException ite ) {
			// A veto from the accessor is unwrapped, so getTargetException returns the
			// PropertyVetoException itself rather than its wrapper.
			if ( ite.getTargetException() instanceof PropertyVetoException ) {
				desc.append( "The modification of property ");
				desc.append( property );
				if (arrIdx > NOT_IDXD ) {
					desc.append(" (index ");
					desc.append( arrIdx );
					desc.append(")");
				}
				desc.append(" was vetoed by the bean or one of its listeners. The change will not take effect.");
				this.targetException = ite.getTargetException();
				i18nTag = i18n_VETO;
			}
			else if ( ite.getTargetException() instanceof IndexOutOfBoundsException ) {
				desc.append( "Got IndexOutOfBounds when altering property ");
				desc.append( property );
				if ( arrIdx > NOT_IDXD ) {
					desc.append( " with index ");
					desc.append( arrIdx );
				}
				
				i18nTag = i18n_IDXBOUNDS;
				
			}
			
			else {
				desc.append( "The accessor mehtod for ");
				desc.append( property );
				if( arrIdx > NOT_IDXD) {
					desc.append( " (index number ");
					desc.append( arrIdx );
					desc.append(") ");
				}
				desc.append(" threw an exception of type: " );
				desc.append( ite.getTargetException().getClass() );
				desc.append( " with the message: " );
				desc.append( ite.getTargetException().getMessage() );
				
				i18nTag = i18n_INVOC;
			}
		} catch ( IndexOutOfBoundsException ex ){  //so that we don't get the above as an Exception
			desc.append( "Got IndexOutOfBounds when altering property ");
			desc.append( property );
			if ( arrIdx > NOT_IDXD ) {
				desc.append( " with index ");
				desc.append( arrIdx );
			}
			
			i18nTag = i18n_IDXBOUNDS;
		} catch ( IllegalAccessException ae ) {
			desc.append( "No permission to call the accessor method for ");
			desc.append( property );
			if( arrIdx > NOT_IDXD) {
				desc.append( " (index no. ");
				desc.append( arrIdx );
				desc.append(") ");
			}
			desc.append(" - is the acessor public?");
			i18nTag = i18n_ACC;
			
		} catch ( IllegalArgumentException iae ){
			desc.append( "Illegal argument supplied to accessor for ");
			desc.append( property );
			if( arrIdx > NOT_IDXD) {
				desc.append( " (index no. ");
				desc.append( arrIdx );
				desc.append(") ");
			}

			i18nTag = i18n_ARG;
			
		} catch ( IntrospectionException ie ){
			desc.append("Could not examine bean: " + ie.getMessage() );
			i18nTag = i18n_INTRO;
			
		} catch (Exception ex ) {
			desc.append( "Exception thrown when attempting to alter: ");
			desc.append( property );
			if( arrIdx > NOT_IDXD) {
				desc.append( " (index no. ");
				desc.append( arrIdx );
				desc.append(") ");
			}
			desc.append(" exception message: " );
			desc.append( ex.getMessage() );
		}
		
		this.message = desc.toString();
	}
	
	public BeanModificationException( Exception e, String prop ) {
		// Passing NOT_IDXD keeps the index out of every message.
		this( e, prop, NOT_IDXD );
	
	}
	
	/**
	 * @return Returns the message.
	 */
	public String getMessage() {
		return message;
	}
	
	public Throwable getTargetException() {
		return targetException;
	}
	
	/**
	 * For example, tag beanedit_err_vetoed with property size and no bean name gives
	 * beanedit_err_vetoed:beanprop-size.
	 */
	public String getI18nTag() {
		StringBuffer tag = new StringBuffer( i18nTag );
		if ( propertyName != null ) {
			tag.append( ":beanprop-" );
			tag.append( propertyName );
		}
		
		if ( beanName != null ) {
			tag.append( ":beanname-" );
			tag.append( beanName );
		}
		
		return tag.toString();
	}


}
