package com.jalnotor.tta.server.printing;

/**
 * Thrown when more than one possible {@link javax.naming.Name} matches in
 * a {@link NameMap}.
 */
public class AmbiguousMappingException extends NameMappingException {
    /** Creates a new instance of AmbiguousMappingException */
    public AmbiguousMappingException() {
    	// No explanation is given.
    	super();
    }
    
    /** Constructs an AmbiguousMappingException with an explanation */
    public AmbiguousMappingException(String explanation) {
    	super(explanation);
    }
}
