/*
 * Turns one SOAP admin subcommand that works on directory objects into an action name, an action
 * map and an argument list. mapCommand looks up the subcommand's SOAPConstantsEnum constant and
 * calls one setter. Each setter writes the shared fields m_name and m_actionMap, checks the raw
 * arguments against a required set and an allowed set, and then hands an object type and any
 * defaults to processArguments. The add and remove setters also call multipleNameArgs after
 * processArguments, which queues one SOAPActionCommand per "dn" entry. The allowed-argument sets
 * for the create setters are built once, in the static initializer.
 */
package com.jalnotor.tta.server.server.soap;

import com.jalnotor.tta.admin.common.actions.ActionMapCache;
import com.jalnotor.tta.admin.common.actions.BaseActionMap;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.common.soap.SOAPConstantsEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;

public class SOAPCommandObjectMapper extends SOAPCommandMapper {
    /**
     * Flag suffixes shared by the 3270 and 5250 setters, which prepend "--3270" or "--5250" to
     * each one to form an optional flag.
     */
    private static final String[] ADMIN_ARGS_MFEMULATOR = {"tnclose", "kt", "bl", "ma", "mb", "si", "fg", "bg"};
    /**
     * Allowed (optional) argument sets for the create setters. The static initializer fills each
     * one once and wraps it with Collections.unmodifiableCollection, so the shared instances can't
     * be changed at run time.
     */
    private static final Collection<String> sm_NewCharAppAllowedArgs;
    private static final Collection<String> sm_NewGroupAllowedArgs;
    private static final Collection<String> sm_NewOrgAllowedArgs;
    private static final Collection<String> sm_NewOrgUnitAllowedArgs;
    private static final Collection<String> sm_NewPersonAllowedArgs;
    private static final Collection<String> sm_NewXAppAllowedArgs;
    private static final Collection<String> sm_NewWinAppAllowedArgs;

    /**
     * Passes the command, subcommand and raw arguments unchanged to the base constructor, which is
     * where both checked exceptions come from.
     */
    public SOAPCommandObjectMapper(String command, String subCommand, String[] arguments) throws SOAPCallException, NamingException {
        super(command, subCommand, arguments);
    }

    @Override
    public void setRoleRequirements() {
        // Every subcommand gets the "ens" namespace; only the permission level depends on the
        // subcommand.
        m_namespace = "ens";
        // Only these two subcommands are treated as reads. Any other subcommand, including one
        // that mapCommand later rejects, is given "read-write".
        if (m_subCommand.equals("list_attributes") || m_subCommand.equals("list_contents")) {
            m_permission = "read";
        } else {
            m_permission = "read-write";
        }

    }

    @Override
    protected void mapCommand() throws SOAPCallException, NamingException {
        // Dispatch uses the enum constant rather than the raw string, so each setter is tied to
        // exactly one case label.
        SOAPConstantsEnum soapConstant = SOAPConstantsEnum.getEnum(m_subCommand);
        // Each case stores its setter's list in m_actionParameters. The setter also sets m_name
        // and m_actionMap as side effects, so after this switch all three fields describe the same
        // action.
        switch (soapConstant) {
            case ADMIN_SUBCMD_ADDHOST:
                m_actionParameters = setObjectAddHostParameters();
                break;
            case ADMIN_SUBCMD_ADDLINK:
                m_actionParameters = setObjectAddLinkParameters();
                break;
            case ADMIN_SUBCMD_ADDMEMBER:
                m_actionParameters = setObjectAddMemberParameters();
                break;
            case ADMIN_SUBCMD_DELETE:
                m_actionParameters = setObjectDeleteParameters();
                break;
            case ADMIN_SUBCMD_EDIT:
                m_actionParameters = setObjectEditParameters();
                break;
            case ADMIN_SUBCMD_LISTATTRS:
                m_actionParameters = setObjectListAttributesParameters();
                break;
            case ADMIN_SUBCMD_LISTCONTENTS:
                m_actionParameters = setObjectListContentsParameters();
                break;
            case ADMIN_SUBCMD_NEWCHARAPP:
                m_actionParameters = setObjectNewCharAppParameters();
                break;
            case ADMIN_SUBCMD_NEWCONTAINER:
                m_actionParameters = setObjectNewContainerParameters();
                break;
            case ADMIN_SUBCMD_NEWDC:
                m_actionParameters = setObjectNewDCParameters();
                break;
            case ADMIN_SUBCMD_NEWDOC:
                m_actionParameters = setObjectNewDocParameters();
                break;
            case ADMIN_SUBCMD_NEWGROUP:
                m_actionParameters = setObjectNewGroupParameters();
                break;
            case ADMIN_SUBCMD_NEWHOST:
                m_actionParameters = setObjectNewHostParameters();
                break;
            case ADMIN_SUBCMD_NEWORGUNIT:
                m_actionParameters = setObjectNewOrgUnitParameters();
                break;
            case ADMIN_SUBCMD_NEWPERSON:
                m_actionParameters = setObjectNewPersonParameters();
                break;
            case ADMIN_SUBCMD_NEWWINAPP:
                m_actionParameters = setObjectNewWinAppParameters();
                break;
            case ADMIN_SUBCMD_NEWXAPP:
                m_actionParameters = setObjectNewXAppParameters();
                break;
            case ADMIN_SUBCMD_REMOVEHOST:
                m_actionParameters = setObjectRemoveHostParameters();
                break;
            case ADMIN_SUBCMD_REMOVELINK:
                m_actionParameters = setObjectRemoveLinkParameters();
                break;
            case ADMIN_SUBCMD_REMOVEMEMBER:
                m_actionParameters = setObjectRemoveMemberParameters();
                break;
            case ADMIN_SUBCMD_RENAME:
                m_actionParameters = setObjectRenameParameters();
                break;
            case ADMIN_SUBCMD_NEWORG:
                m_actionParameters = setObjectNewOrgParameters();
                break;
            case ADMIN_SUBCMD_RMDRIVELETTER:
                m_actionParameters = setObjectRmDriveLetterParameters();
                break;
            case ADMIN_SUBCMD_UPGRADELEGACYVDIBROKERS:
                m_actionParameters = setObjectUpgradeLegacyVDIBrokersParameters();
                break;
            case ADMIN_SUBCMD_ADDCUSTOMLAUNCHCONTROLSDEFAULTS:
                m_actionParameters = setObjectAddCustomLaunchControlsDefaultsParameters();
                break;
            case ADMIN_SUBCMD_NEW3270APP:
                m_actionParameters = setObjectNew3270AppParameters();
                break;
            case ADMIN_SUBCMD_NEW5250APP:
                m_actionParameters = setObjectNew5250AppParameters();
                break;
            case ADMIN_SUBCMD_NEWDYNAMICAPP:
                m_actionParameters = setObjectNewDynamicAppParameters();
                break;
            case ADMIN_SUBCMD_ADD_MAPPING:
                m_actionParameters = setObjectAddMappingParameters();
                break;
            case ADMIN_SUBCMD_REMOVE_MAPPING:
                m_actionParameters = setObjectRemoveMappingParameters();
                break;
            // A constant that exists in SOAPConstantsEnum but has no case here ends up in this
            // branch too, and is rejected with Client.NoCommandMatch and the command and
            // subcommand as arguments.
            default:
                throw new SOAPCallException("Client.NoCommandMatch", new String[]{m_command, m_subCommand});
        }

    }

