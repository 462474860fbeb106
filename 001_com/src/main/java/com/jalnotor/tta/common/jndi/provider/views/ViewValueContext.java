/*
 * Lists the contents of one view vector in two phases: first every attribute binding stored under
 * that vector, then one binding per tag that could narrow the view further. A tag is offered only
 * if the base vector lacks it and ViewTable.isEmpty(base, tag) reports some vector carrying a
 * value for it. Tag bindings are LazyBindings that create a ViewTagContext on the first getObject
 * call.
 */
package com.jalnotor.tta.common.jndi.provider.views;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The ViewValueContext is a ViewsBaseContext which enumerates tag context for
 * all the tags used under the prefix defined by the ViewVector supplied to the
 * constructor.  This is usually embellished with a flat listing of all service
 * attributes available.
 *
 */
public class ViewValueContext extends ViewBaseContext {
    public ViewValueContext(Hashtable env, ViewVector vector, ViewBaseContext top) throws NamingException {
        // A null vector gives a null context name rather than failing in getName.
        super(env, vector == null ? null : vector.getName(), top, vector);
    }

    public ViewValueContext(ViewValueContext other) throws NamingException {
        super(other);
    }

    protected NamingEnumeration f_listBindings(Continuation cont) throws NamingException {
        return new ListEnumeration(getVector());
    }

    class ListEnumeration extends BaseListEnumerator {
        private ViewVector base;
        private Iterator<AttributeBinding> instances;
        private Iterator<String> tags;
        private Binding nextInstance;
        private String nextTag;

        public ListEnumeration(ViewVector base) throws NamingException {
            super();
            this.base = base;
            // Iterates directly over the table's stored list for this vector; an absent vector
            // yields an empty iterator.
            this.instances = getTable().listBindings(base);
            this.tags = getTable().listTags();
        }

        public boolean hasMore() throws NamingException {
            // A buffered instance or tag from an earlier hasMore call is reported again without
            // advancing, so hasMore can be called repeatedly.
            if (nextInstance != null) {
                return true;
            }

            // All stored bindings are returned before any tag bindings.
            if (instances.hasNext()) {
                nextInstance = instances.next();
                return true;
            }

            // Skips tags the base vector already fixes and tags with no values under it. For
            // example, with tags [a, b] and a base that already holds a, only b can be offered,
            // and only if some vector under the base has a value for b.
            while (nextTag == null) {
                if (!tags.hasNext()) {
                    return false;
                }
                nextTag = tags.next();
                if (base.containsTag(nextTag)) {
                    nextTag = null;
                } else if (getTable().isEmpty(base, nextTag)) {
                    nextTag = null;
                }
            }
            return true;
        }

        public Object next() throws NamingException {
            if (!hasMore()) {
                throw new NoSuchElementException();
            }
            Binding binding;
            if (nextInstance != null) {
                binding = nextInstance;
                nextInstance = null;
            } else {
                // A tag binding is used only after every instance binding has been returned,
                // because nextInstance is checked first.
                binding = new LazyBinding(base, nextTag);
                nextTag = null;
            }
            return binding;
        }
    }

    class LazyBinding extends Binding {
        private static final long serialVersionUID = -4842516213753659984L;

        private ViewVector base;
        public LazyBinding(ViewVector base, String tag) {
            // Named by the tag and typed as ViewTagContext, with a null object until getObject
            // builds it.
            super(tag, ViewTagContext.class.getName(), null, true);
            this.base = base;
        }
        public Object getObject() {
            Object obj = super.getObject();
            if (obj == null) {
                try {
                    // The child context is rooted at this value context and lists the values of
                    // this tag under base.
                    obj = new ViewTagContext(getEnvironment(),
                                             ViewValueContext.this,
                                             base,
                                             super.getName());
                    // Releases base once the child exists, since the cached object is returned
                    // from then on.
                    base = null;
                } catch (NamingException ne) {
                    // On failure the object stays null, so a later getObject call tries to build
                    // the context again.
                    obj = null;
                }
                super.setObject(obj);
            }
            return obj;
        }
    }
}
