/*
 * Defines the string keys of schema attributes as named constants, so code that reads or writes an
 * attribute uses one shared name instead of repeating the literal. AttributeNames extends
 * ISchemaConstants, so a class that implements it, or code that refers through it, sees both the
 * inherited constants and these. Each field is implicitly public as well as static and final. Each
 * is also a compile-time constant that javac copies into the classes that use it, so a changed
 * value reaches those classes only after they are recompiled. No methods or mutable state are
 * declared, and nothing checks the values when the class loads.
 */
package com.jalnotor.tta.server.schema;

import com.jalnotor.jndi.provider.schema.ISchemaConstants;

/**
 * Extending ISchemaConstants puts both sets of names in one namespace. A field declared here with
 * the same name as one in ISchemaConstants hides the inherited field for references made through
 * AttributeNames, so check a new name against the parent first.
 */
public interface AttributeNames extends ISchemaConstants {
  /**
   * In this group each value is a shared prefix followed by the constant name in lower case: THEME
   * gives the prefix plus "theme". The prefix is part of the key, so a lookup with the bare word
   * will not match.
   */
  static final String THEME = "scottatheme";
  static final String WEBTOPCONTENTS = "scottawebtopcontents";
  static final String INHERITWEBTOP = "scottainheritwebtop";
  static final String SHAREDLOGIN = "scottasharedlogin";
  static final String ACCOUNTENABLED = "scottaaccountenabled";
  static final String PREFERREDLOCALE = "scottapreferredlocale";
  static final String SECURECONNECTION = "scottasecureconnection";
  static final String LICENSEKEY = "scottalicensekey";
  static final String ICON = "scottaicon";
  static final String DISPLAYENGINEPAGE = "scottadisplayenginepage";
  static final String FULLSCREEN = "scottafullscreen";
  static final String SCALABLE = "scottascalable";
  /**
   * XRANDR and ORGXRANDR use a different prefix from their neighbours, so joining the usual prefix
   * to "xrandr" gives a string that neither constant holds.
   */
  static final String XRANDR = "sunsgdxrandr";
  static final String ORGXRANDR = "sunsgdorgxrandr";
  static final String APPLETWIDTH = "scottaappletwidth";
  static final String APPLETHEIGHT = "scottaappletheight";

  /**
   * Every key from EMULATOR down to CGIPASSTHROUGH follows the same pattern, the prefix plus the
   * lower-cased constant name, so each value can be read straight off its constant.
   */
  static final String EMULATOR = "scottaemulator";
  static final String HOSTS = "scottahosts";
  static final String FILEPATH = "scottafilepath";
  static final String ARGUMENTS = "scottaarguments";
  static final String ENVIRONMENT = "scottaenvironment";
  static final String APPLICATIONPLACEMENT = "scottaapplicationplacement";
  static final String TRANSPORT = "scottatransport";
  static final String LOGINSCRIPT = "scottaloginscript";
  static final String CANRUNON = "scottacanrunon";

  static final String TERMINALTYPE = "scottaterminaltype";
  static final String LINES = "scottalines";
  static final String COLUMNS = "scottacolumns";
  static final String AUTOWRAP = "scottaautowrap";
  static final String CURSOR = "scottacursor";
  static final String SCROLLSTYLE = "scottascrollstyle";
  static final String KEYBOARDMAP = "scottakeyboardmap";
  static final String CHARKEYBOARDMAP = "scottacharkeyboardmap";
  static final String COLORMAP = "scottacolormap";
  static final String SUSPEND = "scottasuspend";
  static final String RESUMETIMEOUT = "scottaresumetimeout";
  static final String FONTFAMILY = "scottafontfamily";
  static final String FONTSIZE = "scottafontsize";
  static final String FIXEDFONTSIZE = "scottafixedfontsize";
  static final String APPEARANCE = "scottaappearance";
  static final String APPLICATIONKEYMODE = "scottaapplicationkeymode";
  static final String STATUSLINE = "scottastatusline";
  static final String ANSWERBACKMESSAGE = "scottaanswerbackmessage";
  static final String CODEPAGE = "scottacodepage";
  static final String KEYPADMODE = "scottakeypadmode";
  static final String CURSORKEYMODE = "scottacursorkeymode";
  static final String CONTROLCODE = "scottacontrolcode";
  static final String HOSTCODESET = "scottahostcodeset";
  static final String AUXILIARYAPPS = "scottaauxiliaryapps";
  static final String VIEWHOSTREPLY = "scottaviewhostreply";

