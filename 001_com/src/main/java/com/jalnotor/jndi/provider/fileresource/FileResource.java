package com.jalnotor.jndi.provider.fileresource;

import com.jalnotor.jndi.provider.file.FileAssociation;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A file resource carries the contents of a file in the local file system.
 * When serialised, the contents of the associated file are written out; when
 * deserialised and then associated with a file, the contents are written to
 * that file.
 *
 **/

public class FileResource implements Serializable, FileAssociation {
    private static final long serialVersionUID = -8869271265104740472L;
    private transient byte[] contents;
    private transient File inputFile;

    /**
     * The biggest file size possible
     */
    public static final long MAX_SIZE = 10 * 1024 * 1024;

    /**
     * Public constructor just to support reflection
     */
    public FileResource() {
    }

    /**
     * Standard file constructor.
     * <p>
     * @param   f   the initial file to put into the resource
     */
    public FileResource(File f) {
        inputFile = f;
    }

    /**
     * @return the originally supplied file (or the last file object supplied to setAssociatedFile)
     */
    @Override
    public File getAssociatedFile() {
        return inputFile;
    }


    /**
     * Discards any cached contents.
     */
    @Override
    public void refreshFromAssociatedFile() throws IOException {
        contents=null;
    }

    /**
     * Associates the resource with a new file.  If the file differs from the
     * previous one, the contents (either read from the previous file or
     * obtained by deserialisation) are written to the new file unless it
     * already holds them.
     *
     * @param   f   The new file
     * @return   always true
     */
    @Override
    public synchronized boolean setAssociatedFile(File f) throws IOException {
        File oldInputFile = inputFile;
        inputFile = f;
        if (oldInputFile != null && oldInputFile.equals(f)) // It is us after all (that will happen in scanning contexts)
            return true;

        if (contents == null) {
            contents = readFile(oldInputFile);
        }

        // The file doesn't exist or the length differs
        boolean differs = !(f.exists() && f.length() == contents.length);
        if (!differs) {
            FileInputStream is = null;
            try {
                is = new FileInputStream(f);
                for(int lim=0; !differs && (lim<contents.length); lim++)
                    differs = (contents[lim]!=is.read());
            } finally {
                if (is!=null)
                    is.close();
            }
        }

        try {
            if (differs)
                writeFile(f,contents);
        } finally {
            contents=null;
        }
        return true;
    }

    /**
     * Read in the contents of a file and return it
     *
     * @param   f   The file to read in
     * @return  the byte[] corresponding to the file
     */
    private byte[] readFile(File f) throws IOException {
        FileInputStream in=null;
        long byteCount = f.length();

        if (byteCount> MAX_SIZE )
            throw new IOException("Stream too long.");

        try {
            in = new FileInputStream(f);
            byte[] values = new byte[(int) byteCount];
            int off = 0;
            while (off < values.length) {
                int read = in.read(values, off, values.length - off);
                if (read < 0)
                    throw new EOFException("Invalid stream.");
                off += read;
            }
            return values;
        } finally {
            if (in != null)
                in.close();
        }
    }

    /**
     * Write the given contents to a file
     *
     * @param   f   The file to write to
     * @param   values The byte[] to write
     */
    private void writeFile(File f, byte[] values) throws IOException {
        FileOutputStream out=null;
        if (values.length > MAX_SIZE) {
            throw new IOException("Stream too long.");
        }

        try {
            out = new FileOutputStream(f);
            out.write(values);
        } finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * Writes the length followed by the contents: either the cached contents,
     * or those of the associated file, or nothing when there are neither.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (contents == null && inputFile == null) {
            out.writeLong(0);
        } else if (contents != null) {
            out.writeLong(contents.length);
            out.write(contents);
            contents=null; // We know that can be thrown away
        } else {
            FileInputStream in = new FileInputStream(inputFile);
            long byteCount = inputFile.length();
            if (byteCount > MAX_SIZE ) {
                in.close();
                throw new IOException("Stream too long.");
            }
            try {
                out.writeLong(byteCount);

                contents = new byte[1024];
                while (byteCount > 0) {
                    int bytesRead = (byteCount < contents.length) ? (int) byteCount : contents.length;
                    bytesRead = in.read(contents,0,bytesRead);
                    if (bytesRead < 0)
                        throw new EOFException("Invalid stream.");
                    out.write(contents, 0, bytesRead);
                    byteCount -= bytesRead;
                }
            } finally {
                in.close();
                contents=null;
            }
        }
    }


    /**
     * We read the length and (if valid) the bytes, then we're done
     */
    private void readObject(ObjectInputStream ois) throws IOException , ClassNotFoundException{
        long byteCount = ois.readLong();

        if (byteCount > MAX_SIZE) {
            throw new IOException("Stream too long.");
        }

        contents = new byte[(int) byteCount];
        int off=0;
        while (byteCount> 0) {
            int read = ois.read(contents, off, (int) byteCount);
            if (read < 0) {
                throw new EOFException("Invalid stream.");
            }
            byteCount-=read;
            off+=read;
        }
        // The contents are written out once setAssociatedFile is called
    }
}
