package com.jalnotor.tta.admin.common.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * ICommand constant values as an enumeration.
 */
public enum ICommandEnum {
  // Special type used for unmatched enums
  UNDEFINED(new String("<undefined>")),
  OBJECTCLASS(ICommand.OBJECTCLASS),
  CONTEXT(ICommand.CONTEXT),
  DN(ICommand.DN),
  TYPE(ICommand.TYPE),
  ATTRIBUTENAME(ICommand.ATTRIBUTENAME),
  SERVER(ICommand.SERVER),
  TMPDIR(ICommand.TMPDIR),
  STARTTIME(ICommand.STARTTIME),
  ENDTIME(ICommand.ENDTIME),
  FORMAT(ICommand.FORMAT),
  NEWNAME(ICommand.NEWNAME),
  CONFIGLIST(ICommand.CONFIGLIST),
  SEPARATOR(ICommand.SEPARATOR),
  FILTER(ICommand.FILTER),
  SCOPE(ICommand.SCOPE),
  COUNTLIM(ICommand.COUNTLIM),
  TIMELIM(ICommand.TIMELIM),
  RETOBJ(ICommand.RETOBJ),
  DEREF(ICommand.DEREF),
  ATTRS(ICommand.ATTRS),
  TTAHOSTNAME(ICommand.TTAHOSTNAME),
  TTAARRAYMASTER(ICommand.TTAARRAYMASTER),
  CREDSFILE(ICommand.CREDSFILE),
  TRUSTFINGERPRINT(ICommand.TRUSTFINGERPRINT),
  SHA1FP(ICommand.SHA1FP),
  SERVICE(ICommand.SERVICE),
  METHOD(ICommand.METHOD),
  JSERVER_AUTH(ICommand.JSERVER_AUTH),
  SOAPCOMMAND_ARRAY_SERVER(ICommand.SOAPCOMMAND_ARRAY_SERVER),
  CONTACT_ATTEMPTS(ICommand.CONTACT_ATTEMPTS),
  TIME_BETWEEN_ATTEMPTS(ICommand.TIME_BETWEEN_ATTEMPTS),
  MAPPING(ICommand.MAPPING),
  MAPTYPE(ICommand.MAPTYPE),
  OPTYPE(ICommand.OPTYPE);
  
  /**
   * The key is each constant's string value, not the enum name. If two values were equal, the
   * later constant would replace the earlier one.
   */
  private final static Map<String, ICommandEnum> sm_Map =
                new HashMap<String, ICommandEnum>(58);
  private final String m_Name;
  
  static {
    /*
     * Build the map: String key of the enum name to the enum itself.
     */
    for (ICommandEnum iceEnum : ICommandEnum.values()) {
      ICommandEnum.sm_Map.put(iceEnum.m_Name, iceEnum);
      
    }
  }


  private ICommandEnum(String enumValue) {
    this.m_Name = enumValue;
  }
  
  /**
   * Get the ICommandEnum whose name matches the "name"
   * String provided. If there is not a matching ICommandEnum,
   * the "UNDEFINED" ICommandEnum will be returned.
   * 
   * @param name - Name String
   * 
   * @return ICommandEnum
   */
  public static ICommandEnum getEnum(String name) {
    // A null or unknown name gives UNDEFINED, never null.
    ICommandEnum rc = null;

    if (name != null) {
      rc = ICommandEnum.sm_Map.get(name);
    }
    return ((rc == null) ? ICommandEnum.UNDEFINED : rc);
  }
}
