/*
 * Turns a three-word Tcl command into the argument array an action map expects. getArguments
 * passes the third word to setupArgs and walks the second word as a Tcl list: "format" and
 * "attributes" each take the next element as their value, "new" in any letter case sets NEW_FLAG
 * and is also kept as a name, and every other element is kept as an object name. format,
 * attributes and NEW_FLAG are instance fields, so a value read by one call is what getFormat,
 * getAttributes and later calls see.
 */
package com.jalnotor.tta.admin.jacl;

import java.util.Vector;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;

/**
 *  This is the base shell command for passcache operations.
 */

public abstract class BasePasscacheCmd extends BaseNamingCmd
{
	private String format = "Tree | SimpleText";
	private String attributes = "";
	
	protected boolean NEW_FLAG ; //object is new
	
	public BasePasscacheCmd(String failedMsg)
	{	
		super(failedMsg + "failed");
	}

	public void setFormat(String format) 
	{ 
		this.format = format;
	}

	public String getFormat()
	{
		return format;
	}
	
	public String getAttributes()
	{
		return attributes;
	}
	
	protected Object[] getArguments(
		Interp interp,
		TclObject[] argv)
		throws TclException
	{
		if (argv.length != 3)
		{
			interp.setResult("wrongnumberargserror");
			throw new TclException(1);
		}
	
		setupArgs(interp, argv[2]);
		
		// Slot 0 holds the list marker and slot 1 the object names. Slots 2 and 3 hold an optional
		// "attributes" key and its values, and stay empty strings when no attributes keyword
		// appears.
		Object[] customArgs = new Object[4];
		customArgs[0] = "*configlist";
		customArgs[3] = "";
		customArgs[2] = "";
		
		int targetCount = TclList.getLength(interp, argv[1]);

		String param;
		Vector p = new Vector();
		
		for (int i = 0; i < targetCount; ++i)
		{
			param = TclList.index(interp, argv[1], i).toString();
	
			if (param.equals("format"))
			{
				TclObject targetObj = TclList.index(interp, argv[1], ++i);
				if (targetObj == null)
				{
					interp.setResult("wrongnumberargserror");
					throw new TclException(1);
				}
				format = targetObj.toString();
			}
			else if (param.equals("attributes"))
			{
				TclObject targetObj = TclList.index(interp, argv[1], ++i);
				if (targetObj == null)
				{
					interp.setResult("wrongnumberargserror");
					throw new TclException(1);
				}
				attributes = targetObj.toString();
				customArgs[2] = "attributes";
				// Splits on bars with any whitespace around them, so "a | b|c" gives {"a", "b",
				// "c"}.
				customArgs[3] = attributes.split("\\s*\\|\\s*");
			}
			else if (param.toLowerCase().equals("new"))
			{
				NEW_FLAG = true;
				p.addElement(TclList.index(interp, argv[1], i).toString());
			}
			else
			{
				p.addElement(TclList.index(interp, argv[1], i).toString());
			}
		}

		String[] objectNames = new String[p.size()];
		p.copyInto(objectNames);
		customArgs[1] = objectNames;
	
		return customArgs;
	}
}
