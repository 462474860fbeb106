/*
 * Exposes the maps of one NIS domain as a naming context. The constructor fixes the domain and
 * server, broadcasting for a server when none is given. c_lookup turns a name into a map name
 * through checkMapExist and returns an NISCtx for that map, passed through DirectoryManager. Both
 * listings share the map names that getMapList fetches once with the MAPLIST RPC and caches in
 * maplist; NISNCList and NISBindingList then walk that cached Vector.
 */
package com.sun.jndi.nis;

import com.sun.jndi.internal.onc.yp.domainname;
import com.sun.jndi.internal.onc.yp.service2;
import com.sun.jndi.internal.onc.yp.ypmaplist;
import com.sun.jndi.internal.onc.yp.ypresp_maplist;
import com.sun.jndi.internal.onc.yp.ypstat;
import com.sun.jndi.toolkit.ctx.Continuation;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.spi.DirectoryManager;

/**
 * The context for enumeration of maps available within NIS
 * Uses the 'maplist' RPC call
 */
final class NISMapList extends NISBaseCtx {

    String domainName = null;
    String hostName = null;
    Vector maplist;

    /**
     * Throws ConfigurationException if the domain is null, or if the host is null and no server
     * answers the broadcast.
     */
    NISMapList(String domain, String host, Hashtable environment)
        throws NamingException {

        super(environment);

        // The caller's table is copied, so later changes the caller makes to it are not seen here.
        if (environment != null) {
            super.environment = (Hashtable)environment.clone();
        } else {
            super.environment = null;
        }
        this.domainName = domain;
        this.hostName = host;
        if (this.domainName == null)
            throw new ConfigurationException(
                "Unspecified NIS domainname");
        if (this.hostName == null) {
            this.hostName =
                NISDomainServerPair.broadcastForServer(this.domainName);
            if (this.hostName == null)
                throw new ConfigurationException(
                    "Unspecified NIS server");
        }
    }

    /*
     * lookup a map
     * return the context for that map
     */
     protected Object c_lookup(Name name, Continuation cont)
        throws NamingException {

        // An empty name stands for this context itself, so no map is checked.
        if (name.isEmpty()) return this;
        String mapName =  checkMapExist(name.toString());
        if (mapName != null) {
            cont.setSuccess();
            NISCtx nisCtx = NISCtxFactory.getNISCtxInstance(domainName,
                hostName, mapName, super.environment);
            try {
                return DirectoryManager.getObjectInstance(nisCtx, name, this,
                    environment, null);
            } catch (NamingException e) { // just pass thru e
                throw cont.fillInException(e);
            } catch (Exception e) {
                NamingException ee = new NamingException(
            "problem generating object using object factory");
                ee.setRootCause(e);
                throw cont.fillInException(ee);
            }
        }
        // Reached only when checkMapExist found no map; the continuation records where resolution
        // stopped.
        cont.setError(this, name);
        NamingException e = new NameNotFoundException();
        throw cont.fillInException(e);
    }

    /**
     * Tries the alias table first, then the exact name, then the name plus ".byname". For example,
     * "passwd" becomes "passwd.byname" from the table with no RPC, and "aliases" checks "aliases"
     * and then "aliases.byname". Each check opens its own connection in NISMap.checkMap.
     */
    private String checkMapExist(String mapName) throws NamingException {


        String result = (String) preDefinedMaps.get(mapName);
        // An alias hit is returned without asking the server, so the map's existence is not
        // confirmed at this step.
        if (result != null) {
            return result;
        }
        if (NISMap.checkMap(domainName, hostName, mapName)) {
            return mapName;
        }
        // The suffix is tried only for names without a dot, so "foo.bar" is checked just as given.
        if (mapName.indexOf('.') < 0) {
            result = mapName + ".byname";
            if (NISMap.checkMap(domainName, hostName, result)) {
                return result;
            }
        }
        return null;
    }

    /*
     * Loads a class by name.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error, so the enumeration's next() does not have
            // to declare it.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected NamingEnumeration getBindingList(boolean listBindings)
        throws NamingException {
        return new NISBindingList(getMapList(), listBindings);
    }

    /**
     * Synchronized with the cache check, so once the names are cached no further RPC is made. A
     * failure leaves maplist null, and the next call tries again.
     */
    private synchronized Vector getMapList() throws NamingException {
        if (maplist != null)
            return maplist;

        service2 serv = null;
        try {
            serv = new service2(hostName, true);

            serv.YPPROC_NULL();

            domainname dom = new domainname();
            dom.data = domainName;

            ypresp_maplist resp = serv.YPPROC_MAPLIST(dom);

            // Any status other than YP_TRUE is mapped to an exception. If the mapping gives none,
            // the method falls through to return null and caches nothing.
            if (resp.stat.value == ypstat.YP_TRUE) {

                return (maplist = sanitizeMapNames(resp.maps));
            } else {
                NamingException e = NISMap.mapStatusToException(resp.stat.value);
                if (e != null) {
                    throw e;
                }
            }
        } catch (IOException e) {
            // The IOException is kept as the root cause of the NamingException.
            NamingException ne = new NamingException();
            ne.setRootCause(e);
            throw ne;
        } finally {
            // The handle is closed on both success and failure; an error from close is ignored so
            // it cannot hide the result.
            if (serv != null) {
                try {
                    serv.close();
                } catch (IOException e) {}
            }
        }
        return null;
    }

