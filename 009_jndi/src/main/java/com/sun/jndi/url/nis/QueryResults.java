package com.sun.jndi.url.nis;

/**
 * Shared by the query threads of one search for a server: holds the first
 * domain and server pair that answered, and is the lock they notify.
 */
class QueryResults {
    Object first = null;
}
