/*
 * Maps the literal string values that appear in attributes onto constants, so a value read as text
 * can be turned into one constant, for example to drive a switch. Each constant keeps its text in
 * m_Name. The static block indexes every constant by that text once, when the class loads. getEnum
 * then looks strings up in that index and falls back to UNDEFINED.
 */
package com.jalnotor.tta.server.schema;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Enumeration for Attribute Values
 * 
 * Contains all String values that might be found in an attribute.  Each enumerated value
 * will have the String value.  Any given attribute value can be fed to the getEnum() call
 * and returns an enumeration.  This may then be used as the subject of a switch statement
 * if necessary.
 *
 */
public enum AttributeValuesEnum {

  /**
   * Returned by getEnum for null or unknown text; its own text "<undefined>" also maps back to it.
   */
  UNDEFINED("<undefined>"),
  NORMAL("normal"),
  INDENTED("indented"),
  RAISED("raised"),
  MAINBROWSER("mainbrowser"),
  MULTIPLEWINDOWS("multiplewindows"),
  SEAMLESSWINDOWS("seamlesswindows"),
  NEWBROWSER("newbrowser"),
  AWTWINDOW("awtwindow"),
  LOCALX("localx"),
  KIOSK("kiosk"),
  AUTOMATIC("automatic"),
  ON("on"),
  OFF("off"),
  SEVENBIT("7-bit"),
  EIGHTBIT("8-bit"),
  BLOCK("block"),
  UNDERLINE("underline"),
  APPLICATION("application"),
  CURSOR("cursor"),
  SCOCONSOLE("scoconsole"),
  ANSI("ansi"),
  SCOANSI("scoansi"),
  VT420("vt420"),
  WYSE60("wyse60"),
  COURIER("courier"),
  HELVETICA("helvetica"),
  TIMESROMAN("timesroman"),
  ASCII("ASCII"),
  SHIFTJIS("Shift-JIS"),
  EUC("EUC"),
  NUMERIC("numeric"),
  DEFAULT("default"),
  COLOR("color"),
  JUMP("jump"),
  SMOOTH("smooth"),
  LASTCLIENT("lastclient"),
  WINDOWMANAGER("windowmanager"),
  WINDOWMANAGERALONE("windowmanageralone"),
  LOGINSCRIPT("loginscript"),
  NOWINDOWS("nowindows"),
  NEVER("never"),
  SESSION("session"),
  ANONSESSION("anonsession"),
  FOREVER("forever"),
  REXEC("rexec"),
  RCMD("rcmd"),
  TELNET("telnet"),
  RLOGIN("rlogin"),
  SSH("ssh"),
  TRUE("true"),
  FALSE("false"),
  NONE("none"),
  INDICATOR("indicator"),
  HOSTWRITABLE("host writable"),
  WINCENTER("wincenter"),
  WINCENTERMF("wincentermf"),
  MERGE("merge"),
  WINFRAME("winframe"),
  WTS("wts"),
  WCPWTS("wcpwts"),
  STANDARD("standard"),
  EXTENDED("extended"),
  INITIALIZED("initialized"),
  CONNECTED("connected"),
  RUNNING("running"),
  SUSPENDED("suspended"),
  TERMINATING("terminating"),
  THIRD_TIER_RETRY("continuation"),
  RETRY_LAUNCH("retry"),
  WEBTOPCONNECTED("connected"),
  WEBTOPGRABBED("grabbed"),
  WEBTOPTERMINATING("terminating"),
  LATIN_I("8859-1"),
  LATIN_II("8859-2"),
  MULTINATIONAL("Multinational"),
  MAZOVIAN("Mazovia"),
  CP852("CP852"),
  INTERNATIONAL("437"),
  MULTILINGUAL("850"),
  CENTRALEUROPE("852"),
  PORTUGUESE("860"),
  CANADIANFRENCH("863"),
  DANISHNORWEGIAN("865"),

