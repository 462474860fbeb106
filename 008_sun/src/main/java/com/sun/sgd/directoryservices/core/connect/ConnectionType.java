package com.sun.sgd.directoryservices.core.connect;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.sgd.directoryservices.core.util.LooselyBoundType;
import com.sun.sgd.directoryservices.util.Logger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Connection classes are resolved by name from the "connections" resource, not bound when the code
 * is compiled.
 */
public class ConnectionType extends LooselyBoundType<Connection> {
	
	/* the file resource where the properties are defined */
	public static final String RESOURCE_NAME = "connections";
	
	/*
	 * static constructor parameters
	 */
	private static final Class[] CONSTRUCTOR_PARAMS = new Class[] { DirectoryControls.class, String.class };

	/**
	 * Construct a connection type
	 * @param name The name of the connection type
	 */
	public ConnectionType(String name) {
		super(name);
	}
	
	/**
	 * Create an instance of the class
	 */
	public Connection createConnection(DirectoryControls controls, String serverUrl) throws Exception {
		// Every connection class needs a public constructor taking (DirectoryControls, String);
		// without one, getConstructor throws NoSuchMethodException.
		Constructor<? extends Connection> constructor =
			getTypeClass().getConstructor(CONSTRUCTOR_PARAMS);
		try {
			return constructor.newInstance(controls, serverUrl);
		}
		catch (InvocationTargetException ite) {
			// The cause of the failure is taken out of the reflection wrapper so callers see the
			// constructor's own exception.
			Exception e = getExceptionForFailure(ite);
			Logger.WARNING.log(this, "Failed to create connection for {0} : {1}", serverUrl, e);
			throw e;
		}
	}
	
	/**
	 * Instantiate a Connection given a connection type string
	 * @param type the type of connection to create
	 * @return the new connection
	 * @throws Exception an exception thrown on create
	 */
	public static Connection create(String type, String serverUrl, DirectoryControls controls) throws Exception { 
		// A new type object is built for every call, so the class is looked up again each time.
		return new ConnectionType(type).createConnection(controls, serverUrl);
	}
	
	/**
	 * @return the filename of the resource
	 */
	public String getResourceName() {
		return RESOURCE_NAME;
	}
}
