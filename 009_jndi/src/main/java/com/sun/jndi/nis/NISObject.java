/*
 * Represents one entry of an NIS map as a leaf context: it holds the entry's key and raw text, and
 * resolves only the empty name, which means the entry itself. Listing methods return an empty
 * enumeration because the entry has no children. Attributes are parsed from the entry text through
 * the getter on the first request and cached for later calls.
 */
package com.sun.jndi.nis;

import com.sun.jndi.toolkit.ctx.Continuation;
import com.sun.jndi.toolkit.ctx.HeadTail;
import com.sun.jndi.toolkit.dir.SearchFilter;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.spi.NamingManager;

final class NISObject extends NISBaseCtx {
    String key;               // original key (ctx name) from NIS map
    String entry;             // entire entry from NIS map after 'key'
    /**
     * Stays null until getMyAttributes first runs; after that the cached set is reused, so a later
     * change to entry is not reflected.
     */
    Attributes attrs;         // attributes for the entry
    NISAttrGetter getter;     // for extracting attributes upon request

    NISObject(NISAttrGetter getter, String key, String entry,
        Hashtable environment) {
        super(environment);
        this.key         = key;
        this.entry       = entry;
        this.getter      = getter;
    }

    ////////////////////////////////////////////////////////////////////
    //                   NamingEnumeration
    ////////////////////////////////////////////////////////////////////
    class EmptyEnum extends NISEnum {
        /**
         * Always false, so a caller that checks hasMore never reaches next.
         */
        public boolean hasMore() throws NamingException {
            return false;
        }
        public Object next() throws NamingException {
            throw new NoSuchElementException();
        }
        public void close()  {
        }
    }

    ////////////////////////////////////////////////////////////////////
    //                   NamingEnumeration
    ////////////////////////////////////////////////////////////////////
    protected NamingEnumeration getNameClassList()
        throws NamingException {
        // A new empty enumeration is returned on each call.
        return new EmptyEnum();
    }

    protected NamingEnumeration getBindingList(boolean nameClassOnly)
        throws NamingException {
        // nameClassOnly is ignored; both kinds of listing are empty.
        return new EmptyEnum();
    }

    ////////////////////////////////////////////////////////////////////
    //                             Attributes
    ////////////////////////////////////////////////////////////////////
    // ctx inner name and outer name are always the original key name
    protected String getMyName() {
        return key;
    }

    public String getNameInNamespace() {
        return key;
    }

    // attributes are extracted from the entry on first request
    protected Attributes getMyAttributes(String[] attrIds)
        throws NamingException {

        // Parsing is deferred to the first call; null is passed as the getter's third argument.
        if (attrs == null)
            attrs = getter.getAttributesFromEntry(key, entry, null);

        // A null attrIds means all attributes; otherwise only the requested ids are copied out of
        // the cached set.
        if (attrIds == null)
            return attrs;
        else
            return SearchFilter.selectAttributes(attrs, attrIds);
    }

    ////////////////////////////////////////////////////////////////////
    //                       Lookup
    // only the empty name is supported
    ////////////////////////////////////////////////////////////////////
    protected Attributes
            c_getAttributes(Name name, String[] attributeIds,
                            Continuation cont)
            throws NamingException {
        if (name.isEmpty()) {
            cont.setSuccess();
            return getMyAttributes(attributeIds);
        }
        // For any non-empty name, this context and the unresolved name are recorded in the
        // continuation before the NameNotFoundException is filled in and thrown.
        cont.setError(this, name);
        throw cont.fillInException(new NameNotFoundException());
    }

    public Object c_lookup(Name name, Continuation cont)
            throws NamingException {
        if (name.isEmpty()) {
            cont.setSuccess();
            try {
                // Configured object factories may turn this context into another object; if none
                // applies, JNDI returns this context itself.
                return NamingManager.getObjectInstance(this, name, this,
                                                       super.environment);

            }catch (NamingException e) {
                throw cont.fillInException(e);
            }catch (Exception e) {
                NamingException ne = new
                    NamingException("problem generating object using object factory");
                ne.setRootCause(e);
                throw cont.fillInException(ne);

            }
        }
        cont.setError(this, name);
        throw cont.fillInException(new NameNotFoundException());
    }

    ////////////////////////////////////////////////////////////////////
    //                    Name parsing
    ////////////////////////////////////////////////////////////////////
    private static final CompositeName EMPTY_NAME =
        new CompositeName();

    protected HeadTail p_parseComponent(
            Name n, Continuation cont) throws NamingException {
        // The head is always empty and the tail is the whole name.
        return new HeadTail(EMPTY_NAME, n);
    }

    public String toString() {
        // Returns the raw entry text, not the key.
        return entry;
    }
}
