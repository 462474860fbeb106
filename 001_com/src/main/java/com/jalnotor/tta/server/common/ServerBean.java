package com.jalnotor.tta.server.common;

import com.jalnotor.cid.common.Stringable;
import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.jndi.beans.StringableEditor;
import com.jalnotor.tta.common.jndi.provider.tfn.TFNBeanMachine;

import java.beans.Beans;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

/**
 * Base of the server's configuration beans. A bean is stored in the naming
 * store as a Reference: one address per value of each read/write property,
 * named after the property (an array gives one address per element, in
 * order; a NamedBean is stored by its name), among them the version of the
 * server that stored it. ServerBean.Factory reads it back: it creates the
 * bean, sets the stored properties, then calls initialiseBean, which
 * subclasses override to upgrade beans stored by older versions and which
 * looks up the beans that NamedBean properties name.
 */
public class ServerBean implements Serializable, Referenceable {

    private static final long serialVersionUID = 1L;

    private static final String BUILD_VERSION = "5.60.514";

    /** A new bean is current; a stored one has the version it was stored with. */
    private String version = BUILD_VERSION;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Compares dotted version strings part by part, as numbers (the leading digits of each part).
     */
    protected static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? leadingNumber(x[i]) : 0;
            long q = i < y.length ? leadingNumber(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static long leadingNumber(String s) {
        long n = 0;
        for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
            n = n * 10 + Character.digit(s.charAt(i), 10);
        }
        return n;
    }

    /**
     * The version of this server, which beans get when they are upgraded.
     */
    public String getBuildVersion() {
        return BUILD_VERSION;
    }

    /**
     * Called once the stored properties are set. Looks up the bean of every
     * NamedBean property that holds only a name and sets the property again.
     *
     * @param ref the stored form of this bean
     * @param name the name of this bean relative to ctx
     * @param ctx the context the bean was read from
     */
    public void initialiseBean(Reference ref, Name name, Context ctx) throws NamingException {
        if (ctx == null) {
            return;
        }
        Name base = (name == null || name.isEmpty()) ? new CompositeName() : name.getPrefix(name.size() - 1);
        PropertyDescriptor[] props = properties(getClass());
        for (int i = 0; i < props.length; i++) {
            Class type = props[i].getPropertyType();
            if (type != NamedBean.class && type != NamedBean[].class) {
                continue;
            }
            Object value = invoke(props[i].getReadMethod(), null);
            if (value == null) {
                continue;
            }
            if (value instanceof NamedBean) {
                ((NamedBean) value).resolve(ctx, base);
            } else {
                NamedBean[] beans = (NamedBean[]) value;
                for (int j = 0; j < beans.length; j++) {
                    if (beans[j] != null) {
                        beans[j].resolve(ctx, base);
                    }
                }
            }
            invoke(props[i].getWriteMethod(), value);
        }
    }

    /**
     * The values of the properties of the given type, and the elements of
     * array properties whose elements are of that type; nulls are left out.
     */
    protected Enumeration getPropertyValuesByType(Class type) {
        Vector values = new Vector();
        PropertyDescriptor[] props;
        try {
            props = properties(getClass());
        } catch (NamingException e) {
            return values.elements();
        }
        for (int i = 0; i < props.length; i++) {
            Class ptype = props[i].getPropertyType();
            Method getter = props[i].getReadMethod();
            if (ptype == null || getter == null) {
                continue;
            }
            boolean whole = type.isAssignableFrom(ptype);
            boolean elements = ptype.isArray() && type.isAssignableFrom(ptype.getComponentType());
            if (!whole && !elements) {
                continue;
            }
            Object value;
            try {
                value = getter.invoke(this);
            } catch (ReflectiveOperationException e) {
                continue;
            }
            if (value == null) {
                continue;
            }
            if (whole) {
                values.addElement(value);
            } else {
                for (int j = 0, n = Array.getLength(value); j < n; j++) {
                    Object element = Array.get(value, j);
                    if (element != null) {
                        values.addElement(element);
                    }
                }
            }
        }
        return values.elements();
    }

    /**
     * Pairs each name with the bean at the same index; a name beyond the end
     * of the beans is paired with no bean, which is looked up by name later.
     */
    public NamedBean[] getNamedBeans(Object[] o, String[] n) {
        NamedBean[] nb = new NamedBean[n.length];
        for (int i = 0; i < nb.length; i++) {
            nb[i] = TFNBeanMachine.newInstance(i >= o.length ? null : o[i], n[i]);
        }
        return nb;
    }

    /**
     * The beans of the given type among this bean's property values and the
     * beans its NamedBean properties hold, searched through the nested
     * ServerBeans too; each bean is given once.
     */
    public Enumeration getBeansByType(Class type) {
        Vector found = new Vector();
        collectBeans(type, found, new IdentityHashMap());
        return found.elements();
    }

