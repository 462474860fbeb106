package com.jalnotor.tta.server.webtop.classic;

import javax.naming.event.NamespaceChangeListener;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

/**
 * This is the event listener that is used by the Pool object when it is
 * asked to monitor for changes in the ENS namespace.  There is no actual
 * means of determining whether the TF required changing, so any change
 * reported to this listener forces the pool cache to be cleared.
 */
class PoolEnsListener implements NamespaceChangeListener, ObjectChangeListener {
	Pool pool;

	/**
	 * When this is constructed it needs to be told which pool object it
	 * listens for changes for so that the pool cache can be cleared.
	 */
	public PoolEnsListener(Pool pool) {
		this.pool = pool;
	}

	/** the event source reported an error */
	public void namingExceptionThrown(NamingExceptionEvent nee) {
		// An error may have left changes unreported, so the cache is dropped and the listener
		// registered again to keep receiving events.
		pool.poolTable.clear();

		// Register this listener with the pool again.
		pool.addEnsListener(this);
	}

	/** something has been added */
	public void objectAdded(NamingEvent ne) {
		// Any namespace change clears every cached entry, not just the one named by the event.
		pool.poolTable.clear();
	}

	/** something has been removed */
	public void objectRemoved(NamingEvent ne) {
		pool.poolTable.clear();
	}

	/** something has been renamed */
	public void objectRenamed(NamingEvent ne) {
		pool.poolTable.clear();
	}

	/** something has changed */
	public void objectChanged(NamingEvent ne) {
		pool.poolTable.clear();
	}
}
