/*
 * Works out which proxy would be used for a URL and exposes it as host, port, combined host:port
 * and a type name. The constructor runs parseProxy once. parseProxy calls findViaPluginManager
 * when the javaplugin.nodotversion system property starts with 14, and findViaProxySelector
 * otherwise. Each finder writes proxyType directly and returns a host:port string, which
 * parseProxy then splits. Only a malformed URL escapes as an exception; any other failure leaves
 * the fields at their defaults, which read as no proxy.
 */
package com.jalnotor.tta.client.proxy;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

/**
 * Finds the proxy configured for a URL, either through the Java plug-in's proxy manager
 * or through java.net.ProxySelector, both looked up reflectively.
 */
public class ProxyFinder {
   private static final String DIRECT_TYPE = "DIRECT";
   private static final String HTTP_TYPE = "HTTP";
   private static final String SOCKS_TYPE = "SOCKS";
   private static final String JAVA_PLUGIN_MAJOR = "14";
   private static final String NODOTVERSION_PROPERTY = "javaplugin.nodotversion";
   /**
    * Host part of proxyHostPort, which is everything before its last colon; null when no proxy was
    * found.
    */
   private String proxyHost = null;
   /**
    * Stays 0 when no proxy was found.
    */
   private int proxyPort;
   /**
    * Combined host:port as returned by the chosen finder, or null when none was found or the
    * lookup failed.
    */
   private String proxyHostPort = null;
   /**
    * Overwritten by either finder with a type name such as HTTP or DIRECT; keeps DIRECT when no
    * lookup gets that far.
    */
   private String proxyType = "DIRECT";

   /**
    * Every exception other than MalformedURLException is swallowed, so a lookup that fails part
    * way leaves whatever fields were already set.
    */
   public ProxyFinder(String url) throws MalformedURLException {
      try {
         this.parseProxy(url);
      } catch(MalformedURLException e) {
         throw e;
      } catch(Exception e) {
         ;
      }

   }

   public int getPort() {
      return this.proxyPort;
   }

   public String getHostPort() {
      return this.proxyHostPort;
   }

   public String getHost() {
      return this.proxyHost;
   }

   public String getProxyType() {
      return this.proxyType;
   }

   private void parseProxy(String url) throws MalformedURLException {
      try {
         URL target = new URL(url);
         // openConnection only builds the connection object and does not contact the server. For a
         // URL whose scheme does not yield an HttpURLConnection, the cast throws
         // ClassCastException, which the catch below turns into no proxy.
         HttpURLConnection connection = (HttpURLConnection)target.openConnection();
         connection.disconnect();
         String pluginVersion = System.getProperty("javaplugin.nodotversion");
         if(pluginVersion != null && pluginVersion.startsWith("14")) {
            this.proxyHostPort = this.findViaPluginManager(target);
         } else {
            this.proxyHostPort = this.findViaProxySelector(url);
         }
      } catch(MalformedURLException e) {
         throw e;
      } catch(Exception e) {
         ;
      }

      // Split "host:port" into its parts.
      if(this.proxyHostPort != null) {
         // Splitting at the last colon keeps any earlier colons in the host, so "proxy.local:3128"
         // gives port 3128 and host "proxy.local". A non-numeric port throws NumberFormatException
         // before proxyHost is set, and the constructor swallows it.
         int portStart = this.proxyHostPort.lastIndexOf(":") + 1;
         String port = this.proxyHostPort.substring(portStart);
         this.proxyPort = Integer.parseInt(port);
         this.proxyHost = this.proxyHostPort.substring(0, this.proxyHostPort.lastIndexOf(":"));
      }

   }

