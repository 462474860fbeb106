package com.jalnotor.tta.server.security;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.server.security.cfgtools.SecurityEnumeration;
import com.jalnotor.tta.server.security.cfgtools.SecurityMethod;

/**
 * Checks whether the active account security configuration has changed and is valid.
 */
public class  ActiveSecurityHandler
{

  /**
   * Both events are fetched once per handler and checked with test() before each message is built.
   */
  private LogEvent logactiveConfigUpdateFailure = SecurityLogPolicy.POLICY.activeConfigUpdateFailureEvent();
  private LogEvent logactiveConfigUpdateBadString = SecurityLogPolicy.POLICY.activeConfigUpdateBadStringEvent();
  /**
   * Becomes true after the first call that reaches a decision without a null new value, and stays
   * true.
   */
  private boolean  initialised= false;
  
  public boolean isInitialised()
  {
     return this.initialised;
  }
  
  /**
   * Returns true only when the new string differs from the old one, ignoring case, and every
   * method in it is valid. Returns false for null input, for an unchanged string and for an
   * invalid string. A null old value always counts as a change.
   */
  public boolean checkActiveConfigValue(String account_security, String old_account_security)
  {

      if (account_security == null) 
      {
           // No point going any further ...
            if (logactiveConfigUpdateFailure.test())
            {
               logactiveConfigUpdateFailure.log(SecurityLogPolicy.POLICY.activeConfigUpdateFailureMessage());
            }
            return false;
      }
      else if (((initialised == false) && (old_account_security == null)) || !account_security.equalsIgnoreCase(old_account_security)) 
      {

            // The security attibutes have changed, so the config has indeed changed;
            // parse them and check that they are valid.
            SecurityEnumeration sec_enum= new SecurityEnumeration(account_security);
            SecurityMethod method= null;
            // Work through the enumeration and check that all services listed
            // in account_security do actually exist (isValid)
            boolean failed = false;
            // Stops at the first invalid method. An empty enumeration passes as valid.
            while (sec_enum.hasMoreElements() && !failed)
            {
              method= (SecurityMethod) sec_enum.nextElement();
              if (method.getIsValid()==false)
              {
                failed= true;
              }
            }
  
            if (failed) 
            {
              if (logactiveConfigUpdateBadString.test())
              {
                 logactiveConfigUpdateBadString.log(SecurityLogPolicy.POLICY.activeConfigUpdateBadStringMessage(account_security));
              }
              // An invalid string does not set initialised.
              return false;
            }
            else
            {
              initialised= true;
              return true;
            }          
        }
  
      // Reached only when the string is unchanged.
      initialised= true;
      return false;
      
  } 

}
