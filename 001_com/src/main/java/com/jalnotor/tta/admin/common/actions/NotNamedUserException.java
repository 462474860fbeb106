/*
 * Checked exception with no message or fields; callers tell it apart by type alone.
 */
package com.jalnotor.tta.admin.common.actions;

public class NotNamedUserException extends Exception {
}
