/*
 * Groups the fixed string values, plus three integer codes, that attributes and schema object
 * classes may take, arranged by the attribute they belong to. As members of an interface they are
 * implicitly public static final. Those set from literals are compile-time constants, which are
 * copied into every class that uses them, so changing a value means recompiling its users. Values
 * are compared as plain strings. Several groups reuse the same text, so a value alone does not
 * show which constant it came from.
 */
package com.jalnotor.tta.server.schema;

/**
 * The AttributeValues interface defines a set of string constants used
 * by the Lorranix system as valid values for some of the attributes
 * of some of the Lorranix objects.
 */
public interface AttributeValues {

   /*
    * Values for APPLETSTYLE
    */
   public static final String NORMAL = "normal";
   public static final String INDENTED = "indented";
   public static final String RAISED = "raised";

   /*
    * Values for APPLICATIONPLACEMENT
    */
   public static final String MAINBROWSER = "mainbrowser";
   public static final String MULTIPLEWINDOWS = "multiplewindows";
   public static final String SEAMLESSWINDOWS = "seamlesswindows";
   public static final String NEWBROWSER = "newbrowser";
   public static final String AWTWINDOW = "awtwindow";
   public static final String LOCALX = "localx";
   public static final String KIOSK = "kiosk";
   /**
    * Same text as QUALITYAUTOMATIC, so "automatic" equals both constants. Which meaning applies
    * depends on the attribute being read, not on the value.
    */
   public static final String AUTOMATIC = "automatic";

   /* Values for APPEARANCE */
   public static final String ON = "on";
   /**
    * ON and OFF are lower case, and String.equals is case-sensitive, so "On" matches neither
    * unless the caller uses equalsIgnoreCase.
    */
   public static final String OFF = "off";

   /* Values for CHARACTERSET */
   public static final String SEVENBIT = "7-bit";
   /**
    * The hyphen is part of the value, so "8bit" does not equal EIGHTBIT.
    */
   public static final String EIGHTBIT = "8-bit";

   /* Values for CURSOR */
   public static final String BLOCK = "block";
   public static final String UNDERLINE = "underline";

   /* Values for APPLICATIONKEYMODE */
   public static final String APPLICATION = "application";
   /**
    * Shares its identifier with AttributeNamesEnum.CURSOR, but this is an attribute value and that
    * is an attribute name. Qualify references where both are in scope.
    */
   public static final String CURSOR = "cursor";

   /* Values for EMULATOR */
   public static final String SCOCONSOLE = "scoconsole";
   public static final String ANSI = "ansi";
   public static final String SCOANSI = "scoansi";
   public static final String VT420 = "vt420";
   public static final String WYSE60 = "wyse60";

   /* Values for FONTFAMILY */
   public static final String COURIER = "courier";
   public static final String HELVETICA = "helvetica";
   public static final String TIMESROMAN = "timesroman";

   /* Values for HOSTCODESET */
   public static final String ASCII = "ASCII";
   /**
    * Unlike most values here, these use upper or mixed case, so "ascii" does not equal ASCII under
    * equals.
    */
   public static final String SHIFTJIS = "Shift-JIS";
   public static final String EUC = "EUC";

   /* Values for KEYPADMODE */
   public static final String NUMERIC = "numeric";

   /* Values for PASSWORDTYPE */
   public static final String DEFAULT = "default";

   /* Values for PALETTE */
   public static final String COLOR = "color";

   /* Values for SCROLLSTYLE */
   public static final String JUMP = "jump";
   public static final String SMOOTH = "smooth";

   /* Values for SHAREDDATA */
   public static final String LASTCLIENT = "lastclient";

   /* Values for STATUSLINE */
   public static final String HOSTWRITABLE = "host writable";

   /* Values for SUSPEND */
   public static final String WINDOWMANAGER = "windowmanager";
   public static final String WINDOWMANAGERALONE = "windowmanageralone";
   /**
    * Same identifier as AttributeNamesEnum.LOGINSCRIPT, but with different text: this is a SUSPEND
    * value, while the enum constant names an attribute.
    */
   public static final String LOGINSCRIPT = "loginscript";
   public static final String NOWINDOWS = "nowindows";
   public static final String NEVER = "never";

