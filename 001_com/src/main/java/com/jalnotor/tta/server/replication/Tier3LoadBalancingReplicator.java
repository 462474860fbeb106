/*
 * Replicates the t3lbconfig subtree with attributes only and no bound object. When the inherited
 * attributes lack a dataversion, it fills one in from the event's change info. Events without
 * change info map to replication type 0.
 */
package com.jalnotor.tta.server.replication;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingEvent;

public class Tier3LoadBalancingReplicator extends ObjectReplicator
{
  public Tier3LoadBalancingReplicator(Hashtable env) throws NamingException, ReplicationException
  {
    // Subtree search with no time or count limit, returning all attributes and bound objects.
    super
    (
      new CompositeName(".../_service/sco/tta/t3lbconfig"),
      "t3lbconfig",
      "(objectclass=*)",
      new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, null, true, true),
      env
    );
  }

  public int mapReplicationType(NamingEvent evt) throws NamingException
  {
    if (evt.getChangeInfo()==null) return 0;
    else return super.mapReplicationType(evt);
  }

  public final Object mapReplicationObject(Name oldname, Name name, Object obj, Attributes origAttrs) throws NamingException
  {
    return null;
  }

  protected Attributes mapReplicationAttributes(NamingEvent evt, Context newCtx, Binding oldBinding) throws NamingException
  {
    Attributes attrs = super.mapReplicationAttributes(evt,newCtx,oldBinding);
    Object changeinfo = evt.getChangeInfo();

    // A change info of Long 42 with no dataversion gives dataversion 42; cloning first leaves the
    // inherited set untouched.
    if ((attrs==null)||((attrs.get("dataversion")==null)&&(changeinfo instanceof Number)))
    {
      attrs = attrs==null? new BasicAttributes():(Attributes)attrs.clone();
      attrs.put("dataversion", changeinfo);
    }

    return attrs;
  }
}
