/*
 * Caches per-object attribute values that are built by merging settings from several directory
 * names, and drops or rebuilds entries when the directory reports changes. A single eagerly built
 * instance registers itself as a naming listener on the ENS subtree. get normalizes a name with
 * the ENS prefix, then serves a cached Attribute or computes one through lookupValue and stores
 * it. lookupValue gathers the key=value strings of the requested attribute from each name the
 * aggregation enumerates, and joins the keys whose final value is on. The remove, rename and
 * change callbacks update or clear the same two-level map, and every read or write of that map
 * happens while holding its monitor.
 */
package com.jalnotor.tta.server.webtop.application;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.jndi.util.event.SimpleNamespaceAndObjectChangeListener;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.common.jndi.util.ENSAttributeAggregation;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.webtop.WebtopLogPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;
import javax.naming.event.NamingEvent;

public class ApplicationAttributesCache extends SimpleNamespaceAndObjectChangeListener {

    /**
     * These are the only attribute names objectChanged compares between the old and new bindings;
     * get itself accepts any attribute name.
     */
    private static final String[] m_supportedAttributes = new String[]{"sgdcustomlaunchcontrols"};
    /**
     * Built when the class initializes, so the listener registration in the constructor runs once,
     * before any caller can reach getInstance.
     */
    private static final ApplicationAttributesCache m_instance = new ApplicationAttributesCache();

    /**
     * The outer key is the ENS-prefixed name and the inner key is the attribute name; an inner
     * value stored as null is looked up again on the next get.
     */
    private final Map<String, Map<String, Attribute>> m_cache = new TreeMap<String, Map<String, Attribute>>();

    private ApplicationAttributesCache() {

        try {
            // A failed lookup or registration is only logged; the instance still answers get, but
            // no change events arrive through this registration, so cached values are never
            // refreshed.
            EventDirContext layer1 = (EventDirContext)ServerPolicy.getServerPolicy().getInitialTFNContext().lookup(".../_ens");
            SearchControls controls = new SearchControls();
            controls.setSearchScope(EventDirContext.SUBTREE_SCOPE);
            // The empty name means the ENS context itself; SUBTREE_SCOPE with this filter delivers
            // events for objects of the four listed object classes anywhere below it.
            layer1.addNamingListener("",
                        "(|(objectclass=scottaauxorganization)(objectclass=scottaauxorganizationalunit)"
                        + "(objectclass=scottaapplication)(objectclass=scottavirtualapplication))", controls, this);
        } catch (NamingException namingException) {
            LogEvent registerEnsListenerFailedEvent = WebtopLogPolicy.POLICY.registerEnsListenerFailedEvent();
            if (registerEnsListenerFailedEvent.test()) {
                registerEnsListenerFailedEvent.log(WebtopLogPolicy.POLICY.registerEnsListenerFailedMessage(namingException));
            }
        } catch (ConfigException configException) {
            LogEvent registerEnsListenerFailedEvent = WebtopLogPolicy.POLICY.registerEnsListenerFailedEvent();
            if (registerEnsListenerFailedEvent.test()) {
                registerEnsListenerFailedEvent.log(WebtopLogPolicy.POLICY.registerEnsListenerFailedMessage(configException));
            }
        }

    }

    public static ApplicationAttributesCache getInstance() {

        return m_instance;
    }

    /**
     * Returns null for a null argument or when lookupValue fails; otherwise a value is computed
     * once per name and attribute and reused until a change event evicts it.
     */
    public Attribute get(String dn, String attributeName) {

        if (dn == null || attributeName == null) {return null;}

        // Callers may pass the name with or without the ENS prefix; both forms map to the same
        // cache key.
        String layer1DN = addEnsSlash(dn);

        Attribute val;

        // The directory lookup runs while this lock is held, so concurrent callers and change
        // events wait rather than computing the same entry twice.
        synchronized(m_cache){

            Map<String, Attribute> objectAttributes = m_cache.get(layer1DN);
            Attribute attr = null;

            if (objectAttributes != null) {

                attr = objectAttributes.get(attributeName);
            } else {

                objectAttributes = initialiseObjectAttributesMap();
            }

            if (attr == null) {

                attr = lookupValue(layer1DN, attributeName);
                // Stores even a null result; the outer put is needed when the inner map is new and
                // is harmless when it already exists.
                objectAttributes.put(attributeName, attr);

                m_cache.put(layer1DN, objectAttributes);
            }

            val = attr;
        }

        return val;
    }

