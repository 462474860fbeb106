/*
 * Runs StatusProcedure against an in-memory buffer, limited to the servers in vArrayServers when
 * that list is non-empty. The captured text is returned as the single element of the result
 * Vector.
 */
package com.jalnotor.tta.admin.common.actions;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class StatusCommand extends BaseCommand
{

	public void execute() throws Exception
	{
		Vector results = new Vector();

		// Setup
		StatusProcedure statusProc = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		statusProc = new StatusProcedure( out );

		statusProc.setFormat( "Simplifying | Tree" );

		// A null or empty server list leaves the procedure's server list unset.
		if( vArrayServers != null && !vArrayServers.isEmpty() ) {
			String[] servers = new String[ vArrayServers.size() ];
			vArrayServers.toArray( servers );
			statusProc.setArrayServers( servers );
		}

		// Arrays Status procedure
		statusProc.execute();

		// Return the result of the operation.
		results.addElement( out.toString() );
		// out.toString decodes the captured bytes with the platform default charset.
		setResult(results);
	}
}
