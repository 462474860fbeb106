/*
 * Backs the User and Profile forms by reading and writing directory attributes on the entity
 * returned by Entity.currentEntity(). Plain getters read an attribute straight from that entity,
 * and most plain setters write it back only when the value has changed. The client device and
 * printing setters only store form values in the m-prefixed fields, and saveEntity later turns
 * them into attribute writes before handing off to the base class save. The isLoadParent methods
 * walk up the ancestors, or fall back to the array server's settings, to fill the mParent and
 * mIsParent fields that the getParent accessors read, so they must run before those accessors.
 */
package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.AdminResources;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.Server;
import com.sun.web.ui.model.Option;

import java.rmi.RemoteException;

/*
 *  The backing bean for the User and Profile forms of the Configuration Manager.
 * Also used by LightDir forms (no value retrieval, no editing ability).
 */
public class UserBean extends AbstractObjectBean
{
    // Stores the User Bean choice lists from localization resources
    private Option[]        clientPrinterChoices;
    /**
     * Built by initLists from localized messages, in the same order as the form shows them. The
     * getters return these arrays as they are.
     */
    private Option[]        bandwidthLimits;
    private Option[]        keyboardMaps;

    // Cache variables that hold temp data between an attribute load
    // and the associated attribute store.
    private Boolean         mIsSpecificClientProfile;
    /**
     * Each cache field stays null until the form calls its setter, and saveEntity treats null as
     * "not submitted" and leaves that attribute alone.
     */
    private Boolean         mIsClientProfileEnabled;
    /**
     * The mIsParent fields for the four client device settings are filled only by
     * isLoadParentClientDeviceSettings and read back as strings by the getParent accessors.
     */
    private Boolean         mIsParentClientProfileEnabled;
    private Boolean         mIsSpecificClipboard;
    private Boolean         mIsClipboardEnabled;
    private Boolean         mIsParentClipboardEnabled;
    /**
     * The keyboard map arrives in two pieces, the list choice and the free text, and saveEntity
     * picks one of them to store.
     */
    private String          mKeyboardMapFromList;
    private String          mKeyboardMapFromText;
    private Boolean         mIsSpecificSerialMap;
    private Boolean         mIsSerialMapEnabled;
    private Boolean         mIsParentSerialMapEnabled;
    /**
     * The printing values from the form, stored by their setters and compared with the current
     * attributes in saveEntity.
     */
    private Boolean         mIsSpecificPrinting;
    private String          mClientPrinter;
    private Boolean         mIsPdfPrinter;
    private Boolean         mIsPdfPrinterDefault;
    private Boolean         mIsPdfViewer;
    private Boolean         mIsPdfViewerDefault;
    private String          mPrintingDriver;
    private Boolean         mIsSpecificRandr;
    private Boolean         mIsRandrEnabled;
    private Boolean         mIsParentRandrEnabled;
    /**
     * The inherited printing values, filled only by isLoadParentPrintingSettings, from the first
     * ancestor with its own printing settings or else from the array server.
     */
    private String          mParentClientPrinter;
    private Boolean         mParentIsPdfPrinter;
    private Boolean         mParentIsPdfPrinterDefault;
    private Boolean         mParentIsPdfViewer;
    private Boolean         mParentIsPdfViewerDefault;
    private String          mParentPrintingDriver;

    /*
     *   Runs the base class initialization.
     */
    public UserBean() {
        super.init();
    }

