package com.sun.directoryservices.management;

/**
 * Minimal interface for a cache.  The methods are intended
 * to allow a direct mapping from a management system to a cache, 
 * i.e. JMX.  There are no static factory methods to allow this 
 * to change in the future.  If there is a need to talk to a cache directly
 * use the public constructors rather than creating an interface with
 * static factory methods.  This will allow changes to the implementation 
 * in the future without client changes.
 */
public interface CacheMBean
{
   /**
    * Reports whether the cache is under management control.
    */
   boolean isManaged();

   /**
    * Current number of cached entries.
    */
   int getSize();

   /**
    * Removes every entry from the cache.
    */
   void flush();

}
