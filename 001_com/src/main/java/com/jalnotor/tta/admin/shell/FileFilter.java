/*
 * Selects command files for AdminShell.addCommandsFromDir; a null nameStart or nameEnd places no
 * limit on that end of the name.
 */
package com.jalnotor.tta.admin.shell;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;

//
// File names must start with nameStart and end with nameEnd
//
class FileFilter implements FilenameFilter, Serializable
{
	private static final long serialVersionUID = 8292735998717230024L;
	private String nameStart,
        nameEnd;
    
    public FileFilter( String nameStart, String nameEnd ) {
        
        this.nameStart = nameStart;
        this.nameEnd = nameEnd;
    }
    
    public boolean accept( File dir, String name )
    {
        // Also rejects every name unless the directory exists, is readable and is a directory.
        return dir.exists() && dir.canRead() &&
            (nameStart == null || name.startsWith( nameStart )) &&
            (nameEnd == null || name.endsWith( nameEnd )) &&
            dir.isDirectory();
    }
    
}
