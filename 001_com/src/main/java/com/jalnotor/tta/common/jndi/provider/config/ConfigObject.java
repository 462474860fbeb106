/*
 * Wraps a naming Binding whose object is a FileAssociation. It keeps the binding's name, compares
 * instances by name and association, and reads the associated file's modification time and a
 * peer-host property.
 */
package com.jalnotor.tta.common.jndi.provider.config;

import com.jalnotor.jndi.provider.file.FileAssociation;

import java.io.Serializable;
import java.util.Properties;

import javax.naming.Binding;

class ConfigObject implements Serializable {
        FileAssociation assoc;
        String name;

        private static final long serialVersionUID = 7785685704781404904L;

        /**
         * The bound object must be a FileAssociation, or the cast throws ClassCastException.
         */
        ConfigObject(Binding binding) {
                assoc = (FileAssociation) binding.getObject();
                name = binding.getName();
        }

        public boolean equals(Object obj) {
                return obj != null &&
                                obj instanceof ConfigObject &&
                                name.equals(((ConfigObject) obj).name) &&
                                assoc.equals(((ConfigObject) obj).assoc);
        }

        /**
         * Throws on every call, so instances cannot serve as keys in hash-based collections.
         */
        public int hashCode() {
                throw new UnsupportedOperationException();
        }

        /**
         * Last-modified time of the associated file in milliseconds, or 0 if the file does not
         * exist.
         */
        long getSerial() {
                return assoc.getAssociatedFile().lastModified();
        }

        /**
         * The match ignores case, and defaultHost is used when the property is unset; the
         * association must also be a Properties, or the cast fails.
         */
        boolean isAuthority(String host, String defaultHost) {
                return host.equalsIgnoreCase(((Properties) assoc).getProperty("lorranix.config.host.dns.peer",
                                defaultHost));
        }

        String getAuthority(String defaultHost) {
                return ((Properties) assoc).getProperty("lorranix.config.host.dns.peer", defaultHost);
        }

        public String toString() {
                return name;
        }
}
