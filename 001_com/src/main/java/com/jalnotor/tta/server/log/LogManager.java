/*
 * Builds the server's log routing from filter lines of the form category:destination, turning each
 * destination into a listener and registering it with LogEventManager under its category. The
 * constructor runs updateLogFilters once, then subscribes to later changes either through a
 * directory listener or through the server config's change list, and both call updateLogFilters
 * again. Each reload builds a fresh FilterMapping, registers only new pairs, unregisters pairs
 * that vanished and prunes unused sinks from listenerPool. Parse problems are queued and logged at
 * the end, with console and syslog sinks added if nothing handles them.
 */
package com.jalnotor.tta.server.log;

import com.jalnotor.cid.log.FileSink;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogEventManager;
import com.jalnotor.cid.log.LogListener;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.common.config.ConfigChangeEvent;
import com.jalnotor.tta.common.config.ConfigChangeListener;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.config.EnhancedConfigListener;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.server.JServerError;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.event.NamingEvent;

/**
 *
 * LogManager sets up the log listeners of the server from the
 *   configured log filters.<p>
 *
 *   The LogManager provides dynamic setup of listeners based on the
 *   config.  To change the listener configuration at runtime, simply
 *   adjust the config and the LogManager will update itself appropriately.<p>
 *
 */ 
public class LogManager {
    public static final String JSERVER_LOG_FILE_SUFFIX = ".jsl";
    /**
     * Maps each destination string, trimmed from its filter line, to its listener, so lines naming
     * the same destination share one sink. It also holds the console and syslog sinks under their
     * bean paths.
     */
    Hashtable listenerPool = new Hashtable(2);
    /**
     * Starts from defaultMapping if setupFallbackErrorLogs ran first, so the first reload treats
     * the fallback console listener as registered. Unless the new filters map "*error" to an equal
     * listener, that reload unregisters it.
     */
    FilterMapping mappings = 
        (defaultMapping == null ? new FilterMapping() : defaultMapping);
    /**
     * Set only by setupFallbackErrorLogs and read only while a LogManager is constructed, so that
     * method must be called earlier to take effect.
     */
    static FilterMapping defaultMapping = null;
    IServerPolicy policy;
    /**
     * Error messages queued by updateLogFilters and emptied by logErrors at the end of the same
     * reload.
     */
    private Vector errors = new Vector();
    /**
     * The directory listener, or null when it could not be created and ConfigUpdateListener was
     * registered instead.
     */
    private final EnhancedConfigListener m_Listener;

    // these constants are TFN paths to the beans representing the
    // special filter destinations.  If they are configured then use
    // those, but if not then we'll just construct a new one.
    private final String consoleSinkLocation = ".../_bean/com.jalnotor.tta.server.log.ConsoleSink";
    private final String syslogSinkLocation = ".../_bean/com.jalnotor.tta.server.log.SyslogSink";
     
    /**
     * Static, synchronized and guarded by the null check, so the "*error" console listener is
     * created and registered at most once.
     */
    public static synchronized void setupFallbackErrorLogs() {
	// this is so that we can get error logs immediately.

        if(defaultMapping == null) {
	    defaultMapping = new FilterMapping();

	    String filter = "*error";
	    LogListener ll = new ConsoleSink();
	    // The listener is registered at once and also recorded in defaultMapping, so a later
	    // LogManager reload can diff against it.
	    LogEventManager.addLogListener(filter, ll);
	    defaultMapping.addMapping(filter, ll);
	}
    }

    /**
     *
     * Initializes a LogManager by reading the log filters
     *   from the server policy.
     */
    public LogManager(IServerPolicy policy) throws IOException, ConfigException {
        // The filter lines come from a FilterReader over the policy, and its IOException is why
        // only this constructor declares one.
        this(policy, new FilterReader(policy));
    }

    /**
     * Builds a LogManager by using the Reader to setup
     *   the mapping and the pool of Listeners.
     */
    public LogManager(IServerPolicy policy, Reader source) throws ConfigException {
        // policy must be set before updateLogFilters runs, since that method uses it for bean
        // lookups and for the log directory.
        this.policy = policy;

        updateLogFilters(source);

        MyEnhancedConfigListener x=null;
        // If the initial TFN context cannot host the directory listener, the NamingException
        // leaves x null and the config change list below is used instead.
        try {
            x=new MyEnhancedConfigListener(policy.getInitialTFNContext());
        } catch (NamingException e) {
	}
	if(x==null) {
	    // this will cause update responsiveness to fall back to 
	    // whatever the config listener list is. 
	    policy.getServerConfig().addConfigChangeListener(new ConfigUpdateListener());
	}
	m_Listener = x;
    }

