/*
 * Validates the request, then binds it under "clear" in the array messaging context.
 */
package com.jalnotor.tta.admin.common.actions;

import java.util.Vector;

public class MessageClearCommand extends MessageBaseCommand {
  public static final String [] REQUIRED_ATTRS = {"to"};
  public static final String [] OPTIONAL_ATTRS = {"locale"};

  public void execute() throws Exception {
    makeAttributes();

    validateCommandAttributes(attributes, REQUIRED_ATTRS, OPTIONAL_ATTRS) ;
    // Added after validation, which would otherwise reject it as unknown.
    attributes.put("objectclass", "top");
    getArrayContext().bind(CLEAR, null, attributes);
    setResult(new Vector());
  }
}
