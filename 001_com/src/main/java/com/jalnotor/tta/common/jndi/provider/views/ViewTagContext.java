/*
 * Lists the distinct values that one tag takes among the table's view vectors under this context's
 * vector, and offers each value as a child context. f_listBindings builds a ListEnumeration over
 * ViewTable.listVectors(vector, tag), which yields copies of the vector with the tag set to each
 * value found. Each copy that passes the seen check becomes a LazyBinding named by its value. That
 * binding builds its ViewValueContext only on the first getObject call.
 */
package com.jalnotor.tta.common.jndi.provider.views;

import com.jalnotor.cid.common.ObjectPool;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The ViewTagContext is a ViewsBaseContext which is responsible for listing a
 * list of all the possible tag values that can occur under the prefix defined
 * by the ViewVector supplied to the constructor.
 */
public class ViewTagContext extends ViewBaseContext {
    private String tag;

    /**
     * The context name comes from vector.getName(stag), and the tag is kept so that listing knows
     * which tag's values to enumerate.
     */
    public ViewTagContext(Hashtable env, ViewBaseContext top, ViewVector vector, String stag) throws NamingException {
        super(env, vector.getName(stag), top, vector);
        tag = stag;
    }
    
    public ViewTagContext(ViewTagContext other) throws NamingException {
        super(other);
        this.tag = other.tag;
    }

    public String getTag() throws NamingException {
        return tag;
    }

    protected NamingEnumeration f_listBindings(Continuation cont) throws NamingException {
        return new ListEnumeration(getVector(), getTag());
    }

    class ListEnumeration extends BaseListEnumerator {
        /**
         * Filters values during listing: a vector is kept only when this pool gives back the very
         * same String instance as its value.
         */
        ObjectPool seen;
        String tag;
        Iterator<ViewVector> vectors;
        ViewVector nextVector;

        public ListEnumeration(ViewVector vector, String stag) throws NamingException {
            super();
            seen = new ObjectPool();
            tag = stag;
            vectors = getTable().listVectors(vector, stag);
        }

        public boolean hasMore() throws NamingException {
            // Buffers one accepted vector in nextVector, so repeated hasMore calls do not consume
            // further vectors.
            while (nextVector == null && vectors.hasNext()) {
                nextVector = vectors.next();
                String value = nextVector.getValue(tag);
                // This is a reference comparison, not equals; any vector whose value fails it is
                // dropped and the loop moves on.
                if (value != seen.get(value)) {
                    nextVector = null;
                }
            }
            return nextVector != null;
        }

        public Object next() throws NamingException {
            if (!hasMore()) {
                throw new NoSuchElementException();
            }
            // The binding is named by the tag value and carries the whole vector, whose tag is
            // already set to that value.
            LazyBinding binding = new LazyBinding(nextVector, nextVector.getValue(tag));
            nextVector = null;
            return binding;
        }
    }

    class LazyBinding extends Binding {
        private static final long serialVersionUID = 3605206450429500371L;
        private ViewVector vector;

        public LazyBinding(ViewVector vector, String value) throws NamingException {
            // Wrapping the value as a single CompositeName component makes the string form escape
            // separator characters, so the value stays one name component.
            super(new CompositeName().add(value).toString(),
                  ViewValueContext.class.getName(), 
                  null, true);
            this.vector = vector;
        }
        public Object getObject() {
            Object obj = super.getObject();
            if (obj == null) {
                try {
                    obj = new ViewValueContext(getEnvironment(),
                                               vector,
                                               ViewTagContext.this);
                    // Drops the vector reference once the child context exists, since the cached
                    // object is returned from then on.
                    vector = null;
                } catch (NamingException ne) {
                    // getObject cannot throw checked exceptions, so the naming failure is rethrown
                    // unchecked.
                    throw new IllegalStateException(ne);
                }
                super.setObject(obj);
            }
            return obj;
        }
    }
}
