package com.jalnotor.tta.common.jndi.provider.applaunch.asp;

import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;

import javax.naming.NamingException;

/**
 * LaunchGroupBuilder modifies the list of defined launch hosts to launch on for an ILaunchObject.
 * Nothing can be guaranteed about the order of launch hosts from a LDAP NamingEnumeration.
 */
public interface LaunchGroupBuilder
{
   /**
    * @return true if builder supplies all hosts needed to launch application
    * @throws NamingException
    */
   public boolean isLaunchGroupComplete() throws NamingException;

   /**
    * Add or remove hosts from the launch group
    * @param currentLaunchGroup existing launch hosts
    * @return new modified or unmodified launch group
    * @throws NamingException 
    */
   public LaunchGroup createLaunchGroup(LaunchGroup currentLaunchGroup) throws NamingException;
}
