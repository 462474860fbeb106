/*
 * A named webtop item reached from its parent container and backed by a directory entry whose
 * name, context and attributes it exposes and can reload.
 */
package com.jalnotor.tta.server.webtop;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

public interface WebtopObject {
    public WebtopContainer getParent();
    public String getName();
    public String[] getSources();
    public String displayName();
    public Name getJNDIName();
    public DirContext getJNDIContext();
    public Attributes getJNDIAttributes() throws NamingException;
    public void refresh() throws NamingException;
}
