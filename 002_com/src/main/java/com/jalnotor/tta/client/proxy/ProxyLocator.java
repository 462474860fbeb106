package com.jalnotor.tta.client.proxy;

import java.net.MalformedURLException;

/**
 * The proxy a URL is reached through, under the names the helper asks for: server, port,
 * server:port and type ("DIRECT", "HTTP").
 */
public class ProxyLocator extends ProxyFinder {

   public ProxyLocator(String url) throws MalformedURLException {
      super(url);
   }

   /** @return the proxy host, or null for a direct connection. */
   public String getProxyServer() {
      return getHost();
   }

   public int getProxyPort() {
      return getPort();
   }

   /** @return "host:port" of the proxy, or null for a direct connection. */
   public String getProxyAddress() {
      return getHostPort();
   }
}
