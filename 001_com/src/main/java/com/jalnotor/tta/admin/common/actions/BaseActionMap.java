/*
 * Maps string command ids to fully qualified implementation class names and runs the matching
 * command on request. The constructor fills commandTable through setUpCommands, pairing each id
 * constant with a CommandObject that holds one class name. doAction resolves an id through
 * getCommand, which asks CCResource.getBean for an instance of the registered class. doAction then
 * hands the command its parameters and feedback, runs it through CCToolkit.runAuthenticatedJNDIOp
 * and returns the command's result. Subclasses can change the mapping by overriding the protected
 * setUpCommands or by putting new entries into commandTable, since the table is shared with them.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.common.CCResource;
import com.jalnotor.tta.admin.common.CCToolkit;
import com.jalnotor.tta.admin.common.IObjectOperationFeedback;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is responsible for mapping commands to implementation classes.
 */
public class BaseActionMap implements ActionMap {

	/**
	 * Text appended to every command id, so each key in commandTable ends with it; for example
	 * "delete" plus this suffix gives the key "deleteObjectCommand".
	 */
	private static final String SUFFIX = "ObjectCommand";

	/**
	 * Static final fields are initialized in source order, and the id constants below call this
	 * method during class initialization. SUFFIX has a constant initializer, so it already holds
	 * its value when they run. Because the ids go through a method call, they are not compile-time
	 * constants and cannot be used as case labels in a switch.
	 */
	static String getSuffix() {
		return SUFFIX;
	}

	/**
	 * Each id below is a key into commandTable, and callers pass it as actionId to doAction or
	 * getCommand. Lookup is an exact, case-sensitive string match, so callers should refer to
	 * these constants rather than retype the text.
	 */
	public static final String BIND = "bind" + getSuffix();
	public static final String DELETE = "delete" + getSuffix();
	public static final String DELETERECURSIVE = "deleterecursive" + getSuffix();
	public static final String EDIT = "edit" + getSuffix();
	public static final String CREATE = "create" + getSuffix();
	public static final String DUPLICATE = "duplicate" + getSuffix();
	public static final String VALIDATE = "validate" + getSuffix();

	public static final String VALIDATEATTS = "validateatts" + getSuffix();
	public static final String MODIFYATTS = "modifyatts" + getSuffix();
	public static final String ADDVALUESTOATT = "addvaluestoatt" + getSuffix();
	public static final String REMOVEVALUESFROMATT = "removevaluesfromatt" + getSuffix();

	public static final String LISTATTS = "listatts" + getSuffix();
	public static final String LISTATT = "listatt" + getSuffix();
	public static final String LISTCONTEXT = "listcontext" + getSuffix();
	public static final String RENAME = "rename" + getSuffix();
	public static final String REORG = "reorg" + getSuffix();

	public static final String CONFIGLIST = "configlist" + getSuffix();
	public static final String CONFIGEDIT = "configedit" + getSuffix();

	public static final String ARRAYLIST = "arraylist" + getSuffix();
	public static final String ARRAYEDIT = "arrayedit" + getSuffix();
	public static final String ARRAYDETACH = "arraydetach" + getSuffix();
	public static final String ARRAYNEWSLAVE = "arraynewslave" + getSuffix();
	public static final String ARRAYMAKEMASTER = "arraymakemaster" + getSuffix();
	public static final String ARRAYADDBACKUPPRIMARY = "arrayaddbackupprimary" + getSuffix();
	public static final String ARRAYEDITBACKUPPRIMARY = "arrayeditbackupprimary" + getSuffix();
	public static final String ARRAYREMOVEBACKUPPRIMARY = "arrayremovebackupprimary" + getSuffix();
	public static final String ARRAYLISTBACKUPPRIMARIES = "arraylistbackupprimaries" + getSuffix();
	public static final String ARRAYCLEAN = "arrayclean" + getSuffix();

	public static final String LICENSEADD = "licenseadd" + getSuffix();
	public static final String LICENSEREMOVE = "licenseremove" + getSuffix();
	public static final String LICENSELIST = "licenselist" + getSuffix();
	public static final String LICENSESTATUS = "licensestatus" + getSuffix();
	public static final String LICENSEQUERY = "licensequery" + getSuffix();
	public static final String LICENSEINFO = "licenseinfo" + getSuffix();

