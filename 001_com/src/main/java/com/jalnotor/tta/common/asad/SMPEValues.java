/*
 * Defines groups of int codes for message types, commands, errors, parameter types, parameter
 * access, tiers, session handlers and script flags, and gives each group a pair of static
 * converters. stringOfX maps a code to the spelling of its constant, and falls back to "Unknown X
 * (n)" for any other int. getXFromString maps an exact name back to its code, and throws
 * ArrayIndexOutOfBoundsException carrying the name when nothing matches. A name produced by
 * stringOfX for a listed code parses back to the same code; the fallback text never does. No state
 * is kept: every member is a static constant or a function of its argument alone.
 */
package com.jalnotor.tta.common.asad;

public class SMPEValues {

  /**
   * Message type codes run from 0 to 2. TypeLast (3) sits one past the last real code and has no
   * name in the converters below, so stringOfType(3) yields "Unknown Type (3)".
   */
  public static final int TypeRequest=0, TypeResponse=1, TypeEvent=2, TypeLast=3;
  /**
   * Maps a type code to its constant's name. Any other int, negative ones included, falls through
   * to the default text that embeds the number, so this never throws.
   */
  public static final String stringOfType(int value) {
      switch (value) {
      case 0 : return "TypeRequest";
      case 1 : return "TypeResponse";
      case 2 : return "TypeEvent";
      default : return "Unknown Type"+" ("+value+")";
      }
  }
  /**
   * Inverse of stringOfType, matched by exact, case-sensitive String.equals. A null argument
   * throws NullPointerException from the first equals call. An unmatched name throws
   * ArrayIndexOutOfBoundsException whose message is the name itself.
   */
  public static final int getTypeFromString(String value) throws ArrayIndexOutOfBoundsException {
      if (value.equals("TypeRequest")) return 0;
      if (value.equals("TypeResponse")) return 1;
      if (value.equals("TypeEvent")) return 2;
      throw new ArrayIndexOutOfBoundsException(value);
  }


  /**
   * Command codes are contiguous from 0 to 14, with CommandLast (15) one past the end. Whenever a
   * command is added here, the switch in stringOfCommand and the if-chain in getCommandFromString
   * must each gain a line; otherwise the new code prints as unknown and cannot be parsed.
   */
  public static final int CmdInit=0, CmdCreate=1, CmdRunCommand=2, CmdSuspend=3, CmdDelete=4, CmdParameterChange=5, CmdParameterGet=6, CmdConnect=7, CmdInfo=8, CmdExit=9, CmdExecute=10, CmdScriptInfo=11, CmdRecover=12, CmdAuthRequest=13, CmdSetBuffer=14, CommandLast=15;
  public static final String stringOfCommand(int value) {
      switch (value) {
      case 0 : return "CmdInit";
      case 1 : return "CmdCreate";
      case 2 : return "CmdRunCommand";
      case 3 : return "CmdSuspend";
      case 4 : return "CmdDelete";
      case 5 : return "CmdParameterChange";
      case 6 : return "CmdParameterGet";
      case 7 : return "CmdConnect";
      case 8 : return "CmdInfo";
      case 9 : return "CmdExit";
      case 10 : return "CmdExecute";
      case 11 : return "CmdScriptInfo";
      case 12 : return "CmdRecover";
      case 13 : return "CmdAuthRequest";
      case 14 : return "CmdSetBuffer";
      default : return "Unknown Command"+" ("+value+")";
      }
  }
  /**
   * Compares the names one by one in code order, so an unknown name costs fifteen comparisons
   * before the throw. The text "Unknown Command (n)" from stringOfCommand is not accepted here.
   */
  public static final int getCommandFromString(String value) throws ArrayIndexOutOfBoundsException {
      if (value.equals("CmdInit")) return 0;
      if (value.equals("CmdCreate")) return 1;
      if (value.equals("CmdRunCommand")) return 2;
      if (value.equals("CmdSuspend")) return 3;
      if (value.equals("CmdDelete")) return 4;
      if (value.equals("CmdParameterChange")) return 5;
      if (value.equals("CmdParameterGet")) return 6;
      if (value.equals("CmdConnect")) return 7;
      if (value.equals("CmdInfo")) return 8;
      if (value.equals("CmdExit")) return 9;
      if (value.equals("CmdExecute")) return 10;
      if (value.equals("CmdScriptInfo")) return 11;
      if (value.equals("CmdRecover")) return 12;
      if (value.equals("CmdAuthRequest")) return 13;
      if (value.equals("CmdSetBuffer")) return 14;
      throw new ArrayIndexOutOfBoundsException(value);
  }


