/*
 * Backs the application properties forms. Each form field is bound to a getter and setter pair
 * that reads or writes one attribute of the entity returned by Entity.currentEntity(). Most
 * setters write into that entity at once, and only when the new value differs from the stored one.
 * Printing, Windows protocol, maximum instances, full screen, terminal, status line, load
 * balancing and clipboard setters instead keep the submitted value in an m-prefixed field.
 * saveEntity() then reconciles those fields with the entity before calling the base-class save.
 * initLists() builds the drop-down Option arrays from the entity type, window type, colour depth
 * and emulation type, isLoadParentPrintingSettings() fills the parent printing fields that the
 * getParent* getters read, and auto-provision credentials are sent through an admin command at
 * save time and then cleared.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.Server;
import com.sun.tta.confmgr.model.object.AssignmentChain;
import com.sun.web.ui.component.Hyperlink;
import com.sun.web.ui.component.PanelGroup;
import com.sun.web.ui.component.StaticText;
import com.sun.web.ui.model.Option;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.faces.component.UIParameter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
*	<p>The ApplicationBean class is a backing bean corresponding to the
*	configuration manager Tier-3 application properties forms.
*/
public class ApplicationBean extends AbstractObjectBean {

//	for log messages
	private static Log log = LogFactory.getLog(ApplicationBean.class);

	/**
	 * Option value of the auto-provision single sign-on choice. initLists adds it only for
	 * non-Windows applications, and getSsoAuthTypes removes it again whenever getShowAutoProv is
	 * false.
	 */
	private static final String AUTO_PROV = "2";

/**
*	<p>Creates the bean and initialises it.
*/	
	public ApplicationBean() {
		// The constructor does nothing of its own and leaves all start-up work to the base-class
		// init.
		super.init();
	}
	
/**
*	<p>Save entity information if it has been modified.
*
*	@return An outcome string.
*
*	@throws RemoteException If there is a problem saving the entity.
*/
	@Override
	public String saveEntity() throws RemoteException {
		// Every field read in this block stays null until its setter has run, and a null field
		// leaves its attribute untouched, so a form that never posts a field cannot overwrite it.
		if (isWinApplication()) {
			// Writes only when the on/off state flips. Example: stored "wcpwts" makes
			// getIsWindowsProtocol true; clearing the box sets mWinProtocol to "none", false !=
			// true, so "none" is written. Leaving the box ticked gives true != true, so any stored
			// protocol other than "wcpwts" is kept.
			if (mWinProtocol != null && (!mWinProtocol.equals("none")) != getIsWindowsProtocol()) {
				Entity.currentEntity().setAttribute("scottawindowsapplicationserver", mWinProtocol);
			}
			// The submitted Boolean is compared with the stored flag, so an unchanged checkbox
			// causes no write.
			if (mNoPrintPrefs != null && !mNoPrintPrefs.equals(isNoPrintPrefs())) {
				Entity.currentEntity().setAttribute("sunsgdnoprintprefs", 
					TypeConvertor.getStringValue(mNoPrintPrefs));
			}
			// The client printer and PDF values are written only when the specific-printing box
			// was set to true. When it is false or was never posted, the values submitted for
			// those fields are dropped.
			if (mIsSpecificPrinting != null && mIsSpecificPrinting.booleanValue()) {
				// Written without a comparison. setClientPrinter already refused an empty string,
				// so mClientPrinter is null or a non-empty drop-down value.
				if (mClientPrinter != null) {
					Entity.currentEntity().setAttribute("scottamapclientprinters", mClientPrinter);
				}
				// Each PDF flag follows the same rule: null means not posted, and an equal value
				// means no write.
				if (mIsPdfPrinter != null && !mIsPdfPrinter.equals(getIsPdfPrinter())) {
					Entity.currentEntity().setAttribute("scottapdfenabled", 
						TypeConvertor.getStringValue(mIsPdfPrinter));
				}
				if (mIsPdfPrinterDefault != null && !mIsPdfPrinterDefault.equals(getIsPdfPrinterDefault())) {
					Entity.currentEntity().setAttribute("scottapdfisdefault", 
						TypeConvertor.getStringValue(mIsPdfPrinterDefault));
				}
				if (mIsPdfViewer != null && !mIsPdfViewer.equals(getIsPdfViewer())) {
					Entity.currentEntity().setAttribute("scottapdfviewerenabled", 
						TypeConvertor.getStringValue(mIsPdfViewer));
				}
				if (mIsPdfViewerDefault != null && !mIsPdfViewerDefault.equals(getIsPdfViewerDefault())) {
					Entity.currentEntity().setAttribute("scottapdfviewerisdefault", 
						TypeConvertor.getStringValue(mIsPdfViewerDefault));
				}
				// The driver string is compared as text. An empty submission differs from a
				// non-empty stored driver and so clears it.
				if (mPrintingDriver != null && !mPrintingDriver.equals(getPrintingDriver())) {
					Entity.currentEntity().setAttribute("scottapdfdriver", mPrintingDriver);
				}
			}
		}
		
		// Runs for any entity whose InterId reports isApplication. mMaxInstances is compared with
		// getMaxInstances, which shows a stored "0" as "".
		if (isApplication()) {
			if (mMaxInstances != null && !mMaxInstances.equals(getMaxInstances())) {
			//	If value is the empty string set to 0.
				if (mMaxInstances.length() == 0) {
					mMaxInstances = "0";
				}
			//	Save changes.
				if (!mMaxInstances.equals(Entity.currentEntity().getAttribute("scottamaxinstances"))) {
					Entity.currentEntity().setAttribute("scottamaxinstances", mMaxInstances);
				}
			}

			// Needs a checkbox value and a non-empty window type. setWindowType records
			// mWindowType even when it is empty, so an empty posting skips the whole block.
			if (mIsFullScreen != null && mWindowType != null && mWindowType.length() > 0) {
			//	Kiosk is always full screen, seamless and multiple windows never are
				if (mWindowType.equals("kiosk")) {
					// The window type overrides the checkbox before the comparison. Example:
					// window type "kiosk" with the box cleared still stores true;
					// "multiplewindows" with the box ticked stores false.
					mIsFullScreen = Boolean.TRUE;
				} else if (mWindowType.equals("seamlesswindows") || mWindowType.equals("multiplewindows")) {
					mIsFullScreen = Boolean.FALSE;
				}
				// Any other window type, such as "awtwindow", keeps the submitted checkbox value.
				if (mIsFullScreen.booleanValue() != getIsFullScreen()) {
					Entity.currentEntity().setAttribute("scottafullscreen", 
						TypeConvertor.getStringValue(mIsFullScreen));
				}
			}
		}

		// Character applications: the custom terminal type and the status line are reconciled
		// here.
		if (isCharApplication()) {
			// As an action method, saveEntity runs after the JSF model update, so setTerminalType
			// has already written its value by this point. A non-empty custom value from
			// setTerminalTypeOther then replaces it when it differs from what getTerminalTypeOther
			// reports.
			if (mTerminalType != null && !mTerminalType.equals("") &&
				!mTerminalType.equals(getTerminalTypeOther())) {
				Entity.currentEntity().setAttribute("scottaterminaltype", mTerminalType);
			}	
			if (mEmulationType != null) {
				// The two status line drop-downs share the one scottastatusline attribute, so the
				// emulation type chooses which submitted value counts.
				String statusline = null;
				// "wyse60" takes the Wyse 60 field; every other emulation, scoconsole included,
				// takes the VT420 field.
				if (mEmulationType.equals("wyse60")) {
					statusline = mWyse60StatusLine;
				} else {
					statusline = mVt420StatusLine;
				}
				// statusline is null when the chosen setter never received a non-empty value, and
				// then the attribute is left as it is.
				if (statusline != null && !statusline.equals(
					Entity.currentEntity().getAttribute("scottastatusline"))) {
					Entity.currentEntity().setAttribute("scottastatusline", statusline);
				}
			}
		}

		// Load balancing is reconciled for X11, Windows and character applications only. X3270 and
		// X5250 entities skip it.
		if (isX11Application() || isWinApplication() || isCharApplication()) {
			if (mIsSpecificLoadBalAlgo != null) {
			//	use "default" unless an application specific algorithm is chosen
				String localAlgo = null;
				// Example: box ticked stores mLoadBalAlgo, the policy chosen in the drop-down. Box
				// cleared stores "default", which getIsSpecificLoadBalAlgo reads back as false.
				if (mIsSpecificLoadBalAlgo.booleanValue()) {
					localAlgo = mLoadBalAlgo;
				} else {
					localAlgo = "default";
				}
			//	save changes
				if (!localAlgo.equals(Entity.currentEntity().getAttribute("scottatier3loadbalancingalgorithm"))) {
					Entity.currentEntity().setAttribute("scottatier3loadbalancingalgorithm", localAlgo);
				}
			}
		}

		// Clipboard settings apply to X11, Windows, X3270 and X5250 applications but not to
		// character applications.
		if (isX11Application() || isWinApplication() || isX3270Application() || isX5250Application()) {
			if (mIsClipboardEnabled != null) {
			//	clipboard level "-1" means the clipboard is disabled
				String localLevel = null;
				// Example: box cleared stores "-1" whatever level was chosen. Box ticked stores
				// mClipboardLevel, which getClipboardLevel seeds from the stored level when the
				// page is rendered.
				if (mIsClipboardEnabled.booleanValue()) {
					localLevel = mClipboardLevel;
				} else {
					localLevel = "-1";
				}
			//	save changes
				if (!localLevel.equals(Entity.currentEntity().getAttribute("sunsgdclipboardlevel"))) {
					Entity.currentEntity().setAttribute("sunsgdclipboardlevel", localLevel);
				}
			}
		}

	// special case for SSO user and password
		if (selectedHost != null && selectedUser != null && selectedPasswd != null)
		{
			// Runs only when host, user and password have all been set through the auto-provision
			// fields. The resource id is the entity's local path, then "&", then the host option
			// value, which initLists took from the server's local path. Example: path "apps/edit"
			// and host "hosts/a" give "apps/edit&hosts/a".
			StringBuilder resourceIdBuilder = new StringBuilder(
						Entity.currentEntity().getId().getLocalPath());
			resourceIdBuilder.append("&");
			resourceIdBuilder.append(selectedHost);
			// Creates a password cache entry owned by the "SSO" person with type "SSO". This runs
			// before super.saveEntity, so it does not depend on the entity save.
			TTAWebservice.runAdminCmd("passcache", "new", new String[] {
				"--resource", resourceIdBuilder.toString(),
				"--person", "SSO",
				"--resuser", selectedUser,
				"--respass", selectedPasswd,
				"--type", "SSO"
			});

			// clear user and password now after save
			selectedUser = null;
			// Clearing user and password makes a later save without fresh input skip this block.
			// selectedHost is kept, so the host list keeps its selection.
			selectedPasswd = null;
		}

	// call base save method
		return super.saveEntity();
	}

/***********************************************************************
 *	Client Properties JSF Managed Bean Properties
 ***********************************************************************/	

	public String getIconName() {
	//	get attribute from model
		String iconName = Entity.currentEntity().getAttribute("scottaicon");
	//	pass value to SelectIconBean so the current icon is selected there
		SelectIconBean bean = (SelectIconBean)Context.getSessionAttribute("SelectIconBean");
		// The icon picker bean is looked up in the session by name. When it is absent, the icon
		// name is only returned.
		if (bean != null) {
			bean.setSelectedIcon(iconName);
		}
	//	return value
		return iconName;
	}

	/**
	 * Writes without an empty check, so an empty name clears scottaicon, and getIconPath then
	 * yields just the directory.
	 */
	public void setIconName(String iconName) {
	//	save attribute to model
		if (!iconName.equals(Entity.currentEntity().getAttribute("scottaicon"))) {
			Entity.currentEntity().setAttribute("scottaicon", iconName);
		}
	}

	/**
	 * Example: scottaicon "app.gif" gives "/images/webtopicons/app.gif".
	 */
	public String getIconPath() {
	//	prepend the image directory to the attribute
		String iconPath = "/images/webtopicons/" + Entity.currentEntity().getAttribute("scottaicon");
	//	return value
		return iconPath;
	}

	/**
	 * Takes no action; the icon path is always derived from scottaicon.
	 */
	public void setIconPath(String iconPath) {
	}
	