	public static final String STOPSERVER = "stopserver" + getSuffix();
	public static final String SEARCH = "search" + getSuffix();
	/**
	 * The text of this id comes from "cache", not from the field name, so the key is
	 * "cacheObjectCommand"; a caller building "flushObjectCommand" by hand would not find it.
	 */
	public static final String FLUSH = "cache" + getSuffix();

	public static final String EMULATORSESSIONLIST = "emulatorsessionlist" + getSuffix();
	public static final String EMULATORSESSIONEND = "emulatorsessionend" + getSuffix();
	public static final String EMULATORSESSIONSHADOW = "emulatorsessionshadow" + getSuffix();
	public static final String EMULATORSESSIONINFO = "emulatorsessioninfo" + getSuffix();
	public static final String EMULATORSESSIONSUSPEND = "emulatorsessionsuspend" + getSuffix();

	public static final String PASSCACHEDELETE = "passcachedelete" + getSuffix();
	public static final String PASSCACHEMODIFY = "passcachemodify" + getSuffix();
	public static final String PASSCACHELIST = "passcachelist" + getSuffix();
	public static final String PASSCACHESYNC = "passcachesync" + getSuffix();

	public static final String WEBTOPSESSIONLIST = "webtopsessionlist" + getSuffix();
	public static final String WEBTOPSESSIONLOGOUT = "webtopsessionlogout" + getSuffix();

	public static final String CHECKOBJECTTYPE = "checkobjectype" + getSuffix();
	public static final String CHECKOBJECTEXISTS = "checkobjecexists" + getSuffix();
	public static final String CHECKATTNAMES = "checkattnames" + getSuffix();

	public static final String SERVICE = "service" + getSuffix();
	public static final String RAW = "raw" + getSuffix();
	public static final String STATUS = "status" + getSuffix();
	public static final String VERSION = "version" + getSuffix();
	public static final String PRINTSTATUS = "printstatus" + getSuffix();
	public static final String TOKENCACHEDELETE = "tokencachedelete" + getSuffix();
	public static final String TOKENCACHELIST = "tokencachelist" + getSuffix();

	public static final String UPGRADE440 = "upgrade440" + getSuffix();
	/**
	 * These four ids keep mixed case, so for example "rmdriveletterObjectCommand" does not match
	 * the key "RmDriveLetterObjectCommand", because Hashtable keys compare with String.equals.
	 */
	public static final String RMDRIVELETTER = "RmDriveLetter" + getSuffix();
	public static final String UPGRADELEGACYVDIBROKERS = "UpgradeLegacyVDIBrokers" + getSuffix();
	public static final String ADDCUSTOMLAUNCHCONTROLSDEFAULTS = "AddCustomLaunchControlsDefaults" + getSuffix();

	public static final String GATEWAYADD = "gatewayadd" + getSuffix();
	public static final String GATEWAYREMOVE = "gatewayremove" + getSuffix();
	public static final String GATEWAYLIST = "gatewaylist" + getSuffix();
	public static final String DYNAMICAPP = "dynamicapp" + getSuffix();
	public static final String SERVICENEW = "servicenew" + getSuffix();
	public static final String SERVICEDELETE = "servicedelete" + getSuffix();
	public static final String SERVICELIST = "servicelist" + getSuffix();
	public static final String SERVICEEDIT = "serviceedit" + getSuffix();
	public static final String SERVICEVERIFY = "serviceverify" + getSuffix();
	public static final String SERVICESEARCH = "servicesearch" + getSuffix();

	public static final String MESSAGELIST = "messagelist" + getSuffix();
	public static final String MESSAGESEND = "messagesend" + getSuffix();
	public static final String MESSAGECLEAR = "messageclear" + getSuffix();

	public static final String ROLENEW = "rolenew" + getSuffix();

	/**
	 * Each DEFAULT_..._COMMAND constant is a fully qualified class name kept as text. The name is
	 * only passed to CCResource.getBean when getCommand runs, so nothing here checks at
	 * construction that the class exists or implements ICommand.
	 */
	protected static final String DEFAULT_DELETE_COMMAND = "com.jalnotor.tta.admin.common.actions.DeleteCommand";

	protected static final String DEFAULT_DELETERECURSIVE_COMMAND = "com.jalnotor.tta.admin.common.actions.DeleteRecursiveCommand";

	/**
	 * Unlike most defaults, the edit command is looked up in the gui package rather than in
	 * common.actions.
	 */
	protected static final String DEFAULT_EDIT_COMMAND = "com.jalnotor.tta.admin.gui.EditCommand";

