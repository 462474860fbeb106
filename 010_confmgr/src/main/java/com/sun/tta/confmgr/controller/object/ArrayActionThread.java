/*
 * Runs one array subcommand for a host through the admin web service on its own thread and turns
 * the command's text output into message keys on ConfigManagerBean. The constructor takes the
 * session's authentication id from the FacesContext while the request is still active, so run
 * needs no request state. run first checks the output for failure markers common to all
 * subcommands, then handles join, detach and make_primary; only when none of these checks returns
 * does it poll getStatus until the reported host modes equal mPostState. Any exception sets the
 * error label to the message the caller passed in.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.navigation.SgdServersBean;
import com.sun.tta.confmgr.model.Authentication;
import com.lorranix.tta.webservices.IServiceLocator;
import com.lorranix.tta.webservices.ILorranixAdmin;
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.PreOrderEnumeration;

import java.rmi.RemoteException;
import java.util.TreeMap;
import java.util.Vector;

import javax.faces.context.FacesContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs an "array" admin subcommand off the request thread and reports its outcome through error
 * and warning keys on ConfigManagerBean. For other commands it then polls until the array status
 * equals the expected state, for a minute at most.
 */
public class ArrayActionThread extends Thread {
    private static Log log = LogFactory.getLog(SgdServersBean.class);

    /**
     * Marker in front of a free-text error in join output; its length is used to cut that text
     * out.
     */
    private static final String GENERIC       = "genericerror:";
    // the array status is read at most this often (5 seconds apart) after the command
    private static final int MAX_POLLS        = 12;

    String msSubCommand = null;
    Vector<String> mCommandParams = null;
    String mErrorMsg = null;
    /**
     * Expected map of host name to mode after the command; compared with the getStatus result, and
     * for make_primary read for mHostName.
     */
    TreeMap<String,String> mPostState = null;
    IServiceLocator mLocator = null;
    ConfigManagerBean mConfigManagerBean = null;
    FacesContext mFacesContext = null;
    /**
     * Stays empty when the session holds no Authentication object.
     */
    String msAuthToken = "";
    String mHostName = null;

    public ArrayActionThread(String subCommand,
						     Vector<String> commandParams,
						     String errorMsg,
						     TreeMap<String,String> postState,
						     IServiceLocator locator,
						     ConfigManagerBean configManagerBean,
						     FacesContext facesContext,
						     String hostName) {

    	msSubCommand        = subCommand;
    	mCommandParams      = commandParams;
    	mErrorMsg           = errorMsg;
    	mPostState          = postState;
    	mLocator            = locator;
    	mConfigManagerBean  = configManagerBean;
    	mFacesContext       = facesContext;
    	mHostName           = hostName;

    	// Read in the constructor because the FacesContext belongs to the creating request, not to
    	// this thread.
    	Authentication authInfo = (Authentication) mFacesContext.getExternalContext().getSessionMap().get(Authentication.class.getName());
		if (authInfo != null) {
			msAuthToken = authInfo.getSessionId();		
		}
    }

