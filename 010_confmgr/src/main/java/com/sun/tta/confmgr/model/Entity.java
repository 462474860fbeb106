/*
 * Holds one directory object's attributes, fetched with the admin web service's object
 * list_attributes command, together with edits that have not been saved yet and lazily built data
 * providers for its assignments, connections and drive maps. A typical path is load to fetch the
 * attributes, getAttribute or getAttributes to read them, setAttribute, setMultiAttribute or
 * setName to queue changes, and save to send them as rename and edit commands. Every modifying
 * method builds a command-line style argument array and runs an admin command. It then blocks in
 * waitForPrimary for the array sync period, then reloads or reports the change to
 * RepositoryChangeController. currentEntity keeps one instance per session, and for the LDAP
 * backend no attributes are fetched or returned.
 */
package com.sun.tta.confmgr.model;

import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.controller.RepositoryChangeController;
import com.sun.tta.confmgr.controller.Validator;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId.Backend;
import com.sun.tta.confmgr.model.InterId.Type;
import com.sun.tta.confmgr.model.object.AppServerAssignmentDataProvider;
import com.sun.tta.confmgr.model.object.ApplicationAssignmentDataProvider;
import com.sun.tta.confmgr.model.object.ApplicationDriveMap;
import com.sun.tta.confmgr.model.object.ConnectionDataProvider;
import com.sun.tta.confmgr.model.object.DriveMap;
import com.sun.tta.confmgr.model.object.DriveMapDataProvider;
import com.sun.tta.confmgr.model.object.GroupAssignmentDataProvider;
import com.sun.tta.confmgr.model.object.RoleAssignmentDataProvider;
import com.sun.tta.confmgr.model.object.UserAssignmentDataProvider;
import com.sun.tta.confmgr.model.object.UserDriveMap;
import com.lorranix.tta.webservices.parser.IResponse;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Entity bean captures all of the managed information for an ENS/LDAP managed object
 * entity, including all relationships to other entities. This information is loaded
 * into the bean when the entity is selected.
 */
public class Entity {
    
    /**
     * Shared by all instances; every trace call is wrapped in isTraceEnabled, so the concatenated
     * argument strings are built only when tracing is on.
     */
    private static Log log = LogFactory.getLog(Entity.class);

    /**
     * Response of the most recent list_attributes call. load replaces it with the full attribute
     * set, while the narrower load*Attributes methods replace it with only the attributes they
     * request, so getAttributes sees just what the last call asked for.
     */
    private IResponse mContentData;
    /**
     * Pending single-valued changes keyed by attribute name; save sends each as one "--key value"
     * pair, and values are cast back to String there.
     */
    private Hashtable mChangedAttributes;
    /**
     * Pending multi-valued changes; an empty array makes save send the attribute with an empty
     * value, which save treats as removal.
     */
    private Hashtable<String, String[]> mChangedMultiAttributes;
    /**
     * Pending new local name; null means no rename is queued.
     */
    private String mNewName;
    
    /**
     * Identity of the loaded object, replaced by load and the load*Attributes methods, and by save
     * after a rename.
     */
    protected InterId mEntityId;
    
    // Data providers
    private UserAssignmentDataProvider mUserAssignmentDataProvider;
    /**
     * Index 0 holds this entity's own provider; later entries come from ancestors that have at
     * least one connection. Null until first requested or after reset.
     */
    private ArrayList<ConnectionDataProvider> mConnectionProviders;
    /**
     * Built in the same ancestor order as the connection list, for user drive maps; null until
     * first requested.
     */
    private ArrayList<DriveMapDataProvider<UserDriveMap>> mDriveMapProviders;
    /**
     * Same layout as the user drive map list, for application drive maps.
     */
    private ArrayList<DriveMapDataProvider<ApplicationDriveMap>> mAppDriveMapProviders;
    private ApplicationAssignmentDataProvider mApplicationAssignmentDataProvider;
    private AppServerAssignmentDataProvider mAppServerAssignmentDataProvider;
    private GroupAssignmentDataProvider mGroupAssignmentDataProvider;
    private RoleAssignmentDataProvider mRoleAssignmentDataProvider;
    
    /**
     * Maps a type to the attribute that names its entries, for example ENTITY_DOMAIN gives "ou"
     * and ENTITY_GROUP gives "cn"; types not listed give an empty string.
     */
    public static String getNamingAttributes(Type type) {
        switch (type) {
        case ENTITY_ORGANIZATION:
            return "o";
        case ENTITY_ORGANIZATIONAL_UNIT:
        case ENTITY_DOMAIN:
        case ENTITY_DIRECTORY:
            return "ou";
        case ENTITY_DOMAIN_COMPONENT:
            return "dc";
        case ENTITY_ACTIVE_DIRECTORY_CONTAINER:
        case ENTITY_PROFILE:
        case ENTITY_USER:    
        case ENTITY_APPSERVER:
        case ENTITY_VIRTUALAPPSERVER:
        case ENTITY_OVMAPPSERVER:
        case ENTITY_VBOXAPPSERVER:
        case ENTITY_ROLE:
        case ENTITY_GROUP:    
        case ENTITY_DOCUMENT:
        case ENTITY_X_APPLICATION:
        case ENTITY_CHAR_APPLICATION:
        case ENTITY_X5250_APPLICATION:
        case ENTITY_X3270_APPLICATION:
        case ENTITY_VIRTUAL_APPLICATION:
        case ENTITY_WIN_APPLICATION:
        case ENTITY_SYSTEM_OBJECTS:
            return "cn";
        default:
            return "";
        }  
    }
    