	protected static final String DEFAULT_MODIFYATTS_COMMAND = "com.jalnotor.tta.admin.common.actions.ModifyAttributesCommand";

	protected static final String DEFAULT_ADDVALUESTOATT_COMMAND =
			"com.jalnotor.tta.admin.common.actions.AddValuetoAttCommand";

	protected static final String DEFAULT_REMOVEVALUESFROMATT_COMMAND =
			"com.jalnotor.tta.admin.common.actions.RemoveValuefromAttCommand";

	protected static final String DEFAULT_LISTATTS_COMMAND = "com.jalnotor.tta.admin.common.actions.ListAttsCommand";

	protected static final String DEFAULT_LISTATT_COMMAND = "com.jalnotor.tta.admin.common.actions.ListAttCommand";

	protected static final String DEFAULT_RENAME_COMMAND = "com.jalnotor.tta.admin.common.actions.RenameCommand";

	/**
	 * This constant is public, unlike most of the protected defaults, so code outside the package
	 * and the subclass hierarchy can read this class name directly.
	 */
	public static final String DEFAULT_REORG_COMMAND = "com.jalnotor.tta.admin.common.actions.ReorgCommand";

	protected static final String DEFAULT_LISTCONTEXT_COMMAND = "com.jalnotor.tta.admin.common.actions.ListContextCommand";

	protected static final String DEFAULT_CONFIGLIST_COMMAND = "com.jalnotor.tta.admin.common.actions.ConfigListCommand";

	protected static final String DEFAULT_CONFIGEDIT_COMMAND = "com.jalnotor.tta.admin.common.actions.ConfigEditCommand";

	/**
	 * VALIDATE and VALIDATEATTS name the same class, so both ids run the same implementation with
	 * whatever parameters the caller passes.
	 */
	protected static final String DEFAULT_VALIDATE_COMMAND = "com.jalnotor.tta.admin.common.actions.ValidateAttributesCommand";

	protected static final String DEFAULT_VALIDATEATTS_COMMAND =
			"com.jalnotor.tta.admin.common.actions.ValidateAttributesCommand";

	protected static final String DEFAULT_ARRAYEDIT_COMMAND = "com.jalnotor.tta.admin.common.actions.ArrayEditCommand";

	protected static final String DEFAULT_ARRAYLIST_COMMAND = "com.jalnotor.tta.admin.common.actions.ArrayListCommand";

	protected static final String DEFAULT_ARRAYDETACH_COMMAND = "com.jalnotor.tta.admin.common.actions.ArrayDetachCommand";

	protected static final String DEFAULT_ARRAYNEWSLAVE_COMMAND =
			"com.jalnotor.tta.admin.common.actions.ArrayNewSlaveCommand";

	protected static final String DEFAULT_ARRAYMAKEMASTER_COMMAND =
			"com.jalnotor.tta.admin.common.actions.ArrayMakeMasterCommand";

	protected static final String DEFAULT_ARRAYADDBACKUPPRIMARY_COMMAND =
			"com.jalnotor.tta.admin.common.actions.ArrayAddBackupPrimaryCommand";

	protected static final String DEFAULT_ARRAYEDITBACKUPPRIMARY_COMMAND =
			"com.jalnotor.tta.admin.common.actions.ArrayEditBackupPrimaryCommand";

	protected static final String DEFAULT_ARRAYREMOVEBACKUPPRIMARY_COMMAND =
			"com.jalnotor.tta.admin.common.actions.ArrayRemoveBackupPrimaryCommand";

	protected static final String DEFAULT_ARRAYLISTBACKUPPRIMARIES_COMMAND =
			"com.jalnotor.tta.admin.common.actions.ArrayListBackupPrimariesCommand";

	protected static final String DEFAULT_ARRAYCLEAN_COMMAND = "com.jalnotor.tta.admin.common.actions.ArrayCleanCommand";

	protected static final String DEFAULT_BIND_COMMAND = "com.jalnotor.tta.admin.common.actions.BindCommand";

	protected static final String DEFAULT_CREATE_COMMAND = "com.jalnotor.tta.admin.common.actions.CreateCommand";

	protected static final String DEFAULT_DUPLICATE_COMMAND = "com.jalnotor.tta.admin.common.actions.DuplicateCommand";

	protected static final String DEFAULT_LICENSEADD_COMMAND = "com.jalnotor.tta.admin.common.actions.LicenseAddCommand";

	protected static final String DEFAULT_LICENSEREMOVE_COMMAND = "com.jalnotor.tta.admin.common.actions.LicenseRemoveCommand";

