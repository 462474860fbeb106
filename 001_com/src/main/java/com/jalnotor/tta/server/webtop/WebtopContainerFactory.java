/*
 * Builds the top container from a directory context, its name and environment.
 */
package com.jalnotor.tta.server.webtop;

import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.directory.DirContext;

public interface WebtopContainerFactory {
    public WebtopContainer getInitialContainer(DirContext ens_context, Name context_name, Hashtable webtop_env) throws Exception;
}
