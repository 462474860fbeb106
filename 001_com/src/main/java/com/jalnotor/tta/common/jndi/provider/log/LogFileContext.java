package com.jalnotor.tta.common.jndi.provider.log;

import com.jalnotor.jndi.provider.file.FileArchiveContext;
import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.util.Hashtable;

import javax.naming.NamingException;

/** A log file context.
 ** <p>
 ** This context handles log files.  These
 ** files have one log entry per line.
 **
 ** @see LogFileModel
 **/

public class LogFileContext extends FileArchiveContext {

    /**
     ** Creates from another log file context.
     ** @param env the context to create from.
     ** @exception NamingException there was a problem
     **/

    public LogFileContext(LogFileContext env) 
	throws NamingException 
    {
	// Copies the state of an existing log file context.
	super(env);
    }

    /**
     ** Actually creates the context bound to another context 
     ** (probably a composite context).
     ** @param env the environment
     ** @param mother the parent naming context.
     ** @param middle the name of this context in the parent
     ** @param tail the archive model
     ** @exception NamingException there was a problem
     **/

    protected LogFileContext(Hashtable env,SimplePartialCompositeContext mother,String middle,
			     FileArchiveModel tail) 
	throws NamingException
    {
	// Binds this context under the name middle in the parent, with tail as the model backing it.
	super(env,mother,middle,tail);
    }

}
