/*
 * Indexes configuration objects from a directory search by name and tracks the highest serial
 * seen, per authority and globally. The constructor collects authorities as lowercase strings and
 * seeds the serials. incrementSerial later raises them and stamps the matching objects' associated
 * files with the new value as their last-modified time, while serial reads them back.
 * containsSameFiles compares two snapshots by object name, and toString dumps sources with serials
 * and then every object.
 */
package com.jalnotor.tta.common.jndi.provider.config;

import com.jalnotor.tta.common.connection.josi.JosiObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

class Config implements JosiObject {
    private static final long serialVersionUID = 3896039505656356827L;
    static final long ACCURACY = 1000L;
    /**
     * Maps each authority as given to its lowercase form; it is static, so a given spelling is
     * lowercased once and later snapshots reuse the same string.
     */
    private static final Map<String, String> sm_Masters = new HashMap<>();
    Hashtable objects;
    Vector sources;
    /**
     * Each value is a one-element array so the maximum can be raised in place without putting it
     * back.
     */
    Hashtable<String, long[]> serials;

    Config(String realm, Enumeration searchresults) throws NamingException {
        this.objects = new Hashtable();
        this.sources = new Vector();
        this.serials = new Hashtable<>();
        // serials are tracked both globally ("") and per authority
        String[] keys = { "", null };
        while (searchresults.hasMoreElements()) {
            ConfigObject obj = new ConfigObject((SearchResult) searchresults.nextElement());
            this.objects.put(obj.name, obj);
            String key = obj.getAuthority(realm);
            keys[1] = sm_Masters.get(key);
            if (keys[1] == null) {
                sm_Masters.put(key, keys[1] = key.toLowerCase());
            }
            if (!this.sources.contains(keys[1])) {
                this.sources.addElement(keys[1]);
            }
            long ser = obj.getSerial();
            // Example: objects with serial 5 under authority A and 9 under B leave "" at 9, "a" at
            // 5 and "b" at 9.
            for (int i = 0; i < keys.length; ++i) {
                long[] sers = this.serials.get(keys[i]);
                if (sers == null) {
                    sers = new long[1];
                    this.serials.put(keys[i], sers);
                }
                sers[0] = Math.max(sers[0], ser);
            }
        }
    }

    Enumeration elements() {
        return this.objects.elements();
    }

    int size() {
        return this.objects.size();
    }

    Enumeration getAuthorities() {
        return this.sources.elements();
    }

    /**
     * Filters by ConfigObject.isAuthority; the result is a new list, empty when no object matches.
     */
    List<ConfigObject> getAuthorititiveObjects(String authority, String realm) {
        ArrayList<ConfigObject> result = new ArrayList<ConfigObject>();
        Enumeration it = this.elements();
        while (it.hasMoreElements()) {
            ConfigObject obj = (ConfigObject) it.nextElement();
            if (!obj.isAuthority(authority, realm))
                continue;
            result.add(obj);
        }
        return result;
    }

    synchronized long incrementSerial(String authority, String realm, long inc) throws IOException {
        long[] sers;
        long result;
        authority = authority.toLowerCase();
        // The timestamp from InitialGlobalConfigContext.getUniqueTimeStamp, not the raw inc, is
        // what the serials are raised to.
        inc = InitialGlobalConfigContext.getUniqueTimeStamp(inc);
        // An empty authority updates only the global serial; a non-empty one missing from serials
        // gets no entry of its own.
        if (authority.length() > 0) {
            sers = this.serials.get(authority);
            if (sers != null) {
                sers[0] = Math.max(sers[0], inc);
            }
        }
        sers = this.serials.get("");
        if (sers != null) {
            sers[0] = Math.max(sers[0], inc);
        }
        // An unknown authority falls back to the global serial, or to inc when no object gave one.
        result = this.serials.containsKey(authority) ? this.serials.get(authority)[0] : (sers != null ? sers[0] : inc);
        Enumeration it = this.elements();
        while (it.hasMoreElements()) {
            ConfigObject obj = (ConfigObject) it.nextElement();
            // An empty authority stamps every object's file; otherwise only objects that
            // isAuthority matches for the realm are stamped.
            if (!(authority.equals("") || obj.isAuthority(authority, realm)))
                continue;
            obj.assoc.getAssociatedFile().setLastModified(result);
        }
        return result;
    }

    synchronized long serial(String authority) throws IOException {
        long[] sers = this.serials.get(authority.toLowerCase());
        // Lowercasing matches the keys built by the constructor; an unknown authority reads as 0.
        return sers == null ? 0L : sers[0];
    }

    /**
     * Returns true only when both hold the same number of objects and every name in conf is
     * present here, leaving the three lists untouched. Otherwise add gets conf's objects absent
     * here, same gets conf's objects whose names are present, and remove gets this snapshot's
     * objects absent from conf. Only names are compared.
     */
    boolean containsSameFiles(Config conf, List<ConfigObject> add, List<ConfigObject> remove, List<ConfigObject> same) {
        boolean result = false;
        if (conf.size() == this.size()) {
            Enumeration it = conf.elements();
            result = true;
            while (it.hasMoreElements()) {
                ConfigObject obj = (ConfigObject) it.nextElement();
                if (this.objects.containsKey(obj.name))
                    continue;
                result = false;
                break;
            }
        }
        if (!result) {
            Enumeration it = conf.elements();
            while (it.hasMoreElements()) {
                ConfigObject obj = (ConfigObject) it.nextElement();
                if (!this.objects.containsKey(obj.name)) {
                    add.add(obj);
                    continue;
                }
                same.add(obj);
            }
            it = this.elements();
            while (it.hasMoreElements()) {
                ConfigObject obj = (ConfigObject) it.nextElement();
                if (conf.objects.containsKey(obj.name))
                    continue;
                remove.add(obj);
            }
        }
        return result;
    }

    @Override
    public synchronized String toString() {
        StringWriter writer = new StringWriter();
        PrintWriter out = new PrintWriter(writer, false);
        out.println("Global Config");
        out.println("-------------");
        out.println();
        out.println("Sources");
        out.println("-------");
        out.println();
        try {
            Enumeration it = this.getAuthorities();
            while (it.hasMoreElements()) {
                String kvt = (String) it.nextElement();
                out.print(kvt);
                out.print("=");
                out.println(this.serial(kvt));
            }
        } catch (Exception e) {
            e.printStackTrace(out);
        }
        out.println();
        out.println("Objects");
        out.println("-------");
        out.println();
        Enumeration it = this.elements();
        while (it.hasMoreElements()) {
            out.println(it.nextElement());
        }
        out.flush();
        return writer.toString();
    }
}