  static final String SESSIONEXIT = "scottasessionexit";

  static final String ROOTTYPE = "scottaroottype";
  static final String ROOTCOLOR = "scottarootcolor";

  static final String COMPRESSION = "scottacompression";
  static final String CONTINUOUSMODE = "scottacontinuousmode";
  static final String INTERLACEDIMAGES = "scottainterlacedimages";
  static final String GRAPHICSACCELERATION = "scottagraphicsacceleration";
  static final String DELAYEDUPDATE = "scottadelayedupdate";
  static final String MIDDLEMOUSETIMEOUT = "scottamiddlemousetimeout";

  static final String WINDOWSAPPLICATIONSERVER = "scottawindowsapplicationserver";
  static final String WINDOWCLOSEACTION = "scottawindowcloseaction";

  static final String SHARERESOURCES = "scottashareresources";
  static final String TRYLOCALWINDOWSAPPLICATION = "scottatrylocalwindowsapplication";

  static final String WINCURSOR = "scottawincursor";
  static final String MONITORRESOLUTION = "scottamonitorresolution";

  static final String NTDOMAIN = "scottantdomain";

  static final String PROTOCOLARGUMENTS = "scottaprotocolarguments";

  static final String PASSWORDTYPE = "scottapasswordtype";

  static final String DNSNAME = "scottadnsname";
  static final String HOSTAVAILABLE = "scottahostavailable";

  static final String TRYTTAPASSWORD = "scottatryttapassword";

  static final String LOCATION = "scottalocation";

  static final String OUTOFPLACE = "scottaoutofplace";

  static final String CGIPASSTHROUGH = "scottacgipassthrough";

  /**
   * DATAVERSION has no prefix. The same holds for MAPPINGS, DONOTREDIRECT, FORCEAUTHENTICATION,
   * RETRY_LAUNCH, SESSIONCLIENTURL and XPE_COMMAND_LINE_ARGS, so a check that every key starts
   * with one prefix would reject all of them.
   */
  static final String DATAVERSION = "dataversion";
  static final String PENAME = "scottapename";
  static final String EXECPENAME = "scottaexecpename";
  /**
   * CPULOAD and CPULOADREF are separate keys, and so are NUMSESSIONS and NUMSESSIONSREF below.
   * Each REF value is its base value with "ref" appended, so reading one key never returns the
   * other's data.
   */
  static final String CPULOAD = "scottacpuload";
  static final String CPULOADREF = "scottacpuloadref";

  static final String NUMSESSIONS = "scottanumsessions";

  static final String NUMSESSIONSREF = "scottanumsessionsref";

  /**
   * The value drops the word "session" that the constant name carries: SESSIONDEVICECONFIG is
   * "scottadeviceconfig". SESSIONDEVICEMAPPING, SESSIONDEVICEPREFS, SESSIONDEVICERAWDATA,
   * SESSIONDEVICEPERMS and SESSIONDEVICEDATA further down do the same, and SESSIONDEVICEDATA also
   * adds "accessible". A search of stored keys for "sessiondevice" therefore finds none of them.
   */
  static final String SESSIONDEVICECONFIG = "scottadeviceconfig";
  static final String COLORDEPTH = "scottacolordepth";
  static final String COLORQUALITY = "scottacolorquality";

  static final String LOADBALANCINGALGO = "scottatier3loadbalancingalgorithm";
  static final String MAXINSTANCES = "scottamaxinstances";

  static final String HINTS = "scottahints";
  static final String PALETTEANIMATION = "scottapaletteanimation";