  /**
   * Error codes are not contiguous: they run 0 to 11, then 21 to 40, and ErrorLast is 41. Nothing
   * is defined for 12 through 20, so stringOfError(15) returns "Unknown Error (15)" and no name
   * parses to those values.
   */
  public static final int ErrOK=0, ErrTTAServerOutOfMemory=1, ErrNoLicense=2, ErrScriptError=3, ErrLoginFailed=4, ErrLoginIncorrect=5, ErrPasswordAged=6, ErrExecuteFailed=7, ErrIoError=8, ErrEof=9, ErrTimeout=10, ErrNoSecureConnection=11, ErrSessionDoesNotExist=21, ErrSessionSuspended=22, ErrSessionNotSuspended=23, ErrSessionRunning=24, ErrThirdTierFailure=25, ErrLoginHostDoesNotExist=26, ErrLoginTransportNotAvailable=27, ErrLoginPasswordNotAvailable=28, ErrRequestNotSupported=29, ErrRequestNotImplemented=30, ErrUnknown=31, ErrInternalError=32, ErrLoginScriptNotAvailable=33, ErrBadLoginPasswordPair=34, ErrProtocolEngineDied=35, ErrSessionManagerTimeout=36, ErrCannotDoBackgroundCommands=37, ErrRequiresThirdTierConnection=38, ErrNoDisplayPortAvailableForUser=39, ErrNoHostSpecified=40, ErrorLast=41;
  /**
   * Maps an error code to its constant name for display. Unlisted codes, including the gap and
   * ErrorLast, get the fallback text rather than an exception.
   */
  public static final String stringOfError(int value) {
      switch (value) {
      case 0 : return "ErrOK";
      case 1 : return "ErrTTAServerOutOfMemory";
      case 2 : return "ErrNoLicense";
      case 3 : return "ErrScriptError";
      case 4 : return "ErrLoginFailed";
      case 5 : return "ErrLoginIncorrect";
      case 6 : return "ErrPasswordAged";
      case 7 : return "ErrExecuteFailed";
      case 8 : return "ErrIoError";
      case 9 : return "ErrEof";
      case 10 : return "ErrTimeout";
      case 11 : return "ErrNoSecureConnection";
      case 21 : return "ErrSessionDoesNotExist";
      case 22 : return "ErrSessionSuspended";
      case 23 : return "ErrSessionNotSuspended";
      case 24 : return "ErrSessionRunning";
      case 25 : return "ErrThirdTierFailure";
      case 26 : return "ErrLoginHostDoesNotExist";
      case 27 : return "ErrLoginTransportNotAvailable";
      case 28 : return "ErrLoginPasswordNotAvailable";
      case 29 : return "ErrRequestNotSupported";
      case 30 : return "ErrRequestNotImplemented";
      case 31 : return "ErrUnknown";
      case 32 : return "ErrInternalError";
      case 33 : return "ErrLoginScriptNotAvailable";
      case 34 : return "ErrBadLoginPasswordPair";
      case 35 : return "ErrProtocolEngineDied";
      case 36 : return "ErrSessionManagerTimeout";
      case 37 : return "ErrCannotDoBackgroundCommands";
      case 38 : return "ErrRequiresThirdTierConnection";
      case 39 : return "ErrNoDisplayPortAvailableForUser";
      case 40 : return "ErrNoHostSpecified";
      default : return "Unknown Error"+" ("+value+")";
      }
  }
  /**
   * Accepts only the exact names that stringOfError produces for listed codes. Everything else
   * throws ArrayIndexOutOfBoundsException carrying the given name.
   */
  public static final int getErrorFromString(String value) throws ArrayIndexOutOfBoundsException {
      if (value.equals("ErrOK")) return 0;
      if (value.equals("ErrTTAServerOutOfMemory")) return 1;
      if (value.equals("ErrNoLicense")) return 2;
      if (value.equals("ErrScriptError")) return 3;
      if (value.equals("ErrLoginFailed")) return 4;
      if (value.equals("ErrLoginIncorrect")) return 5;
      if (value.equals("ErrPasswordAged")) return 6;
      if (value.equals("ErrExecuteFailed")) return 7;
      if (value.equals("ErrIoError")) return 8;
      if (value.equals("ErrEof")) return 9;
      if (value.equals("ErrTimeout")) return 10;
      if (value.equals("ErrNoSecureConnection")) return 11;
      if (value.equals("ErrSessionDoesNotExist")) return 21;
      if (value.equals("ErrSessionSuspended")) return 22;
      if (value.equals("ErrSessionNotSuspended")) return 23;
      if (value.equals("ErrSessionRunning")) return 24;
      if (value.equals("ErrThirdTierFailure")) return 25;
      if (value.equals("ErrLoginHostDoesNotExist")) return 26;
      if (value.equals("ErrLoginTransportNotAvailable")) return 27;
      if (value.equals("ErrLoginPasswordNotAvailable")) return 28;
      if (value.equals("ErrRequestNotSupported")) return 29;
      if (value.equals("ErrRequestNotImplemented")) return 30;
      if (value.equals("ErrUnknown")) return 31;
      if (value.equals("ErrInternalError")) return 32;
      if (value.equals("ErrLoginScriptNotAvailable")) return 33;
      if (value.equals("ErrBadLoginPasswordPair")) return 34;
      if (value.equals("ErrProtocolEngineDied")) return 35;
      if (value.equals("ErrSessionManagerTimeout")) return 36;
      if (value.equals("ErrCannotDoBackgroundCommands")) return 37;
      if (value.equals("ErrRequiresThirdTierConnection")) return 38;
      if (value.equals("ErrNoDisplayPortAvailableForUser")) return 39;
      if (value.equals("ErrNoHostSpecified")) return 40;
      throw new ArrayIndexOutOfBoundsException(value);
  }