    /**
     * Chooses the object subcommand used by createNew; all four app server types share one
     * command, and types not listed (ENTITY_ROLE among them) give an empty string.
     */
    private static String getCreateCmd(Type type) {
        switch (type) {
        case ENTITY_ORGANIZATION:
            return "new_org";
        case ENTITY_ORGANIZATIONAL_UNIT:
        case ENTITY_DOMAIN:
        case ENTITY_DIRECTORY:
            return "new_orgunit";
        case ENTITY_DOMAIN_COMPONENT:    
            return "new_dc";
        case ENTITY_ACTIVE_DIRECTORY_CONTAINER:
            return "new_container";    
        case ENTITY_USER:    
            return "new_person";
        case ENTITY_APPSERVER:
        case ENTITY_VIRTUALAPPSERVER:
        case ENTITY_OVMAPPSERVER:
        case ENTITY_VBOXAPPSERVER:
            return "new_host";
        case ENTITY_GROUP:    
            return "new_group";
        case ENTITY_DOCUMENT:
            return "new_doc";
        case ENTITY_X_APPLICATION:
            return "new_xapp";
        case ENTITY_CHAR_APPLICATION:
            return "new_charapp";
        case ENTITY_X5250_APPLICATION:
            return "new_5250app";
        case ENTITY_X3270_APPLICATION:
            return "new_3270app";
        case ENTITY_VIRTUAL_APPLICATION:
            return "new_dynamicapp";
        case ENTITY_WIN_APPLICATION:
            return "new_windowsapp";
        default:
            return "";
        }  
    }
    
    /**
     * A new array is built on every call, so createNew can overwrite its elements. Empty strings
     * are placeholders after flags such as "--address"; for ENTITY_APPSERVER the placeholder lands
     * at args[3] once createNew prepends "--name" and the name.
     */
    private static String[] getDefaultCreateArgs(Type type) {
        switch (type) {
        case ENTITY_ORGANIZATION:
            return new String[] {"--webtop", "sco/tta/standard"};
        case ENTITY_USER:
            return new String[] {"--surname", ""};
        case ENTITY_APPSERVER:
            return new String[] {"--address", ""};
        case ENTITY_VIRTUALAPPSERVER:
            return new String[] {"--dynamic"};
        case ENTITY_OVMAPPSERVER:
            return new String[] {"--ovm", "--address", ""};
        case ENTITY_VBOXAPPSERVER:
            return new String[] {"--vbox", "--address", ""};
        case ENTITY_DOCUMENT:
            return new String[] {"--url", ""};
        case ENTITY_X_APPLICATION:
        case ENTITY_WIN_APPLICATION:
            return new String[] {"--width", "1024", "--height", "768"};
        case ENTITY_CHAR_APPLICATION:
            return new String[] {"--emulator", "scocon", "--termtype", "ansi", "--width", "640", "--height", "480"};
        case ENTITY_X5250_APPLICATION:
        case ENTITY_X3270_APPLICATION:
            return new String[] {"--width", "800", "--height", "600"};
        case ENTITY_VIRTUAL_APPLICATION:
            return new String[] {"--mapping", ""};
        default:
            return new String[] {};
        }  
    }
    
    /**
     * reset runs first so the change tables exist before any setter is called; the id starts with
     * all three parts null until load supplies a real one.
     */
    public Entity() {
        reset();
        mEntityId = new InterId(null, null, null);
    }

    /**
     * Returns the entity held in the session scope. If there is none yet, a new one
     * is stored there and loaded with the currently selected object, if any.
     */
    public static Entity currentEntity() {

        // The class name is the session key, so each session holds at most one Entity this way.
        Entity entity = (Entity) Context.getSessionAttribute(Entity.class.getName());

        if (entity == null) {
            entity = new Entity();
            Context.setSessionAttribute(Entity.class.getName(), entity);
            InterId currentObject = ConfigManagerBean.getBean().getSelectedObjectId();
            if (currentObject != null) {
                try {
                    // A failed load is only logged; the entity stays in the session with the
                    // selected id set but without freshly loaded content.
                    entity.load(currentObject);
                } catch (RemoteException ex) {
                    log.warn("Failed to load " + currentObject, ex);    
                }
            }
        }

        return entity;
    }
    
    public InterId getId() {
        return mEntityId;
    }

    public String getAttribute(String name) {

        // For LDAP objects an empty string is returned without reading mContentData.
        if (mEntityId.getBackend().equals(InterId.Backend.LDAP)) {
            return "";
        }
        
        String result = null;
        // Only the first value is returned; a missing attribute or a null first value both give an
        // empty string.
        String[] strs = getAttributes(name);
        if (strs.length > 0) {
            result = strs[0];
        }

        return (result == null) ? "" : result;
    }
    
    public String[] getAttributes(String name) {
        
        if (mEntityId.getBackend().equals(InterId.Backend.LDAP)) {
            return new String[] {};
        }        
        
        // The exact-name lookup is tried first; the code treats a one-element array holding null
        // as no match. Example: asking for "CN" when the response stores "cn" gives {null}, and
        // the loop then finds "cn" and returns its values.
        String[] attrs = mContentData.getAttribute(name);
        if (attrs.length == 1 && attrs[0] == null) {
            // no exact match, so look the attribute name up ignoring case
            Enumeration attrNames = mContentData.getAttributeNames();
            while (attrNames.hasMoreElements()) {
                String attrName = (String)attrNames.nextElement();
                if (name.equalsIgnoreCase(attrName)) {
                    return mContentData.getAttribute(attrName);
                }
            }
            // No name matches even ignoring case, so the caller gets an empty array and
            // getAttribute gives "".
            return new String[0];
        } else {
            return attrs;
        }
    }