    public String getWindowsNTDomain() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottantdomain");
    }
	
    /**
     * No empty-input guard: posting an empty domain clears the stored one.
     */
    public void setWindowsNTDomain(String windowsNTDomain) {
	//	save attribute if necessary
		if (!windowsNTDomain.equals(getWindowsNTDomain())) {
			Entity.currentEntity().setAttribute("scottantdomain", windowsNTDomain);
		}
    }

    public String getUrl() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottalocation");
    }
	
    /**
     * No empty-input guard: an empty location clears scottalocation.
     */
    public void setUrl(String url) {
	//	save attribute if necessary
		if (!url.equals(getUrl())) {
			Entity.currentEntity().setAttribute("scottalocation", url);
		}
    }

    public String getCommand() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottafilepath");
    }
	
    /**
     * The command is stored as typed; arguments go to scottaarguments through setCommandArgs.
     */
    public void setCommand(String command) {
	//	save attribute if necessary
		if (!command.equals(getCommand())) {
			Entity.currentEntity().setAttribute("scottafilepath", command);
		}
    }

    /**
     * Reads sunsgdadminmode through TypeConvertor, so how an unset attribute maps to a boolean is
     * decided there.
     */
    public boolean getIsAdminMode() {
	//	get attribute and convert it to a boolean value
		String adminMode = Entity.currentEntity().getAttribute("sunsgdadminmode");
		return TypeConvertor.getBooleanValue(adminMode);
    }
	
    /**
     * Booleans are stored as strings made by TypeConvertor.getStringValue, the counterpart of
     * getBooleanValue used by the getter.
     */
    public void setIsAdminMode(boolean isAdminMode) {
	//	save attribute if necessary
		if (isAdminMode != getIsAdminMode()) {
			Entity.currentEntity().setAttribute("sunsgdadminmode", 
				TypeConvertor.getStringValue(isAdminMode));
		}
    }

    public boolean getEnhancedNetworkSecurity() {
	//	get attribute and convert it to a boolean value
		String adminMode = Entity.currentEntity().getAttribute("sgdenhancednetworksecurity");
		return TypeConvertor.getBooleanValue(adminMode);
    }
	
    public void setEnhancedNetworkSecurity(boolean isEnhancedNetworkSecurity) {
	//	save attribute if necessary
		if (isEnhancedNetworkSecurity != getEnhancedNetworkSecurity()) {
			// Same compare-then-write rule as the other boolean setters, for
			// sgdenhancednetworksecurity.
			Entity.currentEntity().setAttribute("sgdenhancednetworksecurity", TypeConvertor.getStringValue(isEnhancedNetworkSecurity));
		}
    }

    public String getCommandArgs() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaarguments");
    }
	
    public void setCommandArgs(String commandArgs) {
	//	save attribute if necessary
		if (!commandArgs.equals(getCommandArgs())) {
			Entity.currentEntity().setAttribute("scottaarguments", commandArgs);
		}
    }
	
    public String getWorkingDir() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("sunsgdworkingdir");
    }

    /**
     * No empty-input guard, so an empty working directory clears the attribute.
     */
    public void setWorkingDir(String workingDir) {
	//	save attribute if necessary
		if (!workingDir.equals(getWorkingDir())) {
			Entity.currentEntity().setAttribute("sunsgdworkingdir", workingDir);
		}
    }

    public String getConnectionMethod() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottatransport");
    }
	
    /**
     * An empty submission is ignored and the stored transport stays unchanged.
     */
    public void setConnectionMethod(String connectionMethod) {
	//	save attribute if necessary
		if (connectionMethod.length() > 0 && !connectionMethod.equals(getConnectionMethod())) {
			Entity.currentEntity().setAttribute("scottatransport", connectionMethod);
		}
    }

    public boolean getIsUntrustedMode() {
 		// The untrusted-mode checkbox maps to scottasecurityextension.
 		String untrustedMode = Entity.currentEntity().getAttribute("scottasecurityextension");
		return TypeConvertor.getBooleanValue(untrustedMode);
    }
	
    public void setIsUntrustedMode(boolean isUntrustedMode) {
	//	save attribute if necessary
		if (isUntrustedMode != getIsUntrustedMode()) {
			Entity.currentEntity().setAttribute("scottasecurityextension", TypeConvertor.getStringValue(isUntrustedMode));
		}
    }

    public String getSsoAuth() {
		String ssoAuthType = Entity.currentEntity().getAttribute("sgdssoauth");
		// A null or empty attribute reads as "0", the value of the disabled option in initLists.
		if (ssoAuthType == null || ssoAuthType.length() == 0) {
			ssoAuthType = "0";
		}
		return ssoAuthType;
    }
	
    public void setSsoAuth(String ssoAuth) {
	//	save attribute if necessary
		if (ssoAuth.length() > 0 && !ssoAuth.equals(getSsoAuth())) {
			Entity.currentEntity().setAttribute("sgdssoauth", ssoAuth);
		}
    }

	public void editAutoProvision() {
	}

    /**
     * Any value other than "none" counts as a Windows protocol.
     */
    public boolean getIsWindowsProtocol() {
	//	get attribute and return it
		return !Entity.currentEntity().getAttribute("scottawindowsapplicationserver").equals("none");
    }
	
    /**
     * Null until setIsWindowsProtocol runs; afterwards holds "none" or "wcpwts", consumed by
     * saveEntity.
     */
    private String mWinProtocol;
    /**
     * A ticked box always records "wcpwts", but saveEntity writes it only when the stored value
     * was "none".
     */
    public void setIsWindowsProtocol(boolean isWindowsProtocol) {
	//	saving handled by saveEntity()
		if (!isWindowsProtocol) {
			mWinProtocol = "none";
		} else {
			mWinProtocol = "wcpwts";
		}
    }

    /**
     * True only for Windows applications whose stored protocol is exactly "none".
     */
    public boolean isNoWindowsProtocol() {
	//	true for a Windows application that uses no Windows protocol
	return isWinApplication() &&
		Entity.currentEntity().getAttribute("scottawindowsapplicationserver").equals("none");
    }

    public String getProtocolArgs() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaprotocolarguments");
    }
	
    public void setProtocolArgs(String protocolArgs) {
	//	save attribute if necessary
		if (!protocolArgs.equals(getProtocolArgs())) {
			Entity.currentEntity().setAttribute("scottaprotocolarguments", protocolArgs);
		}
    }


    public String getSshArgs() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("sunsgdssharguments");
    }
	
    public void setSshArgs(String sshArgs) {
	//	save attribute if necessary
		if (!sshArgs.equals(getSshArgs())) {
			Entity.currentEntity().setAttribute("sunsgdssharguments", sshArgs);
		}
    }

	
    public boolean getIsSshX11Allowed() {
		// Only the exact string "1" counts as allowed. A null attribute, or any other text, reads
		// as false.
		String sshDowngrade = Entity.currentEntity().getAttribute("sunsgdallowsshdowngradeconnection");
		if (sshDowngrade == null) return false;
		// The getter does its own "1" test, while the setter writes through
		// TypeConvertor.getStringValue.
		return sshDowngrade.equals("1") ? true : false;
    }
	
    public void setIsSshX11Allowed(boolean isSshX11Allowed) {
	//	save attribute if necessary
		if (isSshX11Allowed != getIsSshX11Allowed()) {
			Entity.currentEntity().setAttribute("sunsgdallowsshdowngradeconnection", TypeConvertor.getStringValue(isSshX11Allowed));
		}
    }

    public String getLoginScript() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaloginscript");
    }
	
    public void setLoginScript(String loginScript) {
	//	save attribute if necessary
		if (!loginScript.equals(getLoginScript())) {
			Entity.currentEntity().setAttribute("scottaloginscript", loginScript);
		}
    }

    /**
     * Joins the multi-valued attribute into one string with single spaces. Example: ["A=1", "B=2"]
     * gives "A=1 B=2", and an empty array gives "".
     */
    public String getEnvVar() {
	//	get multi-value attribute and convert to string
		String[] environmentValue = Entity.currentEntity().getAttributes("scottaenvironment");
		StringBuilder envVar = new StringBuilder();
		for (int i = 0; i < environmentValue.length; i++) {
			envVar.append(environmentValue[i]);
			if (i < environmentValue.length - 1) {
				envVar.append(" ");
			}
		}
	//	return value
		return envVar.toString();
    }
	
    /**
     * Compared with the joined form, so resubmitting the same text causes no write.
     */
    public void setEnvVar(String envVar) {
	//	save attribute if necessary
		if (!envVar.equals(getEnvVar())) {
		//	separate string into array elements
			List<String> env = new ArrayList<String>();
			// Each match is a word name, "=", then a single-quoted, double-quoted or unquoted
			// value. Example: A=1 B='x y' C="z" yields A=1, B='x y' and C="z", with the quotes
			// kept. Text without "=" is dropped, and \w* also accepts an empty name such as "=x".
			Pattern envPattern = Pattern.compile("(\\w*)=('[^']*'|\"[^\"]*\"|[^\\s]*)");
			Matcher envMatcher = envPattern.matcher(envVar);
			// Matches are collected in input order. Input with no "=" yields an empty list, and
			// the attribute is stored as an empty array.
			while (envMatcher.find()) {
				env.add(envMatcher.group());
			}
		//	save multi-value attribute
			String[] envValue = new String[env.size()];
			env.toArray(envValue);
			// Replaces all values of scottaenvironment at once rather than adding to them.
			Entity.currentEntity().setMultiAttribute("scottaenvironment", envValue);
		}
    }

    public String getAnswerbackMsg() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaanswerbackmessage");
    }
	
    public void setAnswerbackMsg(String answerbackMsg) {
	//	save attribute if necessary
		if (!answerbackMsg.equals(getAnswerbackMsg())) {
			Entity.currentEntity().setAttribute("scottaanswerbackmessage", answerbackMsg);
		}
    }

    /**
     * False only when the stored value is exactly "0".
     */
    public boolean getIsMaxInstances() {
	//	convert attribute to boolean value and return it
		return !Entity.currentEntity().getAttribute("scottamaxinstances").equals("0");
    }
	
    /**
     * Null until setIsMaxInstances(false) or setMaxInstances runs. Read by saveEntity, which turns
     * "" into "0".
     */
    private String mMaxInstances;
    /**
     * Only the false case records anything. A ticked box leaves mMaxInstances to whatever
     * setMaxInstances posts; of the two setters, whichever runs last wins.
     */
    public void setIsMaxInstances(boolean isMaxInstances) {
	//	saving handled by saveEntity()
		if (!isMaxInstances) {
			mMaxInstances = "0";
		}
    }
	
    public String getMaxInstances() {
	//	get attribute and return it
		String maxInstances = Entity.currentEntity().getAttribute("scottamaxinstances");
		// A stored "0" is shown as an empty box, and saveEntity turns an empty box back into "0".
		if (maxInstances.equals("0")) {
			maxInstances = "";
		}
		return maxInstances;
    }
	
    /**
     * Stores the text as posted, including "", for saveEntity to normalise.
     */
    public void setMaxInstances(String maxInstances) {
	//	saving handled by saveEntity()
		mMaxInstances = maxInstances;
    }

    public String getResumable() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottasuspend");
    }
	
    public void setResumable(String resumable) {
	//	save attribute if necessary
		if (resumable.length() > 0 && !resumable.equals(getResumable())) {
			Entity.currentEntity().setAttribute("scottasuspend", resumable);
		}
    }

    public String getResumableFor() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaresumetimeout");
    }
	
    public void setResumableFor(String resumableFor) {
	//	save attribute if necessary
		if (!resumableFor.equals(getResumableFor())) {
			Entity.currentEntity().setAttribute("scottaresumetimeout", resumableFor);
		}
	}

