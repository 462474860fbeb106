/*
 * Object factory that turns archive files into FileArchiveContext trees, leaving other cases to
 * FileContextFactory. getObjectInstance recognises three cases: an initial context whose provider
 * URL names a local path that is not a directory, a non-directory File child of a composite
 * context that passes an optional glob filter, and an AttributeBinding resolved inside an archive
 * context. Subclasses supply the model and context construction; the schema is attached to the
 * model after each root or file-level context is created.
 */
package com.jalnotor.jndi.provider.file;

import com.jalnotor.cid.common.FileNames;
import com.jalnotor.cid.common.Match;
import com.jalnotor.cid.common.URLParser;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.File;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public abstract class FileArchiveContextFactory extends FileContextFactory
{

    public FileArchiveContextFactory()
    {
    }

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment)
            throws Exception
    {
        // Initial-context case: the protocol-specific URL property, e.g.
        // java.naming.file.provider.url, is preferred over the generic one. A missing URL, another
        // protocol, a non-empty host or an existing directory goes to the superclass; a path that
        // is missing or a plain file opens as an archive root.
        if(obj == null && name == null && nameCtx == null && environment != null)
        {
            String url = (String)environment.get("java.naming." + getPropertyProtocolName() + ".provider.url");
            if(url == null)
                url = (String)environment.get("java.naming.provider.url");
            if(url == null)
                return super.getObjectInstance(null, null, null, environment);
            URLParser parser = new URLParser(url);
            if(!parser.getProtocol().equals("file"))
                return super.getObjectInstance(null, null, null, environment);
            if(!parser.getHost().equals(""))
                return super.getObjectInstance(null, null, null, environment);
            File file = parser.getLocalFile();
            if(file.exists() && file.isDirectory())
                return super.getObjectInstance(null, null, null, environment);
            return makeFileArchiveContextWithSchema(environment, null, "", makeFileArchiveModel(environment, parser.getLocalFile()));
        }
        if(obj != null && obj instanceof File && nameCtx != null && nameCtx instanceof SimplePartialCompositeContext && name != null && name instanceof FlatName && !((File)obj).isDirectory())
        {
            // With no filter glob set, every non-directory file is treated as an archive.
            String filterGlob = (String)environment.get("java.naming." + getPropertyProtocolName() + ".provider.filter.archive");
            if(filterGlob == null)
                filterGlob = (String)environment.get("java.naming.provider.filter.archive");
            File file = (File)obj;
            if(filterGlob == null || Match.matchGlob(filterGlob, file.getName()))
            {
                FileArchiveModel model = makeFileArchiveModel(environment, file);
                return makeFileArchiveContextWithSchema(environment, (SimplePartialCompositeContext)nameCtx, name.get(0), model);
            }
        }
        if(obj != null && obj instanceof AttributeBinding && nameCtx != null && nameCtx instanceof FileArchiveContext && name != null && name instanceof FlatName)
        {
            AttributeBinding p = (AttributeBinding)obj;
            // A stored object is returned as is; a null object becomes a nested context on the
            // parent's model.
            if(p.getObject() != null)
                return p.getObject();
            FileArchiveContext parentFsc = (FileArchiveContext)nameCtx;
            return makeFileArchiveContext(environment, parentFsc, name.get(0), parentFsc.getModel());
        }
        return super.getObjectInstance(obj, name, nameCtx, environment);
    }

    /**
     * Directories become FileArchiveDirContext, so archive files found inside them are opened too.
     */
    protected FileContext makeFileContext(Hashtable environment, FileContext parent, String atom, File file)
            throws Exception
    {
        return new FileArchiveDirContext(environment, parent, atom, file);
    }

    /**
     * When an initial context was resolved, the named property is required. A Context result looks
     * the value up as one component. Otherwise the value is resolved against the associated file
     * after encodeSpecialChars, and a root context is built with a cloned environment carrying a
     * matching namespace id, which leaves the caller's table unchanged.
     */
    protected Object getNamedObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment, Object result, String propertyName)
            throws Exception
    {
        if(obj == null && name == null && nameCtx == null && environment != null && (result instanceof FileAssociation))
        {
            Object file = environment.get(propertyName);
            if(file == null)
            {
                throw new ConfigurationException("Required property not set in environment hashtable: " + propertyName);
            } else
            {
                if(result instanceof Context)
                {
                    Name newname = (new CompositeName()).add(file.toString());
                    return ((Context)result).lookup(newname);
                }
                FileAssociation old = (FileAssociation)result;
                File location = old.getAssociatedFile();
                String adjustedName = FileNames.encodeSpecialChars(file.toString());
                file = new File(location, adjustedName);
                Hashtable newEnvironment = (Hashtable)environment.clone();
                newEnvironment.put("java.naming.provider.namespaceid", "file://" + file.toString());
                return makeFileArchiveContextWithSchema(newEnvironment, null, "", makeFileArchiveModel(newEnvironment, (File)file));
            }
        } else
        {
            return result;
        }
    }

    /**
     * Schema failures are swallowed, so the context stays usable without a schema in its model.
     */
    private FileArchiveContext makeFileArchiveContextWithSchema(Hashtable environment, SimplePartialCompositeContext parentFsc, String atom, FileArchiveModel model)
            throws Exception
    {
        FileArchiveContext result = makeFileArchiveContext(environment, parentFsc, atom, model);
        try
        {
            result.getModel().setSchema(result.getSchema(""));
        }
        catch(NamingException ne) { }
        return result;
    }

    protected String getPropertyProtocolName()
    {
        return "file";
    }

    /**
     * The default rejects initialisation; subclasses that support it override this.
     */
    public void initialiseFileArchiveModel(Hashtable environment, FileArchiveModel model)
            throws Exception
    {
        throw new OperationNotSupportedException();
    }

    protected abstract FileArchiveModel makeFileArchiveModel(Hashtable environment, File file)
            throws Exception;

    protected abstract FileArchiveContext makeFileArchiveContext(Hashtable environment, SimplePartialCompositeContext parent, String atom, FileArchiveModel model)
            throws Exception;
}