    /*
     * Returns the name of this context
     */
    protected String getMyName() {
        return "system";
    }

    /*
     * Return the list of maps
     */
    protected NamingEnumeration getNameClassList() throws NamingException {
        return new NISNCList(getMapList());
    }

    /*
     * Returns the name of this context
     */
    public String getNameInNamespace() {
        return "system";
    }

    /**
     * Holds the class looked up on the first NISNCList.next() call, shared by every instance
     * afterwards.
     */
    static Class nisCtxClass = null;
    /**
     * Short names mapped to full map names, filled once by the static block below; "printers" and
     * "printers.conf" both lead to the same map.
     */
    private static Hashtable preDefinedMaps = new Hashtable();
    static {
        preDefinedMaps.put("mail", "mail.aliases");
        preDefinedMaps.put("netmasks", "netmasks.byaddr");
        preDefinedMaps.put("bootparams", "bootparams");
        preDefinedMaps.put("ethers", "ethers.byname");
        preDefinedMaps.put("group", "group.byname");
        preDefinedMaps.put("hosts", "hosts.byname");
        preDefinedMaps.put("locale", "locale");
        preDefinedMaps.put("netgroup", "netgroup");
        preDefinedMaps.put("networks", "networks.byname");
        preDefinedMaps.put("passwd", "passwd.byname");
        preDefinedMaps.put("printers", "printers.conf.byname");
        preDefinedMaps.put("printers.conf", "printers.conf.byname");
        preDefinedMaps.put("protocols", "protocols.byname");
        preDefinedMaps.put("rpc", "rpc.bynumber");
        preDefinedMaps.put("services", "services.byname");
        preDefinedMaps.put("timezone", "timezone.byname");
    }

    /**
     * Walks the linked ypmaplist through next and keeps the first occurrence of each name in its
     * original order, so a, b, a gives [a, b]. A null list gives an empty Vector. Because contains
     * scans the Vector, the cost grows with the square of the list length.
     */
    private Vector sanitizeMapNames(ypmaplist list) {
        ypmaplist l;

        Vector answer = new Vector();

        for (l = list; l != null; l = l.next) {
            String mapName = l.map.data;

            // Insure there are no duplicates in the list
            if (answer.contains(mapName) == false) {
                answer.addElement(mapName);
            }
        }
        return answer;
    }

    class NISNCList extends NISEnum {
        Enumeration maps;

        /**
         * Enumerates the Vector that getMapList cached, so every listing reads the same shared
         * object.
         */
        NISNCList(Vector list) {
            maps = list.elements();
        }

        public void close () {
            maps = null;
        }

        public boolean hasMore() throws NamingException {
            return maps.hasMoreElements();
        }

        public Object next() throws NamingException {
            // Every entry reports the NISCtx class name, without checking the map itself.
            String mapName = (String) maps.nextElement();
            return (new NameClassPair(mapName,
                ((nisCtxClass != null) ? nisCtxClass :
                (nisCtxClass = classForName("com.sun.jndi.nis.NISCtx"))).getName()));
        }
    }

    class NISBindingList extends NISNCList {

        boolean callNamingManager;

        NISBindingList(Vector maps, boolean callNamingManager) {
            super(maps);
            this.callNamingManager = callNamingManager;

        }

        public Object next() throws NamingException {
            String mapName = (String)maps.nextElement();
            // A fresh context is built for each map name as the enumeration reaches it. It goes
            // through DirectoryManager, under a one-component name, only when callNamingManager is
            // set.
            Object obj = NISCtxFactory.getNISCtxInstance(domainName, hostName,
                mapName, environment);
            if (callNamingManager) {
                try {
                    Name nm = new CompositeName();
                    nm.add(mapName);
                    obj = DirectoryManager.getObjectInstance(obj, nm,
                        NISMapList.this, environment, null);
                } catch (NamingException e) { // just pass thru e
                    throw e;
                } catch (Exception e) {
                    NamingException ee = new NamingException(
                "problem generating object using object factory");
                    ee.setRootCause(e);
                    throw ee;
                }
            }
            return new Binding(mapName, obj);
        }
    }
}
