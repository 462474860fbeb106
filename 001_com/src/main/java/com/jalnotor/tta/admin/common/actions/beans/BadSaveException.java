/*
 * Signals a failed bean save, recording the save target as bean name, the cause, and the
 * beanedit_err_nosave message tag.
 */
package com.jalnotor.tta.admin.common.actions.beans;

public class BadSaveException extends BeanModificationException
{
  private static final String i18n_NOSAVE = "beanedit_err_nosave";

  public BadSaveException( String inSaveTarget, Throwable inTargetException )
	{
		super( "Could not save bean: " + inSaveTarget );

		targetException = inTargetException;
		beanName = inSaveTarget;

		i18nTag = i18n_NOSAVE;
	}
}