  AUXHOST_CLASS("scottaauxhost"),
  AUXORGUNIT_CLASS("scottaauxorganizationalunit"),
  AUXORG_CLASS("scottaauxorganization"),
  AUXPERSON_CLASS("scottaauxperson"),
  GENERICSESSION_CLASS("scottasession"),
  GROUPOFNAMES_CLASS("scottagroupofnames"),
  LAUNCHABLESESSION_CLASS("scottalaunchablesession"),
  SERVICESESSION_CLASS("scottaservicesession"),
  APPLICATION_CLASS("scottaapplication"),
  WEBTOPOBJECT_CLASS("scottawebtopobject"),
  HTMLDOCUMENT_CLASS("scottahtmldocument"),
  WEBTOPDOCUMENT_CLASS("scottawebtopdocument"),
  XAPPLICATION_CLASS("scottaxapplication"),
  XAPPLICATION3270_CLASS("scotta3270application"),
  CHARACTERAPP_CLASS("scottacharacterapplication"),
  XAPPLICATION5250_CLASS("scotta5250application"),
  WINDOWSAPPLICATION_CLASS("scottawindowsapplication"),
  WEBAPPLICATION_CLASS("scottawebapplication"),
  WEBTOPSESSION_CLASS("scottawebtopsession"),
  APPLICATIONSESSION_CLASS("scottaapplicationsession"),
  DYNAMICAPP_CLASS("scottavirtualapplication"),
  DYNAMICHOST_CLASS("scottavirtualhost"),
  OVMHOST_CLASS("sgdttaovmhost"),
  VBOXHOST_CLASS("sgdttavboxhost"),
  PASSCACHE_CLASS("scottapasscacheentry"),

  DEPTH8("8"),
  DEPTH16("16"),
  DEPTH24("24"),
  QUALITYBEST("best"),
  QUALITYAUTOMATIC("automatic"),
  QUALITY24("24"),
  QUALITY21("21"),
  QUALITY18("18"),
  QUALITY16("16"),
  QUALITY15("15"),
  QUALITY12("12"),
  QUALITY9("9"),
  QUALITY6("6"),
  
  TIER3LBALGOCPU(".../_beans/com.jalnotor.tta.server.loadbalancing.tier3.CPULoadBalancingPolicy"),
  TIER3LBALGOMEM(".../_beans/com.jalnotor.tta.server.loadbalancing.tier3.MemLoadBalancingPolicy"),
  
  SERVICE_POLICY("servicepolicy"),
  LAUNCH_POLICY("launchpolicy");

  /**
   * Exact text of the value and its key in sm_Map, so lookups are case-sensitive: "ascii" does not
   * find ASCII.
   */
  private final String m_Name;

  /**
   * Index from text to constant, shared by all callers and written only during class
   * initialisation; the number passed is just the starting capacity.
   */
  private static final Map<String,AttributeValuesEnum> sm_Map = new HashMap<String,AttributeValuesEnum>(244);

  static 
  {
    for (AttributeValuesEnum ave: values()) 
    {
      // values() runs in declaration order and a later put replaces an earlier one, so shared
      // texts resolve to the later constant. "connected" gives WEBTOPCONNECTED, "terminating"
      // gives WEBTOPTERMINATING, "automatic" gives QUALITYAUTOMATIC, and "24" and "16" give
      // QUALITY24 and QUALITY16.
      sm_Map.put(ave.m_Name, ave);
    }
  }

  AttributeValuesEnum(String name) 
  {
    m_Name = name;
  }

  /**
   * A null name skips the lookup, and both null and unmatched text give UNDEFINED, so callers
   * never get null: getEnum("ssh") is SSH, getEnum("SSH") is UNDEFINED.
   */
  public static AttributeValuesEnum getEnum(String name) 
  {
    AttributeValuesEnum ave = null;
    if (name != null) {
        ave = sm_Map.get(name);
    }
    return (ave == null) ? UNDEFINED : ave;
  }
}