   /* Values for LICENSEKEY */
   public static final String SESSION = "session";

   /* Values for EXITPOLICY */
   public static final String ANONSESSION = "anonsession";

   /* Values for SUSPENDPOLICY */
   public static final String FOREVER = "forever";

   /* Values for TRANSPORT */
   public static final String REXEC = "rexec";
   public static final String RCMD = "rcmd";
   public static final String TELNET = "telnet";
   public static final String RLOGIN = "rlogin";
   public static final String SSH = "ssh";

   /* Values for GRAPHICSACCELERATION */
   public static final String TRUE = "true";
   /**
    * These are the strings "true" and "false", not booleans, so they are compared with equals like
    * every other value here.
    */
   public static final String FALSE = "false";

   /* Values for WCF BROADCASTLAUNCH */
   public static final String NONE = "none";

   /* Values for WCF ROOTTYPE */
   public static final String INDICATOR = "indicator";

   /* Values for WCF WINDOWSAPPLICATIONSERVER */
   public static final String WINCENTER = "wincenter";
   /**
    * WINCENTERMF begins with the text of WINCENTER, so startsWith(WINCENTER) is true for both.
    * Only equals tells them apart.
    */
   public static final String WINCENTERMF = "wincentermf";
   public static final String MERGE = "merge";
   public static final String WINFRAME = "winframe";
   /**
    * WTS is likewise the tail of WCPWTS, so endsWith(WTS) matches both.
    */
   public static final String WTS = "wts";
   public static final String WCPWTS = "wcpwts";

   /* Values for WCF SHARERESOURCES */
   public static final String STANDARD = "standard";
   public static final String EXTENDED = "extended";

   /* Values for TTAOBJECTSTATE */
   public static final String INITIALIZED = "initialized";
   /**
    * Same text as WEBTOPCONNECTED below, and TERMINATING matches WEBTOPTERMINATING. A state string
    * of "connected" or "terminating" therefore equals constants from both groups.
    */
   public static final String CONNECTED = "connected";
   public static final String RUNNING = "running";
   public static final String SUSPENDED = "suspended";
   public static final String TERMINATING = "terminating";

   /* Values for THIRD_TIER_RETRY */
   public static final String THIRD_TIER_RETRY = "continuation";

   /* Values for RELAUNCH */
   public static final String RETRY_LAUNCH = "retry";

	/* WebTop Session constants */
   public static final String WEBTOPCONNECTED = "connected";
   public static final String WEBTOPGRABBED = "grabbed";
   public static final String WEBTOPTERMINATING = "terminating";

   /* Values for TERMINALCODESET */
   public static final String LATIN_I = "8859-1";
   public static final String LATIN_II = "8859-2";
   public static final String MULTINATIONAL = "Multinational";
   public static final String MAZOVIAN = "Mazovia";
   public static final String CP852 = "CP852";

   /* Values for HOSTNATIONALSYMBOLS */
   public static final String INTERNATIONAL = "437";
   /**
    * These values are digit strings, not numbers. Compare them with equals, because "850" and the
    * int 850 are not interchangeable without parsing.
    */
   public static final String MULTILINGUAL = "850";
   public static final String CENTRALEUROPE = "852";
   public static final String PORTUGUESE = "860";
   public static final String CANADIANFRENCH = "863";
   public static final String DANISHNORWEGIAN = "865";

