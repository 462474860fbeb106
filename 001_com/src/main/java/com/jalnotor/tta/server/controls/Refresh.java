package com.jalnotor.tta.server.controls;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.tta.common.jndi.provider.exec.ServerControl;
import com.jalnotor.tta.server.directoryservices.ServiceProvider;

import java.util.Hashtable;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * Refresh a cache on the server.
 *
 */
public class Refresh implements ServerControl {
	/**
	 * Control name that selects the LDAP groups cache; any other name is accepted but refreshes
	 * nothing.
	 */
	public static final String	LDAPGROUPS = "ldapgroups";

	private String cachename;

	public Refresh() {
	}

	@Override
	public Procedure getProcedure(String name, Attributes controls, Hashtable environment) throws Exception {
		// The name is stored on a new instance for each request, so concurrent calls keep their
		// own cache name.
		Refresh refresh = new Refresh();
		refresh.cachename = name;
		return refresh;
	}

	@Override
	public Object execute() throws Exception {
        BasicAttribute retval = new BasicAttribute("refresh");

        // The class lock keeps concurrent refresh requests from running the provider refresh at
        // the same time.
        synchronized (Refresh.class) {
			if (cachename.equals(LDAPGROUPS)) {
				ServiceProvider.getServiceProvider().refreshGroupsCache();
			}
        }

        Attributes retatts = new BasicAttributes();
        retatts.put(retval);
        return retatts;
    }

}