    /**
     * Builds a single-valued Attribute whose value is a comma-separated list of the keys switched
     * on. Each name the aggregation yields contributes its values of attributeName, each read as
     * key=value, and a name processed later overrides an earlier one for the same key.
     */
    @SuppressWarnings("unchecked")
    private Attribute lookupValue(String dn, String attributeName) {

        // This placeholder receives the joined value once the lookup completes. A ConfigException
        // or NamingException that ends the lookup early gives null, which the caller never treats as a hit.
        Attribute value = new BasicAttribute(attributeName, "");

        try {

            DirContext initialTFNContext = ServerPolicy.getServerPolicy().getInitialTFNContext();

            try {

                // Only checks existence: a missing object is logged and gives null before the
                // aggregation is built.
                initialTFNContext.lookup(dn);
            } catch (NameNotFoundException e) {

                 LogEvent log = WebtopLogPolicy.POLICY.lookupNonexistantObjectEvent();
                    if (log.test()) { log.log(WebtopLogPolicy.POLICY.lookupNonexistantObjectMessage(dn, attributeName)); }
                    return null;
            }

            CompositeName compositeName = new CompositeName(dn);
            CompositeName layer1 = new CompositeName(".../_ens");

            NamingEnumeration agg = new ENSAttributeAggregation(initialTFNContext, "dn", compositeName, layer1);

            ArrayList<String> orderedEnsNames = new ArrayList<String>();
            while (agg.hasMore()) {

                Object o = agg.next();
                // Inserting at index 0 reverses the enumeration, so the first name returned is
                // processed last and its settings win. Example: enumeration A then B gives [B, A];
                // if B holds x=on and A holds x=off, x ends as off.
                orderedEnsNames.add(0, o.toString());
            }

            Map<String, String> atts = new HashMap<String, String>();
            for (String s: orderedEnsNames) {

                String ensDN = addEnsSlash(s);
                Attributes attributes;
                Attribute attribute;

                try {

                    // A NamingException for one name is logged and skipped, so the remaining names
                    // still contribute.
                    attributes = initialTFNContext.getAttributes(ensDN, new String[]{attributeName});
                    attribute = attributes.get(attributeName);

                    if (attribute != null) {

                        NamingEnumeration<String> attributeValues = (NamingEnumeration<String>)attribute.getAll();

                        while (attributeValues.hasMore()) {

                            Object obj = attributeValues.next();
                            if (obj != null) {

                                String val = obj.toString();
                                if (val != null) {

                                    // The limit of 2 keeps any further equals signs in the value.
                                    // A string with none maps its key to null, which later counts
                                    // as not on and can override an earlier on.
                                    String[] split = val.split("=", 2);

                                    atts.put(split[0], (split.length > 1 ? split[1] : null));
                                }
                            }
                        }
                    }
                } catch (NamingException e) {
                    LogEvent noAttFromObjEvent = WebtopLogPolicy.POLICY.noAttFromObjEvent();
                    if (noAttFromObjEvent.test()) {
                        noAttFromObjEvent.log(WebtopLogPolicy.POLICY.noAttFromObjMessage(ensDN, attributeName, e));
                    }
                }
            }

            // Drops the empty placeholder value so the attribute ends with exactly one value, the
            // joined string.
            value.clear();

            StringBuilder strbValue = new StringBuilder();

            // Only an exact, case-sensitive on selects a key, and the order follows HashMap
            // iteration. Example: x=on, y=off, z=on yields x,z or z,x; if no key is on, the value
            // is the empty string.
            for (String key : atts.keySet()) {
                String curVal = atts.get(key);
                if (curVal != null && curVal.equals("on")) {

                    strbValue.append(key);
                    strbValue.append(",");
                }
            }
            // Removes the trailing comma left by the loop; skipped when nothing was appended.
            if (strbValue.length() > 0) {
                strbValue.deleteCharAt(strbValue.length() - 1);
            }
            value.add(strbValue.toString());

        } catch (ConfigException e) {
            LogEvent generateAttributeFailedEvent = WebtopLogPolicy.POLICY.generateAttributeFailedEvent();
            if (generateAttributeFailedEvent.test()) {
                generateAttributeFailedEvent.log(WebtopLogPolicy.POLICY.generateAttributeFailedMessage(dn, attributeName, e));
            }
            return null;
        } catch (NamingException e) {
            LogEvent generateAttributeFailedEvent = WebtopLogPolicy.POLICY.generateAttributeFailedEvent();
            if (generateAttributeFailedEvent.test()) {
                generateAttributeFailedEvent.log(WebtopLogPolicy.POLICY.generateAttributeFailedMessage(dn, attributeName, e));
            }
            return null;
        }

        return value;
    }

