/*
 * Backs a form for creating a new directory entity beneath a location that comes from the request
 * or from the current selection. The constructor does all the setup: it resolves that parent
 * location, then fills the type and naming-attribute option lists and the preselected values
 * according to the active tab and whether the parent is the ".../_ens/" root. The page binds to
 * the getters and setters while the form is edited. create() then turns the chosen type and naming
 * attribute into an entity path, creates the entity, discards the bean, raises a success or error
 * alert and refreshes the tab's browse view.
 */
package com.sun.tta.confmgr.controller.navigation;

import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Binding;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.sun.tta.confmgr.model.Preferences;
import com.sun.web.ui.component.Alert;
import com.sun.web.ui.component.Hyperlink;
import com.sun.web.ui.model.Option;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.rmi.RemoteException;
import java.util.Vector;

import javax.faces.context.FacesContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The bean is built once and its option arrays stay fixed afterwards, so a change of tab or
 * location only takes effect after cancel() removes it from the session.
 */
public class NewEntityBean {

    private static Log log = LogFactory.getLog(NewEntityBean.class);
    /**
     * the possible object type
     */
    private Option[] 	mObjectTypes = null;
    /**
     * Choices for the organizational naming attribute; the constructor always puts exactly one
     * entry here, "o" at the root and "ou" elsewhere.
     */
    private Option[] 	mOrgAttrs = null;
    private Option[] 	mUserAttrs = null;
    private Option[] 	mLightAttrs = null;
    /**
     * the type of the object
     */
    private String 	mType = InterId.Type.ENTITY_ORGANIZATIONAL_UNIT.toString();
    /**
     * The selected naming attributes; each starts as one of the values offered in the matching
     * option array.
     */
    private String msOrgAttr = "";
    private String msUserAttr = "";
    private String msLightAttr = "";
    private String 	mName = "";
    /**
     * Parent under which the new entity is created; the constructor always sets it, and every
     * later method dereferences it.
     */
    private InterId     mLocation = null;
    /**
     * Switched to the search view only when an explicit non-empty id was found in the request.
     */
    private String msNavTarget = "navigationbrowseview";

