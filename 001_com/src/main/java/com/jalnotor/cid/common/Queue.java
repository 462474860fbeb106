/*
 * A first-in, first-out queue backed by a Vector: push appends at the tail and pop removes from
 * index 0, so items leave in the order they arrived. peek and pop throw EmptyQueueException when
 * nothing is queued, and poke and prioritise move items by index.
 */
package com.jalnotor.cid.common;

import java.util.Vector;

public class Queue
{
	Vector vector = new Vector();
	public Queue()
	{
	}
	public boolean isEmpty()
	{
		return (vector.isEmpty());
	}
	public boolean empty()
	{
		return (isEmpty());
	}
	public int size()
	{
		return (vector.size());
	}
	public void flush()
	{
		vector.removeAllElements();
	}
	public synchronized Object peek() throws EmptyQueueException
	{
		if (empty())
		{
			throw new EmptyQueueException();
		}
		return (peek(0));
	}
	public synchronized Object peek(int i) throws ArrayIndexOutOfBoundsException
	{
		return (vector.elementAt(i));
	}
	public synchronized Object pop() throws EmptyQueueException
	{
		Object o;
		if (empty())
		{
			throw new EmptyQueueException();
		}
		o = vector.elementAt(0);
		vector.removeElementAt(0);
		return o;
	}
	public synchronized Object push(Object o) throws EmptyQueueException
	{
		vector.addElement(o);
		return o;
	}
	public synchronized Object poke(Object o, int i) throws ArrayIndexOutOfBoundsException
	{
		vector.insertElementAt(o, i);
		return o;
	}
	public synchronized Object prioritise(int oldPos, int newPos) throws ArrayIndexOutOfBoundsException
	{
		// newPos is an offset from oldPos, clamped to the valid index range; e.g. size 5, oldPos
		// 1, newPos -3 gives -2, which is raised to 0, so the item moves to the head.
		newPos = Math.min(oldPos+newPos, vector.size()-1);
		newPos = Math.max(newPos,0);
		Object o = vector.elementAt(oldPos);
		if (newPos != oldPos)
		{
			vector.removeElementAt(oldPos);
			vector.insertElementAt(o, newPos);
		}
		return o;
	}
	public String toString()
	{
		return (vector.toString());
	}
}
