package com.jalnotor.tta.common.config;

import com.jalnotor.tta.server.replication.IArrayAuthority;

import java.io.Serializable;

/**
 * Any object that wants its server status printed should implement this
 * interface.
 */
public interface IPrintResult extends Serializable {

   /**
    * Implementations are Serializable, so the authority and status objects they return must also
    * be serializable for the result to cross a process boundary.
    */
   public IArrayAuthority getArrayAuthority();

   /**
    * The status is returned as Object, and getPrintResultType tells callers how to interpret it.
    */
   public Object getServerStatus();

   /**
    * Callers use this string to pick a way of printing the status before they cast the object from
    * getServerStatus.
    */
   public String getPrintResultType();
  
}