    @Override
    public void run() {
		try {
			ILorranixAdmin admin = mLocator.getAdmin();
			
		    if (log.isTraceEnabled()) {
		    	log.trace("SgdServersBean array " + msSubCommand + "START");
		    }
		    String stdout = admin.runCommand(msAuthToken, "array", msSubCommand,
		    		mCommandParams.toArray(new String[] {}));
		    if (log.isTraceEnabled()) {
		    	log.trace("SgdServersBean array " + msSubCommand + "END");
		    }
		    
		    if (log.isTraceEnabled()) {
		    	log.trace(stdout);
		    }

		    // These checks run for every subcommand and come before the per-subcommand ones, so a
		    // join output containing both "wrongversion" and "joined:" is reported as a version
		    // error.
		    if(stdout.contains("licensedarraysize")) {
		    	mConfigManagerBean.setArrayErrorLabel("sgdServers_join_error_label");
		    	mConfigManagerBean.setArrayErrorDetail("sgdServers_join_errorLicense_detail");
		    	return;
		    }
		    else if(stdout.contains("wrongversion")) {
		    	mConfigManagerBean.setArrayErrorLabel("sgdServers_join_error_label");
		    	mConfigManagerBean.setArrayErrorDetail("sgdServers_join_errorVersion_detail");
		    	return;
		    }
		    else if (stdout.contains("inarray:") || stdout.contains("ismaster:")) {
		    	mConfigManagerBean.setArrayErrorLabel("sgdServers_join_error_label");
		    	mConfigManagerBean.setArrayErrorDetail("sgdServers_join_errorSecondary_detail");
		    	return;
		    }
		    else if (msSubCommand.equals("join") && !stdout.contains("joined:")) {
		    	mConfigManagerBean.setArrayErrorLabel("sgdServers_join_error_label");

		    	if (stdout.contains("authfailed")) {
		    		mConfigManagerBean.setArrayErrorDetail("sgdServers_join_errorAuthFailed_detail");
		    	}
		    	else if (stdout.contains("timedout")) {
		    		mConfigManagerBean.setArrayErrorDetail("sgdServers_join_errorTimedOut_detail");
		    	}
		    	else if (stdout.contains("insubarray")) {
		    		mConfigManagerBean.setArrayErrorDetail("sgdServers_join_errorSubArray_detail");
		    	}
		    	else if (stdout.contains("invalidmode")) {
		    		mConfigManagerBean.setArrayErrorDetail("sgdServers_join_errorInvalidMode_detail");
		    	}
		    	else if (stdout.contains("cantcontact")) {
		    		mConfigManagerBean.setArrayErrorDetail("sgdServers_join_errorContactFailed_detail");
		    	}
		    	else if (stdout.contains("peersslerror") ||  stdout.contains("peersslnomatch")){
		    		mConfigManagerBean.setArrayErrorDetail("sgdServers_join_errorPeerSsl_detail");
		    	}
		    	else if(stdout.contains("genericerror:")) {
		    		// Example: output containing "[genericerror:disk full]" gives the detail "disk
		    		// full", the text between the marker and the next "]".
		    		int startIndex = stdout.indexOf(GENERIC);
		    		int endIndex = stdout.indexOf("]", startIndex);
		    		String genericError = stdout.substring(startIndex + GENERIC.length(), endIndex);
		    		mConfigManagerBean.setArrayErrorDetail(genericError);
		    	}
		    	else {
		    		// An empty detail when no marker is recognised, so only the label reports the
		    		// failure.
		    		mConfigManagerBean.setArrayErrorDetail("");
		    	}

		    	return;
		    }
		    else if (msSubCommand.equals("detach") && !stdout.contains("suceeded:")) {
		    	mConfigManagerBean.setArrayErrorLabel("sgdServers_join_error_label");
		    	mConfigManagerBean.setArrayErrorDetail("");
		    	return;
		    }
		    else if (msSubCommand.equals("make_primary")) {
		    	// Any "warning" in make_primary output stops here with a warning label; only
		    	// "warning: backuplist" gets a specific detail.
		    	if (stdout.contains("warning")) {
		    		mConfigManagerBean.setArrayErrorLabel("sgdServers_makePrimary_warn_label");

		    		if (stdout.contains("warning: backuplist")) {
		    			mConfigManagerBean.setArrayErrorDetail("sgdServers_makePrimary_warn_backupList_detail");
		    		}
		    		else {
		    			mConfigManagerBean.setArrayErrorDetail("");
		    		}
		    		return;
		    	}
		    	
		    	else if (stdout.contains("syncinprogress")) {
		    		mConfigManagerBean.setArrayErrorLabel("sgdServers_makePrimary_error_label");
		    		mConfigManagerBean.setArrayErrorDetail("sgdServers_makePrimary_errorSyncInProg_detail");
		    		return;
		    	}
		    	
		    	else {
		    		// make_primary never polls; on success, when the expected mode for this host
		    		// is "secondary", an informational label and detail are set instead.
		    		String currentMode = mPostState.get(mHostName);

		    		if(currentMode != null  && currentMode.equals("secondary")) {
		    			mConfigManagerBean.setArrayWarningLabel("sgdServers_arrayPostMakePrimary_info_label");
		    			mConfigManagerBean.setArrayWarningDetail("sgdServers_arrayPostMakePrimary_info_detail");
		    		}
		    		return;
		    	}
		    }
		    
		    // wait until the array reaches the expected state
		    TreeMap<String,String> currentState = null;
		    // Polls every 5 seconds, at most MAX_POLLS times; if the status still does not equal
		    // the expected map, the action is reported failed. An interrupt stops the loop and
		    // ends the thread.
		    int polls = 0;
		    // currentState starts null, so the loop always runs and the first status read comes
		    // after the first sleep. With MAX_POLLS 12 the check passes for polls 0 through 11,
		    // giving twelve reads over about 60 seconds before the thirteenth pass sets the error
		    // label.
		    while (!mPostState.equals(currentState)) {
		    	if (polls++ == MAX_POLLS) {
		    		mConfigManagerBean.setArrayErrorLabel(mErrorMsg);
		    		return;
		    	}
		    	try {
		    		Thread.sleep(5000);
		    	} catch (InterruptedException e1) {
		    		// Restores the interrupt flag before returning, so the thread's interrupted
		    		// state stays visible.
		    		Thread.currentThread().interrupt();
		    		return;
		    	}

		    	currentState = getStatus();

		    	if (log.isTraceEnabled()) {
		    		log.trace("SgdServersBean array " + msSubCommand + "STATUS");
		    	}
		    }
		}
		catch(Exception ex) {
		    if (log.isErrorEnabled()) {
		    	log.error("Exception:", ex);
		    }

		    mConfigManagerBean.setArrayErrorLabel(mErrorMsg);

		    // For a TTAException the detail is set to null only when its first fault detail names
		    // FailedHostContactException; otherwise any detail set earlier stays. Any other
		    // exception always sets the detail to null.
		    if (ex instanceof TTAException) {
		    	TTAException ttaEx = (TTAException)ex;
		    	Vector errorDetails = ttaEx.getFaultDetails();
		    	if(errorDetails != null) {
		    		String errorDetail = (String)errorDetails.get(0);
		    		if(errorDetail != null && errorDetail.contains("FailedHostContactException")) {
		    			mConfigManagerBean.setArrayErrorDetail(null);
		    		}
		    	}
		    }
		    else {
		    	mConfigManagerBean.setArrayErrorDetail(null);
		    }
		    
		    return;
		}		
	}
    
