package com.jalnotor.tta.admin.common;

import com.jalnotor.tta.server.schema.AttributeNames;

import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

///
/// <code>SchemaParser</code> is an abstract class that defines the 
/// interface that classes that derives schema information should 
/// implement.  
/// <p>
/// Implementers of SchemaParser need to provide an implementation of 
/// the getMostDerivedClass() method that returns the most derived class
/// from the parameter it is passed.
///

public abstract class SchemaParser implements AttributeNames
{
    ///
    /// A context that the schema parser needs to obtain all class definitions
    ///
    
    protected DirContext schemaContext;        
    

    ///
    /// Sets the schema context the parser will use to obtain all schema information
    ///
    
    public void setSchemaContext(DirContext schemaContext)
    {
        // The context is only stored here. Subclasses resolve what they need from it when they
        // first use it.
        this.schemaContext = schemaContext;        
    }
    
    /**
     * This base implementation always reports 0. Subclasses may override it.
     */
    public int getStatus()
    {
        return 0;
    }
    
    ///
    /// Finds the most derived class given a set of class attributes.
    ///
    
    public abstract String getMostDerivedClass(Attribute objectClass) throws SchemaParserException;
}
