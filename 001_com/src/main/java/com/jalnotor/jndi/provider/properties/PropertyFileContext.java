package com.jalnotor.jndi.provider.properties;

import com.jalnotor.jndi.provider.file.FileContext;
import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.jndi.toolkit.utils.JavaAttributeConversion;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * A directory of property files: each directory is a context, and each "NAME.properties" file is
 * an entry named NAME whose properties are its attributes (objectclass "properties"). Binding
 * attributes of that objectclass writes the file; other bindings are directories, as in the file
 * provider.
 */
public class PropertyFileContext extends FileContext {

    public static final String SUFFIX = ".properties";

    private static final Object NAMESPACE_LOCK = new Object();

    protected PropertyFileContext(Hashtable environment, PropertyFileContext parent, String name, File dir)
            throws NamingException {
        super(environment, parent, name, dir);
    }

    public PropertyFileContext(PropertyFileContext that) throws NamingException {
        super(that);
    }

    protected String getPropertyProtocolName() {
        return "properties";
    }

    /** The lock that serialises the writes of this namespace. */
    protected Object namespaceLock() {
        return NAMESPACE_LOCK;
    }

    /** The schema that property files are read and checked with; null when schema use is off. */
    protected DirContext getPropertiesSchema() throws NamingException {
        return useSchema ? getSchema("") : null;
    }

    private static boolean isProperties(Attributes attrs) {
        Attribute oc = attrs == null ? null : attrs.get(ISchemaConstants.LCOBJECTCLASS);
        return oc != null && oc.contains("properties");
    }

    /** Reads the property file bound under name. */
    protected PropertyFile newPropertyFile(Hashtable environment, File file, String name)
            throws NamingException, IOException {
        return new PropertyFile(file, getPropertiesSchema(), false);
    }

    /**
     * The property file for attrs (null unless their objectclass holds "properties"), saved to
     * root when create is set.
     */
    protected PropertyFile filefromAttributes(File root, Attributes attrs, DirContext schema,
            boolean create, Continuation c) throws NamingException {
        PropertyFile file = PropertyFile.fileFromAttributes(root, attrs, schema, false);
        if (file != null && create) {
            try {
                file.setAssociatedFile(root);
            } catch (IOException e) {
                throw namingException(CommunicationException.class, e, c);
            }
        }
        return file;
    }

    /** The property file that binding obj with attrs at file would write, without writing it. */
    protected PropertyFile makePropertyFile(File file, Object obj, Attributes attrs, Continuation c)
            throws NamingException {
        if (attrs == null && obj instanceof DirContext) {
            attrs = ((DirContext) obj).getAttributes("");
        }
        return filefromAttributes(file, objectAttributes(obj, attrs), getPropertiesSchema(), false, c);
    }

    /** A Java object other than a context is written as its attributes, of objectclass "properties". */
    private static Attributes objectAttributes(Object obj, Attributes attrs) throws NamingException {
        if (obj instanceof DirContext || !JavaAttributeConversion.representableJavaObject(obj)) {
            return attrs;
        }
        attrs = JavaAttributeConversion.convertFromJavaObject(obj, attrs, null);
        attrs.get(ISchemaConstants.LCOBJECTCLASS).add("properties");
        return attrs;
    }

    protected void f_bind(FlatName name, Object obj, Attributes attrs, Continuation c) throws NamingException {
        Attributes written = objectAttributes(obj, attrs);
        super.f_bind(name, written == attrs ? obj : null, written, c);
    }

    protected void f_rebind(FlatName name, Object obj, Attributes attrs, Continuation c) throws NamingException {
        super.f_rebind(name, obj, objectAttributes(obj, attrs), c);
    }

    /** A property file that holds a bound Java object gives that object back. */
    protected Object getObjectInstance(Object refInfo, Name name, Context nameCtx, Hashtable env)
            throws NamingException {
        if (refInfo instanceof PropertyFile) {
            Attributes attrs = ((PropertyFile) refInfo).toAttributes(null);
            if (JavaAttributeConversion.representsJavaObject(attrs)) {
                refInfo = JavaAttributeConversion.convertToJavaObject(attrs);
            }
        }
        return super.getObjectInstance(refInfo, name, nameCtx, env);
    }

    /** NAME.properties names the entry NAME. */
    protected String childJNDIName(Name name) throws NamingException {
        String jndi = super.childJNDIName(name);
        return jndi.endsWith(SUFFIX) && jndi.length() > SUFFIX.length()
                ? jndi.substring(0, jndi.length() - SUFFIX.length()) : jndi;
    }

    /** The entry NAME is the file NAME.properties when that exists, else NAME. */
    protected String childFileName(Name name) throws NamingException {
        String file = super.childFileName(name);
        if (file == null || isEmpty(name)) {
            return file;
        }
        return new File(getAssociatedFile(), file + SUFFIX).isFile() ? file + SUFFIX : file;
    }

    /** Attributes of a property file: its properties and those of the file. */
    protected Attributes getDefaultAttributes(File file, String[] ids, Attributes set) throws NamingException {
        if (set == null && file.isFile() && file.getName().endsWith(SUFFIX)) {
            try {
                set = newPropertyFile(getEnvironment(), file, file.getName()).toAttributes(null);
            } catch (IOException e) {
                throw namingException(CommunicationException.class, e, null);
            }
        }
        return super.getDefaultAttributes(file, ids, set);
    }

    /** Attributes of objectclass "properties" are written as the property file NAME.properties. */
    protected boolean setFileAttributes(File file, Attributes attrs) throws IOException, NamingException {
        if (file.isDirectory() || !isProperties(attrs)) {
            return super.setFileAttributes(file, attrs);
        }
        if (!file.getName().endsWith(SUFFIX)) {
            file = new File(file.getParentFile(), file.getName() + SUFFIX);
        }
        synchronized (namespaceLock()) {
            return filefromAttributes(file, attrs, getPropertiesSchema(), true, null) != null;
        }
    }

    /** Renames an entry of this directory; the new name must be free. */
    protected void f_rename(FlatName oldName, Name newName, Continuation c) throws NamingException {
        FlatName target = new FlatName(newName.get(0));
        synchronized (namespaceLock()) {
            File from = new File(getAssociatedFile(), childFileName(oldName));
            if (!from.exists()) {
                throw nameNotFound(oldName, c);
            }
            if (new File(getAssociatedFile(), childFileName(target)).exists()) {
                throw namingException(NameAlreadyBoundException.class, c);
            }
            String to = super.childFileName(target);
            if (from.isFile() && from.getName().endsWith(SUFFIX)) {
                to += SUFFIX;
            }
            File dest = new File(getAssociatedFile(), to);
            if (!from.renameTo(dest)) {
                throw namingException(NoPermissionException.class, c);
            }
            notifyObjectRemoved(oldName, from);
            notifyObjectAdded(target, dest, null);
        }
    }
}
