/*
 * Holds the product's version, names, init-script settings, archive labels, capability strings and
 * namespace roots as public static final constants, with no methods or state. Every String and int
 * here is a compile-time constant, so Java copies its value into each class that reads it. A
 * changed value reaches those classes only when they are recompiled. Several values repeat the
 * same text as separate literals, so a rename or version bump must edit each one.
 */
package com.jalnotor.tta.common.asad;

public class Version{
    // full product version as string
    public static final String PRODUCT_VERSION = 
   			"5.60.514";

    /**
     * Holds the same text as PRODUCT_VERSION above, but as a separate literal. The
     * full-name-and-version message below reads this field and adds a trailing newline.
     */
    public static final String PRODUCT_VERSION_FULL =
		    "5.60.514";

    /**
     * The version text is written again here as its own literal between two marker tokens instead
     * of being read from the fields above, so it needs its own edit when the version changes.
     */
    public static final String PRODUCT_VERSION_FULL_VSRCSID =
		    "@(#)$Id: VWVER" + " " + "Version=5.60.514" + " " + "VWVER";
    // full product name and version message
    public static final  String PRODUCT_FULL_NAME_AND_VERSION_MESSAGE = "Oracle" + " " +  "Secure Global Desktop" + " " + PRODUCT_VERSION_FULL +"\n";

    // full product version as numbers
    public static final int PRODUCT_VERSION_MAJOR = 5;
    /**
     * These are kept in step with the string by hand: 5, 6, 0 and 514 match "5.60.514", with "60"
     * split into feature 6 and bug 0.
     */
    public static final int PRODUCT_VERSION_FEATURE = 6;
    public static final int PRODUCT_VERSION_BUG = 0;
    public static final int PRODUCT_VERSION_BUILD = 514;
	/**
	 * Worked through: 5*100000 + 6*10000 + 0*100 + 514 = 500000 + 60000 + 0 + 514 = 560514. Build
	 * is added without a multiplier, so it fills the lowest digits.
	 */
	public static final int PRODUCT_VERSION_AS_NUMBER = PRODUCT_VERSION_MAJOR * 100000 + PRODUCT_VERSION_FEATURE*10000 + PRODUCT_VERSION_BUG*100 + PRODUCT_VERSION_BUILD;
    
    // product name and identifier strings
    public static final String PRODUCT_FULL_NAME = 
		"Oracle" + " " +  "Secure Global Desktop";
    /**
     * Equals PRODUCT_FULL_NAME without the leading vendor word and space.
     */
    public static final String PRODUCT_SHORT_NAME = 
		 "Secure Global Desktop";
    public static final String PRODUCT_IDENT = 
		"SSGD"; 
    /**
     * The same word begins NATIVE_REGISTRY_NAME and SYSTEM_ROOT_ENS, each written as its own
     * literal, so renaming it means editing all three.
     */
    public static final String PRODUCT_SHORT_FILENAME = 
		"Lorranix";
    public static final String PRODUCT_LSBSCRIPTNAME =
		"sun.com-sgd-base"; // name of lsb script to start the base product
    /**
     * Run levels are strings, not ints; the base product and the enhancement module both use "90",
     * while the gateway uses "91".
     */
    public static final String PRODUCT_LSBSCRIPT_RUN_LEVEL =
		"90"; // run level of the lsb init script to start the base product
    
    // names of and info on optional packages
    public static final String TSP_FULL_NAME = 
	"Oracle" + " " + "Secure Global Desktop Security Pack";
    /**
     * Each pack's full name is the vendor word, a space, the short product name, then the pack's
     * short name, as in this security pack pair.
     */
    public static final String TSP_SHORT_NAME = 
	"Security Pack";
    public static final String WCP_FULL_NAME = 
	"Oracle" + " " + "Secure Global Desktop Windows Connectivity Pack";
    public static final String WCP_SHORT_NAME = 
	"Windows Connectivity Pack";
    public static final String TN3270_FULL_NAME = 
	"Oracle" + " " + "Secure Global Desktop Mainframe Connectivity Pack";
    public static final String TN3270_SHORT_NAME = 
	"Mainframe Connectivity Pack";
    public static final String AS400_FULL_NAME = 
	"Oracle" + " " + "Secure Global Desktop AS/400 Connectivity Pack";
    public static final String AS400_SHORT_NAME = 
	"AS/400 Connectivity Pack";
    public static final String S1PSTK_FULL_NAME =
	"Oracle" + " " + "Secure Global Desktop Channel for Sun ONE Portal Server";
    public static final String S1PSIP_FULL_NAME =
	"Oracle" + " " + "Secure Global Desktop Integration Pack for Sun ONE Portal Server";
    /**
     * Unlike the four packs above, these two short names keep the short product name and differ
     * from their full names only by the leading vendor word.
     */
    public static final String S1PSTK_SHORT_NAME =
	"Secure Global Desktop Channel for Sun ONE Portal Server";
    public static final String S1PSIP_SHORT_NAME =
	"Secure Global Desktop Integration Pack for Sun ONE Portal Server";

    
    // manager names
    public static final String OBJECT_MGR_NAME = "Object Manager";
    public static final String ARRAY_MGR_NAME = "Array Manager";

    // native client product names and registry keys
    public static final String NATIVE_WIN16_FULL_NAME = 
	"Oracle" + " " + "Secure Global Desktop Native Client for Windows 3.1";

    /**
     * Each native client short name is its full name without the vendor word and the short product
     * name.
     */
    public static final String NATIVE_WIN16_SHORT_NAME = 
	"Native Client for Windows 3.1";

