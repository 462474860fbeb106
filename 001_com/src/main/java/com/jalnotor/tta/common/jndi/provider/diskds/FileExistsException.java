/*
 * An IOException subtype with no state of its own, built with or without a message.
 */
package com.jalnotor.tta.common.jndi.provider.diskds;

import java.io.IOException;

public class FileExistsException extends IOException
{
  public FileExistsException ()
  {
    super();
  }

  public FileExistsException (final String s)
  {
    super(s);
  }       
}