	protected static final String DEFAULT_LICENSELIST_COMMAND = "com.jalnotor.tta.admin.common.actions.LicenseListCommand";

	protected static final String DEFAULT_LICENSESTATUS_COMMAND = "com.jalnotor.tta.admin.common.actions.LicenseStatusCommand";

	protected static final String DEFAULT_LICENSEQUERY_COMMAND = "com.jalnotor.tta.admin.common.actions.LicenseQueryCommand";

	protected static final String DEFAULT_LICENSEINFO_COMMAND = "com.jalnotor.tta.admin.common.actions.LicenseInfoCommand";

	protected static final String DEFAULT_STOPSERVER_COMMAND = "com.jalnotor.tta.admin.common.actions.StopServerCommand";

	protected static final String DEFAULT_SEARCH_COMMAND = "com.jalnotor.tta.admin.common.actions.SearchCommand";

	protected static final String DEFAULT_FLUSH_COMMAND = "com.jalnotor.tta.admin.common.actions.FlushCommand";

	protected static final String DEFAULT_EMULATORSESSIONLIST_COMMAND =
			"com.jalnotor.tta.admin.common.actions.EmulatorSessionsListCommand";

	protected static final String DEFAULT_EMULATORSESSIONEND_COMMAND =
			"com.jalnotor.tta.admin.common.actions.EmulatorSessionsEndCommand";

	protected static final String DEFAULT_EMULATORSESSIONSHADOW_COMMAND =
			"com.jalnotor.tta.admin.common.actions.EmulatorSessionsShadowCommand";

	protected static final String DEFAULT_EMULATORSESSIONINFO_COMMAND =
			"com.jalnotor.tta.admin.common.actions.EmulatorSessionsInfoCommand";

	protected static final String DEFAULT_EMULATORSESSIONSUSPEND_COMMAND =
			"com.jalnotor.tta.admin.common.actions.EmulatorSessionsSuspendCommand";

	protected static final String DEFAULT_PASSCACHEDELETE_COMMAND =
			"com.jalnotor.tta.admin.common.actions.PasscacheDeleteCommand";

	protected static final String DEFAULT_PASSCACHEMODIFY_COMMAND =
			"com.jalnotor.tta.admin.common.actions.PasscacheModifyCommand";

	protected static final String DEFAULT_PASSCACHELIST_COMMAND =
			"com.jalnotor.tta.admin.common.actions.PasscacheListCommand";

	protected static final String DEFAULT_PASSCACHESYNC_COMMAND =
			"com.jalnotor.tta.admin.common.actions.PasscacheSyncCommand";

	protected static final String DEFAULT_WEBTOPSESSIONLIST_COMMAND =
			"com.jalnotor.tta.admin.common.actions.WebtopSessionListCommand";

	protected static final String DEFAULT_WEBTOPSESSIONLOGOUT_COMMAND =
			"com.jalnotor.tta.admin.common.actions.WebtopSessionLogoutCommand";

	protected static final String DEFAULT_CHECKOBJTYPE_COMMAND =
			"com.jalnotor.tta.admin.common.actions.CheckObjectTypeCommand";

	protected static final String DEFAULT_CHECKOBJEXISTS_COMMAND =
			"com.jalnotor.tta.admin.common.actions.CheckObjectExistsCommand";

	protected static final String DEFAULT_CHECKATTNAMES_COMMAND =
			"com.jalnotor.tta.admin.common.actions.CheckAttNamesCommand";

	protected static final String DEFAULT_SERVICE_COMMAND = "com.jalnotor.tta.admin.common.actions.ServiceCommand";

	protected static final String DEFAULT_RAW_COMMAND = "com.jalnotor.tta.admin.common.actions.RawCommand";

	protected static final String DEFAULT_STATUS_COMMAND = "com.jalnotor.tta.admin.common.actions.StatusCommand";

	protected static final String DEFAULT_VERSION_COMMAND = "com.jalnotor.tta.admin.common.actions.VersionCommand";

	protected static final String DEFAULT_PRINTSTATUS_COMMAND = "com.jalnotor.tta.admin.common.actions.PrintStatusCommand";

	protected static final String DEFAULT_TOKENCACHEDELETE_COMMAND =
			"com.jalnotor.tta.admin.common.actions.TokencacheDeleteCommand";

	protected static final String DEFAULT_TOKENCACHELIST_COMMAND =
			"com.jalnotor.tta.admin.common.actions.TokencacheListCommand";

