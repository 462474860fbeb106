package com.jalnotor.cid.pvc;

import com.jalnotor.cid.common.FileNames;
import com.jalnotor.cid.genstruct.TvPacket;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Dump each connection to its own file, or all connections to a single stream.
 */
public class PVCFileListener implements PVCListener {
	/**
	 * Per instance, so each listener keeps its own map of connection name to stream, and writes
	 * only into its own directory.
	 */
	private final Hashtable openfiles = new Hashtable();
	File directory;

	/**
	 * When set, every connection goes into this one stream and the per-connection files are never
	 * opened.
	 */
	ObjectOutputStream singleStream; // write a single stream to finish with

	public PVCFileListener(File directory) {
		this.directory = directory;
	}

	public PVCFileListener(OutputStream stream) throws IOException {
		singleStream = new ObjectOutputStream(stream);
	}

	/**
	 * Reads packets until end of stream and replays each to the target by direction; a clean EOF
	 * ends playback quietly.
	 */
	public static void playBack(InputStream in, PVCListener target) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String cname = desc.getName();
				// Only the packet record and its byte array may be deserialized; any other class
				// name in the stream is refused before it is loaded.
				if (!cname.equals(Packet.class.getName()) && !cname.equals(byte[].class.getName()))
					throw new InvalidClassException(cname, "Unexpected class in packet stream");
				return super.resolveClass(desc);
			}
		};
		try {
			for (;;) {
				Packet p = (Packet) ois.readObject();
				if (p.fromClient)
					target.receivedFromClient(new TvPacket(p.data), p.comment);
				else
					target.receivedFromServer(new TvPacket(p.data), p.comment);
			}
		} catch (EOFException e) {
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a connection seen for the first time when no single stream is set.
	 */
	protected ObjectOutputStream getObjectStream(String name) {
		if (singleStream != null)
			return singleStream;
		return (ObjectOutputStream) openfiles.get(name);
	}

	void received(TvPacket P, String name, boolean fromClient) {
		try {
			ObjectOutputStream oos;
			// The check and the put are done under the map's lock, so a new name opens its file
			// only once.
			synchronized (openfiles) {
				oos = getObjectStream(name);
				if (oos == null) {
					String filename = FileNames.encodeSpecialChars(name);
					oos = new ObjectOutputStream(new FileOutputStream(new File(directory, filename)));
					openfiles.put(name, oos);
				}
			}
			// Writes are serialized per stream so that concurrent packets do not interleave inside
			// one object record.
			synchronized (oos) {
				// The connection name is stored as the comment, which playBack hands back as the
				// connection.
				oos.writeObject(new Packet(fromClient, P.getData(), name));
				oos.reset();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void receivedFromClient(TvPacket P, String name) {
		received(P, name, true);
	}

	public void receivedFromServer(TvPacket P, String name) {
		received(P, name, false);
	}

	public void logMessage(String s) {
		System.out.println(s);
	}
}
