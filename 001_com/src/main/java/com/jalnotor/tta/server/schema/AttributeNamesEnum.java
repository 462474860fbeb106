/*
 * Maps attribute name strings to enum constants, and each constant carries the exact string it
 * stands for. When the enum class is initialised, every constant is created first. The static
 * block then walks values() and fills a HashMap keyed by those strings. getEnum is the way in from
 * a string: it reads that map and falls back to UNDEFINED, so callers never receive null and can
 * switch on the result. The map is filled once and is only read afterwards.
 */
package com.jalnotor.tta.server.schema;

import java.util.HashMap;
import java.util.Map;

/**
 * A constant's name and its string often differ: SESSIONCURRENTSTATE stands for
 * "scottasessionstate", and SESSIONRUNPERIOD for "scottabillingrunperiod". The built-in valueOf
 * matches constant names, not these strings, so valueOf("scottasessionstate") throws
 * IllegalArgumentException. Lookups by attribute string must go through getEnum.
 */
public enum AttributeNamesEnum {
   /**
    * Fallback that getEnum returns for null or unknown names. Its own string is also put in the
    * map, so getEnum("<undefined>") returns it through an ordinary hit.
    */
   UNDEFINED("<undefined>"),
   THEME("scottatheme"),
   WEBTOPCONTENTS("scottawebtopcontents"),
   INHERITWEBTOP("scottainheritwebtop"),
   SHAREDLOGIN("scottasharedlogin"),
   ACCOUNTENABLED("scottaaccountenabled"),
   PREFERREDLOCALE("scottapreferredlocale"),
   SECURECONNECTION("scottasecureconnection"),
   LICENSEKEY("scottalicensekey"),
   ICON("scottaicon"),
   DISPLAYENGINEPAGE("scottadisplayenginepage"),
   FULLSCREEN("scottafullscreen"),
   SCALABLE("scottascalable"),
   XRANDR("sunsgdxrandr"),
   APPLETWIDTH("scottaappletwidth"),
   APPLETHEIGHT("scottaappletheight"),
   EMULATOR("scottaemulator"),
   HOSTS("scottahosts"),
   FILEPATH("scottafilepath"),
   ARGUMENTS("scottaarguments"),
   ENVIRONMENT("scottaenvironment"),
   APPLICATIONPLACEMENT("scottaapplicationplacement"),
   TRANSPORT("scottatransport"),
   LOGINSCRIPT("scottaloginscript"),
   CANRUNON("scottacanrunon"),
   TERMINALTYPE("scottaterminaltype"),
   LINES("scottalines"),
   COLUMNS("scottacolumns"),
   AUTOWRAP("scottaautowrap"),
   CURSOR("scottacursor"),
   SCROLLSTYLE("scottascrollstyle"),
   KEYBOARDMAP("scottakeyboardmap"),
   CHARKEYBOARDMAP("scottacharkeyboardmap"),
   COLORMAP("scottacolormap"),
   SUSPEND("scottasuspend"),
   RESUMETIMEOUT("scottaresumetimeout"),
   FONTFAMILY("scottafontfamily"),
   FONTSIZE("scottafontsize"),
   FIXEDFONTSIZE("scottafixedfontsize"),
   APPEARANCE("scottaappearance"),
   APPLICATIONKEYMODE("scottaapplicationkeymode"),
   STATUSLINE("scottastatusline"),
   ANSWERBACKMESSAGE("scottaanswerbackmessage"),
   CODEPAGE("scottacodepage"),
   KEYPADMODE("scottakeypadmode"),
   CURSORKEYMODE("scottacursorkeymode"),
   CONTROLCODE("scottacontrolcode"),
   HOSTCODESET("scottahostcodeset"),
   AUXILIARYAPPS("scottaauxiliaryapps"),
   VIEWHOSTREPLY("scottaviewhostreply"),
   SESSIONEXIT("scottasessionexit"),
   ROOTTYPE("scottaroottype"),
   ROOTCOLOR("scottarootcolor"),
   COMPRESSION("scottacompression"),
   CONTINUOUSMODE("scottacontinuousmode"),
   INTERLACEDIMAGES("scottainterlacedimages"),
   GRAPHICSACCELERATION("scottagraphicsacceleration"),
   DELAYEDUPDATE("scottadelayedupdate"),
   MIDDLEMOUSETIMEOUT("scottamiddlemousetimeout"),
   WINDOWSAPPLICATIONSERVER("scottawindowsapplicationserver"),
   WINDOWCLOSEACTION("scottawindowcloseaction"),
   SHARERESOURCES("scottashareresources"),
   TRYLOCALWINDOWSAPPLICATION("scottatrylocalwindowsapplication"),
   WINCURSOR("scottawincursor"),
   MONITORRESOLUTION("scottamonitorresolution"),
   NTDOMAIN("scottantdomain"),
   PROTOCOLARGUMENTS("scottaprotocolarguments"),
   PASSWORDTYPE("scottapasswordtype"),
   DNSNAME("scottadnsname"),
   HOSTAVAILABLE("scottahostavailable"),
   TRYTTAPASSWORD("scottatryttapassword"),
   LOCATION("scottalocation"),
   OUTOFPLACE("scottaoutofplace"),
   CGIPASSTHROUGH("scottacgipassthrough"),
   /**
    * Not every string shares the same leading text. Lookup compares the whole string, so that
    * leading text is part of the key and cannot be left off.
    */
   DATAVERSION("dataversion"),
   PENAME("scottapename"),
   EXECPENAME("scottaexecpename"),
   CPULOAD("scottacpuload"),
   CPULOADREF("scottacpuloadref"),
   NUMSESSIONS("scottanumsessions"),
   NUMSESSIONSREF("scottanumsessionsref"),
   SESSIONDEVICECONFIG("scottadeviceconfig"),
   COLORDEPTH("scottacolordepth"),
   COLORQUALITY("scottacolorquality"),
   LOADBALANCINGALGO("scottatier3loadbalancingalgorithm"),
   MAXINSTANCES("scottamaxinstances"),
   HINTS("scottahints"),
   PALETTEANIMATION("scottapaletteanimation"),
   EMSESSIONLASTACTIVITY("scottaemulatorsessionlastactivity"),
   CDMLASTACTIVITY("scottacdmlastactivity"),
   PRINTLASTACTIVITY("scottaprintlastactivity"),
   PRINTINGCONFIG("scottaprintingconfig"),
   USERPRINTINGCONFIG("scottauserprintingconfig"),
   APPPRINTINGCONFIG("sunsgdappprintingconfig"),
   MAPCLIENTPRINTERS("scottamapclientprinters"),
   PDFDRIVER("scottapdfdriver"),
   PDFENABLED("scottapdfenabled"),
   PDFISDEFAULT("scottapdfisdefault"),
   PDFPRINTER("scottapdfprinter"),
   PDFPROMPT("scottapdfprompt"),
   PDFVIEWER("scottapdfviewer"),
   PDFVIEWERENABLED("scottapdfviewerenabled"),
   PDFVIEWERISDEFAULT("scottapdfviewerisdefault"),
   PEERPORT("scottapeerport"),
   LAUNCHDETAILSINITIALSTATE("scottalaunchdetailsinitialstate"),
   LAUNCHDETAILSACTIVESTATE("scottalaunchdetailsactivestate"),
   LAUNCHDETAILSSHOWONERROR("scottalaunchdetailsshowonerror"),
   SHOWLAUNCHDIALOGAFTER("scottashowlaunchdialogafter"),
   HOSTLOCALE("scottahostlocale"),
   EDITPROFILE("sunsgdeditprofile"),
   CLIPBOARDENABLED("sunsgdclipboardenabled"),
   SERIALPORTENABLED("sunsgdserialportenabled"),
   RUNNINGSESSIONS("sunsgdrunningsessions"),
   SUSPENDEDSESSIONS("sunsgdsuspendedsessions"),
   AUTHORITATIVESOURCE("scottaauthoritativesource"),
   SSHARGUMENTS("sunsgdssharguments"),
   WEBAPPID("sunsgdwebappid"),
   SESSIONID("scottasessionid"),
   SESSIONID_ORIG("scottasessionidorig"),
   SESSIONID_PREV("scottasessionidprev"),
   MORE_T3_HOSTS("scottamore3rdtierhosts"),
   SESSIONOWNER("scottasessionowner"),
   SESSIONTEMPLATEOWNER("scottasessiontemplateowner"),
   SESSIONCLIENTIP("scottasessionclientip"),
   SESSIONXFORWARDCLIENTIP("sgdsessionxforwardclientip"),
   SESSIONTCCCLIENTIP("sgdsessiontccclientip"),
   SESSIONSECURITY("scottasessionsecurity"),
   SESSIONEMULATORSECURITY("scottawebtopsessionemulatorsecurity"),
   SESSIONPEERDNSNAME("scottasessionpeerdnsname"),
   SESSIONEXTERNALDNSNAME("scottasessionexternaldnsname"),
   SESSIONTOKEN("scottasessiontoken"),
   SESSIONLOGINTIME("scottasessionlogintime"),
   SESSIONCOOKIE("scottasessioncookie"),
   SESSIONPORT("scottasessionport"),
   SESSIONAPPNAME("scottasessionappname"),
   SESSIONVAPPNAME("sunsgdsessionvappname"),
   SESSIONAPPCLASS("scottasessionappclass"),
   SESSIONPEID("scottasessionpeid"),
   SESSIONPENAME("scottasessionpename"),
   SESSIONLAUNCHTIME("scottasessionlaunchtime"),
   SESSIONTHIRDTIERUSERNAME("scottasessionusername"),
   SESSIONTHIRDTIERAUTHTYPES("scottasessionauthtypes"),
   SESSIONLAUNCHHOSTNAME("scottasessionlaunchhostname"),
   SESSIONLAUNCHHOSTENS("scottasessionlaunchhostens"),
   SESSIONWIDTH("scottasessionwidth"),
   SESSIONHEIGHT("scottasessionheight"),
   SESSIONRESUMABLE("scottasessionresumable"),
   SESSIONRESUMABLEFOR("scottasessionresumablefor"),
   SESSIONDISPLAYUSING("scottasessiondisplayusing"),
   SESSIONCURRENTSTATE("scottasessionstate"),
   SESSIONRESUMABLETIMER("scottasessionresumabletimer"),
   SESSIONWEBTOPSTATE("scottawebtopstate"),
   SESSIONWEBTOPCANDIDATE("scottasessionwebtopcandidate"),
   SESSIONWEBTOPGRABBINGRUN("scottawebtopsessiongrabbingrun"),
   SESSIONWEBTOPAPPSRUN("scottawebtopsessionappsrun"),
   SERVICESESSIONTYPE("scottaservicesessiontype"),
   SESSIONDEVICEMAPPING("scottadevicemapping"),
   SESSIONDEVICEPREFS("scottadeviceprefs"),
   SESSIONDEVICERAWDATA("scottadevicerawdata"),
   SESSIONDEVICEPERMS("scottadeviceperms"),
   SESSIONDEVICEDATA("scottadeviceaccessibledata"),
   SESSIONCLIENTPRINTSTATE("scottaclientprintstate"),
   SESSIONCHANNELCONNINFO("scottachannelconninfo"),
   SESSIONXAUTHCOOKIE("scottasessionxauthcookie"),
   SESSIONWEBTOPNAME("scottawebtopsessionname"),
   SESSIONNAME("scottasessionname"),
   SESSIONCLIENTID("scottasessionclientid"),
   SESSIONCLIENTMODE("sunsgdsessionclientmode"),
   SESSIONRUNPERIOD("scottabillingrunperiod"),
   SESSIONLIVEPERIOD("scottabillingliveperiod"),
   PASSCACHERESOURCE("scottapasscacheresource"),
   PASSCACHEUID("scottapasscacheuid"),
   PASSCACHETYPE("scottapasscachetype"),
   PASSCACHEISDOMAIN("scottapasscacheisdomain"),
   PASSCACHEPASSWORD("scottapasscachepassword"),
   PASSCACHE_LDAPPASSWORD("scottapasscacheldappassword"),
   TOKENUSERNAME("scottatokencacheusername"),
   TOKENCREATIONTIME("scottatokencachecreationtime"),
   WEBTOPOBJECTNAME("scottawebtopobjectname"),
   WEBTOPOBJECTCLASS("scottawebtopobjectclass"),
   WEBTOPOBJECTSOURCES("scottawebtopobjectsources"),
   WEBTOPCONNECTIONTYPE("scottawebtopconnectiontype"),
   KEYDATABASE64("scottakeydatabase64"),
   MEMBERGROUPS("scottamembergroups"),
   MEMBERUSERS("scottamemberusers"),
   MEMBERSEARCH("scottamembersearch"),
   ACTION("scottaaction"),
   SCOTTA_PASSWORD("scottapassword"),
   DONOTREDIRECT("donotredirect"),
   FORCEAUTHENTICATION("forceauthentication"),
   /**
    * Keys are matched case-sensitively, so only this exact capitalisation maps here, and
    * "requiresdisplayengine" yields UNDEFINED. Likewise "ScottaTheme" yields UNDEFINED rather than
    * THEME.
    */
   REQDISPLAYENGE("RequiresDisplayEngine"),
   LAUNCHSPECIAL("scottalaunchspecial"),
   RETRY_LAUNCH("retrylaunch"),
   PRT_OBJECT("scottaprintjob"),
   PRT_TFNNAME("scottaprinttfnname"),
   PRT_FILENAME("scottaprintfilename"),
   PRT_USERNAME("scottaprintusername"),
   PRT_T3USERNAME("scottaprintt3username"),
   PRT_TIMESTAMP("scottaprinttimestamp"),
   PRT_STATUS("scottaprintstatus"),
   PRT_PRINTSIZE("scottaprintsize"),
   PRT_PRINTNAME("scottaprintname"),
   PRT_PRINTSERVER("scottaprintserver"),
   PRT_COPIES("scottaprintcopies"),
   PRT_FORMAT("scottaprintformat"),
   PRT_PRINTERNAME("scottaprintprintername"),
   PRT_EXTDNS("scottaexternaldnsname"),
   PRT_PEERDNS("scottapeerdnsname"),
   SHORTUSERNAME("scottashortusername"),
   USERCONTENTPOLICY("sgdusercontentpolicy"),
   /**
    * The language allows the comma before the semicolon. A constant added above the semicolon is
    * picked up by the static block below with no other change, as long as its string differs from
    * every existing one.
    */
   CUSTOMLAUNCHCONTROLS("sgdcustomlaunchcontrols"),;