	protected static final String DEFAULT_UPGRADE440_COMMAND = "com.jalnotor.tta.admin.common.actions.Upgrade440Command";

	/**
	 * This name and the next three are public, like DEFAULT_REORG_COMMAND and
	 * DEFAULT_GATEWAYADD_COMMAND, while the rest stay protected.
	 */
	public static final String DEFAULT_RMDRIVELETTER_COMMAND = "com.jalnotor.tta.admin.common.actions.RmDriveLetterCommand";

	public static final String DEFAULT_UPGRADELEGACYVDIBROKERS_COMMAND = 
							"com.jalnotor.tta.admin.common.actions.UpgradeLegacyVDIBrokersCommand";
	
	public static final String DEFAULT_ADDCUSTOMLAUNCHCONTROLSDEFAULTS_COMMAND = 
							"com.jalnotor.tta.admin.common.actions.AddCustomLaunchControlsDefaultsCommand";

	public static final String DEFAULT_GATEWAYADD_COMMAND = "com.jalnotor.tta.admin.common.actions.GatewayAddCommand";

	protected static final String DEFAULT_GATEWAYREMOVE_COMMAND =
			"com.jalnotor.tta.admin.common.actions.GatewayRemoveCommand";

	protected static final String DEFAULT_GATEWAYLIST_COMMAND = "com.jalnotor.tta.admin.common.actions.GatewayListCommand";

	/**
	 * The DYNAMICAPP id resolves to a class whose name does not follow the id's wording, so search
	 * for VirtualAppCommand when tracing this id.
	 */
	protected static final String DEFAULT_DYNAMICAPP_COMMAND = "com.jalnotor.tta.admin.common.actions.VirtualAppCommand";

	protected static final String DEFAULT_SERVICENEW_COMMAND = "com.jalnotor.tta.admin.common.actions.ServiceNewCommand";

	protected static final String DEFAULT_SERVICEDELETE_COMMAND =
			"com.jalnotor.tta.admin.common.actions.ServiceDeleteCommand";

	protected static final String DEFAULT_SERVICELIST_COMMAND = "com.jalnotor.tta.admin.common.actions.ServiceListCommand";

	protected static final String DEFAULT_SERVICEEDIT_COMMAND = "com.jalnotor.tta.admin.common.actions.ServiceEditCommand";

	protected static final String DEFAULT_SERVICEVERIFY_COMMAND =
			"com.jalnotor.tta.admin.common.actions.ServiceVerifyCommand";

	protected static final String DEFAULT_SERVICESEARCH_COMMAND =
			"com.jalnotor.tta.admin.common.actions.ServiceSearchCommand";

	protected static final String DEFAULT_MESSAGELIST_COMMAND = "com.jalnotor.tta.admin.common.actions.MessageListCommand";

	protected static final String DEFAULT_MESSAGESEND_COMMAND = "com.jalnotor.tta.admin.common.actions.MessageSendCommand";

	protected static final String DEFAULT_MESSAGECLEAR_COMMAND = "com.jalnotor.tta.admin.common.actions.MessageClearCommand";

	protected static final String DEFAULT_ROLENEW_COMMAND = "com.jalnotor.tta.admin.common.actions.RoleNewCommand";

	/**
	 * Registry from command id to its CommandObject, filled by setUpCommands and read by
	 * getCommand and getCommands. Hashtable methods are synchronized, and it throws
	 * NullPointerException on a null key or value. A second put with the same id replaces the
	 * earlier entry, so a subclass can override one mapping by calling super.setUpCommands() and
	 * then putting its own. The field is final, but its contents stay mutable.
	 */
	protected final Hashtable<String, CommandObject> commandTable = new Hashtable<>();

	/**
	 * setUpCommands is overridable and runs from this constructor. A subclass override therefore
	 * executes before that subclass's own field initializers, and it must not rely on its instance
	 * fields being set.
	 */
	public BaseActionMap() {
		setUpCommands();
	}

	/**
	 * Convenience form that runs the command with no feedback object, by passing null as the third
	 * argument.
	 */
	@Override
	public Object doAction(final String actionId, final Object[] actionParams)
			throws Exception {
		return doAction(actionId, actionParams, null);
	}

