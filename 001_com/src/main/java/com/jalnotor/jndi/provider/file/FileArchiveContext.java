/*
 * Exposes a region of an archive file as a JNDI directory context whose bindings live in a
 * FileArchiveModel keyed by composite-name strings relative to the archive root. Each context
 * keeps its own path in the model (nameInModel), the model shared by every context built from the
 * same archive, and a reference to the archive's root context (initial). Lookups and listings read
 * the model; bind, rebind, unbind and attribute changes write it, update the associated file's
 * attributes and change id, then fire an event on this context followed by an archive-wide change
 * event on the root. A binding whose object is null stands for a subcontext.
 */
package com.jalnotor.jndi.provider.file;

import com.jalnotor.jndi.provider.schema.ISchemaConstants;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.provider.SimplePartialCompositeContext;
import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.NotContextException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.NamingListener;

public abstract class FileArchiveContext extends FileBaseContext
        implements FileAssociation
{

    /**
     * Copy constructor: the copy shares the same model instance, so edits through either context
     * reach the same bindings.
     */
    public FileArchiveContext(FileArchiveContext copy)
            throws NamingException
    {
        super(copy);

        inheritFields(copy);
        model = copy.model;
    }

    /**
     * Takes position, namespace id and root from another context. A context that is its own root
     * passes itself on; otherwise the root is duplicated through copy(), which recurses at most
     * once because the root's own initial field points back to itself.
     */
    private void inheritFields(FileArchiveContext copy)
            throws NamingException
    {
        nameInModel = copy.nameInModel;
        namespaceID = copy.namespaceID;

        if(copy.initial == copy)
            initial = copy.initial;
        else
            initial = (FileArchiveContext)copy.initial.copy();
    }

    /**
     * With a FileArchiveContext parent this is a nested context: its path is the parent's path
     * plus name, e.g. parent "a/b" and name "c" give "a/b/c". The clone is required because
     * inheritFields shares the parent's Name object, and adding to it would change the parent's
     * path. Any other parent makes this the archive root, with an empty path and itself as root.
     */
    protected FileArchiveContext(Hashtable env, SimplePartialCompositeContext parent, String name, FileArchiveModel m)
            throws NamingException
    {
        super(env, parent, name);
        model = m;
        if(parent instanceof FileArchiveContext)
        {
            inheritFields((FileArchiveContext)parent);
            nameInModel = (Name)nameInModel.clone();
            nameInModel.add(name);
        } else
        {
            nameInModel = new CompositeName();
            initial = this;
            if(parent != null)
                namespaceID = parent.getNameSpaceID();
        }
    }

    /**
     * Builds the model key for the first component of name under this context's path, e.g. path
     * "a" and name "x" give "a/x". An empty name yields this context's own key, which is the empty
     * string at the archive root; callers treat that empty key as the root itself.
     */
    protected final String getNameInModel(FlatName name)
            throws NamingException
    {
        Name nimNm = (Name)nameInModel.clone();
        if(!name.isEmpty())
            nimNm.add(name.get(0));
        return nimNm.toString();
    }

    /**
     * Same as above for a single component, which is always appended.
     */
    protected final String getNameInModel(String component)
            throws NamingException
    {
        Name nimNm = (Name)nameInModel.clone();
        nimNm.add(component);
        return nimNm.toString();
    }

    public FileArchiveModel getModel()
    {
        return model;
    }

    /**
     * A namespace id taken from a non-archive parent when the root was built wins over the
     * superclass value.
     */
    public String getNameSpaceID()
            throws NamingException
    {
        return namespaceID != null ? namespaceID : super.getNameSpaceID();
    }

    public File getAssociatedFile()
    {
        return model.getAssociatedFile();
    }

    public boolean setAssociatedFile(File file)
            throws IOException
    {
        return model.setAssociatedFile(file);
    }

    public void refreshFromAssociatedFile()
            throws IOException
    {
        model.refreshFromAssociatedFile();
    }

    /**
     * Returns a clone so callers that change the result cannot alter the attributes stored in the
     * model.
     */
    protected Attributes getAttributes(Attributes result, Continuation cont)
            throws NamingException
    {
        return (Attributes)result.clone();
    }

    /**
     * The model binding may be null; whatever getObjectInstance makes of it, a null result is
     * reported as name-not-found for the single component.
     */
    private Object child(String atomicName, Continuation cont)
            throws Exception
    {
        String name = getNameInModel(atomicName);
        AttributeBinding resolved = model.get(name);
        Object result = child(atomicName, resolved);
        if(result == null)
            throw nameNotFound((new CompositeName()).add(atomicName), cont);
        else
            return result;
    }

    /**
     * The binding plus a one-component FlatName match the AttributeBinding case of
     * FileArchiveContextFactory, which returns the stored object or a nested context on the same
     * model.
     */
    private Object child(String atomicName, AttributeBinding b)
            throws Exception
    {
        return getObjectInstance(b, new FlatName(atomicName));
    }

    public void addNamingListener(Name target, String filter, Object filterArgs[], SearchControls ctls, NamingListener l)
            throws NamingException
    {
        addListener(target, filter, filterArgs, ctls, l, null);
    }

    /**
     * An empty name returns a fresh copy of this context; otherwise only the first component is
     * resolved. The catch order keeps NamingExceptions and runtime exceptions unchanged, maps
     * FileNotFoundException to name-not-found and SecurityException to NoPermissionException, and
     * wraps any other checked exception in a NamingException; the other operations below follow
     * the same pattern.
     */
    protected Object f_lookupLink(FlatName name, Continuation cont)
            throws NamingException
    {
        try
        {
            if(isEmpty(name))
                return copy();
            else
                return child(name.get(0), cont);
        }
        catch(NamingException ne)
        {
            throw ne;
        }
        catch(FileNotFoundException cnfe)
        {
            throw nameNotFound(name, cnfe, cont);
        }
        catch(SecurityException se)
        {
            throw namingException(NoPermissionException.class, se, cont);
        }
        catch(RuntimeException re)
        {
            throw re;
        }
        catch(Exception ex)
        {
            throw namingException(NamingException.class, ex, cont);
        }
    }

    /**
     * Yields NameClassPair entries for the model entries getAll returns for this context's path.
     */
    protected NamingEnumeration f_list(Continuation cont)
            throws NamingException
    {
        try
        {
            return new ModelEnumeration(model.getAll(nameInModel.toString()), false, cont);
        }
        catch(SecurityException se)
        {
            throw namingException(NoPermissionException.class, se, cont);
        }
        catch(RuntimeException re)
        {
            throw re;
        }
        catch(Exception ex)
        {
            throw namingException(NamingException.class, ex, cont);
        }
    }

    /**
     * Same source as f_list, but the entries are SearchResult objects carrying the bound object
     * and attributes.
     */
    protected NamingEnumeration f_listBindings(Continuation cont)
            throws NamingException
    {
        try
        {
            return new ModelEnumeration(model.getAll(nameInModel.toString()), true, cont);
        }
        catch(SecurityException se)
        {
            throw namingException(NoPermissionException.class, se, cont);
        }
        catch(RuntimeException re)
        {
            throw re;
        }
        catch(Exception ex)
        {
            throw namingException(NamingException.class, ex, cont);
        }
    }

    /**
     * At the archive root with an empty name the model is not consulted, so only the default
     * attributes of the associated file are returned. Otherwise a missing key makes model.get
     * return null, and the resulting NullPointerException is caught first, before the
     * RuntimeException branch, and reported as name-not-found.
     */
    protected Attributes f_getAttributes(FlatName name, String whichAttributes[], Continuation cont)
            throws NamingException
    {
        try
        {
            Attributes result = null;
            if(!isEmpty(name) || !isEmpty(nameInModel))
            {
                String key = getNameInModel(name);
                result = getAttributes(model.get(key).getAttributes(), cont);
            }
            return getDefaultAttributes(getAssociatedFile(), whichAttributes, result);
        }
        catch(NullPointerException npe)
        {
            // no binding for the name in the model
            throw nameNotFound(name, npe, cont);
        }
        catch(NamingException ne)
        {
            throw ne;
        }
        catch(FileNotFoundException cnfe)
        {
            throw nameNotFound(name, cnfe, cont);
        }
        catch(SecurityException se)
        {
            throw namingException(NoPermissionException.class, se, cont);
        }
        catch(RuntimeException re)
        {
            throw re;
        }
        catch(Exception ex)
        {
            throw namingException(NamingException.class, ex, cont);
        }
    }

    /**
     * The archive root cannot be destroyed, and a binding that holds an object is a leaf rather
     * than a subcontext. A name with no binding falls through to f_unbind, which returns without
     * error.
     */
    protected void f_destroySubcontext(FlatName name, Continuation cont)
            throws NamingException
    {
        try
        {
            String key = getNameInModel(name);
            if(key.length() == 0)
                throw namingException(ContextNotEmptyException.class, cont);
            AttributeBinding bp = model.get(key);
            if(bp != null && bp.getObject() != null)
                throw namingException(NotContextException.class, cont);
            f_unbind(name, cont);
        }
        catch(NamingException ne)
        {
            throw ne;
        }
        catch(IOException ioe)
        {
            throw namingException(CommunicationException.class, ioe, cont);
        }
        catch(SecurityException se)
        {
            throw namingException(NoPermissionException.class, se, cont);
        }
        catch(RuntimeException re)
        {
            throw re;
        }
        catch(Exception ex)
        {
            throw namingException(NamingException.class, ex, cont);
        }
    }

    /**
     * Refuses the archive root and any key that still has entries below it. Removing a missing key
     * is a silent no-op with no events. After a removal, the change id of the associated file is
     * shared by the removed event on this context and the change event fired on the root with an
     * empty name.
     */
    protected void f_unbind(FlatName name, Continuation cont)
            throws NamingException
    {
        try
        {
            String key = getNameInModel(name);
            if(key.length() == 0)
                throw namingException(ContextNotEmptyException.class, cont);
            NamingEnumeration children = model.getAll(key);
            if(children != null && children.hasMore())
                throw namingException(ContextNotEmptyException.class, cont);
            AttributeBinding old = model.remove(key);
            if(old == null)
            {
                return;
            } else
            {
                Object fileInfo = changeID(getAssociatedFile());
                fireObjectRemovedEvent(name, getObjectInstance(old, name), getDefaultAttributes(getAssociatedFile(), null, old.getAttributes()), fileInfo);
                initial.fireObjectChangedEvent(new CompositeName(), null, null, initial, null, fileInfo);
                return;
            }
        }
        catch(NamingException ne)
        {
            throw ne;
        }
        catch(IOException ioe)
        {
            throw namingException(CommunicationException.class, ioe, cont);
        }
        catch(SecurityException se)
        {
            throw namingException(NoPermissionException.class, se, cont);
        }
        catch(RuntimeException re)
        {
            throw re;
        }
        catch(Exception ex)
        {
            throw namingException(NamingException.class, ex, cont);
        }
    }

    /**
     * A DirContext value is stored only as its attributes with a null object, making the entry a
     * subcontext. Without attributes, the entry gets objectClass top and javacontainer.
     * stripFileAttributes moves file-level attributes out of the clone so they are written to the
     * archive file rather than stored in the binding. An empty key or an existing binding raises
     * NameAlreadyBoundException.
     */
    protected void f_bind(FlatName name, Object value, Attributes attributes, Continuation cont)
            throws NamingException
    {
        try
        {
            String key = getNameInModel(name);
            if(key.length() == 0)
            {
                throw namingException(NameAlreadyBoundException.class, cont);
            } else
            {
                if(value instanceof DirContext)
                {
                    attributes = ((DirContext)value).getAttributes("");
                    value = null;
                }
                Attributes outerAttributes = null;
                Attributes newAtts;
                if(attributes != null)
                {
                    newAtts = (Attributes)attributes.clone();
                    outerAttributes = stripFileAttributes(newAtts);
                } else
                {
                    newAtts = new BasicAttributes(true);
                    Attribute oc = new BasicAttribute(ISchemaConstants.LCOBJECTCLASS);
                    oc.add("top");
                    oc.add("javacontainer");
                    newAtts.put(oc);
                }
                AttributeBinding newB = new AttributeBinding(key, value, newAtts);
                if(null != model.get(newB.getName()))
                    throw namingException(NameAlreadyBoundException.class, cont);
                model.put(newB);
                // Re-read after put so the event describes the binding as the model stored it.
                AttributeBinding result = model.get(newB.getName());
                setFileAttributes(getAssociatedFile(), outerAttributes);
                Object fileInfo = changeID(getAssociatedFile());
                fireObjectAddedEvent(name, getObjectInstance(result, name), getDefaultAttributes(getAssociatedFile(), null, result.getAttributes()), fileInfo);
                initial.fireObjectChangedEvent(new CompositeName(), null, null, initial, null, fileInfo);
            }
        }
        catch(NamingException ne)
        {
            throw ne;
        }
        catch(IOException ioe)
        {
            throw namingException(CommunicationException.class, ioe, cont);
        }
        catch(SecurityException se)
        {
            throw namingException(NoPermissionException.class, se, cont);
        }
        catch(RuntimeException re)
        {
            throw re;
        }
        catch(Exception ex)
        {
            throw namingException(NamingException.class, ex, cont);
        }
    }

    /**
     * Prepares the binding the same way as f_bind but overwrites any existing entry. File
     * attributes and the change id are updated before the comparison, so an unchanged binding
     * still touches the file but fires no events. A previously absent key fires an added event;
     * otherwise a changed event carries the old and new objects.
     */
    protected void f_rebind(FlatName name, Object value, Attributes attributes, Continuation cont)
            throws NamingException
    {
        try
        {
            String key = getNameInModel(name);
            if(key.length() == 0)
            {
                throw namingException(NameAlreadyBoundException.class, cont);
            } else
            {
                if(value instanceof DirContext)
                {
                    attributes = ((DirContext)value).getAttributes("");
                    value = null;
                }
                Attributes outerAttributes = null;
                Attributes newAtts;
                if(attributes != null)
                {
                    newAtts = (Attributes)attributes.clone();
                    outerAttributes = stripFileAttributes(newAtts);
                } else
                {
                    newAtts = new BasicAttributes(true);
                    Attribute oc = new BasicAttribute(ISchemaConstants.LCOBJECTCLASS);
                    oc.add("top");
                    oc.add("javacontainer");
                    newAtts.put(oc);
                }
                AttributeBinding newB = new AttributeBinding(key, value, newAtts);
                AttributeBinding old = model.put(newB);
                AttributeBinding bnew = model.get(newB.getName());
                setFileAttributes(getAssociatedFile(), outerAttributes);
                Object fileInfo = changeID(getAssociatedFile());
                if(bnew.equals(old))
                    return;
                if(old == null)
                    fireObjectAddedEvent(name, getObjectInstance(bnew, name), getDefaultAttributes(getAssociatedFile(), null, bnew.getAttributes()), fileInfo);
                else
                    fireObjectChangedEvent(name, getObjectInstance(old, name), old.getAttributes(), getObjectInstance(bnew, name), getDefaultAttributes(getAssociatedFile(), null, bnew.getAttributes()), fileInfo);
                initial.fireObjectChangedEvent(new CompositeName(), null, null, initial, null, fileInfo);
            }
        }
        catch(NamingException ne)
        {
            throw ne;
        }
        catch(IOException ioe)
        {
            throw namingException(CommunicationException.class, ioe, cont);
        }
        catch(SecurityException se)
        {
            throw namingException(NoPermissionException.class, se, cont);
        }
        catch(RuntimeException re)
        {
            throw re;
        }
        catch(Exception ex)
        {
            throw namingException(NamingException.class, ex, cont);
        }
    }

    /**
     * A null attribute set gives the new subcontext the default objectClass values from f_bind.
     */
    protected Context f_createSubcontext(FlatName name, Continuation cont)
            throws NamingException
    {
        return f_createSubcontext(name, null, cont);
    }

    /**
     * Binding a null object makes a subcontext entry. The lookup then resolves it through
     * getObjectInstance, which is expected to yield a DirContext for such an entry.
     */
    protected DirContext f_createSubcontext(FlatName name, Attributes attributes, Continuation cont)
            throws NamingException
    {
        f_bind(name, null, attributes, cont);
        return (DirContext)f_lookupLink(name, cont);
    }

    /**
     * Applies mods to a clone of the stored attributes and rebinds the unchanged object only when
     * simpleModifyAttributes returns true. The rebind then runs the file-attribute stripping and
     * event firing again. The archive root cannot be modified this way.
     */
    protected void f_modifyAttributes(FlatName name, ModificationItem mods[], Continuation cont)
            throws NamingException
    {
        try
        {
            String key = getNameInModel(name);
            if(key.length() == 0)
            {
                throw namingException(NameAlreadyBoundException.class, cont);
            } else
            {
                AttributeBinding old = model.get(key);
                if(old == null)
                {
                    throw nameNotFound(name, cont);
                } else
                {
                    Attributes oldAttributes = (Attributes)old.getAttributes().clone();
                    if(super.simpleModifyAttributes(oldAttributes, mods))
                        f_rebind(name, old.getObject(), oldAttributes, cont);
                    return;
                }
            }
        }
        catch(NamingException ne)
        {
            throw ne;
        }
        catch(IOException ioe)
        {
            throw namingException(CommunicationException.class, ioe, cont);
        }
        catch(SecurityException se)
        {
            throw namingException(NoPermissionException.class, se, cont);
        }
        catch(RuntimeException re)
        {
            throw re;
        }
        catch(Exception ex)
        {
            throw namingException(NamingException.class, ex, cont);
        }
    }

    /**
     * Lets ModelEnumeration build exceptions through the superclass helper.
     */
    NamingException makeNamingException(Class cl, Exception exception, Continuation cont)
            throws NamingException
    {
        return super.namingException(cl, exception, cont);
    }

    /**
     * Path of this context inside the model; empty at the archive root.
     */
    private Name nameInModel;
    private String namespaceID;
    /**
     * Shared by every context of one archive; never reassigned after construction.
     */
    private FileArchiveModel model;
    /**
     * Archive root context; every model change also fires a change event on it.
     */
    private FileArchiveContext initial;

    /**
     * Wraps the model's enumeration of AttributeBinding objects and turns full model keys into
     * names relative to the owning context.
     */
    class ModelEnumeration
            implements NamingEnumeration
    {

        public void close()
                throws NamingException
        {
            // Releases the continuation so the closed enumeration no longer holds it.
            enm.close();
            cont = null;
        }

        public boolean hasMore()
                throws NamingException
        {
            return enm.hasMore();
        }

        public boolean hasMoreElements()
        {
            return enm.hasMoreElements();
        }

        public Object next()
                throws NamingException
        {
            AttributeBinding p = (AttributeBinding)enm.next();
            // Drops as many leading components as the context path has, e.g. path "a" and key
            // "a/b/c" give "b/c".
            Name suffix = (new CompositeName(p.getName())).getSuffix(nameInModel.size());
            String name = suffix.toString();
            try
            {
                if(wantBindings)
                {
                    // Only the first relative component names the child passed to the object
                    // factory.
                    Object child = child(suffix.get(0), p);
                    Attributes attributes = p.getAttributes();
                    Attributes attributes1 = getAttributes(attributes, null);
                    return new SearchResult(name, child, attributes1);
                }
                // A null object marks a subcontext, so the class reported is this context's own
                // class.
                if(p.getObject() == null)
                    return new NameClassPair(name, FileArchiveContext.this.getClass().getName());
                else
                    return new NameClassPair(name, p.getClassName());
            }
            catch(NamingException ne)
            {
                throw ne;
            }
            catch(RuntimeException re)
            {
                throw re;
            }
            catch(Exception ex)
            {
                throw makeNamingException(NamingException.class, ex, cont);
            }
        }

        /**
         * Enumeration.nextElement cannot throw checked exceptions, so a NamingException surfaces
         * as NoSuchElementException.
         */
        public Object nextElement()
        {
            try
            {
                return next();
            }
            catch(NamingException ne)
            {
                throw new NoSuchElementException();
            }
        }

        NamingEnumeration enm;
        Continuation cont;
        boolean wantBindings;

        ModelEnumeration(NamingEnumeration enm, boolean wantBindings, Continuation cont)
        {
            this.enm = enm;
            this.cont = cont;
            this.wantBindings = wantBindings;
        }
    }

}