/***********************************************************************
 *	Client Communication JSF Managed Bean Properties
 ***********************************************************************/

	public String getGlobalCommunicationTab() { return "generalCom"; }

	public boolean getIsLaunchConnectionOpen() {
	//	get attribute and convert it to a boolean value
		String reply = Entity.currentEntity().getAttribute("scottaviewhostreply");
		// Maps scottaviewhostreply to the launch-connection checkbox.
		return TypeConvertor.getBooleanValue(reply);
    }
	
    public void setIsLaunchConnectionOpen(boolean reply) {
	//	save attribute if necessary
		if (reply != getIsLaunchConnectionOpen()) {
			Entity.currentEntity().setAttribute("scottaviewhostreply", TypeConvertor.getStringValue(reply));
		}
    }

    public String getSessionEnd() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottasessionexit");
    }
	
    public void setSessionEnd(String sessionEnd) {
	//	save attribute if necessary
		if (sessionEnd.length() > 0 && !sessionEnd.equals(getSessionEnd())) {
			Entity.currentEntity().setAttribute("scottasessionexit", sessionEnd);
		}
    }

    public String getWindowCloseAction() {
	//	Call getWindowType as it tells if drop down list is to be enabled.
 	//	If not enabled set value to "notapplicable", read model and return value
		String windowType = getWindowType();
		// Example: stored "kiosk" returns "notapplicable" without reading scottawindowcloseaction.
		// This matches the single option initLists builds for such window types.
		if (windowType.equals("awtwindow") || windowType.equals("multiplewindows")) {
			return Entity.currentEntity().getAttribute("scottawindowcloseaction");
		} else {
			return ("notapplicable");
		}
    }
	
    public void setWindowCloseAction(String windowCloseAction) {
	//	save attribute if necessary
		if (windowCloseAction.length() > 0 && !windowCloseAction.equals(getWindowCloseAction())) {
			Entity.currentEntity().setAttribute("scottawindowcloseaction", windowCloseAction);
		}
    }
	
    public boolean isWindowCloseActionEnabled() {
	//	enabled only for AWT and multiple window types
		String windowType = getWindowType();
		// The same two window types for which getWindowCloseAction reads the attribute and
		// initLists offers four actions.
		return windowType.equals("awtwindow") || windowType.equals("multiplewindows");
    }

	public boolean isLoadParentPrintingSettings() throws RemoteException {
 		// success is never changed, so the method returns true in every case. Remote failures
 		// surface as RemoteException instead.
 		boolean success = true;
 		boolean found = false;
	 	Entity entity = Entity.currentEntity();
	//	walk up the parents until one has its own printing settings or the root is reached
		while (!found && !entity.getId().isParentRoot()) {
			InterId parentId = entity.getId().getParent4RootChildDescendants();
			// Each ancestor is loaded into a fresh Entity holding only its printing attributes, so
			// the current entity is never replaced or changed.
			entity = new Entity();
			entity.loadAppPrintingAttributes(parentId);
			found = TypeConvertor.getBooleanValue(entity.getAttribute("sunsgdappprintingconfig"));
		}
		if (found) {
		//	display parent values
			mParentClientPrinter = entity.getAttribute("scottamapclientprinters");
			// An empty client printer setting reads as "2", the same default that getClientPrinter
			// applies.
			if (mParentClientPrinter.length() == 0) {
				mParentClientPrinter = "2";
			}
			// These fields are what the getParentIsPdf* getters turn into "true" or "false"
			// strings.
			mParentIsPdfPrinter = TypeConvertor.getBooleanValue(entity.getAttribute("scottapdfenabled"));
			mParentIsPdfPrinterDefault = TypeConvertor.getBooleanValue(entity.getAttribute("scottapdfisdefault"));
			mParentIsPdfViewer = TypeConvertor.getBooleanValue(entity.getAttribute("scottapdfviewerenabled"));
			mParentIsPdfViewerDefault = TypeConvertor.getBooleanValue(entity.getAttribute("scottapdfviewerisdefault"));
			mParentPrintingDriver = entity.getAttribute("scottapdfdriver");
		} else {
		//	display global values
			mParentClientPrinter = Server.arrayServer().getAttribute("lorranix-config-printing-mapclientprinters");
			if (mParentClientPrinter.length() == 0) {
				mParentClientPrinter = "2";
			}
			mParentIsPdfPrinter = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-printing-pdfenabled"));
			mParentIsPdfPrinterDefault = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-printing-pdfisdefault"));
			mParentIsPdfViewer = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-printing-pdfviewerenabled"));
			mParentIsPdfViewerDefault = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-printing-pdfviewerisdefault"));
			mParentPrintingDriver = Server.arrayServer().getAttribute("lorranix-config-printing-pdfdriver");
		}
    	return success;
	}
    
    public String getSpecificPrintingLabel() {
    	// The key ends in "global" for an entity whose parent is the root and in "parent"
    	// otherwise. This is the same choice isLoadParentPrintingSettings makes about where
    	// inherited values come from.
    	return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_specificPrinting_" + (Entity.currentEntity().getId().isParentRoot()?"global":"parent") + "_value");    
    }
/**
 * Builds the inline help panel with a link to the global or parent printing settings.
 * @throws RemoteException 
 **/    
	public PanelGroup getSpecificPrintingHelpPanel() throws RemoteException {     
        // The panel and its children are built anew on every call, with the level choosing both
        // message keys.
        String level = Entity.currentEntity().getId().isParentRoot()?"global":"parent";
		PanelGroup help = new PanelGroup();
		StaticText inline1 = new StaticText();
		inline1.setId("text1");
		inline1.setText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
			"application_specificPrinting_" + level + "_inlineHelp1"));
		inline1.setStyleClass("HlpFldTxt");
		help.getChildren().add(inline1);
		Hyperlink inline2 = new Hyperlink();
		inline2.setId("link1");
		inline2.setText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
			"application_specificPrinting_" + level + "_inlineHelp2"));
		inline2.setStyleClass("HlpFldTxt");
		if (Entity.currentEntity().getId().isParentRoot()) {
			inline2.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
				"globalSettings_alt"));
			// Backslashes are escaped before single quotes so the JavaScript string literal stays
			// intact. Example: "it's" becomes it\'s. Escaping quotes first would turn an existing
			// backslash before a quote into a broken sequence.
			inline2.setOnClick("if (! alertSaveContentForm('" + 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "unsavedProperties_msg").replace("\\", "\\\\").replace("'", "\\'") + 
				"')) return false;");
			// Root-level entities link to the navigation page with TAB "generalPrinting", the
			// global printing settings.
			inline2.setAction(Binding.createBinding("#{ConfigManagerBean.showNavigation}", null));
			UIParameter param1 = new UIParameter();
			param1.setName("TAB");
			param1.setValue("generalPrinting");
			inline2.getChildren().add(param1);
		} else {
			inline2.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
				"objectDetails_alt"));
			inline2.setOnClick("if (! alertSaveContentForm('" + 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "unsavedProperties_msg").replace("\\", "\\\\").replace("'", "\\'") + 
				"')) return false;");
			// Other entities link to the parent object, passing its id and the
			// "application_printing" tab as request parameters.
			inline2.setAction(Binding.createBinding("#{ConfigManagerBean.showObject}", null));
			UIParameter param1 = new UIParameter();
			param1.setName("ID");
			param1.setValue(getParentId());
			inline2.getChildren().add(param1);
			UIParameter param2 = new UIParameter();
			param2.setName("TAB");
			param2.setValue("application_printing");
			inline2.getChildren().add(param2);
		}
		help.getChildren().add(inline2);			
        return help;
    } 
//  Dummy setter
    public void setSpecificPrintingHelpPanel(PanelGroup help) {
	}
	
	/**
	 * Reads sunsgdappprintingconfig, the same flag isLoadParentPrintingSettings tests on each
	 * ancestor.
	 */
	public boolean getIsSpecificPrinting() {
	//	get attribute and convert it to a boolean value
		String specificSettings = Entity.currentEntity().getAttribute("sunsgdappprintingconfig");
		return TypeConvertor.getBooleanValue(specificSettings);
	}
	
	/**
	 * Null until setIsSpecificPrinting runs. saveEntity writes the printing fields only when this
	 * holds TRUE.
	 */
	private Boolean mIsSpecificPrinting = null;
	public void setIsSpecificPrinting(boolean specificSettings) {
		// Records the choice for saveEntity and also writes the flag at once when it differs,
		// unlike the printing fields it gates.
		mIsSpecificPrinting = new Boolean(specificSettings);
		if (specificSettings != getIsSpecificPrinting()) {
			Entity.currentEntity().setAttribute("sunsgdappprintingconfig", TypeConvertor.getStringValue(specificSettings));
		}
	}
 
    public String getClientPrinter() {
    	String rc = null;
	//	get attribute and return it
		rc = Entity.currentEntity().getAttribute("scottamapclientprinters");
		// An empty attribute reads as "2", the first entry of clientPrinterChoices.
		if (rc.length() == 0) {
			rc = "2";
		}
		return rc;
    }

    private String mClientPrinter;
    /**
     * An empty submission is ignored, so mClientPrinter stays null or keeps its last non-empty
     * value.
     */
    public void setClientPrinter(String clientPrinter) {
	//	saving handled by saveEntity()
		if (clientPrinter.length() > 0) {
			mClientPrinter = clientPrinter;
		}
    }	
    
    /**
     * Null until isLoadParentPrintingSettings runs; then never empty, because empty values become
     * "2".
     */
    private String mParentClientPrinter;
	public String getParentClientPrinter(){
		return mParentClientPrinter;
	}	                

//	Dummy setter
	public void setParentClientPrinter(String val) {
	}

	/**
	 * Null until setNoPrintPrefs runs. saveEntity writes it for Windows applications when it
	 * differs from the stored flag.
	 */
	private Boolean mNoPrintPrefs = null;
    public boolean isNoPrintPrefs() {
	//	get attribute and convert it to a boolean value
		String noPrintPrefs = Entity.currentEntity().getAttribute("sunsgdnoprintprefs");
		return TypeConvertor.getBooleanValue(noPrintPrefs);
    }

    /**
     * Only records the choice. The write happens in saveEntity, and it does not depend on the
     * specific-printing box.
     */
    public void setNoPrintPrefs(boolean noPrintPrefs) {
	//	saving handled by saveEntity()
		mNoPrintPrefs = new Boolean(noPrintPrefs);
    }	

	/**
	 * Null until setIsPdfPrinter runs. Written by saveEntity only under the specific-printing
	 * condition.
	 */
	private Boolean mIsPdfPrinter = null;
    public boolean getIsPdfPrinter() {
	//	get attribute and convert it to a boolean value
		String pdfPrinter = Entity.currentEntity().getAttribute("scottapdfenabled");
		return TypeConvertor.getBooleanValue(pdfPrinter);
    }

    public void setIsPdfPrinter(boolean pdfPrinter) {
	//	saving handled by saveEntity()
		mIsPdfPrinter = new Boolean(pdfPrinter);
    }

    private Boolean mParentIsPdfPrinter;
	/**
	 * Unboxes mParentIsPdfPrinter, which is set only by isLoadParentPrintingSettings, so that
	 * method must run before this getter.
	 */
	public String getParentIsPdfPrinter(){
		return Boolean.toString(mParentIsPdfPrinter.booleanValue());
	}	
	
//	Dummy setter
	public void setParentIsPdfPrinter(String val) {
	}
		        		       
	/**
	 * Null until the setter runs. Like the other printing fields, it is written only when specific
	 * printing is on.
	 */
	private Boolean mIsPdfPrinterDefault = null;
    public boolean getIsPdfPrinterDefault() {
	//	get attribute and convert it to a boolean value
		String pdfPrinterDefault = Entity.currentEntity().getAttribute("scottapdfisdefault");
		return TypeConvertor.getBooleanValue(pdfPrinterDefault);
    }

    public void setIsPdfPrinterDefault(boolean pdfPrinterDefault) {
	//	saving handled by saveEntity()
		mIsPdfPrinterDefault = new Boolean(pdfPrinterDefault);
    }

	private Boolean mParentIsPdfPrinterDefault;
	/**
	 * Depends on isLoadParentPrintingSettings having filled the field, as getParentIsPdfPrinter
	 * does.
	 */
	public String getParentIsPdfPrinterDefault(){
		return Boolean.toString(mParentIsPdfPrinterDefault.booleanValue());
	}	
	
//	Dummy setter
	public void setParentIsPdfPrinterDefault(String val) {
	}
		            
	/**
	 * Pending PDF viewer flag, consumed by saveEntity under the specific-printing condition.
	 */
	private Boolean mIsPdfViewer = null;
    public boolean getIsPdfViewer() {
	//	get attribute and convert it to a boolean value
		String pdfViewer = Entity.currentEntity().getAttribute("scottapdfviewerenabled");
		return TypeConvertor.getBooleanValue(pdfViewer);        
    }

    public void setIsPdfViewer(boolean pdfViewer) {
	//	saving handled by saveEntity()
		mIsPdfViewer = new Boolean(pdfViewer);
    }
    
    private Boolean mParentIsPdfViewer;
	/**
	 * Returns "true" or "false" from the parent or global value loaded earlier.
	 */
	public String getParentIsPdfViewer(){
		return Boolean.toString(mParentIsPdfViewer.booleanValue());
	}	
	