    /**
     * Returns the same array instance on every call rather than a copy.
     */
    public static String[] getSupportedAttributes() {

        return m_supportedAttributes;
    }

    /**
     * Acts only when the removed name is already cached. An application loses just its own entry.
     * Any other object, or one whose binding carries no attributes, clears the whole cache,
     * because lookupValue merges values from several names and other entries may depend on this
     * one.
     */
    @Override
    public void objectRemoved(NamingEvent evt) {

        synchronized (m_cache) {

            Binding b = evt.getOldBinding();
            if (b != null) {

                String name = b.getName();
                if (name != null) {
                    name = addEnsSlash(name);

                    if (m_cache.containsKey(name)) {

                        Attributes attributes = getAttsFromBinding(b);

                        if (isApp(attributes)) {

                            Map<String, Attribute> objectAttributes = m_cache.remove(name);

                            if (objectAttributes != null) {

                                // removed
                            }
                        } else {

                            m_cache.clear();
                        }
                    }
                } else {

                    LogEvent log = WebtopLogPolicy.POLICY.updateCacheOnChangeFailedEvent();
                    if (log.test()) {
                        log.log(WebtopLogPolicy.POLICY.updateCacheOnChangeFailedMessage("remove"));
                    }

                    // Without the old name the affected entry cannot be found, so the whole cache
                    // is dropped; the notice goes to standard output as well as the log.
                    System.out.println("Object removed, couldn't get old name."
                            + "  Clearing Application Attributes Cache");
                    m_cache.clear();
                }
            } else {

                LogEvent log = WebtopLogPolicy.POLICY.updateCacheOnChangeFailedEvent();
                if (log.test()) {
                    log.log(WebtopLogPolicy.POLICY.updateCacheOnChangeFailedMessage("remove"));
                }

                System.out.println("Object removed, couldn't get old binding."
                        + "  Clearing Application Attributes Cache");
                m_cache.clear();
            }
        }
    }

    /**
     * Moves an application's cached attributes to its new name without recomputing them. A cached
     * non-application object, or missing bindings or names, clears the whole cache.
     */
    @Override
    public void objectRenamed(NamingEvent evt) {

        synchronized (m_cache) {

            Binding oldBinding = evt.getOldBinding();
            Binding newBinding = evt.getNewBinding();
            if (oldBinding != null && newBinding != null) {

                String oldName = oldBinding.getName();
                String newName = newBinding.getName();
                if (oldName != null && newName != null) {

                    oldName = addEnsSlash(oldName);
                    newName = addEnsSlash(newName);

                    if (m_cache.containsKey(oldName)) {

                        Attributes attributes = getAttsFromBinding(oldBinding);

                        if (isApp(attributes)) {

                            Map<String, Attribute> objectAttributes = m_cache.remove(oldName);

                            if (objectAttributes != null) {

                                // The inner map is reused as is, so values computed before the
                                // rename are still served under the new name.
                                m_cache.put(newName, objectAttributes);
                            }
                        } else {

                            m_cache.clear();
                        }
                    }
                } else {

                    LogEvent log = WebtopLogPolicy.POLICY.updateCacheOnChangeFailedEvent();
                    if (log.test()) {
                        log.log(WebtopLogPolicy.POLICY.updateCacheOnChangeFailedMessage("rename"));
                    }

                    System.out.println("Object renamed, couldn't get names."
                            + "  Clearing Application Attributes Cache");
                    m_cache.clear();
                }
            } else {

                LogEvent log = WebtopLogPolicy.POLICY.updateCacheOnChangeFailedEvent();
                if (log.test()) {
                    log.log(WebtopLogPolicy.POLICY.updateCacheOnChangeFailedMessage("rename"));
                }

                System.out.println("Object renamed, couldn't get bindings."
                        + "  Clearing Application Attributes Cache");
                m_cache.clear();
            }
        }
    }

