package com.jalnotor.jndi.toolkit.provider;

import javax.naming.ConfigurationException;

/**
 *
 * A configuration exception that records the names of the
 * properties found to be bad.
 */

public class VerifyException 
    extends ConfigurationException {

    /**
     * Null until a property is added. It may be the caller's own array when passed to the
     * constructor.
     */
    private String [] badproperties;

    /**
     * Constructs a new VerifyException without an explanation.
     */
    
    public  VerifyException() {
    }

    /**
     * Constructs a new VerifyException with an explanation.
     */
    
    public  VerifyException (String message) {
	super(message);
    }

    /**
     * Constructs a new VerifyException with an explanation and bad property.
     */

    public  VerifyException (String message, String badproperty) {
	this(message);
	addBadProperty(badproperty);
    }
    /**
     * Constructs a new VerifyException with an explanation and bad property array.
     * Retains a reference to the array passed in -- the array is not copied
     */
    
    public  VerifyException (String message, String [] badproperties) {
	this(message);
	this.badproperties = badproperties;
    }

    /**
     * Add a property or property reference to the list
     * of bad properties.
     *@param property property or property reference
     */
    public void addBadProperty(String property) {
	String [] tmp;
	if (badproperties != null) {
	    // Grows by one on each add. With two entries, a three-element array is made and the new
	    // property goes at index 2. A caller's array is left unchanged, but it is no longer
	    // referenced.
	    tmp  = new String[badproperties.length + 1];
	    System.arraycopy(badproperties, 0, tmp, 0, badproperties.length);
	    badproperties = tmp;
	}
	else {
	    badproperties = new String[1];
	}
	badproperties[badproperties.length - 1] = property;

    }

    /**
     * Gets the bad properties array.
     * Returns a reference to the array owned by VerifyException
     */
    
    public String [] getBadProperties()
    {
	return badproperties;
    }

    /**
     * Appends "Bad <property> property" for each bad property
     * to the string representation.
     */
    
    public String toString () {
	StringBuilder s = new StringBuilder(super.toString());
	if (badproperties != null) {
	    for (int i = 0; i < badproperties.length; i++) {
		// Each entry is preceded by a separator.
		s.append("; Bad " + badproperties[i] + " property");
	    }
	}
	return s.toString();
    }

}