    /**
     * A read failure is thrown as JServerError before any registration is changed.
     */
    private void updateLogFilters(Reader source) {
	FilterMapping newMappings = new FilterMapping();
	LineNumberReader reader = new LineNumberReader(source);
	while (true) {
	    String curLine;
	    try {
		curLine = reader.readLine();
	    } catch (IOException e) {
		throw new JServerError(e, true, true);
	    }

	    if (curLine == null) {
		break;
	    }

	    // Only a truly empty line is skipped; a line of spaces has no ':' and is queued as a
	    // filter error.
	    if (curLine.equals("")) {
		continue;
	    }

	    // Splits at the first ':', so the destination may itself contain colons. For
	    // "Server/Error: main.jsl" the category is "server/error" and the destination is
	    // "main.jsl".
	    int colPos = curLine.indexOf(':');
	    if (colPos < 0) {
		// need to report error here
		errors.addElement(LoggingLogPolicy.POLICY.filterErrorMessage(new
		    IOException("Missing ':' at line " + reader.getLineNumber()), curLine));
		continue;
	    }
	    String listDesc = curLine.substring(0, colPos).trim().toLowerCase();
	    String listFile = curLine.substring(colPos+1).trim();


	    LogListener sink =
		(LogListener)listenerPool.get(listFile);
	    // Only a destination not yet pooled is resolved. A "..." path is a bean looked up in the
	    // TFN context, a path starting with the file separator is an absolute file, and anything
	    // else is a file in the policy's log directory.
	    if (sink == null) {

		if (listFile.startsWith("...")) {
		    try {
			sink = (LogListener)policy.getInitialTFNContext().lookup(listFile);
		    } catch (NamingException e) {
			errors.addElement(LoggingLogPolicy.POLICY.beanLookupErrorMessage(e, listDesc,
									      listFile));
			// A failed destination skips only its own line; the other filters still load.
			continue;
		    } catch (ConfigException e) {
			// Unlike a lookup failure, a ConfigException aborts the whole reload.
			throw new JServerError(e, true, true);
		    }
		} else if (listFile.startsWith(File.separator)) {
		    try {
			sink = makeFileSink(new File(listFile));
		    } catch (IOException e) {
			errors.addElement(LoggingLogPolicy.POLICY.fileCreationErrorMessage(e, listDesc,
										     listFile));
			continue;
		    }
		} else {
		    try {
			sink = makeFileSink(new File(policy.getLogDirectory(), listFile));
		    } catch (IOException e) {
			errors.addElement(LoggingLogPolicy.POLICY.fileCreationErrorMessage(e, listDesc,
										     listFile));
			continue;
		    }
		}
		// Pooled before use, so a later line naming the same destination reuses this sink.
		listenerPool.put(listFile, sink);
	    }
	    newMappings.addMapping(listDesc, sink);
	}

	// now do mapping setup
	addListeners(mappings.diff(newMappings));
	// The call above adds the pairs that only the new filters have, and this one removes the pairs
	// that only the old filters had. For old {*error:A} and new {*error:A, server/x:B}, only
	// server/x:B is added and nothing is removed, so unchanged listeners stay registered.
	removeListeners(newMappings.diff(mappings));
	mappings = newMappings;
	// Runs after mappings is replaced, so sinks used only by the old filters leave the pool.
	cleanListnerPool();
	if(errors.size()!=0) {
	    logErrors();
	}
    }

    /**
     * A pooled listener stays as long as any category still maps to it, compared with equals.
     */
    private void cleanListnerPool() {
        // the pool is keyed by destination, so drop the entries whose listener is unused
        for (Enumeration e = listenerPool.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            LogListener l = (LogListener)listenerPool.get(key);
            if (!mappings.containsListener(l)) {
                listenerPool.remove(key);
            }
        }
    }