    private void collectBeans(Class type, Vector found, Map visited) {
        if (visited.put(this, this) != null) {
            return;
        }
        List candidates = new ArrayList();
        for (Enumeration e = getPropertyValuesByType(Object.class); e.hasMoreElements();) {
            Object value = e.nextElement();
            if (value instanceof NamedBean) {
                try {
                    value = ((NamedBean) value).getBean();
                } catch (NamingException ne) {
                    value = null;
                }
            } else if (value instanceof Object[]) {
                for (Object element : (Object[]) value) {
                    try {
                        candidates.add(element instanceof NamedBean ? ((NamedBean) element).getBean() : element);
                    } catch (NamingException ne) {
                        // a bean that could not be looked up is not registered
                    }
                }
                continue;
            }
            candidates.add(value);
        }
        for (int i = 0; i < candidates.size(); i++) {
            Object bean = candidates.get(i);
            if (bean != null && type.isInstance(bean) && !found.contains(bean)) {
                found.addElement(bean);
            }
            if (bean instanceof ServerBean) {
                ((ServerBean) bean).collectBeans(type, found, visited);
            }
        }
    }

    public Reference getReference() throws NamingException {
        Reference ref = new Reference(getClass().getName(), Factory.class.getName(), null);
        PropertyDescriptor[] props = properties(getClass());
        for (int i = 0; i < props.length; i++) {
            Method getter = props[i].getReadMethod();
            if (getter == null || props[i].getWriteMethod() == null) {
                continue;
            }
            Object value = invoke(getter, null);
            if (value == null) {
                continue;
            }
            Class type = props[i].getPropertyType();
            String pname = props[i].getName();
            if (type.isArray()) {
                for (int j = 0, n = Array.getLength(value); j < n; j++) {
                    Object element = Array.get(value, j);
                    if (element != null) {
                        ref.add(new StringRefAddr(pname, toText(type.getComponentType(), element)));
                    }
                }
            } else {
                ref.add(new StringRefAddr(pname, toText(type, value)));
            }
        }
        return ref;
    }

    private static PropertyDescriptor[] properties(Class c) throws NamingException {
        try {
            return Introspector.getBeanInfo(c, Object.class).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw namingException("Cannot introspect " + c.getName(), e);
        }
    }

    private Object invoke(Method m, Object arg) throws NamingException {
        try {
            return (m.getParameterCount() == 0) ? m.invoke(this) : m.invoke(this, new Object[] { arg });
        } catch (InvocationTargetException e) {
            throw namingException(m.getName() + " failed on " + getClass().getName(), e.getTargetException());
        } catch (IllegalAccessException e) {
            throw namingException(m.getName() + " failed on " + getClass().getName(), e);
        }
    }

    private static NamingException namingException(String message, Throwable cause) {
        NamingException ne = new NamingException(message);
        ne.setRootCause(cause);
        return ne;
    }

    private static String toText(Class type, Object value) throws NamingException {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof NamedBean) {
            return ((NamedBean) value).getName();
        }
        PropertyEditor editor = editor(type);
        editor.setValue(value);
        return editor.getAsText();
    }

    private static Object fromText(Class type, String text) throws NamingException {
        if (type == String.class) {
            return text;
        }
        if (type == NamedBean.class) {
            return new NamedBean(null, text);
        }
        PropertyEditor editor = editor(type);
        if (Stringable.class.isAssignableFrom(type)) {
            // A Stringable editor parses into the value it already holds.
            try {
                editor.setValue(type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw namingException("Cannot create " + type.getName(), e);
            }
        }
        try {
            editor.setAsText(text);
        } catch (IllegalArgumentException e) {
            throw namingException("Bad " + type.getName() + " value: " + text, e);
        }
        return editor.getValue();
    }

    private static PropertyEditor editor(Class type) throws NamingException {
        PropertyEditor editor = PropertyEditorManager.findEditor(type);
        if (editor == null && Stringable.class.isAssignableFrom(type)) {
            editor = new StringableEditor();
        }
        if (editor == null) {
            throw new NamingException("No property editor for " + type.getName());
        }
        return editor;
    }

    /**
     * Reads a stored ServerBean back from its Reference.
     */
    public static class Factory implements ObjectFactory {

        public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) throws Exception {
            if (!(obj instanceof Reference)) {
                return null;
            }
            Reference ref = (Reference) obj;
            ServerBean bean = (ServerBean) Beans.instantiate(ServerBean.class.getClassLoader(), ref.getClassName());
            // A bean stored without a version predates versioned beans, so every upgrade applies.
            bean.setVersion("");
            PropertyDescriptor[] props = properties(bean.getClass());
            for (int i = 0; i < props.length; i++) {
                Method setter = props[i].getWriteMethod();
                if (setter == null || props[i].getReadMethod() == null) {
                    continue;
                }
                List texts = new ArrayList();
                for (int j = 0; j < ref.size(); j++) {
                    RefAddr addr = ref.get(j);
                    if (addr.getType().equals(props[i].getName()) && addr.getContent() instanceof String) {
                        texts.add(addr.getContent());
                    }
                }
                if (texts.isEmpty()) {
                    continue;
                }
                Class type = props[i].getPropertyType();
                Object value;
                if (type.isArray()) {
                    value = Array.newInstance(type.getComponentType(), texts.size());
                    for (int j = 0; j < texts.size(); j++) {
                        Array.set(value, j, fromText(type.getComponentType(), (String) texts.get(j)));
                    }
                } else {
                    value = fromText(type, (String) texts.get(0));
                }
                bean.invoke(setter, value);
            }
            bean.initialiseBean(ref, name, ctx);
            return bean;
        }
    }
}
