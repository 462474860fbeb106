/*
 * Declares a serializable status contract: an array authority, an untyped server status with a
 * type label, and per-protocol session counts and type tables, which may throw NamingException.
 */
package com.jalnotor.tta.common.config;

import com.jalnotor.tta.server.replication.IArrayAuthority;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Any object that reports its server status should implement this
 * interface.
 */
public interface IStatusResult extends Serializable {

   public IArrayAuthority getArrayAuthority();

   public Object getServerStatus();

   public String getStatusResultType();

   public int getSessionsCount(String protocol) throws NamingException;

   public Hashtable getSessionsTypes(String protocol) throws NamingException;
}