    public void setAttribute(String key, String value) {
        if (log.isTraceEnabled()) {
            log.trace("Entity.setAttribute "+key+"="+value);
        }
        // Nothing is sent until save; a later call with the same key replaces the earlier value,
        // and Hashtable throws NullPointerException for a null key or value.
        mChangedAttributes.put(key, value);
    }

    public void setMultiAttribute(String key, String[] value) {
        if (log.isTraceEnabled()) {
            log.trace("Entity.setMultiAttribute "+key);
        }
        // Passing an empty array queues removal of the attribute on the next save.
        mChangedMultiAttributes.put(key, value);
    }

    public String getName() {
        // Reads the name from the current id, so a name queued with setName shows up only after
        // save.
        return mEntityId.getLocalName(false);
    }

    public void setName(String name) {
        // Only recorded here; save performs the rename and then reloads.
        mNewName = name;
    }
    
    public void load(InterId entityId) throws RemoteException {

        // The id is replaced before the remote call, so if the call throws, the entity keeps the
        // new id with its previous content and pending changes.
        mEntityId = entityId;
        switch (mEntityId.getBackend()) {
        case ENS:
        case ENSLDAP:
        {        
            if (log.isTraceEnabled()) {
                log.trace("Entity model is reloaded NOW (" + entityId.getLocalPath() + ")");
            }
        
            // Fetches every attribute of the object at its local path.
            mContentData = TTAWebservice.runAdminCmdWithResponse("object", "list_attributes", 
                                                                 new String[] {"--name", mEntityId.getLocalPath()});
            // The type is refined from the response only when the caller gave UNKNOWN or the
            // generic ENTITY; a specific type passed in is kept.
            if (mEntityId.getType().equals(Type.UNKNOWN) || mEntityId.getType().equals(Type.ENTITY)) {
                mEntityId.setType(InterId.getType(mContentData));
            }
        }
        // The ENS and ENSLDAP block falls through into this empty case, so LDAP objects fetch
        // nothing and keep whatever content was there before.
        case LDAP:    
        }
        // Discards pending edits and all cached providers, so providers are rebuilt against the
        // newly loaded id when next requested.
        reset();
    }
    
    /**
     * Load a single local attribute's values.
     */
    public static String[] loadLocalAttribute(InterId targetEntity, String attrName) throws RemoteException {
        
        if (targetEntity.getBackend().equals(InterId.Backend.LDAP)) {
            return new String[] {};
        }
        
        // Requests only the named attribute by adding it as a flag, for example attrName "mail"
        // becomes "--mail".
        IResponse content = TTAWebservice.runAdminCmdWithResponse("object", "list_attributes", 
                                                                  new String[] {"--name", targetEntity.getLocalPath(), 
                                                                                "--" + attrName});
        
        String[] response = TTAWebservice.getAttributeIgnoreCase(content, attrName);
        // A null result or a leading null value, which marks a missing attribute, is normalised to
        // an empty array.
        if (response == null || (response.length > 0 && response[0] == null)) {
            response = new String[] {};
        }
        return response;
    }

    public static IResponse loadLocalType(String entityName) throws RemoteException {
        // Asks only for objectclass, dn and sn and returns the raw response, so the caller can
        // derive the type without fetching every attribute.
        IResponse response = TTAWebservice.runAdminCmdWithResponse("object", "list_attributes", 
                                                         new String[] {"--name", entityName, 
                                                                       "--objectclass",
                                                                       "--dn",
                                                                       "--sn"});
        return response;
    }

    /**
     * Test to see if an entry exists. No caching is done.
     * @param targetDN DN of the entry that should be resolved
     * @return true if the entry exists, false otherwise
     */
    public static boolean exists(String targetDN) {
        // Null or empty names answer false without any remote call.
        if ((targetDN == null) || (targetDN.length() == 0)) {
            return false;
        }
        
        String[] args = {"--name", targetDN};
        try {
            // The response is discarded; the call completing is the test, and any exception it
            // throws makes the method answer false.
            TTAWebservice.runAdminCmdWithResponse("object", "list_attributes", args);
            return true;
        } catch (Exception e) {}
        return false;
    }
    
    public void loadPrintingAttributes(InterId entityId) throws RemoteException {

        // Unlike load there is no reset here, so pending edits and cached providers survive, while
        // mContentData afterwards holds only the printing attributes requested below.
        if (mEntityId == null || !mEntityId.equals(entityId)) {
            mEntityId = entityId;
        }
        
        mContentData = TTAWebservice.runAdminCmdWithResponse("object", "list_attributes", 
                                     new String[] {"--name", mEntityId.getLocalPath(), 
                                                   "--scottauserprintingconfig", 
                                                   "--scottamapclientprinters",
                                                   "--scottapdfenabled", 
                                                   "--scottapdfisdefault", 
                                                   "--scottapdfviewerenabled",
                                                   "--scottapdfviewerisdefault", 
                                                   "--scottapdfdriver"});
    }

    public void loadAppPrintingAttributes(InterId entityId) throws RemoteException {

        if (mEntityId == null || !mEntityId.equals(entityId)) {
            mEntityId = entityId;
        }
        
        // Same request as loadPrintingAttributes except that the first attribute asked for is
        // appprintingconfig.
        mContentData = TTAWebservice.runAdminCmdWithResponse("object", "list_attributes", 
                                     new String[] {"--name", mEntityId.getLocalPath(), 
                                                   "--appprintingconfig", 
                                                   "--scottamapclientprinters",
                                                   "--scottapdfenabled", 
                                                   "--scottapdfisdefault", 
                                                   "--scottapdfviewerenabled",
                                                   "--scottapdfviewerisdefault", 
                                                   "--scottapdfdriver"});
    }

