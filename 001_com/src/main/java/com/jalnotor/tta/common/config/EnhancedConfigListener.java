/*
 * Keeps a subclass informed of changes under a fixed configuration name in a JNDI directory.
 * initialise stores the starting context and registers this object as an object-change listener,
 * using a filter and search scope that subclasses may override. When the event source reports an
 * exception, the listener registers itself again. Subclasses implement objectChanged and can call
 * hasAttributeChanged to compare one attribute between the old and new bindings of an event.
 */
package com.jalnotor.tta.common.config;

import javax.naming.Binding;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 *
 * EnhancedConfigListener --implements--> ObjectChangeListener
 * The class listens to changes of an object in the tfn
 *
 *
 */
public abstract class EnhancedConfigListener implements ObjectChangeListener {
    private EventDirContext listenerctx;
    private transient DirContext initialTFNContext;

    public EnhancedConfigListener(DirContext context)
    					throws NamingException  {
    	initialise(context);
    }

    /**
     * Leaves the context unset, so initialise must be called before registering, or
     * registerListener throws.
     */
    public EnhancedConfigListener()  {
    }
    
    public void initialise(DirContext context) throws NamingException {
    	initialTFNContext = context;
    	registerListener();
    }

    public void namingExceptionThrown(NamingExceptionEvent evt) {
		// Try to recover by registering the listener again.
		try {
			registerListener();
		} catch (NamingException e) {
			// Nothing more can be done.
		}

    }

    public abstract void objectChanged(NamingEvent evt);

    protected String getListenSpec() {
			//subclasses may override this method
			return "(objectclass=*)";
		}

    protected int getSearchScope() {
			//subclasses may override this method
			return SearchControls.SUBTREE_SCOPE;
		}

    protected DirContext getInitialContext() {
			return initialTFNContext;
    }

    protected final synchronized void registerListener() throws NamingException {
			if (initialTFNContext == null) {
				throw new NamingException("Initial context is null");
			}
			if (listenerctx == null) {
	     	// The context is looked up once and kept. A re-registration after a naming exception
	     	// reuses the same event context.
	     	listenerctx = (EventDirContext) initialTFNContext.lookup(".../_service/sco/tta/config");
			}
   	    SearchControls sc = new SearchControls();
 	    sc.setSearchScope(getSearchScope());
 	    // Every call requests a new registration with this object as listener. The empty target
 	    // name means the looked-up context itself.
 	    listenerctx.addNamingListener("", getListenSpec(), new Object[]{}, sc, this);
    }

	protected final Attributes getNewAttributes(NamingEvent theEvent) {
		if (theEvent != null) {
			return getAttributes(theEvent.getNewBinding());
		} else {
			return null;
		}
	}

	protected final Attributes getOldAttributes(NamingEvent theEvent) {
		if (theEvent != null) {
			return getAttributes(theEvent.getOldBinding());
		} else {
			return null;
		}
	}

    protected final boolean hasAttributeChanged(NamingEvent theEvent,
			String theProperty) {
		Attributes oldProps = getOldAttributes(theEvent);
		Attributes newProps = getNewAttributes(theEvent);
		boolean hasChanged = false;
		// If both bindings are missing, the result is false. If exactly one is missing, it is
		// true. With both bindings present, an attribute absent from both gives false, and one
		// absent from only one side gives true. Otherwise the two attributes are compared with
		// equals.
		if ((oldProps != null) || (newProps != null)) {
			if ((oldProps != null) && (newProps != null)) {
				Attribute oldSetting = oldProps.get(theProperty);
				Attribute newSetting = newProps.get(theProperty);
				if ((oldSetting != null) || (newSetting != null)) {
					if ((oldSetting != null) && (newSetting != null)) {
						hasChanged = (!oldSetting.equals(newSetting));
					} else {
						hasChanged = true;
					}
				}
			} else {
				hasChanged = true;
			}
		}
		return hasChanged;
    }
    
    private Attributes getAttributes(Binding binding) {
		Attributes props = null;
		if (binding != null) {
		    // Assumes each event binding is a SearchResult. Any other Binding raises
		    // ClassCastException.
		    SearchResult result = (SearchResult) binding;
		    props = result.getAttributes();
		}
		return props;
    }
}
