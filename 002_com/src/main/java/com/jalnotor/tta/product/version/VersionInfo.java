/*
 * Holds build-wide constants: version numbers in several forms, product, pack and client display
 * names, package identifiers, and download and container names. All fields are static final
 * constants with literal values, so Java copies them into every class that uses them at compile
 * time. A change here therefore takes effect only in classes that are recompiled. The client
 * locators build install and configuration paths from CLIENT_NAME_FULL and PRODUCT_NAME_FULL.
 */
package com.jalnotor.tta.product.version;

public class VersionInfo {
   public static final String VERSION_STRING = "5.60.514";
   public static final String SHORT_VERSION_STRING = "5.60.514";
   /**
    * The @(#) prefix follows the SCCS what convention, so a tool that scans built files for that
    * marker can print the version.
    */
   public static final String SCCS_ID = "@(#)$Id: VWVER Version=5.60.514 VWVER";
   /**
    * Ends in a newline, so it can be written out as a complete line.
    */
   public static final String VERSION_BANNER = "Oracle Secure Global Desktop 5.60.514\n";
   /**
    * The numeric parts are separate literals and are not computed from VERSION_STRING.
    */
   public static final int VERSION_MAJOR = 5;
   public static final int VERSION_MINOR = 6;
   public static final int VERSION_PATCH = 0;
   public static final int VERSION_BUILD = 514;
   /**
    * Carries the digits of VERSION_STRING without the dots: 5.60.514 becomes 560514.
    */
   public static final int VERSION_CODE = 560514;
   /**
    * UnixClientLocator puts this name, spaces included, into its system-wide config path under
    * /etc/opt, so changing it moves where that file is read from.
    */
   public static final String PRODUCT_NAME_FULL = "Oracle Secure Global Desktop";
   public static final String PRODUCT_NAME = "Secure Global Desktop";
   public static final String PRODUCT_ABBREV = "SSGD";
   /**
    * The per-user config directory in UnixClientLocator is a separate literal, so it does not
    * follow this value.
    */
   public static final String PRODUCT_CODENAME = "Lorranix";
   /**
    * Package identifiers here and further down pair with version fields that are held as strings,
    * not ints.
    */
   public static final String BASE_PACKAGE_ID = "sun.com-sgd-base";
   public static final String BASE_PACKAGE_VERSION = "90";
   public static final String SECURITY_PACK_NAME_FULL = "Oracle Secure Global Desktop Security Pack";
   public static final String SECURITY_PACK_NAME = "Security Pack";
   public static final String WINDOWS_PACK_NAME_FULL = "Oracle Secure Global Desktop Windows Connectivity Pack";
   public static final String WINDOWS_PACK_NAME = "Windows Connectivity Pack";
   public static final String MAINFRAME_PACK_NAME_FULL = "Oracle Secure Global Desktop Mainframe Connectivity Pack";
   public static final String MAINFRAME_PACK_NAME = "Mainframe Connectivity Pack";
   public static final String AS400_PACK_NAME_FULL = "Oracle Secure Global Desktop AS/400 Connectivity Pack";
   public static final String AS400_PACK_NAME = "AS/400 Connectivity Pack";
   public static final String PORTAL_CHANNEL_NAME_FULL = "Oracle Secure Global Desktop Channel for Sun ONE Portal Server";
   public static final String PORTAL_INTEGRATION_NAME_FULL = "Oracle Secure Global Desktop Integration Pack for Sun ONE Portal Server";
   public static final String PORTAL_CHANNEL_NAME = "Secure Global Desktop Channel for Sun ONE Portal Server";
   public static final String PORTAL_INTEGRATION_NAME = "Secure Global Desktop Integration Pack for Sun ONE Portal Server";
   public static final String OBJECT_MANAGER_NAME = "Object Manager";
   public static final String ARRAY_MANAGER_NAME = "Array Manager";
   public static final String WIN31_CLIENT_NAME_FULL = "Oracle Secure Global Desktop Native Client for Windows 3.1";
   public static final String WIN31_CLIENT_NAME = "Native Client for Windows 3.1";
   public static final String WIN95_CLIENT_NAME_FULL = "Oracle Secure Global Desktop Native Client for Windows 95, 98 and NT";
   public static final String WIN95_CLIENT_NAME = "Native Client for Windows 95, 98 and NT";
   public static final String WYSE_CLIENT_NAME_FULL = "Oracle Secure Global Desktop Native Client for Wyse";
   public static final String WYSE_CLIENT_NAME = "Native Client for Wyse";
   public static final String NATIVE_CLIENT_NAME_FULL = "Oracle Secure Global Desktop Native Client";
   public static final String NATIVE_CLIENT_NAME = "Native Client";
   public static final String LORRANIX_NATIVE_CLIENT_NAME = "Lorranix Native Client";
   /**
    * MacClientLocator builds both the /Applications directory and the .app bundle name from this
    * value, so renaming it changes every Mac install path it checks.
    */
   public static final String CLIENT_NAME_FULL = "Oracle Secure Global Desktop Client";
   public static final String CLIENT_NAME = "Client";
   public static final String CLIENT_PRODUCT_NAME_FULL = "Oracle Secure Global Desktop Client";
   public static final String CLIENT_HELPER_NAME = "Oracle Secure Global Desktop Client Helper";
   public static final String ACTIVEX_CONTROL_NAME = "Oracle Secure Global Desktop ActiveX Control";
   public static final String NETSCAPE_PLUGIN_NAME = "Oracle Secure Global Desktop Netscape Plug-in";
   public static final String ENHANCEMENT_MODULE_WINDOWS_NAME = "Oracle Secure Global Desktop Enhancement Module for Windows";
   public static final String ENHANCEMENT_MODULE_UNIX_NAME = "Oracle Secure Global Desktop Enhancement Module for UNIX(TM) and Linux Platforms";
   public static final String ENHANCEMENT_MODULE_TAG = "tem";
   public static final String ENHANCEMENT_MODULE_NAME = "Oracle Secure Global Desktop Enhancement Module";
   public static final String ENHANCEMENT_MODULE_ID = "sun.com-sgd-em";
   public static final String ENHANCEMENT_MODULE_VERSION = "90";
   public static final String GATEWAY_UNIX_NAME = "Oracle Secure Global Desktop Gateway for UNIX(TM) and Linux Platforms";
   public static final String GATEWAY_NAME = "Oracle Secure Global Desktop Gateway";
   public static final String GATEWAY_SHORT_NAME = "SGD Gateway";
   public static final String GATEWAY_ID = "sun.com-sgd-gw";
   public static final String GATEWAY_VERSION = "91";
   public static final String TCC_HELPER_LABEL = "TCC Helper, version";
   public static final String FRAMEWORK_JAR_NAME = "3.x Framework Java Archive";
   public static final String CLIENT_LABEL_PREFIX = "Client, ";
   public static final String SECURITY_JAR_NAME = "3.x Security Java Archive";
   public static final String PROXY_JAR_NAME = "3.x Proxy Java Archive";
   public static final String WEB_SERVICES_CLIENT_ID = "sgdwscs";
   public static final String NATIVE_CLIENT_CODE = "K";
   /**
    * A relative path with forward slashes and no leading or trailing slash, so a caller has to add
    * its own separator when joining it.
    */
   public static final String DOWNLOAD_PATH = "java/download/com/lorranix/tta";
   public static final String VENDOR_NAME_FULL = "Examplesoft Company Ltd";
   public static final String VENDOR_NAME = "Examplesoft";
   /**
    * The EXPR constants hold a parenthesised || expression, and the LIST constants hold the same
    * versions separated by spaces. EXPR_2 and EXPR_3 repeat the first expression, while
    * LIST_EXTENDED adds a third entry.
    */
   public static final String JAVA_VERSIONS_EXPR = "(1.1 || 1.2)";
   public static final String JAVA_VERSIONS_LIST = "1.1 1.2";
   public static final String JAVA_VERSIONS_EXPR_2 = "(1.1 || 1.2)";
   public static final String JAVA_VERSIONS_LIST_EXTENDED = "1.1 1.2 2.1";
   public static final String JAVA_VERSIONS_EXPR_3 = "(1.1 || 1.2)";
   public static final String JAVA_VERSIONS_LIST_3 = "1.1 1.2";
   /**
    * The object type and container names below are lowercase literals, unlike the display names
    * above.
    */
   public static final String ORGANIZATION_OBJECT_TYPE = "organization";
   public static final String SYSTEM_OBJECTS_ROOT_NAME = "Lorranix System Objects";
   public static final String APPLICATIONS_CONTAINER = "applications";
   public static final String APPSERVERS_CONTAINER = "appservers";
}