    /**
     * Logs each queued message under server/logging/error. When the event's test() is false,
     * console and syslog sinks are first attached to that category so the message has a
     * destination.
     */
    private void logErrors() {
	Enumeration e;
	for(e = errors.elements(); e.hasMoreElements(); ) {
	    LogMessage err = (LogMessage)e.nextElement();
	    LogEvent lEvent=
		LoggingLogPolicy.POLICY.getLogEvent("error");
	    if(lEvent.test()) 
		 lEvent.log(err);
            else {
		createConsoleSink();
		createSyslogSink();
		lEvent.log(err);
	    }
	}
	// Cleared so the next reload does not report these errors again.
	errors.removeAllElements();
    }

    /**
     * Uses the pooled sink if there is one, otherwise the configured bean, otherwise a new
     * ConsoleSink. The result is pooled under the bean path.
     */
    private void createConsoleSink() {
        // create sink
	LogListener sink;

	// if the bean is active then use it.
	if(listenerPool.containsKey(consoleSinkLocation)) {
	  sink=(LogListener)listenerPool.get(consoleSinkLocation);
	} else {
	  // otherwise grab it if we can
	  try {
            sink = (LogListener)policy.getInitialTFNContext().lookup(consoleSinkLocation);
	  } catch (NamingException e) {
	      sink = new ConsoleSink();
	  } catch (ConfigException e) {
	      throw new JServerError(e, true, true);
	  }

	  // finally, add the new listener to the pool.
	  listenerPool.put(consoleSinkLocation, sink);
	}

	// log to the console sink by category "server/logging/error"
	String consoleErrorFilter = LoggingLogPolicy.CATEGORY+"/error";
	// The sink is recorded in mappings as well as registered. The next reload therefore
	// unregisters it and drops it from the pool unless the new filters map it to the same
	// category.
	mappings.addMapping(consoleErrorFilter, sink);
	LogEventManager.addLogListener(consoleErrorFilter, sink);
    }

    /**
     * Resolves the sink in the same order as createConsoleSink.
     */
    private void createSyslogSink() {
	// about the same conditions as the ConsoleSink apply here.

	LogListener sink;

	if(listenerPool.containsKey(syslogSinkLocation)) {
	    sink=(LogListener)listenerPool.get(syslogSinkLocation);
	} else {
	    try {
		sink = (LogListener)policy.getInitialTFNContext().lookup(syslogSinkLocation);
	    } catch (NamingException e) {
		sink = new SyslogSink();
	    } catch (ConfigException e) {
		throw new JServerError(e, true, true);
	    }
	    listenerPool.put(syslogSinkLocation, sink);
	}

	// log to the syslog sink by category "server/logging/error"
	String consoleErrorFilter = LoggingLogPolicy.CATEGORY+"/error";
	// The sink is only registered here and mappings is not updated, so reload diffs never see this
	// registration. The next cleanListnerPool drops its pool entry unless a filter maps it.
	LogEventManager.addLogListener(consoleErrorFilter, sink);
    }

    /**
     *
     * Adds a file Listener to the set used for the given
     *   filter category.
     */
    public LogListener addListener(String path, String filter) throws IOException {
        // The path is used as given, not resolved against the log directory, and the sink stays
        // out of listenerPool and mappings. Filter reloads never unregister it, so the caller
        // removes it with removeListener.
        LogListener ll = makeFileSink(new File(path));
        LogEventManager.addLogListener(filter, ll);
        return ll;
    }

    public void removeListener(String filter, LogListener ll) {
        LogEventManager.removeLogListener(filter, ll);
    }
    
    private void addListeners(FilterMapping mappings) {
        Enumeration categories = mappings.getCategories();
        while (categories.hasMoreElements()) {
            String category = (String)categories.nextElement();
            for (Enumeration e = mappings.getCategoryListeners(category); e.hasMoreElements();) {
                LogEventManager.addLogListener(category, (LogListener)e.nextElement());
            }
        }
    }

    private void removeListeners(FilterMapping mappings) {
        Enumeration categories = mappings.getCategories();
        while (categories.hasMoreElements()) {
            String category = (String)categories.nextElement();
            for (Enumeration e = mappings.getCategoryListeners(category); e.hasMoreElements();) {
                LogEventManager.removeLogListener(category, (LogListener)e.nextElement());
            }
        }
    }

