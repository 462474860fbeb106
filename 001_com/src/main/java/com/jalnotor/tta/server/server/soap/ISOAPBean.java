/*
 * Load-time callback giving a SOAP bean the server policy and directory context.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.server.config.IServerPolicy;

import javax.naming.directory.DirContext;

public interface ISOAPBean 
{
    void beenLoaded(IServerPolicy policy,DirContext dir);
}