    /**
     * Returns a treemap containing hostname as the key and it's type as the value 
     * using tta web service command line status
     *
     */
	private TreeMap getStatus()
	throws RemoteException {
		String[] emptyams = new String[] {};
		TreeMap<String,String> table = new TreeMap<String,String>();
		ILorranixAdmin admin = mLocator.getAdmin();
		// The status command takes no subcommand and no parameters; its reply is XML.
		String statusXmlResponse = admin.runCommand(msAuthToken, "status", "",
				emptyams);
		IResponse statusXmlDocument = TTAWebservice
				.parseXmlResponse(statusXmlResponse);
		PreOrderEnumeration pre_order = new PreOrderEnumeration(
				statusXmlDocument);
		while (pre_order.hasMoreElements()) {
			IResponse nextElement = (IResponse) pre_order.nextElement();
			// Each "server" element met in pre-order adds its name and type, using the first value
			// of each attribute; a later element with the same name overwrites the earlier entry.
			if (nextElement.getElementName().equals("server")) {
				String hostName = TTAWebservice.getAttributeIgnoreCase(
						nextElement, "name")[0];
				String hostType = TTAWebservice.getAttributeIgnoreCase(
						nextElement, "type")[0];
				table.put(hostName, hostType);
			}
		}
		return table;
	}
}