    /**
     * Renames an existing entry. It requires exactly --name and --newname, allows no other flags,
     * and returns the processArguments list as is.
     */
    protected List setObjectRenameParameters() throws SOAPCallException {
        m_name = BaseActionMap.RENAME;
        // The rename, edit, delete, list and add/remove setters pass an empty object type to the
        // cache. The create setters pass a concrete "tta_" type instead.
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--newname");
        validateArguments(requiredArgs, EMPTY_ARGS, EMPTY_DATA);
        return processArguments(objectType, null);
    }

    /**
     * When several "dn" entries are present, queues one action command per dn,
     * each with the other dn entries and their values removed.
     */
    protected List multipleNameArgs() throws SOAPCallException {
        // lastNameIndex starts at -1 and is incremented before each store, so after the scan it is
        // the number of "dn" entries minus one. nameIndexes holds their positions in ascending
        // order.
        int lastNameIndex = -1;
        int[] nameIndexes = new int[m_parametersVector.size()];
        for (int index = 0; index < m_parametersVector.size(); index++) {
            // Only String elements count, so a non-String element in the vector is skipped and
            // never matched as "dn".
            if (m_parametersVector.get(index) instanceof String && ((String) m_parametersVector.get(index)).equals("dn")) {
                lastNameIndex++;
                nameIndexes[lastNameIndex] = index;
            }
        }

        // Commands are queued only for two or more "dn" entries. With one or none, nothing is
        // queued and only m_parametersVector is returned.
        if (lastNameIndex > 0) {
            if (m_actionCommandVector == null) {
                // Created lazily and appended to, so any commands already queued earlier on this
                // instance are kept.
                m_actionCommandVector = new ArrayList();
            }

            // Runs once per "dn". Example: [dn, A, dn, B, host, h] gives nameIndexes [0, 2] and
            // lastNameIndex 1. For keep=0 it removes positions 3 and 2, leaving [dn, A, host, h].
            // For keep=1 it removes positions 1 and 0, leaving [dn, B, host, h].
            for (int keep = 0; keep <= lastNameIndex; ++keep) {
                // Each pass edits its own clone, so removals from one pass never show up in later
                // passes or in m_parametersVector itself.
                ArrayList parameters = (ArrayList) m_parametersVector.clone();

                // Positions are removed from the highest "dn" down, so the smaller recorded
                // indexes stay valid as the list shrinks.
                for (int j = lastNameIndex; j >= 0; --j) {
                    if (j != keep) {
                        // The value after each "dn" is removed before the key, so the key's index
                        // is still correct when it is removed. This assumes every "dn" is followed
                        // by its value.
                        parameters.remove(nameIndexes[j] + 1);
                        parameters.remove(nameIndexes[j]);
                    }
                }

                // Uses whatever m_name the calling setter stored, so the setter must assign m_name
                // before calling this method.
                SOAPActionCommand command = new SOAPActionCommand(getActionMap(), m_name, getActionParameters(parameters));
                m_actionCommandVector.add(command);
            }
        }

        // Returns the vector as it was scanned, not any of the per-dn copies; those copies reach
        // the queued commands only.
        return m_parametersVector;
    }