    /**
     * The suffix picks the sink type: "server.jsl" gets a JServerFileSinkImpl, while "access.log"
     * gets an ArchivableFileSinkImpl.
     */
    FileSink makeFileSink(File file) throws IOException {
        return (file.getName().endsWith(JSERVER_LOG_FILE_SUFFIX))
            ? (FileSink)new JServerFileSinkImpl(file)
            : (FileSink)new ArchivableFileSinkImpl(file);
    }

    /**
     * Returns the sinks of the current filters plus any console or syslog sink that logErrors
     * pooled and that has not yet been pruned.
     */
    public Enumeration getLogListeners() {
        return listenerPool.elements();
    }

    //-------------------------------------------------------------------
    // INNER CLASSES
    //-------------------------------------------------------------------

    private class ConfigUpdateListener implements ConfigChangeListener {
        /**
         * Reloads on every config change, not only on filter changes. An IOException from
         * FilterReader leaves the current mappings in place.
         */
        public void configChanged(ConfigChangeEvent e) {
            try {
                updateLogFilters(new FilterReader(policy));
            } catch (IOException ex) {
	    }
        }
    }
        
    //------------------------------------------------------------

    private static class FilterMapping {
	/**
	 * Maps each category to a Vector of listeners; addMapping(String, LogListener) keeps each
	 * Vector free of duplicates.
	 */
	Hashtable mappings = new Hashtable(2);

	public int size() {
	    return mappings.size();
	}

        public void addMapping(String filter, LogListener k) {
            if (mappings.containsKey(filter)) {
                Vector v = (Vector)mappings.get(filter);
                if (!v.contains(k)) {
                    v.addElement(k);
                }
            } else {
                Vector v = new Vector(2);
                v.addElement(k);
                mappings.put(filter, v);
            }
        }

        /**
         * Replaces any existing Vector with a copy of the listeners, without the duplicate check.
         * diff calls it only for categories the result does not yet have.
         */
        public void addMapping(String filter, Enumeration listeners) {
            Vector v = new Vector(2);
            while (listeners.hasMoreElements()) {
                v.addElement(listeners.nextElement());
            }
            mappings.put(filter, v);
        }

	public boolean containsListener(LogListener li) {
	    for (Enumeration e = mappings.elements(); e.hasMoreElements();) {
		Vector categoryL = (Vector)e.nextElement();
		if (categoryL.contains(li)) {
		    return true;
		}
	    }
	    return false;
	}

	public Enumeration getCategories() {
	    return mappings.keys();
	}

	/**
	 * The category must be a key, because an unknown one has no Vector; callers pass keys taken
	 * from getCategories.
	 */
	public Enumeration getCategoryListeners(String category) {
	    return ((Vector)mappings.get(category)).elements();
	}


	/**
	 * Returns the category/listener pairs in other that this mapping lacks, compared with equals.
	 * A category this mapping lacks contributes all of its listeners.
	 */
	public FilterMapping diff(FilterMapping other) {
	    FilterMapping result = new FilterMapping();
	    Enumeration categories = other.getCategories();
	    while (categories.hasMoreElements()) {
		String category = (String)categories.nextElement();
		if (mappings.containsKey(category)) {
		    Vector myCat = (Vector)mappings.get(category);
		    for (Enumeration elems = other.getCategoryListeners(category); elems.hasMoreElements();) {
			LogListener elem = (LogListener)elems.nextElement();
			if (!myCat.contains(elem)) {
			    result.addMapping(category, elem);
			}
		    }
		} else {
		    result.addMapping(category, other.getCategoryListeners(category));
		}
	    }
	    return result;
	}
    }

    class MyEnhancedConfigListener extends EnhancedConfigListener {
	private static final String FILTER = "lorranix-config-server-logfilter";

	public MyEnhancedConfigListener(DirContext ctx) throws NamingException {
	    super(ctx);
	}

	/**
	 * Reloads only when the filter attribute itself changed; an IOException from FilterReader
	 * leaves the current mappings in place.
	 */
	public void objectChanged(NamingEvent e)  {
	    try {
		if(hasAttributeChanged(e, FILTER)) {
		  updateLogFilters(new FilterReader(policy));
		}
	    } catch(IOException ie) {
	    }
        }

        /**
         * An LDAP-style filter matching entries that have the filter attribute with any value.
         */
        protected String getListenSpec() {
	    return "("+FILTER+"=*)";
	}                
    }
}
// end of LogManager.java