  /**
   * These values do not mirror the constant names. EMSESSIONLASTACTIVITY spells out
   * "emulatorsession", and LOADBALANCINGALGO above stores "tier3loadbalancingalgorithm". When
   * matching keys by hand, copy the value, not the name.
   */
  static final String EMSESSIONLASTACTIVITY = "scottaemulatorsessionlastactivity";
  static final String CDMLASTACTIVITY = "scottacdmlastactivity";
  static final String PRINTLASTACTIVITY = "scottaprintlastactivity";

  static final String PRINTINGCONFIG = "scottaprintingconfig";
  static final String USERPRINTINGCONFIG = "scottauserprintingconfig";
  /**
   * APPPRINTINGCONFIG uses a different prefix from PRINTINGCONFIG and USERPRINTINGCONFIG beside
   * it, so none of the three can be built from another by swapping one word.
   */
  static final String APPPRINTINGCONFIG = "sunsgdappprintingconfig";
  static final String MAPCLIENTPRINTERS = "scottamapclientprinters";

  static final String PDFDRIVER = "scottapdfdriver";
  static final String PDFENABLED = "scottapdfenabled";
  static final String PDFISDEFAULT = "scottapdfisdefault";
  static final String PDFPRINTER = "scottapdfprinter";
  static final String PDFPROMPT = "scottapdfprompt";
  static final String PDFVIEWER = "scottapdfviewer";
  static final String PDFVIEWERENABLED = "scottapdfviewerenabled";
  static final String PDFVIEWERISDEFAULT = "scottapdfviewerisdefault";

  /**
   * MAPPINGS is plural but its value is the singular "mapping".
   */
  static final String MAPPINGS = "mapping";

  static final String USERSEARCH = "sgdusersearch";
  static final String MAXCOUNT = "sgdmaxcount";
  static final String USERCONTENTPOLICY = "sgdusercontentpolicy";

  static final String CUSTOMLAUNCHCONTROLS = "sgdcustomlaunchcontrols";

  static final String PEERPORT = "scottapeerport";

  /**
   * The first three launch-details keys share the "scottalaunchdetails" stem.
   * SHOWLAUNCHDIALOGAFTER does not, so a stem match on that group leaves it out.
   */
  static final String LAUNCHDETAILSINITIALSTATE = "scottalaunchdetailsinitialstate";
  static final String LAUNCHDETAILSACTIVESTATE = "scottalaunchdetailsactivestate";
  static final String LAUNCHDETAILSSHOWONERROR = "scottalaunchdetailsshowonerror";
  static final String SHOWLAUNCHDIALOGAFTER = "scottashowlaunchdialogafter";

  static final String HOSTLOCALE = "scottahostlocale";

  static final String EDITPROFILE = "sunsgdeditprofile";

  /**
   * Most keys from CLIPBOARDENABLED to SSHARGUMENTS use the second prefix. AUTHORITATIVESOURCE, in
   * the middle of them, uses the prefix of the keys above.
   */
  static final String CLIPBOARDENABLED = "sunsgdclipboardenabled";
  static final String SERIALPORTENABLED = "sunsgdserialportenabled";
  static final String RUNNINGSESSIONS = "sunsgdrunningsessions";
  static final String SUSPENDEDSESSIONS = "sunsgdsuspendedsessions";
  static final String AUTHORITATIVESOURCE = "scottaauthoritativesource";
  static final String SSHARGUMENTS = "sunsgdssharguments";

  static final String WEBAPPID = "sunsgdwebappid";
  /**
   * The two SSH keys share no stem in their values: SSHNONX11 stores
   * "sunsgdallowsshdowngradeconnection" and SSHUSEX11 stores "sunsgdsshx11".
   */
  static final String SSHNONX11 = "sunsgdallowsshdowngradeconnection";
  static final String SSHUSEX11 = "sunsgdsshx11";
  static final String SSOAUTHTYPE = "sgdssoauth";
  static final String PERMITTEDAUTHTYPES = "sgdpermittedauthtypes";
  static final String ENHANCEDGRAPHICS = "sgdenhancedgraphics";

