package com.jalnotor.jndi.url.prop;

import com.jalnotor.cid.common.SearchAndReplacer;
import com.jalnotor.jndi.provider.properties.PropertyFileContextFactory;
import com.jalnotor.jndi.url.URLDirContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class propURLContextFactory implements ObjectFactory {

    public Object getObjectInstance(Object obj,
				    Name name,
				    Context context,
				    Hashtable hashTable) throws Exception {
        Object result = null;

        if (obj == null && name == null && context == null && hashTable != null) {
	    // Cloning keeps the rewrite out of the caller's table; Hashtable.clone is shallow, so the
	    // values themselves are shared.
	    Hashtable fileHashTable = (Hashtable)hashTable.clone();
	    String providerURL = (String)fileHashTable.get(Context.PROVIDER_URL);

	    if (providerURL != null) {
		// With no provider URL in the environment, the clone is passed on unchanged.
		providerURL = SearchAndReplacer.replaceOne(providerURL, "prop://", "file://");
		fileHashTable.put(Context.PROVIDER_URL, providerURL);
	    }

	    result = new URLDirContext(fileHashTable,
				       PropertyFileContextFactory.class.getName());
        }

        return result;
    }
}