  /**
   * Parameter value kinds run from 0 to 3. ParameterTypeLast (4) is the end marker and has no name
   * of its own in the converters.
   */
  public static final int ParameterTypeInt=0, ParameterTypeBool=1, ParameterTypeUnicode=2, ParameterTypeUnicodeList=3, ParameterTypeLast=4;
  public static final String stringOfParameterType(int value) {
      switch (value) {
      case 0 : return "ParameterTypeInt";
      case 1 : return "ParameterTypeBool";
      case 2 : return "ParameterTypeUnicode";
      case 3 : return "ParameterTypeUnicodeList";
      default : return "Unknown ParameterType"+" ("+value+")";
      }
  }
  /**
   * Uses the same exact-match rule as the other getters, so "parametertypeint" in lower case does
   * not match and throws.
   */
  public static final int getParameterTypeFromString(String value) throws ArrayIndexOutOfBoundsException {
      if (value.equals("ParameterTypeInt")) return 0;
      if (value.equals("ParameterTypeBool")) return 1;
      if (value.equals("ParameterTypeUnicode")) return 2;
      if (value.equals("ParameterTypeUnicodeList")) return 3;
      throw new ArrayIndexOutOfBoundsException(value);
  }


  /**
   * Parameter access codes run from 0 to 2, with ParameterAccessLast (3) as the end marker. Both
   * converters handle only the three real codes.
   */
  public static final int ParameterAccessCreate=0, ParameterAccessChange=1, ParameterAccessGet=2, ParameterAccessLast=3;
  public static final String stringOfParameterAccess(int value) {
      switch (value) {
      case 0 : return "ParameterAccessCreate";
      case 1 : return "ParameterAccessChange";
      case 2 : return "ParameterAccessGet";
      default : return "Unknown ParameterAccess"+" ("+value+")";
      }
  }
  public static final int getParameterAccessFromString(String value) throws ArrayIndexOutOfBoundsException {
      if (value.equals("ParameterAccessCreate")) return 0;
      if (value.equals("ParameterAccessChange")) return 1;
      if (value.equals("ParameterAccessGet")) return 2;
      throw new ArrayIndexOutOfBoundsException(value);
  }


  /**
   * Unlike the other groups, tiers start at 1, so 0 is not a tier: stringOfTier(0) returns
   * "Unknown Tier (0)". TierLast is 4.
   */
  public static final int TierOne=1, TierTwo=2, TierThree=3, TierLast=4;
  public static final String stringOfTier(int value) {
      switch (value) {
      case 1 : return "TierOne";
      case 2 : return "TierTwo";
      case 3 : return "TierThree";
      default : return "Unknown Tier"+" ("+value+")";
      }
  }
  /**
   * Returns 1 to 3 for a known name and never 0.
   */
  public static final int getTierFromString(String value) throws ArrayIndexOutOfBoundsException {
      if (value.equals("TierOne")) return 1;
      if (value.equals("TierTwo")) return 2;
      if (value.equals("TierThree")) return 3;
      throw new ArrayIndexOutOfBoundsException(value);
  }


