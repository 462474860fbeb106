/*
 * Validates the request and binds it under "send" in the array messaging context, with an empty
 * result.
 */
package com.jalnotor.tta.admin.common.actions;

import java.util.Vector;

public class MessageSendCommand extends MessageBaseCommand {
  public static final String [] REQUIRED_ATTRS = {"to"};
  /**
   * Besides persist and message, any attribute whose ID matches message-.* is allowed.
   */
  public static final String [] OPTIONAL_ATTRS = {PERSIST, MESSAGE, REGEX_PREFIX + MESSAGE + "-.*"};

  public void execute() throws Exception {
    makeAttributes();
    validateCommandAttributes(attributes, REQUIRED_ATTRS, OPTIONAL_ATTRS) ;
    attributes.put("objectclass", "top");
    getArrayContext().bind(SEND, null, attributes);
    setResult(new Vector());
  }
}
