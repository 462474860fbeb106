/*
 * Moves a named secondary within the array master's backup-primary list by replacing the
 * "position" attribute on that secondary's entry. setParams must run before execute, because
 * execute reads both stored values. execute checks the array state, the secondary name and the
 * position in turn, and stops at the first one that fails. Every early exit and the final write
 * report their status words through setResult; on failure the naming error message is also
 * included.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.server.array.monitor.LocalArrayData;

import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * Changes the position of a secondary in the backup primary list.
 *  
 */
public class ArrayEditBackupPrimaryCommand extends ArrayBackupPrimaryCommand {
    private String m_secondary;
    private String m_position;


    public void setParams( Object params[] ) throws Exception {
        // Any other number of parameters leaves both fields unset.
        if( params.length == 2 ) {
            m_secondary = (String)params[0];
            m_position  = (String)params[1];
            // The keywords are case-insensitive: "First" becomes "0" and "LAST" becomes
            // "lowest-primary". Any other text is kept unchanged for the check in execute.
            if( m_position.equalsIgnoreCase( "first" ))
                m_position = "0";
            else if( m_position.equalsIgnoreCase( "last" ))
                m_position = "lowest-primary";
        } 
    }
    
    
    public void execute() throws Exception {
        Vector results = new Vector();      
        
        // check array state
        if( LocalArrayData.getArrayState() == 1) {
            results.addElement( "repair" );
            setResult( results );
            return;
        }
       
        // check if name of secondary is specified
        if( m_secondary == null || m_secondary.equals("")) {
            results.addElement("missingsecondary");
            setResult( results );
            return;         
        }
        
        // do a quick sanity check on the specified position
        if( !m_position.equalsIgnoreCase( "lowest-primary" ) && 
            !m_position.equalsIgnoreCase( "primary-0" )) {
            try {
                if( Integer.parseInt( m_position )  < 0 ) {
                    results.addElement("invalidposition");
                    setResult( results );
                    return;                 
                }       
            } catch( NumberFormatException nfe ) {
                results.addElement("invalidposition");
                setResult( results );
                return;                 
            }
        }                    
        
        try {
            // get the context for the backup list
            DirContext ctx = getBackuplistContext(getArrayMaster());

            // Modify the attribute values for the existing Secondary's entry in the Array Backuplist
            Attributes tmpAttrs = new BasicAttributes();
            // REPLACE_ATTRIBUTE changes only "position" on the secondary's entry and leaves its
            // other attributes as they are.
            if( m_position != null )
                tmpAttrs.put( "position", m_position);
            ctx.modifyAttributes( m_secondary, DirContext.REPLACE_ATTRIBUTE, tmpAttrs );            
            results.addElement("success");
        } catch (NamingException ne) {
            results.addElement("failure");
            results.addElement(ne.getMessage());            
        }        
        setResult( results );
    }     
}
