/*
 * IOException subtype signalling that a file already exists.
 */
package com.jalnotor.jndi.provider.file;

import java.io.IOException;

public class FileExistsException extends IOException {
  public FileExistsException() {
    super();
  }

  public FileExistsException(String s) {
    super(s);
  }
}