    /**
     * Adds a host value to an attribute of the named entry (ADDVALUESTOATT), requiring --name and
     * --host and allowing nothing else.
     */
    protected List setObjectAddHostParameters() throws SOAPCallException {
        m_name = BaseActionMap.ADDVALUESTOATT;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--host");
        validateArguments(requiredArgs, EMPTY_ARGS, EMPTY_DATA);
        // The list returned by processArguments is discarded. The result is m_parametersVector as
        // read by multipleNameArgs, which runs after it.
        processArguments(objectType, null);
        return multipleNameArgs();
    }

    /**
     * Same flow as the add-host setter, except that the required value flag is --link.
     */
    protected List setObjectAddLinkParameters() throws SOAPCallException {
        m_name = BaseActionMap.ADDVALUESTOATT;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--link");
        validateArguments(requiredArgs, EMPTY_ARGS, EMPTY_DATA);
        processArguments(objectType, null);
        return multipleNameArgs();
    }

    /**
     * Same flow as the add-host setter, except that the required value flag is --member.
     */
    protected List setObjectAddMemberParameters() throws SOAPCallException {
        m_name = BaseActionMap.ADDVALUESTOATT;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--member");
        validateArguments(requiredArgs, EMPTY_ARGS, EMPTY_DATA);
        processArguments(objectType, null);
        return multipleNameArgs();
    }

    /**
     * Changes attributes of an existing entry (MODIFYATTS). Only --name is required, and
     * sm_AnyArgs is passed as the allowed set in place of a fixed list.
     */
    protected List setObjectEditParameters() throws SOAPCallException {
        m_name = BaseActionMap.MODIFYATTS;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(1);
        requiredArgs.add("--name");
        validateArguments(requiredArgs, sm_AnyArgs, EMPTY_DATA);
        return processArguments(objectType, null);
    }

    /**
     * Mirror of the add-host setter that uses REMOVEVALUESFROMATT. It also passes through
     * multipleNameArgs, so several "dn" entries give one queued command each.
     */
    protected List setObjectRemoveHostParameters() throws SOAPCallException {
        m_name = BaseActionMap.REMOVEVALUESFROMATT;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--host");
        validateArguments(requiredArgs, EMPTY_ARGS, EMPTY_DATA);
        processArguments(objectType, null);
        return multipleNameArgs();
    }

    /**
     * Link counterpart of the remove-host setter, requiring --name and --link.
     */
    protected List setObjectRemoveLinkParameters() throws SOAPCallException {
        m_name = BaseActionMap.REMOVEVALUESFROMATT;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--link");
        validateArguments(requiredArgs, EMPTY_ARGS, EMPTY_DATA);
        processArguments(objectType, null);
        return multipleNameArgs();
    }

    /**
     * Member counterpart of the remove-host setter, requiring --name and --member.
     */
    protected List setObjectRemoveMemberParameters() throws SOAPCallException {
        m_name = BaseActionMap.REMOVEVALUESFROMATT;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--member");
        validateArguments(requiredArgs, EMPTY_ARGS, EMPTY_DATA);
        processArguments(objectType, null);
        return multipleNameArgs();
    }

    protected List setObjectDeleteParameters() throws SOAPCallException {
        m_name = BaseActionMap.DELETE;
        ArrayList<String> kept = new ArrayList<>();
        // Every "--children" switches the action to DELETERECURSIVE and is left out of the copy.
        // Null entries are copied through, because the null check comes first. Example: ["--name",
        // "x", "--children"] gives DELETERECURSIVE with ["--name", "x"].
        for (String arg : m_parameters) {
            if (arg != null && arg.equals("--children")) {
                m_name = BaseActionMap.DELETERECURSIVE;
            } else {
                kept.add(arg);
            }
        }

        // m_parameters is replaced before validateArguments runs, so validation and
        // processArguments see the array with the flag removed.
        m_parameters = kept.toArray(new String[kept.size()]);
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(1);
        requiredArgs.add("--name");
        Collection<String> optionalArgs = new ArrayList<>(1);
        optionalArgs.add("--children");
        validateArguments(requiredArgs, optionalArgs, EMPTY_DATA);
        return processArguments(objectType, null);
    }

    protected List setObjectListAttributesParameters() throws SOAPCallException {
        // Lists the attributes of one entry. Only --name is required, and any other flags are
        // allowed through sm_AnyArgs.
        m_name = BaseActionMap.LISTATTS;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(1);
        requiredArgs.add("--name");
        validateArguments(requiredArgs, sm_AnyArgs, EMPTY_DATA);
        Hashtable defaults = new Hashtable();
        int[] indexes = null;
        // More than two parameters means something follows the --name pair. In that case an
        // "attribute" default of "(null)" is added and an index array is built; with two or fewer,
        // defaults stay empty and indexes stays null.
        if (m_parameters.length > 2) {
            defaults.put("attribute", "(null)");
            indexes = new int[m_parameters.length - 2];

            // Fills the indexes from the last parameter downwards. Example: with 5 parameters the
            // array has 3 slots and holds [4, 3, 2].
            for (int i = 0; i < indexes.length; ++i) {
                indexes[i] = m_parameters.length - 1 - i;
            }
        }

        return processArguments(objectType, defaults, indexes);
    }

