package com.sun.sgd.directoryservices.core.error;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class creates a handy container for keeping track of causes of
 * an Exception.  If you need to have access to an Exception's entire
 * causal chain in one big bucket, CauseChain will suit your needs.
 * <P>
 * Example use:
 * <P>
 * <PRE>
 * catch (Exception e) {
 *   CauseChain c = new CauseChain(e);
 *   if (c.contains(CommunicationException.class)) {
 *     Throwable[] causes = c.getAllOfType(CommunicationException.class);
 *   }
 * }
 * </PRE>
 */
public class CauseChain {
    // Maintains the causes for an Exception "e" in "e.chain"
    // from least specific first to most specific.
    public ArrayList<Throwable> chain = new ArrayList();

    public CauseChain (Throwable t) {
        Throwable cause = t;
        // The 10 entry limit on causal chains is arbitrary, but will do for
        // anything the client might want to do with the chain, and break loops.
        while (cause != null && !chain.contains(cause) && chain.size() < 10) {
            // Inserting at index 0 leaves the root cause first and the thrown exception last, so a
            // chain of three becomes [root, middle, t].
            chain.add(0, cause);
            cause = cause.getCause();
        }
    }

    // Returns true if the CauseChain contains a Throwable of the type specified
    public boolean contains(Class c) {
        // A null class comes from an unresolved class name in ErrorHandler, and it matches
        // nothing.
        if (c == null) {
            return false;
        }

        Iterator i = chain.iterator();
        while (i.hasNext()) {
            Throwable t = (Throwable)i.next();
            // Subclasses match too, so asking for Exception.class matches every entry that is an
            // Exception.
            if (c.isAssignableFrom(t.getClass())) {
                return true;
            }
        }
        return false;
    }

    // Returns all causes of the class specified
    public Throwable[] getAllOfType(Class c) {
        if (c == null) {
            return new Throwable[0];
        }

        ArrayList a = new ArrayList();
        Iterator i = chain.iterator();
        while (i.hasNext()) {
            Throwable t = (Throwable)i.next();
            // This returns the matches in chain order, root cause first.
            if (c.isInstance(t)) {
                a.add(t);
            }
        }
        return (Throwable[])a.toArray(new Throwable[a.size()]);
    }

}