//	Dummy setter
	public void setParentIsPdfViewer(String val) {
	}
		                
	/**
	 * No explicit initialiser, but a field default is still null, which saveEntity treats as not
	 * posted.
	 */
	private Boolean mIsPdfViewerDefault;
    public boolean getIsPdfViewerDefault() {
	//	get attribute and convert it to a boolean value
		String pdfViewerDefault = Entity.currentEntity().getAttribute("scottapdfviewerisdefault");
		return TypeConvertor.getBooleanValue(pdfViewerDefault);
    }

    public void setIsPdfViewerDefault(boolean pdfViewerDefault) {
	//	saving handled by saveEntity()
		mIsPdfViewerDefault = new Boolean(pdfViewerDefault);
    }

	private Boolean mParentIsPdfViewerDefault;
	public String getParentIsPdfViewerDefault(){
		// Needs isLoadParentPrintingSettings to have run first, like the other parent getters.
		return Boolean.toString(mParentIsPdfViewerDefault.booleanValue());
		
	}	
	
//	Dummy setter
	public void setParentIsPdfViewerDefault(String val) {
	}
	
    
    /**
     * Null until setPrintingDriver runs. An empty posted driver is kept and can clear the stored
     * one at save time.
     */
    private String mPrintingDriver;
    public String getPrintingDriver() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottapdfdriver");
    }

    public void setPrintingDriver(String printingDriver) {
	//	saving handled by saveEntity()
		mPrintingDriver = printingDriver;
    }
    
	/**
	 * Parent or global driver loaded by isLoadParentPrintingSettings. It may be empty, since no
	 * default is applied.
	 */
	private String mParentPrintingDriver;
	public String getParentPrintingDriver(){
		return mParentPrintingDriver;
	}	
	
//	Dummy setter
	public void setParentPrintingDriver(String val) {
	}

/***********************************************************************
 *	Context Sharing JSF Managed Bean Properties
 ***********************************************************************/

    public boolean getIsOpenedInNewBrowser() {
	//	get attribute and convert it to a boolean value
		String newBrowser = Entity.currentEntity().getAttribute("scottaoutofplace");
		return TypeConvertor.getBooleanValue(newBrowser);
    }
	
    /**
     * Maps the new-browser checkbox to scottaoutofplace.
     */
    public void setIsOpenedInNewBrowser(boolean newBrowser) {
	//	save attribute if necessary
		if (newBrowser != getIsOpenedInNewBrowser()) {
			Entity.currentEntity().setAttribute("scottaoutofplace", TypeConvertor.getStringValue(newBrowser));

		}
    }

    /**
     * Records the last posted window type, even empty, for the full-screen override in saveEntity.
     */
    private String mWindowType;
    public String getWindowType() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaapplicationplacement");
    }
	
    /**
     * Assigns the field before the empty check, so saveEntity still sees an empty posting and
     * skips its full-screen block.
     */
    public void setWindowType(String windowType) {
	//	remember value for saveEntity() and save attribute if necessary
		mWindowType = windowType;
		if (mWindowType.length() > 0 && !mWindowType.equals(getWindowType())) {
			Entity.currentEntity().setAttribute("scottaapplicationplacement", mWindowType);
		}
    }

	public boolean isSWMHierarchy() {
		// Hierarchy option flag kept in sunsgdswmopts.
		String swmHierarchy = Entity.currentEntity().getAttribute("sunsgdswmopts");
		return TypeConvertor.getBooleanValue(swmHierarchy);
	}

	private Boolean mSWMHierarchy = null;
	public void setSWMHierarchy(boolean isSWMHierarchy) {
		// Records the posted value and writes it at once when it differs from the stored flag.
		mSWMHierarchy = new Boolean(isSWMHierarchy);
		if (isSWMHierarchy != isSWMHierarchy()) {
			Entity.currentEntity().setAttribute("sunsgdswmopts", TypeConvertor.getStringValue(isSWMHierarchy));
		}
	}

	public boolean isAllowKioskEscape() {
		String allowKioskEscape = Entity.currentEntity().getAttribute("sunsgdallowkioskescape");
		// Reads sunsgdallowkioskescape through TypeConvertor.
		return TypeConvertor.getBooleanValue(allowKioskEscape);
	}

	private Boolean mAllowKioskEscape = null;
	public void setAllowKioskEscape(boolean allowKioskEscape) {
		mAllowKioskEscape = new Boolean(allowKioskEscape);
		// !allowKioskEscape == stored is true exactly when the stored flag differs from the new
		// one. Example: new true with stored false gives false == false, which is true, so it
		// writes.
		if (!allowKioskEscape == isAllowKioskEscape()) {
			Entity.currentEntity().setAttribute("sunsgdallowkioskescape", TypeConvertor.getStringValue(allowKioskEscape));
		}
	}

    public String getWindowManager() {
        //	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaauxiliaryapps");
    }
	
    public void setWindowManager(String windowManager) {
        //	save attribute if necessary
		if (!windowManager.equals(getWindowManager())) {
			Entity.currentEntity().setAttribute("scottaauxiliaryapps", windowManager);
		}
    }

	/**
	 * True whenever a Windows protocol is configured. getIsWindowManagerDisabledForWinApp gives
	 * the same answer as a string.
	 */
	public boolean isWindowManagerDisabledForWinApp() {
		return getIsWindowsProtocol();
	}
	public String getIsWindowManagerDisabledForWinApp() {
		return Boolean.toString(getIsWindowsProtocol());
	}
	/**
	 * Takes no action; the value is always derived from getIsWindowsProtocol.
	 */
	public void setIsWindowManagerDisabledForWinApp(String val) {
		//		Dummy setter
	}
	
    public String getEmulationType() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaemulator");
    }
	
	/**
	 * Null until a non-empty emulation type is posted. setTerminalType and saveEntity both read
	 * it.
	 */
	private String mEmulationType = null;
    /**
     * Must run before setTerminalType in the same update, because the default terminal mapping
     * reads mEmulationType.
     */
    public void setEmulationType(String emulationType) {
	//	remember value for saveEntity() and save attribute if necessary
		if (emulationType.length() > 0) {
			mEmulationType = emulationType;
			if (!emulationType.equals(getEmulationType())) {
				Entity.currentEntity().setAttribute("scottaemulator", emulationType);
			}
		}
    }

	/**
	 * Holds a non-empty custom terminal type from setTerminalTypeOther until saveEntity writes it.
	 */
	private String mTerminalType;
    /**
     * Collapses the stored terminal type to "default" or "other". Example: stored "vt220" with
     * emulation "vt420" gives "default"; "xterm" gives "other"; an empty value gives "default".
     */
    public String getTerminalType() {
	//	get attribute and convert to one of following values:
	//		"default", "other"
		String terminalType = Entity.currentEntity().getAttribute("scottaterminaltype");
		String emulationType = getEmulationType();
		String terminal = "other";
	//	set value
		if (terminalType.equals("") || (terminalType.equals("ansi") && emulationType.equals("scoconsole")) 
			|| (terminalType.equals("vt220") && emulationType.equals("vt420")) 
			|| (terminalType.equals("wyse60") && emulationType.equals("wyse60"))) {
			terminal = "default";
		}
	//	return value
		return terminal;
    }
	
	//	"default" is stored as the terminal type matching the emulation
    public void setTerminalType(String terminalType) {
	//	save literal value
		if (terminalType.length() > 0) {
			// "default" becomes the terminal type paired with the emulation. Example: vt420 gives
			// "vt220", wyse60 gives "wyse60", and scoconsole or any other emulation gives "ansi".
			if (terminalType.equals("default")) {
				terminalType = "ansi";
				if (mEmulationType.equals("vt420")) {
					terminalType = "vt220";
				} else if (mEmulationType.equals("wyse60")) {
					terminalType = "wyse60";
				}
			}
			// Compares with the raw attribute, so reselecting the paired default writes nothing.
			if (!terminalType.equals(Entity.currentEntity().getAttribute("scottaterminaltype"))) {
				Entity.currentEntity().setAttribute("scottaterminaltype", terminalType);
			}
		}
    }
	
    /**
     * The mirror of getTerminalType for the custom text box. A default pairing shows as "", and
     * any other stored value is returned unchanged.
     */
    public String getTerminalTypeOther() {
		String terminalType = Entity.currentEntity().getAttribute("scottaterminaltype");
		String emulationType = getEmulationType();
	//	set value
		if ((terminalType.equals("ansi") && emulationType.equals("scoconsole")) 
			|| (terminalType.equals("vt220") && emulationType.equals("vt420")) 
			|| (terminalType.equals("wyse60") && emulationType.equals("wyse60"))) {
			terminalType = "";
		}
    	return terminalType;
    }

    /**
     * An empty custom box is ignored, so choosing "default" in the drop-down is not overridden at
     * save time.
     */
    public void setTerminalTypeOther(String terminalType) {
	//	saving handled by saveEntity()
		if (!terminalType.equals("")) {
			mTerminalType = terminalType;
		}
    }
	
    public boolean getIsFullScreen() {
	//	get attribute and convert it to a boolean value
		String fullScreen = Entity.currentEntity().getAttribute("scottafullscreen");
		return TypeConvertor.getBooleanValue(fullScreen);
    }
	
    /**
     * Null until setIsFullScreen runs. saveEntity may replace it according to the window type
     * before comparing.
     */
    private Boolean mIsFullScreen;
    /**
     * Only records the choice, because the window type can force the value in saveEntity.
     */
    public void setIsFullScreen(boolean isFullScreen) {
	//	saving handled by saveEntity()
		mIsFullScreen = new Boolean(isFullScreen);
    }

    public boolean getIsScalable() {
	//	get attribute and convert it to a boolean value
		String scaleToFit = Entity.currentEntity().getAttribute("scottascalable");
		return TypeConvertor.getBooleanValue(scaleToFit);
    }
	
    /**
     * Scale-to-fit and RandR are kept opposite. Example: turning scaling on writes "scalable" true
     * and then RandR false.
     */
    public void setIsScalable(boolean scaleToFit) {
	//	save attribute if necessary
		if (scaleToFit != getIsScalable()) {
			// setRandrEnabled is called only when scaling actually changes, so an unchanged
			// scaling box never touches the RandR flag.
			Entity.currentEntity().setAttribute("scottascalable", TypeConvertor.getStringValue(scaleToFit));

		//	scale to fit and randr exclude each other
 			setRandrEnabled(!scaleToFit);
		}
    }

    public boolean isVariableRootSize() {
	//	default to true if attribute not set
		String variableRootSize = Entity.currentEntity().getAttribute("sunsgdvariablerootsize");
		// A null or empty attribute reads as true. Any stored value goes through TypeConvertor.
		if (variableRootSize == null || variableRootSize.equals("")) { return true; }
		return TypeConvertor.getBooleanValue(variableRootSize);
	}

	public void setVariableRootSize(boolean variableRootSize) {
		// Compared with isVariableRootSize, so posting true for an unset attribute writes nothing.
		if (variableRootSize != isVariableRootSize()) {
			Entity.currentEntity().setAttribute("sunsgdvariablerootsize", TypeConvertor.getStringValue(variableRootSize));
		}
	}

    public String getWidth() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaappletwidth");
    }
	
    /**
     * No empty-input guard: an empty width is written and clears the stored value.
     */
    public void setWidth(String width) {
	//	save attribute if necessary
		if (!width.equals(getWidth())) {
			Entity.currentEntity().setAttribute("scottaappletwidth", width);
		}
    }

    public String getHeight() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaappletheight");
    }
	
    /**
     * The height follows the same rule as the width: an empty value is stored as empty.
     */
    public void setHeight(String height) {
	//	save attribute if necessary
		if (!height.equals(getHeight())) {
			Entity.currentEntity().setAttribute("scottaappletheight", height);
		}
    }


    public String getColumns() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottacolumns");
    }
	
    /**
     * Columns are stored as the posted text without any numeric check.
     */
    public void setColumns(String columns) {
	//	save attribute if necessary
		if (!columns.equals(getColumns())) {
			Entity.currentEntity().setAttribute("scottacolumns", columns);
		}
    }

    public String getLines() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottalines");
    }
	
    /**
     * Lines are stored as text, and empty input clears the attribute.
     */
    public void setLines(String lines) {
	//	save attribute if necessary
		if (!lines.equals(getLines())) {
			Entity.currentEntity().setAttribute("scottalines", lines);
		}
    }

    public String getWindowColorType() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaroottype");
    }
	
    public void setWindowColorType(String windowColorType) {
	//	save attribute if necessary
		if (windowColorType.length() > 0 && !windowColorType.equals(getWindowColorType())) {
			Entity.currentEntity().setAttribute("scottaroottype", windowColorType);
		}
    }

    public String getWindowColor() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottarootcolor");
    }
	
    public void setWindowColor(String windowColor) {
	//	save attribute if necessary
		if (!windowColor.equals(getWindowColor())) {
			Entity.currentEntity().setAttribute("scottarootcolor", windowColor);
		}
    }

    public String getColorDepth() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottacolordepth");
    }
	
    public void setColorDepth(String colorDepth) {
	//	save attribute if necessary
		if (colorDepth.length() > 0 && !colorDepth.equals(getColorDepth())) {
			Entity.currentEntity().setAttribute("scottacolordepth", colorDepth);
		}
    }

    public boolean isWallpaperDisabled() {
	//	get attribute and convert it to a boolean value
		String disableWallpaper = Entity.currentEntity().getAttribute("sunsgddisablewallpaper");
		return TypeConvertor.getBooleanValue(disableWallpaper);
    }
	
    public void setWallpaperDisabled(boolean disableWallpaper) {
	//	save attribute if necessary
		if (disableWallpaper != isWallpaperDisabled()) {
			Entity.currentEntity().setAttribute("sunsgddisablewallpaper", TypeConvertor.getStringValue(disableWallpaper));
		}
    }

    public boolean isFullWindowDragDisabled() {
	//	get attribute and convert it to a boolean value
		String disableWindowDrag = Entity.currentEntity().getAttribute("sunsgddisablefullwindowdrag");
		return TypeConvertor.getBooleanValue(disableWindowDrag);
    }
	
    public void setFullWindowDragDisabled(boolean disableWindowDrag) {
	//	save attribute if necessary
		if (disableWindowDrag != isFullWindowDragDisabled()) {
			Entity.currentEntity().setAttribute("sunsgddisablefullwindowdrag", TypeConvertor.getStringValue(disableWindowDrag));
		}
    }

    public boolean isMenuAnimationsDisabled() {
	//	get attribute and convert it to a boolean value
		String disableMenuAnimations = Entity.currentEntity().getAttribute("sunsgddisablemenuanimations");
		return TypeConvertor.getBooleanValue(disableMenuAnimations);
    }
	
    public void setMenuAnimationsDisabled(boolean disableMenuAnimations) {
	//	save attribute if necessary
		if (disableMenuAnimations != isMenuAnimationsDisabled()) {
			Entity.currentEntity().setAttribute("sunsgddisablemenuanimations", TypeConvertor.getStringValue(disableMenuAnimations));
		}
    }

    public boolean isThemingDisabled() {
	//	get attribute and convert it to a boolean value
		String disableTheming = Entity.currentEntity().getAttribute("sunsgddisabletheming");
		return TypeConvertor.getBooleanValue(disableTheming);
    }
	
    public void setThemingDisabled(boolean disableTheming) {
	//	save attribute if necessary
		if (disableTheming != isThemingDisabled()) {
			Entity.currentEntity().setAttribute("sunsgddisabletheming", TypeConvertor.getStringValue(disableTheming));
		}
    }

    public boolean isCursorShadowDisabled() {
	//	get attribute and convert it to a boolean value
		String disableCursorShadow = Entity.currentEntity().getAttribute("sunsgddisablecursorshadow");
		return TypeConvertor.getBooleanValue(disableCursorShadow);
    }
	
    public void setCursorShadowDisabled(boolean disableCursorShadow) {
	//	save attribute if necessary
		if (disableCursorShadow != isCursorShadowDisabled()) {
			Entity.currentEntity().setAttribute("sunsgddisablecursorshadow", TypeConvertor.getStringValue(disableCursorShadow));
		}
    }

    public boolean isCursorSettingsDisabled() {
	//	get attribute and convert it to a boolean value
		String disableCursorSettings = Entity.currentEntity().getAttribute("sunsgddisablecursorsettings");
		return TypeConvertor.getBooleanValue(disableCursorSettings);
    }
	
    public void setCursorSettingsDisabled(boolean disableCursorSettings) {
	//	save attribute if necessary
		if (disableCursorSettings != isCursorSettingsDisabled()) {
			Entity.currentEntity().setAttribute("sunsgddisablecursorsettings", TypeConvertor.getStringValue(disableCursorSettings));
		}
    }

    public boolean isFontSmoothingEnabled() {
	//	get attribute and convert it to a boolean value
		String enableFontSmoothing = Entity.currentEntity().getAttribute("sunsgdenablefontsmoothing");
		return TypeConvertor.getBooleanValue(enableFontSmoothing);
    }
	
    public void setFontSmoothingEnabled(boolean enableFontSmoothing) {
	//	save attribute if necessary
		if (enableFontSmoothing != isFontSmoothingEnabled()) {
			Entity.currentEntity().setAttribute("sunsgdenablefontsmoothing", TypeConvertor.getStringValue(enableFontSmoothing));
		}
    }
	
    public String getFontFamily() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottafontfamily");
    }
	
    public void setFontFamily(String fontFamily) {
	//	save attribute if necessary
		if (fontFamily.length() > 0 && !fontFamily.equals(getFontFamily())) {
			Entity.currentEntity().setAttribute("scottafontfamily", fontFamily);
		}
    }

    public boolean getIsFontSizeFixed() {
	//	get attribute and convert it to a boolean value
		String fixedFontSize = Entity.currentEntity().getAttribute("scottafixedfontsize");
		return TypeConvertor.getBooleanValue(fixedFontSize);
    }
	
    public void setIsFontSizeFixed(boolean fixedFontSize) {
	//	save attribute if necessary
		if (fixedFontSize != getIsFontSizeFixed()) {
			Entity.currentEntity().setAttribute("scottafixedfontsize", TypeConvertor.getStringValue(fixedFontSize));
		}
    }

    public String getFontSize() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottafontsize");
    }
	
    public void setFontSize(String fontSize) {
	//	save attribute if necessary
		if (!fontSize.equals(getFontSize())) {
			Entity.currentEntity().setAttribute("scottafontsize", fontSize);
		}
    }

    public String getBorderStyle() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaappearance");
    }
	
    public void setBorderStyle(String borderStyle) {
	//	save attribute if necessary
		if (borderStyle.length() > 0 && !borderStyle.equals(getBorderStyle())) {
			Entity.currentEntity().setAttribute("scottaappearance", borderStyle);
		}
    }

    public String getCursor() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottacursor");
    }
	
    public void setCursor(String cursor) {
	//	save attribute if necessary
		if (cursor.length() > 0 && !cursor.equals(getCursor())) {
			Entity.currentEntity().setAttribute("scottacursor", cursor);
		}
    }

    public String getAttributeMap() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaattributemap");
    }
	
    public void setAttributeMap(String attributeMap) {
	//	save attribute if necessary
		if (!attributeMap.equals(getAttributeMap())) {
			Entity.currentEntity().setAttribute("scottaattributemap", attributeMap);
		}
    }

    public String getColorMap() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottacolormap");
    }
	
    public void setColorMap(String colorMap) {
	//	save attribute if necessary
		if (!colorMap.equals(getColorMap())) {
			Entity.currentEntity().setAttribute("scottacolormap", colorMap);
		}
    }

    public String getScrollStyle() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottascrollstyle");
    }

    public void setScrollStyle(String scrollStyle) {
	//	save attribute if necessary
		if (scrollStyle.length() > 0 && !scrollStyle.equals(getScrollStyle())) {
			Entity.currentEntity().setAttribute("scottascrollstyle", scrollStyle);
		}
    }

    /**
     * Both status line getters read the single scottastatusline attribute, so both drop-downs show
     * the same stored value.
     */
    public String getVt420StatusLine() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottastatusline");
    }

    /**
     * Holds a non-empty VT420 status line until saveEntity, which uses it for any emulation other
     * than wyse60.
     */
    private String mVt420StatusLine;
    public void setVt420StatusLine(String vt420StatusLine) {
	//	saving handled by saveEntity()
		if (vt420StatusLine.length() > 0) {
			mVt420StatusLine = vt420StatusLine;
		}
    }

    public String getWyse60StatusLine() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottastatusline");
    }

    /**
     * Holds a non-empty Wyse 60 status line until saveEntity, which uses it only for the wyse60
     * emulation.
     */
    private String mWyse60StatusLine;
    public void setWyse60StatusLine(String wyse60StatusLine) {
	//	saving handled by saveEntity()
		if (wyse60StatusLine.length() > 0) {
			mWyse60StatusLine = wyse60StatusLine;
		}
    }

    public boolean getIsWrapLine() {
	//	get attribute and convert it to a boolean value
		String lineWrap = Entity.currentEntity().getAttribute("scottaautowrap");
		return TypeConvertor.getBooleanValue(lineWrap);
    }
	
    public void setIsWrapLine(boolean lineWrap) {
	//	save attribute if necessary
		if (lineWrap != getIsWrapLine()) {
			Entity.currentEntity().setAttribute("scottaautowrap", TypeConvertor.getStringValue(lineWrap));
		}
    }

    public String getHints() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottahints");
	}
	
     public void setHints(String hints) {
	//	save attribute if necessary
		if (!hints.equals(getHints())) {
			Entity.currentEntity().setAttribute("scottahints", hints);
		}
    }

	public boolean getIsSpecificLoadBalAlgo() {
	//	"default" means no application specific algorithm is set
		return !Entity.currentEntity().getAttribute("scottatier3loadbalancingalgorithm").equals("default");
	}
	
    /**
     * Null until setIsSpecificLoadBalAlgo runs. saveEntity chooses between mLoadBalAlgo and
     * "default" from it.
     */
    private Boolean mIsSpecificLoadBalAlgo;
    public void setIsSpecificLoadBalAlgo(boolean useNew) {
	//	saving handled by saveEntity()
		mIsSpecificLoadBalAlgo = new Boolean(useNew);
    }

	public String getGlobalPerformanceTab() { return "generalPerformance"; }
	
    public String getLoadBalAlgo() {
		// Returns the raw stored value, which may be "default" rather than one of the loadBalAlgos
		// options.
		return Entity.currentEntity().getAttribute("scottatier3loadbalancingalgorithm");
    }
	
    /**
     * Pending drop-down choice, used by saveEntity only when the specific box is ticked.
     */
    private String mLoadBalAlgo;
    public void setLoadBalAlgo(String loadBalAlgo) {
	//	saving handled by saveEntity()
		mLoadBalAlgo = loadBalAlgo;
	}

	public String getGlobalLoadBalAlgo() {
		// Array-wide algorithm from the server configuration, shown beside the application's own
		// choice.
		return Server.arrayServer().getAttribute("lorranix-config-array-tier3loadbalancing-algorithm");
	}

