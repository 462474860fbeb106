package com.jalnotor.jndi.provider.file;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.ContextNotEmptyException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Referenceable;
import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;

/**
 * A file system context in which bound objects are stored as serialised
 * Java objects.  A non-context value is stored as a file whose name is the
 * JNDI name plus <code>.ser</code>, and whose contents are the serialised
 * Java object (<code>Referenceable</code> objects are stored as their
 * <code>Reference</code>).  Contexts are stored as directories whose names
 * are simply the JNDI names (i.e., no <code>.ser</code> suffix).
 * <p>
 * The user of this context sees none of those details.
 */

public class RefFileContext extends FileContext  {
    /**
     * The file name suffix used for files holding serialised Java objects
     */
    public final static String SERIALIZED_SUFFIX=".ser";

    /**
     * Clones an existing fileContext
     *
     */
    public RefFileContext(RefFileContext fileContext) throws NamingException {
        super(fileContext);
    }

    /**
     * Constructs a file context given the environment and file
     *
     * @param   environment     a Hashtable containing the properties for this context
     * @param   parentContext   the parent directory (for event handlers)
     * @param   name            the name of the this context relative to the
     *                          parent context
     * @param   associatedFile  the file (or directory) for this file context
     */
    protected RefFileContext(Hashtable environment, FileContext parentContext, String name, File associatedFile)
            throws NamingException {
        super(environment, parentContext, name, associatedFile);
    }

    /**
     * Returns the child file name of the name object given.
     *
     * @param name the JNDI name object to convert
     * @return the name with <code>SERIALIZED_SUFFIX</code> appended if such a file
     *         exists, otherwise the name itself
     */
    @Override
    protected String childFileName(Name name) throws NamingException{
        String FO = name.toString();
        String FOSuffixed = FO + SERIALIZED_SUFFIX;
        if (new File(getAssociatedFile(),FOSuffixed).exists()) {
            return FOSuffixed;
        } else
            return FO;
    }

    /**
     * Returns the child JNDI name of a file name, cutting off suffixes
     * where necessary.
     *
     * @param name the JNDI name object to convert
     * @return the file name with <code>SERIALIZED_SUFFIX</code> stripped out
     */
    @Override
    protected String childJNDIName(Name name) throws NamingException{
        String FO = name.toString();
        if (FO.endsWith(SERIALIZED_SUFFIX))
            return FO.substring(0,FO.length()-SERIALIZED_SUFFIX.length());
        else
            return FO;
    }

    /**
     * Writes (actually serialises out) a file using this method
     *
     * @param   file        the file object to write out
     * @param   attrs       if non null, the initial attributes to set
     * @param   obj         is the JNDI object to serialise
     * @param   cont        is the continuation context
     * @exception           NamingException
     */
    protected void writeFileObject(File file, Object obj, Attributes attrs, Continuation cont) throws NamingException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            ObjectOutputStream os = new ObjectOutputStream(bos);
            os.writeObject(obj);
            os.close();