  static final String ALLOWKIOSKESCAPE = "sunsgdallowkioskescape";

  /**
   * WEBTOPSESSIONID and SESSIONID are different keys. SESSIONID_ORIG and SESSIONID_PREV add "orig"
   * and "prev" to SESSIONID's value, giving three separate keys that a caller must choose between.
   */
  static final String WEBTOPSESSIONID = "scottawebtopsessionid";
  static final String SESSIONID = "scottasessionid";
  static final String SESSIONID_ORIG = "scottasessionidorig";
  static final String SESSIONID_PREV = "scottasessionidprev";
  static final String MORE_T3_HOSTS = "scottamore3rdtierhosts";
  static final String SESSIONOWNER = "scottasessionowner";

  static final String SESSIONTEMPLATEOWNER = "scottasessiontemplateowner";
  static final String SESSIONCLIENTIP = "scottasessionclientip";
  /**
   * These two keys use a different prefix from SESSIONCLIENTIP above them. All three are stored
   * separately, and filling one leaves the others untouched.
   */
  static final String SESSIONXFORWARDCLIENTIP = "sgdsessionxforwardclientip";
  static final String SESSIONTCCCLIENTIP = "sgdsessiontccclientip";

  static final String SESSIONSECURITY = "scottasessionsecurity";
  /**
   * SESSIONEMULATORSECURITY's value contains "webtopsession", which SESSIONSECURITY's does not.
   * The two names therefore differ by more than the word "emulator".
   */
  static final String SESSIONEMULATORSECURITY = "scottawebtopsessionemulatorsecurity";

  static final String SESSIONPEERDNSNAME = "scottasessionpeerdnsname";
  static final String SESSIONEXTERNALDNSNAME = "scottasessionexternaldnsname";
  static final String SESSIONTOKEN = "scottasessiontoken";

  static final String SESSIONLOGINTIME = "scottasessionlogintime";
  static final String SESSIONCOOKIE = "scottasessioncookie";
  static final String SESSIONPORT = "scottasessionport";
  static final String SESSIONAPPNAME = "scottasessionappname";
  static final String SESSIONVAPPNAME = "sunsgdsessionvappname";
  static final String SESSIONAPPCLASS = "scottasessionappclass";

  static final String SESSIONPEID = "scottasessionpeid";
  static final String SESSIONPENAME = "scottasessionpename";
  static final String SESSIONLAUNCHTIME = "scottasessionlaunchtime";

  /**
   * The two THIRDTIER keys are stored as "scottasessionusername" and "scottasessionauthtypes"; the
   * words "third tier" appear only in the constant names.
   */
  static final String SESSIONTHIRDTIERUSERNAME = "scottasessionusername";
  static final String SESSIONTHIRDTIERAUTHTYPES = "scottasessionauthtypes";
  static final String SESSIONLAUNCHHOSTNAME = "scottasessionlaunchhostname";
  static final String SESSIONLAUNCHHOSTENS = "scottasessionlaunchhostens";
  static final String SESSIONLAUNCHPORT = "scottasessionlaunchport";

  static final String SESSIONWIDTH = "scottasessionwidth";
  static final String SESSIONHEIGHT = "scottasessionheight";
  static final String SESSIONRESUMABLE = "scottasessionresumable";
  static final String SESSIONRESUMABLEFOR = "scottasessionresumablefor";
  static final String SESSIONDISPLAYUSING = "scottasessiondisplayusing";

  /**
   * SESSIONCURRENTSTATE stores "scottasessionstate", without "current". SESSIONWEBTOPSTATE below
   * stores "scottawebtopstate", without "session".
   */
  static final String SESSIONCURRENTSTATE = "scottasessionstate";
  static final String SESSIONRESUMABLETIMER = "scottasessionresumabletimer";

