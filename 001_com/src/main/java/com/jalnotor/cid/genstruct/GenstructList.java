package com.jalnotor.cid.genstruct;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A list of Genstruct structures of one type, written one after the other.
 * The type is given by parent: its Class, its class name, or an instance of
 * it. Elements are read with the type's constructor that takes a TvPacket.
 * The number of elements is not part of the list's bytes: the structure that
 * holds the list writes length() in a field of its own and reads the list
 * back with that count.
 */
public abstract class GenstructList implements WriteablePacket
{
	private final Class elementType;
	private final Vector elements = new Vector();
	private boolean valid = true;

	/**
	 * An empty list.
	 */
	public GenstructList(Object parent)
	{
		elementType = typeOf(parent);
	}

	/**
	 * A list of the elements read from packet until it has no bytes left.
	 */
	public GenstructList(Object parent, TvPacket packet)
	{
		this(parent);
		while (valid && packet.togo() > 0)
			readElement(packet);
	}

	/**
	 * A list of length elements read from packet. It is not valid if one of
	 * them does not read.
	 */
	public GenstructList(Object parent, TvPacket packet, int length)
	{
		this(parent);
		if (length < 0)
			valid = false;
		for (int i = 0; valid && i < length; i++)
			readElement(packet);
	}

	private static Class typeOf(Object parent)
	{
		if (parent instanceof Class)
			return (Class) parent;
		if (parent instanceof String)
		{
			try
			{
				return Class.forName((String) parent);
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalArgumentException("No element type " + parent);
			}
		}
		return parent.getClass();
	}

	private void readElement(TvPacket packet)
	{
		try
		{
			Constructor c = elementType.getConstructor(new Class[] { TvPacket.class });
			TvPacket element = (TvPacket) c.newInstance(new Object[] { packet });
			elements.addElement(element);
			valid = element.isValid();
		}
		catch (InvocationTargetException e)
		{
			// A short packet makes some element readers throw instead of returning false.
			valid = false;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(elementType.getName() + " cannot be read from a TvPacket: " + e);
		}
	}

	public void add(Object element)
	{
		elements.addElement(element);
	}

	/**
	 * The number of elements.
	 */
	public int length()
	{
		return elements.size();
	}

	public Enumeration enumerator()
	{
		return elements.elements();
	}

	public boolean isValid()
	{
		return valid;
	}

	/**
	 * The number of bytes write() emits.
	 */
	public int howBig()
	{
		int big = 0;
		for (int i = 0; i < elements.size(); i++)
			big += ((TvPacket) elements.elementAt(i)).howBig();
		return big;
	}

	/**
	 * Writes the elements in order at t's position.
	 */
	public void write(TvPacket t)
	{
		for (int i = 0; i < elements.size(); i++)
			((TvPacket) elements.elementAt(i)).write(t);
	}

	public void printTo(PacketWriter writer)
	{
		for (int i = 0; i < elements.size(); i++)
		{
			WriteablePacket wp = (WriteablePacket) elements.elementAt(i);
			writer.userfield(wp.getName(), "[" + i + "]", wp);
		}
	}

	public void printToStructurally(PacketWriter writer)
	{
		printTo(writer);
	}
}