    public static final String NATIVE_WIN32_FULL_NAME = 
	"Oracle" + " " + "Secure Global Desktop Native Client for Windows 95, 98 and NT";

    public static final String NATIVE_WIN32_SHORT_NAME = 
	"Native Client for Windows 95, 98 and NT";

    public static final String NATIVE_WYSE_FULL_NAME = 
	"Oracle" + " " + "Secure Global Desktop Native Client for Wyse";
    
    public static final String NATIVE_WYSE_SHORT_NAME = 
	"Native Client for Wyse";

    public static final String NATIVE_FULL_NAME = 
	"Oracle" + " " + "Secure Global Desktop Native Client";
    
    public static final String NATIVE_SHORT_NAME = 
	"Native Client";

    public static final String NATIVE_REGISTRY_NAME =
      	"Lorranix Native Client";


    // internal client product names
    public static final String INTCLI_FULL_NAME = 
	"Oracle" + " " + "Secure Global Desktop Client";
    
    /**
     * INTCLI_FULL_NAME above and TCC_FULL_NAME below hold the same text as separate literals, so
     * changing one leaves the other as it was.
     */
    public static final String INTCLI_SHORT_NAME =
	"Client";
    
    // tcc product names 
    public static final String TCC_FULL_NAME = 
	"Oracle" + " " + "Secure Global Desktop Client";

    public static final String TCC_HELPER_NAME = 
	"Oracle" + " " + "Secure Global Desktop Client Helper";

    public static final String TCC_ACTIVEX_NAME =
	"Oracle" + " " + "Secure Global Desktop ActiveX Control";

    public static final String TCC_PLUGIN_NAME =
	"Oracle" + " " + "Secure Global Desktop Netscape Plug-in";


    // t3component product names and info
    public static final String T3COMPONENT_WIN_NAME = 
	"Oracle" + " " + "Secure Global Desktop Enhancement Module for Windows";

    public static final String T3COMPONENT_UNIX_NAME =
	"Oracle" + " " + "Secure Global Desktop Enhancement Module for UNIX(TM) and Linux Platforms";

    public static final String T3COMPONENT_SHORT_UNIX_NAME =
	"tem";

    public static final String T3COMPONENT_NAME =
	"Oracle" + " " + "Secure Global Desktop Enhancement Module";

    public static final String T3COMPONENT_LSBSCRIPTNAME =
    	"sun.com-sgd-em"; // name of lsb script to start the em

    public static final String T3COMPONENT_LSBSCRIPT_RUN_LEVEL =
	"90"; // run level of the lsb init script to start the em

	
	public static final String GWCOMPONENT_UNIX_NAME =
		"Oracle" + " " + "Secure Global Desktop Gateway for UNIX(TM) and Linux Platforms";

	public static final String GWCOMPONENT_NAME =
		"Oracle" + " " + "Secure Global Desktop Gateway";

	public static final String GWCOMPONENT_SHORTNAME =
		"SGD Gateway";

	public static final String GWCOMPONENT_LSBSCRIPTNAME =
    	"sun.com-sgd-gw"; // name of lsb script to start the gw

	public static final String GWCOMPONENT_LSBSCRIPT_RUN_LEVEL =
    	"91"; // run level of the lsb init script to start the gw

    // java archive names
    public static final String ARCHIVE_NAME_ttalw = "TCC Helper, version";
    public static final String ARCHIVE_NAME_asad = "3.x Framework Java Archive";
    /**
     * The trailing comma and space are part of the value, so any text appended to it follows
     * directly.
     */
    public static final String ARCHIVE_NAME_tta = "Client, ";
    public static final String ARCHIVE_NAME_tsp = "3.x Security Java Archive";
    public static final String ARCHIVE_NAME_proxy = "3.x Proxy Java Archive";

    // browser java archive name
    public static final String WEBSTART_JAR_NAME = "sgdwscs";


    // netscape register key path suffix  
    public static final String NS_REGKEY = "java/download/com/lorranix/tta";

    // vendor names
    public static final String PRODUCT_VENDOR = "Oracle" + " Corporation, Inc.";
    public static final String PRODUCT_SHORT_VENDOR = "Oracle";


    public static final String ARCHIVE_SUFFIX = "K";

    // capability strings for MetaInformation 
    public static final String CAPABILITIES_ASAD_WEBTOPCLIENT_REQUIRED = "(1.1 || 1.2)";
    /**
     * Required values are a parenthesized expression of versions joined by ||, while provided
     * values are a space-separated list. Both required versions, 1.1 and 1.2, appear in this
     * provided list.
     */
    public static final String CAPABILITIES_ASAD_WEBTOPCLIENT_PROVIDED = "1.1 1.2";
    public static final String CAPABILITIES_ASAD_PEER_REQUIRED = "(1.1 || 1.2)";
    /**
     * The peer list adds 2.1 to the two versions that the peer requirement names.
     */
    public static final String CAPABILITIES_ASAD_PEER_PROVIDED = "1.1 1.2 2.1";
    
    // client capability strings for MetaInformation
    public static final String CLIENTCAPABILITIES_ASAD_WEBTOPCLIENT_REQUIRED = "(1.1 || 1.2)";
    public static final String CLIENTCAPABILITIES_ASAD_WEBTOPCLIENT_PROVIDED = "1.1 1.2";

	// Object manager name space values
    public static final String DEFAULT_ROOT_ENS = "organization";
    /**
     * These are plain names for root entries, and this is the only one that contains spaces.
     */
    public static final String SYSTEM_ROOT_ENS = "Lorranix System Objects";
    public static final String APP_ROOT_ENS = "applications";
    public static final String APPSERVER_ROOT_ENS = "appservers";
}