  static final String SESSIONWEBTOPSTATE = "scottawebtopstate";
  static final String SESSIONWEBTOPCANDIDATE = "scottasessionwebtopcandidate";
  static final String SESSIONWEBTOPGRABBINGRUN = "scottawebtopsessiongrabbingrun";
  static final String SESSIONWEBTOPAPPSRUN = "scottawebtopsessionappsrun";

  static final String SERVICESESSIONTYPE = "scottaservicesessiontype";

  static final String SESSIONDEVICEMAPPING = "scottadevicemapping";
  static final String SESSIONDEVICEPREFS = "scottadeviceprefs";
  static final String SESSIONDEVICERAWDATA = "scottadevicerawdata";
  static final String SESSIONDEVICEPERMS = "scottadeviceperms";
  static final String SESSIONDEVICEDATA = "scottadeviceaccessibledata";

  static final String SESSIONCLIENTPRINTSTATE = "scottaclientprintstate";
  static final String SESSIONCHANNELCONNINFO = "scottachannelconninfo";
  static final String SESSIONXAUTHCOOKIE = "scottasessionxauthcookie";

  /**
   * SESSIONWEBTOPNAME stores "scottawebtopsessionname", with "webtop" before "session". This
   * follows WEBTOPSESSIONID, not the order in the constant name.
   */
  static final String SESSIONWEBTOPNAME = "scottawebtopsessionname";
  static final String SESSIONNAME = "scottasessionname";
  static final String SESSIONCLIENTID = "scottasessionclientid";
  static final String SESSIONCLIENTMODE = "sunsgdsessionclientmode";

  static final String HYPERVISORTIMEOUT = "sgdhypervisortimeout";

  static final String SESSIONRUNPERIOD = "scottabillingrunperiod";
  static final String SESSIONLIVEPERIOD = "scottabillingliveperiod";

  /*--------------------------------------------------
   * Password cache
   */
  static final String PASSCACHERESOURCE = "scottapasscacheresource";
  /**
   * Each password cache key starts with "scottapasscache", so the whole section can be matched on
   * that stem. The TTL, SCOPE, SALT and LDAPPASSWORD constants have an underscore in the name but
   * none in the value.
   */
  static final String PASSCACHEUID = "scottapasscacheuid";
  static final String PASSCACHETYPE = "scottapasscachetype";
  static final String PASSCACHEISDOMAIN = "scottapasscacheisdomain";
  static final String PASSCACHEPASSWORD = "scottapasscachepassword";
  static final String PASSCACHE_TTL = "scottapasscachettl";
  static final String PASSCACHE_SCOPE = "scottapasscachescope";
  static final String PASSCACHE_SALT = "scottapasscachesalt";
  static final String PASSCACHE_LDAPPASSWORD = "scottapasscacheldappassword";

  /*--------------------------------------------------
   * Token cache
   */
  static final String TOKENUSERNAME = "scottatokencacheusername";
  static final String TOKENCREATIONTIME = "scottatokencachecreationtime";

  /*----------------------------------------------------
   * Webtop object
   */
  static final String WEBTOPOBJECTNAME = "scottawebtopobjectname";
  /**
   * The four webtop object keys share the "scottawebtop" stem with WEBTOPCONTENTS,
   * SESSIONWEBTOPSTATE and the webtop session keys above, so matching on that stem alone picks up
   * more than this section.
   */
  static final String WEBTOPOBJECTCLASS = "scottawebtopobjectclass";
  static final String WEBTOPOBJECTSOURCES = "scottawebtopobjectsources";
  static final String WEBTOPCONNECTIONTYPE = "scottawebtopconnectiontype";

  static final String KEYDATABASE64 = "scottakeydatabase64";
  static final String MEMBERGROUPS = "scottamembergroups";
  static final String MEMBERUSERS = "scottamemberusers";
  static final String MEMBERSEARCH = "scottamembersearch";

  static final String ACTION = "scottaaction";

  /**
   * SCOTTA_PASSWORD, TRYTTAPASSWORD, PASSCACHEPASSWORD and PASSCACHE_LDAPPASSWORD hold four
   * distinct strings, so writing one never sets another.
   */
  static final String SCOTTA_PASSWORD = "scottapassword";

