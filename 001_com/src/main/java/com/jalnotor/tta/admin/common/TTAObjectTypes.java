/*
 * String identifiers for the object types of the admin UI.
 */
package com.jalnotor.tta.admin.common;

/* This interface defines all object types used in the TTA Admin UI
 */
public interface TTAObjectTypes
{
   /**
    * Interface fields are compile-time constants copied into each class that uses them, so
    * changing a value needs those classes recompiled.
    */
   public static final String TTA_TYPE_DEFAULT = "tta_unknowntype";
   /**
    * These six values carry no "tta_" prefix, unlike the rest, so code matching on the prefix
    * would not catch them.
    */
   public static final String TTA_TYPE_ARRAY = "array";
   public static final String TTA_TYPE_EXECPE = "execpeconfig";
   public static final String TTA_TYPE_SECURITY = "security";
   public static final String TTA_TYPE_SERVER = "server";
   public static final String TTA_TYPE_TPE = "tpeconfig";
   public static final String TTA_TYPE_XPE = "xpeconfig";
   public static final String TTA_TYPE_CHAR_APP = "tta_characterapplication";
   public static final String TTA_TYPE_GROUP = "tta_group";
   public static final String TTA_TYPE_HOST = "tta_host";
   public static final String TTA_TYPE_HTML_DOC = "tta_htmldocument";
   public static final String TTA_TYPE_ORG = "tta_organization";
   public static final String TTA_TYPE_OU = "tta_organizationalunit";
   public static final String TTA_TYPE_PERSON = "tta_person";
   public static final String TTA_TYPE_PROFILE = "tta_profile";
   public static final String TTA_TYPE_WINDOWS_APP = "tta_windowsapplication";
   public static final String TTA_TYPE_X_APP = "tta_xapplication";
   public static final String TTA_TYPE_ORG_ROLE = "tta_organizationalrole";
   public static final String TTA_TYPE_WEB_APP = "tta_webapplication";
   public static final String TTA_TYPE_CONTAINER = "tta_container";
   public static final String TTA_TYPE_DOMAINDNS = "tta_domaindns";
   public static final String TTA_TYPE_3270_APP = "tta_3270application";
   public static final String TTA_TYPE_5250_APP = "tta_5250application";
   /**
    * The two dynamic constants map to "virtual" values, so a search by value will not find these
    * constant names.
    */
   public static final String TTA_TYPE_DYNAMIC_HOST = "tta_virtualhost";
   public static final String TTA_TYPE_DYNAMIC_APP = "tta_virtualapplication";
   public static final String TTA_TYPE_OVMHOST = "tta_ovmhost";
   public static final String TTA_TYPE_VBOXHOST = "tta_vboxhost";
}
