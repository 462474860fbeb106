/*
 * Answers a JNDI URL context request with a URLDirContext backed by AsadContextFactory, but only
 * when obj, name and context are all null and an environment is supplied.
 */
package com.jalnotor.jndi.url.asad;

import com.jalnotor.jndi.provider.asadpeer.AsadContextFactory;
import com.jalnotor.jndi.url.URLDirContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class asadURLContextFactory implements ObjectFactory {

    public Object getObjectInstance(Object obj, Name name, Context context, Hashtable hashTable) throws Exception {

        Object result = null;

        // In every other case, including a null environment, the result stays null and no context
        // is created.
        if (obj == null && name == null && context == null && hashTable != null) {
	    result = new URLDirContext(hashTable, AsadContextFactory.class.getName());
        }

        return result;
    }
}