  static final String DONOTREDIRECT = "donotredirect";

  static final String FORCEAUTHENTICATION = "forceauthentication";
  /**
   * REQDISPLAYENGE and ROLE_MEMBER hold mixed-case values, unlike the lower-case keys around them.
   * A case-sensitive comparison such as String.equals will not match a lower-cased copy of either
   * one.
   */
  static final String REQDISPLAYENGE = "RequiresDisplayEngine";

  static final String LAUNCHSPECIAL = "scottalaunchspecial";
  static final String RETRY_LAUNCH = "retrylaunch";

  /**
   * Each print job key starts with "scottaprint" except PRT_EXTDNS and PRT_PEERDNS. A stem match
   * on "scottaprint" misses those two, and their values also lack the "session" word of
   * SESSIONEXTERNALDNSNAME and SESSIONPEERDNSNAME.
   */
  static final String PRT_OBJECT = "scottaprintjob";
  static final String PRT_TFNNAME = "scottaprinttfnname";
  static final String PRT_FILENAME = "scottaprintfilename";
  static final String PRT_USERNAME = "scottaprintusername";
  static final String PRT_T3USERNAME = "scottaprintt3username";
  static final String PRT_TIMESTAMP = "scottaprinttimestamp";
  static final String PRT_STATUS = "scottaprintstatus";
  static final String PRT_PRINTSIZE = "scottaprintsize";
  static final String PRT_PRINTNAME = "scottaprintname";
  static final String PRT_PRINTSERVER = "scottaprintserver";
  static final String PRT_COPIES = "scottaprintcopies";
  static final String PRT_FORMAT = "scottaprintformat";
  static final String PRT_PRINTERNAME = "scottaprintprintername";
  static final String PRT_EXTDNS = "scottaexternaldnsname";
  static final String PRT_PEERDNS = "scottapeerdnsname";
  static final String PRT_PEEXTDNSNAME = "scottaprintpeextdnsname";
  static final String PRT_PESECURITY = "scottaprintpesecurity";
  static final String PRT_PEPORT = "scottaprintpeport";
  static final String PRT_COOKIE = "scottaprintcookie";

  static final String SHORTUSERNAME = "scottashortusername";

  static final String IS_FALLBACK_HOST = "scottaisfallbackhost";

  /**
   * ROLE_MEMBER has no prefix, while ROLE_PERMS does, so the two role keys do not share a stem.
   */
  static final String ROLE_MEMBER = "roleOccupant";
  static final String ROLE_PERMS = "sgdpermissions";

  static final String APPGROUP = "sgdapplicationgroup";
  static final String GATEWAYTOKENHOST = "sgdgatewaytokenhost";
  static final String SESSIONCLIENTURL = "sessionclienturl";

  /**
   * This value and the next two are hyphenated "lorranix-config-..." keys, a different naming
   * form from the single-word attribute names above.
   */
  static final String EXECPECONFIG_KEYBOARD_CONFIG = "lorranix-config-execpeconfig-keyboard-config";
  /**
   * This value differs from EXECPECONFIG_KEYBOARD_CONFIG only in its "xpeconfig" segment, which
   * alone tells the two keyboard config keys apart. A typo there would silently point at the other
   * key.
   */
  static final String XPECONFIG_KEYBOARD_CONFIG = "lorranix-config-xpeconfig-keyboard-config";
  static final String XPECONFIG_KEYBOARD_OPTIONS = "lorranix-config-xpeconfig-keyboard-options";
  /**
   * XPE_COMMAND_LINE_ARGS and XPECONFIG_COMMAND_LINE_ARGS hold different strings,
   * "xpecommandlineargs" and "lorranix-config-xpeconfig-binaryargs", so the two cannot stand in
   * for each other.
   */
  static final String XPE_COMMAND_LINE_ARGS = "xpecommandlineargs";

  static final String XPECONFIG_COMMAND_LINE_ARGS = "lorranix-config-xpeconfig-binaryargs";
}
