/*
 * Listens on the passcache directory context for entries matching the passcache object class.
 * Adds, removes and changes are written as audit records through AuditPasscacheLogPolicy; renames
 * go only to the general passcache log. The constructor looks up the context, prepares subtree
 * search controls naming the attributes each event should carry, and registers the listener at
 * once. The user in each record is the first quoted name in the entry's name, and salt and
 * password attributes are removed before attributes are logged.
 */
package com.oracle.sgd.server.passcache;

import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheLogPolicy;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

public class PasscacheAuditor implements NamespaceChangeListener, ObjectChangeListener {
    private EventDirContext passcacheCtx;
    private SearchControls sc;
    private boolean registered = false;

    public static final String LISTEN_SPEC = "(objectclass=scottapasscacheentry)";
    /**
     * Indexed by NamingEvent.getType(), whose constants OBJECT_ADDED, OBJECT_REMOVED,
     * OBJECT_RENAMED and OBJECT_CHANGED are 0 to 3, so a change event looks up index 3, "CHANGED".
     */
    public static final String EVT_TYPE[] = {
    	"ADDED",
    	"REMOVED",
	"RENAME",
    	"CHANGED"	
    };

    PasscacheAuditor(IServerPolicy sp, DirContext initialTFNContext) throws NamingException {
        // The cast requires the looked-up context to support naming listeners; otherwise
        // construction fails with ClassCastException.
        passcacheCtx = (EventDirContext) initialTFNContext.lookup(".../_service/sco/tta/passcache");
        sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes( new String[] { "scottapasscacheisdomain",
        										  "scottapasscacheuid",
												  "scottapasscachetype",
												  "scottapasscachettl",
												  "scottapasscacheresource",
                                                                                                  "scottapasscachescope"});
        register();
    }

	public void register() throws NamingException {
		registered = true;
		// The empty name together with the subtree scope set in the constructor watches the whole
		// passcache context for entries matching LISTEN_SPEC.
		passcacheCtx.addNamingListener("" ,LISTEN_SPEC, sc, this);
	}
	
	public void deregister() throws NamingException {
		registered = false;
		passcacheCtx.removeNamingListener(this);
	}

	@Override
	public void namingExceptionThrown(NamingExceptionEvent evt) {
		try {
			// JNDI drops a listener after reporting a NamingExceptionEvent to it, so the listener
			// is added again here to keep auditing.
			register();
		} catch (NamingException e) {
			PasscacheLogPolicy.POLICY.logPasscacheException(e);
		}
	}

	@Override
	public void objectAdded(NamingEvent evt) {
		// For an add, the new binding carries the returned attributes, including the resource that
		// is logged.
		SearchResult binding = (SearchResult) evt.getNewBinding();
		Attributes attrs = binding.getAttributes();
		try {
			AuditPasscacheLogPolicy.POLICY.
				create(getFQUser(binding.getName()),
					   attrs.get("scottapasscacheresource").get().toString(),
					   filterPasscacheAuditEntry(attrs),
					   evt.getChangeInfo(),
					   null);
		} catch (NamingException e) {
			PasscacheLogPolicy.POLICY.logPasscacheException(e);
		}
	}

	@Override
	public void objectRemoved(NamingEvent evt) {
		// A removal carries only the old binding, so the user and resource are read from it.
		SearchResult binding = (SearchResult) evt.getOldBinding();
		Attributes attrs = binding.getAttributes();
		try {
			String fqu = getFQUser(binding.getName());
			AuditPasscacheLogPolicy.POLICY.
				delete(fqu,
					   attrs.get("scottapasscacheresource").get().toString(),
					   null);
		} catch (NamingException e) {
			PasscacheLogPolicy.POLICY.logPasscacheException(e);
		}
	}

	// Strips the salt and password attributes so they never reach the audit log.
	private Attributes filterPasscacheAuditEntry(Attributes attrs) {
		// Removal happens in place, so the Attributes object from the event's binding is itself
		// changed before it is logged.
		attrs.remove("scottapasscachesalt");
		attrs.remove("scottapasscachepassword");
		return attrs;
	}

	@Override
	public void objectRenamed(NamingEvent evt) {
		PasscacheLogPolicy.POLICY.logAuditRenameEvent(evt.toString());
	}

	@Override
	public void objectChanged(NamingEvent evt) {
	//	Only changes to passcache entries are reported;
	//	changes to other entries are filtered out below.
		SearchResult binding = (SearchResult) evt.getNewBinding();
		try {
			// The listener filter admits passcache entries only; objectClass is checked when it
			// is among the returned attributes.
			if(binding.getAttributes().get("objectClass") == null
					|| binding.getAttributes().get("objectClass").contains("scottapasscacheentry")) {
				Attributes attrs = binding.getAttributes();
				AuditPasscacheLogPolicy.POLICY.
					modify(getFQUser(binding.getName()),
						   attrs.get("scottapasscacheresource").get().toString(),
						   filterPasscacheAuditEntry(attrs),
						   EVT_TYPE[evt.getType()],
						   null);
			}
		} catch (NamingException e) {
			PasscacheLogPolicy.POLICY.logPasscacheException(e);
		}
	}
	
	/*
	 * We can have person, domain, and multiple uids and TFNs.
	 * Using regex, grab any quoted names in the conjunction from
	 * the binding. The first one in the returned list should be person name.
	 */
	private String getFQUser(String s) {
		// The lazy .+? stops at the next quote, so each quoted name is matched on its own; e.g.
		// for a "p" b "q" the list becomes [p, q] and p is returned. If no quoted name appears,
		// get(0) throws IndexOutOfBoundsException.
		Pattern p = Pattern.compile("(\".+?\")\\s*");
		Matcher m = p.matcher(s);
		List<String> users = new ArrayList<String>();
		while(m.find()) {
			users.add(m.group(1).replace("\"", ""));
		}
		return users.get(0);
	}
}
