/*
 * Presents a JNDI Attributes set through a view that expands %%...%% placeholders in string values
 * using a Substitutor. Size, case handling and the ID list go straight to the wrapped set. Every
 * Attribute returned by get, put, remove or the getAll enumeration passes through wrap, which
 * leaves the stored attributes untouched and hands back a substituted copy when a placeholder
 * resolves. The substitutor is not serialized, so a deserialized wrapper returns plain clones.
 */
package com.jalnotor.tta.common.jndi.provider.config;

import com.jalnotor.jndi.toolkit.utils.JavaAttributeConversion;

import java.io.IOException;
import java.io.ObjectInputStream;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

class AttributesWrapper implements Attributes {
    private static final long serialVersionUID = 2143563381614262296L;
    Attributes attributes;
    /**
     * Null after readObject, and wrap then clones attributes without any expansion.
     */
    transient Substitutor substitutor;

    AttributesWrapper(Attributes attributes, Substitutor substitutor) {
        this.attributes = attributes;
        this.substitutor = substitutor;
    }

    @Override
    public boolean isCaseIgnored() {
        return attributes.isCaseIgnored();
    }

    @Override
    public int size() {
        return attributes.size();
    }

    @Override
    public Attribute get(String id) {
        return wrap(attributes.get(id));
    }

    @Override
    public NamingEnumeration getIDs() {
        return attributes.getIDs();
    }

    @Override
    public NamingEnumeration getAll() {
        return new AttributeEnumeration(attributes.getAll());
    }

    @Override
    public Attribute put(String id, Object value) {
        // Attributes.put returns the attribute previously stored under that ID, or null, so the
        // old value is shown substituted as well.
        return wrap(attributes.put(id, value));
    }

    @Override
    public Attribute put(Attribute attribute) {
        return wrap(attributes.put(attribute));
    }

    @Override
    public Object clone() {
        // The copy clones the wrapped set but keeps the same substitutor instance.
        return new AttributesWrapper((Attributes) attributes.clone(), substitutor);
    }

    @Override
    public Attribute remove(String id) {
        return wrap(attributes.remove(id));
    }

    @Override
    public String toString() {
        return "AttributesWrapper:\n" + attributes.toString();
    }

    private Attribute wrap(Attribute attribute) {
        return wrap(attribute, false);
    }

    /**
     * Expands %%...%% placeholders in the attribute's string values. Without
     * {@code replace}, only checks whether any placeholder matches and, if so,
     * re-runs with {@code replace} to build a substituted copy.
     */
    private Attribute wrap(Attribute attribute, boolean replace) {
        if (attribute == null || attribute.size() == 0) {
            return attribute;
        }

        // Attributes whose ID JavaAttributeConversion.isAttributeUsed reports are never expanded;
        // like those seen without a substitutor, they come back as clones.
        if (JavaAttributeConversion.isAttributeUsed(attribute.getID())) {
            return (Attribute) attribute.clone();
        }

        if (substitutor == null) {
            return (Attribute) attribute.clone();
        }

        try {
            // On this path, and when no placeholder resolves, the original attribute itself is
            // returned, not a copy.
            if (!substitutor.shouldExpandPlaceholders(attribute))
                return attribute;

            NamingEnumeration nenum = attribute.getAll();
            Attribute result = null;
            if (replace) {
                // Second pass: the clone keeps the source's ID but is emptied so each value,
                // substituted or not, is added back.
                result = (Attribute) attribute.clone();
                result.clear();
            }

            while (nenum.hasMore()) {
                boolean found = false;
                Object value = nenum.next();
                if (value instanceof String) {
                    String text = (String) value;
                    int index = 0;
                    while (index < text.length()) {
                        int start = text.indexOf("%%", index);
                        // A "%%" in the last two characters cannot open a placeholder, so scanning
                        // ends.
                        if (start < 0 || (start + 2 >= text.length()))
                            break;

                        int stop = text.indexOf("%%", start + 2);
                        if (stop < 0)
                            break;

                        stop += 2;
                        // The key includes both delimiters, e.g. "%%X%%" for text "a%%X%%b" with
                        // start 1 and stop 6.
                        String key = text.substring(start, stop);

                        key = substitutor.getPlaceHolder(key);
                        if (key != null) {
                            found = true;
                            text = text.substring(0, start) + key + text.substring(stop);
                            // Resume after the inserted text so it is never rescanned: with
                            // replacement "v", "a%%X%%b" becomes "avb" and index moves to 2; an
                            // unresolved key is skipped whole.
                            stop = start + key.length();
                        }

                        index = stop;
                    }
                    value = text;
                }
                if (replace) {
                    result.add(value);
                } else {
                    // The first pass stops at the first value with a resolved placeholder and
                    // restarts in replace mode, which rescans every value from the beginning.
                    if (found)
                        return wrap(attribute, true);
                }
            }
            return (replace ? result : attribute);
        } catch (NamingException e) {
            // A failing enumeration yields the original, unsubstituted attribute in either pass.
            return attribute;
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        substitutor = null;
    }

    private class AttributeEnumeration implements NamingEnumeration {

        NamingEnumeration enm;

        AttributeEnumeration(NamingEnumeration enm) {
            this.enm = enm;
        }

        @Override
        public void close() throws NamingException {
            enm.close();
        }

        @Override
        public boolean hasMoreElements() {
            return enm.hasMoreElements();
        }

        @Override
        public Object nextElement() {
            return wrap((Attribute) enm.nextElement());
        }

        @Override
        public boolean hasMore() throws NamingException {
            return enm.hasMore();
        }

        @Override
        public Object next() throws NamingException {
            // Each attribute is substituted only as it is fetched.
            return wrap((Attribute) enm.next());
        }
    }
}