//	Dummy setter
	public void setGlobalLoadBalAlgo(String val) {
	}

    public String getCommandCompression() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottacompression");
    }
	
    public void setCommandCompression(String commandCompression) {
	//	save attribute if necessary
		if (commandCompression.length() > 0 && !commandCompression.equals(getCommandCompression())) {
			Entity.currentEntity().setAttribute("scottacompression", commandCompression);
		}
    }

    public String getCommandExecution() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottacontinuousmode");
    }
	
    public void setCommandExecution(String commandExecution) {
	//	save attribute if necessary
		if (commandExecution.length() > 0 && !commandExecution.equals(getCommandExecution())) {
			Entity.currentEntity().setAttribute("scottacontinuousmode", commandExecution);
		}
    }

    public boolean getIsUpdatesDelayed() {
	//	get attribute and convert it to a boolean value
		String batchUpdate = Entity.currentEntity().getAttribute("scottadelayedupdate");
		return TypeConvertor.getBooleanValue(batchUpdate);
    }
	
    public void setIsUpdatesDelayed(boolean batchUpdate) {
	//	save attribute if necessary
		if (batchUpdate != getIsUpdatesDelayed()) {
			Entity.currentEntity().setAttribute("scottadelayedupdate", TypeConvertor.getStringValue(batchUpdate));
		}
    }

    public boolean getIsAcceleration() {
	//	get attribute and convert it to a boolean value
		String graphicsAcceleration = Entity.currentEntity().getAttribute("scottagraphicsacceleration");
		return TypeConvertor.getBooleanValue(graphicsAcceleration);
    }
	
    public void setIsAcceleration(boolean graphicsAcceleration) {
	//	save attribute if necessary
		if (graphicsAcceleration != getIsAcceleration()) {
			Entity.currentEntity().setAttribute("scottagraphicsacceleration", 
				TypeConvertor.getStringValue(graphicsAcceleration));
		}
    }

    public boolean getIsEnhancedGraphics() {
	//	get attribute and convert it to a boolean value
		String enhancedGraphics = Entity.currentEntity().getAttribute("sgdenhancedgraphics");
		return TypeConvertor.getBooleanValue(enhancedGraphics);
    }
	
    public void setIsEnhancedGraphics(boolean enhancedGraphics) {
	//	save attribute if necessary
		if (enhancedGraphics != getIsEnhancedGraphics()) {
			Entity.currentEntity().setAttribute("sgdenhancedgraphics", 
				TypeConvertor.getStringValue(enhancedGraphics));
		}
    }

    public String getInterlacedImage() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottainterlacedimages");
    }
	
    public void setInterlacedImage(String interlacedImage) {
	//	save attribute if necessary
		if (interlacedImage.length() > 0 && !interlacedImage.equals(getInterlacedImage())) {
			Entity.currentEntity().setAttribute("scottainterlacedimages", interlacedImage);
		}
    }

    public String getColorQuality() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottacolorquality");
    }
	
    public void setColorQuality(String colorQuality) {
	//	save attribute if necessary
		if (colorQuality.length() > 0 && !colorQuality.equals(getColorQuality())) {
			Entity.currentEntity().setAttribute("scottacolorquality", colorQuality);
		}
    }

    public boolean getIsResourcesShared() {
	//	get attribute and convert it to a boolean value
		String shareResources = Entity.currentEntity().getAttribute("scottashareresources");
		return TypeConvertor.getBooleanValue(shareResources);
    }
	
    public void setIsResourcesShared(boolean shareResources) {
	//	save attribute if necessary
		if (shareResources != getIsResourcesShared()) {
			Entity.currentEntity().setAttribute("scottashareresources", TypeConvertor.getStringValue(shareResources));
		}
    }

    public boolean getIsKeymapLocked() {
	//	get attribute and convert it to a boolean value
		String staticKeyMap = Entity.currentEntity().getAttribute("scottakeymaplock");
		return TypeConvertor.getBooleanValue(staticKeyMap);
    }
	
    public void setIsKeymapLocked(boolean staticKeyMap) {
	//	save attribute if necessary
		if (staticKeyMap != getIsKeymapLocked()) {
			Entity.currentEntity().setAttribute("scottakeymaplock", TypeConvertor.getStringValue(staticKeyMap));
		}
    }

	public boolean isKeymapLockedDisabled() {
		// The key map lock is disabled for every Windows application.
		return isWinApplication();
	}

    public boolean getIsRemoteWindowKeysEnabled() {
	//	get attribute and convert it to a boolean value
		String remoteWindowKeys = Entity.currentEntity().getAttribute("sunsgdremotewindowkeys");
		return TypeConvertor.getBooleanValue(remoteWindowKeys);
    }
	
    public void setIsRemoteWindowKeysEnabled(boolean remoteWindowKeys) {
	//	save attribute if necessary
		if (remoteWindowKeys != getIsRemoteWindowKeysEnabled()) {
			Entity.currentEntity().setAttribute("sunsgdremotewindowkeys", 
				TypeConvertor.getStringValue(remoteWindowKeys));
		}
    }

	//	Dummy setter, kiosk mode follows the window type
	public void setIsKiosk(boolean kiosk) { }

	public boolean getIsKiosk() {
		// Kiosk mode is derived from the stored window type; its setter takes no action.
		return getWindowType().equals("kiosk");					
		}

    public boolean getIsClipboardEnabled() {
	//	"-1" means the clipboard is disabled
		mIsClipboardEnabled = new Boolean(!Entity.currentEntity().getAttribute("sunsgdclipboardlevel").equals("-1"));
		return mIsClipboardEnabled.booleanValue();
    }
	
    /**
     * Written by both the getter and the setter. saveEntity reads whichever ran last.
     */
    private Boolean mIsClipboardEnabled;
    public void setIsClipboardEnabled(boolean isClipboardEnabled) {
	//	saving handled by saveEntity()
		mIsClipboardEnabled = new Boolean(isClipboardEnabled);
    }

    private String mClipboardLevel;
    /**
     * Returns "" when the clipboard is disabled, so the "-1" marker never reaches the level field.
     * The getter also refreshes mIsClipboardEnabled and mClipboardLevel.
     */
    public String getClipboardLevel() {
		mClipboardLevel = "";
		if (getIsClipboardEnabled()) {
			mClipboardLevel = Entity.currentEntity().getAttribute("sunsgdclipboardlevel");
		}
		return mClipboardLevel;
    }
	
    /**
     * Stores the posted level as is. saveEntity uses it only when the clipboard box is ticked.
     */
    public void setClipboardLevel(String clipboardLevel) {
	//	saving handled by saveEntity()
		mClipboardLevel = clipboardLevel;
    }

	public String getGlobalClientDeviceTab() { return "generalClientDevice"; }

    public boolean getIsUnixAudioPreloadEnabled() {
	//	get attribute and convert it to a boolean value
		String UnixAudioPreload = Entity.currentEntity().getAttribute("scottaunixaudiopreload");
		return TypeConvertor.getBooleanValue(UnixAudioPreload);
    }
	
    public void setIsUnixAudioPreloadEnabled(boolean enabled) {
	//	save attribute if necessary
		if (enabled != getIsUnixAudioPreloadEnabled()) {
			Entity.currentEntity().setAttribute("scottaunixaudiopreload", TypeConvertor.getStringValue(enabled));
		}
    }

    public String getMouseTimeout() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottamiddlemousetimeout");
    }
	
    public void setMouseTimeout(String timeout) {
	//	save attribute if necessary
		if (!timeout.equals(getMouseTimeout())) {
			Entity.currentEntity().setAttribute("scottamiddlemousetimeout", timeout);
		}
    }

    public boolean getIsThreeButton() {
	//	get attribute and convert it to a boolean value
		String threeButton = Entity.currentEntity().getAttribute("scottaforce3buttonmouse");
		return TypeConvertor.getBooleanValue(threeButton);
    }
	
    public void setIsThreeButton(boolean threeButton) {
	//	save attribute if necessary
		if (threeButton != getIsThreeButton()) {
			Entity.currentEntity().setAttribute("scottaforce3buttonmouse", TypeConvertor.getStringValue(threeButton));
		}
    }

    public String getMonitorResolution() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottamonitorresolution");
    }
	
    public void setMonitorResolution(String monitorResolution) {
	//	save attribute if necessary
		if (!monitorResolution.equals(getMonitorResolution())) {
			Entity.currentEntity().setAttribute("scottamonitorresolution", monitorResolution);
		}
    }
	
	public boolean isMonitorResolutionDisabled() {
		// Resolution editing is disabled whenever a Windows protocol is configured.
		return getIsWindowsProtocol();
	}

    public boolean isRemoteAudioEnabled() {
	//	get attribute and convert it to a boolean value
		String remoteAudio = Entity.currentEntity().getAttribute("sunsgdremoteaudio");
		return TypeConvertor.getBooleanValue(remoteAudio);
    }
	
    public void setRemoteAudioEnabled(boolean remoteAudio) {
	//	save attribute if necessary
		if (remoteAudio != isRemoteAudioEnabled()) {
			Entity.currentEntity().setAttribute("sunsgdremoteaudio", 
				TypeConvertor.getStringValue(remoteAudio));
		}
	}

	/**
	 * RandR is also switched off or on by setIsScalable, as the opposite of scaling.
	 */
	public boolean getRandrEnabled() {
	//	get attribute and convert it to a boolean value
		String randr = Entity.currentEntity().getAttribute("sunsgdxrandr");
		return TypeConvertor.getBooleanValue(randr);
	}
		
	public void setRandrEnabled(boolean randr) {
	//	save attribute if necessary
		if (randr != getRandrEnabled()) {
			Entity.currentEntity().setAttribute("sunsgdxrandr", TypeConvertor.getStringValue(randr));
		}
	}	

	public boolean getIsKeyboardChanges() {
	//	get attribute and convert it to a boolean value
		String keyboardChanges = Entity.currentEntity().getAttribute("scottaapplicationkeymode");
		return TypeConvertor.getBooleanValue(keyboardChanges);
	}

	public void setIsKeyboardChanges(boolean keyboardChanges) {
	//	save attribute if necessary
		if (keyboardChanges != getIsKeyboardChanges()) {
			Entity.currentEntity().setAttribute("scottaapplicationkeymode", TypeConvertor.getStringValue(keyboardChanges));
		}
	}	

	public boolean getIsNumpadChanges() {
		String numpadChanges = Entity.currentEntity().getAttribute("scottakeypadmode");
		// Only "application" counts as true; any other stored mode, "numeric" included, reads
		// false.
		return numpadChanges.equals("application");
	}

	public void setIsNumpadChanges(boolean numpadChanges) {
		// Maps the checkbox onto the two stored words: true is "application", false is "numeric".
		String newNumpad = "numeric";
		if (numpadChanges) { newNumpad = "application"; }
		if (!newNumpad.equals(Entity.currentEntity().getAttribute("scottakeypadmode"))) {
			Entity.currentEntity().setAttribute("scottakeypadmode", newNumpad);
		}
	}	

	public boolean getIsCursorKeysChanges() {
		String cursorKeysChanges = Entity.currentEntity().getAttribute("scottacursorkeymode");
		// Only "application" counts as true for cursor keys.
		return cursorKeysChanges.equals("application");
	}

	public void setIsCursorKeysChanges(boolean cursorKeysChanges) {
		// false maps to "cursor" here, not "numeric" as for the keypad.
		String newNumpad = "cursor";
		if (cursorKeysChanges) { newNumpad = "application"; }
		if (!newNumpad.equals(Entity.currentEntity().getAttribute("scottacursorkeymode"))) {
			Entity.currentEntity().setAttribute("scottacursorkeymode", newNumpad);
		}
	}	
	
	public String getEscapeSequence() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottacontrolcode");
	}
	
	public void setEscapeSequence(String escapeSequence) {
	//	save attribute if necessary
		if (escapeSequence.length() > 0 && !escapeSequence.equals(getEscapeSequence())) {
			Entity.currentEntity().setAttribute("scottacontrolcode", escapeSequence);
		}
	}

	public String getCodePage() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottacodepage");
	}
	
	public void setCodePage(String codePage) {
	//	save attribute if necessary
		if (codePage.length() > 0 && !codePage.equals(getCodePage())) {
			Entity.currentEntity().setAttribute("scottacodepage", codePage);
		}
	}

	public String getHost() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottahostname");
	}
	
	public void setHost(String host) {
	//	save attribute if necessary
		if (!host.equals(getHost())) {
			Entity.currentEntity().setAttribute("scottahostname", host);
		}
	}

	public String getPort() {
	//	get attribute and return it
		return Entity.currentEntity().getAttribute("scottaportnumber");
	}
	
	public void setPort(String port) {
	//	save attribute if necessary
		if (!port.equals(getPort())) {
			Entity.currentEntity().setAttribute("scottaportnumber", port);
		}
	}

	public String getTelnetCloseAction() {
		// Any entity that is not an X3270 application uses the 5250 attribute, the same rule every
		// emulator getter and setter below follows.
		String s = "scotta5250tnclose";
		if (isX3270Application()) {
			s = "scotta3270tnclose";
		}
		return Entity.currentEntity().getAttribute(s);
	}

	public void setTelnetCloseAction(String close) {
	//	save attribute if necessary
		if (close.length() > 0 && !close.equals(getTelnetCloseAction())) {
			String s = "scotta5250tnclose";
			if (isX3270Application()) {
				s = "scotta3270tnclose";
			}
			Entity.currentEntity().setAttribute(s, close);
		}
	}
	
	public boolean getIsMaxEmultorSize() {
		String s = "scotta5250maximise";
		if (isX3270Application()) {
			s = "scotta3270maximise";
		}
		// Reads the maximise flag from the 3270 or 5250 attribute through TypeConvertor.
		return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute(s));
	}
	
	public void setIsMaxEmultorSize(boolean maxEmultorSize) {
	//	save attribute if necessary
		if (maxEmultorSize != getIsMaxEmultorSize()) {
			String s = "scotta5250maximise";
			if (isX3270Application()) {
				s = "scotta3270maximise";
			}
			Entity.currentEntity().setAttribute(s, 
				TypeConvertor.getStringValue(maxEmultorSize));
		}
	}

	public boolean getIsMenuBar() {
		String s = "scotta5250topmenubar";
		if (isX3270Application()) {
			s = "scotta3270topmenubar";
		}
		return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute(s));
	}
	
	public void setIsMenuBar(boolean menuBar) {
	//	save attribute if necessary
		if (menuBar != getIsMenuBar()) {
			String s = "scotta5250topmenubar";
			if (isX3270Application()) {
				s = "scotta3270topmenubar";
			}
			Entity.currentEntity().setAttribute(s, 
				TypeConvertor.getStringValue(menuBar));
		}
	}

	public boolean getIsFileSettingsMenu() {
		String s = "scotta5250settingsitem";
		if (isX3270Application()) {
			s = "scotta3270settingsitem";
		}
		return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute(s));
	}
	
	public void setIsFileSettingsMenu(boolean fileSettingsMenu) {
	//	save attribute if necessary
		if (fileSettingsMenu != getIsFileSettingsMenu()) {
			String s = "scotta5250settingsitem";
			if (isX3270Application()) {
				s = "scotta3270settingsitem";
			}
			Entity.currentEntity().setAttribute(s, 
				TypeConvertor.getStringValue(fileSettingsMenu));
		}
	}

	public String getSoftButtonLevel() {
		String s = "scotta5250buttonlevels";
		if (isX3270Application()) {
			s = "scotta3270buttonlevels";
		}
		return Entity.currentEntity().getAttribute(s);
	}

	public void setSoftButtonLevel(String level) {
	//	save attribute if necessary
		if (level.length() > 0 && !level.equals(getSoftButtonLevel())) {
			String s = "scotta5250buttonlevels";
			if (isX3270Application()) {
				s = "scotta3270buttonlevels";
			}
			Entity.currentEntity().setAttribute(s, level);
		}
	}
	
	public String getBackgroundColor() {
		String s = "scotta5250backgroundcolor";
		if (isX3270Application()) {
			s = "scotta3270backgroundcolor";
		}
		return Entity.currentEntity().getAttribute(s);
	}
	
	public void setBackgroundColor(String color) {
	//	save attribute if necessary
		if (!color.equals(getBackgroundColor())) {
			String s = "scotta5250backgroundcolor";
			if (isX3270Application()) {
				s = "scotta3270backgroundcolor";
			}
			Entity.currentEntity().setAttribute(s, color);
		}
	}

	public String getForegroundColor() {
		String s = "scotta5250foregroundcolor";
		if (isX3270Application()) {
			s = "scotta3270foregroundcolor";
		}
		return Entity.currentEntity().getAttribute(s);
	}
	
	public void setForegroundColor(String color) {
	//	save attribute if necessary
		if (!color.equals(getForegroundColor())) {
			String s = "scotta5250foregroundcolor";
			if (isX3270Application()) {
				s = "scotta3270foregroundcolor";
			}
			Entity.currentEntity().setAttribute(s, color);
		}
	}

	public String getKeyboardType() {
		String s = "scotta5250keyboardtype";
		if (isX3270Application()) {
			s = "scotta3270keyboardtype";
		}
		return Entity.currentEntity().getAttribute(s);
	}
	
	public void setKeyboardType(String val) {
	//	save attribute if necessary
		if (val.length() > 0 && !val.equals(getKeyboardType())) {
			String s = "scotta5250keyboardtype";
			if (isX3270Application()) {
				s = "scotta3270keyboardtype";
			}
			Entity.currentEntity().setAttribute(s, val);
		}
	}
	