    public void loadConnectionAttributes(InterId entityId) throws RemoteException {

        if (mEntityId == null || !mEntityId.equals(entityId)) {
            mEntityId = entityId;
        }
        
        // Used by loadConnectionList on fresh ancestor entities, which need nothing but the secure
        // connection attribute.
        mContentData = TTAWebservice.runAdminCmdWithResponse("object", "list_attributes", 
                                     new String[] {"--name", mEntityId.getLocalPath(), 
                                                   "--scottasecureconnection"});
        }
    
    public void loadDriveMapAttributes(InterId entityId) throws RemoteException {

        if (mEntityId == null || !mEntityId.equals(entityId)) {
            mEntityId = entityId;
        }
        
        // Used by loadDriveMapList on fresh ancestor entities to fetch only the device
        // configuration attribute.
        mContentData = TTAWebservice.runAdminCmdWithResponse("object", "list_attributes", 
                                     new String[] {"--name", mEntityId.getLocalPath(), 
                                                   "--scottadeviceconfig"});
    }
    
    /**
     * Reload the entity and all dependant data providers
     */
    public void reload() throws RemoteException {
    
        // load ends with reset, so any unsaved edits are discarded before the content is fetched
        // again.
        load(mEntityId);

        if (mUserAssignmentDataProvider != null) {
            mUserAssignmentDataProvider.loadDirectAssignments();
            mUserAssignmentDataProvider.loadAssignedApplications();
            mUserAssignmentDataProvider.resetLdapApplications();
        }
        if (mApplicationAssignmentDataProvider != null) {
            mApplicationAssignmentDataProvider.loadDirectServerAssignments();
            mApplicationAssignmentDataProvider.loadAssignedServers();
            try {
                mApplicationAssignmentDataProvider.loadDirectUserAssignments();
            } catch (NamingException ex) {
                // The NamingException is wrapped so that reload declares only RemoteException; the
                // wrapper's message is the exception class's string form.
                throw new RemoteException(NamingException.class.toString(), ex);
            }
            mApplicationAssignmentDataProvider.loadAssignedUsers();
            mApplicationAssignmentDataProvider.resetLdapUsers();
        }
        if (mAppServerAssignmentDataProvider != null) {
            mAppServerAssignmentDataProvider.loadDirectAssignments();
            mAppServerAssignmentDataProvider.loadAssignedApplications();
        }
        if (mGroupAssignmentDataProvider != null) {
            mGroupAssignmentDataProvider.loadDirectAssignments();
            mGroupAssignmentDataProvider.loadAssignedMembers();
        }
        if (mRoleAssignmentDataProvider != null) {
            mRoleAssignmentDataProvider.loadDirectAssignments();
        }
    }
    
    public Entity getParent() throws RemoteException {

        Entity parentEntity = null;

        // A null parent id makes the method return null; otherwise a separate Entity is created
        // and fully loaded, independent of the session instance.
        InterId parentId = mEntityId.getParent4RootChildDescendants();
        if (parentId != null) {
            parentEntity = new Entity();
            parentEntity.load(parentId);
        }

        return parentEntity;
    }