	/**
	 * Resolves the id, configures the command and runs it, then returns what the command reports
	 * through getResult. A null return means one of two things: the id is unknown or could not be
	 * resolved, or the command itself produced null. Callers cannot tell these two cases apart
	 * from the return value. Any exception thrown while the command runs reaches the caller
	 * unchanged.
	 */
	@Override
	public Object doAction(final String actionId, final Object[] actionParams,
						   final IObjectOperationFeedback feedback) throws Exception {
		// getCommand returns null in three cases: the id is not registered, its class name is
		// null, or the bean is not an ICommand.
		final ICommand cmd = getCommand(actionId);
		if (cmd == null) {
			return null;
		}

		// Parameters and feedback must be set before the run below so the command can see them
		// while it executes. The feedback may be null when the two-argument doAction is used.
		cmd.setParams(actionParams);
		cmd.setFeedback(feedback);

		// The command is passed as the operation to run, and doAction waits for this call to
		// return before reading the result.
		CCToolkit.runAuthenticatedJNDIOp(cmd);
		// The result is read only after the run returns, so it reflects whatever the command
		// stored during execution.
		return cmd.getResult();
	}

	/**
	 * Registers the default implementation for every id constant declared above. Every entry
	 * passes false for allowMultiSelect, and CommandObject ignores that flag, so it has no effect
	 * on lookup. An override that skips super.setUpCommands() starts from an empty table, and then
	 * any id it does not put resolves to null.
	 */
	protected void setUpCommands() {
		commandTable.put(DELETE, new CommandObject(DEFAULT_DELETE_COMMAND, false));
		commandTable.put(DELETERECURSIVE, new CommandObject(DEFAULT_DELETERECURSIVE_COMMAND, false));
		commandTable.put(EDIT, new CommandObject(DEFAULT_EDIT_COMMAND, false));
		commandTable.put(DUPLICATE, new CommandObject(DEFAULT_DUPLICATE_COMMAND, false));
		commandTable.put(CREATE, new CommandObject(DEFAULT_CREATE_COMMAND, false));

		commandTable.put(MODIFYATTS, new CommandObject(DEFAULT_MODIFYATTS_COMMAND, false));
		commandTable.put(ADDVALUESTOATT, new CommandObject(DEFAULT_ADDVALUESTOATT_COMMAND, false));
		commandTable.put(REMOVEVALUESFROMATT, new CommandObject(DEFAULT_REMOVEVALUESFROMATT_COMMAND, false));
		commandTable.put(LISTATTS, new CommandObject(DEFAULT_LISTATTS_COMMAND, false));
		commandTable.put(LISTATT, new CommandObject(DEFAULT_LISTATT_COMMAND, false));
		commandTable.put(LISTCONTEXT, new CommandObject(DEFAULT_LISTCONTEXT_COMMAND, false));
		commandTable.put(RENAME, new CommandObject(DEFAULT_RENAME_COMMAND, false));
		commandTable.put(REORG, new CommandObject(DEFAULT_REORG_COMMAND, false));

		commandTable.put(CONFIGLIST, new CommandObject(DEFAULT_CONFIGLIST_COMMAND, false));
		commandTable.put(CONFIGEDIT, new CommandObject(DEFAULT_CONFIGEDIT_COMMAND, false));

		commandTable.put(VALIDATE, new CommandObject(DEFAULT_VALIDATE_COMMAND, false));
		commandTable.put(VALIDATEATTS, new CommandObject(DEFAULT_VALIDATEATTS_COMMAND, false));

		commandTable.put(ARRAYLIST, new CommandObject(DEFAULT_ARRAYLIST_COMMAND, false));
		commandTable.put(ARRAYEDIT, new CommandObject(DEFAULT_ARRAYEDIT_COMMAND, false));
		commandTable.put(ARRAYDETACH, new CommandObject(DEFAULT_ARRAYDETACH_COMMAND, false));
		commandTable.put(ARRAYNEWSLAVE, new CommandObject(DEFAULT_ARRAYNEWSLAVE_COMMAND, false));
		commandTable.put(ARRAYMAKEMASTER, new CommandObject(DEFAULT_ARRAYMAKEMASTER_COMMAND, false));
		commandTable.put(ARRAYADDBACKUPPRIMARY, new CommandObject(DEFAULT_ARRAYADDBACKUPPRIMARY_COMMAND, false));
		commandTable.put(ARRAYEDITBACKUPPRIMARY, new CommandObject(DEFAULT_ARRAYEDITBACKUPPRIMARY_COMMAND, false));
		commandTable.put(ARRAYREMOVEBACKUPPRIMARY, new CommandObject(DEFAULT_ARRAYREMOVEBACKUPPRIMARY_COMMAND, false));
		commandTable.put(ARRAYLISTBACKUPPRIMARIES, new CommandObject(DEFAULT_ARRAYLISTBACKUPPRIMARIES_COMMAND, false));
		commandTable.put(ARRAYCLEAN, new CommandObject(DEFAULT_ARRAYCLEAN_COMMAND, false));

		commandTable.put(LICENSEADD, new CommandObject(DEFAULT_LICENSEADD_COMMAND, false));
		commandTable.put(LICENSEREMOVE, new CommandObject(DEFAULT_LICENSEREMOVE_COMMAND, false));
		commandTable.put(LICENSELIST, new CommandObject(DEFAULT_LICENSELIST_COMMAND, false));
		commandTable.put(LICENSESTATUS, new CommandObject(DEFAULT_LICENSESTATUS_COMMAND, false));
		commandTable.put(LICENSEQUERY, new CommandObject(DEFAULT_LICENSEQUERY_COMMAND, false));
		commandTable.put(LICENSEINFO, new CommandObject(DEFAULT_LICENSEINFO_COMMAND, false));

		commandTable.put(STOPSERVER, new CommandObject(DEFAULT_STOPSERVER_COMMAND, false));
		commandTable.put(SEARCH, new CommandObject(DEFAULT_SEARCH_COMMAND, false));
		commandTable.put(FLUSH, new CommandObject(DEFAULT_FLUSH_COMMAND, false));

		commandTable.put(BIND, new CommandObject(DEFAULT_BIND_COMMAND, false));
		commandTable.put(EMULATORSESSIONLIST, new CommandObject(DEFAULT_EMULATORSESSIONLIST_COMMAND, false));
		commandTable.put(EMULATORSESSIONEND, new CommandObject(DEFAULT_EMULATORSESSIONEND_COMMAND, false));
		commandTable.put(EMULATORSESSIONSHADOW, new CommandObject(DEFAULT_EMULATORSESSIONSHADOW_COMMAND, false));
		commandTable.put(EMULATORSESSIONINFO, new CommandObject(DEFAULT_EMULATORSESSIONINFO_COMMAND, false));
		commandTable.put(EMULATORSESSIONSUSPEND, new CommandObject(DEFAULT_EMULATORSESSIONSUSPEND_COMMAND, false));

		commandTable.put(PASSCACHEDELETE, new CommandObject(DEFAULT_PASSCACHEDELETE_COMMAND, false));
		commandTable.put(PASSCACHEMODIFY, new CommandObject(DEFAULT_PASSCACHEMODIFY_COMMAND, false));
		commandTable.put(PASSCACHELIST, new CommandObject(DEFAULT_PASSCACHELIST_COMMAND, false));
		commandTable.put(PASSCACHESYNC, new CommandObject(DEFAULT_PASSCACHESYNC_COMMAND, false));

		commandTable.put(WEBTOPSESSIONLIST, new CommandObject(DEFAULT_WEBTOPSESSIONLIST_COMMAND, false));
		commandTable.put(WEBTOPSESSIONLOGOUT, new CommandObject(DEFAULT_WEBTOPSESSIONLOGOUT_COMMAND, false));

		commandTable.put(CHECKOBJECTTYPE, new CommandObject(DEFAULT_CHECKOBJTYPE_COMMAND, false));
		commandTable.put(CHECKOBJECTEXISTS, new CommandObject(DEFAULT_CHECKOBJEXISTS_COMMAND, false));
		commandTable.put(CHECKATTNAMES, new CommandObject(DEFAULT_CHECKATTNAMES_COMMAND, false));

		commandTable.put(SERVICE, new CommandObject(DEFAULT_SERVICE_COMMAND, false));
		commandTable.put(RAW, new CommandObject(DEFAULT_RAW_COMMAND, false));
		commandTable.put(STATUS, new CommandObject(DEFAULT_STATUS_COMMAND, false));
		commandTable.put(VERSION, new CommandObject(DEFAULT_VERSION_COMMAND, false));
		commandTable.put(PRINTSTATUS, new CommandObject(DEFAULT_PRINTSTATUS_COMMAND, false));
		commandTable.put(TOKENCACHEDELETE, new CommandObject(DEFAULT_TOKENCACHEDELETE_COMMAND, false));
		commandTable.put(TOKENCACHELIST, new CommandObject(DEFAULT_TOKENCACHELIST_COMMAND, false));

		commandTable.put(UPGRADE440, new CommandObject(DEFAULT_UPGRADE440_COMMAND, false));
		commandTable.put(RMDRIVELETTER, new CommandObject(DEFAULT_RMDRIVELETTER_COMMAND, false));
		commandTable.put(UPGRADELEGACYVDIBROKERS, new CommandObject(DEFAULT_UPGRADELEGACYVDIBROKERS_COMMAND, false));
		commandTable.put(ADDCUSTOMLAUNCHCONTROLSDEFAULTS, new CommandObject(DEFAULT_ADDCUSTOMLAUNCHCONTROLSDEFAULTS_COMMAND, false));
		
		commandTable.put(GATEWAYADD, new CommandObject(DEFAULT_GATEWAYADD_COMMAND, false));
		commandTable.put(GATEWAYREMOVE, new CommandObject(DEFAULT_GATEWAYREMOVE_COMMAND, false));
		commandTable.put(GATEWAYLIST, new CommandObject(DEFAULT_GATEWAYLIST_COMMAND, false));
		commandTable.put(DYNAMICAPP, new CommandObject(DEFAULT_DYNAMICAPP_COMMAND, false));
		commandTable.put(SERVICENEW, new CommandObject(DEFAULT_SERVICENEW_COMMAND, false));
		commandTable.put(SERVICEDELETE, new CommandObject(DEFAULT_SERVICEDELETE_COMMAND, false));
		commandTable.put(SERVICELIST, new CommandObject(DEFAULT_SERVICELIST_COMMAND, false));
		commandTable.put(SERVICEEDIT, new CommandObject(DEFAULT_SERVICEEDIT_COMMAND, false));
		commandTable.put(SERVICEVERIFY, new CommandObject(DEFAULT_SERVICEVERIFY_COMMAND, false));
		commandTable.put(SERVICESEARCH, new CommandObject(DEFAULT_SERVICESEARCH_COMMAND, false));

		commandTable.put(MESSAGELIST, new CommandObject(DEFAULT_MESSAGELIST_COMMAND, false));
		commandTable.put(MESSAGESEND, new CommandObject(DEFAULT_MESSAGESEND_COMMAND, false));
		commandTable.put(MESSAGECLEAR, new CommandObject(DEFAULT_MESSAGECLEAR_COMMAND, false));

		commandTable.put(ROLENEW, new CommandObject(DEFAULT_ROLENEW_COMMAND, false));
	}