/***********************************************************************
 *	Entity Model Logic required JSF Managed Bean Properties
 ***********************************************************************/

    public boolean isRoot() {
    	// Reports InterId.isParentRoot for the current entity. The printing label and help panel
    	// use the same test to choose global over parent wording.
    	return Entity.currentEntity().getId().isParentRoot();
    }

    public boolean isDocument() {
        // Each of these type tests compares the current entity's InterId type with one
        // InterId.Type constant.
        return Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_DOCUMENT);
    }

    public boolean isX11Application() {
        return Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_X_APPLICATION);
    }

    public boolean isCharApplication() {
        return Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_CHAR_APPLICATION);
    }

    public boolean isX5250Application() {
        return Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_X5250_APPLICATION);
    }

    public boolean isX3270Application() {
        return Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_X3270_APPLICATION);
    }

    public boolean isWinApplication() {
        return Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_WIN_APPLICATION);
    }

    public boolean isApplication() {
        // Delegates to InterId.isApplication instead of combining the type tests above.
        return Entity.currentEntity().getId().isApplication();
    }

    public boolean isGroup() {
        return Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_GROUP);
    }

    public boolean isVtOrWyseCharApplication() {
        // Both conditions read the stored emulation type, not a value posted in this request.
        return isCharApplication() && (getEmulationType().equals("vt420") ||
            getEmulationType().equals("wyse60"));
    }
	
