/*
 * A naming context over a tree of ArrayObject nodes, in which each node's children appear as child
 * contexts. loadChildren builds the child table lazily on first need, creates each child's context
 * through getObjectInstance and caches the result in children. Lookups, listings and non-empty
 * attribute reads all go through that table. spliceName ends this context's part of a name at the
 * first component that starts with "_".
 */
package com.jalnotor.tta.common.jndi.provider.array;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.SimpleListEnumerator;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public class ArrayContext extends SimplePartialCompositeContext {
    /**
     * Child contexts keyed by child name; null until loadChildren runs. The copy constructor
     * shares this reference once it has been built.
     */
    protected Hashtable children;
    protected ArrayObject object;

    public ArrayContext(ArrayContext ctx) throws NamingException {
        super(ctx);

        this.children = ctx.children;
        this.object = ctx.object;
    }

    protected ArrayContext(Hashtable env, ArrayContext ctx, String remainingName, ArrayObject object) throws NamingException {
        super(env, ctx, remainingName);

        this.object = object;
    }

    public void verifyProperties() throws NamingException { }

    protected String getPropertyProtocolName() {
        return "array";
    }

    /**
     * Returns the index of the first component that begins with "_", or the size if there is none.
     * For example, ["a","b","_x"] gives 2, so only "a/b" is resolved here.
     */
    public int spliceName(Name name) throws NamingException {
        for (int n = 0, max = name.size(); n < max; ++ n) {
            if (name.get(n).startsWith("_")) {
                return n;
            }
        }

        return name.size();
    }

    protected Hashtable loadChildren(Continuation cont) throws NamingException {
        if (children == null) {
            if (object.children == null) {
                // A leaf gets an empty table, which is cached so it is not rebuilt on later calls.
                return children = new Hashtable();
            } else {
                children = new Hashtable(object.children.size() + 1);

                // Walks from last to first, so if two children share a name, the earlier one in
                // the list overwrites the later and wins.
                for (int n = object.children.size() -1; n >= 0; -- n) {
                    ArrayObject child = object.children.get(n);

                    String atom = child.name;

                    children.put(atom, getObjectInstance(child, new FlatName(atom)));
                }
            }
        }

        return children;
    }

    protected Object f_lookupLink(FlatName name, Continuation cont) throws NamingException {
        if (isEmpty(name)) {
            // An empty name resolves to a copy of this context itself.
            return this.copy();
        } else {
            // Only the first component is looked up; names are flat at this level.
            Object obj = loadChildren(cont).get(name.get(0));

            if (obj == null) {
                throw nameNotFound(name, cont);
            }

            return obj;
        }
    }

    protected NamingEnumeration f_listBindings(Continuation cont) throws NamingException {
        return new SimpleListEnumerator(loadChildren(cont));
    }

    protected Attributes f_getAttributes(FlatName name, String ids[], Continuation cont) throws NamingException {
        if (isEmpty(name)) {
            // An empty name reads this node's own attributes, filtered to the requested ids by
            // stripAttributes.
            return stripAttributes(object.attributes, ids);
        } else {
            Object obj = f_lookupLink(name, cont);

            if (obj instanceof DirContext) {
                return ((DirContext) obj).getAttributes("", ids);
            } else {
                // A child that is not a DirContext has no attributes to read and is reported as
                // not found.
                throw nameNotFound(name, cont);
            }
        }
    }
}