    protected List setObjectListContentsParameters() throws SOAPCallException {
        // Lists the contents of one entry, requiring --name only and allowing no other flags.
        m_name = BaseActionMap.LISTCONTEXT;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(1);
        requiredArgs.add("--name");
        validateArguments(requiredArgs, EMPTY_ARGS, EMPTY_DATA);
        return processArguments(objectType, null);
    }

    protected List setObjectNewCharAppParameters() throws SOAPCallException {
        // Creates a tta_characterapplication. It requires five flags, checks the others against
        // sm_NewCharAppAllowedArgs, and passes three fixed defaults to processArguments.
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_characterapplication";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new HashSet<>(11);
        requiredArgs.add("--name");
        requiredArgs.add("--emulator");
        requiredArgs.add("--termtype");
        requiredArgs.add("--width");
        requiredArgs.add("--height");
        validateArguments(requiredArgs, sm_NewCharAppAllowedArgs, EMPTY_DATA);
        Hashtable defaults = new Hashtable(7);
        defaults.put("scottacolumns", "80");
        defaults.put("scottalines", "24");
        defaults.put("scottadisplayenginepage", "tde.html");
        return processArguments(objectType, defaults);
    }

    protected List setObjectNewContainerParameters() throws SOAPCallException {
        // Creates a tta_container from --name alone. No other flag is accepted.
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_container";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(1);
        requiredArgs.add("--name");
        validateArguments(requiredArgs, EMPTY_ARGS, EMPTY_DATA);
        return processArguments(objectType, null);
    }

    protected List setObjectNewDCParameters() throws SOAPCallException {
        // Creates a tta_domaindns from --name alone. No other flag is accepted.
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_domaindns";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(1);
        requiredArgs.add("--name");
        validateArguments(requiredArgs, EMPTY_ARGS, EMPTY_DATA);
        return processArguments(objectType, null);
    }