   /* Schema Objectclasses */
   public static final String AUXHOST_CLASS = "scottaauxhost";
   /**
    * Object class names as stored in the schema. Most are lower case, but ROLE_CLASS is mixed
    * case, so an exact equals test fails against a class name read back in another case.
    */
   public static final String AUXORGUNIT_CLASS = "scottaauxorganizationalunit";
   public static final String AUXORG_CLASS = "scottaauxorganization";
   public static final String AUXPERSON_CLASS = "scottaauxperson";
   public static final String GENERICSESSION_CLASS = "scottasession";
   public static final String GROUPOFNAMES_CLASS = "scottagroupofnames";
   public static final String LAUNCHABLESESSION_CLASS = "scottalaunchablesession";
   public static final String SERVICESESSION_CLASS = "scottaservicesession";
   public static final String DYNAMICHOST_CLASS = "scottavirtualhost";
   public static final String DYNAMICAPP_CLASS = "scottavirtualapplication";
   public static final String HYPERVISORHOST_CLASS = "sgdttahypervisorhost";
   public static final String OVMHOST_CLASS = "sgdttaovmhost";
   public static final String VBOXHOST_CLASS = "sgdttavboxhost";
   public static final String APPLICATION_CLASS = "scottaapplication";
   public static final String WEBTOPOBJECT_CLASS = "scottawebtopobject";
   public static final String HTMLDOCUMENT_CLASS = "scottahtmldocument";
   public static final String WEBTOPDOCUMENT_CLASS = "scottawebtopdocument";
   public static final String XAPPLICATION_CLASS = "scottaxapplication";
   public static final String XAPPLICATION3270_CLASS = "scotta3270application";
   public static final String CHARACTERAPP_CLASS = "scottacharacterapplication";
   public static final String XAPPLICATION5250_CLASS = "scotta5250application";
   public static final String WINDOWSAPPLICATION_CLASS = "scottawindowsapplication";
   public static final String WEBAPPLICATION_CLASS = "scottawebapplication";
   public static final String WEBTOPSESSION_CLASS = "scottawebtopsession";
   public static final String APPLICATIONSESSION_CLASS = "scottaapplicationsession";
   public static final String PASSCACHE_CLASS = "scottapasscacheentry";
   public static final String DIRECTORYSERVICE_CLASS = "scottaconfigdirectoryservice";
   public static final String ROLE_CLASS = "organizationalRole";
   public static final String ROLE_AUX_CLASS = "scottaauxorganizationalrole";
   public static final String ROLE_TOP = "top";

   /*
    * Values for COLORDEPTH
    */
   public static final String DEPTH8  = "8";
   /**
    * DEPTH16 and DEPTH24 have the same text as QUALITY16 and QUALITY24, so "16" or "24" equals
    * constants from both groups.
    */
   public static final String DEPTH16 = "16";
   public static final String DEPTH24 = "24";

   /**
    * Colour quality values mix words ("best", "automatic") with digit strings. Code that parses
    * the value as an integer has to handle the two words first.
    */
   public static final String QUALITYBEST = "best";
   public static final String QUALITYAUTOMATIC = "automatic";
   public static final String QUALITY24 = "24";
   public static final String QUALITY21 = "21";
   public static final String QUALITY18 = "18";
   public static final String QUALITY16 = "16";
   public static final String QUALITY15 = "15";
   public static final String QUALITY12 = "12";
   public static final String QUALITY9  = "9";
   /**
    * QUALITY9 and QUALITY6 are single digits, so string order differs from numeric order:
    * "9".compareTo("24") is positive even though 9 is less than 24.
    */
   public static final String QUALITY6  = "6";

   /**
    * The whole string, leading path segment included, is the value. The two policy strings differ
    * only in their final class name, so an exact equals test is needed to tell them apart.
    */
   public static final String TIER3LBALGOCPU = ".../_beans/com.jalnotor.tta.server.loadbalancing.tier3.CPULoadBalancingPolicy";
   public static final String TIER3LBALGOMEM = ".../_beans/com.jalnotor.tta.server.loadbalancing.tier3.MemLoadBalancingPolicy";

   public static final String SERVICE_POLICY = "servicepolicy";
   public static final String LAUNCH_POLICY = "launchpolicy";

   /**
    * These are the only int constants in this interface. The three codes are distinct, and 0 is
    * the off state.
    */
   public static final int SSOAUTH_OFF = 0;
   public static final int SSOAUTH_ON = 1;
   public static final int SSOAUTH_AUTOPROVISION = 2;
}