    public NewEntityBean()
            throws UnsupportedEncodingException, RemoteException
    {
        FacesContext context = FacesContext.getCurrentInstance();
        HttpServletRequest request = (HttpServletRequest)context.getExternalContext().getRequest();
        String target = request.getHeader("referer");

        String id = null;

        // An "?ID=" in the referer gives the parent location; the offset 4 skips those four
        // characters, and everything after them up to the next "&" is decoded as the id.
        if (target != null) {
            int targetIndex = target.indexOf("?ID=");
            if (targetIndex > -1) {
                int targetEnd = target.indexOf('&', targetIndex+4);
                if (targetEnd < 0) targetEnd = target.length();
                id = URLDecoder.decode(target.substring(targetIndex+4, targetEnd), "UTF-8");
            }
        }

        String query = request.getQueryString();

        // Runs after the referer check, so an "ID=" in this request's own query string overrides
        // the referer value. The offset 3 skips "ID=", and only a parameter named exactly "ID"
        // matches; its value ends at the next "&".
        if (query != null) {
            // now extract the id= from the query string
            int idIndex = ("&" + query).indexOf("&ID=");

            if (idIndex > -1) {
                int idEnd = query.indexOf('&', idIndex+3);
                if (idEnd < 0) idEnd = query.length();
                id =
                    URLDecoder.decode(query.substring(idIndex+3, idEnd), "UTF-8");
            }
        }

        // An empty id counts as absent, so "ID=" with no value falls back to the object currently
        // selected in ConfigManagerBean.
        if (id != null &&
            id.length() > 0) {
            mLocation = new InterId(id);
            msNavTarget = "navigationsearchview";
        }
        else {
            mLocation = ConfigManagerBean.getBean().getSelectedObjectId();
        }

        // Shared fill index for the fixed-size arrays below; each array length equals its number
        // of assignments, so adding a type means growing the array too.
        int i = 0;
        //check if current tab is user
        if (ConfigManagerBean.getBean().isUserTab()) {
            Vector objectTypes = new Vector();
            // At the root only organizations and domain components are offered, and the
            // organization is preselected; below the root users become possible and are
            // preselected.
            if (mLocation.getLocalPath().equals(".../_ens/")) {
                objectTypes.add(new Option(InterId.Type.ENTITY_ORGANIZATION.toString(), InterId.Type.ENTITY_ORGANIZATION.getL10nType()));
                objectTypes.add(new Option(InterId.Type.ENTITY_DOMAIN_COMPONENT.toString(), InterId.Type.ENTITY_DOMAIN_COMPONENT.getL10nType()));
                mType = InterId.Type.ENTITY_ORGANIZATION.toString();
            }
            else {
                objectTypes.add(new Option(InterId.Type.ENTITY_ORGANIZATIONAL_UNIT.toString(), InterId.Type.ENTITY_ORGANIZATIONAL_UNIT.getL10nType()));
                objectTypes.add(new Option(InterId.Type.ENTITY_DOMAIN_COMPONENT.toString(), InterId.Type.ENTITY_DOMAIN_COMPONENT.getL10nType()));
                objectTypes.add(new Option(InterId.Type.ENTITY_USER.toString(), InterId.Type.ENTITY_USER.getL10nType()));
                mType = InterId.Type.ENTITY_USER.toString();
            }
            mObjectTypes = (Option[])objectTypes.toArray(new Option[0]);
        }
        else {
            if (ConfigManagerBean.getBean().isAppTab()) {
                mObjectTypes = new Option[9];
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_DIRECTORY.toString(), InterId.Type.ENTITY_DIRECTORY.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_WIN_APPLICATION.toString(), InterId.Type.ENTITY_WIN_APPLICATION.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_X_APPLICATION.toString(), InterId.Type.ENTITY_X_APPLICATION.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_X3270_APPLICATION.toString(), InterId.Type.ENTITY_X3270_APPLICATION.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_X5250_APPLICATION.toString(), InterId.Type.ENTITY_X5250_APPLICATION.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_CHAR_APPLICATION.toString(), InterId.Type.ENTITY_CHAR_APPLICATION.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_VIRTUAL_APPLICATION.toString(), InterId.Type.ENTITY_VIRTUAL_APPLICATION.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_DOCUMENT.toString(), InterId.Type.ENTITY_DOCUMENT.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_GROUP.toString(), InterId.Type.ENTITY_GROUP.getL10nType());
                mType = InterId.Type.ENTITY_WIN_APPLICATION.toString();
            }
            else {
                mObjectTypes = new Option[6];
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_DOMAIN.toString(), InterId.Type.ENTITY_DOMAIN.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_APPSERVER.toString(), InterId.Type.ENTITY_APPSERVER.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_VIRTUALAPPSERVER.toString(), InterId.Type.ENTITY_VIRTUALAPPSERVER.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_OVMAPPSERVER.toString(), InterId.Type.ENTITY_OVMAPPSERVER.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_VBOXAPPSERVER.toString(), InterId.Type.ENTITY_VBOXAPPSERVER.getL10nType());
                mObjectTypes[i++] = new Option(InterId.Type.ENTITY_GROUP.toString(), InterId.Type.ENTITY_GROUP.getL10nType());
                mType = InterId.Type.ENTITY_APPSERVER.toString();
            }
        }
        Vector orgAttrs = new Vector();
        // Uses the same root test as the type list, so the organizational attribute always matches
        // the kind of container being created.
        if (mLocation.getLocalPath().equals(".../_ens/")) {
            orgAttrs.add(new Option("o", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newEntity_namingO_postfix")));
            msOrgAttr = "o";
        }
        else {
            orgAttrs.add(new Option("ou", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newEntity_namingOU_postfix")));
            msOrgAttr = "ou";
        }
        mOrgAttrs = (Option[])orgAttrs.toArray(new Option[0]);

        Vector lightAttrs = new Vector();
        // Builds the list case by case: at the root it gives [dc]; under a domain component it
        // gives [dc, cn] with dc preselected; under anything else it gives [cn] with cn
        // preselected.
        if (mLocation.getLocalPath().equals(".../_ens/") || mLocation.getType().equals(InterId.Type.ENTITY_DOMAIN_COMPONENT)) {
            lightAttrs.add(new Option("dc", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newEntity_namingDC_postfix")));
            msLightAttr = "dc";
        }
        if (!mLocation.getLocalPath().equals(".../_ens/")) {
            lightAttrs.add(new Option("cn", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newEntity_namingCN_postfix")));
            // Keeps "dc" as the default when both options were added, so cn is chosen only if it
            // is the sole entry.
            if (msLightAttr.length() == 0) msLightAttr = "cn";
        }
        mLightAttrs = (Option[])lightAttrs.toArray(new Option[0]);

        // Resets the shared index before reuse; all three user attributes are always offered, and
        // cn is the default.
        i = 0;
        mUserAttrs = new Option[3];
        mUserAttrs[i++] = new Option("cn", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newEntity_namingCN_postfix"));
        mUserAttrs[i++] = new Option("uid", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newEntity_namingUID_postfix"));
        mUserAttrs[i++] = new Option("mail", Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newEntity_namingMAIL_postfix"));
        msUserAttr = "cn";
    }

    public String getPageHelp()
    {
        // The UI form of the parent path is passed as the message argument, so the help text names
        // where the entity will go.
        String location = mLocation.getUiPath();
        return Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newEntity_newEntity_pageHelp", location);
    }


    /**
     * get the name of the newly to be created object
     */
    public String getName()
    {
        return mName;
    }

    /**
     * set the name of the newly to be created object
     */
    public void setName(String name)
    {
        mName = name;
    }

    /**
     * get the type of the newly to be created object
     */
    public String getType()
    {
        return mType;
    }

    /**
     * set the type of the newly to be created object
     */
    public void setType(String s)
    {
        mType = s;
    }

    public Option[] getTypes()
    {
        return mObjectTypes;
    }

    /**
     * the organizationUnit naming attribute
     */
    public String getOrgAttr()
    {
        return msOrgAttr;
    }

    public void setOrgAttr(String s)
    {
        msOrgAttr = s;
    }

    public Option[] getOrgAttrs()
    {
        return mOrgAttrs;
    }

    /**
     * the users naming attribute
     */
    public String getUserAttr()
    {
        return msUserAttr;
    }

    public void setUserAttr(String s)
    {
        msUserAttr = s;
    }

    public Option[] getUserAttrs()
    {
        return mUserAttrs;
    }

    /**
     * the lightweight dir naming attribute
     */
    public String getLightAttr()
    {
        return msLightAttr;
    }

    public void setLightAttr(String s)
    {
        msLightAttr = s;
    }

    public Option[] getLightAttrs()
    {
        return mLightAttrs;
    }

    public boolean isNamingAttributesShown() throws RemoteException
    {
        // Read on every call, so a preference change applies to the next create() without
        // rebuilding the bean.
        Preferences prefs = Preferences.getPreferences();
        return prefs.getShowPrefixes();
    }

    /**
     * discards this bean and redirects to the navigation body
     */
    public String cancel()
    {
        // Drops this bean from the session first, so the next visit to the form rebuilds it for
        // the then-current location.
        Context.removeSessionAttribute("NewEntityBean");
        try {
            // With no MainTabBean in the session the redirect target stays the empty string.
            String url = "";
            MainTabBean mainTabBean = (MainTabBean) Context.getSessionAttribute("MainTabBean");
            if (mainTabBean != null) {
                url = mainTabBean.getNavBodyUrl();
            }
            FacesContext context = FacesContext.getCurrentInstance();
            context.getExternalContext().redirect(url);
        }
        catch (IOException e) {
            // A failed redirect is only logged; the method still returns "" and leaves the session
            // attribute removed.
            log.error("ioexception : " + e);
        }
        return "";
    }

    /**
     * creates the new object and sets an alert describing the result
     */
    public String create() throws RemoteException, NamingException
    {
        Entity entity = null;
        // valueOf needs the posted type string to equal an InterId.Type constant name exactly,
        // otherwise it throws before anything is created.
        InterId.Type type = InterId.Type.valueOf(getType());

        // Default naming attribute for the type, used unless one of the cases below replaces it.
        String name = Entity.getNamingAttributes(type);

        // hack for those 2 cases
        if (type.equals(InterId.Type.ENTITY_DOMAIN_COMPONENT)) {
            // Because && binds tighter than ||, the domain component turns into an
            // ACTIVE_DIRECTORY_CONTAINER named by cn when the parent is neither the root nor a
            // domain component, or when prefixes are shown and cn was chosen. Example: a domain
            // component requested under an organizational unit becomes a container.
            if (!mLocation.getLocalPath().equals(".../_ens/") && !mLocation.getType().equals(InterId.Type.ENTITY_DOMAIN_COMPONENT)
                    || isNamingAttributesShown() && getLightAttr().equals("cn")) {
                type = InterId.Type.ENTITY_ACTIVE_DIRECTORY_CONTAINER;
                name = "cn";
            }
        }
        else if (type.equals(InterId.Type.ENTITY_USER)) {
            // The user's chosen attribute (cn, uid or mail) only counts when naming prefixes are
            // shown; otherwise the type's default applies.
            if (isNamingAttributesShown()) {
                name = getUserAttr();
            }
        }

        // The path joins the parent's local path, the naming attribute and the entered name; any
        // failure is logged and leaves entity null, which selects the error alert below.
        try {
            entity =
                    Entity.createNew(InterId.extendEnsPath(mLocation.getLocalPath(), name, getName()), type);
        }
        catch (Exception e) {
            if(log.isErrorEnabled()) {
                log.error("Exception:",e);
            }
        }

        // Runs whatever the outcome, so the form is always discarded and the browser sent back to
        // the navigation body before the alert is set.
        cancel();

        if (entity != null) {
            // Records the new id so the alert link, bound to ConfigManagerBean.showObject, opens
            // the object just created.
            ConfigManagerBean.getBean().setShowObjectId(entity.getId());

            String severity = "success";
            String summary = "newEntity_success_label";
            String detail = null;

            // Uses the type after the domain-component conversion; a virtual application or
            // virtual application server gets a warning about overrides when ConfigManagerBean
            // asks for that prompt.
            if ((type.equals(InterId.Type.ENTITY_VIRTUAL_APPLICATION) || type.equals(InterId.Type.ENTITY_VIRTUALAPPSERVER)) && ConfigManagerBean.getBean().displayVirtualOverridesPrompt()) {
                severity = "warning";
                summary = "applicationserver_virtualoverrides_title";
                detail = "applicationserver_virtualoverrides_detail";
            }
            // The link is then set to open in the top frame, and its hyperlink is made immediate
            // so clicking it skips form validation.
            Alert alertBinding = ConfigManagerBean.getBean().setLazyAlertBinding(severity, summary, detail);
            alertBinding.setLinkText(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "newEntity_newObjectLink_label"));
            alertBinding.setLinkToolTip(Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "objectDetails_alt"));
            alertBinding.setLinkAction(Binding.createBinding("#{ConfigManagerBean.showObject}", null));
            alertBinding.setLinkTarget("_top");
            ((Hyperlink)(Object)alertBinding.getAlertLink()).setImmediate(true);
        }
        else {
            ConfigManagerBean.getBean().setLazyAlertBinding("error", "newEntity_error_label", null);
        }

        //reset the browse bean
        String tab = ConfigManagerBean.getBean().getTab();

        // Browse beans are stored per tab under the class name plus "." plus the tab, so only the
        // current tab's view is refreshed; when none exists yet nothing is refreshed.
        BrowseBean browseBean = (BrowseBean)Context.getSessionAttribute(BrowseBean.class.getName() + "." + tab);
        if (browseBean != null) {
            browseBean.updateView();
        }

        return "";
    }
}