    protected List setObjectNewDocParameters() throws SOAPCallException {
        // Creates a tta_htmldocument that requires --name and --url, with six optional flags
        // listed inline rather than in a static set.
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_htmldocument";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--url");
        Collection<String> optionalArgs = new HashSet<>(11);
        optionalArgs.add("--description");
        optionalArgs.add("--newbrowser");
        optionalArgs.add("--icon");
        optionalArgs.add("--ldapusers");
        optionalArgs.add("--ldapgroups");
        optionalArgs.add("--ldapsearch");
        validateArguments(requiredArgs, optionalArgs, EMPTY_DATA);
        return processArguments(objectType, null);
    }

    protected List setObjectNewGroupParameters() throws SOAPCallException {
        // Creates a tta_group from a required --name, with the other flags checked against
        // sm_NewGroupAllowedArgs.
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_group";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(1);
        requiredArgs.add("--name");
        validateArguments(requiredArgs, sm_NewGroupAllowedArgs, EMPTY_DATA);
        return processArguments(objectType, null);
    }

    protected List setObjectNewHostParameters() throws SOAPCallException {
        // Starts out as a plain tta_host that requires --name and --address. The flag checks below
        // may switch the type and map before validation.
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_host";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<String>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--address");
        // --dynamic is checked first and hands over the whole call. With it, --ovm and --vbox are
        // never looked at, and the required list built above is dropped.
        if (this.contains("--dynamic")) {
            return setObjectNewDynamicHostParameters();
        }
        // --ovm switches the object type and action map to tta_ovmhost, and becomes required
        // itself, so validation accepts it.
        if (this.contains("--ovm")) {
            objectType = "tta_ovmhost";
            m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
            requiredArgs.add("--ovm");
        }
        // --vbox runs after --ovm, so if both flags are given the type and map end up as
        // tta_vboxhost. Both flags are then required and both optional groups below are added.
        if (this.contains("--vbox")) {
            objectType = "tta_vboxhost";
            m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
            requiredArgs.add("--vbox");
        }
        // The ten flags added here are allowed for every host kind. The type-specific flags are
        // added on top of them.
        Collection<String> optionalArgs = new HashSet<String>(15);
        optionalArgs.add("--description");
        optionalArgs.add("--ntdomain");
        optionalArgs.add("--available");
        optionalArgs.add("--auth");
        optionalArgs.add("--location");
        optionalArgs.add("--maxcount");
        optionalArgs.add("--userassign");
        optionalArgs.add("--autostart");
        optionalArgs.add("--autostop");
        optionalArgs.add("--idletimeout");
        if (this.contains("--ovm")) {
            optionalArgs.add("--vmsubnet");
            optionalArgs.add("--ovmtags");
            optionalArgs.add("--ovmpools");
            optionalArgs.add("--ovmservers");
            optionalArgs.add("--vmnames");
            optionalArgs.add("--vmostypes");
        }
        if (this.contains("--vbox")) {
            optionalArgs.add("--vmsubnet");
            optionalArgs.add("--vmnames");
            optionalArgs.add("--vmostypes");
            optionalArgs.add("--vboxgroups");
        }
        validateArguments(requiredArgs, optionalArgs, EMPTY_DATA);
        Hashtable defaults = new Hashtable<String, String>(3);
        defaults.put("scottatryttapassword", "default");
        // processArguments is given null for the defaults, as in the other setters that take no
        // defaults.
        List list = processArguments(objectType, null);
        // The type flags are not attributes; drop their dashless names from the result.
        list.remove("--vbox".substring(2));
        // List.remove(Object) drops only the first matching element and does nothing if there is
        // none, so hosts created without the flag come through unchanged.
        list.remove("--ovm".substring(2));
        return list;
    }

    protected List setObjectNewDynamicHostParameters() throws SOAPCallException {
        // m_name is not set here. It keeps the CREATE value that setObjectNewHostParameters stored
        // before handing over, which is the only caller shown.
        String objectType = "tta_virtualhost";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        // This list starts fresh, so --address is not required for a dynamic host, while --dynamic
        // is, so that validation accepts the flag.
        Collection<String> requiredArgs = new ArrayList<String>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--dynamic");
        Collection<String> optionalArgs = new HashSet<String>(3);
        optionalArgs.add("--description");
        optionalArgs.add("--vsbclass");
        optionalArgs.add("--vsbparams");
        validateArguments(requiredArgs, optionalArgs, EMPTY_DATA);
        List list = processArguments(objectType, null);
        // Like the ovm and vbox flags, the "dynamic" name is removed from the result once
        // processing is done.
        list.remove("--dynamic".substring(2));
        return list;
    }

    protected List setObjectNewOrgUnitParameters() throws SOAPCallException {
        // Creates a tta_organizationalunit from a required --name, with sm_NewOrgUnitAllowedArgs
        // as the allowed set and a single "scottatheme" default.
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_organizationalunit";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(1);
        requiredArgs.add("--name");
        validateArguments(requiredArgs, sm_NewOrgUnitAllowedArgs, EMPTY_DATA);
        Hashtable defaults = new Hashtable(3);
        defaults.put("scottatheme", "..");
        return processArguments(objectType, defaults);
    }

    protected List setObjectNewPersonParameters() throws SOAPCallException {
        // Creates a tta_person. Both --name and --surname are required, and it uses the same
        // "scottatheme" default as the organizational-unit setter.
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_person";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--surname");
        validateArguments(requiredArgs, sm_NewPersonAllowedArgs, EMPTY_DATA);
        Hashtable defaults = new Hashtable(3);
        defaults.put("scottatheme", "..");
        return processArguments(objectType, defaults);
    }

    protected List setObjectNewWinAppParameters() throws SOAPCallException {
        // Creates a tta_windowsapplication that requires --name, --width and --height, with a
        // display-engine-page default of "xde.html".
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_windowsapplication";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new HashSet<>(7);
        requiredArgs.add("--name");
        requiredArgs.add("--width");
        requiredArgs.add("--height");
        validateArguments(requiredArgs, sm_NewWinAppAllowedArgs, EMPTY_DATA);
        Hashtable defaults = new Hashtable(3);
        defaults.put("scottadisplayenginepage", "xde.html");
        return processArguments(objectType, defaults);
    }

    protected List setObjectNewXAppParameters() throws SOAPCallException {
        // Creates a tta_xapplication. It has the same three required flags as the Windows
        // application, plus a second default, "sunsgdssharguments" set to "-X".
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_xapplication";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new HashSet<>(7);
        requiredArgs.add("--name");
        requiredArgs.add("--width");
        requiredArgs.add("--height");
        validateArguments(requiredArgs, sm_NewXAppAllowedArgs, EMPTY_DATA);
        Hashtable defaults = new Hashtable(3);
        defaults.put("scottadisplayenginepage", "xde.html");
        defaults.put("sunsgdssharguments", "-X");
        return processArguments(objectType, defaults);
    }

    protected List setObjectNewOrgParameters() throws SOAPCallException {
        // Creates a tta_organization, which needs --webtop as well as --name, with
        // sm_NewOrgAllowedArgs as the allowed set.
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_organization";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--webtop");
        validateArguments(requiredArgs, sm_NewOrgAllowedArgs, EMPTY_DATA);
        return processArguments(objectType, null);
    }

    protected List setObjectRmDriveLetterParameters() throws SOAPCallException {
        // Takes no required or optional flags, and passes a fresh empty array as the third
        // validation argument instead of EMPTY_DATA.
        m_name = BaseActionMap.RMDRIVELETTER;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        validateArguments(EMPTY_ARGS, EMPTY_ARGS, new String[0]);
        return processArguments(objectType, null);
    }

    protected List setObjectUpgradeLegacyVDIBrokersParameters() throws SOAPCallException {
        // Same argument handling as the drive-letter setter, with only the action name changed.
        m_name = BaseActionMap.UPGRADELEGACYVDIBROKERS;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        validateArguments(EMPTY_ARGS, EMPTY_ARGS, new String[0]);
        return processArguments(objectType, null);
    }

    protected List setObjectAddCustomLaunchControlsDefaultsParameters() throws SOAPCallException {
        // Same argument handling as the drive-letter setter, with only the action name changed.
        m_name = BaseActionMap.ADDCUSTOMLAUNCHCONTROLSDEFAULTS;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        validateArguments(EMPTY_ARGS, EMPTY_ARGS, new String[0]);
        return processArguments(objectType, null);
    }

    protected List setObjectNew3270AppParameters() throws SOAPCallException {
        // Creates a tta_3270application that requires --name, --width and --height. Its optional
        // set is built inline on each call and includes the eight prefixed emulator flags.
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_3270application";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new HashSet<String>(5);
        requiredArgs.add("--name");
        requiredArgs.add("--width");
        requiredArgs.add("--height");
        Collection<String> optionalArgs = new HashSet<String>(71);
        optionalArgs.add("--description");
        optionalArgs.add("--method");
        optionalArgs.add("--resumable");
        optionalArgs.add("--displayusing");
        optionalArgs.add("--maxinstances");
        optionalArgs.add("--maximize");
        optionalArgs.add("--scalable");
        optionalArgs.add("--icon");
        optionalArgs.add("--hostname");
        optionalArgs.add("--portnumber");
        String[] emulatorArgs = ADMIN_ARGS_MFEMULATOR;
        // Emulator flags are prefixed with "--3270", so "kt" becomes "--3270kt"; the 5250 setter
        // uses the "--5250" prefix.
        for (String emulatorArg : emulatorArgs) {
            optionalArgs.add("--3270" + emulatorArg);
        }
        optionalArgs.add("--roottype");
        optionalArgs.add("--rootcolor");
        optionalArgs.add("--compression");
        optionalArgs.add("--execution");
        optionalArgs.add("--interlaced");
        optionalArgs.add("--accel");
        optionalArgs.add("--delayed");
        optionalArgs.add("--args");
        optionalArgs.add("--env");
        optionalArgs.add("--winmgr");
        optionalArgs.add("--login");
        optionalArgs.add("--empage");
        optionalArgs.add("--resumetimeout");
        optionalArgs.add("--middlemouse");
        optionalArgs.add("--windowclose");
        optionalArgs.add("--dpi");
        optionalArgs.add("--keepopen");
        optionalArgs.add("--share");
        optionalArgs.add("--exclusive");
        optionalArgs.add("--ldapusers");
        optionalArgs.add("--ldapgroups");
        optionalArgs.add("--ldapsearch");
        optionalArgs.add("--endswhen");
        optionalArgs.add("--clipboardlevel");
        optionalArgs.add("--ssharguments");
        validateArguments(requiredArgs, optionalArgs, EMPTY_DATA);
        Hashtable defaults = new Hashtable(3);
        defaults.put("scottadisplayenginepage", "xde.html");
        return processArguments(objectType, defaults);
    }

    protected List setObjectNew5250AppParameters() throws SOAPCallException {
        // Creates a tta_5250application. Its optional list matches the 3270 setter's, with the
        // "--5250" emulator prefix, except that --exclusive is not accepted.
        m_name = BaseActionMap.CREATE;
        String objectType = "tta_5250application";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new HashSet<String>(5);
        requiredArgs.add("--name");
        requiredArgs.add("--width");
        requiredArgs.add("--height");
        Collection<String> optionalArgs = new HashSet<String>(71);
        optionalArgs.add("--description");
        optionalArgs.add("--method");
        optionalArgs.add("--resumable");
        optionalArgs.add("--displayusing");
        optionalArgs.add("--maxinstances");
        optionalArgs.add("--maximize");
        optionalArgs.add("--scalable");
        optionalArgs.add("--icon");
        optionalArgs.add("--hostname");
        optionalArgs.add("--portnumber");
        String[] emulatorArgs = ADMIN_ARGS_MFEMULATOR;
        // Emulator flags are prefixed with "--5250", so "tnclose" is accepted as "--5250tnclose".
        for (String emulatorArg : emulatorArgs) {
            optionalArgs.add("--5250" + emulatorArg);
        }
        optionalArgs.add("--roottype");
        optionalArgs.add("--rootcolor");
        optionalArgs.add("--compression");
        optionalArgs.add("--execution");
        optionalArgs.add("--interlaced");
        optionalArgs.add("--accel");
        optionalArgs.add("--delayed");
        optionalArgs.add("--args");
        optionalArgs.add("--env");
        optionalArgs.add("--winmgr");
        optionalArgs.add("--login");
        optionalArgs.add("--empage");
        optionalArgs.add("--resumetimeout");
        optionalArgs.add("--middlemouse");
        optionalArgs.add("--windowclose");
        optionalArgs.add("--dpi");
        optionalArgs.add("--keepopen");
        optionalArgs.add("--share");
        optionalArgs.add("--ldapusers");
        optionalArgs.add("--ldapgroups");
        optionalArgs.add("--ldapsearch");
        optionalArgs.add("--endswhen");
        optionalArgs.add("--clipboardlevel");
        optionalArgs.add("--ssharguments");
        validateArguments(requiredArgs, optionalArgs, EMPTY_DATA);
        Hashtable defaults = new Hashtable(3);
        defaults.put("scottadisplayenginepage", "xde.html");
        return processArguments(objectType, defaults);
    }

    protected List setObjectNewDynamicAppParameters() throws SOAPCallException {
        // Starts a dynamic application (DYNAMICAPP) and requires --name and --mapping. The
        // "optype" default of "create" tells this call apart from the two mapping setters, which
        // use the same action name.
        m_name = BaseActionMap.DYNAMICAPP;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--mapping");
        validateArguments(requiredArgs, sm_AnyArgs, EMPTY_DATA);
        Hashtable defaults = new Hashtable();
        defaults.put("optype", "create");
        return processArguments(objectType, defaults);
    }

    protected List setObjectAddMappingParameters() throws SOAPCallException {
        // Same action and required flags as the dynamic-application setter, but with the "optype"
        // default set to "add_mapping".
        m_name = BaseActionMap.DYNAMICAPP;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--mapping");
        validateArguments(requiredArgs, sm_AnyArgs, EMPTY_DATA);
        Hashtable defaults = new Hashtable();
        defaults.put("optype", "add_mapping");
        return processArguments(objectType, defaults);
    }

    protected List setObjectRemoveMappingParameters() throws SOAPCallException {
        // Requires --mappingtype instead of --mapping, and sets the "optype" default to
        // "remove_mapping".
        m_name = BaseActionMap.DYNAMICAPP;
        String objectType = "";
        m_actionMap = ActionMapCache.instance().getMapForObjectType(objectType);
        Collection<String> requiredArgs = new ArrayList<>(2);
        requiredArgs.add("--name");
        requiredArgs.add("--mappingtype");
        validateArguments(requiredArgs, sm_AnyArgs, EMPTY_DATA);
        Hashtable defaults = new Hashtable();
        defaults.put("optype", "remove_mapping");
        return processArguments(objectType, defaults);
    }

    /**
     * Exact, case-sensitive match against every raw parameter, flags and values alike, so a value
     * spelled like a flag also counts. Every entry must be non-null, since equals is called on the
     * entry.
     */
    protected boolean contains(String arg) {
        for (String parameter : this.m_parameters) {
            if (parameter.equals(arg)) {
                return true;
            }
        }
        return false;
    }

    static {
        // Runs once when the class loads. Each raw HashSet is filled and then stored only through
        // its unmodifiable wrapper, so the final static fields are set before any instance is
        // created.
        HashSet charAppArgs = new HashSet(64);
        charAppArgs.add("--description");
        charAppArgs.add("--app");
        charAppArgs.add("--args");
        charAppArgs.add("--appserv");
        charAppArgs.add("--method");
        charAppArgs.add("--resumable");
        charAppArgs.add("--displayusing");
        charAppArgs.add("--maxinstances");
        charAppArgs.add("--maximize");
        charAppArgs.add("--cols");
        charAppArgs.add("--lines");
        charAppArgs.add("--icon");
        charAppArgs.add("--font");
        charAppArgs.add("--fontsize");
        charAppArgs.add("--fixedfont");
        charAppArgs.add("--autowrap");
        charAppArgs.add("--cursor");
        charAppArgs.add("--statusline");
        charAppArgs.add("--scrollstyle");
        charAppArgs.add("--border");
        charAppArgs.add("--answermsg");
        charAppArgs.add("--appkeymode");
        charAppArgs.add("--keypad");
        charAppArgs.add("--cursorkeys");
        charAppArgs.add("--escape");
        charAppArgs.add("--codepage");
        charAppArgs.add("--env");
        charAppArgs.add("--login");
        charAppArgs.add("--keymap");
        charAppArgs.add("--attributemap");
        charAppArgs.add("--colormap");
        charAppArgs.add("--compression");
        charAppArgs.add("--empage");
        charAppArgs.add("--resumetimeout");
        charAppArgs.add("--loadbal");
        charAppArgs.add("--ldapusers");
        charAppArgs.add("--ldapgroups");
        charAppArgs.add("--ldapsearch");
        sm_NewCharAppAllowedArgs = Collections.unmodifiableCollection(charAppArgs);
        // Group creation allows a description, initial members and the three LDAP search flags.
        HashSet groupArgs = new HashSet(16);
        groupArgs.add("--description");
        groupArgs.add("--member");
        groupArgs.add("--ldapusers");
        groupArgs.add("--ldapgroups");
        groupArgs.add("--ldapsearch");
        sm_NewGroupAllowedArgs = Collections.unmodifiableCollection(groupArgs);
        // The organizational-unit set is the organization set plus --webtop and --inherit, and it
        // also accepts --pdfprompt, which the organization set does not.
        HashSet orgUnitArgs = new HashSet(32);
        orgUnitArgs.add("--description");
        orgUnitArgs.add("--webtop");
        orgUnitArgs.add("--inherit");
        orgUnitArgs.add("--conntype");
        orgUnitArgs.add("--cdm");
        orgUnitArgs.add("--links");
        orgUnitArgs.add("--userprintingconfig");
        orgUnitArgs.add("--mapprinters");
        orgUnitArgs.add("--pdfenabled");
        orgUnitArgs.add("--pdfviewerenabled");
        orgUnitArgs.add("--pdfprinter");
        orgUnitArgs.add("--pdfviewer");
        orgUnitArgs.add("--pdfdriver");
        orgUnitArgs.add("--pdfprompt");
        orgUnitArgs.add("--pdfisdefault");
        orgUnitArgs.add("--pdfviewerisdefault");
        orgUnitArgs.add("--editprofile");
        orgUnitArgs.add("--clipboard");
        orgUnitArgs.add("--serialport");
        sm_NewOrgUnitAllowedArgs = Collections.unmodifiableCollection(orgUnitArgs);
        // Person creation allows the user, mail, locale and domain flags, the shared profile flags
        // and --bandwidth.
        HashSet personArgs = new HashSet(64);
        personArgs.add("--description");
        personArgs.add("--user");
        personArgs.add("--email");
        personArgs.add("--preflocale");
        personArgs.add("--ntdomain");
        personArgs.add("--webtop");
        personArgs.add("--inherit");
        personArgs.add("--shared");
        personArgs.add("--enabled");
        personArgs.add("--conntype");
        personArgs.add("--cdm");
        personArgs.add("--keymap");
        personArgs.add("--bandwidth");
        personArgs.add("--links");
        personArgs.add("--userprintingconfig");
        personArgs.add("--mapprinters");
        personArgs.add("--pdfenabled");
        personArgs.add("--pdfviewerenabled");
        personArgs.add("--pdfprinter");
        personArgs.add("--pdfviewer");
        personArgs.add("--pdfdriver");
        personArgs.add("--pdfprompt");
        personArgs.add("--pdfisdefault");
        personArgs.add("--pdfviewerisdefault");
        personArgs.add("--editprofile");
        personArgs.add("--clipboard");
        personArgs.add("--serialport");
        sm_NewPersonAllowedArgs = Collections.unmodifiableCollection(personArgs);
        // The Windows-application set adds protocol flags such as --winproto, --trylocal and
        // --protoargs to the common application flags.
        HashSet winAppArgs = new HashSet(64);
        winAppArgs.add("--description");
        winAppArgs.add("--winproto");
        winAppArgs.add("--trylocal");
        winAppArgs.add("--ntdomain");
        winAppArgs.add("--app");
        winAppArgs.add("--args");
        winAppArgs.add("--appserv");
        winAppArgs.add("--method");
        winAppArgs.add("--resumable");
        winAppArgs.add("--endswhen");
        winAppArgs.add("--displayusing");
        winAppArgs.add("--maxinstances");
        winAppArgs.add("--maximize");
        winAppArgs.add("--scalable");
        winAppArgs.add("--depth");
        winAppArgs.add("--icon");
        winAppArgs.add("--roottype");
        winAppArgs.add("--rootcolor");
        winAppArgs.add("--wincursor");
        winAppArgs.add("--compression");
        winAppArgs.add("--execution");
        winAppArgs.add("--interlaced");
        winAppArgs.add("--accel");
        winAppArgs.add("--delayed");
        winAppArgs.add("--env");
        winAppArgs.add("--winmgr");
        winAppArgs.add("--login");
        winAppArgs.add("--empage");
        winAppArgs.add("--protoargs");
        winAppArgs.add("--resumetimeout");
        winAppArgs.add("--middlemouse");
        winAppArgs.add("--dpi");
        winAppArgs.add("--keepopen");
        winAppArgs.add("--loadbal");
        winAppArgs.add("--ldapusers");
        winAppArgs.add("--ldapgroups");
        winAppArgs.add("--ldapsearch");
        sm_NewWinAppAllowedArgs = Collections.unmodifiableCollection(winAppArgs);
        // The X-application set includes --quality and --force3button, which are not in the
        // Windows-application set.
        HashSet xAppArgs = new HashSet(64);
        xAppArgs.add("--description");
        xAppArgs.add("--app");
        xAppArgs.add("--args");
        xAppArgs.add("--appserv");
        xAppArgs.add("--method");
        xAppArgs.add("--resumable");
        xAppArgs.add("--endswhen");
        xAppArgs.add("--displayusing");
        xAppArgs.add("--maxinstances");
        xAppArgs.add("--maximize");
        xAppArgs.add("--scalable");
        xAppArgs.add("--depth");
        xAppArgs.add("--icon");
        xAppArgs.add("--roottype");
        xAppArgs.add("--rootcolor");
        xAppArgs.add("--compression");
        xAppArgs.add("--execution");
        xAppArgs.add("--quality");
        xAppArgs.add("--interlaced");
        xAppArgs.add("--accel");
        xAppArgs.add("--delayed");
        xAppArgs.add("--env");
        xAppArgs.add("--winmgr");
        xAppArgs.add("--login");
        xAppArgs.add("--empage");
        xAppArgs.add("--resumetimeout");
        xAppArgs.add("--middlemouse");
        xAppArgs.add("--force3button");
        xAppArgs.add("--windowclose");
        xAppArgs.add("--dpi");
        xAppArgs.add("--keepopen");
        xAppArgs.add("--share");
        xAppArgs.add("--exclusive");
        xAppArgs.add("--loadbal");
        xAppArgs.add("--ldapusers");
        xAppArgs.add("--ldapgroups");
        xAppArgs.add("--ldapsearch");
        sm_NewXAppAllowedArgs = Collections.unmodifiableCollection(xAppArgs);
        // Organization creation has no --webtop or --inherit here, because --webtop is a required
        // flag in setObjectNewOrgParameters.
        HashSet orgArgs = new HashSet(32);
        orgArgs.add("--description");
        orgArgs.add("--conntype");
        orgArgs.add("--cdm");
        orgArgs.add("--links");
        orgArgs.add("--userprintingconfig");
        orgArgs.add("--mapprinters");
        orgArgs.add("--pdfenabled");
        orgArgs.add("--pdfviewerenabled");
        orgArgs.add("--pdfprinter");
        orgArgs.add("--pdfviewer");
        orgArgs.add("--pdfdriver");
        orgArgs.add("--pdfisdefault");
        orgArgs.add("--pdfviewerisdefault");
        orgArgs.add("--editprofile");
        orgArgs.add("--clipboard");
        orgArgs.add("--serialport");
        sm_NewOrgAllowedArgs = Collections.unmodifiableCollection(orgArgs);
    }
}
