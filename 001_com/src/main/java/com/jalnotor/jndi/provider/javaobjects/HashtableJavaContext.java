/*
 * Presents a Hashtable's keys as child names of a naming context. Lookups match a name against
 * keys directly or by each key's toString, and an empty-string key is addressed and listed under
 * the {empty} placeholder. Listings pass keys through FlatName to get their listed form.
 */
package com.jalnotor.jndi.provider.javaobjects;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class HashtableJavaContext extends ObjectJavaContext {
    /**
     * Name that stands for the empty-string key in both lookup and listing.
     */
    public static final String EMPTY_STRING = "{empty}";
    
    Hashtable h;
public HashtableJavaContext(HashtableJavaContext p) throws NamingException {
    super(p);
    h = p.h;
}

public HashtableJavaContext(Hashtable obj,
	String name,
	Context parent,
	    Hashtable env) throws NamingException {
    super(obj, name, parent, env);
    h = obj;
}

protected Object getSubObject(String name, Continuation c)
	    throws NamingException {
    Object key = name;
    // A literal {empty} key takes priority; only when the table lacks it does the name map to the
    // "" key.
    if (name.equals(EMPTY_STRING)) {		// use empty name
      if (!h.containsKey(name))
        key = "";
    }
    if (!h.containsKey(key)) {	// look for matching String object
        // Non-String keys are found by toString, e.g. Integer 5 matches name "5", and the first
        // match in key order wins. Locking h holds off Hashtable's synchronized methods during the
        // scan.
        synchronized( h ) {
           Enumeration e = h.keys();
           while (e.hasMoreElements()) {
               Object k = e.nextElement();
               if (k.toString().equals(name)) {
                key = k;
                break;
               }
         }
       }
       // Still absent after the scan means no key printed as the name.
       if (!h.containsKey(key))
        throw namingException(NameNotFoundException.class, c);
    }
    return h.get(key);
}

protected Attributes f_getAttributes(FlatName name, String[] attrNames, Continuation c) throws NamingException {
    // Named children keep the inherited attributes; only the context's own attributes go through
    // stripAttributes with "classes".
    if (!isEmpty(name))
	return super.f_getAttributes(name, attrNames, c);
    return stripAttributes(super.f_getAttributes(name, attrNames, c), new String[] { "classes" });
}

// an empty key is listed as {empty}
protected Enumeration getNames() throws NamingException {
    final Enumeration base = h.keys();
    return new Enumeration() {
        public boolean hasMoreElements() {
            return base.hasMoreElements();
        }
        public Object nextElement() throws NoSuchElementException{
            Object key = base.nextElement();
            // An empty key lists as {empty} so that a lookup of that name reaches it again.
            if (key.toString().equals("")) {
                return EMPTY_STRING;
            } else {
                // Other keys are listed in FlatName's string form; a key FlatName rejects is
                // listed by its plain toString.
                try {
                    FlatName flatName = new FlatName(key.toString());
                    return flatName.toString();
                } catch (NamingException e) {
                    return key.toString();
                }
            }
        }
    };
}

};
