package com.jalnotor.jndi.provider.file;

import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * This class, "StreamedFlatFileArchiveModel"  implements a simple,
 * non-random access (hence streamed), read-only
 * "Archive File" based implementation of the "FileArchiveModel".
 * The file holds a sequence of serialised <code>AttributeBinding</code>
 * objects, which are read in order each time they are enumerated.
 *
 */

public class StreamedFlatFileArchiveModel implements FileArchiveModel {
    private static final long serialVersionUID = -6464381855062407595L;
    transient File file;

    /**
     * The constructor associates one file at create time
     *
     * @param f   the java.io.File to stream the bindings from
     */
    public StreamedFlatFileArchiveModel(File f)   {
        file = f;
    }

    /**
     * @return  the associated file
     */
    @Override
    public synchronized File getAssociatedFile() {
        return file;
    }

    /**
     * Associates a new file with this model.
     *
     * @param   f   the new file this should be associated with
     * @return   <code>false</code>
     */
    @Override
    public synchronized boolean setAssociatedFile(File f) throws IOException {
        file = f;
        return false;
    }
    /**
     * Do nothing, the file is read afresh on every enumeration.
     */
    @Override
    public synchronized void refreshFromAssociatedFile() throws IOException {
    }

    /**
     * Ignored; this implementation has no use for a schema.
     *
     * @param   ctx The (top level directory) context
     */
    @Override
    public void setSchema(DirContext ctx) {
    }

    /**
     * This method throws a SecurityException as this implementation doesn't support its operation
     *
     * @param  bndngs   The binding to set under its name
     * @return the value to replace
     *
     * @exception IOException   Indicates a fatal or non-fatal IO exception
     */
    @Override
    public AttributeBinding put(AttributeBinding bndngs) throws IOException{
        throw new SecurityException("File cannot be written to.");
    }

    /**
     * This method throws a SecurityException as this implementation doesn't support its operation
     *
     * @param   name    the name of the object to find
     * @return the value to replace, or null of non existent
     *
     * @exception IOException   Indicates a fatal or non-fatal IO exception
     */
    @Override
    public AttributeBinding remove(String name) throws IOException{
        throw new SecurityException("File cannot be written to.");
    }

    /**
     * This operation is implemented (but not efficiently) using the
     * <code>getAll</code> method presented here, reading through the
     * stream until the named binding is found.
     *
     * @param   name    the name of the object to find
     * @return the binding found, or null if non existent
     */
    @Override
    public synchronized AttributeBinding get(String name) throws IOException {
        NamingEnumeration les = getAll("");
        try {
            while (les.hasMore() ) {
                AttributeBinding bndng = (AttributeBinding)les.next();
                if (bndng.getName().equals(name))
                    return bndng;
            }
        } catch (NamingException e) {
            if (e.getRootCause() instanceof IOException) {
                throw (IOException)e.getRootCause();
            } else
                throw new IOException(e.getExplanation());
        } finally {
            try {les.close();} catch(Exception e) {}
        }

        return null;
    }

    /**
     * Returns an enumeration of all bindings in the file; a non-empty prefix
     * yields an empty enumeration.
     * <p>
     * @param   prefix  the non-null prefix
     * @return  an enumeration containing all applicable items
     */
    @Override
    public synchronized NamingEnumeration getAll(String prefix) throws IOException{
        if (prefix.length() > 0)
            return BaseListEnumerator.EMPTY_ENUMERATION;
        else
            return new ObjectEnumeration();
    }

    /**
     * The file is transient, so it is reset to <tt>null</tt> after deserialisation.
     */
    private void readObject(ObjectInputStream ois) throws IOException , ClassNotFoundException{
        ois.defaultReadObject();
        file=null;
    }


    /**
     * An enumeration that reads its bindings one at a time from a stream.
     */
    public abstract class StreamedEnumeration extends BaseListEnumerator {
        /**
         * The binding read ahead, if any.
         */
        AttributeBinding bndng;

        /**
         * Reads ahead the next binding if none is cached.
         *
         * @return true if there's more, otherwise false
         * @exception NamingException custom control
         */
        @Override
        public boolean hasMore() throws NamingException{
            if (bndng == null)
                bndng = read();

            return bndng!=null;
        }

        /**
         * This method will read in a binding, or return null at the end of the stream
         */
        public abstract AttributeBinding read() throws NamingException;

        /**
         * Returns the next binding.
         *
         * @exception NoSuchElementException
         * @return the next AttributeBinding
         */
        @Override
        public Object next() throws NamingException{
            if (!hasMore())
                throw new NoSuchElementException(); // hasn't got one
            AttributeBinding rslt = bndng;
            bndng = null;
            return rslt;
        }
    }

    /**
     * Concrete class representing a AttributeBinding enumeration
     */
    class ObjectEnumeration extends StreamedEnumeration {
        /**
         * The data stream when open.
         */
        ObjectInputStream ois;

        /**
         * The only constructor, this opens the associated file.
         */
        public ObjectEnumeration() throws IOException{
            ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
        }

        /**
         * Read in an AttributeBinding or null if done
         */
        @Override
        public AttributeBinding read() throws NamingException {
            try {
                return (AttributeBinding) ois.readObject();
            } catch (EOFException e) {
                return null;
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                NamingException ne = new NamingException();
                ne.setRootCause(e);
                throw ne;
            }
        }

        /**
         * Closes the data stream.
         */
        @Override
        public void close() {
            try {
                ois.close();
            } catch (IOException e) {
            }
        }
    }
}
