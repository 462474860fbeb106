/*
 * Reads configuration entries from a directory service and merges their attributes into a caller's
 * Attributes. Each public getter searches one level under the global config root and then under
 * the application's remote config root, so an application entry's attribute replaces a global one
 * with the same ID. Object-class data is merged with ID prefixes stripped. PE config data also
 * renames name attributes and, when an execpeconfig value is set, runs a second search for the
 * exec entry and merges that too.
 */
package com.jalnotor.tta.server.launch;

import com.jalnotor.jndi.search.Filter;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import javax.naming.ConfigurationException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ConfigCache {
    
    private static final String SEPARATOR = "-";
    private static final String NAME = "name";
    private static final String EXECPE_CONFIG = "execpeconfig";
    private static final String CONFIG_NAME = "lorranix-config-name";
    private static final String SERVICE_CONFIG = "config";
        
    /**
     * Only the first value of each found attribute is copied into attrs, under its ID with
     * everything up to the last "-" removed.
     */
    public void getObjectClassAttributes(String service, Attributes attrs,
                                         String oc, IServerPolicy policy, 
                                         DirContext defaultDirContext)
        throws NamingException {
        BasicAttributes data = new BasicAttributes();
        getData(service, oc, data, policy, defaultDirContext);
        // oc is specified here, so we need to merge it without the
        // prefix
        mergeObjectClassAttributes(attrs, data);
    }
    
    /**
     * Unlike getObjectClassAttributes, attributes other than name and a non-empty execpeconfig are
     * copied whole, keeping their full IDs and all their values.
     */
    public void getPEConfigAttributes(String appName, 
                                      Attributes attrs,
                                      String searchSpec, 
                                      IServerPolicy policy, 
                                      DirContext ctx)
        throws NamingException {
        BasicAttributes data = new BasicAttributes();
        getData(appName, searchSpec, data, policy, ctx);
        mergePEConfigAttributes(attrs, data, appName, policy, ctx);
    }

    private String getSearchSpec(String key, String cn) throws NamingException {
        // Builds an RFC 2254 filter such as "(lorranix-config-name=execpeconfig)" from the key
        // and value.
        String searchSpec = new Filter("({0}={1})",
            new Object[]{key, cn})
            .formatAsRFC2254Search(null);
        return searchSpec;
    }    
    
    private void getData(String appName, String searchSpec, Attributes attrs,
                         IServerPolicy policy, DirContext dctx) 
        throws NamingException {
        // The caller's context is used when one is given; otherwise one is taken from the policy,
        // and a ConfigException from that call is rethrown as a ConfigurationException with the
        // original as its root cause.
        DirContext ctx = dctx; 
        try {
            if (ctx == null) {
                ctx = policy.getInitialTFNContext();
            }
        } catch (ConfigException e) {
            NamingException ne =
                new ConfigurationException("Couldn't load config.");
            ne.setRootCause(e);
            throw ne;
        }
        
        SearchControls ctrl = new SearchControls();
        // One-level scope searches only the direct children of each root, not the root entry
        // itself or anything deeper.
        ctrl.setSearchScope(SearchControls.ONELEVEL_SCOPE);
        NamingEnumeration res = ctx.search(policy.getTFNGlobalServiceRoot(SERVICE_CONFIG), searchSpec, ctrl);
        handleResults(attrs, res);
        // The remote search runs second, so its results overwrite global ones that have the same
        // attribute ID.
        res = ctx.search(policy.getTFNRemoteServiceRoot(appName,SERVICE_CONFIG), searchSpec, ctrl);
        handleResults(attrs, res);
    }
    
    public Name getConfigName(String app) 
        throws NamingException {
        return ServerPolicy.getServerPolicy().getTFNRemoteServiceRoot(app, SERVICE_CONFIG);
    }
    
    public Name getGlobalConfigName(String app) 
        throws NamingException {
        return ServerPolicy.getServerPolicy().getTFNGlobalServiceRoot(SERVICE_CONFIG);
    }
    
    private void handleResults(Attributes result, NamingEnumeration res)
        throws NamingException {
        // Attributes from every returned entry go into one flat set, and when two entries carry
        // the same ID, the one read later wins.
        while (res.hasMore()) {
            SearchResult sr = (SearchResult) res.next();
            Attributes attrs = sr.getAttributes();
            NamingEnumeration ne = attrs.getAll();
            while (ne.hasMore()) {
                result.put((Attribute) ne.nextElement());
            }
        }
    }

    private void mergeObjectClassAttributes(Attributes result, Attributes data) 
        throws NamingException {
        NamingEnumeration ne = data.getAll();
        while (ne.hasMore()) {
            Attribute attr = (Attribute) ne.next();
            String attrId = getLastElement(attr.getID());
            replaceValues(result, attrId, attr);
        }
    }

    private String getLastElement(String path) {
        if (path == null) {
            return path;
        }
        int pos = path.lastIndexOf(SEPARATOR);
        // For example, "lorranix-config-name" gives "name". An ID with no "-", or whose only "-"
        // is at index 0, is returned unchanged.
        if (pos > 0) {
            return path.substring(pos + 1);
        }
        return path;
    }
    

    private void replaceValues(Attributes result, String id, Attribute valueOf) throws NamingException {
        // Attribute.get() yields only the first value, so a multi-valued attribute is reduced to
        // one value under the new ID, replacing any attribute already stored under that ID.
        result.put(id, valueOf.get());
    }
    
    private void mergePEConfigAttributes(Attributes result, Attributes data, String appName, IServerPolicy policy, DirContext ctx) 
        throws NamingException {
        NamingEnumeration ne = data.getAll();
        while (ne.hasMore()) {
            Attribute attr = (Attribute) ne.next();
            String id = getLastElement(attr.getID());
            // Renaming keeps this entry's name apart from the exec entry's name, which
            // mergeExecPEConfigAttributes stores as scottaexecpename.
            if (id.equals(NAME)) {
                replaceValues(result, "scottapename", attr);
            } else if (id.equals(EXECPE_CONFIG) && !attr.get().equals("")) {
                // Attribute IDs are case-insensitive here, unlike the case-sensitive sets built in
                // the public methods. Exec entries are found with the fixed filter
                // lorranix-config-name=execpeconfig, so the attribute's own value only decides
                // whether this search runs, not which entry is read.
                BasicAttributes attrs = new BasicAttributes(true);
                getData(appName, getSearchSpec(CONFIG_NAME, EXECPE_CONFIG), attrs, policy, ctx);
                mergeExecPEConfigAttributes(result, attrs);
            } else {
                // Cloned so that result holds its own Attribute object rather than the one from
                // the search data. An empty execpeconfig value also ends up here and is kept as it
                // is.
                result.put((Attribute) attr.clone());
            }
        }
    }
    
    private void mergeExecPEConfigAttributes(Attributes result, Attributes data) 
        throws NamingException {
        NamingEnumeration ne = data.getAll();
        while (ne.hasMore()) {
            Attribute attr = (Attribute) ne.next();
            String id = getLastElement(attr.getID());
            if (id.equals(NAME)) {
                replaceValues(result, "scottaexecpename", attr);
            } else {
                // Exec entry attributes replace same-ID ones already merged from the PE entry,
                // because put replaces by ID.
                result.put((Attribute) attr.clone());
            }
        }
    }
    
    
}