/***********************************************************************
 *	Context Sharing Model Logic required JSF Managed Bean Properties
 ***********************************************************************/

	private Option[] connectionMethods;
    /**
     * Filled by initLists. Stays null for entity types that no connection branch covers, such as
     * Windows applications.
     */
    public Option[] getConnectionMethods() {
		return connectionMethods;
    }
	
	private Option[] resumableChoices;
    public Option[] getResumableChoices() {
		return resumableChoices;
    }

	private Option[] sessionEnds;
    /**
     * Same fixed six choices for every entity type.
     */
    public Option[] getSessionEnds() {
		return sessionEnds;
    }

	private Option[] windowCloseActions;
    /**
     * Four actions for "awtwindow" and "multiplewindows" window types, otherwise only
     * "notapplicable".
     */
    public Option[] getWindowCloseActions() {
		return windowCloseActions;
    }

	private Option[] windowTypes;
    /**
     * Null for any entity that is neither a character, Windows, X11, X3270 nor X5250 application.
     */
    public Option[] getWindowTypes() {
		return windowTypes;
    }

	private Option[] emulationTypes;
    public Option[] getEmulationTypes() {
		return emulationTypes;
    }

	private Option[] terminalTypes;
    public Option[] getTerminalTypes() {
		return terminalTypes;
    }

	private Option[] windowColorTypes;
    public Option[] getWindowColorTypes() {
		return windowColorTypes;
    }

	private Option[] colorDepths;
    /**
     * Null for character applications, which no colour depth branch covers.
     */
    public Option[] getColorDepths() {
		return colorDepths;
    }

	private Option[] fontFamilies;
    public Option[] getFontFamilies() {
		return fontFamilies;
    }

	private Option[] borderStyles;
    public Option[] getBorderStyles() {
		return borderStyles;
    }

	private Option[] cursors;
    public Option[] getCursors() {
		return cursors;
    }

	private Option[] scrollStyles;
    public Option[] getScrollStyles() {
		return scrollStyles;
    }

	private Option[] vt420StatusLines;
    public Option[] getVt420StatusLines() {
		return vt420StatusLines;
    }

	private Option[] wyse60StatusLines;
    public Option[] getWyse60StatusLines() {
		return wyse60StatusLines;
    }

	private Option[] loadBalAlgos;
    public Option[] getLoadBalAlgos() {
		return loadBalAlgos;
    }

	private Option[] commandCompressions;
    public Option[] getCommandCompressions() {
		return commandCompressions;
    }

	private Option[] commandExecutions;
    public Option[] getCommandExecutions() {
		return commandExecutions;
    }

	private Option[] interlacedImages;
    public Option[] getInterlacedImages() {
		return interlacedImages;
    }

	private Option[] colorQualities;
    /**
     * Its contents depend on whether the stored colour depth is exactly "16".
     */
    public Option[] getColorQualities() {
		return colorQualities;
    }

	private Option[] escapeSequences;
    public Option[] getEscapeSequences() {
		return escapeSequences;
    }

	private Option[] codePages;
    /**
     * Null unless the stored emulation is vt420, wyse60 or scoconsole.
     */
    public Option[] getCodePages() {
		return codePages;
    }

	private Option[] telnetCloseActions;
    public Option[] getTelnetCloseActions() {
		return telnetCloseActions;
	}

	private Option[] softButtonLevels;
    public Option[] getSoftButtonLevels() {
		return softButtonLevels;
	}

	private Option[] keyboardTypes;
    public Option[] getKeyboardTypes() {
		return keyboardTypes;
	}

	/**
	 * Builds the page load script as text: five update calls, then updateTerminalType with three
	 * localised labels.
	 */
	public String getOnLoadJS() {
		StringBuffer onLoad = new StringBuffer();
		onLoad.append("this.onLoad = ");
		onLoad.append("updateWindowColor(); ");
		onLoad.append("updateWindowType(); ");
		onLoad.append("updateWindowManager(); ");
		onLoad.append("updateFontSize(); ");
		onLoad.append("updateStatusLine(); ");
		// The labels go in the order ansi, vt220, wyse60, matching the default terminal types that
		// setTerminalType pairs with scoconsole, vt420 and wyse60.
		onLoad.append("updateTerminalType('");
		onLoad.append(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
			"application_terminalType_ansi_value"));
		onLoad.append("', '");
		onLoad.append(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
			"application_terminalType_vt220_value"));
		onLoad.append("', '");
		onLoad.append(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
			"application_terminalType_wyse60_value"));
		onLoad.append("');");
		return onLoad.toString();
	}

