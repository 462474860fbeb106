package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class TokencacheSynchroniser extends FileArchiveSynchroniser
{
  public TokencacheSynchroniser(String sourcedns, String targetdns, Hashtable env) throws NamingException
  {
    super
    (
      sourcedns,
      targetdns,
      ServerPolicy.getServerPolicy().getTFNRemoteServiceRoot(sourcedns, "tokencache"),
      ServerPolicy.getServerPolicy().getTFNRemoteServiceRoot(targetdns, "tokencache"),
      "tokencache",
      FileArchiveReplicator.setEncryptionProperties(env)
    );
  }

  public void synchroniseToTargetData()
  {
    // The target-only flag is cleared again after the run, but an exception from run() would leave
    // it set.
    setUseTargetOnly(true);
    run();
    setUseTargetOnly(false);
  }

  /**
   * Copies every source file to the target, then unbinds target files whose names are not in the
   * source. Individual unbind failures are ignored, and a search failure aborts the whole pass
   * and is thrown to the caller.
   */
  public synchronized void synchronise(boolean phased) throws NamingException
  {
    DirContext sourceCtx;
    DirContext targetCtx;
    Context ctx = getIntialDirContext();

    sourceCtx = (DirContext)ctx.lookup(sourceName);
    targetCtx = (DirContext)ctx.lookup(targetName);

    // In order to tear down the local files that are out of sync with the
    // source, we have to search the target and compare it against the search
    // results from the source.

    SearchControls sctls = new SearchControls
    (
      SearchControls.ONELEVEL_SCOPE,  // scope
      0,                            // timelimit
      0,                            // count limit
      new String[] { AttributeNames.LCOBJECTCLASS },  // retobattrs
      false,                        // return object
      true                          // return attributes
    );

    try
    {
      NamingEnumeration sources = sourceCtx.search("","(objectclass=file)",sctls);
      NamingEnumeration targets = targetCtx.search("","(objectclass=file)",sctls);
      Vector entries = new Vector();
      Vector xes = new Vector();

      SearchResult sr;

      while (sources.hasMore())
      {
        sr = (SearchResult)sources.next();

        entries.addElement(sr);
      }

      while (targets.hasMore())
      {
        sr = (SearchResult)targets.next();
        boolean released = false;

        // A linear scan per target entry, so the comparison costs sources times targets.
        for (int i=entries.size()-1; i>=0; i--)
          if (((SearchResult)entries.elementAt(i)).getName().equals(sr.getName()))
          {
            released = true;
            break;
          }

        if (!released)
          xes.addElement(sr.getName());
      }

      replicate(entries.elements(), sourceCtx, targetCtx);

      Enumeration xenum = xes.elements();

      while (xenum.hasMoreElements())
      {
        try { targetCtx.unbind((String)xenum.nextElement()); }
        catch (Exception e) {}
      }
    }
    catch (NamingException ne)
    {
      throw ne;
    }
  }
}
