/*
 * Maps a directory of compiled classes onto a naming context: subdirectories become child contexts
 * and each .class file resolves to its loaded Class, with the dotted class name built from the
 * context's path. The root instance, flagged by first, also serves six dot-prefixed shortcut names
 * that return server singletons and lists them beside the directory. Lookups are confined to the
 * base directory by a normalized path check, and found objects are wrapped through
 * getProviderObjectInstance.
 */
package com.jalnotor.jndi.provider.javaobjects;

import com.jalnotor.jndi.eventmanager.JndiEventManager;
import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.replication.IReplicationManager;
import com.jalnotor.tta.server.replication.ReplicationManager;
import com.jalnotor.tta.server.server.JServer;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class InitialJavaContext extends BaseJavaContext {
    /**
     * Enables shortcut names in lookups and listings; the child constructor always sets it false.
     */
    boolean first;
    /**
     * Directory this context reads; child names resolve against it.
     */
    File file;
    
static final String CLASS_SUFFIX = ".class";
/**
 * Order matters: handleShortcutLookups switches on the array index, so entry 0 maps to case 0 and
 * so on.
 */
private static final String[] shortCuts = {
    ".ServerPolicy",
    ".JServer",
    ".ReplicationManager",
    ".FirstThreadGroup",
    ".JNDIEventManager",
    ".InitialTFNContext"
};

public InitialJavaContext(InitialJavaContext p) throws NamingException {
    super(p);
    file = p.file;
    first = p.first;
}

public InitialJavaContext(Hashtable env, File f,
	    boolean first) throws NamingException {
    super(env, null, null);
    file = f;
    this.first = first;
}

public InitialJavaContext(File f,
	String name,
	Context parent,
	Hashtable env) throws NamingException {
    super(env, parent, name);
    file = f;
    first = false;
}

public Object f_lookupLink(FlatName name, Continuation c) throws NamingException {
    // The empty name yields a copy of this context rather than this instance.
    if (isEmpty(name))
	return copy();
    if (first) {
	// Shortcuts are tried before the filesystem, so at the root a file named like one is never
	// reached by lookup.
	Object obj = handleShortcutLookups(name.toString(), c);
	if (obj != null)
	    return getProviderObjectInstance(obj, name);
    }

    Object obj = null;

    // The bare name is tried first, then the name plus .class, e.g. "Foo" checks Foo and then
    // Foo.class.
    File f = new File(file, name.toString());
    if (!f.exists())
	f = new File(file, name.toString() + CLASS_SUFFIX);

    // Names such as "../x" normalize outside the base directory and are reported as not found
    // before any directory or class handling.
    if (!isWithinDirectory(f))
	throw namingException(NameNotFoundException.class, c);

    if (f.isDirectory())
	return getProviderObjectInstance(f, name);

    // The class name joins this context's namespace components and the child with dots, e.g.
    // components java and lang plus String give java.lang.String.
    CompositeName classname = new CompositeName(getNameInNamespace());
    classname.add(name.toString());
    StringBuilder sb = new StringBuilder();
    Enumeration en = classname.getAll();
    while (en.hasMoreElements()) {
	Object o = en.nextElement();
	if (en.hasMoreElements()) {
	    sb.append(o.toString());
	    sb.append(".");
	} else
	    sb.append(o.toString());
    }
    Class cl;
    try {
    // Class.forName resolves through this class's loader and runs the class's static initializer.
    cl = Class.forName(sb.toString());
    } catch (ClassNotFoundException e) {
	throw namingException(NameNotFoundException.class, e, c);
    } catch (NoClassDefFoundError e) {
	NamingException ne = new NameNotFoundException();
	ne.setRootCause(e);
	throw ne;
    }
    return getProviderObjectInstance(cl, name);
}

protected NamingEnumeration f_list(Continuation c) throws NamingException {
    // Listing delegates to listBindings, which loads every class to build its entries.
    return f_listBindings(c);
}

private boolean isWithinDirectory(File f) {
    // Both paths are made absolute and normalized so that .. segments are resolved before the
    // prefix test.
    Path base = file.toPath().toAbsolutePath().normalize();
    Path target = f.toPath().toAbsolutePath().normalize();
    return target.startsWith(base);
}

/*
** Lists the .class files and subdirectories (except CVS) of this
** directory as bindings, with the ".class" suffix removed from the
** names.  The initial context also lists the shortcut entries.
*/
protected NamingEnumeration f_listBindings(Continuation c) throws NamingException {

    // Filled as a side effect of the filter so the loop can reuse the File objects it built.
    final Hashtable directories = new Hashtable();

    // The filter keeps .class files and subdirectories other than CVS and drops everything else.
    String list[] = file.list(new FilenameFilter() {
	public boolean accept(File dir, String name) {
	    if (name.endsWith(CLASS_SUFFIX))
		return true;
	    if (name.equals("CVS"))
		return false;
	    File f = new File(dir, name);
	    if (f.isDirectory()) {
		directories.put(name, f);
		return true;
	    }
	    return false;
	}
    });

    Hashtable entries = new Hashtable();
    File f;

    // Shortcut entries go in first, so a directory entry with the same name replaces one.
    if (first)
	addStartingPoints(entries);

    for (int i = 0; i < list.length; i++) {
	f = (File)directories.get(list[i]);
	if (f == null)
	    f = new File(file, list[i]);
	String name = list[i];
	if (name.endsWith(CLASS_SUFFIX)) {
	    // Strips the suffix, e.g. "Foo.class" becomes "Foo", and binds the loaded class; a class
	    // that fails to load is left out of the listing.
	    int n = name.length() - CLASS_SUFFIX.length();
	    name = name.substring(0, n);
	    try {
		entries.put(name, f_lookupLink(new FlatName(name), c));
	    } catch (NamingException e) {
	    }
	    continue;
	}
	// Directories bind to a child context produced through the provider for the File.
	entries.put(name,
	    getProviderObjectInstance(f, new FlatName(name)));
    }
    return new SimpleListEnumerator(entries);
}

/*
** Return the attributes of the named object, taken from the looked-up
** object when it is a DirContext.  The context itself only has an
** objectclass of "top".
*/
protected Attributes f_getAttributes(FlatName name, String ids[], Continuation c)
	    throws NamingException {
    if (!isEmpty(name)) {
	Object obj = f_lookupLink(name, c);
	// Only looked-up objects that are DirContexts expose attributes; anything else is reported as
	// not found.
	if (obj != null && obj instanceof DirContext)
	    return ((DirContext)obj).getAttributes("", ids);
        throw (namingException(NameNotFoundException.class, c));
    }
    Attributes attrs = new BasicAttributes();
    attrs.put(new BasicAttribute(ISchemaConstants.LCOBJECTCLASS, "top"));
    return attrs;
}

Object handleShortcutLookups(String name, Continuation c) throws NamingException {
    try {
	// Returns null when the name matches no shortcut, which the lookup treats as a fall-through to
	// the filesystem.
	for (int i = 0; i < shortCuts.length; i++)
	    if (shortCuts[i].equals(name))
		switch (i) {
		case 0:
		    return ServerPolicy.getServerPolicy();
		case 1:
		    return FieldAccesser.getField(null, JServer.class, "currentJServer");
		case 2:
		    {
			// If no replication manager is returned, the overload taking the server policy's
			// initial context is called.
			IReplicationManager rm = ReplicationManager.getInstance();
			if (rm == null)
			    rm = ReplicationManager.getInstance(
				    ServerPolicy.getServerPolicy()
					.getInitialTFNContext());
			return rm;
		    }
		case 3:
		    {
		    // Climbs from the caller's thread group to the root group.
		    ThreadGroup tg = Thread.currentThread().getThreadGroup();
		    while (tg.getParent() != null)
			tg = tg.getParent();
		    return tg;
		    }
		case 4:
		    return JndiEventManager.getEventManager();
		case 5:
		    return ServerPolicy.getServerPolicy().getInitialTFNContext();
		}
    } catch (Exception e) {
	throw namingException(NamingException.class, e, c);
    }
    return null;
}

/**
 * Uses a null continuation, and a shortcut whose lookup throws is left out of the listing.
 */
void addStartingPoints(Hashtable entries) throws NamingException {
    for (int i = 0; i < shortCuts.length; i++) {
	String nm = shortCuts[i];
	FlatName fn = new FlatName(nm);
	try {
	    entries.put(nm, getProviderObjectInstance(handleShortcutLookups(nm, null), fn));
	} catch (NamingException e) {
	}
    }
}

};