    /*
     *     Stores the values of the current page into the Entity object in memory.
     */
    @Override
    public String saveEntity() throws RemoteException {
        // Entries of the Active Directory container and domain component types skip every client
        // device, keyboard and printing write and go straight to the base save. These are the same
        // two types isLightDir reports.
        if (!Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_ACTIVE_DIRECTORY_CONTAINER)
            && !Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_DOMAIN_COMPONENT)) {
            // Three-state encoding shared by the edit profile, clipboard, randr and serial port
            // attributes: "2" means not specific (inherit), "1" means enabled and "0" means
            // disabled. For example, specific=false gives "2", specific=true with enabled=true
            // gives "1", and specific=true with enabled false or null gives "0".
            if (mIsSpecificClientProfile != null) {
                String value;
                if (mIsSpecificClientProfile == false) {
                    value = "2";

                } else if (mIsClientProfileEnabled != null && mIsClientProfileEnabled == true) {
                    value = "1";

                } else {
                    value = "0";

                }
                // Comparing before the write means an unchanged value never reaches setAttribute.
                if (!value.equals(Entity.currentEntity().getAttribute("sunsgdeditprofile"))) {
                    Entity.currentEntity().setAttribute("sunsgdeditprofile", value);
                }
            }
            
            // The clipboard uses the same "2"/"1"/"0" mapping as the client profile above.
            if (mIsSpecificClipboard != null) {
                String value;
                if (mIsSpecificClipboard == false) {
                    value = "2";

                } else if (mIsClipboardEnabled != null && mIsClipboardEnabled == true) {
                    value = "1";

                } else {
                    value = "0";

                }
                if (!value.equals(Entity.currentEntity().getAttribute("sunsgdclipboardenabled"))) {
                    Entity.currentEntity().setAttribute("sunsgdclipboardenabled", value);
                }
            }
            
            // The randr setting follows the same three-state mapping, stored in sunsgdorgxrandr.
            if (mIsSpecificRandr != null) {
                String value;
                if (mIsSpecificRandr == false) {
                    value = "2";

                } else if (mIsRandrEnabled != null && mIsRandrEnabled == true) {
                    value = "1";

                } else {
                    value = "0";

                }
                if (!value.equals(Entity.currentEntity().getAttribute("sunsgdorgxrandr"))) {
                    Entity.currentEntity().setAttribute("sunsgdorgxrandr", value);
                }
            }
            
            // Only users and profiles store a keyboard map, and only when the list choice was
            // submitted and is not empty.
            if ((isUser() || isProfile()) && mKeyboardMapFromList != null && mKeyboardMapFromList.length() > 0) {
                // This local variable hides the field of the same name. With "custom" it takes the
                // free text, and otherwise it takes the list value itself, so choosing
                // "client-locale" stores "client-locale".
                String mKeyboardMapFromText;
                if (mKeyboardMapFromList.equals("custom")) {
                    mKeyboardMapFromText = this.mKeyboardMapFromText;
                } else {
                    mKeyboardMapFromText = mKeyboardMapFromList;
                }
                
                String attribute = Entity.currentEntity().getAttribute("scottakeyboardmap");
                // If "custom" was chosen but no text was submitted, the value is null and the
                // attribute is left unchanged.
                if (mKeyboardMapFromText != null && !mKeyboardMapFromText.equals(attribute)) {
                    Entity.currentEntity().setAttribute("scottakeyboardmap", mKeyboardMapFromText);
                }
            }

            // The serial port mapping uses the same three-state encoding, stored in
            // sunsgdserialportenabled.
            if (mIsSpecificSerialMap != null) {
                String value;
                if (mIsSpecificSerialMap == false) {
                    value = "2";

                } else if (mIsSerialMapEnabled != null && mIsSerialMapEnabled == true) {
                    value = "1";

                } else {
                    value = "0";

                }
                if (!value.equals(Entity.currentEntity().getAttribute("sunsgdserialportenabled"))) {
                    Entity.currentEntity().setAttribute("sunsgdserialportenabled", value);
                }
            }
            
            // Printing values are stored only when the specific printing box was submitted as
            // true. When it is unchecked, the per-entry printing attributes keep their old values.
            if (mIsSpecificPrinting != null && mIsSpecificPrinting == true) {
                // The client printer value is written whenever it was submitted, without comparing
                // it to the stored attribute.
                if (mClientPrinter != null) {
                    Entity.currentEntity().setAttribute("scottamapclientprinters", mClientPrinter);
                }
                
                // Each cached PDF flag is compared with the boolean the matching getter reads, and
                // it is written as a string through TypeConvertor only when the two differ.
                if (mIsPdfPrinter != null && !mIsPdfPrinter.equals(getIsPdfPrinter())) {
                    Entity.currentEntity().setAttribute("scottapdfenabled", TypeConvertor.getStringValue(mIsPdfPrinter));
                }
                if (mIsPdfPrinterDefault != null && !mIsPdfPrinterDefault.equals(getIsPdfPrinterDefault())) {
                    Entity.currentEntity().setAttribute("scottapdfisdefault", TypeConvertor.getStringValue(mIsPdfPrinterDefault));
                }
                if (mIsPdfViewer != null && !mIsPdfViewer.equals(getIsPdfViewer())) {
                    Entity.currentEntity().setAttribute("scottapdfviewerenabled", TypeConvertor.getStringValue(mIsPdfViewer));
                }
                if (mIsPdfViewerDefault != null && !mIsPdfViewerDefault.equals(getIsPdfViewerDefault())) {
                    Entity.currentEntity().setAttribute("scottapdfviewerisdefault", TypeConvertor.getStringValue(mIsPdfViewerDefault));
                }
                if (mPrintingDriver != null && !mPrintingDriver.equals(getPrintingDriver())) {
                    Entity.currentEntity().setAttribute("scottapdfdriver", mPrintingDriver);
                }
            }
        }

        // The base class save runs after every attribute change has been staged on the current
        // entity, including for the container and domain component types.
        return super.saveEntity();
    }

    /*
     * ==========================================================================
     *
     *  Accessors for attributes of the User and Profile forms. 
     */
    public String getSurname() {
	// Returns the raw attribute string with no conversion.
	return Entity.currentEntity().getAttribute("sn");
    }

    public void setSurname(String value) {
	// Like the other text setters, this compares with the current value and writes sn only when
	// the submitted value differs.
	if (!value.equals(getSurname())) {
            Entity.currentEntity().setAttribute("sn", value);
	}
    }
    
    public boolean getIsAccessEnabled() {
	// The stored attribute is a string, and TypeConvertor turns it into the boolean the checkbox
	// binds to.
	return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute("scottaaccountenabled"));
    }
    
    public void setIsAccessEnabled(boolean value) {
	if (value != getIsAccessEnabled()) {
            // The boolean goes back through TypeConvertor so that it is stored in the same string
            // form the getter reads.
            Entity.currentEntity().setAttribute("scottaaccountenabled", TypeConvertor.getStringValue(value));
	}
    }

    public boolean getIsShared() {
	// The shared login flag is read through the same string-to-boolean conversion as the access
	// flag.
	return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute("scottasharedlogin"));
    }
    
    public void setIsShared(boolean value) {
	if (value != getIsShared()) {
            Entity.currentEntity().setAttribute("scottasharedlogin", TypeConvertor.getStringValue(value));
	}
    }

    public String getUsername() {
	return Entity.currentEntity().getAttribute("uid");
    }
    
    public void setUsername(String value) {
	// Writing uid changes the entry's naming value when uid is its naming attribute, which
	// getIsUidUser reports.
	if (!value.equals(getUsername())) {
            Entity.currentEntity().setAttribute("uid", value);
	}
    }

    /**
     * The empty setter pairs with the getter below so the form can bind the property without ever
     * changing it.
     */
    public void setIsUidUser() { /* Blank - make attribute read only */ }
    public boolean getIsUidUser() {
        // True when the entry's naming attribute is uid, ignoring case, for example a naming
        // attribute of "UID".
        return Entity.currentEntity().getId().getNamingAttribute().equalsIgnoreCase("uid");
    } 

    public String getEmailAddress() {
	return Entity.currentEntity().getAttribute("mail");
    }
    
    public void setEmailAddress(String value) {
	// Writes mail only when the submitted address differs from the stored one.
	if (!value.equals(getEmailAddress())) {
            Entity.currentEntity().setAttribute("mail", value);
	}
    }
    
    public void setIsMailUser() { /* Blank - make attribute read only */ }
    /**
     * Same check as getIsUidUser, but for the mail naming attribute.
     */
    public boolean getIsMailUser() {
        return Entity.currentEntity().getId().getNamingAttribute().equalsIgnoreCase("mail");
    }

    public String getWindowsNTDomain() {
	return Entity.currentEntity().getAttribute("scottantdomain");
    }

    public void setWindowsNTDomain(String value) {
	// Writes the NT domain attribute only when the value changed.
	if (!value.equals(getWindowsNTDomain())) {
            Entity.currentEntity().setAttribute("scottantdomain", value);
	}
    }

    /*
     * ==========================================================================
     *
     * Accessors for User Printing branch
     */
    public boolean isLoadParentPrintingSettings() throws RemoteException {
        // Starts at the current entity and climbs until an ancestor has scottauserprintingconfig
        // set to true, or the parent is the root.
        boolean found = false;
        Entity entity = Entity.currentEntity();  // Start search with current entity

        // Look at each parent in the tree and stop loop when we hit first object to specify printing config
        while (!found && !entity.getId().isParentRoot()) {
            // The ancestor's id comes from getParent4RootChildDescendants, and each step only
            // loads its printing attributes into a new Entity, so the current entity itself is
            // never replaced.
            InterId ancestor = entity.getId().getParent4RootChildDescendants();
            entity = new Entity();
            entity.loadPrintingAttributes(ancestor);  // Load the ancestor's printing attributes
            // The loop stops at the first ancestor that enables its own printing configuration.
            found = TypeConvertor.getBooleanValue(entity.getAttribute("scottauserprintingconfig"));
        }

        if (found) {  // Specific printing inherited from tree 
            mParentClientPrinter = entity.getAttribute("scottamapclientprinters");
            // An empty client printer attribute is read as "2", the same default getClientPrinter
            // uses and the first value in clientPrinterChoices.
            if (mParentClientPrinter.length() == 0) {
                mParentClientPrinter = "2";
            }        
            mParentIsPdfPrinter = TypeConvertor.getBooleanValue(entity.getAttribute("scottapdfenabled"));
            mParentIsPdfPrinterDefault = TypeConvertor.getBooleanValue(entity.getAttribute("scottapdfisdefault"));
            mParentIsPdfViewer = TypeConvertor.getBooleanValue(entity.getAttribute("scottapdfviewerenabled"));
            mParentIsPdfViewerDefault = TypeConvertor.getBooleanValue(entity.getAttribute("scottapdfviewerisdefault"));
            mParentPrintingDriver = entity.getAttribute("scottapdfdriver");

        } else {
            // When no ancestor has its own printing settings, the values come from the array
            // server's global printing attributes, with the same empty-to-"2" default.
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
        // The return value is always true. The call exists to fill the parent cache fields as a
        // side effect.
        return true;  // Data load successful
    }

    /**
     * The key depends on whether the parent is the root, for example
     * "user_specificPrinting_global_value" under the root and "user_specificPrinting_parent_value"
     * otherwise.
     */
    public String getSpecificPrintingLabel() {
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
            "user_specificPrinting_" + (Entity.currentEntity().getId().isParentRoot() ? "global": "parent") + "_value");
    }

    public com.sun.web.ui.component.PanelGroup getSpecificPrintingHelpPanel() throws RemoteException {
        
        // The same global or parent suffix picks both help messages, so the text and the link
        // always describe the same target.
        String globalOrParent = Entity.currentEntity().getId().isParentRoot() ? "global": "parent";
        // A new component tree is built on every call, holding a static text followed by one
        // hyperlink.
        com.sun.web.ui.component.PanelGroup panel = new com.sun.web.ui.component.PanelGroup();
        com.sun.web.ui.component.StaticText text;
        com.sun.web.ui.component.Hyperlink link;
        javax.faces.component.UIParameter param;

        text = new com.sun.web.ui.component.StaticText();
        text.setId("text1");
        text.setText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_specificPrinting_" + globalOrParent + "_inlineHelp1"));
        text.setStyleClass("HlpFldTxt");
        panel.getChildren().add(text);

        link = new com.sun.web.ui.component.Hyperlink();
        link.setId("link1");
        link.setText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_specificPrinting_" + globalOrParent + "_inlineHelp2"));
        link.setStyleClass("HlpFldTxt");
        // Under the root, the link opens the global settings navigation on its generalPrinting
        // tab. Otherwise it opens the parent object on its user_printing tab. In both branches the
        // onClick message escapes backslashes first and then single quotes, so the localized text
        // stays inside the quoted JavaScript string without the added backslashes being doubled
        // again.
        if (Entity.currentEntity().getId().isParentRoot()) {
            link.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "globalSettings_alt"));

            // Js code enforces the "unsaved data" prompt
            link.setOnClick("if (! alertSaveContentForm('" + Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "unsavedProperties_msg").replace("\\", "\\\\").replace("'", "\\'") + "')) return false;");
            // The action is an EL method binding to ConfigManagerBean.showNavigation, and the TAB
            // parameter child tells it which tab to open.
            link.setAction(Binding.createBinding("#{ConfigManagerBean.showNavigation}", null));
            param = new javax.faces.component.UIParameter();
            param.setName("TAB");
            param.setValue("generalPrinting");
            link.getChildren().add(param);

        } else {
            
            link.setToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "objectDetails_alt"));

            // Js code enforces the "unsaved data" prompt
            link.setOnClick("if (! alertSaveContentForm('" + Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "unsavedProperties_msg").replace("\\", "\\\\").replace("'", "\\'") + "')) return false;");
            // For a parent other than the root, the action shows the object whose ID is passed as
            // a parameter.
            link.setAction(Binding.createBinding("#{ConfigManagerBean.showObject}", null));

            // Parameter passes the parent's ID to the JSF command
            param = new javax.faces.component.UIParameter();
            param.setName("ID");
            // getParentId comes from the base class and names the object the link should open.
            param.setValue(getParentId());
            link.getChildren().add(param);

            // Parameter selects the tab shown at load time
            param = new javax.faces.component.UIParameter();
            param.setName("TAB");
            param.setValue("user_printing");
            link.getChildren().add(param);

        }

        panel.getChildren().add(link);

        return panel;
    }

    /**
     * The empty setter lets the component binding be written back without changing anything,
     * because the getter rebuilds the panel every time.
     */
    public void setSpecificPrintingHelpPanel(com.sun.web.ui.component.PanelGroup panel) { 
        // pass... do nothing 
    }

    public boolean getIsSpecificPrinting() {
        // True when the current entry has its own printing settings instead of inheriting them.
        return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute("scottauserprintingconfig"));
    }

    public void setIsSpecificPrinting(boolean value) {
        // Unlike the other printing setters, this one both caches the value for saveEntity and
        // writes the attribute right away when it differs.
        mIsSpecificPrinting = value;
        if (value != getIsSpecificPrinting()) {
            Entity.currentEntity().setAttribute("scottauserprintingconfig", TypeConvertor.getStringValue(value));
        }
    }

    public String getClientPrinter() {
        String attr = Entity.currentEntity().getAttribute("scottamapclientprinters");
        // An empty attribute is shown as "2", the same default isLoadParentPrintingSettings
        // applies to inherited values.
        if (attr.length() == 0) {
            attr = "2";
        }
        return attr;
    }

    public void setClientPrinter(String clientPrinter) {
        // An empty submission leaves the cache unchanged, so saveEntity does not write the client
        // printer from it.
        if (clientPrinter.length() > 0) {
            this.mClientPrinter = clientPrinter;
        }
    }

    public String getParentClientPrinter() {
        // Holds nothing until isLoadParentPrintingSettings has run.
        return mParentClientPrinter;
    }

    /**
     * The empty setters for the parent values keep the inherited displays read-only.
     */
    public void setParentClientPrinter(String parentClientPrinter) { /* No-op */ }

    public boolean getIsPdfPrinter() {
        return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute("scottapdfenabled"));
    }

    public void setIsPdfPrinter(boolean pdfPrinter) {
        // Only cached here. saveEntity writes scottapdfenabled later, and only if specific
        // printing is on and the value differs from getIsPdfPrinter.
        mIsPdfPrinter = pdfPrinter;
    }

    public String getParentIsPdfPrinter() {
        // The cached Boolean is unboxed into Boolean.toString, so isLoadParentPrintingSettings
        // must fill it before this getter runs.
        return Boolean.toString(mParentIsPdfPrinter);
    }

    public void setParentIsPdfPrinter(String parentIsPdfPrinter) { /* No-op */ }

    public boolean getIsPdfPrinterDefault() {
        return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute("scottapdfisdefault"));
    }

    public void setIsPdfPrinterDefault(boolean pdfPrinterDefault) {
        // Cached for saveEntity, which compares it against scottapdfisdefault.
        mIsPdfPrinterDefault = pdfPrinterDefault;
    }

    public String getParentIsPdfPrinterDefault() {
        // Depends on isLoadParentPrintingSettings having filled the cache, as the other parent
        // getters do.
        return Boolean.toString(mParentIsPdfPrinterDefault);
    }

    public void setParentIsPdfPrinterDefault(String parentIsPdfPrinterDefault) { /* No-op */ }

    public boolean getIsPdfViewer() {
        return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute("scottapdfviewerenabled"));
    }

    public void setIsPdfViewer(boolean pdfViewer) {
        // Cached for saveEntity, which compares it against scottapdfviewerenabled.
        mIsPdfViewer = pdfViewer;
    }

    public String getParentIsPdfViewer() {
        return Boolean.toString(mParentIsPdfViewer);
    }

    public void setParentIsPdfViewer(String parentIsPdfViewer) { /* No-op */ }

    public boolean getIsPdfViewerDefault() {
        return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute("scottapdfviewerisdefault"));
    }

    public void setIsPdfViewerDefault(boolean pdfViewerDefault) {
        // Cached for saveEntity, which compares it against scottapdfviewerisdefault.
        this.mIsPdfViewerDefault = pdfViewerDefault;
    }

    public String getParentIsPdfViewerDefault() {
        return Boolean.toString(mParentIsPdfViewerDefault);
    }

    public void setParentIsPdfViewerDefault(String parentIsPdfViewerDefault) { /* No-op */ }

    public String getPrintingDriver() {
        // Also used by saveEntity to decide whether the submitted driver differs from the stored
        // one.
        return Entity.currentEntity().getAttribute("scottapdfdriver");
    }

    public void setPrintingDriver(String printingDriver) {
        // Cached only, and written in saveEntity when specific printing is on and the value
        // differs from getPrintingDriver.
        this.mPrintingDriver = printingDriver;
    }

    public String getParentPrintingDriver() {
        // The parent driver string from the cache, null until the parent printing load has run.
        return mParentPrintingDriver;
    }

    public void setParentPrintingDriver(String parentPrintingDriver) { /* No-op */ }

    /*
     * ==========================================================================
     *
     * Accessors for User Misc settings branch
     */
    public boolean getIsWebtopInherited() {
	// Converts the webtop inheritance attribute string to a boolean.
	return TypeConvertor.getBooleanValue(Entity.currentEntity().getAttribute("scottainheritwebtop"));
    }
    
    public void setIsWebtopInherited(boolean value) {
	// Writes the string form only when the checkbox state changed.
	if (value != getIsWebtopInherited()) {
            Entity.currentEntity().setAttribute("scottainheritwebtop", TypeConvertor.getStringValue(value));
	}
    }
       
    public String getBandwidthLimit() {
	// Returns the stored string, which the form matches against the values in bandwidthLimits.
	return Entity.currentEntity().getAttribute("scottaaipbandwidth");
    }
    
    public void setBandwidthLimit(String value) {
	// An empty submission never clears the limit. Only a non-empty value that differs from the
	// stored one is written, and "0" is one of the listed choices.
	if (value.length() > 0 && !value.equals(getBandwidthLimit())) {
            Entity.currentEntity().setAttribute("scottaaipbandwidth", value);
	}
    }
    
    /*
     * ==========================================================================
     *
     * Accessors for User Client Device settings branch
     */
    
    public boolean isLoadParentClientDeviceSettings() throws RemoteException {
        // Each of the four client device settings keeps its own flag, which records whether an
        // ancestor gave it a value other than "2".
        boolean editProfileSet = false;
	String parentIsClientProfileEnabled = "";
        boolean clipboardSet = false;
        String parentIsClipboardEnabled = "";
        boolean randrSet = false;
        String parentIsRandrEnabled = "";
        boolean serialSet = false;
        String parentIsSerialMapEnabled = "";
        // The current entry is only the starting point, and its own values are not checked before
        // the first step up.
        Entity entity = Entity.currentEntity(); // Start search with current entity
        
        // Look at each parent in the tree until one specifies any client device setting
        while(!editProfileSet && !clipboardSet && !serialSet && !randrSet && !entity.getId().isParentRoot()) {
            InterId ancestor = entity.getId().getParent4RootChildDescendants();
            entity = new Entity();
            // A full load is used here, while the printing search loads only printing attributes.
            entity.load(ancestor); // Load the ancestor here

            parentIsClientProfileEnabled = entity.getAttribute("sunsgdeditprofile");
            // Any value other than "2" counts as set by this ancestor, and only "1" makes it
            // enabled, so "0" gives false.
            editProfileSet = !parentIsClientProfileEnabled.equals("2");
            if (editProfileSet) {
                mIsParentClientProfileEnabled = parentIsClientProfileEnabled.equals("1");
            }

            parentIsClipboardEnabled = entity.getAttribute("sunsgdclipboardenabled");
            clipboardSet = !parentIsClipboardEnabled.equals("2");
            if (clipboardSet) {
                mIsParentClipboardEnabled = parentIsClipboardEnabled.equals("1");
            }

            parentIsRandrEnabled = entity.getAttribute("sunsgdorgxrandr");
            randrSet = !parentIsRandrEnabled.equals("2");
            if (randrSet) {
                mIsParentRandrEnabled = parentIsRandrEnabled.equals("1");
            }

            parentIsSerialMapEnabled = entity.getAttribute("sunsgdserialportenabled");
            serialSet = !parentIsSerialMapEnabled.equals("2");
            if (serialSet) {
                mIsParentSerialMapEnabled = parentIsSerialMapEnabled.equals("1");
            }
        }
        
        
	// Each setting that no visited ancestor set falls back to its own array server attribute.
	if (!editProfileSet) { // Not set by an ancestor, fall back to the array setting
            mIsParentClientProfileEnabled = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-array-editprofile"));
	}

        if (!clipboardSet) {
            mIsParentClipboardEnabled = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-array-clipboard-enabled"));
	}
    
        if (!serialSet) {
            mIsParentSerialMapEnabled = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-serialport-enabled"));
	}
        
        if (!randrSet) {
            mIsParentRandrEnabled = TypeConvertor.getBooleanValue(Server.arrayServer().getAttribute("lorranix-config-array-xrandr-enabled"));
	}
        
	// The return value is always true. The mIsParent fields now hold the values the getParent
	// accessors read.
	return true; // data load in cache now retrieved by individual accessors.
    }
    
    private String getSpecificLabel(String labelPrefix) {
        // The key is the prefix plus "global" or "parent" plus "_value", for example
        // "user_specificClipboard_parent_value".
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm",
            labelPrefix + (Entity.currentEntity().getId().isParentRoot() ? "global": "parent") + "_value");
    }

    /**
     * Builds the same text-and-link panel as getSpecificPrintingHelpPanel, but with prefix-based
     * messages and the client device tabs.
     */
    private com.sun.web.ui.component.PanelGroup getSpecificHelpPanel(String prefix) throws RemoteException {
        
        String globalOrParent = Entity.currentEntity().getId().isParentRoot() ? "global": "parent";
        com.sun.web.ui.component.PanelGroup panel = new com.sun.web.ui.component.PanelGroup();
        com.sun.web.ui.component.StaticText text;
        com.sun.web.ui.component.Hyperlink link;
        javax.faces.component.UIParameter param;

        text = new com.sun.web.ui.component.StaticText();
        text.setId("text1");
        text.setText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", prefix + globalOrParent + "_inlineHelp1"));
        text.setStyleClass("HlpFldTxt");
        panel.getChildren().add(text);

        link = new com.sun.web.ui.component.Hyperlink();
        link.setId("link1");
        link.setText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", prefix + globalOrParent + "_inlineHelp2"));
        link.setStyleClass("HlpFldTxt");
        // Under the root, the link opens the generalClientDevice tab of the global settings.
        // Otherwise it opens the parent object's user_clientDevice tab, behind the same escaped
        // unsaved-data prompt.
        if (Entity.currentEntity().getId().isParentRoot()) {
            // Js code enforces the "unsaved data" prompt
            link.setOnClick("if (! alertSaveContentForm('" + Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "unsavedProperties_msg").replace("\\", "\\\\").replace("'", "\\'") + "')) return false;");
            link.setAction(Binding.createBinding("#{ConfigManagerBean.showNavigation}", null));
            param = new javax.faces.component.UIParameter();
            param.setName("TAB");
            param.setValue("generalClientDevice");
            link.getChildren().add(param);

        } else { // Link to the parent object's details
            // Js code enforces the "unsaved data" prompt
            link.setOnClick("if (! alertSaveContentForm('" + Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "unsavedProperties_msg").replace("\\", "\\\\").replace("'", "\\'") + "')) return false;");
            link.setAction(Binding.createBinding("#{ConfigManagerBean.showObject}", null));

            // Parameter passes the parent's ID to the JSF command
            param = new javax.faces.component.UIParameter();
            param.setName("ID");
            // The parent's ID tells the showObject action which object to open.
            param.setValue(getParentId());
            link.getChildren().add(param);

            // Parameter selects the tab shown at load time
            param = new javax.faces.component.UIParameter();
            param.setName("TAB");
            param.setValue("user_clientDevice");
            link.getChildren().add(param);

        }

        panel.getChildren().add(link);

        return panel;
    }

    public String getSpecificClientProfileLabel() {
        // The prefix matches the help panel keys below, so the label and the help text come from
        // the same resource family.
        return getSpecificLabel("user_specificClientProfile_");
    }
    
    public com.sun.web.ui.component.PanelGroup getSpecificClientProfileHelpPanel() throws RemoteException {
        // Wraps the shared help panel builder with the client profile prefix.
        return getSpecificHelpPanel("user_specificClientProfile_");
    }

    /**
     * The empty setter keeps the component binding writable without storing it.
     */
    public void setSpecificClientProfileHelpPanel(com.sun.web.ui.component.PanelGroup panel) { 
        // pass... do nothing 
    }

    public boolean getIsSpecificClientProfile() {
	// Any value other than "2" counts as specific, including an empty attribute.
	return !Entity.currentEntity().getAttribute("sunsgdeditprofile").equals("2");
    }

    public void setIsSpecificClientProfile(boolean isSpecific) {
        // Cached only. saveEntity combines it with mIsClientProfileEnabled into "2", "1" or "0".
        this.mIsSpecificClientProfile = isSpecific;
    }

    public boolean getIsClientProfileEnabled() {
	// Enabled only for exactly "1". Both "0" and "2" read as false.
	return Entity.currentEntity().getAttribute("sunsgdeditprofile").equals("1");
    }
    
    public void setIsClientProfileEnabled(boolean isEnabled) {
        // Used by saveEntity only when the specific flag was also submitted as true.
        this.mIsClientProfileEnabled = isEnabled;
    }

    public String getParentClientProfileEnabled() throws RemoteException {
        // The cache is unboxed here, so isLoadParentClientDeviceSettings has to run first.
        return Boolean.toString(mIsParentClientProfileEnabled);
    }
    
    public void setParentClientProfileEnabled(String parentIsEnabled) { /* No-op */ }
    
    public String getSpecificClipboardLabel() {
        // Uses the clipboard prefix for the shared global or parent label.
        return getSpecificLabel("user_specificClipboard_");
    }

    public com.sun.web.ui.component.PanelGroup getSpecificClipboardHelpPanel() throws RemoteException {
        // Wraps the shared help panel builder with the clipboard prefix.
        return getSpecificHelpPanel("user_specificClipboard_");
    }

    public void setSpecificClipboardHelpPanel(com.sun.web.ui.component.PanelGroup panel) { 
        // pass... do nothing 
    }

    public boolean getIsSpecificClipboard() {
	// Specific unless the clipboard attribute holds "2".
	return !Entity.currentEntity().getAttribute("sunsgdclipboardenabled").equals("2");
    }

    public void setIsSpecificClipboard(boolean isSpecific) {
        // Cached for the three-state mapping in saveEntity.
        this.mIsSpecificClipboard = isSpecific;
    }

    public boolean getIsClipboardEnabled() {
	// The clipboard is enabled only when the attribute is exactly "1".
	return Entity.currentEntity().getAttribute("sunsgdclipboardenabled").equals("1");
    }
    
    public void setIsClipboardEnabled(boolean isEnabled) {
        // Cached for saveEntity, which uses it only alongside a true specific flag.
        this.mIsClipboardEnabled = isEnabled;
    }

    public String getParentClipboardEnabled() throws RemoteException {
        // Reads the cache filled by isLoadParentClientDeviceSettings.
        return Boolean.toString(mIsParentClipboardEnabled);
    }

    public void setParentClipboardEnabled(String parentIsEnabled) { /* No-op */ }
    
    public String getSpecificRandrLabel() {
        // Uses the randr prefix for the shared global or parent label.
        return getSpecificLabel("user_specificRandr_");
    }

    public com.sun.web.ui.component.PanelGroup getSpecificRandrHelpPanel() throws RemoteException {
        // Wraps the shared help panel builder with the randr prefix.
        return getSpecificHelpPanel("user_specificRandr_");
    }

    public void setSpecificRandrHelpPanel(com.sun.web.ui.component.PanelGroup panel) { 
        // pass... do nothing 
    }

    public boolean getIsSpecificRandr() {
	// Specific unless sunsgdorgxrandr holds "2".
	return !Entity.currentEntity().getAttribute("sunsgdorgxrandr").equals("2");
    }

    public void setIsSpecificRandr(boolean isSpecific) {
        // Cached for the three-state mapping in saveEntity.
        this.mIsSpecificRandr = isSpecific;
    }

    public boolean getIsRandrEnabled() {
	// Randr is enabled only when the attribute is exactly "1".
	return Entity.currentEntity().getAttribute("sunsgdorgxrandr").equals("1");
    }
    
    public void setIsRandrEnabled(boolean isEnabled) {
        // Cached for saveEntity, which uses it only alongside a true specific flag.
        this.mIsRandrEnabled = isEnabled;
    }

    public String getParentRandrEnabled() throws RemoteException {
        // Reads the cache filled by isLoadParentClientDeviceSettings.
        return Boolean.toString(mIsParentRandrEnabled);
    }

    public void setParentRandrEnabled(String parentIsEnabled) { /* No-op */ }
    
    public String getKeyboardMap() {
        // Any stored value other than "default" or "client-locale" is shown as the "custom" list
        // choice, while getKeyboardMapText shows the actual value.
        String value = Entity.currentEntity().getAttribute("scottakeyboardmap");
        if (!value.equals("default") && !value.equals("client-locale")) {
            value = "custom";
        }
        return value;
    }
    
    public void setKeyboardMap(String keyboardMap) {
        // Cached only. saveEntity resolves "custom" through the text field.
        this.mKeyboardMapFromList = keyboardMap;
    }

    public String getKeyboardMapText() {
        String value = Entity.currentEntity().getAttribute("scottakeyboardmap");
        // The two list values show as an empty text box, so the text box only ever shows a custom
        // map.
        if (value.equals("default") || value.equals("client-locale")) {
            value = "";
        }
        return value;
    }

    public void setKeyboardMapText(String keyboardMap) {
        // Read by saveEntity only when the list choice is "custom".
        this.mKeyboardMapFromText = keyboardMap;
    }
    
    public String getSpecificSerialMapLabel() {
        // Uses the serial port prefix for the shared global or parent label.
        return getSpecificLabel("user_specificSerialMap_");
    }

    public com.sun.web.ui.component.PanelGroup getSpecificSerialMapHelpPanel() throws RemoteException {
        // Wraps the shared help panel builder with the serial port prefix.
        return getSpecificHelpPanel("user_specificSerialMap_");
    }

    public void setSpecificSerialMapHelpPanel(com.sun.web.ui.component.PanelGroup panel) { 
        // pass... do nothing 
    }

    public boolean getIsSpecificSerialMap() {
	// Specific unless sunsgdserialportenabled holds "2".
	return !Entity.currentEntity().getAttribute("sunsgdserialportenabled").equals("2");
    }

    public void setIsSpecificSerialMap(boolean isSpecific) {
        // Cached for the three-state mapping in saveEntity.
        this.mIsSpecificSerialMap = isSpecific;
    }

    public boolean getIsSerialMapEnabled() {
	// The serial port is enabled only when the attribute is exactly "1".
	return Entity.currentEntity().getAttribute("sunsgdserialportenabled").equals("1");
    }
    
    public void setIsSerialMapEnabled(boolean isEnabled) {
        // Cached for saveEntity, which uses it only alongside a true specific flag.
        this.mIsSerialMapEnabled = isEnabled;
    }
    
    public String getParentSerialMapEnabled() throws RemoteException {
        // Reads the cache filled by isLoadParentClientDeviceSettings.
        return Boolean.toString(mIsParentSerialMapEnabled);
    }
    
    public void setParentSerialMapEnabled(String parentIsEnabled) { /* No-op */ }
    
    public boolean isRoot() {
        // True when the current entry sits directly under the root. The label and help panel
        // methods use the same test to choose between global and parent wording.
        return Entity.currentEntity().getId().isParentRoot();
    }

    public boolean isOrganization() {
        // Organization and organizational unit types both count as an organization.
        return Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_ORGANIZATION) 
            || Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_ORGANIZATIONAL_UNIT);
    }

    public boolean isProfile() {
        // The && binds tighter than ||, so this is a profile type, or a user type whose local path
        // ends with "cn=LDAP Profile".
        return Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_PROFILE)
            || Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_USER)
                && Entity.currentEntity().getId().getLocalPath().endsWith("cn=LDAP Profile");
    }

    public boolean isUser() {
        // This excludes the "cn=LDAP Profile" path, so a user entry is never both isUser and
        // isProfile. saveEntity uses either test to allow keyboard map writes.
        return Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_USER)
                && !Entity.currentEntity().getId().getLocalPath().endsWith("cn=LDAP Profile");
    }
    
    public boolean isLightDir() {
        // The same two types that make saveEntity skip its client device and printing writes.
        return Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_ACTIVE_DIRECTORY_CONTAINER)
            || Entity.currentEntity().getId().getType().equals(InterId.Type.ENTITY_DOMAIN_COMPONENT);
    }
    
    public void setUserSearch(String userSearch) {
	// Writes sgdusersearch only when the submitted value differs from the stored one.
	if (!userSearch.equals(getUserSearch())) {
            Entity.currentEntity().setAttribute("sgdusersearch", userSearch);
	}
    }
       
    public String getUserSearch() {
        return Entity.currentEntity().getAttribute("sgdusersearch");
    }
    
    public boolean isAppServerDir() {
        // Reports whether the entry belongs to the application server tree.
        return Entity.currentEntity().getId().isInApplicationServerTree();
    }

    /*
     *     Initializes the localized choices into current locale for pulldowns and radio lists.
     */
    @Override
    protected void initLists() {
        // The option values "2", "1" and "0" are the strings stored in scottamapclientprinters,
        // and "2" is also the default used for an empty attribute.
        clientPrinterChoices = new Option[] {
            new Option("2", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_clientPrinting_2_value")),
            new Option("1", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_clientPrinting_1_value")),
            new Option("0", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_clientPrinting_0_value"))
        };
        
        // Each option value is the string stored in scottaaipbandwidth, listed in ascending order
        // with "0" placed last.
        bandwidthLimits = new Option[] {
            new Option("240", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_240_value")),
            new Option("480", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_480_value")),
            new Option("960", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_960_value")),
            new Option("1440", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_1440_value")),
            new Option("1920", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_1920_value")),
            new Option("2880", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_2880_value")),
            new Option("3360", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_3360_value")),
            new Option("3880", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_3880_value")),
            new Option("5760", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_5760_value")),
            new Option("6400", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_6400_value")),
            new Option("12800", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_12800_value")),
            new Option("25600", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_25600_value")),
            new Option("51200", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_51200_value")),
            new Option("76800", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_76800_value")),
            new Option("100000", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_100000_value")),
            new Option("150000", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_150000_value")),
            new Option("1000000", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_1000000_value")),
            new Option("0", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_bandwidth_0_value"))            
        };
        
        // "default" and "client-locale" are stored as they are, while "custom" is never stored and
        // makes saveEntity store the free text instead.
        keyboardMaps = new Option[] {
            new Option("default", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_keyboardMap_xpe_value")),
            new Option("client-locale", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_keyboardMap_client-locale_value")),
            new Option("custom", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "user_keyboardMap_custom_value"))
        };
    }

    public Option[] getClientPrinterChoices() {
        // Null until initLists has run.
        return clientPrinterChoices;
    }
    
    public Option[] getBandwidthLimits() {
        return bandwidthLimits;
    }
    
    public Option[] getKeyboardMaps() {
        return keyboardMaps;
    }

    /**
     * No-op setter; the read-only state is derived from the admin resources.
     */
    public void setReadOnly(boolean readOnly) { }
    
    /**
     * The page is read-only when the admin resources mark the ens section read-only.
     */
    public boolean getReadOnly() {
        // The flag is not stored in this bean. It is read on each call from the current admin
        // resources for the "ens" section.
        return AdminResources.currentResources().isReadOnly("ens");
    }
}
