/*
 * Keeps the std security method in step across three server-policy strings: installed methods,
 * desired mechanisms and active status. Each private helper reads one string, parses it into a
 * SecuritySet, adds or removes STDMETHOD only when the set needs it, and writes the string back,
 * so repeated calls change nothing further. start activates std when it is desired and installed,
 * enable requires it to be installed and then adds it to desired before active, and disable
 * removes it from both. A SecurityConfigException from parsing is logged and ends the call without
 * being rethrown.
 */
package com.jalnotor.tta.server.security;

import com.jalnotor.tta.server.common.JServerComponent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.security.cfgtools.SecurityConfigException;
import com.jalnotor.tta.server.security.cfgtools.SecurityMethod;
import com.jalnotor.tta.server.security.cfgtools.SecuritySet;
import com.jalnotor.tta.server.services.BaseService;
import com.jalnotor.tta.server.services.ServiceException;

import javax.naming.directory.DirContext;

/**
 * @brief Service class to configure std login feature
 */
public class SecurityService extends BaseService
   implements JServerComponent {

   private static final long serialVersionUID = 5579214245281695598L;
   
   /**
    * Shared singleton log policy; transient, so it is not written when the service is serialized.
    */
   private transient SecurityLogPolicy log;
   /**
    * Component name reported by getName, "stdservice" unless setName replaces it.
    */
   private String beanName;
   
   public SecurityService() {

      log = SecurityLogPolicy.POLICY;
      beanName = "stdservice";

   }

   @Override
   public void start( IServerPolicy serverPolicy, DirContext ds )
      throws ServiceException {

      String securityMechanisms = serverPolicy.getSecurityMechanisms();
      String securityInstalled = serverPolicy.getSecurityInstalled();
      String activeSecurityStatus = serverPolicy.getActiveSecurityStatus();

      // Missing policy values become empty strings, so each SecuritySet constructor is given a
      // string rather than null.
      if( activeSecurityStatus == null ) {
         activeSecurityStatus = "";
      }
      if( securityMechanisms == null ) {
         securityMechanisms = "";
      }
      if( securityInstalled == null ) {
         securityInstalled = "";
      }

      SecuritySet securityInstalledSet;
      SecuritySet securityActiveSet;
      SecuritySet securityMechanismsSet;
      // If any of the three strings fails to parse, start logs the failure and returns without
      // changing the policy.
      try {
         securityInstalledSet = new SecuritySet( securityInstalled );
         securityActiveSet = new SecuritySet( activeSecurityStatus );
         securityMechanismsSet = new SecuritySet( securityMechanisms );
      }
      catch( SecurityConfigException ex ) {
         log.securitySTDStartFailed( ex );
         return;
      }

      // only start std if it is desired, installed and not already active
      if( securityMechanismsSet.contains( SecurityMethod.STDMETHOD ) &&
          securityInstalledSet.contains( SecurityMethod.STDMETHOD ) &&
          !securityActiveSet.contains( SecurityMethod.STDMETHOD ) ) {
         // Reached only when std is both desired and installed but not yet active, so the start
         // log entry and the policy write happen once. For example, if std is desired and
         // installed but absent from active, it is added and the new active string is logged and
         // stored.
         securityActiveSet.addSecurityMethod( SecurityMethod.STDMETHOD );
         log.securitySTDStart( securityActiveSet.toString() );
         serverPolicy.setActiveSecurityStatus( securityActiveSet.toString() );
      }
   }

   private void addSecurityActive( IServerPolicy serverPolicy ) 
      throws SecurityConfigException {
      
      String activeSecurity = serverPolicy.getActiveSecurityStatus();
      SecuritySet activeSecuritySet = new SecuritySet( activeSecurity );

      // add std if the method is missing
      if( !activeSecuritySet.contains( SecurityMethod.STDMETHOD ) ) {
         activeSecuritySet.addSecurityMethod( SecurityMethod.STDMETHOD );
         serverPolicy.setActiveSecurityStatus( activeSecuritySet.toString() );
      }
   }

   private void removeSecurityActive( IServerPolicy serverPolicy ) 
      throws SecurityConfigException {
   
      String activeSecurity = serverPolicy.getActiveSecurityStatus();
      SecuritySet activeSecuritySet = new SecuritySet( activeSecurity );
   
      // remove std if present
      if( activeSecuritySet.contains( SecurityMethod.STDMETHOD ) ) {
         activeSecuritySet.removeSecurityMethod( SecurityMethod.STDMETHOD );
         serverPolicy.setActiveSecurityStatus( activeSecuritySet.toString() );
      }
   }

   private void addSecurityDesired( IServerPolicy serverPolicy ) 
      throws SecurityConfigException {
   
      String securityMechanisms = serverPolicy.getSecurityMechanisms();
      SecuritySet securityMechanismsSet = new SecuritySet( securityMechanisms );
   
      // add std if the method is missing
      if( !securityMechanismsSet.contains( SecurityMethod.STDMETHOD ) ) {
         securityMechanismsSet.addSecurityMethod( SecurityMethod.STDMETHOD );
         serverPolicy.setSecurityMechanisms( securityMechanismsSet.toString() );
      }
   }

   private void removeSecurityDesired( IServerPolicy serverPolicy ) 
      throws SecurityConfigException {
   
      String securityMechanisms = serverPolicy.getSecurityMechanisms();
      SecuritySet securityMechanismsSet = new SecuritySet( securityMechanisms );
   
      // remove std if present
      if( securityMechanismsSet.contains( SecurityMethod.STDMETHOD ) ) {
         securityMechanismsSet.removeSecurityMethod( SecurityMethod.STDMETHOD );
         serverPolicy.setSecurityMechanisms( securityMechanismsSet.toString() );
      }
   }

   private boolean stdInstalled( IServerPolicy serverPolicy ) 
      throws SecurityConfigException {
   
      String securityInstalled = serverPolicy.getSecurityInstalled();
      SecuritySet securityInstalledSet = new SecuritySet( securityInstalled );
   
      // check whether std is among the installed methods
      return securityInstalledSet.contains( SecurityMethod.STDMETHOD );
   }

   @Override
   public void enable( IServerPolicy serverPolicy, DirContext ds )
      throws ServiceException {

      try {
         // If std is not installed, enable returns before touching the desired or active strings,
         // so it never activates a method that is not installed.
         if( !stdInstalled( serverPolicy ) ) {
            log.securitySTDNotInstalled();
            return;
         }

         // Desired is written before active. If parsing the active status then fails, the desired
         // change has already been stored.
         addSecurityDesired( serverPolicy );
         addSecurityActive( serverPolicy );
      }
      catch( SecurityConfigException ex ) {
         log.securitySTDEnableFailed( ex );
         return;
      }

      // Logged only when std is installed and both additions completed without a parse error.
      log.securitySTDEnable();
   }

   @Override
   public void disable()
      throws ServiceException {
      // disable takes no arguments, so it works on the global server policy rather than one passed
      // in.
      IServerPolicy serverPolicy = ServerPolicy.getServerPolicy();

      try {
         // As in enable, desired is changed first, so a failure parsing the active status leaves
         // std removed from desired but still active.
         removeSecurityDesired( serverPolicy );
         removeSecurityActive( serverPolicy );
      }
      catch( SecurityConfigException ex ) {
         log.securitySTDDisableFailed( ex );
         return;
      }
      log.securitySTDDisabled();
   }

   // JServerComponent abstract methods

   @Override
   public String getName() {
      return beanName;
   }

   @Override
   public void setName( String name ) {
      // Replaces the default name for all later getName calls.
      this.beanName = name;
   }
}
