/*
 * A substitutor that keeps its own copy of the environment and stores placeholders under keys
 * prefixed with the namespace and a dot.
 */
package com.jalnotor.tta.common.jndi.provider.config;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

class DefaultSubstitutor implements Substitutor {
        Hashtable env;
        String base;

        public DefaultSubstitutor(Hashtable env, String namespace) {
                // Cloning means later puts leave the caller's table unchanged; namespace "cfg" and
                // key "x" map to "cfg.x".
                this.env = (Hashtable) env.clone();
                this.base = namespace + ".";
        }

        public String getPlaceHolder(String key) {
                return (String) env.get(base + key);
        }

        public String setPlaceHolder(String key, String value) {
                return (String) env.put(base + key, value);
        }

        public boolean shouldExpandPlaceholders(Attribute a) throws NamingException {
                // True for every attribute.
                return true;
        }
}
