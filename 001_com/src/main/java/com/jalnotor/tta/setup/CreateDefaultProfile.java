/*
 * Command-line tool that adds one directory entry, holding a fixed set of default profile
 * attributes, under the DN given as the first argument. main loads bootstrap values from the
 * arguments, installs them as a JNDI system property, resolves a context in the TFN, then hands
 * the DN, the attribute set and the context to a helper that creates the subcontext. A failed
 * create or a NamingException prints to the console and exits with status 1.
 */
package com.jalnotor.tta.setup;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BootstrapValues;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * Creates a default profile in the TFN. To use, pass the DN for the profile to be
 * created as an argument to this class.
 */
public class CreateDefaultProfile {
	/**
	 * Builds a new attribute set on each call; all values are strings, even the numeric reconnect
	 * attempts and interval.
	 */
	private static Attributes getDefaultProfileParams() {
		Attributes p = new BasicAttributes();
		p.put(new BasicAttribute("objectclass", "sunsgdprofile"));
		p.put(new BasicAttribute("url", "/sgd/index.jsp"));
		p.put(new BasicAttribute("autostart", "false"));
		p.put(new BasicAttribute("autologin", "false"));
		p.put(new BasicAttribute("mode", "browser"));
		p.put(new BasicAttribute("mobile_client", "false"));
		p.put(new BasicAttribute("proxy", "browser"));
		p.put(new BasicAttribute("usehttp", "false"));
		p.put(new BasicAttribute("usesocks", "false"));
		p.put(new BasicAttribute("reconnect_mode", "reconnect_always"));
		p.put(new BasicAttribute("reconnect_attempts", "6"));
		p.put(new BasicAttribute("reconnect_interval", "10"));
		p.put(new BasicAttribute("logging", "logging_errorsonly"));
		p.put(new BasicAttribute("spanmonitors", "false"));
		p.put(new BasicAttribute("pointerwarp", "false"));
		p.put(new BasicAttribute("preferredlang", "en"));
		p.put(new BasicAttribute("copyto", "Automatic"));
		p.put(new BasicAttribute("pastefrom", "Automatic"));
		p.put(new BasicAttribute("matchclientkbd", "true"));

		return p;
	}

    	/**
    	 * Returns false without touching the directory if any argument is null; a NamingException
    	 * from the create is printed with its stack trace and also yields false, so the caller
    	 * sees only a boolean.
    	 */
    	private static boolean createSubcontextForProfile(String dn, Attributes p, DirContext ctx) {
        	if ((dn != null) && (p != null) && (ctx != null)) {
            		try {
                		ctx.createSubcontext(dn, p);
                		return true;
            		} catch (NamingException ne) {
                		System.err.println("NamingException thrown when attempting " +
                                  		"to create profile:\n" + ne.getLocalizedMessage());
                		ne.printStackTrace(System.err);
            		}  // end-catch
        	 }  // end-if

		return false;
    	}  // end-createSubcontextForProfile

	public static void main(String[] args) throws Exception{
		try {
			String dn = args[0];
			BootstrapValues bootVals = BootstrapValues.instance(args);
			// Set before the context is resolved, so the substitutor is already in the system
			// properties when the TFN lookup runs.
			System.getProperties().put("java.naming.config.substitutor", bootVals);
			DirContext ctx = CCContextProvider.resolveToContextInTFN("");
        		if (createSubcontextForProfile(dn, getDefaultProfileParams(), ctx)) {
              			System.out.println("Successfully added default profile preferences");
        		} else {
            			System.out.println("Failed to add default profile preferences");
				System.exit(1);
        		}  // end-if
		} catch (NamingException ne) {
      			System.err.println("NamingException thrown when attempting to create profile:\n" +
      			                    ne.getLocalizedMessage());
      			ne.printStackTrace(System.err);
			System.exit(1);
   	 	} // end-catch
	} // end-main
} // end CreateDefaultPRofile
