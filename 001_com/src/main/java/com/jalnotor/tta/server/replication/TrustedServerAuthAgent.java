/*
 * Authenticates a peer server as one name, .../_dns followed by the peer name, with no roles. Each
 * check answers from these fields when getResource returns null for the environment, and otherwise
 * defers to the permissive superclass.
 */
package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.common.jndi.auth.PermissiveServerAuthAgent;

import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;

class TrustedServerAuthAgent extends PermissiveServerAuthAgent
{
  private static final long serialVersionUID = -4493836111851180347L;
  String names[];
  String roles[];
  String hostname;
  
  public TrustedServerAuthAgent(Context dnsCtx, String peername) throws NamingException
  {
    super(dnsCtx);

    // For peer hostA this gives .../_dns/hostA.
    Name n = new CompositeName(".../_dns").add(peername);

    names= new String[]{n.toString()};
    roles= new String[0];
    hostname= peername;
  }

  public String getHostname()
  {
    return hostname;
  }
  
  /**
   * Equality and hash are based on the single DNS name; both ignore case, so names differing
   * only in case compare equal and hash alike.
   */
  public boolean equals(Object agent)
  {
    if(!(agent instanceof TrustedServerAuthAgent))
      return false;

    TrustedServerAuthAgent authagent= (TrustedServerAuthAgent)agent;

    return  agent == this || this.names[0].equalsIgnoreCase(authagent.names[0]);
  }

  public int hashCode()
  {
    int h= 0;
    // Each character is folded through upper and then lower case, the folding equalsIgnoreCase
    // applies, so names equal under equals hash alike.
    for(int i= 0; i < names[0].length(); i++)
      h= 31 * h + Character.toLowerCase(Character.toUpperCase(names[0].charAt(i)));
    return h;
  }
  
  public String[] getNames(Hashtable environment) throws NamingException
  {
    // Without a resource, the fixed DNS name is returned in place of the superclass answer.
    if(getResource(environment) == null)
      return names;
    else
      return super.getNames(environment);
  }
    
  public String[] getRoles(Hashtable environment) throws NamingException
  {
    return roles;
  }
  
  public boolean representsName(Hashtable environment, String unm) throws NamingException
  {
    if(getResource(environment) == null)
      return (names[0].equalsIgnoreCase(unm));
    else
      return super.representsName(environment, unm);
  }
  
  public boolean performsRole(Hashtable environment, String rl) throws NamingException
  {
    if(getResource(environment) != null)
      return super.performsRole(environment, rl);

    // With the empty role list set by the constructor, no role matches and the result is false.
    boolean performs= false;
    
    for(int i= 0; i < roles.length; i++)
      if(roles[i].equalsIgnoreCase(rl))
        return true;

    return performs;
  }

  public boolean performsRole(Hashtable environment, String uname, String rl) throws NamingException
  {
    if(getResource(environment) != null)
      return super.performsRole(environment, uname, rl);

    // Both must hold: uname must be this agent's name, and rl must be one of its roles.
    return representsName(environment, uname) && performsRole(environment, rl);
  }
}
