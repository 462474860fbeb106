/*
 * Part of the stand-in for the Sun Web UI components (com.sun.web.ui), which no registry serves (see the README,
 * "Stand-ins in stubs/"). Lets an expression read and write a data provider's fields by their ids:
 * "#{row.value.name}" is the field "name" of the provider "row" (for a table row, that row's value). Registered in
 * META-INF/faces-config.xml.
 */
package com.sun.web.ui.faces;

import java.beans.FeatureDescriptor;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.el.ELContext;
import javax.el.ELResolver;

import com.sun.data.provider.DataProvider;

public class DataProviderELResolver extends ELResolver {

    /** The fields of one provider by id; only get and put are used. */
    static final class Fields extends AbstractMap<String, Object> {
        private final DataProvider provider;

        Fields(DataProvider provider) {
            this.provider = provider;
        }

        @Override
        public Object get(Object id) {
            return provider.getValue(provider.getFieldKey(String.valueOf(id)));
        }

        @Override
        public Object put(String id, Object value) {
            Object old = get(id);
            provider.setValue(provider.getFieldKey(id), value);
            return old;
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            return Collections.emptySet();
        }
    }

    private static boolean handles(Object base, Object property) {
        return base instanceof DataProvider && "value".equals(property);
    }

    @Override
    public Object getValue(ELContext context, Object base, Object property) {
        if (!handles(base, property)) {
            return null;
        }
        context.setPropertyResolved(true);
        return new Fields((DataProvider) base);
    }

    @Override
    public Class<?> getType(ELContext context, Object base, Object property) {
        if (!handles(base, property)) {
            return null;
        }
        context.setPropertyResolved(true);
        return Fields.class;
    }

    @Override
    public void setValue(ELContext context, Object base, Object property, Object value) {
    }

    @Override
    public boolean isReadOnly(ELContext context, Object base, Object property) {
        if (handles(base, property)) {
            context.setPropertyResolved(true);
        }
        return true;
    }

    @Override
    public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
        return null;
    }

    @Override
    public Class<?> getCommonPropertyType(ELContext context, Object base) {
        return (base instanceof DataProvider) ? String.class : null;
    }
}
