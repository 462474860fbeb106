/*
 * Parses one probe line of the form COMMAND key=value,key=value into cmd and vars by recursive
 * descent. cmdValid then checks that the command is accepted and carries the keys it needs.
 * parseInput must run before cmdValid, and a failure in either leaves a readable reason in
 * failReason. The scan position only moves forward, so each line needs its own instance, as
 * LoadProtocol creates.
 */
package com.jalnotor.tta.server.loadbalancing.protocol;

import java.util.Hashtable;

public class ProtocolElement {

  public static final String CMD_CONFIG = "CONFIG";
  public static final String CMD_NEWLOG = "NEWLOG";
  public static final String CMD_CONNECT = "CONNECT";
  public static final String CMD_STAT = "STAT";
  public static final String CMD_EXIT = "EXIT";
  public static final String CMD_OK = "OK";

  public static final String KEY_CPU = "cpu";
  public static final String KEY_VERS = "version";
  public static final String KEY_POWER = "power";
  public static final String KEY_MSG = "message";
  public static final String KEY_STATUS = "status";
  public static final String KEY_THRESHOLD = "threshold";

  public static final char ATTR_END = '\n';
  public static final char ATTR_START = ' ';
  public static final char ATTR_SEP = ',';
  public static final char QUOTE_OPEN = '"';
  public static final char QUOTE_CLOSE = '"';
  public static final char ELEM_TERMINATOR = '\n';

  /**
   * Marks "no output" or "no value" and is always compared with equals.
   */
  public static final String SAY_NOTHING = "";

  public String cmd;
  /**
   * Maps each key to its raw value string. A repeated key keeps its last value, and a quoted value
   * keeps its quote characters.
   */
  public Hashtable vars = new Hashtable();
  private String inStr;
  private int index, end;
  public String failReason;
  private String tmpkey, tmpvalue;

  /**
   * Requires version for CONNECT, cpu or power for STAT, and exactly the two keys status and
   * message for EXIT; any other command fails. Extra keys are allowed for CONNECT and STAT but
   * make an EXIT fail. It expects cmd to have been set by parseInput.
   */
  public boolean cmdValid() {
    boolean valid = false;
    failReason = null;
    if (cmd.equals(CMD_CONNECT)) {
      valid = vars.size() > 0 && vars.containsKey(KEY_VERS);
      if (!valid) {
        failReason = "version not specified";
      }
    } else if (cmd.equals(CMD_STAT)) {
      valid = vars.size() > 0 &&
          (vars.containsKey(KEY_CPU) || vars.containsKey(KEY_POWER));
      if (!valid) {
        failReason = "cpu or power data is missing";
      }
    } else if (cmd.equals(CMD_EXIT)) {
      valid = vars.size() == 2 && vars.containsKey(KEY_MSG) &&
          vars.containsKey(KEY_STATUS);
      if (!valid) {
        failReason = "EXIT takes 2 parameters status and message";
      }
    } else {
      failReason = "unrecognised input command " + cmd;
    }
    return valid;
  }

  /**
   * Reads the command word, then reads parameters only if characters remain. A bare "STAT" parses
   * with empty vars and then fails cmdValid, and an empty string fails in command.
   */
  public boolean parseInput(String input) {
    boolean success = true;
    failReason = null;
    if (input != null) {
      end = input.length();
      inStr = input;
      success = command();
      if (success && index < end) {
        success = parameters();
      }
    } else {
      failReason = "expected input but received null (load-probe has died?)";
      success = false;
    }
    return success;
  }

  private boolean parameters() {
    // Exactly one space must follow the command. "STAT  cpu=1" fails in attribute at the second
    // space, and "STAT " fails here because nothing follows the space.
    boolean parmSyntax = inStr.charAt(index) == ATTR_START;
    if (!parmSyntax) {
      failReason = "command parameters started incorrectly";
    }
    if (parmSyntax) {
      ++index;
      parmSyntax = index < end && parmList();
      if (!parmSyntax && failReason == null) {
        failReason = "syntax error in parameters";
      }
    }
    return parmSyntax;
  }

