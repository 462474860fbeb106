package com.jalnotor.tta.common.asad;

import com.jalnotor.cid.genstruct.PacketWriter;
import com.jalnotor.cid.genstruct.TvGenstructWrite;
import com.jalnotor.cid.genstruct.TvPacket;
import com.jalnotor.cid.genstruct.WriteablePacketWithFields;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * List of packets of one element class, written one after the other. The count is not part of the
 * list: the enclosing packet writes it in its own _length field and hands it back to the read
 * constructor. Each element is read by its class's TvPacket constructor.
 */
public class AsadList extends AsadPacket implements WriteablePacketWithFields, TvGenstructWrite {
	// Instance variables
	private final Vector<TvPacket> items_ = new Vector<TvPacket>();
	private final Class<?> elementclass_;
	/** Empty list of the named element class. */
	public AsadList(String elementclass) { this(classFor(elementclass)); }

	/** Empty list of the given element class. */
	public AsadList(Class<?> elementclass) {
		elementclass_ = elementclass;
		// A built list is valid; a read one only when every element read.
		validflag = true;
	}

	/** Empty list of the prototype's class. */
	public AsadList(TvPacket prototype) { this(prototype.getClass()); }

	/** Reads count elements of the prototype's class from p. */
	public AsadList(TvPacket prototype, TvPacket p, int count) {
		this(prototype);
		isValid(read(p, count));
	}

	private static Class<?> classFor(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	// Read method: stops at the first element that does not read
	public final boolean read(TvPacket p, int count) {
		isValid(false);
		is_packed_flag = false;
		items_.clear();
		if (count < 0) return false;
		for (int i = 0; i < count; i++) {
			TvPacket element;
			try {
				element = (TvPacket) elementclass_.getConstructor(TvPacket.class).newInstance(p);
			} catch (InvocationTargetException e) {
				return false;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(elementclass_.getName() + " cannot be read", e);
			}
			if (!element.isValid()) return false;
			items_.addElement(element);
		}
		validflag = true;
		return isValid();
	}

	public final synchronized void add(TvPacket element) {
		items_.addElement(element);
		is_packed_flag = false;
	}

	public final synchronized void reset() {
		items_.clear();
		is_packed_flag = false;
	}

	public final int length() { return items_.size(); }

	public final TvPacket elementAt(int index) { return items_.elementAt(index); }

	public final Enumeration enumerator() { return items_.elements(); }

	// Data size method: the sum of the elements, which may change, so it is not cached
	public final synchronized int howBig() {
		int len = 0;
		for (int i = 0; i < items_.size(); i++)
			len += items_.elementAt(i).howBig();
		return len;
	}

	// Write component cache to output packet
	void writeFields(TvPacket p) {
		for (int i = 0; i < items_.size(); i++)
			items_.elementAt(i).write(p);
	}

	// Name this object type
	public final String getName() { return "AsadList"; }

	public final void printTo(PacketWriter pt, String[] names) {
		String type = elementclass_.getName().substring(elementclass_.getName().lastIndexOf('.') + 1);
		for (int i = 0; i < items_.size(); i++) {
			TvPacket item = items_.elementAt(i);
			if (item instanceof WriteablePacketWithFields)
				pt.userfield(type, "[" + i + "]", item);
		}
	}

	public void printToStructurally(PacketWriter pt) { printTo(pt, null); }
}
