/*
 * Backs a settings page for array-wide server configuration. Every property maps to one named
 * attribute on the object returned by Server.arrayServer(), through a getter and a setter. Boolean
 * properties are converted to and from strings, either through TypeConvertor or through fixed word
 * pairs such as "checked"/"unchecked". Most setters compare the incoming value with the current
 * one and call setAttribute only when they differ. A few changes also post a restart-all-servers
 * alert. The two third-tier password dialog flags are only buffered in fields, and saveServer
 * folds them into one attribute before calling save().
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.Server;
import com.sun.web.ui.model.Option;

import java.rmi.RemoteException;

/**
 * Apart from the two buffered dialog flags and the menu arrays, the bean holds no attribute
 * values. Each getter asks the array server again, and each setter compares against a fresh read.
 * Two calls to the same getter therefore report whatever the server object holds at that moment.
 */
public class ArrayBean {
    
    /**
     * Menu contents for the drop-down properties, filled once by initLists from the constructor.
     * Each Option pairs the string stored in the attribute (first argument) with a localized
     * label. The getters hand out these same array instances on every call.
     */
    private Option[] audioQualities;
    private Option[] unixAudioQualities;
    private Option[] emulatorSessionServers;
    private Option[] applicationHostingServers;
    private Option[] passwordExpiredChoices;
    private Option[] clientPrinterChoices;       
    private Option[] passcacheOptions;
    /**
     * Pending choices for the third-tier password dialog, left null until the matching setter
     * runs. The setters write nothing to the server. saveServer turns whatever was set into one of
     * "user", "system" or "none", and when both fields are still null it leaves the attribute
     * alone.
     */
    private Boolean mIsAuthDialogShiftClick = null;
    private Boolean mIsAuthDialogPwdPb      = null;

    /**
     * Calls resetChangedAttributes on the array server before anything else. Then it builds the
     * option menus, so every menu getter returns a filled array from the first call on.
     */
    public ArrayBean() {
        Server.arrayServer().resetChangedAttributes();
	initLists();
    }
    
    /**
     * Resolves the buffered dialog flags, then calls save() on the array server and returns the
     * fixed string "success". A RemoteException from any server call propagates to the caller
     * instead of the return value.
     */
    public String saveServer() throws RemoteException {

        // Set special attribute for AllowThirdTierPasswordDialog
        if ((mIsAuthDialogShiftClick == null) &&
            (mIsAuthDialogPwdPb == null)) {
            // nothing to do
        } else {
            String currentValue =
                Server.arrayServer().getAttribute("lorranix-config-applaunch-allowthirdtierpassworddialog");
            String newValue;
            // Shift-click wins over the password flag. For example, shift-click TRUE with password
            // FALSE still gives "user", and shift-click FALSE with password TRUE gives "system".
            // If only one field was set, the other stays null; Boolean.TRUE.equals(null) is false,
            // so it counts as off.
            if (Boolean.TRUE.equals(mIsAuthDialogShiftClick)) {
                newValue = "user";
            } else if (Boolean.TRUE.equals(mIsAuthDialogPwdPb)) {
                newValue = "system";
            } else {
                newValue = "none";
            }

            // Same compare-then-write rule as the ordinary setters: a derived value equal to the
            // stored string causes no setAttribute call.
            if (!newValue.equals(currentValue)) {
                Server.arrayServer().setAttribute("lorranix-config-applaunch-allowthirdtierpassworddialog",
                                                   newValue);
            }
        }

	// Reached on every call, whether or not the dialog branch wrote anything. Values passed to
	// setAttribute by the other setters are thus followed by save() here.
	Server.arrayServer().save();
	return "success";
    }
    