    /**
     * Unlike the other callbacks, missing bindings are ignored here rather than clearing the
     * cache, and the lock is taken only once both bindings exist.
     */
    @Override
    public void objectChanged(NamingEvent evt) {

        Binding newBinding = evt.getNewBinding();
        Binding oldBinding = evt.getOldBinding();

        if (oldBinding != null && newBinding != null) {

            synchronized (m_cache) {

                String oldName = addEnsSlash(oldBinding.getName());

                if (m_cache.containsKey(oldName)) {

                    Attributes newAttrs;
                    Attributes oldAttrs;

                    String newName = addEnsSlash(newBinding.getName());

                    newAttrs = getAttsFromBinding(newBinding);
                    oldAttrs = getAttsFromBinding(oldBinding);

                    if (oldAttrs != null && newAttrs != null) {

                        boolean isApp = isApp(oldAttrs);

                        // Only supported attributes are compared. A change counts only when the
                        // old binding has the attribute and the new one differs or lacks it;
                        // adding an attribute the old binding lacked does nothing.
                        for (String applicationAttribute : getSupportedAttributes()) {

                            Attribute oldAtt = oldAttrs.get(applicationAttribute);
                            Attribute newAtt = newAttrs.get(applicationAttribute);

                            if (oldAtt != null
                                    && !oldAtt.equals(newAtt)) {

                                if (isApp) {

                                    Map<String, Attribute> objectAttributes = m_cache.get(newName);

                                    if (objectAttributes == null) {

                                        objectAttributes = initialiseObjectAttributesMap();
                                    }

                                    // Recomputes under the new name while the lock is held. A
                                    // failed lookup stores null, so the next get retries it, and
                                    // cached values of other attributes for this object are left
                                    // alone.
                                    objectAttributes.put(applicationAttribute, lookupValue(newName, applicationAttribute));
                                    m_cache.put(newName, objectAttributes);
                                } else {

                                    // Any non-application change invalidates everything; the break
                                    // stops further recomputation on a cache that was just
                                    // emptied.
                                    m_cache.clear();
                                    break;
                                }
                            }
                        }
                    } else {

                        // Reached when either binding is not a SearchResult, since
                        // getAttsFromBinding then gives null.
                        LogEvent log = WebtopLogPolicy.POLICY.updateCacheOnChangeFailedEvent();
                        if (log.test()) {
                            log.log(WebtopLogPolicy.POLICY.updateCacheOnChangeFailedMessage("change"));
                        }

                        System.out.println("Object Changed, couldn't get atts."
                                + "  Clearing Application Attributes Cache");
                        m_cache.clear();
                    }
                }
            }
        }
    }

    /**
     * Null passes through unchanged. Example: apps/x becomes .../_ens/apps/x, while
     * .../_ens/apps/x stays as it is, so applying the method twice is harmless.
     */
    private static String addEnsSlash(String dn) {

        String newDN = dn;
        if (dn != null) {

            if (!dn.startsWith(".../_ens/")) {

                newDN = ".../_ens/" + dn;
            }
        }

        return newDN;
    }

    /**
     * Attributes are available only when the event supplies the binding as a SearchResult; any
     * other Binding yields null.
     */
    private static Attributes getAttsFromBinding(Binding binding) {

        Attributes attrs = null;
        if (binding instanceof SearchResult) {
            SearchResult searchResult = (SearchResult)binding;
            attrs = searchResult.getAttributes();
        }

        return attrs;
    }

    /**
     * Returns false for null attributes, which makes callers treat the object as a non-application
     * and clear the whole cache. Returns true when objectClass holds either application class.
     */
    private static boolean isApp(Attributes attributes) {

        boolean isApp = false;
        if (attributes == null) { return isApp; }

        Attribute oc = attributes.get("objectClass");

        if (oc.contains("scottaapplication") || oc.contains("scottavirtualapplication")) {

            isApp = true;
        }

        return isApp;
    }

    /**
     * Each cached object gets its own HashMap, and all access to it goes through the m_cache lock.
     */
    private static Map<String, Attribute> initialiseObjectAttributesMap() {

        return new HashMap<String, Attribute>();
    }
}