/**
 *	<p>Initialize drop down lists.
 */
     @Override
     protected void initLists() {
	//	Client Communication lists
     	if (isCharApplication()) {
			// Character applications get telnet and ssh choices.
			connectionMethods = new Option [] {
				new Option ("telnet", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_connectionMethod_telnet_value")),
				new Option ("ssh", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_connectionMethod_ssh_value"))
			};
		} else if (isX11Application() || isX3270Application() || isX5250Application()) {
			// X11, X3270 and X5250 get the same two choices as character applications. Windows
			// applications and all other types leave connectionMethods unset.
			connectionMethods = new Option [] {
				new Option ("telnet", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_connectionMethod_telnet_value")),
				new Option ("ssh", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_connectionMethod_ssh_value"))
			};
		}

		// Reads the stored window type, so a type changed in this request affects these choices
		// only after the lists are rebuilt.
		String windowType = getWindowType();
		if (windowType.equals("awtwindow")) {
			// Same four close actions as the "multiplewindows" branch.
			windowCloseActions = new Option [] {
				new Option ("notifyclient", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowCloseAction_notifyclient_value")),
				new Option ("killclient", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowCloseAction_killclient_value")),
				new Option ("suspendsession", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowCloseAction_suspendsession_value")),
				new Option ("endsession", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowCloseAction_endsession_value"))
			};

		} else if (windowType.equals("multiplewindows")) {
			windowCloseActions = new Option [] {
				new Option ("notifyclient", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowCloseAction_notifyclient_value")),
				new Option ("killclient", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowCloseAction_killclient_value")),
				new Option ("suspendsession", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowCloseAction_suspendsession_value")),
				new Option ("endsession", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowCloseAction_endsession_value"))
			};
		} else {
			// Any other window type offers only "notapplicable", which getWindowCloseAction also
			// returns for those types.
			windowCloseActions = new Option [] {
				new Option ("notapplicable", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowCloseAction_notapplicable_value"))
				};
		}
		
	//	Context Sharing lists
     	if (isCharApplication()) {
			// Character applications offer a single window or kiosk mode.
			windowTypes = new Option [] {
				new Option ("awtwindow", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowType_awtwindow_value")),
				new Option ("kiosk", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowType_kiosk_value"))
			};
		} else if (isWinApplication()) {
			// Windows applications add "seamlesswindows", one of the types that saveEntity forces
			// out of full screen.
			windowTypes = new Option [] {
				new Option ("seamlesswindows", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowType_seamlesswindows_value")),
				new Option ("awtwindow", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowType_awtwindow_value")),
				new Option ("kiosk", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowType_kiosk_value"))
			};
		} else if (isX11Application() || isX3270Application() || isX5250Application()) {
			// X-based applications add "multiplewindows", which saveEntity also forces out of full
			// screen.
			windowTypes = new Option [] {
				new Option ("multiplewindows", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowType_multiplewindows_value")),
				new Option ("awtwindow", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowType_awtwindow_value")),
				new Option ("kiosk", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_windowType_kiosk_value"))
			};
		}

     	if (isWinApplication()) {
			// Windows applications get three depths. The "24" value carries the 24/32 label key.
			colorDepths = new Option [] {
				new Option ("8", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorDepth_8_value")),
				new Option ("16", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorDepth_16_value")),
				new Option ("24", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorDepth_24_32_value"))
			};
		} else if (isX11Application() || isX3270Application() || isX5250Application()) {
			// X-based applications also get the mixed depth values such as "16/8" and "8/24".
			colorDepths = new Option [] {
				new Option ("8", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorDepth_8_value")),
				new Option ("16", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorDepth_16_value")),
				new Option ("24", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorDepth_24_value")),
				new Option ("16/8", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorDepth_16/8_value")),
				new Option ("24/8", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorDepth_24/8_value")),
				new Option ("8/16", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorDepth_8/16_value")),
				new Option ("8/24", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorDepth_8/24_value"))
			};
		}

		// Only an exact stored "16" chooses the shorter list. Other depths, including "16/8", get
		// the list that tops out at "24".
		if (getColorDepth().equals("16")) {
			// The 16-bit list stops at quality "16".
			colorQualities = new Option [] {
				new Option ("automatic", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_automatic_value")),
				new Option ("best", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_best_value")),
				new Option ("16", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_16_value")),
				new Option ("15", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_15_value")),
				new Option ("12", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_12_value")),
				new Option ("9", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_9_value")),
				new Option ("6", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_6_value"))
			};
		} else {
			// The fuller list adds the "24", "21" and "18" qualities.
			colorQualities = new Option [] {
				new Option ("automatic", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_automatic_value")),
				new Option ("best", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_best_value")),
				new Option ("24", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_24_value")),
				new Option ("21", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_21_value")),
				new Option ("18", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_18_value")),
				new Option ("16", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_16_value")),
				new Option ("15", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_15_value")),
				new Option ("12", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_12_value")),
				new Option ("9", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_9_value")),
				new Option ("6", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_colorQuality_6_value"))
			};
		}

		// The emulation chooses the code page set. Any other emulation leaves codePages as it was.
		String emulationType = getEmulationType();
		if (emulationType.equals("vt420")) {
			codePages = new Option [] {
				new Option ("8859-1", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_codePage_8859-1_value")),
				new Option ("8859-2", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_codePage_8859-2_value"))
			};
		} else if (emulationType.equals("wyse60")) {
			codePages = new Option [] {
				new Option ("Multinational", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_codePage_Multinational_value")),
				new Option ("Mazovia", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_codePage_Mazovia_value")),
				new Option ("CP852", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_codePage_CP852_value"))
			};
		} else if (emulationType.equals("scoconsole")) {
			codePages = new Option [] {
				new Option ("437", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_codePage_437_value")),
				new Option ("850", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_codePage_850_value")),
				new Option ("852", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_codePage_852_value")),
				new Option ("860", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_codePage_860_value")),
				new Option ("863", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_codePage_863_value")),
				new Option ("865", 
					Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
					"application_codePage_865_value"))
			};
		}
		
		// The lists from here on are built the same way for every entity type.
		resumableChoices = new Option [] {
			new Option ("never", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_resumeSession_never_value")),
			new Option ("session", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_resumeSession_session_value")),
			new Option ("forever", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_resumeSession_forever_value"))
		};

		sessionEnds = new Option [] {
			new Option ("lastclient", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_sessionEnd_lastclient_value")),
			new Option ("windowmanager", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_sessionEnd_windowmanager_value")),
			new Option ("windowmanageralone", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_sessionEnd_windowmanageralone_value")),
			new Option ("loginscript", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_sessionEnd_loginscript_value")),
			new Option ("nowindows", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_sessionEnd_nowindows_value")),
			new Option ("loginscriptnowindows", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_sessionEnd_loginscriptnowindows_value"))
		};

		emulationTypes = new Option [] {
			new Option ("scoconsole", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_emulationType_scoconsole_value")),
			new Option ("vt420", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_emulationType_vt420_value")),
			new Option ("wyse60", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_emulationType_wyse60_value"))
		};
	
		// "default" and "other" match what getTerminalType returns. The "default" label reuses the
		// ansi label key.
		terminalTypes = new Option [] {
			new Option ("default", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_terminalType_ansi_value")),
			new Option ("other", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_terminalType_custom_value"))
		};

		windowColorTypes = new Option [] {
			new Option ("default", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_windowColor_default_value")),
			new Option ("color", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_windowColor_color_value"))
		};

		fontFamilies = new Option [] {
			new Option ("courier", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_font_courier_value")),
			new Option ("helvetica", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_font_helvetica_value")),
			new Option ("timesroman", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_font_timesroman_value"))
		};

		borderStyles = new Option [] {
			new Option ("normal", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_borderStyle_normal_value")),
			new Option ("indented", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_borderStyle_indented_value")),
			new Option ("raised", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_borderStyle_raised_value"))
		};

		cursors = new Option [] {
			new Option ("off", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_cursor_off_value")),
			new Option ("block", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_cursor_block_value")),
			new Option ("underline", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_cursor_underline_value"))
		};

		scrollStyles = new Option [] {
			new Option ("normal", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_scrollStyle_normal_value")),
			new Option ("jump", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_scrollStyle_jump_value")),
			new Option ("smooth", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_scrollStyle_smooth_value"))
		};

		vt420StatusLines = new Option [] {
			new Option ("none", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_statusLine_none_value")),
			new Option ("indicator", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_statusLine_indicator_value")),
			new Option ("host writable", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_statusLine_hostwritable_value"))
		};

		wyse60StatusLines = new Option [] {
			new Option ("none", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_statusLine_none_value")),
			new Option ("standard", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_statusLine_standard_value")),
			new Option ("extended", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_statusLine_extended_value"))
		};

		// Option values are the policy paths that saveEntity writes to
		// scottatier3loadbalancingalgorithm.
		loadBalAlgos = new Option [] {
			new Option (".../_beans/com.jalnotor.tta.server.loadbalancing.tier3.MemLoadBalancingPolicy", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_loadBalAlgo_mem_value")),
			new Option (".../_beans/com.jalnotor.tta.server.loadbalancing.tier3.CPULoadBalancingPolicy", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_loadBalAlgo_cpu_value")),
			new Option (".../_beans/com.jalnotor.tta.server.loadbalancing.tier3.StandardTier3LoadBalancingPolicy", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_loadBalAlgo_standard_value"))
		};

		commandCompressions = new Option [] {
			new Option ("automatic", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_commandCompression_automatic_value")),
			new Option ("on", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_commandCompression_on_value")),
			new Option ("off", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_commandCompression_off_value"))
		};

		commandExecutions = new Option [] {
			new Option ("automatic", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_commandExecution_automatic_value")),
			new Option ("on", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_commandExecution_on_value")),
			new Option ("off", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_commandExecution_off_value"))
		};

		interlacedImages = new Option [] {
			new Option ("automatic", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_interlacedImage_automatic_value")),
			new Option ("on", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_interlacedImage_on_value")),
			new Option ("off", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_interlacedImage_off_value"))
		};

		escapeSequences = new Option [] {
			new Option ("7-bit", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_escapeSequences_7-bit_value")),
			new Option ("8-bit", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_escapeSequences_8-bit_value"))
		};

		// The values are listed in display order, not numeric order: "0", "2", "3", "1".
		telnetCloseActions = new Option [] {
			new Option ("0", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_telnetCloseAction_0_value")),
			new Option ("2", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_telnetCloseAction_2_value")),
			new Option ("3", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_telnetCloseAction_3_value")),
			new Option ("1", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_telnetCloseAction_1_value"))
		};

		softButtonLevels = new Option [] {
			new Option ("0", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_softButtonLevel_0_value")),
			new Option ("1", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_softButtonLevel_1_value")),
			new Option ("2", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_softButtonLevel_2_value")),
			new Option ("3", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_softButtonLevel_3_value")),
			new Option ("4", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_softButtonLevel_4_value"))
		};

		keyboardTypes = new Option [] {
			new Option ("pc", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_keyboardType_pc_value")),
			new Option ("sun4", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_keyboardType_sun4_value")),
			new Option ("sun5", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_keyboardType_sun5_value")),
			new Option ("hp", 
				Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_keyboardType_hp_value"))
		};

  		// "2" comes first, the same default getClientPrinter and isLoadParentPrintingSettings
  		// apply to an empty value.
  		clientPrinterChoices = new Option [] {
			new Option ("2", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_clientPrinting_2_value")),
			new Option ("1", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_clientPrinting_1_value")),
			new Option ("0", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
				"application_clientPrinting_0_value"))
		};

		// Windows applications get only disabled and enabled, and possibleHosts is not filled for
		// them.
		if (isWinApplication()){
			ssoAuthTypes = new Option [] {
				new Option ("0", Context
						.getL10nMessage("com.sun.tta.confmgr.resource.cm",
								"application_ssoAuthType_disabled")),
				new Option ("1", Context
						.getL10nMessage("com.sun.tta.confmgr.resource.cm",
								"application_ssoAuthType_enabled")) };
		} else {
			// Other entity types also get the AUTO_PROV option, which getSsoAuthTypes may later
			// filter out.
			ssoAuthTypes = new Option [] {
					new Option ("0", Context
							.getL10nMessage("com.sun.tta.confmgr.resource.cm",
									"application_ssoAuthType_disabled")),
					new Option ("1", Context
							.getL10nMessage("com.sun.tta.confmgr.resource.cm",
									"application_ssoAuthType_enabled")),
					new Option (AUTO_PROV, Context
							.getL10nMessage("com.sun.tta.confmgr.resource.cm",
									"application_ssoAuthType_autoprovision")), };
				
		
			// list the servers assigned to this application
    		try {
				// Collects the servers assigned to this application as host choices for
				// auto-provision.
				Object[] servers = Entity.currentEntity()
					.getApplicationAssignmentDataProvider()
					.getAssignedServers().getObjects();
				// One option per assigned server, in the order the data provider returns them.
				possibleHosts = new Option[servers.length];
				for (int i = 0; i < servers.length; i++) {
					// Each entry is cast to AssignmentChain and its end entity taken. The server's
					// local path becomes the option value that saveEntity puts into the resource
					// id.
					InterId serverId = ((AssignmentChain) servers[i]).getEndEntity();
					possibleHosts[i] = new Option(serverId.getLocalPath(), 
					serverId.getUiName());
				}
			} catch (Exception e) {
				// Any failure here gives an empty host list, which makes getShowAutoProv false and
				// hides the auto-provision option.
				possibleHosts = new Option[0];
			}
		}		
		
	}
	
	/**
	 * Built by initLists with "2", "1" and "0" in that order.
	 */
	private Option [] clientPrinterChoices;
	public Option[] getClientPrinterChoices() {
		return clientPrinterChoices;
	}

	/**
	 * Full single sign-on option set from initLists; read through getSsoAuthTypes.
	 */
	private Option[] ssoAuthTypes;
	/**
	 * Null for Windows applications and until initLists runs; an empty array when the server
	 * lookup failed.
	 */
	private Option[] possibleHosts;

	public boolean getShowAutoProv() {
		// Auto-provision is offered only for X11 applications that have at least one assigned
		// server. A null or empty host list hides it.
		return isX11Application() && getPossibleHosts() != null && getPossibleHosts().length > 0;
	}

	public Option[] getSsoAuthTypes() {
		// Example: a character application gives false here, so the list returned is "0" and "1"
		// with the AUTO_PROV entry removed. The stored array itself is not changed.
		if (!getShowAutoProv()) {
			List<Option> otpions = new ArrayList<Option>();
			for (Option option : ssoAuthTypes) {
				// Option values are cast to String, which holds for every option initLists puts in
				// this array.
				if (!((String)option.getValue()).equals(AUTO_PROV)) {
					otpions.add(option);
				}
			}
			return otpions.toArray(new Option[0]);
		}
		return ssoAuthTypes;
	}
	
	/**
	 * Held from form submission until saveEntity sends it and clears it.
	 */
	private String selectedUser;
	/**
	 * The password is kept only in the bean until saveEntity passes it to the passcache command.
	 */
	public void setAutoPass(String password)
	{
		selectedPasswd = password;
	}
	
	public void setAutoUser(String user)
	{
		selectedUser = user;
	}
	
	/**
	 * Both credential getters return "", so stored or pending credentials are never shown in the
	 * form.
	 */
	public String getAutoUser() { return ""; }

	public String getAutoPass() { return ""; }

	/**
	 * Null or empty means no host can be chosen, and getShowAutoProv then hides auto-provision.
	 */
	public Option[] getPossibleHosts() {
		return possibleHosts;
	}

	/**
	 * Not cleared after save, so the chosen host stays selected.
	 */
	private String selectedHost;
	public String getSelectedHost() {
		return selectedHost;
	}
	
	public void setSelectedHost(String host) {
		selectedHost = host;
	}

	/**
	 * Cleared by saveEntity right after the passcache command is issued.
	 */
	private String selectedPasswd;

	/**
	 * Takes no action; read-only state comes only from AdminResources.
	 */
	public void setReadOnly(boolean ro){}
	
	public boolean getReadOnly()
	{
		// Asks AdminResources for the read-only state under the key "ens".
		return AdminResources.currentResources().isReadOnly("ens");
	}
	
}
