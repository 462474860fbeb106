package com.jalnotor.tta.common.jndi.provider.log;

import com.jalnotor.jndi.provider.file.FileArchiveContext;
import com.jalnotor.jndi.provider.file.FileArchiveContextFactory;
import com.jalnotor.jndi.provider.file.FileArchiveModel;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;

import java.io.File;
import java.util.Hashtable;

/** A factory for creating LogFileContext instances.
 **/

public class LogFileContextFactory extends FileArchiveContextFactory {
    
    /**
     ** Actually create the log file model for a file.
     **/
    
    protected FileArchiveModel makeFileArchiveModel(Hashtable env,File f)
	throws Exception 
    {
	// Each archive file found is modelled as a log file, one entry per line.
	return new LogFileModel(f);
    }

    /**
     ** Actually create a FileArchiveContext.
     **/

    protected FileArchiveContext makeFileArchiveContext(Hashtable env,
							SimplePartialCompositeContext mother,
							String middle,
							FileArchiveModel submodel) 
	throws Exception
    {
	// Contexts made by this factory are always LogFileContext instances.
	return new LogFileContext(env,mother,middle,submodel);
    }

}