  /**
   * Session handler codes run from 0 to 4. The end marker is named SessionHandlerLast (5) rather
   * than using the Handler prefix, and the converters use the SessionHandler wording.
   */
  public static final int HandlerSessionManager=0, HandlerProtocolEngine=1, HandlerExecutionEngine=2, HandlerDisplayEngine=3, HandlerExpectScript=4, SessionHandlerLast=5;
  public static final String stringOfSessionHandler(int value) {
      switch (value) {
      case 0 : return "HandlerSessionManager";
      case 1 : return "HandlerProtocolEngine";
      case 2 : return "HandlerExecutionEngine";
      case 3 : return "HandlerDisplayEngine";
      case 4 : return "HandlerExpectScript";
      default : return "Unknown SessionHandler"+" ("+value+")";
      }
  }
  public static final int getSessionHandlerFromString(String value) throws ArrayIndexOutOfBoundsException {
      if (value.equals("HandlerSessionManager")) return 0;
      if (value.equals("HandlerProtocolEngine")) return 1;
      if (value.equals("HandlerExecutionEngine")) return 2;
      if (value.equals("HandlerDisplayEngine")) return 3;
      if (value.equals("HandlerExpectScript")) return 4;
      throw new ArrayIndexOutOfBoundsException(value);
  }


  /**
   * Apart from ScriptFlagsDefault, which is 0, script flags are single bits (1, 2, 4 up to 2048),
   * so several can be combined with bitwise OR. ScriptFlagsLast is 2049, which is 2048 plus 1
   * rather than a further bit.
   */
  public static final int ScriptFlagsDefault=0, ScriptFlagsNoBackground=1, ScriptFlagsNoDisconnect=2, ScriptFlagsPortOverride=4, ScriptFlagsConnectionOverride=8, ScriptFlagsThirdTierLoginOverride=16, ScriptFlagsThirdTierPasswordOverride=32, ScriptFlagsMiddleTierUserOverride=64, ScriptFlagsTerminalTypeOverride=128, ScriptFlagsThirdTierHostOverride=256, ScriptFlagsThirdTierShellCommandOverride=512, ScriptFlagsNoSocket=1024, ScriptFlagsParameterChange=2048, ScriptFlagsLast=2049;
  /**
   * Names only one flag value at a time. A combination such as ScriptFlagsNoBackground |
   * ScriptFlagsNoDisconnect = 3 is not a case here and returns "Unknown ScriptFlags (3)", so
   * combined flags have to be split into bits before naming.
   */
  public static final String stringOfScriptFlags(int value) {
      switch (value) {
      case 0 : return "ScriptFlagsDefault";
      case 1 : return "ScriptFlagsNoBackground";
      case 2 : return "ScriptFlagsNoDisconnect";
      case 4 : return "ScriptFlagsPortOverride";
      case 8 : return "ScriptFlagsConnectionOverride";
      case 16 : return "ScriptFlagsThirdTierLoginOverride";
      case 32 : return "ScriptFlagsThirdTierPasswordOverride";
      case 64 : return "ScriptFlagsMiddleTierUserOverride";
      case 128 : return "ScriptFlagsTerminalTypeOverride";
      case 256 : return "ScriptFlagsThirdTierHostOverride";
      case 512 : return "ScriptFlagsThirdTierShellCommandOverride";
      case 1024 : return "ScriptFlagsNoSocket";
      case 2048 : return "ScriptFlagsParameterChange";
      default : return "Unknown ScriptFlags"+" ("+value+")";
      }
  }
  /**
   * Parses a single flag name to its bit value and cannot parse a combined list of names. It
   * returns 0 only for "ScriptFlagsDefault".
   */
  public static final int getScriptFlagsFromString(String value) throws ArrayIndexOutOfBoundsException {
      if (value.equals("ScriptFlagsDefault")) return 0;
      if (value.equals("ScriptFlagsNoBackground")) return 1;
      if (value.equals("ScriptFlagsNoDisconnect")) return 2;
      if (value.equals("ScriptFlagsPortOverride")) return 4;
      if (value.equals("ScriptFlagsConnectionOverride")) return 8;
      if (value.equals("ScriptFlagsThirdTierLoginOverride")) return 16;
      if (value.equals("ScriptFlagsThirdTierPasswordOverride")) return 32;
      if (value.equals("ScriptFlagsMiddleTierUserOverride")) return 64;
      if (value.equals("ScriptFlagsTerminalTypeOverride")) return 128;
      if (value.equals("ScriptFlagsThirdTierHostOverride")) return 256;
      if (value.equals("ScriptFlagsThirdTierShellCommandOverride")) return 512;
      if (value.equals("ScriptFlagsNoSocket")) return 1024;
      if (value.equals("ScriptFlagsParameterChange")) return 2048;
      throw new ArrayIndexOutOfBoundsException(value);
  }


}
