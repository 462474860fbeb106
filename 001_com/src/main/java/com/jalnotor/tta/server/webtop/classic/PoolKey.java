package com.jalnotor.tta.server.webtop.classic;

/**
 * These objects are cache keys for the pool objects in the pool.
 * The key combines the namespace and the name inside it; the hash code
 * is computed once and then cached.
 */
class PoolKey {
	Object namespace;
	Object name;
	int cachedHashCode;

	/**
	 * This is very simple - it contains the namespace object that contains
	 * the object, and the name inside that namespace for that object.  Both
	 * are held as Objects as they will not necessarily be String objects -
	 * both might be Name or CompositeName objects as well.
	 */
	PoolKey(Object namespace, Object name) {
		this.namespace = namespace;
		this.name = name;
	}

	/**
	 * Returns the namespace object this key belongs to.
	 */
	public Object getNamespace() {
		return namespace;
	}

	public int hashCode() {
		// A computed sum of zero is never remembered, so such keys recompute on each call; the
		// result still stays consistent with equals.
		if (cachedHashCode == 0)
			cachedHashCode = namespace.hashCode() + name.hashCode();

		return cachedHashCode;
	}

	public boolean equals(Object obj) {
		// Both name and namespace must be non-null, as equals and hashCode call methods on them
		// directly.
		return obj instanceof PoolKey &&
			((PoolKey)obj).name.equals(name) &&
			((PoolKey)obj).namespace.equals(namespace);
	}

	public String toString() {
		return String.valueOf(name);
	}
}
