/*
 * Runs the flush action for the method named in the script's second argument and maps the returned
 * directory context's attributes to a Tcl result. Values of a non-empty "populated" attribute
 * become a Tcl list. Otherwise the presence of "refresh" or "flush" picks a status word. Several
 * failure kinds only set a status string and return normally, while others raise TclException.
 */
package com.jalnotor.tta.admin.jacl;

import com.jalnotor.tta.admin.common.actions.ActionMap;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;

import javax.naming.CommunicationException;
import javax.naming.ConfigurationException;
import javax.naming.NamingEnumeration;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import tcl.lang.Interp;
import tcl.lang.TclException;
import tcl.lang.TclList;
import tcl.lang.TclObject;
import tcl.lang.TclString;

public class FlushCmd extends BaseCmd {

  public static final String FAILED = "failedflush";
  public static final String TIMEDOUT = "timedout";
  public static final String SERVERNOTRUNNING = "servernotrunning";
  public static final String REFRESHED = "refreshed";
  public static final String FLUSHED = "flushed";

  @Override
  public void cmdProc (Interp interp, TclObject[] argv) throws TclException {
		
    for (int i=0; i < argv.length; i++) {
    }
		
    // argv[1] holds options for setupArgs and argv[2] the method value, so exactly three words are
    // required.
    if(argv.length != 3) {
      interp.setResult ("wrongnumberargserror");
      throw new TclException(1);
    }
		
    setupArgs (interp, argv[1]);
    // The action receives a key/value pair: the METHOD key followed by the script's method string.
    Object[] args = new Object[2];
    args[0] = "com.jalnotor.tta.admin.METHOD";
    args[1] = argv[2].toString();
		
    ActionMap map = getActionCache().getMapForObjectType("");
    // A missing map sets FAILED but returns normally, so the script sees a string rather than an
    // error.
    if (map == null) {	
      interp.setResult(FAILED);
      return;
    }
		
    try {
      DirContext result = 
        (DirContext)map.doAction(BaseActionMap.FLUSH, args);
      // A null context or null attributes returns without setting any result.
      if (result == null) {
        return;
      }
      Attributes atts = 
        result.getAttributes("");
      if (atts == null) {		
        return;
      }
      Attribute populatedAtt = atts.get("populated");
      // "refresh" is checked before "flush", so a context carrying both reports REFRESHED. With
      // neither present, the result is left unset.
      if (populatedAtt == null || populatedAtt.size() <= 0){
        if(atts.get("refresh")!= null) {
          interp.setResult(REFRESHED);
          return;
        }
        else if (atts.get("flush") != null) {
          interp.setResult(FLUSHED);
          return;
        }
        return;
      }
      // Each value of "populated" is cast to String and appended in enumeration order.
      TclObject res = TclList.newInstance();
      NamingEnumeration ne = populatedAtt.getAll();
      while (ne.hasMore()) {
        TclList.append(interp, res,
                       TclString.newInstance((String)ne.next()));
      }			
      interp.setResult(res);
    }
    catch (AttributeModificationException ame) {
      // Attribute-modification, configuration and permission failures raise TclException code 1.
      interp.setResult("attnotmodifiederror");
      throw new TclException(1);
    }
    catch(CommunicationException ce) {
      // Communication failure, interruption and any other exception only set a status string and
      // return without an error.
      interp.setResult(SERVERNOTRUNNING);
      return;
    }
    catch(ConfigurationException ce) {
      interp.setResult("configproblem");
      throw new TclException(1);
    }
    catch(NoPermissionException npe) {
      interp.setResult("invalidattributeserror");
      throw new TclException(1);
    }
    catch (InterruptedException ie) {
      interp.setResult(TIMEDOUT);
      return;
    }	
    catch (Exception e) {
      interp.setResult(FAILED);
      return;
    }
  }
}
