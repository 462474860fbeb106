package com.jalnotor.tta.common.asadutils;

import com.jalnotor.jndi.provider.asadpeer.AttributesWrapper;
import com.jalnotor.tta.common.asad.AsadAttribute;
import com.jalnotor.tta.common.asad.AsadList;
import com.jalnotor.tta.common.asad.AsadValue;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.naming.NamingException;

/**
 * Extended error exception, which allows arbitrary error attributes to be passed as response body
 */
public class ExtendedErrorException extends NamingException {

	private static final long serialVersionUID = 3652819807261665523L;
	private AsadList asadlist;

	/**
	 * An error whose details start with this text prints only the details and omits the Java stack
	 * trace.
	 */
	private static String DONT_PRINT_FULL_STACKTRACE = "Error Details = No auxserver name yet";

    /**
     * Creates new ExtendedErrorException object without any detail attributes.
     */
    public ExtendedErrorException() {
    }

    /**
     * Creates new ExtendedErrorException object using message as a detail message.
     */
    public ExtendedErrorException(String str) {
        super(str);
    }

    /**
     * Creates a new ExtendedErrorException object that includes error attributes.
     * Check if the wrapped AsadList contains a JavaObject that is a NamingException.  
     * If it does, throw it right here.
     */
    public ExtendedErrorException(AsadList alist) throws NamingException {
    	
        // Stored before the check below, so getAsadList returns the list even when the constructor
        // throws instead.
        asadlist = alist;
        if (asadlist == null) {
            return;
        }
        AttributesWrapper errorattributes = new AttributesWrapper(asadlist,
                0, null);
    	// If the attributes encode a serialized NamingException, that exception is rethrown and
    	// the new object is never constructed.
    	if (JavaConvert.representsJavaObject(errorattributes)) {
    		Object javaobject = JavaConvert.convertToJavaObject(errorattributes);
    		if (javaobject instanceof NamingException) {
    			throw (NamingException) javaobject;
    		}
    	}

    }
    
    /**
     * Returns the extended error attributes object if it exists, null otherwise
     */
    public AsadList getAsadList() {
        return asadlist;
    }

    /**
     * Prints this exception's stack trace to a print writer.  
     * The method passes this exception's stack trace to the <tt>println</tt>
     * method of the PrintWriter supplied.
     */
    public void printStackTrace(PrintWriter s) {
    	// A null list yields "null", which does not match the prefix, so the full trace is
    	// printed.
    	String asadstring = getAsadString(asadlist, 0);
    	// Only print the full stack trace if we have something more meaningful.
		if (!asadstring.startsWith(DONT_PRINT_FULL_STACKTRACE)) {
	    	super.printStackTrace(s);
	    	s.print("Details: ");
		}
		
        s.println(asadstring);
    }
    
    /**
     * Prints this exception's stack trace to a print stream.  
     * The method passes this exception's stack trace to the <tt>println</tt>
     * method of the PrintStream supplied.
     */
    public void printStackTrace(PrintStream s) {
    	String asadstring = getAsadString(asadlist, 0);
    	// Only print the full stack trace if we have something more meaningful.
		if (!asadstring.startsWith(DONT_PRINT_FULL_STACKTRACE)) {
	    	super.printStackTrace(s);
	    	s.print("Details: ");
		}
        s.println(asadstring);
    }
    
    /**
     * Prints this exception's stack trace to the standard error.
     */
    public void printStackTrace() {
        this.printStackTrace(System.err);
    }

	/**
	 * Turns attributes, lists and values into nested text. Each level deepens indentation by one
	 * tab, applied to every list element except the first.
	 */
	private String getAsadString(Object object, int level) {
		// Recursively print the error attributes object
		
		String answer = "";
		if (object == null) {
			return "null";
		} else {
			StringBuilder bld = new StringBuilder();
			
			if (object instanceof AsadAttribute) {
				AsadAttribute aasadarray = (AsadAttribute) object;
				bld.append(getAsadString(aasadarray.name(), level)).append(" = ");
				bld.append(getAsadString(aasadarray.values(), level + 1));
			} else if (object instanceof AsadList) {	
				Enumeration list = ((AsadList) object).enumerator();
				boolean first = true;
				while (list.hasMoreElements()) {
					Object element = list.nextElement();
					if (!first) {
						for (int tab=0; tab<level; ++tab) {
							bld.append("\t");
						}
					} else {
						first = false;
					}
					bld.append(getAsadString(element, level+1));
					if (list.hasMoreElements()) {
						bld.append(System.getProperty("line.separator"));
					}
				}
			} else if (object instanceof AsadValue) {
				AsadValue aasadvalue = (AsadValue) object;
				// Syntax atom 1 prints the value as UTF-8 text. Other kinds use toString.
				if (aasadvalue.syntaxatom() == 1) {
					bld.append(aasadvalue.value().toUTF8String());
				} else {
					bld.append(aasadvalue);
				}
			} else {
				bld.append(object);
			}
			answer = bld.toString();
		}
		return answer;
	}
}
