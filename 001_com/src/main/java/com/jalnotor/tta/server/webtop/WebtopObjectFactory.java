/*
 * Builds a webtop object for a directory entry within a parent container; WebtopManager tries the
 * listed factories in turn and uses the first non-null result.
 */
package com.jalnotor.tta.server.webtop;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public interface WebtopObjectFactory {
    public WebtopObject getWebtopObject(WebtopContainer wc, DirContext ctx, 
                                        Name context_name,
                                        Attributes att_set, 
                                        Name bind_name,
                                        Hashtable webtop_env) throws Exception;
}
