/*
 * Clears two key-mapping attributes on every X application object in the datastore through the
 * admin web service. It reads a session cookie from a file under the install directory, then walks
 * the applications tree breadth-first: children whose names start with ou= are queued as
 * subdirectories, and every other child has its attributes fetched and is edited only when its
 * objectclass values include the X application class. When a single directory or entry cannot be
 * read, the tool prints a warning, skips it and carries on.
 */
package com.lorranix.tta.webservices.client.apps.util;

import com.lorranix.tta.webservices.ILorranixAdmin;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;

/**
* CR16010332 is a java program which can be run to apply a patch.
* 
* It clears the Euro Key mapping attributes of X applications.
*
*/
public class CR16010332 {

	static final private String DEFAULT_TTA_DIR = "/opt/lorranix";
	static final private String ARG_HELP = "--help";
	static final private String ARG_TTA_DIR = "--instdir";
	static final private String ARG_QUIET = "--quiet";
	
	/**
	 * Main method which incorporates fix for Euro Key 
	 * Method reads session cookie and lists the objects from CLI starting 
	 * at parent   .../_ens/o=applications, descending into every ou= directory.
	 * For each other object get the attributes and their objectclass.
	 * Objects with objectclass scottaxapplication get scottaeurokeymapping and scottakeymaplock cleared.
	 *  
	 * @param args -Program takes 3 arguments --help,--quiet,--instdir .
	 */
    public static void main(String[] args) {
    	String tta_dir = DEFAULT_TTA_DIR;
    	boolean verbose = true;
    	boolean foundApps = false;
    	String sidFile;
    	String sessionCookie = null;
    	boolean isApp = false;
    	// Flags match ignoring case. --help exits at once with status 0. --instdir takes the next
    	// argument only if it names an existing directory; otherwise usage is printed and the
    	// status is 1. The value after --instdir is not skipped, so it is checked again as a flag
    	// and, matching none, ignored like any unknown argument.
    	for (int i = 0; i < args.length; i++) {
    		if (ARG_HELP.equalsIgnoreCase(args[i])) {
	    		printUsage();
	    		System.exit(0);
    		} else if (ARG_QUIET.equalsIgnoreCase(args[i])) {
    			verbose = false;
    		} else if (ARG_TTA_DIR.equalsIgnoreCase(args[i])) {
	    		if (i+1 < args.length && new File(args[i+1]).isDirectory()) {
	    			tta_dir = args[i+1];
	    		} else {
	    			printUsage();
	    			System.exit(1);
	    		}
    		}
    	}
    	// With the default directory this resolves to /opt/lorranix/var/info/soapsession.sid.
    	sidFile = tta_dir + "/var/info/soapsession.sid";
        try {
			FileReader fp = new FileReader(sidFile);
			BufferedReader in = new BufferedReader(fp);
	        try {
	        	// Only the first line is used; the finally block closes the reader even when
	        	// readLine throws.
	        	sessionCookie = in.readLine();
	        } finally {
	        	in.close();
	        }
	        // check whether we actually read in the session cookie
	        if (sessionCookie == null || sessionCookie.length() == 0) {
	        	System.err.println("Error: Unable to read session cookie");
	        	System.exit(1);
	        }
	
	        if (verbose) System.out.println("Applying patch for CR16010332...\n");
	        
	    	ResponseParser rp = new ResponseParser();
	    	
	    	ILorranixAdmin admin = ServiceLocatorHolder.getLocator().getAdmin();
	    	if (admin == null) {
	    		System.err.println("Error: Unable to obtain admin web service object");
	    		System.exit(1);
	    	}
	    	String ENS_CMD = "object";
	    	// FIFO queue of directories still to list; appending ou= children to its tail makes
	    	// the walk breadth-first, and the loop ends once no queued directory remains.
	    	LinkedList<String> appservObjects = new LinkedList<String>();
	    	appservObjects.add(".../_ens/o=applications");
	    	String json_appsObj = null;
	    	IResponse appsObj = null;
	    	IResponse appservObj = null;
	    	String json_attributes = null;
	    	IResponse filedetails_selected= null;
	    	String[] objclass = null;
	    	String eurokeymapping = "scottaeurokeymapping";
	    	String eurokeymapping_lock = "scottakeymaplock";
	    	while(!appservObjects.isEmpty()) {
		    	String ENS_CMD_ARGS = appservObjects.remove();
		    	json_appsObj = admin.runCommand(sessionCookie, ENS_CMD, "list_contents", new String[]{"--name", ENS_CMD_ARGS});
		    	appsObj = rp.parse(json_appsObj);
		    	if(appsObj == null) {
		    		System.out.println("Warning: Could not retrieve the " +
		    				"contents of " + ENS_CMD_ARGS + ", any " +
		    				"applications under this directory will not " +
		    				"be modified");
		    		// A directory that cannot be listed is skipped whole, along with any
		    		// subdirectories it would have queued.
		    		continue;
		    	}
		    	Enumeration<IResponse> childe = appsObj.getChildren();
		    	while(childe.hasMoreElements()) {
		    		appservObj = childe.nextElement();
		    		if (appservObj.getElementName().startsWith("ou=")) {
			    		String appservObject =ENS_CMD_ARGS+"/" + appservObj.getElementName();
			    		appservObjects.add(appservObject);
			    	} else {
						// Reset for each entry so that a match on an earlier child does not carry
						// over.
						isApp = false;
						json_attributes = admin.runCommand(sessionCookie, ENS_CMD, "list_attributes", new String[]{"--name", ENS_CMD_ARGS+"/"+ appservObj.getElementName()});
						filedetails_selected = rp.parse(json_attributes);
						if (filedetails_selected == null) {
				    		System.out.println("Warning: Could not retrieve the " +
				    				"attributes for " + ENS_CMD_ARGS	 + "/"+ appservObj.getElementName() + ", no " +
				    				"modifications have been made to it");
				    		// This continue moves to the next child in the same directory, not to
				    		// the next queued directory.
				    		continue;
				    	}
						objclass = filedetails_selected.getAttribute("objectclass");
						if (objclass!= null) {
							// A missing objectclass attribute leaves isApp false; the class name
							// is compared ignoring case.
							for (String obj: objclass) {
								if ("scottaxapplication".equalsIgnoreCase(obj)) {
									isApp = true;
									break;
								}
							}
						}
						if (isApp) {
							foundApps = true;
							if (verbose) {
								System.out.print("Modifying " + ENS_CMD_ARGS	 +
										 "/"+ appservObj.getElementName() + " ");
							}
							// Each attribute flag is given an empty string as its value; the reply
							// is not parsed, so [DONE] is printed whatever the service returns.
							admin.runCommand(sessionCookie, 
									ENS_CMD,
									"edit",	new String[] {
									"--name", ENS_CMD_ARGS	+"/"+ appservObj.getElementName(), 
									"--"+eurokeymapping,	"", 
									"--"+eurokeymapping_lock, ""});
							if (verbose) System.out.println("[DONE]");
						}
			    	}
		    	}
	    	}
	    	// foundApps stays false unless at least one entry matched the class check, whether or
	    	// not its edit took effect.
	    	if (verbose && !foundApps) {
	    		System.out.println("All datastore entries were valid. No changes have been made.");
	    	}
	    	if (verbose) System.out.println("\nPatch completed successfully.");
        } catch (IOException e) {
				e.printStackTrace();
				System.exit(1);
    	}
    }
    
    /**
     * This method prints out the usage of the program to the command line.
     * 
     */
    private static void printUsage() {
    	StringBuilder sb = new StringBuilder();
    	sb.append("\n");
    	sb.append("Usage: CR16010332.jar [--instdir] [--quiet]");
    	sb.append("\n\n");
    	sb.append("  --instdir    The directory where Oracle Secure Global Desktop is installed");
    	sb.append("\n                 Default: ").append(DEFAULT_TTA_DIR);
    	sb.append("\n\n");
    	sb.append("  --quiet      Applies the patch without displaying any output");
    	sb.append("\n");
    	System.out.println(sb.toString());
    }
}
