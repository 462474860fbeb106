package com.sun.directoryservices.management;

/**
 * Minimal interface for a diagnostics mbean.  The methods are intended
 * to allow a direct mapping from a management system to a service, i.e. JMX.  There are
 * no static factory methods to allow this to change in the future.  If there is
 * a need to talk to a cache directly use the public constructors rather than
 * creating an interface with static factory methods.  This will allow changes to the implementation
 * in the future without client changes.
 */
public interface DiagnosticsMBean
{
   /**
    * Turns debug logging on through the management system.
    */
   public void enableDebugLogging();

   /**
    * Turns debug logging back off.
    */
   public void disableDebugLogging();
}
