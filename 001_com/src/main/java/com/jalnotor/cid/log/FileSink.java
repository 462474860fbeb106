/*
 * Log sink that writes events as UTF-8 text to a file through a buffered stream, flushed on each
 * println because the PrintWriter autoflushes.
 */
package com.jalnotor.cid.log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class FileSink extends Sink
{
    static final String ENC_UTF8 = "UTF8";
    
	public FileSink(String filename, boolean append)
	    throws IOException
	{
	    this(new FileOutputStream(filename, append), ENC_UTF8);
	}
	
	public FileSink(File file)
	    throws IOException
	{
	    // Always appends, so existing file content is kept.
	    this(file.getPath(), true);
	}

	private FileSink(FileOutputStream fs, String encoding)
	    throws IOException
	{
		super(new PrintWriter( new OutputStreamWriter(new BufferedOutputStream(fs), encoding), true));
	}
}
