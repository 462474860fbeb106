package com.jalnotor.tta.admin.common.actions.beans;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.admin.common.actions.beans.typehandlers.ITypeHandler;
import com.jalnotor.tta.admin.common.actions.beans.typehandlers.NamedBeanTypeHandler;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.naming.directory.DirContext;

/**
 * Converts property values from STRING to some other useful Java type (usually a primitive).
 * 
 * Types with a registered type handler are converted by that handler; otherwise
 * we assume that the class has a STRING CONSTRUCTOR.
 * 
 * This will NOT be used if the property is of CLASS String.
 * 
 * Examples that use this
 * int -> java.lang.Integer
 * Boolean -> Boolean etc.
 */
public class TypeMapper {

	//map some special property types to something Java understands how to work with
	private static Hashtable TYPE_MAP;
	private static Hashtable typeHandlers;
	
	static {
		// Maps primitive classes to their wrappers so the wrapper's String constructor can be
		// used; e.g. int maps to Integer.
		TYPE_MAP = new Hashtable( 7 );	
		
		
		TYPE_MAP.put( Integer.TYPE, Integer.class );
		TYPE_MAP.put( Float.TYPE, Float.class );
		TYPE_MAP.put( Double.TYPE, Double.class );
		TYPE_MAP.put( Byte.TYPE, Byte.class );
		TYPE_MAP.put( Short.TYPE, Short.class );
		TYPE_MAP.put( Character.TYPE, Character.class );
		TYPE_MAP.put( Long.TYPE, Long.class );
		TYPE_MAP.put( Boolean.TYPE, Boolean.class );
		
		// Handlers are looked up by exact class, so subclasses of NamedBean don't match here.
		typeHandlers = new Hashtable( 3 );
		
		typeHandlers.put( NamedBean.class, new NamedBeanTypeHandler() );		
		
	}
	
	
	/*
	 * try and decode a single value to a given type
	 * @param value The string value to convert
	 * @param type The generic ****java**** type we want
	 * 			(technically, the marshalling class name) we want to output to a console/set on a bean.
	 * 
	 * @return An instantiated, string objects instnatiated, etc.
	 * 
	 */
	public static Object convert( String value, Class type, DirContext ctx )
	throws TypeConversionException {
		// Wraps the single value in a one-element array; a non-array type then converts value[0].
		return convert( new String[] { value }, type, ctx );
	}

	/*
	 * Same for arrays
	 */
	public static Object convert( String[] value, Class type, DirContext ctx )
	throws TypeConversionException {
		Object retval = null;
		// An empty array gives null.
		if ( value.length > 0 ) {
			
			if ( type.isArray() ) {
				Class compClazz = type.getComponentType();
				if ( compClazz != null ) {
					int len = value.length;
					
					try {
						// For an array type, each string becomes one element; any element that
						// fails to convert makes the whole result null.
						retval = Array.newInstance( compClazz, len );
					} catch ( NegativeArraySizeException nase ) {
						return null;
					}
					//now build it up...
					for ( int i = 0;i < len; i++ ) {
						Object newElem = map( value[i], compClazz, ctx );
						// A null element, for example from a handler, aborts the array and returns
						// null.
						if ( newElem == null ) { // oops...
							retval = null;
							break;
						}
						
						try {
							Array.set( retval, i, newElem );
						} catch ( IllegalArgumentException ie ) {
							retval = null;
							break; //oops...
						} catch ( ArrayIndexOutOfBoundsException aie ) {
							retval = null;
							break;
						} 
					}
				}
			}
			else
				retval = map( value[0], type, ctx );
		}
		
		return retval;
	}
	
	private static Object map( String value, Class type, DirContext ctx ) 
	throws TypeConversionException {
		Object obj = null;
		// String values pass through unchanged.
		if ( type.equals( String.class  ) ) //no conversion needed ;)
			obj = value;
		
		//see if there is a custom type handler
		else if ( (obj = typeHandlers.get( type ) ) != null ) {
			ITypeHandler handler = (ITypeHandler)obj;
			obj = handler.handle( value, ctx );
		}
		else {
			//see if we have a generic mapping
			Class actualType;
			if ( (actualType = (Class)TYPE_MAP.get( type ) ) != null )
				type = actualType;
			if ( type.equals( Character.class ) && value.length() == 1 )
				return new Character( value.charAt( 0 ) );
			
			// Without a public String constructor, obj stays null, which callers treat as a failed
			// conversion.
			try{ 
				//see if a String constructor exists
				Constructor stringConstructor = type.getConstructor(new Class[]{String.class});
				if(stringConstructor!=null) {
					try {
						//take a punt on it...
						obj = stringConstructor.newInstance( new Object[] { value } );
					} catch ( InstantiationException ie ) {
						// Constructor failures are wrapped with the cause; an
						// InvocationTargetException is passed on still wrapped.
						throw ( new TypeConversionException( "Instantiation exception trying to invoke constructor: " + stringConstructor.toString(), ie ) );
					} catch ( IllegalAccessException iae ) {
						throw ( new TypeConversionException( "IllegalAccessException invoking constructor: " + stringConstructor.toString(), iae ) );
					} catch ( IllegalArgumentException iae ) {
						throw( new TypeConversionException( "IllegalArgumentException invoking constructor: " + stringConstructor.toString(), iae ) );
					} catch ( InvocationTargetException ite ) {
						throw( new TypeConversionException( "Exception thrown from constructor: " + stringConstructor.toString(), ite ) );
					}
				}
		
			} catch (NoSuchMethodException nsme) {
				//don't know what to do - leave the value unconverted
			} catch ( SecurityException se ) {
				System.err.println( "SecurityException trying to find constructor (?!?!)" );
				se.printStackTrace();
			}
		}
		return obj;
	}
}