   /**
    * Looks up ProxySelector.getDefault and select by reflection and walks the returned list in
    * order, skipping SOCKS entries. Every other entry overwrites proxyType, and each one with an
    * address becomes the result. The loop stops at the first address that accepts a TCP
    * connection. So for a list of an unreachable HTTP a:8080 followed by DIRECT, the result is
    * "a:8080" while proxyType ends as DIRECT.
    */
   private String findViaProxySelector(String url) {
      String result = null;

      try {
         Object selector = null;
         URI uri = new URI(url);
         Class selectorClass = Class.forName("java.net.ProxySelector");
         Method method = selectorClass.getMethod("getDefault", (Class[])null);
         if(method != null) {
            selector = method.invoke(selectorClass, (Object[])null);
         }

         method = selectorClass.getMethod("select", URI.class);
         if(method != null) {
            List proxies = (List)method.invoke(selector, uri);
            if(proxies.size() > 0) {
               Class enumClass = Class.forName("java.lang.Enum");
               Method nameMethod = enumClass.getMethod("name", (Class[])null);
               Class proxyClass = Class.forName("java.net.Proxy");
               Method addressMethod = proxyClass.getMethod("address", (Class[])null);
               Method typeMethod = proxyClass.getMethod("type", (Class[])null);
               if(addressMethod != null && typeMethod != null) {
                  for(int index = 0; index < proxies.size(); ++index) {
                     Object proxy = proxies.get(index);
                     InetSocketAddress address = (InetSocketAddress)addressMethod.invoke(proxy, (Object[])null);
                     Object type = typeMethod.invoke(proxy, (Object[])null);
                     String typeName = (String)nameMethod.invoke(type, (Object[])null);
                     if(!typeName.equals("SOCKS")) {
                        // DIRECT entries carry no address, so they change only the type and not
                        // the result.
                        this.proxyType = (String)nameMethod.invoke(type, (Object[])null);
                        if(address != null) {
                           StringBuffer buffer = new StringBuffer();
                           buffer.append(address.getHostName());
                           buffer.append(":");
                           buffer.append(Integer.toString(address.getPort()));
                           result = buffer.toString();

                           // Use the first proxy that accepts a connection.
                           try {
                              // No connect timeout is set, so an unresponsive proxy blocks this
                              // thread until the connection attempt fails on its own.
                              Socket socket = new Socket(address.getHostName(), address.getPort());
                              socket.close();
                              break;
                           } catch(IOException e) {
                              ;
                           }
                        }
                     }
                  }
               }
            }
         }
      } catch(ClassNotFoundException e) {
         ;
      } catch(NoSuchMethodException e) {
         ;
      } catch(IllegalAccessException e) {
         ;
      } catch(InvocationTargetException e) {
         ;
      } catch(URISyntaxException e) {
         ;
      }

      return result;
   }

   /**
    * Calls the static PluginProxyManager.getProxyInfo(URL) by reflection, then reads getProxy and
    * getPort from the returned object. A missing class or method, or a null info object, yields
    * null. Once the info's methods resolve, proxyType is set to HTTP whether or not a host comes
    * back.
    */
   private String findViaPluginManager(URL url) {
      String result = null;
      String host = null;
      int port = 0;
      Object proxyInfo = null;
      Method getProxyInfo = null;
      Class[] parameterTypes = new Class[]{URL.class};
      Class managerClass = null;
      String managerClassName = "sun.plugin.net.proxy.PluginProxyManager";
      String getProxyInfoName = "getProxyInfo";

      try {
         managerClass = Class.forName(managerClassName);
         getProxyInfo = managerClass.getMethod(getProxyInfoName, parameterTypes);
      } catch(ClassNotFoundException e) {
         ;
      } catch(NoSuchMethodException e) {
         ;
      }

      if(getProxyInfo != null) {
         Object[] arguments = new Object[]{url};

         try {
            proxyInfo = getProxyInfo.invoke(managerClass, arguments);
         } catch(IllegalAccessException e) {
            ;
         } catch(InvocationTargetException e) {
            ;
         }
      }

      if(proxyInfo != null) {
         try {
            Class infoClass = proxyInfo.getClass();
            Method method = infoClass.getMethod("isSocksUsed", (Class[])null);
            Boolean socksUsed = (Boolean)method.invoke(proxyInfo, (Object[])null);
            // The SOCKS flag is read but does not change the outcome.
            if(socksUsed.booleanValue()) {
               ;
            }

            method = infoClass.getMethod("getProxy", (Class[])null);
            Method getPort = infoClass.getMethod("getPort", (Class[])null);
            this.proxyType = "HTTP";
            host = (String)method.invoke(proxyInfo, (Object[])null);
            // A null Integer here throws NullPointerException, which this method does not catch;
            // it reaches the catch in parseProxy.
            port = ((Integer)getPort.invoke(proxyInfo, (Object[])null)).intValue();
         } catch(NoSuchMethodException e) {
            ;
         } catch(IllegalAccessException e) {
            ;
         } catch(InvocationTargetException e) {
            ;
         }
      }

      if(host != null) {
         StringBuffer buffer = new StringBuffer();
         buffer.append(host);
         buffer.append(":");
         buffer.append(Integer.toString(port));
         result = buffer.toString();
      }

      return result;
   }
}