	/**
	 * Returns the registered ids in Hashtable's internal hash order, not in registration order.
	 * The result is a raw Enumeration of String keys.
	 */
	@Override
	public Enumeration getCommands() {
		return commandTable.keys();
	}

	/**
	 * Resolves an id to a command instance through CCResource.getBean, using the class name stored
	 * for that id. A null actionId makes Hashtable.get throw NullPointerException instead of
	 * returning null.
	 */
	@Override
	public ICommand getCommand(final String actionId) {
		final CommandObject cmdObj = commandTable.get(actionId);
		if (cmdObj == null) {
			return null;
		}
		final String cmdClass = cmdObj.className;

		// A CommandObject can be built with a null class name, and such an entry is treated like
		// an unknown id.
		if (cmdClass == null) {
			return null;
		}

		// A registered class that is not an ICommand causes a ClassCastException, which is turned
		// into null here, so it looks the same to callers as an unregistered id. Other unchecked
		// exceptions from getBean are not caught and propagate to the caller.
		try {
			return (ICommand) CCResource.getBean(cmdClass);
		} catch (final ClassCastException cce) {
			return null;
		}
	}

	/**
	 * Value stored per id in commandTable; of its constructor arguments only the class name is
	 * kept and used by getCommand.
	 */
	protected static class CommandObject {
		/**
		 * Package-private and not final: getCommand reads it directly, and code in the same
		 * package could reassign it after registration.
		 */
		String className;

		/**
		 * allowMultiSelect is accepted but not stored, so entries built with true or false behave
		 * the same.
		 */
		public CommandObject(final String className, final boolean allowMultiSelect) {
			this.className = className;
		}

		/**
		 * Delegates to the two-argument constructor with false. The allowMultiSelect, message and
		 * detail arguments therefore do not change the stored entry.
		 */
		public CommandObject(final String className,
        	final boolean allowMultiSelect, final String message, final String detail) {
			this(className, false);
		}

		/**
		 * Delegates with false in the same way, and the message argument is not kept.
		 */
		public CommandObject(final String className,
				final boolean allowMultiSelect, final String message) {
			this(className, false);
		}
	}
}
