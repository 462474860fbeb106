/*
 * Opens josi URLs by returning a new, not yet connected Connection.
 */
package com.jalnotor.tta.common.connection.josi;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    public URLConnection openConnection(URL u) {
      return new Connection(u);
    }
}