    /* Returns true if the entity has at least one child, otherwise returns false.
     */
    public boolean hasChildren() throws RemoteException {

        boolean ret = false;
        // Leaf ids answer false without a remote search.
        if (!mEntityId.isLeaf()) {

            // retrieve children
            Enumeration search;

            String [] atts = {"dn"};
            String filter = "(objectclass=*)";
            List<String> dirList = new ArrayList<String>();
            String localPath = mEntityId.getLocalPath();

            // Searches below the entity's own path with a match-all filter, requesting only the dn
            // attribute of each result.
            search = TTAWebservice.searchDatastore(localPath, filter, atts, false);

            while (search.hasMoreElements()) {
                IResponse element = (IResponse) search.nextElement();
                // Only elements named datastoreitem count as children; the loop stops at the first
                // one.
                if (element.getElementName().equals("datastoreitem")) {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    public Entity saveNew(String newName) throws RemoteException, UnsupportedEncodingException, NamingException {
        
        // The new object is first created with its type's default arguments, and this entity's
        // attributes are then copied onto it with one edit command. The returned Entity was loaded
        // by createNew before that edit ran, and it is null when the create response is null.
        Entity copy = Entity.createNew(newName, mEntityId.getType());
        Enumeration attrNames = mContentData.getAttributeNames();
        Vector<String> argsVector = new Vector<String>();
        argsVector.add("--name");
        argsVector.add(newName);
        // The naming attribute, objectclass and cn are skipped, so the copy keeps the name and
        // classes it got when created.
        String namingAttr = InterId.getNamingAttribute(newName);
        while (attrNames.hasMoreElements()) {
            String key = (String) attrNames.nextElement();
            if (!key.equalsIgnoreCase(namingAttr) &&
                !key.equalsIgnoreCase("objectclass") &&
                !key.equalsIgnoreCase("cn")) {
                String[] strs = mContentData.getAttribute(key);
                // Each value repeats the flag: attribute "x" with values {"a", "--b"} adds --x a
                // --x "--b", the quotes keeping a value beginning with "--" from being taken as a
                // flag.
                for (String str : strs) {
                    argsVector.add("--" + key);
                    if (str != null && str.startsWith("--")) {
                        str = '"' + str + '"';
                    }
                    argsVector.add(str);
                }
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("object edit " + argsVector.toString());
        }
        String response = TTAWebservice.runAdminCmd("object", "edit", argsVector.toArray(new String[0]));
        if (log.isTraceEnabled()) {
            log.trace("response to object edit: " + response);
        }
        
        // Waits so that the edit has reached the array primary before anything reads the copy
        // again.
        waitForPrimary();
        
        return copy;
    }
    
    /**
     * Saves changed attributes for current entity
     */    
    public void save() throws RemoteException {
    
        // The rename runs before the attribute edit, so the edit further down addresses the object
        // by its new path.
        if (mNewName != null) {   
            String parent = mEntityId.getParent().getLocalPath();
            String attributeName = InterId.getNamingAttribute(mEntityId.getLocalPath());
            // The new path keeps the old parent and naming attribute and swaps only the name value
            // taken from mNewName.
            String newLocalPath = InterId.extendEnsPath(parent, attributeName, mNewName);
            if (log.isTraceEnabled()) {
                log.trace("object rename --name " + mEntityId.getLocalPath() + " --newname " + newLocalPath);
            }
            String response = TTAWebservice.runAdminCmd("object", "rename", 
                                                        new String[] {"--name", mEntityId.getLocalPath(), 
                                                                      "--newname", newLocalPath});
            if (log.isTraceEnabled()) {
                log.trace("response to object rename: " + response);
            }

            waitForPrimary();
            
            InterId oldId = mEntityId;    
            // Type and backend carry over unchanged; only the path differs.
            InterId newId = new InterId(newLocalPath, mEntityId.getType(), mEntityId.getBackend());
            // Listeners are told about the rename with both ids before this entity switches to the
            // new one.
            RepositoryChangeController.getController().nodeRenamed(oldId, newId);
            mEntityId = newId;
        }
        
        // All queued single and multi-valued changes go out together in a single edit command.
        if ((mChangedAttributes.size() > 0) || (mChangedMultiAttributes.size() > 0)) {
        
            Vector<String> argsVector = new Vector<String>();
            argsVector.add("--name");
            argsVector.add(mEntityId.getLocalPath());
        
            Set entries = mChangedAttributes.entrySet();
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                argsVector.add("--" + (String)entry.getKey());
                // argument values which start with "--" are mistaken for arguments and must be quoted
                String value = (String)entry.getValue();
                if (value.startsWith("--")) {
                    value = '"' + value + '"';
                }
                argsVector.add(value);
            }
            // Multi-valued changes are appended after the single-valued ones in the same argument
            // list.
            entries =  mChangedMultiAttributes.entrySet();
            it = entries.iterator();    
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry)it.next();
                String argName = "--" + (String)entry.getKey();
                String[] argValues = (String[])entry.getValue();
                // An empty array adds the flag with an empty value, which the comment here marks
                // as removing the attribute.
                if (argValues.length == 0) { //remove attribute
                    argsVector.add(argName);
                    argsVector.add("");
                }    
                // Each value repeats the flag, for example {"a", "b"} under key "k" adds --k a --k
                // b.
                for (int i = 0; i < argValues.length; i++) {
                    argsVector.add(argName);
                    String argValue = argValues[i];
                    if (argValue.startsWith("--")) {
                        argValue = '"' + argValue + '"';
                    }
                    argsVector.add(argValue);
                }
            }

            String[] args = argsVector.toArray(new String[0]);
            if (log.isTraceEnabled()) {
                log.trace("object edit " + argsVector.toString());
            }
            String response = TTAWebservice.runAdminCmd("object", "edit", args);
            if (log.isTraceEnabled()) {
                log.trace("response to object edit: " + response);
            }

            waitForPrimary();
        }
    
        // Reloads only when something was sent; reload goes through load and reset, which clears
        // the queued changes so a second save sends nothing.
        if (mNewName != null ||
            mChangedAttributes.size() > 0 ||
            mChangedMultiAttributes.size() > 0) {
            reload();
        }
    }

    public static Entity createNew(String newName, Type targetType) throws RemoteException, UnsupportedEncodingException, NamingException {
        
        // args is "--name", the new name, then the type's defaults; for ENTITY_VBOXAPPSERVER that
        // gives {"--name", newName, "--vbox", "--address", ""}.
        String[] defaultArgs = Entity.getDefaultCreateArgs(targetType);
        String[] args = new String[2 + defaultArgs.length];
        args[0] = "--name";
        args[1] = newName;
        if (defaultArgs.length > 0) {
            System.arraycopy(defaultArgs, 0, args, 2, defaultArgs.length);
        }
        // For a plain app server, the trailing name is used as the address when the validator
        // accepts it as an IP or DN.
        if (targetType.equals(Type.ENTITY_APPSERVER)) {
            try {
                InterId newId = new InterId(newName, targetType, Backend.ENS);
                String trailingcn = newId.getLocalName(false);
                Validator validator = new Validator();
                validator.validateIPorDN(null, null, trailingcn);
                // Index 3 is the value slot after "--address", since the defaults for
                // ENTITY_APPSERVER start at index 2.
                args[3] = trailingcn;
            } catch (Exception ex) {}
        }

        if (log.isTraceEnabled()) {
            log.trace("create new object " + Entity.getCreateCmd(targetType) + " " + Arrays.toString(args));
        }
            
        // Types without a create command pass an empty subcommand here.
        String response = TTAWebservice.runAdminCmd("object", Entity.getCreateCmd(targetType), args);

        if (log.isTraceEnabled()) {
            log.trace("response to create new: " + response);
        }

        waitForPrimary();

        Entity newEntity = null;
        // A null response returns null and sends no nodeAdded notification; otherwise the new
        // object is loaded with the ENS backend and reported to the tree.
        if (response != null) {
            InterId newId = new InterId(newName, targetType, Backend.ENS);
            newEntity = new Entity();
            newEntity.load(newId);
            RepositoryChangeController.getController().nodeAdded(newEntity.getId());
        }

        return newEntity;
    }
    
    /**
     * Deletes the object, waits for the array primary, then tells listeners the node is gone, in
     * that order.
     */
    public static void delete(InterId entity) throws RemoteException {    
    
        TTAWebservice.deleteEntity(entity.getLocalPath());
        waitForPrimary();
        RepositoryChangeController.getController().nodeDeleted(entity);
    }

    public void createLink(InterId[] entities) throws RemoteException {

        if (entities == null || entities.length <= 0) {
            return;
        }
            
        InterId[] users, apps;

        // The direction of the link depends on the tree: a user-tree entity links itself to the
        // given applications, and an application-tree entity links the given users to itself;
        // entities in any other tree are left unchanged.
        if (mEntityId.isInUserTree()) {
            users = new InterId[] { getId() };
            apps = entities;
        } else
        if (mEntityId.isInApplicationTree()) {
            users = entities;
            apps = new InterId[] { getId() };
        } else {
            return;
        }

        // One slot for each flag plus one per path, for example one user and two applications give
        // {"--name", user, "--link", app1, app2}.
        String[] args = new String[2 + users.length + apps.length];
            
        int idx = 0;
        args[idx++] = "--name";
        for (InterId user : users) {
            args[idx++] = user.getLocalPath();
        }
        args[idx++] = "--link";
        for (InterId app : apps) {
            args[idx++] = app.getLocalPath();
        }
            
        if (log.isTraceEnabled()) {
            log.trace("linkto command=object add_link " + Arrays.toString(args));
        }

        String response = TTAWebservice.runAdminCmd("object", "add_link", args);
        if (log.isTraceEnabled()) {
            log.trace("response to add_link: " + response);
        }

        waitForPrimary();
        
        // Reloading after the wait makes later reads reflect the new link; this also discards any
        // unsaved attribute edits.
        reload();
    }
    
    /**
     * Builds exactly the same argument layout as createLink and sends it as remove_link instead of
     * add_link.
     */
    public void deleteLink(InterId[] entities) throws RemoteException {
    
        if (entities == null || entities.length <= 0) {
            return;
        }
        
        InterId[] users, apps;
        
        if (mEntityId.isInUserTree()) {
            users = new InterId[] { getId() };
            apps = entities;
        } else 
        if (mEntityId.isInApplicationTree()) {
            users = entities;
            apps = new InterId[] { getId() };
        } else {
            return;
        }
        
        String[] args = new String[2 + users.length + apps.length];
        
        int idx = 0;
        args[idx++] = "--name";
        for (InterId user : users) {
            args[idx++] = user.getLocalPath();
        }
        args[idx++] = "--link";
        for (InterId app : apps) {
            args[idx++] = app.getLocalPath();
        }
            
        if (log.isTraceEnabled()) {
            log.trace("linkto command=object remove_link " + Arrays.toString(args));
        }

        String response = TTAWebservice.runAdminCmd("object", "remove_link", args);
        if (log.isTraceEnabled()) {
            log.trace("response to remove_link: " + response);
        }

        waitForPrimary();
        
        reload();
    }
    
    /**
     * An application assigns itself to the given hosts, while an entity in the application server
     * tree receives the given applications; isApplication is tested first, so it wins if both
     * tests would hold.
     */
    public void createHostAssignment(InterId[] entities) throws RemoteException {
    
        if (entities == null || entities.length <= 0) {
            return;
        }
            
        InterId[] apps, hosts;

        if (mEntityId.isApplication()) {
            apps = new InterId[] { getId() };
            hosts = entities;
        } else
        if (mEntityId.isInApplicationServerTree()) {
            apps = entities;
            hosts = new InterId[] { getId() };
        } else {
            return;
        }

        // For example one application and two hosts give {"--name", app, "--host", host1, host2}.
        String[] args = new String[2 + apps.length + hosts.length];
            
        int idx = 0;
        args[idx++] = "--name";
        for (InterId app: apps) {
            args[idx++] = app.getLocalPath();
        }
        args[idx++] = "--host";
        for (InterId host: hosts) {
            args[idx++] = host.getLocalPath();
        }
            
        if (log.isTraceEnabled()) {
            log.trace("hostassignment command=object add_host " + Arrays.toString(args));
        }

        String response = TTAWebservice.runAdminCmd("object", "add_host", args);
        if (log.isTraceEnabled()) {
            log.trace("response to add_host: " + response);
        }

        waitForPrimary();
        
        reload();
    }
    
    /**
     * Same direction rules and argument layout as createHostAssignment, sent as remove_host.
     */
    public void deleteHostAssignment(InterId[] entities) throws RemoteException {
    
        if (entities == null || entities.length <= 0) {
            return;
        }
        
        InterId[] apps, hosts;
        
        if (mEntityId.isApplication()) {
            apps = new InterId[] { getId() };
            hosts = entities;
        } else 
        if (mEntityId.isInApplicationServerTree()) {
            apps = entities;
            hosts = new InterId[] { getId() };
        } else {
            return;
        }
        
        String[] args = new String[2 + apps.length + hosts.length];
        
        int idx = 0;
        args[idx++] = "--name";
        for (InterId app : apps) {
            args[idx++] = app.getLocalPath();
        }
        args[idx++] = "--host";
        for (InterId host : hosts) {
            args[idx++] = host.getLocalPath();
        }
            
        if (log.isTraceEnabled()) {
            log.trace("hostassignment command=object remove_host " + Arrays.toString(args));
        }

        String response = TTAWebservice.runAdminCmd("object", "remove_host", args);
        if (log.isTraceEnabled()) {
            log.trace("response to remove_host: " + response);
        }

        waitForPrimary();
        
        reload();
    }
    
    /**
     * A group or role receives the given entities as members; any other entity is added as a
     * member of each given entity.
     */
    public void createMember(InterId[] entities) throws RemoteException, NamingException {
    
        if (entities == null || entities.length <= 0) {
            return;
        }
            
        InterId[] groups, members;
        if (getId().getType().equals(Type.ENTITY_GROUP) || getId().getType().equals(Type.ENTITY_ROLE)) {
            groups = new InterId[] { getId() };
            members = entities;
        } else {
            groups = entities;
            members = new InterId[] { getId() };
        }

        String[] args = new String[2 + groups.length + members.length];
            
        int idx = 0;
        // Only the current entity's type selects the role form, which uses "--role" here and the
        // role command below in place of "--name" and object.
        args[idx++] = (getId().getType().equals(Type.ENTITY_ROLE)) ? "--role" : "--name";
        for (InterId group : groups) {
            args[idx++] = group.getLocalPath();
        }
        args[idx++] = "--member";
        for (InterId member : members) {
            args[idx++] = member.getLocalPath();
        }
            
        if (log.isTraceEnabled()) {
            log.trace("member command=object add_member " + Arrays.toString(args));
        }

        String response = TTAWebservice.runAdminCmd((getId().getType().equals(Type.ENTITY_ROLE)) ? "role" : "object", 
                                                    "add_member", args);
        if (log.isTraceEnabled()) {
            log.trace("response to add_member: " + response);
        }

        waitForPrimary();
        
        reload();
    }
    
    /**
     * Sends one remove_mapping command per mapping type, reusing the same array with only args[3]
     * changed. An empty mappingTypes array sends nothing but still waits and reloads.
     */
    public void deleteMapping(String objectName, String[] mappingTypes) throws RemoteException {
    
        String[] args = new String[4];
        args[0] = "--name";
        args[1] = objectName;
        args[2] = "--mappingtype";
        for (String mappingType : mappingTypes) {
            args[3] = mappingType;
            // As with the other modifying operations, the primary is waited for after the loop,
            // before reload reads the data again.
            String response = TTAWebservice.runAdminCmd("object", "remove_mapping", args);
            if (log.isTraceEnabled()) {
                log.trace("response to remove_mapping: " + response);
            }
        }
        waitForPrimary();
        
        reload();
    }
    
    /**
     * Mirror of createMember with the same group-or-member choice and role form, sent as
     * remove_member.
     */
    public void deleteMember(InterId[] entities) throws RemoteException {
    
        if (entities == null || entities.length <= 0) {
            return;
        }
        
        InterId[] groups, members;
        if (getId().getType().equals(Type.ENTITY_GROUP) || getId().getType().equals(Type.ENTITY_ROLE)) {
            groups = new InterId[] { getId() };
            members = entities;
        } else {
            groups = entities;
            members = new InterId[] { getId() };
        }
        
        String[] args = new String[2 + groups.length + members.length];
        
        int idx = 0;
        args[idx++] = (getId().getType().equals(Type.ENTITY_ROLE)) ? "--role" : "--name";
        for (InterId group : groups) {
            args[idx++] = group.getLocalPath();
        }
        args[idx++] = "--member";
        for (InterId member : members) {
            args[idx++] = member.getLocalPath();
        }
            
        if (log.isTraceEnabled()) {
            log.trace("member command=object remove_member " + Arrays.toString(args));
        }

        String response = TTAWebservice.runAdminCmd((getId().getType().equals(Type.ENTITY_ROLE)) ? "role" : "object", 
                                                    "remove_member", args);
        if (log.isTraceEnabled()) {
            log.trace("response to remove_member: " + response);
        }

        waitForPrimary();
        
        reload();
    }
    
    /**
     * Housekeeping: reset all collections, lists and caches.
     */
    private void reset() {
        // Nulling the providers matters because each one was built around the id it was given; the
        // getters rebuild them for the current id.
        resetChangedAttributes();
        mUserAssignmentDataProvider = null;
        mConnectionProviders = null;
        mDriveMapProviders = null;
        mAppDriveMapProviders = null;
        mApplicationAssignmentDataProvider = null;
        mAppServerAssignmentDataProvider = null;
        mGroupAssignmentDataProvider = null;
        mRoleAssignmentDataProvider = null;
    }

    /**
     * Drops all queued single and multi-valued changes and any pending rename, without a remote
     * call.
     */
    public void resetChangedAttributes() {
        mChangedAttributes = new Hashtable();
        mChangedMultiAttributes = new Hashtable<String, String[]>();
        mNewName = null;
    }
    
    /**
     * Created on first request with the id current at that time and kept until the next reset.
     */
    public UserAssignmentDataProvider getUserAssignmentDataProvider() {
        if (mUserAssignmentDataProvider == null) {
            mUserAssignmentDataProvider = new UserAssignmentDataProvider(mEntityId);
        }
        return mUserAssignmentDataProvider;
    }

    /**
     * Walks from this entity up to the child of the root, building one provider per level.
     */
    private void loadConnectionList() throws RemoteException {
        // collect the entity's provider and those of its ancestors that have entries
        mConnectionProviders = new ArrayList<ConnectionDataProvider>();
        ConnectionDataProvider connectionProvider = new ConnectionDataProvider(this);
        connectionProvider.loadConnections();
        mConnectionProviders.add(connectionProvider);    
        Entity entity = this;
        // Each ancestor is a fresh Entity loaded with only its connection attribute; the loop ends
        // once the current id's parent is the root.
        while (!entity.getId().isParentRoot()) {
            InterId parentObject = entity.getId().getParent4RootChildDescendants();
            entity = new Entity();
            entity.loadConnectionAttributes(parentObject);
            connectionProvider = new ConnectionDataProvider(entity);
            connectionProvider.loadConnections();
            // Ancestors with no connections are left out, while this entity's own provider is
            // always at index 0, even when empty.
            if (connectionProvider.getRowCount() > 0) {
                mConnectionProviders.add(connectionProvider);
            }
        }
    }

    public List<ConnectionDataProvider> getConnectionList() throws RemoteException {
        if (mConnectionProviders == null) {
            loadConnectionList();    
        }
        return mConnectionProviders;
    }
    
    /**
     * Only index 0 is rebuilt, so inherited entries from ancestors are kept as they were loaded.
     */
    public void reloadFirstConnectionList() throws RemoteException {
        if (mConnectionProviders == null) {
            loadConnectionList();
        } else {
            ConnectionDataProvider connectionProvider = new ConnectionDataProvider(this);
            connectionProvider.loadConnections();
            mConnectionProviders.set(0, connectionProvider);    
        }
    }
    
    <T extends DriveMap> ArrayList<DriveMapDataProvider<T>> loadDriveMapList(Class<T> type) throws RemoteException {
        // collect the entity's provider and those of its ancestors that have entries
        ArrayList<DriveMapDataProvider<T>> list = new ArrayList<DriveMapDataProvider<T>>();
        // Follows the same ancestor walk as loadConnectionList for the given drive map class: own
        // provider always first, then ancestors with at least one row.
        DriveMapDataProvider driveMapProvider = new DriveMapDataProvider(this, type);
        driveMapProvider.loadMap();
        list.add(driveMapProvider);    
        Entity entity = this;
        while (!entity.getId().isParentRoot()) {
            InterId parentObject = entity.getId().getParent4RootChildDescendants();
            entity = new Entity();
            entity.loadDriveMapAttributes(parentObject);
            driveMapProvider = new DriveMapDataProvider(entity, type);
            driveMapProvider.loadMap();
            if (driveMapProvider.getRowCount() > 0) {
                list.add(driveMapProvider);
            }
        }
        return list;
    }

    /**
     * Built on first request and cached until reset.
     */
    public List<DriveMapDataProvider<UserDriveMap>> getDriveMapList() throws RemoteException {
        if (mDriveMapProviders == null) {
            mDriveMapProviders = loadDriveMapList(UserDriveMap.class);
        }
        return mDriveMapProviders;
    }
    
    /**
     * Rebuilds only this entity's own entry at index 0 and keeps the inherited ones.
     */
    public void reloadFirstDriveMapList() throws RemoteException {
        if (mDriveMapProviders == null) {
            mDriveMapProviders = loadDriveMapList(UserDriveMap.class);
        } else {
            DriveMapDataProvider driveMapProvider = new DriveMapDataProvider(this, UserDriveMap.class);
            driveMapProvider.loadMap();
            mDriveMapProviders.set(0, driveMapProvider);    
        }
    }

    /**
     * Same caching as getDriveMapList, for application drive maps.
     */
    public List<DriveMapDataProvider<ApplicationDriveMap>> getAppDriveMapList() throws RemoteException {
        if (mAppDriveMapProviders == null) {
            mAppDriveMapProviders = loadDriveMapList(ApplicationDriveMap.class);
        }
        return mAppDriveMapProviders;
    }
    
    /**
     * Replaces only index 0 of the application drive map list.
     */
    public void reloadFirstAppDriveMapList() throws RemoteException {
        if (mAppDriveMapProviders == null) {
            mAppDriveMapProviders = loadDriveMapList(ApplicationDriveMap.class);
        } else {
            DriveMapDataProvider driveMapProvider = new DriveMapDataProvider(this, ApplicationDriveMap.class);
            driveMapProvider.loadMap();
            mAppDriveMapProviders.set(0, driveMapProvider);    
        }
    }

    /**
     * Lazily built around the current id and cleared by reset, like the other assignment
     * providers.
     */
    public ApplicationAssignmentDataProvider getApplicationAssignmentDataProvider() {
        if (mApplicationAssignmentDataProvider == null) {
            mApplicationAssignmentDataProvider = new ApplicationAssignmentDataProvider(mEntityId);
        }
        return mApplicationAssignmentDataProvider;
    }
    
    /**
     * Lazily built around the current id and kept until the next reset.
     */
    public AppServerAssignmentDataProvider getAppServerAssignmentDataProvider() {
        if (mAppServerAssignmentDataProvider == null) {
            mAppServerAssignmentDataProvider = new AppServerAssignmentDataProvider(mEntityId);
        }
        return mAppServerAssignmentDataProvider;
    }

    /**
     * Lazily built around the current id and kept until the next reset.
     */
    public GroupAssignmentDataProvider getGroupAssignmentDataProvider() {
        if (mGroupAssignmentDataProvider == null) {
            mGroupAssignmentDataProvider = new GroupAssignmentDataProvider(mEntityId);
        }
        return mGroupAssignmentDataProvider;
    }
    
    /**
     * Lazily built around the current id and kept until the next reset.
     */
    public RoleAssignmentDataProvider getRoleAssignmentDataProvider() {
        if (mRoleAssignmentDataProvider == null) {
            mRoleAssignmentDataProvider = new RoleAssignmentDataProvider(mEntityId);
        }
        return mRoleAssignmentDataProvider;
    }
    
    // After storing a change, wait for the array sync period so that the
    // operation has been applied on the array primary, not only on the
    // current engine, before the latest data is read again.
    private static void waitForPrimary() {
    
        try {
            // Blocks the calling thread for the period from Context.getArraySyncPeriod, which
            // Thread.sleep takes in milliseconds; an interrupt ends the wait early and is not
            // rethrown.
            Thread.currentThread().sleep(Context.getArraySyncPeriod());
        } catch (InterruptedException ex) {
        }
    }
}
