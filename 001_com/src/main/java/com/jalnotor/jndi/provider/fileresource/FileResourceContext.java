package com.jalnotor.jndi.provider.fileresource;

import com.jalnotor.jndi.provider.file.FileContext;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.Attributisable;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.event.NamingListener;

/**
 * This FileResourceContext class presents plain files as
 * <code>FileResource</code> objects.  Binding a <code>FileResource</code>
 * writes its contents to a file of the bound name.  Unless polling for
 * events is enabled, naming events are fired directly by the bind, rebind
 * and unbind operations.
 *
 */

public class FileResourceContext extends FileContext {


    private boolean pollForEvents;

    /**
     * Constructs a file context given the environment and file
     *
     * @param   environment the unadulterated environment to user
     * @param   parentContext   the parent directory (for event handlers)
     * @param   name            the name of the this context relative to the
     *                          parent context
     * @param   inputFile       the file (or directory) for this file context
     */
    protected FileResourceContext(Hashtable environment, FileResourceContext parentContext, String name, File inputFile)
        throws NamingException {
        super(environment, parentContext, name, inputFile);

        pollForEvents = getPropertyBoolean("provider.pollForEvents", false);
    }

    /**
     * Clones an existing fileContext
     *
     */
    public FileResourceContext(FileResourceContext fileContext) throws NamingException {
        super(fileContext);
        pollForEvents = fileContext.pollForEvents;
    }

    /**
     * @return the name of the protocol, "resource"
     */
    @Override
    protected String getPropertyProtocolName() {
        return "resource";
    }

    /**
     * This performs a *primative* protected f_bind operation.  A
     * <code>FileResource</code> is written to a file of the given name;
     * a <code>NameAlreadyBoundException</code> is raised if that file exists.
     * Other values are bound by the superclass.
     *
     * @param   name        a flat name to bind
     * @param   value       the value the object this is bound to
     * @param   attrs       the attributes of the object this is bound to
     * @param   cont        the continuation object in force
     * @exception           NameAlreadyBound, Permission, etc.
     */
    @Override
    protected void f_bind(FlatName name, Object value, Attributes attrs, Continuation cont) throws NamingException {
        try {
            if (isEmpty(name))      // this is an operation on a context, do the default
                super.f_bind(name,value,attrs,cont);
            else {
                File f = new File(super.getAssociatedFile(), name.get(0));

                if (value==null || !(value instanceof FileResource))
                    super.f_bind(name,value,attrs,cont);
                else if (f.exists())
                    throw namingException(NameAlreadyBoundException.class, cont);
                else {
                    ((FileResource)value).setAssociatedFile(f);
                    setFileAttributes(f,attrs);
                    if (!pollForEvents)
                        fireObjectAddedEvent(name, value, null, changeID());
                }
            }
        } catch (NamingException e) {
            throw e;
        } catch (IOException e) {
            throw namingException(NoPermissionException.class, e, cont);
        } catch (SecurityException e) {
            throw namingException(NoPermissionException.class, e, cont);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw namingException(NamingException.class, e, cont);
        }
    }

    /**
     * This performs a *primative* protected f_rebind operation.  A
     * <code>FileResource</code> is written to a file of the given name;
     * a <code>NameAlreadyBoundException</code> is raised if a directory of
     * that name exists.  Other values are rebound by the superclass.
     *
     * @param   name        a flat name to rebind
     * @param   value       the value the object this is bound to
     * @param   attrs       the attributes of the object this is bound to
     * @param   cont        the continuation object in force
     * @exception           NameAlreadyBound, Permission, etc.
     */
    @Override
    protected void f_rebind(FlatName name, Object value, Attributes attrs, Continuation cont) throws NamingException {
        try {
            if (isEmpty(name))      // this is an operation on a context, do the default
                super.f_rebind(name,value,attrs,cont);
            else {
                File f = new File(super.getAssociatedFile(), name.get(0));
                Object oldValue= null;
                Attributes oldAttrs=null;

                if (f.exists() && (!pollForEvents)) {
                    oldValue = f_lookupLink(name,cont);
                    if (oldValue instanceof DirContext)
                        oldAttrs = ((DirContext)oldValue).getAttributes("");
                    else if (oldValue instanceof Attributisable)
                        oldAttrs = ((Attributisable)oldValue).toAttributes(null);
                    else
                        oldAttrs = f_getAttributes(name,null,cont);
                }

                if (value==null || !(value instanceof FileResource))
                    super.f_rebind(name,value,attrs,cont);
                else if (f.exists() && f.isDirectory()) // Can't rebind over a subtree
                    throw namingException(NameAlreadyBoundException.class, cont);
                else {
                    ((FileResource)value).setAssociatedFile(f);
                    setFileAttributes(f,attrs);
                }

                if (!pollForEvents && oldValue == null) {
                    fireObjectAddedEvent(name, value, null, changeID());
                } else if (!pollForEvents && oldValue != null) {
                    fireObjectChangedEvent(name, oldValue, oldAttrs, value, null, changeID());
                }
            }
        } catch (NamingException e) {
            throw e;
        } catch (IOException e) {
            throw namingException(NoPermissionException.class, e, cont);
        } catch (SecurityException e) {
            throw namingException(NoPermissionException.class, e, cont);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw namingException(NamingException.class, e, cont);
        }
    }

    /**
     * Unbinds the name, firing a removal event if the file existed and
     * events are not polled for.
     *
     * @param   name    the name of the object to delete
     * @param   cont    the JNDi continuation object
     */
    @Override
    protected void f_unbind(FlatName name, final Continuation cont) throws NamingException {
        try {
            boolean exists=false;

            if (!name.isEmpty() && !pollForEvents) {
                exists = (new File(super.getAssociatedFile(), name.get(0))).exists();
            }
            super.f_unbind(name,cont);
            if (exists)
                fireObjectRemovedEvent(name, null, null, changeID());
        } catch (SecurityException e) {
            throw namingException(NoPermissionException.class, e, cont);
        }
    }


    /*
     * Registers the listener directly unless events are polled for
     */
    @Override
    public void addNamingListener(Name target, String filter, Object[] args, SearchControls ctrls, NamingListener l) throws NamingException {
        if (!pollForEvents)
            super.addListener(target,filter,args,ctrls,l, null);
        else
            super.addNamingListener(target,filter,args,ctrls,l);
    }

    /*
     * Removes the listener directly unless events are polled for
     */
    @Override
    public void removeNamingListener(NamingListener l) throws NamingException{
        if (!pollForEvents)
            super.removeListener(l);
        else
            super.removeNamingListener(l);
    }
}
