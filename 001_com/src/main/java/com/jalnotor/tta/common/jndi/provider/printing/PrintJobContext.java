/*
 * Store-backed naming context for print jobs that answers authorization checks with its own user
 * policy built around the printing administrators role. A clone shares the source context's policy
 * object instead of building a new one. The job status and print host status values are plain
 * integer constants.
 */
package com.jalnotor.tta.common.jndi.provider.printing;

import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.provider.store.StoreContext;
import com.jalnotor.jndi.provider.store.models.JndiStore;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.tta.common.jndi.auth.PrivateUserPolicy;

import java.util.Hashtable;

import javax.naming.NamingException;

public class PrintJobContext extends StoreContext {

    // variables for job status
    public final static int NEW = 0;
    public final static int CONVERTING = 1;
    public final static int PRINTING = 2;
    public final static int PAUSED = 4;

    public static final String PRINTINGADMIN_ROLE = "Printing Administrators";

    // contstants for print host open status
    public final static int HOST_DISABLED = 0;
    public final static int HOST_PAUSED = 1;
    public final static int HOST_ENABLED = 2; 

    /**
     * Returned by getAuthPolicy; set in each constructor and not reassigned afterwards.
     */
    PrivateUserPolicy secPol; 

    public PrintJobContext (Hashtable env, SimplePartialCompositeContext parent, String myName, JndiStore store) throws NamingException {
	super(env, parent, myName, store);
	// Every non-clone context builds a fresh policy from a fixed string, the printing
	// administrators role and the octal value 0777.
	secPol = new PrivateUserPolicy("scottaprintusername", PRINTINGADMIN_ROLE, 0777);
    }

    /* A clone constuctor */
    public PrintJobContext(PrintJobContext orig) throws NamingException {
	super(orig);
	// The clone constructor reuses the original's policy instance, so both contexts answer with
	// the same object.
	secPol = orig.getSecPol();
    }

    protected IAuthPolicy getAuthPolicy() throws NamingException {
	return secPol;
    }

    public PrivateUserPolicy getSecPol() {
	return secPol;
    }

}
