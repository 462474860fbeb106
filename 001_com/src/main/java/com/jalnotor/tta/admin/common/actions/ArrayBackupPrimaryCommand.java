/*
 * Shared constants for the backup primary commands: argument keywords, a result word, list names,
 * and attribute and object class values.
 */
package com.jalnotor.tta.admin.common.actions;

public abstract class ArrayBackupPrimaryCommand extends ArrayBaseCommand {

  protected static final String INVALID_POSITION = "invalidposition";
  protected static final String LIST_FIRST = "primary-0";
  protected static final String LIST_LAST = "lowest-primary";
  protected static final String ARG_ALL = "all";
  protected static final String ARG_FIRST = "first";
  protected static final String ARG_LAST = "last";
  protected static final String POSITION_ATT = "position";
  protected static final String GENERIC_OBJECTCLASS = "generic";
}
