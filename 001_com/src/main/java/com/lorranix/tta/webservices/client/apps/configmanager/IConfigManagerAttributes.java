/*
 * String and integer constants shared by configuration-manager code: session attribute keys,
 * help-topic indices, object-type labels, command names, option flags written with a leading
 * double dash, and the fixed values some of those options take. The interface declares no methods,
 * so it only supplies these values to implementers and importers.
 */
package com.lorranix.tta.webservices.client.apps.configmanager;

public interface IConfigManagerAttributes {

    public static final String CONFIGMANAGER_OBJ =    "ConfigurationManager";
    public static final String SESSIONCOOKIE = "SessionCookie";
    
    /**
     * The help indices run 0 to 5 in the same order as the six type labels that follow, pairing
     * WINDOWS_HELP with WINDOWS_STR through to GROUP_HELP with GROUP_STR.
     */
    public static final int WINDOWS_HELP = 0;
    public static final int X_HELP       = 1;
    public static final int CHAR_HELP    = 2;
    public static final int HOST_HELP    = 3;
    public static final int PERSON_HELP  = 4;
    public static final int GROUP_HELP   = 5;

    public static final String WINDOWS_STR    = "Windows";
    public static final String X_STR          = "X";
    public static final String CHAR_STR       = "Character";
    public static final String HOST_STR       = "Host";
    public static final String PERSON_STR     = "Person";
    public static final String GROUP_STR      = "Group";

    
    public static final String OBJECT_CMD     = "object";
    public static final String ROLE_CMD       = "role";
    
    /**
     * These twelve command strings are the same values listed in the comment on the objectCmd
     * field of ConfigManagerObject.
     */
    public static final String NEW_WINDOWS    = "new_windowsapp";
    public static final String NEW_X          = "new_xapp";
    public static final String NEW_CHAR       = "new_charapp";
    public static final String NEW_HOST       = "new_host";
    public static final String NEW_PERSON     = "new_person";
    public static final String NEW_GROUP      = "new_group";
    public static final String ADD_LINK       = "add_link";
    public static final String ADD_MEMBER     = "add_member";
    public static final String DELETE         = "delete";
    public static final String REMOVE_HOST    = "remove_host";
    public static final String REMOVE_LINK    = "remove_link";
    public static final String REMOVE_MEMBER  = "remove_member";

    /**
     * Values beginning with two dashes are option flags; DISPLAYNAME is the same "--name" string
     * that CR16010332 pairs with an object path when it lists and edits objects.
     */
    public static final String ROLE           = "--role";
    public static final String GLOBALROLE     = "global";
    public static final String DISPLAYNAME    = "--name";
    public static final String DESCRIPTION    = "--description";
    public static final String APPLICATIONPATH = "--app";
    public static final String COMMANDLINEPARAMETERS  = "--args";
    public static final String WIDTH          = "--width";
    public static final String HEIGHT         = "--height"; 
    public static final String APPLICATIONSERVER    = "--appserv";
    public static final String ADDRESS        = "--address"; 
    public static final String NTDOMAIN       = "--ntdomain";
    public static final String LOCATION       = "--location";
    
    /**
     * APPLICATIONTYPE carries no dashes, unlike the flags around it; the two values named after it
     * follow.
     */
    public static final String APPLICATIONTYPE          = "win_type";
    public static final String APPLICATIONTYPE_DESK     = "win_desk";
    public static final String APPLICATIONTYPE_APP      = "win_app";

    
    public static final String APPLICATIONRESUME        = "--resumable"; 
    public static final String APPLICATIONRESUME_SESSION = "session";
    public static final String APPLICATIONRESUME_NEVER   = "never";
    public static final String APPLICATIONRESUME_ALWAYS  = "always";
    
    public static final String DISPLAYUSING             = "--displayusing";
    public static final String DISPLAYUSING_WEBTOP      = "webtop";
    public static final String DISPLAYUSING_CLIENTWM    = "clientwm";
    public static final String DISPLAYUSING_NEWBROWSER  = "newbrowser";
    public static final String DISPLAYUSING_INDEPENDENT = "independent";
    public static final String DISPLAYUSING_KIOSK       = "kiosk";
    public static final String DISPLAYUSING_LOCALX      = "localx";
    public static final String DISPLAYUSING_SEAMLESSWINDOWS = "seamlesswindows";
    /**
     * DISPLAYUSING_MAXIMIZE is a flag itself, not one of the display values, despite sharing their
     * prefix.
     */
    public static final String DISPLAYUSING_MAXIMIZE = "--maximize";
    
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    
    /**
     * Emulator and terminal-type values pair by name suffix: SCO with ansi, VT420 with vt220, and
     * WYSE60 with wyse60.
     */
    public static final String CHAR_EMULATOR            = "--emulator";
    public static final String CHAR_EMULATORSCO         = "scocon";
    public static final String CHAR_EMULATORVT420       = "vt420";
    public static final String CHAR_EMULATORWYSE60      = "wyse60";
    
    public static final String CHAR_TERMTYPE            = "--termtype";
    public static final String CHAR_TERMTYPESCO         = "ansi";
    public static final String CHAR_TERMTYPEVT420       = "vt220";
    public static final String CHAR_TERMTYPEWYSE60      = "wyse60";
    
    public static final String LINK           = "--link";
    public static final String MEMBER         = "--member";
    /**
     * USERNAME and GROUPNAME are plain keys, not dashed flags.
     */
    public static final String USERNAME   = "username";
    public static final String GROUPNAME   = "groupname";
    
    public static final String SURNAME        = "--surname";
    public static final String USER           = "--user";

}
