/*
 * Turns one Serializable object into a byte array with Java serialization, and turns such bytes
 * back into an object graph.
 */
package com.jalnotor.cid.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Serialize {
    public static final byte[] serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();
        ObjectOutputStream outStream = new ObjectOutputStream(bOutStream);
        outStream.writeObject(object);
        // Closing flushes the buffered stream data, so toByteArray holds the complete stream.
        outStream.close();
        return (bOutStream.toByteArray());
    }

    public static final Object deserialize(byte[] serialized) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bInStream = new ByteArrayInputStream(serialized);
        ObjectInputStream inStream = new ObjectInputStream(bInStream);
        // Throws ClassNotFoundException if a class named in the bytes cannot be loaded.
        Object poco = inStream.readObject();
        return (poco);
    }
}