    /**
     * Posts an "info" alert with the restart-all-servers label key and a localized detail text
     * limited by Context.getDisplayLimit(). Every call site sits inside a changed-value check,
     * right before the write, so an unchanged value never produces the alert.
     */
    private void setRestartAllServersAlert() {
        ConfigManagerBean.getBean().setLazyAlertBinding("info", 
							"restartAllServers_info_label", 
							Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
									       "restartAllServers_info_detail", 
									       Context.getDisplayLimit()));
    }
    
    private void setRestartServerAlert() {
        ConfigManagerBean.getBean().setLazyAlertBinding("info", 
							"restartServer_info_label", 
							Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", 
									       "restartServer_info_detail", 
									       Context.getDisplayLimit()));
    }

    
    /// config.array.tokenlogin.enabled [0,1] (browse) ///
    public boolean getIsTokenGenerated() {
	// Stored string to boolean goes through TypeConvertor.getBooleanValue. The setter converts
	// back with getStringValue, so both directions use the same helper.
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-components-authenticationtokenloginhandler");
	return TypeConvertor.getBooleanValue(tempValue);
    }    

    /**
     * Writes on every call, without comparing against the stored value and without any alert.
     */
    public void setIsTokenGenerated(boolean val) {
        Server.arrayServer().setAttribute("lorranix-config-components-authenticationtokenloginhandler", 
			  TypeConvertor.getStringValue(val));
    }
    
    /// config.array.unsecureport [string] ///
    public String getUnencrypted() {
        // The port is kept and returned as a raw string; nothing here parses it as a number.
        return Server.arrayServer().getAttribute("lorranix-config-array-externalport");
    }
    public void setUnencrypted(String val) {
        // Plain string equality decides the change. "8080" and " 8080" count as different values,
        // so the second one raises the restart alert and is written.
        if (!val.equals(getUnencrypted())) {
       	    setRestartAllServersAlert();
	    Server.arrayServer().setAttribute("lorranix-config-array-externalport", 
				  val);
	}
    }
    
    /// config.array.secureport [string] ///
    public String getEncrypted() {
        return Server.arrayServer().getAttribute("lorranix-config-array-secureport");
    }
    public void setEncrypted(String val) {
        // Same rule as setUnencrypted: an actual change posts the restart-all-servers alert, then
        // the new string is stored.
        if (!val.equals(getEncrypted())) {
       	    setRestartAllServersAlert();
	    Server.arrayServer().setAttribute("lorranix-config-array-secureport", 
				  val);
	}
    }

    /// config.server.logfilter [string] (multi) ///
    public String getLogFilters() {
	// Joins the multi-valued attribute into one text block with CRLF between entries. For example,
	// {"a","b"} becomes "a\r\nb", a single entry comes back unchanged, and an empty array gives
	// "".
	String[] logFilters = Server.arrayServer().getAttributes("lorranix-config-server-logfilter");
	StringBuffer strBuff = new StringBuffer();
	for (int i = 0; i < logFilters.length; i++) {
	    // The last entry gets no separator, so the text ends without a trailing line break. That
	    // keeps it equal to what the setter receives when nothing was edited.
	    if (i == (logFilters.length - 1)) {
		strBuff = strBuff.append(logFilters[i]);
	    } else {
		strBuff = strBuff.append(logFilters[i]).append("\r\n");
	    }
	}
	return strBuff.toString();
    }
    
    public void setLogFilters(String val) {
	// Compares against the joined form, so unedited text does not trigger a write. Splitting on
	// CRLF reverses getLogFilters: "a\r\nb" becomes {"a","b"}. String.split drops trailing empty
	// strings, so "a\r\nb\r\n" also gives {"a","b"}. Lines separated only by "\n" stay together in
	// one entry.
	if (!val.equals(getLogFilters())) {
	    final String TOKENS = "\r\n";
	    String[] logFilters = val.split(TOKENS);
	    Server.arrayServer().setMultiAttribute("lorranix-config-server-logfilter", logFilters);
	}
    }    
    
    // Debug only
    private void printBytes(byte[] bytes) {
	for (int i = 0; i < bytes.length; i++)
	    System.out.print(bytes[i]);
	System.out.flush();
    }
    
    /// config.security.billingservice.enabled [0,1] (all) ///
    public boolean getIsBillingServiceEnabled() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-components-billingservice");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsBillingServiceEnabled(boolean val) {
	// A change to the billing-service flag raises the restart-all-servers alert before the write.
	// An unchanged flag does nothing.
	if (val != getIsBillingServiceEnabled()) {
	    setRestartAllServersAlert();
            Server.arrayServer().setAttribute("lorranix-config-components-billingservice", 
			  TypeConvertor.getStringValue(val));		  	    
        }
    }
    
    /// config.array.resourcesync.enabled [boolean] (all) ///
    public boolean getIsResourceSyncEnabled() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-array-synchronisation-search-enabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsResourceSyncEnabled(boolean val) {
	// Unlike the billing flag, a change here raises no alert; it only writes the converted string.
	if (val != getIsResourceSyncEnabled()) {
            Server.arrayServer().setAttribute("lorranix-config-array-synchronisation-search-enabled", 
			  TypeConvertor.getStringValue(val));
        }
    }
    
    /// config.cdm.windows.enabled [0,1] (browse) ///
    public boolean getIsWindowsCDMEnabled() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-cdm-windowsenabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsWindowsCDMEnabled(boolean val) {
	// The Windows device flag changes silently. Its Unix counterpart below posts the
	// restart-all-servers alert.
	if (val != getIsWindowsCDMEnabled()) {
            Server.arrayServer().setAttribute("lorranix-config-cdm-windowsenabled", 
			  TypeConvertor.getStringValue(val));
        }
    }

    /// config.cdm.unix.enabled [0,1] (browse) ///
    public boolean getIsUnixCDMEnabled() {
        String tempValue = Server.arrayServer().getAttribute("lorranix-config-cdm-unixenabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsUnixCDMEnabled(boolean val) {
	// A changed Unix device flag posts the restart alert first and then stores the converted
	// string.
	if (val != getIsUnixCDMEnabled()) {
	    setRestartAllServersAlert();	    
            Server.arrayServer().setAttribute("lorranix-config-cdm-unixenabled", 
			  TypeConvertor.getStringValue(val));
        }
    }

    /// config.dyndevice.enabled [0,1] (browse) ///
    public boolean getIsDynDeviceEnabled() {
        String tempValue = Server.arrayServer().getAttribute("lorranix-config-dyndevice-enabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsDynDeviceEnabled(boolean val) {
	// Boolean comparison against the parsed stored value, so rewriting the same state never
	// reaches setAttribute.
	if (val != getIsDynDeviceEnabled()) {
            Server.arrayServer().setAttribute("lorranix-config-dyndevice-enabled", 
			  TypeConvertor.getStringValue(val));
        }
    }

    /// config.scard.enabled [0,1] (browse) ///
    public boolean getIsSmartCardEnabled() {
        String tempValue = Server.arrayServer().getAttribute("lorranix-config-scard-enabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsSmartCardEnabled(boolean val) {
	// Only a real change of the smart card flag is written, as the string TypeConvertor produces
	// for the boolean.
	if (val != getIsSmartCardEnabled()) {
            Server.arrayServer().setAttribute("lorranix-config-scard-enabled", 
			  TypeConvertor.getStringValue(val));
        }
    }
    
    /// config.audio.enabled [0,1] (all) ///
    public boolean getIsAudioEnabled() {
        String tempValue = Server.arrayServer().getAttribute("lorranix-config-audio-enabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsAudioEnabled(boolean val) {
	// Compare-then-write with no alert. Audio input has its own flag, handled by
	// setIsAudioInEnabled.
	if (val != getIsAudioEnabled()) {
            Server.arrayServer().setAttribute("lorranix-config-audio-enabled", 
			  TypeConvertor.getStringValue(val));
        }
    }
    
    /// config.audio.quality [string] (all) ///    
    public String getAudioQuality() {
        return Server.arrayServer().getAttribute("lorranix-config-audio-quality");
    }
    
    /**
     * Any non-empty string that differs from the stored one is written as is. The menu offers
     * "low", "medium" and "high" from initLists, but the value is not checked against them.
     */
    public void setAudioQuality(String val) {
	// Empty selections are ignored
        if ((val.length() > 0) && (!val.equals(getAudioQuality()))) {
            Server.arrayServer().setAttribute("lorranix-config-audio-quality", val);
        }
    }
        
    /**
     * Returns the array built in initLists, not a copy.
     */
    public Option[] getAudioQualities(){
        return audioQualities;
    }
    
    /// config.unixaudio.enabled [0,1] (all) ///
    public boolean getIsUnixAudioEnabled() {
        String tempValue = Server.arrayServer().getAttribute("lorranix-config-unixaudio-enabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsUnixAudioEnabled(boolean val) {
	if (val != getIsUnixAudioEnabled()) {
            Server.arrayServer().setAttribute("lorranix-config-unixaudio-enabled", 
			  TypeConvertor.getStringValue(val));
        }
    }

    /// config.unixaudioin.enabled [0,1] (all) ///
    public boolean getIsUnixAudioInEnabled() {
        String tempValue = Server.arrayServer().getAttribute("lorranix-config-unixaudioin-enabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsUnixAudioInEnabled(boolean val) {
	if (val != getIsUnixAudioInEnabled()) {
            Server.arrayServer().setAttribute("lorranix-config-unixaudioin-enabled", 
			  TypeConvertor.getStringValue(val));
        }
    }

    /// config.unixaudio.quality [string] (all) ///    
    public String getUnixAudioQuality() {
        return Server.arrayServer().getAttribute("lorranix-config-unixaudio-quality");
    }
    
    public void setUnixAudioQuality(String val) {
	// Empty selections are ignored
        if ((val.length() > 0) && (!val.equals(getUnixAudioQuality()))) {
            Server.arrayServer().setAttribute("lorranix-config-unixaudio-quality", val);
        }
    }
    
    /// config.unixaudio.quality [menu] (all) ///
    public Option[] getUnixAudioQualities(){
        // The same array instance built at construction, with the values "low", "medium" and
        // "high".
        return unixAudioQualities;
    }
    
    /// config.audioin.enabled [0,1] (all) ///
    public boolean getIsAudioInEnabled() {
        String tempValue = Server.arrayServer().getAttribute("lorranix-config-audioin-enabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsAudioInEnabled(boolean val) {
	// Writes only when the boolean differs from the parsed stored value.
	if (val != getIsAudioInEnabled()) {
            Server.arrayServer().setAttribute("lorranix-config-audioin-enabled", 
			  TypeConvertor.getStringValue(val));
        }
    }
         
    /// config.array.editprofile.enabled [0,1] (all) ///
    public boolean getIsClientProfileEnabled() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-array-editprofile");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsClientProfileEnabled(boolean val) {
	// Boolean compare against the stored flag, then one converted write.
	if (val != getIsClientProfileEnabled()) {
            Server.arrayServer().setAttribute("lorranix-config-array-editprofile", 
			  TypeConvertor.getStringValue(val));
        }
    }

    /// config.serialport.enabled 0,1 (all) ///
    public boolean getIsSerialPortEnabled() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-serialport-enabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsSerialPortEnabled(boolean val) {
	// Writes only when the requested state differs from the stored one.
	if (val != getIsSerialPortEnabled()) {
            Server.arrayServer().setAttribute("lorranix-config-serialport-enabled", 
			  TypeConvertor.getStringValue(val));
        }
    }

    /// config.array.clipboard.enabled 0,1 (all) ///
    public boolean getIsClipboardEnabled() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-array-clipboard-enabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsClipboardEnabled(boolean val) {
	// Same change check as the other boolean properties, with no restart alert.
	if (val != getIsClipboardEnabled()) {
            Server.arrayServer().setAttribute("lorranix-config-array-clipboard-enabled", 
			  TypeConvertor.getStringValue(val));
        }
    }
    
    /// config.array.clipboard.clientlevel [32,16,8] (all) ///
    public String getClipboardLevel() {
        return Server.arrayServer().getAttribute("lorranix-config-array-clipboard-clientlevel");
    }
    
    public void setClipboardLevel(String val) {
        // The level is stored as the raw string from the form. Only equality is checked, not
        // membership in the values named in the comment above.
        if (!val.equals(getClipboardLevel())) {
            Server.arrayServer().setAttribute("lorranix-config-array-clipboard-clientlevel", val);
        }
    }
    
    /// config.array.xrandr.enabled 0,1 (all) ///
    public boolean getIsRandrEnabled() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-array-xrandr-enabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsRandrEnabled(boolean val) {
	// Compare-then-write with no alert.
	if (val != getIsRandrEnabled()) {	    
            Server.arrayServer().setAttribute("lorranix-config-array-xrandr-enabled", 
			  TypeConvertor.getStringValue(val));
        }
    }
    
    /// config.xpeconfig.timezonemapfile [string] (all) ///
    public String getTimeZoneMap() {
        return Server.arrayServer().getAttribute("lorranix-config-xpeconfig-timezonemapfile");
    }
    
    public void setTimeZoneMap(String val) {
        // The map file setting is a plain string; any differing text, including an empty one,
        // replaces the stored value.
        if (!val.equals(getTimeZoneMap())) {
            Server.arrayServer().setAttribute("lorranix-config-xpeconfig-timezonemapfile", val);
        }
    }
    
    /// config.security.freshkeyonrestart.enabled [0,1] (all) ///
    public boolean getIsEncryptKeyEnabled() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-security-freshkeyonrestart");
	return TypeConvertor.getBooleanValue(tempValue);
    }  
    
    public void setIsEncryptKeyEnabled(boolean val) {
        // A change here posts the restart-all-servers alert, like the port and billing setters.
        if (val != getIsEncryptKeyEnabled()) {
	    setRestartAllServersAlert();	    
            Server.arrayServer().setAttribute("lorranix-config-security-freshkeyonrestart", 
			  TypeConvertor.getStringValue(val));
        }
    }
    
    /// config.security.namemap.timeout [(xpeconfig.printing.timeout)] (all) ///
    public String getPrintTimeout() {
        return Server.arrayServer().getAttribute("lorranix-config-security-namemap-timeout");
    }
    
    public void setPrintTimeout(String val) {
        // The timeout is kept as text; no numeric range is enforced before writing.
        if (!val.equals(getPrintTimeout())) {
            Server.arrayServer().setAttribute("lorranix-config-security-namemap-timeout", val);
        }
    } 

    /// config.components.ipconnectionfilter.enabled [0,1] (all) ///
    public boolean getIsConnectionDefEnabled() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-components-ipconnectionfilter");
	return TypeConvertor.getBooleanValue(tempValue);
    }  
    
    public void setIsConnectionDefEnabled(boolean val) {
	// Writes only when the parsed stored flag differs.
	if (val != getIsConnectionDefEnabled()) {
            Server.arrayServer().setAttribute("lorranix-config-components-ipconnectionfilter", 
			  TypeConvertor.getStringValue(val));
        }
    }
    
    /// config.xpeconfig.xsecurity [0,1] (all) ///
    public boolean getIsXAuth() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-xpeconfig-xsecurity");
	return TypeConvertor.getBooleanValue(tempValue);	
    }
    
    public void setIsXAuth(boolean val) {
	// Change check against the parsed value, then a converted write.
	if (val != getIsXAuth()) {
            Server.arrayServer().setAttribute("lorranix-config-xpeconfig-xsecurity", 
			  TypeConvertor.getStringValue(val));
        }
    }
    
    /// config.array.tier2LoadBalancing.algorithm [observable] ///    
    public String getEmulatorSessionServer() {
        return Server.arrayServer().getAttribute("lorranix-config-array-tier2loadbalancing-algorithm");
    }
    
    public void setEmulatorSessionServer(String val) {
        // Expects one of the bean-path values from emulatorSessionServers, but any differing
        // string is accepted and stored.
        if (!val.equals(getEmulatorSessionServer())) {
            Server.arrayServer().setAttribute("lorranix-config-array-tier2loadbalancing-algorithm", val);
        }
    }
    
    public Option[] getEmulatorSessionServers(){
        // Menu of the three tier-2 policy values built in initLists.
        return emulatorSessionServers;
    }

    /// config.security.tier3loadbalancing.algorithm [observable] ///    
    public String getApplicationHostingServer() {
        return Server.arrayServer().getAttribute("lorranix-config-array-tier3loadbalancing-algorithm");
    }
    
    public void setApplicationHostingServer(String val) {
        // Same pattern for the tier-3 algorithm. Note that the getter reads an "array" attribute
        // despite the "security" key in the comment above.
        if (!val.equals(getApplicationHostingServer())) {
            Server.arrayServer().setAttribute("lorranix-config-array-tier3loadbalancing-algorithm", val);
        }
    }
    
    public Option[] getApplicationHostingServers(){
        // Menu of the three tier-3 policy values built in initLists.
        return applicationHostingServers;
    }
    
    /// config.security.cachedpassword.activated [0,1] observable ///
    public boolean getIsPassCacheActivated() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-components-cachepasswordloginhandler");
	return TypeConvertor.getBooleanValue(tempValue);	
    }
    
    public void setIsPassCacheActivated(boolean val) {
	// Writes only on a change of the activation flag.
	if (val != getIsPassCacheActivated()) {	    
            Server.arrayServer().setAttribute("lorranix-config-components-cachepasswordloginhandler", 
			  TypeConvertor.getStringValue(val));
        }
    }
    
    /// config.security.trycachedttaloginpassword.enabled [0,1] observable ///
    public boolean getIsPassCacheUsed() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-security-trycachedttaloginpassword");
	return TypeConvertor.getBooleanValue(tempValue);	
    }
    
    public void setIsPassCacheUsed(boolean val) {
	// Compare-then-write for the cached-password flag, with no alert.
	if (val != getIsPassCacheUsed()) {	    
            Server.arrayServer().setAttribute("lorranix-config-security-trycachedttaloginpassword", 
			  TypeConvertor.getStringValue(val));
        }
    }

    /// config.applaunch.allowsmartcard [0,1] (all) ///
    public boolean getIsSmartCardAllowed() {
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-applaunch-auth-allowsmartcard");
	return TypeConvertor.getBooleanValue(tempValue);	
    }
    
    public void setIsSmartCardAllowed(boolean val) {
	// Writes the converted flag only when it differs from the stored one.
	if (val != getIsSmartCardAllowed()) {	    
            Server.arrayServer().setAttribute("lorranix-config-applaunch-auth-allowsmartcard", 
			  TypeConvertor.getStringValue(val));
        }
    }

    /// config.applaunch.allowthirdtierpassworddialog [string] (all) ///
    public boolean getIsAuthDialogShiftClick() {
        String tempValue =
            Server.arrayServer().getAttribute("lorranix-config-applaunch-allowthirdtierpassworddialog");
        // True only for the exact string "user"; "system", "none" or any other value reads false.
        return tempValue.equals("user");
    }

    public void setIsAuthDialogShiftClick(boolean val) {
        // Only records the choice. The server attribute is updated in saveServer, so reading the
        // getter before saving still shows the stored value.
        mIsAuthDialogShiftClick = val;
    }


    public boolean getIsAuthDialogPwdPb() {
        String tempValue =
            Server.arrayServer().getAttribute("lorranix-config-applaunch-allowthirdtierpassworddialog");
        // True for every stored value except "none". With "user", both this getter and
        // getIsAuthDialogShiftClick report true, which matches saveServer mapping shift-click to
        // "user" whatever this flag holds.
        return !tempValue.equals("none");
    }

    public void setIsAuthDialogPwdPb(boolean val) {
        // Buffered like the shift-click flag. In saveServer it only matters when shift-click is
        // not TRUE.
        mIsAuthDialogPwdPb = val;
    }

    /// config.applaunch.agedthirdtierpassword [string] (all) ///    
    public String getPasswordExpired() {
        return Server.arrayServer().getAttribute("lorranix-config-applaunch-agedthirdtierpassword");
    }

    public void setPasswordExpired(String val) {
        // Expects one of "dialog", "manual" or "none" from passwordExpiredChoices; only a
        // differing string is written.
        if (!val.equals(getPasswordExpired())) {
            Server.arrayServer().setAttribute("lorranix-config-applaunch-agedthirdtierpassword", val);
        }
    }

    public Option[] getPasswordExpiredChoices(){
        return passwordExpiredChoices;
    }

    public boolean getIsPasswordBoxChecked(){
        String tempValue = Server.arrayServer().getAttribute("lorranix-config-applaunch-savepassworduiinitialstate");
        // Only the exact string "checked" reads true.
        return tempValue.equals("checked");
    }

    public void setIsPasswordBoxChecked(boolean value){
        // The early return compares with the getter. For example, with an empty stored value the
        // getter reads false, so setting false writes nothing, and "unchecked" is never stored in
        // that case.
        if (value == getIsPasswordBoxChecked()){
            return;
        }
        // The checkbox state is stored as the word "checked" or "unchecked", not as a
        // TypeConvertor boolean string.
        if (value){
            Server.arrayServer().setAttribute("lorranix-config-applaunch-savepassworduiinitialstate", "checked");
        }
        else{
            Server.arrayServer().setAttribute("lorranix-config-applaunch-savepassworduiinitialstate", "unchecked");
        }
    }

    public boolean getIsPasswordBoxModifiable(){
        String tempValue = 
	    Server.arrayServer().getAttribute("lorranix-config-applaunch-savepassworduiactivestate");
        // Parsed with TypeConvertor, although the setter below stores "enabled" or "disabled".
        return TypeConvertor.getBooleanValue(tempValue);	
    }

    public void setIsPasswordBoxModifiable(boolean value){
        // The skip test compares against that TypeConvertor reading of the stored value.
        if (value == getIsPasswordBoxModifiable()){
            return;
        }
        // Stores the words "enabled" or "disabled" for the two states.
        if (value){
            Server.arrayServer().setAttribute("lorranix-config-applaunch-savepassworduiactivestate", 
                                               "enabled");
        }
        else{
            Server.arrayServer().setAttribute("lorranix-config-applaunch-savepassworduiactivestate", 
                                               "disabled");
        }
    }

    public boolean getIsSmartCardBoxChecked(){
        String tempValue = 
	    Server.arrayServer().getAttribute("lorranix-config-applaunch-auth-smartcard-alwaysui-initialstate");
        // As with the password box, only the exact string "checked" reads true.
        return tempValue.equals("checked");
    }

    public void setIsSmartCardBoxChecked(boolean value){
        // Returns early when the requested state equals the getter's reading, so matching states
        // are never rewritten.
        if (value == getIsSmartCardBoxChecked()){
            return;
        }
        // Writes "checked" or "unchecked", mirroring setIsPasswordBoxChecked for the smart card
        // attribute.
        if (value){
            Server.arrayServer().setAttribute("lorranix-config-applaunch-auth-smartcard-alwaysui-initialstate", 
                                               "checked");
        }
        else{
            Server.arrayServer().setAttribute("lorranix-config-applaunch-auth-smartcard-alwaysui-initialstate", 
                                               "unchecked");
        }
    }

    public boolean getIsSmartCardBoxModifiable(){
        String tempValue = 
	    Server.arrayServer().getAttribute("lorranix-config-applaunch-auth-smartcard-alwaysui-activestate");
        // Read through TypeConvertor, while the setter writes "enabled" or "disabled".
        return TypeConvertor.getBooleanValue(tempValue);	
    }

    public void setIsSmartCardBoxModifiable(boolean value){
        // No write when the requested state already matches the getter's parsed reading.
        if (value == getIsSmartCardBoxModifiable()){
            return;
        }
        if (value){
            Server.arrayServer().setAttribute("lorranix-config-applaunch-auth-smartcard-alwaysui-activestate", 
                                               "enabled");
        }
        else{
            Server.arrayServer().setAttribute("lorranix-config-applaunch-auth-smartcard-alwaysui-activestate", 
                                               "disabled");
        }
    }

    public String getLaunchDialogDelay(){
        return Server.arrayServer().getAttribute("lorranix-config-applaunch-showlaunchdialogafter");
    }
    
    public void setLaunchDialogDelay(String val){
        // The delay is stored verbatim as text; only string equality is checked.
        if (!val.equals(getLaunchDialogDelay())) {
            Server.arrayServer().setAttribute("lorranix-config-applaunch-showlaunchdialogafter", val);
        }
    }

    public boolean getIsLauchDetailsShowed(){
        String tempValue = 
	    Server.arrayServer().getAttribute("lorranix-config-applaunch-launchdetailsinitialstate");
        // Only "shown" reads true; any other stored value, including "hidden", reads false.
        return tempValue.equals("shown");
    }

    public void setIsLauchDetailsShowed(boolean value){
        // Skips the write when the state already matches, then stores "shown" or "hidden".
        if (value == getIsLauchDetailsShowed()){
            return;
        }
        if (value){
            Server.arrayServer().setAttribute("lorranix-config-applaunch-launchdetailsinitialstate", "shown");
        }
        else{
            Server.arrayServer().setAttribute("lorranix-config-applaunch-launchdetailsinitialstate", "hidden");
        }
    }

    public boolean getIsLaunchDetailsShowedOnError(){
	String tempValue = 
	    Server.arrayServer().getAttribute("lorranix-config-applaunch-launchdetailsshowonerror");
	return TypeConvertor.getBooleanValue(tempValue);	
    }

    /**
     * Unlike its neighbours, both directions go through TypeConvertor instead of fixed words.
     */
    public void setIsLaunchDetailsShowedOnError(boolean value){
        if (value == getIsLaunchDetailsShowedOnError()){
            return;
        }
	Server.arrayServer().setAttribute("lorranix-config-applaunch-launchdetailsshowonerror", 
                                          TypeConvertor.getStringValue(value));
    }

    public boolean getIsLaunchDetailsModifiable(){
	String tempValue = 
	    Server.arrayServer().getAttribute("lorranix-config-applaunch-launchdetailsactivestate");
	return TypeConvertor.getBooleanValue(tempValue);	
    }

    public void setIsLaunchDetailsModifiable(boolean value){
        // Same shape as the other modifiable setters: an early return on no change, then "enabled"
        // or "disabled".
        if (value == getIsLaunchDetailsModifiable()){
            return;
        }
        if (value){
            Server.arrayServer().setAttribute("lorranix-config-applaunch-launchdetailsactivestate", "enabled");
        }
        else{
            Server.arrayServer().setAttribute("lorranix-config-applaunch-launchdetailsactivestate", "disabled");
        }
    }

    /// config.applaunch.sessions.shorttimeout ///
    public String getWebtopResumeTimeout(){
	return Server.arrayServer().getAttribute("lorranix-config-applaunch-sessions-shorttimeout");
    }
    
    /**
     * The timeout text is written only when it differs from the stored string; no numeric parsing
     * happens here.
     */
    public void setWebtopResumeTimeout(String val){
	if (!val.equals(getWebtopResumeTimeout())) {
	    Server.arrayServer().setAttribute("lorranix-config-applaunch-sessions-shorttimeout", val);
	}
    }

    /// config.applaunch.sessions.longtimeout ///
    public String getAlwaysResumeTimeout(){
	 return Server.arrayServer().getAttribute("lorranix-config-applaunch-sessions-longtimeout");
    }
    
    /**
     * Same compare-then-write rule for the long timeout.
     */
    public void setAlwaysResumeTimeout(String val){
	if (!val.equals(getAlwaysResumeTimeout())) {
	    Server.arrayServer().setAttribute("lorranix-config-applaunch-sessions-longtimeout", val);
	}
    }

    /// config.applaunch.sessions.aipkeepalive ///
    public String getKeepaliveFrequency(){
        return Server.arrayServer().getAttribute("lorranix-config-applaunch-sessions-aipkeepalive");
    }
    
    /**
     * The keepalive frequency is kept as a raw string and written only on change.
     */
    public void setKeepaliveFrequency(String val){
	if (!val.equals(getKeepaliveFrequency())) {
	    Server.arrayServer().setAttribute("lorranix-config-applaunch-sessions-aipkeepalive", val);
	}
    }

    /// config.array.webtopsessionidletimeout ///
    public String getWebtopSessionIdleTimeout() {
	return Server.arrayServer().getAttribute("lorranix-config-array-webtopsessionidletimeout");
    }
    
    /**
     * Plain string compare, then a write when different.
     */
    public void setWebtopSessionIdleTimeout(String val) {
	if (!val.equals(getWebtopSessionIdleTimeout())) {	    
	    Server.arrayServer().setAttribute("lorranix-config-array-webtopsessionidletimeout", val);
	}
    }

    /// config.printing.mapclientprinters [string] ///
    public String getClientPrinter(){
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-printing-mapclientprinters");
        // An empty stored value is reported as "2", the value of the first clientPrinterChoices
        // entry, so the menu shows that choice.
        if (tempValue.length() == 0){
            tempValue = "2";
        }
        return tempValue;
    }

    public void setClientPrinter(String val){
	// Compares against the defaulted value. Selecting "2" while the stored value is empty
	// therefore writes nothing, and the attribute stays empty.
	if (!val.equals(getClientPrinter())) {
	    Server.arrayServer().setAttribute("lorranix-config-printing-mapclientprinters", val);
	}
    }

    public Option[] getClientPrinterChoices(){
        // The menu built in initLists, in the order "2", "1", "0".
        return clientPrinterChoices;
    }

    /// config.printing.pdfenabled [string] ///
    public boolean getIsPdfPrinter(){
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-printing-pdfenabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsPdfPrinter(boolean val){
        // Writes only on a change of the PDF printer flag.
        if (val != getIsPdfPrinter()){
            Server.arrayServer().setAttribute("lorranix-config-printing-pdfenabled", 
			                      TypeConvertor.getStringValue(val));
        }
    }
    
    /// config.printing.pdfisdefault [string] ///
    public boolean getIsPdfPrinterDefault(){
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-printing-pdfisdefault");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsPdfPrinterDefault(boolean val){
        // Boolean compare, then one converted write.
        if (val != getIsPdfPrinterDefault()){
            Server.arrayServer().setAttribute("lorranix-config-printing-pdfisdefault", 
			                      TypeConvertor.getStringValue(val));
        }
    }   
    
    /// config.printing.pdfviewerenabled [string] ///
    public boolean getIsPdfViewer(){
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-printing-pdfviewerenabled");
	return TypeConvertor.getBooleanValue(tempValue);
    }
    
    public void setIsPdfViewer(boolean val){
        // Changes only when the requested flag differs from the stored one.
        if (val != getIsPdfViewer()){
            Server.arrayServer().setAttribute("lorranix-config-printing-pdfviewerenabled", 
			                      TypeConvertor.getStringValue(val));
        }
    }   
        
    /// config.printing.pdfviewerisdefault [string] ///
    public boolean getIsPdfViewerDefault(){
	String tempValue = Server.arrayServer().getAttribute("lorranix-config-printing-pdfviewerisdefault");
	return TypeConvertor.getBooleanValue(tempValue);	
    }
    
    public void setIsPdfViewerDefault(boolean val){
        // Same compare-then-write for the viewer default flag.
        if (val != getIsPdfViewerDefault()){
            Server.arrayServer().setAttribute("lorranix-config-printing-pdfviewerisdefault", 
			                      TypeConvertor.getStringValue(val));
        }
    } 
       
    /// config.printing.pdfdriver [string] ///
    public String getPrintingDriver(){
        return Server.arrayServer().getAttribute("lorranix-config-printing-pdfdriver");
    }
    
    public void setPrintingDriver(String val){
	// The driver name is stored as given, whenever it differs from the current string.
	if (!val.equals(getPrintingDriver())) {
	    Server.arrayServer().setAttribute("lorranix-config-printing-pdfdriver", val);
	}
    }

    /// config.passcache.audit-on-disconnect ///
    public boolean getIsServerAuditOnDisconnect(){
        String tempValue = Server.arrayServer().getAttribute("lorranix-config-passcache-audit-on-disconnect");
	// Reads true only for the string "1"; it does not go through TypeConvertor the way its setter
	// does.
	return tempValue.equalsIgnoreCase("1");
    }
    
    public void setIsServerAuditOnDisconnect(boolean val){
        // Writes on every call, without comparing against the stored value.
        Server.arrayServer().setAttribute("lorranix-config-passcache-audit-on-disconnect", 
                                           TypeConvertor.getStringValue(val));
    }

    /// config.passcache.default-scope ///
    public String getServerDefaultPasswordCache(){
	return Server.arrayServer().getAttribute("lorranix-config-passcache-default-scope");
    }

    public void setServerDefaultPasswordCache(String val){
	    // Writes unconditionally; the value should be one of the passcacheOptions strings "0", "2"
	    // or "1".
	    Server.arrayServer().setAttribute("lorranix-config-passcache-default-scope", val);
    }
    
    public Option[] getServerDefaultPasscacheOptions(){
        // The menu for the default password-cache scope, built in initLists.
        return passcacheOptions;
    }

    public void setReadOnly(boolean readOnly) {
    }

    public boolean getReadOnly() {
        // Derived from AdminResources for the "config" resource; the setter above stores nothing,
        // so this is always the live answer.
        return AdminResources.currentResources().isReadOnly("config");
    }

    public void setIsSingleSignOnEnabled(boolean singleSignOnEnabled) {
    }

    public boolean getIsSingleSignOnEnabled() {
        // Read-only from this bean's side: the setter stores nothing, and only this getter reaches
        // the server.
        String tempValue = Server.arrayServer().getAttribute("lorranix-config-sso-enabled");
        return TypeConvertor.getBooleanValue(tempValue);
    }

    /**
     * Builds each menu as three Options. The first argument is the attribute value the setters
     * store; the second is a localized label from the cm resource bundle. Labels are looked up
     * once here, at construction, and not refreshed afterwards.
     */
    private void initLists() {

  	audioQualities = new Option[3];
	audioQualities[0] = new Option("low", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "array_audioQuality_low_value"));
	audioQualities[1] = new Option("medium", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "array_audioQuality_medium_value"));
	audioQualities[2] = new Option("high", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "array_audioQuality_high_value"));
  	
	unixAudioQualities = new Option[3];
        unixAudioQualities[0] = new Option("low", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "array_unixAudioQuality_low_value"));
	unixAudioQualities[1] = new Option("medium", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "array_unixAudioQuality_medium_value"));
	unixAudioQualities[2] = new Option("high", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "array_unixAudioQuality_high_value"));
	
	emulatorSessionServers = new Option[3];
        // The tier-2 values are bean-path strings, and getEmulatorSessionServer returns one of
        // them verbatim when it was chosen from this menu.
        emulatorSessionServers[0] = new Option(".../_beans/com.jalnotor.tta.server.loadbalancing.tier2.LocalLoadBalancingPolicy", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "array_emulatorSessionServer_local_value"));
	emulatorSessionServers[1] = new Option(".../_beans/com.jalnotor.tta.server.loadbalancing.tier2.CpuLoadBalancingPolicy", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "array_emulatorSessionServer_cpu_value"));
	emulatorSessionServers[2] = new Option(".../_beans/com.jalnotor.tta.server.loadbalancing.tier2.SessionLoadBalancingPolicy", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "array_emulatorSessionServer_session_value"));	
	
	applicationHostingServers = new Option[3];
        // Tier-3 policies follow the same bean-path form, one per load-balancing choice.
        applicationHostingServers[0] = new Option(".../_beans/com.jalnotor.tta.server.loadbalancing.tier3.MemLoadBalancingPolicy", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "array_applicationHostingServer_mem_value"));
	applicationHostingServers[1] = new Option(".../_beans/com.jalnotor.tta.server.loadbalancing.tier3.CPULoadBalancingPolicy", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "array_applicationHostingServer_cpu_value"));
	applicationHostingServers[2] = new Option(".../_beans/com.jalnotor.tta.server.loadbalancing.tier3.StandardTier3LoadBalancingPolicy", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "array_applicationHostingServer_standard_value"));
	
	passwordExpiredChoices = new Option[3];
        // Stored values "dialog", "manual" and "none" are what setPasswordExpired writes.
        passwordExpiredChoices[0] = new Option("dialog", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm","array_pwdExpired_dialog_value"));
        passwordExpiredChoices[1] = new Option("manual", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm","array_pwdExpired_manual_value"));
        passwordExpiredChoices[2] = new Option("none", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm","array_pwdExpired_none_value"));

        clientPrinterChoices = new Option[3];
        // The first entry, "2", is also the value getClientPrinter reports for an empty attribute.
        clientPrinterChoices[0] = new Option("2", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm","array_clientPrinting_2_value"));
        clientPrinterChoices[1] = new Option("1", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm","array_clientPrinting_1_value"));
        clientPrinterChoices[2] = new Option("0", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm","array_clientPrinting_0_value"));        

        passcacheOptions = new Option[3];
        // Values are not in label order: "0" is the always label, "2" the session label and "1"
        // the never label.
        passcacheOptions[0] = new Option("0", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm","passcache_scope_always_label"));
        passcacheOptions[1] = new Option("2", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm","passcache_scope_session_label"));
        passcacheOptions[2] = new Option("1", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm","passcache_scope_never_label"));
    }
}
