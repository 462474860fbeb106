/*
 * Registers the admin scripting commands with a Jacl interpreter. init binds each Tcl command name
 * to one newly built command object, which then handles every call of that name in that
 * interpreter. It then passes the same interpreter to eight helper extensions, which register
 * further commands, so loading this one extension makes the whole command set available. Because a
 * Tcl command registered again under an existing name replaces the earlier one, registrations made
 * later in init take precedence over earlier ones with the same name.
 */
package com.jalnotor.tta.admin.jacl;

import tcl.lang.Extension;
import tcl.lang.Interp;

/**
 * This class implements the ActionExtension class.
 * It registers all global commands that can be invoked.
 *
 */

public class ActionExtension extends Extension {


    /**
     * Initialize all the internal classes for this extension.
     */
    public void init( Interp interp ) {
        // Each command object is created once, here, and is reused for every call of its name, so
        // any state it keeps lasts as long as the interpreter.
        interp.createCommand( "create", new CreateCmd() );
        interp.createCommand( "delete", new DeleteCmd() );
        interp.createCommand( "deleterecursive", new DeleteRecursiveCmd() );
        interp.createCommand( "modifyatts", new ModifyAttributesCmd() );
        interp.createCommand( "rename", new RenameCmd() );
        interp.createCommand( "addvaluestoatt", new AddValuetoAttCmd() );
        interp.createCommand( "removevaluesfromatt", new RemoveValuefromAttCmd() );
        interp.createCommand( "listattributes", new ListAttributesCmd() );
        interp.createCommand( "listattribute", new ListAttributeCmd() );
        interp.createCommand( "listcontext", new ListContextCmd() );
        interp.createCommand( "configlist", new ConfigListCmd() );
        interp.createCommand( "configedit", new ConfigEditCmd() );
        interp.createCommand( "validate", new ValidateCmd() );
        interp.createCommand( "arraylist", new ArrayListCmd() );
        interp.createCommand( "arrayedit", new ArrayEditCmd() );
        interp.createCommand( "arraydetach", new ArrayDetachCmd() );
        interp.createCommand( "arraynewslave", new ArrayNewSlaveCmd() );
        interp.createCommand( "arraymakemaster", new ArrayMakeMasterCmd() );
        interp.createCommand( "arrayaddbackupprimary", new ArrayAddBackupPrimaryCmd() );
        interp.createCommand( "arrayeditbackupprimary", new ArrayEditBackupPrimaryCmd() );
        interp.createCommand( "arraylistbackupprimaries", new ArrayListBackupPrimariesCmd() );
        interp.createCommand( "arrayremovebackupprimary", new ArrayRemoveBackupPrimaryCmd() );
        interp.createCommand( "arrayclean", new ArrayCleanCmd() );
        interp.createCommand( "licenseadd", new LicenseAddCmd() );
        interp.createCommand( "licenseremove", new LicenseRemoveCmd() );
        interp.createCommand( "licenselist", new LicenseListCmd() );
        interp.createCommand( "licensestatus", new LicenseStatusCmd() );
        interp.createCommand( "licensequery", new LicenseQueryCmd() );
        interp.createCommand( "printcmd", new PrintCmd() );
        interp.createCommand( "stopserver", new StopServerCmd() );
        interp.createCommand( "search", new SearchCmd() );
        interp.createCommand( "bind", new BindCmd() );
        interp.createCommand( "setsystemproperty", new SetSystemPropertyCmd() );
        interp.createCommand( "getsystemproperty", new GetSystemPropertyCmd() );
        interp.createCommand( "checkobjecttype", new CheckObjectTypeCmd() );
        interp.createCommand( "checkobjectexists", new CheckObjectExistsCmd() );
        interp.createCommand( "checkattributenames", new CheckAttNamesCmd() );

        // These lookup commands are registered alongside the editing commands above; the order
        // within this block does not matter unless two entries share a name.
        interp.createCommand( "getloginprofiles", new GetLoginProfilesCmd() );
        interp.createCommand( "getprintmaster", new GetPrintMasterCmd() );
        interp.createCommand( "getpeerdns", new GetPeerDNSCmd() );
        interp.createCommand( "service", new ServiceCmd() );
        interp.createCommand( "datetimestring", new DateTimeStringCmd() );

        // The script name need not match the class name: "cache" runs FlushCmd and "dynamicapp"
        // runs VirtualAppCmd, so trace a script call by the registered string rather than by class
        // name.
        interp.createCommand( "cache", new FlushCmd() );
        interp.createCommand( "dynamicapp", new VirtualAppCmd() );

        // Services
        interp.createCommand( "servicenew", new ServiceNewCmd() );
        interp.createCommand( "servicedelete", new ServiceDeleteCmd() );
        interp.createCommand( "servicelist", new ServiceListCmd() );
        interp.createCommand( "serviceedit", new ServiceEditCmd() );
        interp.createCommand( "serviceverify", new ServiceVerifyCmd() );

        // Message
        interp.createCommand( "messageclear", new MessageClearCmd() );
        interp.createCommand( "messagelist", new MessageListCmd() );
        interp.createCommand( "messagesend", new MessageSendCmd() );

        // rolenew is the last command registered directly by this class; every command added after
        // it comes from a helper extension.
        interp.createCommand( "rolenew", new RoleNewCmd() );

        // Grab the extensions from the other classes
        EmulatorSessionActionExtension ea = new EmulatorSessionActionExtension();
        // Each helper writes into the same interpreter's command table after all the direct
        // registrations, so a helper that reuses one of the names above silently replaces that
        // handler.
        ea.init( interp );
        PasscacheActionExtension pe = new PasscacheActionExtension();
        pe.init( interp );
        QueryActionExtension qe = new QueryActionExtension();
        qe.init( interp );
        WebtopSessionActionExtension we = new WebtopSessionActionExtension();
        we.init( interp );
        StatusActionExtension se = new StatusActionExtension();
        se.init( interp );
        PrintActionExtension pre = new PrintActionExtension();
        pre.init( interp );
        TokencacheActionExtension te = new TokencacheActionExtension();
        te.init( interp );
        GatewayActionExtension ge = new GatewayActionExtension();
        // Gateway commands are registered last, so on a name clash with any earlier registration
        // they take effect.
        ge.init( interp );
    }
}
