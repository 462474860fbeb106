/*
 * Service exception that processInput throws when the protocol state is not a known one.
 */
package com.jalnotor.tta.server.loadbalancing.protocol;

import com.jalnotor.tta.server.services.ServiceException;

public class LoadProtocolException extends ServiceException {

  public LoadProtocolException(String s) {
    super(s);
  }
}
