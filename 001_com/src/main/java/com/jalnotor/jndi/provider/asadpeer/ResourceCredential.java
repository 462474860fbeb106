package com.jalnotor.jndi.provider.asadpeer;

/**
 * ResourceCredential defined as a resource, user name, password tuple.
 * Two credentials are equal when all three elements are equal; the
 * hash code is based on the password only.
 */

class ResourceCredential {
    String resource;
    String name;
    Object password;
    
    public ResourceCredential (String rsrc, String n, Object p) {
	resource = rsrc; name = n; password = p;
    }

    /**
     * Throws NullPointerException if any field of the argument is null.
     */
    public boolean equals(Object o) {
	return (o instanceof ResourceCredential)
	    && ((ResourceCredential)o).resource.equals(resource)
		&& ((ResourceCredential)o).name.equals(name)
		&& ((ResourceCredential)o).password.equals(password);
    }
    
    /**
     * Uses only the password, so it stays consistent with equals: equal credentials always have
     * equal hash codes.
     */
    public int hashCode() {
	return password.hashCode();
    }
}
