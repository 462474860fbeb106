/*
 * Unbinds cached passcache entries for the owner fqName once that owner has no webtop session. run
 * returns early if the directory context is missing or a session owned by fqName is found, then
 * lists the entries under the owner's passcache name and unbinds each that qualifies.
 * PasscacheLifecycleHandler.determineScope decides whether entries are examined at all, and
 * removeSessionOnlyCredentials, set before run, decides whether entries that are not session
 * scoped are kept. Directory errors are logged, not thrown.
 */
package com.oracle.sgd.server.passcache;

import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.provider.passcache.PasscacheLogPolicy;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class PasscacheRemove implements Runnable
{
  /**
   * {0} is filled from the search arguments, so the owner is passed separately for the directory
   * provider to encode rather than spliced into the filter text.
   */
  private static final String SESSION_FILTER =
                   "(&(objectClass=scottawebtopsession)(scottasessionowner={0}))";
  
  DirContext ctx;
  String fqName;
  IServerPolicy serverPolicy;
  /**
   * With the default true, every entry except type 3 is unbound; false also keeps entries that are
   * not session scoped when the passcache scope is not 1.
   */
  boolean removeSessionOnlyCredentials = true;
  
  public PasscacheRemove(String fqName)
  {
    this.serverPolicy = ServerPolicy.getServerPolicy();
    this.fqName = fqName;
    try
    {
      // If the lookup fails the error is logged and ctx stays null, which makes run do nothing.
      this.ctx = this.serverPolicy.getInitialTFNContext();
    }
    catch(NamingException | ConfigException e)
    {
      PasscacheLogPolicy.POLICY.logPasscacheException(e);
    }
  }
  
  public PasscacheRemove(DirContext ctx, String fqName,
                         IServerPolicy serverPolicy)
  {
    // A null ctx here also makes run return at once.
    this.ctx = ctx;
    this.fqName = fqName;
    this.serverPolicy = serverPolicy;
  }
  
  @Override
  public void run()
  {
    try
    {
      // The initial context lookup failed and was already logged.
      if (this.ctx == null)
      {
        return;
      }
      
      // A failed session search is logged and counts as no session, so removal goes ahead.
      if (userHasWebtopSession(this.fqName))
      {
        return;
      }
      
      // The owner's passcache is this service name with fqName appended as a final component.
      Name passcacheName = new CompositeName(".../_service/sco/tta/passcache");
      passcacheName.add(fqName);
      int scope = PasscacheLifecycleHandler.determineScope(this.ctx,
              this.fqName, this.serverPolicy);
      boolean sessionPasscache = scope == 1;
      
      // Null matching attributes list every object directly under passcacheName.
      NamingEnumeration<SearchResult> searchResults =
              this.ctx.search(passcacheName, null);
      
      try
      {
      while (searchResults.hasMore())
      {
        SearchResult sr = searchResults.next();
        switch(scope)
        {
          // Scope 0 skips every entry, so nothing is unbound, though the results are still read to
          // the end.
          case 0:
            continue;
          default:
          {
            Attributes attrs = sr.getAttributes();
            int type = getAttrValueAsInt("scottapasscachetype", attrs);
            int credentialScope =
                    getAttrValueAsInt("scottapasscachescope", attrs);
            
            // Entries with an unreadable type or scope are treated as
            // session scoped
            if (type == -1 || credentialScope == -1)
            {
              PasscacheLogPolicy.POLICY.invalidPasscacheEntryTypeScope(
                      passcacheName, sr.getName(),
                      attrs.get("scottapasscachetype"),
                      attrs.get("scottapasscachescope"));
              
              type = -1;
              credentialScope = 1;
            }
            
            boolean isSessionCredential = type == 3;
            boolean isSessionScoped = credentialScope == 1;
                    
            // Example with removeSessionOnlyCredentials false, passcache scope 2, entry type 1 and
            // entry scope 0: not a session credential, but the second clause holds, so the entry
            // is kept; with the default true it would be unbound.
            if(isSessionCredential || 
               (!removeSessionOnlyCredentials && 
                      !isSessionScoped && !sessionPasscache))
            {
              continue;
            }
            
            // Cloned so passcacheName stays unchanged for the following entries.
            Name entryName = (Name) passcacheName.clone();
            String name = sr.getName();
            // Strip the surrounding quotes from quoted entry names
            if(name.startsWith("\""))
            {
              name = name.substring(1, name.length()-1);
            }
            entryName.add(name);
            this.ctx.unbind(entryName);
            // This break leaves only the switch, so the loop goes on and every qualifying entry is
            // unbound.
            break;
          }
        }
      }
      }
      finally
      {
        // Closing in finally releases the enumeration even when unbind throws.
        searchResults.close();
      }
    }
    catch (NamingException e)
    {
      PasscacheLogPolicy.POLICY.logPasscacheException(e);
    }
  }

  public void setRemoveSessionOnlyCredentials(
          boolean removeSessionOnlyCredentials)
  {
    this.removeSessionOnlyCredentials = removeSessionOnlyCredentials;
  }
  
  /**
   * Returns -1 for null arguments, a missing attribute, a null value or text that isn't an
   * integer, logging only the last; a stored -1 looks the same as these.
   */
  private static int getAttrValueAsInt(String attrName, Attributes attrs)
          throws NamingException
  {
    if (attrName == null || attrs == null)
    {
    	return -1;
    }
    
    Attribute attr = attrs.get(attrName);
    if (attr == null)
    {
    	return -1;
    }
    
    Object val = attr.get();
    if (val == null)
    {
    	return -1;
    }
    
    String strval = val.toString();
    try
    {
      return Integer.valueOf(strval);
    }
    catch(NumberFormatException e)
    {
      PasscacheLogPolicy.POLICY.invalidAttributeValue(attrName, strval);
    }

    return -1;
  }
  
  private boolean userHasWebtopSession(String owner)
  {
    try
    {
      Name searchRoot = 
              this.serverPolicy.getTFNGlobalServiceRoot("views");

      // Subtree search with no count or time limit; only whether any match exists matters.
      SearchControls ctls = new SearchControls(
              SearchControls.SUBTREE_SCOPE, 0, 0, null, false, false);
      Object[] args = {owner};

      // Uses a fresh context from the policy, not this.ctx.
      NamingEnumeration<SearchResult> results = 
          this.serverPolicy.getInitialTFNContext().
              search(searchRoot, SESSION_FILTER, args, ctls);

      try
      {
        return results.hasMore();
      }
      finally
      {
        results.close();
      }
    }
    catch(NamingException | ConfigException e)
    {
      PasscacheLogPolicy.POLICY.logSessionSearchFailed(e);
    }

    // Reached only after a logged failure.
    return false;
  }
}