   /**
    * Index from attribute string to constant, shared by all callers and only read after class
    * initialisation. It holds one entry per distinct string. If two constants ever shared a
    * string, the one declared later would overwrite the earlier, and getEnum could only return the
    * later one.
    */
   private static final Map<String, AttributeNamesEnum> sm_Map;
   static {
      sm_Map = new HashMap<String, AttributeNamesEnum>(412);
      // An enum's static initialisers run after all its constants are constructed. values()
      // therefore returns every constant with m_Name already set, in declaration order.
      for(AttributeNamesEnum ane: values()) {
         sm_Map.put(ane.m_Name, ane);
      }
   }

   /**
    * The attribute string given in the constant's declaration, fixed at construction. The static
    * block uses it as the map key.
    */
   private final String m_Name;

   private AttributeNamesEnum(final String a_name) {
      m_Name = a_name;
   }

   /**
    * Returns the constant for an attribute string and never returns null. For example,
    * getEnum("scottatheme") returns THEME, while getEnum(null) or getEnum("nosuchname") returns
    * UNDEFINED.
    */
   public static AttributeNamesEnum getEnum(final String a_name) {
      AttributeNamesEnum ane = null;
      // A null argument skips the map entirely and goes straight to the UNDEFINED fallback below.
      if(a_name != null) {
         ane = sm_Map.get(a_name);
      }
      // Both a null argument and a map miss leave ane null, so this one test sends both cases to
      // UNDEFINED.
      return ane == null ? UNDEFINED : ane;
   }
}