            if (attrs != null) {
                setFileAttributes(file,attrs);
            }
        } catch (NamingException e) {
            throw e;
        } catch (IOException e) {
            throw namingException(CommunicationException.class, e, cont);
        } catch (SecurityException e) {
            throw namingException(NoPermissionException.class, e, cont);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw namingException(NamingException.class, e, cont);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // nothing more can be done while releasing the file
                }
            }
        }
    }


    /**
     * Binds an object to the flat named object given.  This is a primative
     * operation.
     *
     * @param   name    the name of the object to bind to
     * @param   obj     the object to bind
     * @param   attrs   the attributes to bind
     * @param   cont    the JNDi continuation object
     * @exception NamingException
     */
    @Override
    protected void f_bind(FlatName name, Object obj, Attributes attrs, Continuation cont) throws NamingException {
        if (obj == null || isEmpty(name)) { // this is an operation on a context, do the default
            super.f_bind(name, obj, attrs, cont);
        } else { // we'll filter out JNDI Reference and put that underlying object instead
            if (obj instanceof Referenceable) {
                obj = ((Referenceable) obj).getReference();
            }

            if (!(obj instanceof Serializable)) // We can bind Serializable, Reference and Referencable objects
                throw namingException(OperationNotSupportedException.class, "Only Serializable, Reference and Referenceable supported", cont);

            String nm = name.get(0);
            String nmSuffixed = nm + SERIALIZED_SUFFIX;

            File associatedDirectory = getAssociatedFile();
            File file = new File(associatedDirectory, nm);
            File fileSuffixed = new File(associatedDirectory,nmSuffixed);

            if (!(file.exists()) && !(fileSuffixed.exists())) {
                writeFileObject(fileSuffixed, obj, attrs, cont);
            } else {
                throw namingException(NameAlreadyBoundException.class, cont);
            }
        }
    }

    /**
     * Rebinds an object to the flat named object given.  This is a primative
     * operation, implemented as an unbind followed by a bind.
     *
     * @param   name    the name of the object to rebind to
     * @param   obj     the object to rebind to
     * @param   attrs   the attributes to set
     * @param   cont    the JNDi continuation object
     * @exception NamingException
     */
    @Override
    protected void f_rebind(FlatName name, Object obj, Attributes attrs, Continuation cont) throws NamingException {
        if (obj == null || isEmpty(name))      // this is an operation on a context, do the default
            super.f_rebind(name, obj, attrs, cont);
        else {
            f_unbind(name, cont); // Remove it if it is already bound
            f_bind(name, obj, attrs, cont);
        } // f_unbind either works or throws exception f_bind either works or throws exception
    }

    /**
     * This operation deletes both the plain file and the file with the
     * <code>SERIALIZED_SUFFIX</code> suffix, where they exist.
     *
     * @param   name    the name of the object to delete
     * @param   cont    the JNDi continuation object
     */
    @Override
    protected void f_unbind(FlatName name, Continuation cont) throws NamingException {
        try {
            if (!isEmpty(name))  // remove related branch of context (if any)
                super.f_unbind(name, cont);

            // Now (Try and) remove singleton, if any
            String nm = name.get(0);
            String nmSuffixed = nm + SERIALIZED_SUFFIX;
            File associatedDirectory = getAssociatedFile();
            File file = new File(associatedDirectory, nm);
            File fileSuffixed = new File(associatedDirectory,nmSuffixed);
            if (file.exists()) {
                if (!(file.delete())) {
                    // a directory that still holds entries cannot be deleted
                    if (file.isDirectory()) {
                        String fils[] = file.list();
                        if (fils != null && fils.length > 0)
                            throw namingException(ContextNotEmptyException.class, cont);
                    }
                    // If we reach here, its a no permission

                    throw namingException(NoPermissionException.class, cont);
                }
            }
            if (fileSuffixed.exists()) {
                if (!(fileSuffixed.delete())) {
                    // a directory that still holds entries cannot be deleted
                    if (fileSuffixed.isDirectory()) {
                        String fils[] = fileSuffixed.list();
                        if (fils != null && fils.length > 0)
                            throw namingException(ContextNotEmptyException.class, cont);
                    }
                    // If we reach here, its a no permission

                    throw namingException(NoPermissionException.class, cont);
                }
            }

        } catch (NamingException e) {
            throw e;
        } catch (SecurityException e) {
            throw namingException(NoPermissionException.class, e, cont);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw namingException(NamingException.class, e, cont);
        }
    }

    /**
     * The primative modifyAttributes routine.  Applies the changes by rebinding
     * the object with the modified attributes.
     *
     * @param   name    the name of the object the attributes belong to
     * @param   modifications   the set of modifications to apply
     * @param   cont    the JNDi continuation object
     * @exception       NamingException
     */
    @Override
    protected void f_modifyAttributes(FlatName name, ModificationItem[] modifications, Continuation cont) throws NamingException{
    Attributes attrs = (Attributes)f_getAttributes(name, null, cont).clone();

        if (!simpleModifyAttributes(attrs,modifications))
            return;
        Object obj = f_lookupLink(name, cont);

        f_rebind(name, obj, attrs, cont);
    }

    /**
     * The primative <code>getAttributes</code> operation.
     * <p>If <code>name</code> is an empty name (that is, <code>name</code>
     * names the current <code>Context</code>), the superclass's version
     * of <code>f_getAttributes</code> is applied. Otherwise the default
     * attributes of the file that <code>name</code> corresponds with are returned.
     *
     * @param   name    the name of the object the attributes belong to
     * @param   attrIds     the set of attrbutes to use
     * @param   cont    the JNDi continuation object
     * @exception       NamingException
     */
    @Override
    protected Attributes f_getAttributes(FlatName name, String[] attrIds, Continuation cont) throws NamingException {
        try {
            if (isEmpty(name))
                return super.f_getAttributes(name,attrIds,cont);

            File file = new File(getAssociatedFile(), childFileName(name));
            if (!file.exists())
                throw nameNotFound(name, cont);

            return getDefaultAttributes(file,attrIds,null); // Done
        } catch (SecurityException e) {
            throw namingException(NoPermissionException.class, e, cont);
        }
    }
}