  private boolean parmList() {
    // A newline or end of line right after the space gives an empty parameter list, which
    // succeeds.
    return endOfParameters() || setting();
  }

  /**
   * Parses key=value, stores it and continues through delimNext, which calls back here after each
   * comma, so the call depth grows by two per setting.
   */
  private boolean setting() {
    boolean success = true;
    if (attribute()) {
      if (inStr.charAt(index) == '=') {
        ++index;
        success = value();
        if (success) {
          vars.put(tmpkey, tmpvalue);
          success = delimNext();
        }
      } else {
        success = false;
        failReason = "missed assignment operator in setting " + tmpkey;
      }
    } else {
      success = false;
    }
    return success;
  }

  /**
   * Scans letters and digits up to '=' or a newline, and at least one character must follow the
   * key. "cpu" at end of line fails here, while "cpu" plus a newline passes and then fails in
   * setting for lacking '='. An empty key, as in "=5", is accepted.
   */
  private boolean attribute() {
    boolean attribSyntax = true;
    int strt = index;
    while (index < end && attribSyntax) {
      Character c = inStr.charAt(index);
      if (c.charValue() == '=' || c.charValue() == ATTR_END) {
        break;
      }
      attribSyntax = Character.isLetterOrDigit(c.charValue());
      ++index;
    }
    if (attribSyntax) {
      attribSyntax = index < end;
      if (attribSyntax) {
        tmpkey = inStr.substring(strt, index);
      } else {
        failReason = "parameter list improperly terminated by an attribute name";
      }
    } else {
      failReason = "syntax error in attribute name";
    }
    return attribSyntax;
  }

  /**
   * An unquoted value runs to the next comma, newline or end and may be empty. A quoted value runs
   * to the closing quote, may contain commas and keeps both quotes, so message="a,b" stores the
   * value with its quotes under message.
   */
  private boolean value() {
    boolean valueSyntax = true;
    int strt = index;
    boolean quoted = false, closeQuoted = false;
    if (index < end && inStr.charAt(index) == QUOTE_OPEN) {
      quoted = true;
      ++index;
    }
    while (index < end && valueSyntax) {
      char c = inStr.charAt(index);
      if (quoted) {
        if (c == QUOTE_CLOSE) {
          closeQuoted = true;
          ++index;
          break;
        }
      } else {
        if (c == ATTR_SEP || c == ATTR_END) {
          break;
        }
      }
      ++index;
    }
    if (valueSyntax) {
      if (quoted && !closeQuoted) {
        valueSyntax = false;
        failReason = "no close quote found for quoted value";
      }
    } else {
      failReason = "syntax error in value setting " + tmpkey;
    }
    if (valueSyntax) {
      tmpvalue = inStr.substring(strt, index);
    }
    return valueSyntax;
  }

  /**
   * A newline or end of line finishes the list; a newline is consumed and any text after it is
   * ignored. A comma starts the next setting, and any other character fails, such as a letter
   * straight after a closing quote.
   */
  private boolean delimNext() {
    boolean moreParms = true;
    if (endOfParameters()) {
      ++index;
    } else if (inStr.charAt(index) == ',') {
      ++index;
      moreParms = setting();
    } else {
      failReason = "attribute " + tmpkey + " improperly delimeted";
      moreParms = false;
    }
    return moreParms;
  }

  /**
   * Takes letters up to the first space and upper-cases them, so "stat cpu=5" gives STAT. A digit,
   * '=' or newline in the word fails, so the line must not end with its newline.
   */
  private boolean command() {
    boolean syntax = end > 0;
    while (index < end && syntax) {
      Character c = inStr.charAt(index);
      if (c.charValue() == ATTR_START) {
        break;
      }
      syntax = Character.isLetter(c.charValue());
      ++index;
    }
    if (syntax) {
      cmd = inStr.substring(0, index).toUpperCase();
    } else {
      failReason = "syntax error in command";
    }
    return syntax;
  }

  private boolean endOfParameters() {
    return index == end || inStr.charAt(index) == ATTR_END;
  }
}
