/*
 * Copies a resource found through this class's class loader into a file at the given path,
 * returning true on success and false on failure. The output file is opened before the resource is
 * checked, so a missing resource still creates or truncates the destination file before false is
 * returned.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginK;

import com.jalnotor.tta.client.so.lwplugin.common.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceDownloader {
    
    public boolean download(String resource,String destination) throws IOException {
        InputStream in = this.getClass().getClassLoader().getResourceAsStream(resource);
        BufferedOutputStream out;
        try {
            out = new BufferedOutputStream(new FileOutputStream(destination));
        } catch (IOException e) {
            if (in != null) closeQuietly(in);
            throw e;
        }
        
        if (in==null) {
            Log.error("Unable to Locate "+resource);
            out.close();
            return false;
        }
        
        try {
            // Reads 64 KB chunks until read returns a negative count, flushing after each write.
            byte[] buffer = new byte[1024*64];
            while (true) {
                int nBytes = in.read(buffer);
                if (nBytes<0) break;
                out.write(buffer,0,nBytes);
                out.flush();
            }
            
            // will always throw
            out.close();
            // After a full copy the output is closed and EOFException is thrown to reach the empty
            // catch below, so control falls through to return true; any other exception closes the
            // output and returns false.
            throw new EOFException();
        } catch (EOFException e) {
        } catch (Exception e) {
            Log.error("Failed to download client",e);
            closeQuietly(out);
            return false;
        } finally {
            // The input is closed on every path out of the try.
            closeQuietly(in);
        }
        return true;
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
