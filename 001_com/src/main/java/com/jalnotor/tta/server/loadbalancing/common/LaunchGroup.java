package com.jalnotor.tta.server.loadbalancing.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;
import java.util.stream.Stream;

public class LaunchGroup<T extends LaunchHost> implements ILaunchGroup<T>
{
	private static final long serialVersionUID = 8835114861962006120L;

	private static final int INITIAL_SIZE = 4;

	private List<T> m_Hosts = new ArrayList<>(INITIAL_SIZE);

	private static Random randomGen = new Random();

	public LaunchGroup()
	{

	}

	public LaunchGroup(final T h)
	{
		this();
		add(h);
	}

	public void addLaunchHost(final T h)
	{
		add(h);
	}

	public boolean contains(final T h)
	{
		return m_Hosts.contains(h);
	}

	public void removeLaunchHost(final T h)
	{
		m_Hosts.remove(h);
		return;
	}

	public void insertLaunchHostAt(final T h, final int i)
	{
		add(i, h);
		return;
	}

	public void randomlyInsertLaunchHost(final T h)
	{
		int v = 0;
		do
		{
			// Integer.MIN_VALUE is rejected because Math.abs of it stays negative.
			v = randomGen.nextInt();
		}
		while (v == Integer.MIN_VALUE);
		// Example: for a group of 3 the index falls between 0 and 3, so the host may go first,
		// between others or last.
		add(Math.abs(v) % (this.size() + 1), h);
		return;
	}

	public T launchHostAt(final int i)
	{
		return m_Hosts.get(i);
	}

	public Iterator<T> iterator()
	{
		return m_Hosts.iterator();
	}

	public ListIterator<T> listIterator()
	{
		return m_Hosts.listIterator();
	}

	private void add(final T h)
	{
		if (newElementRequired(h))
		{
			m_Hosts.add(h);
		}
		return;
	}

	/**
	 * Add host at position i, or at the end if i is past the end
	 *
	 * @param i
	 * 
	 * @param h
	 * 
	 */
	private void add(final int i, final T h)
	{
		if (newElementRequired(h))
		{
			if (i >= this.size())
			{
				m_Hosts.add(h);
			}
			else
			{
				m_Hosts.add(i, h);
			}
		}
		return;
	}

	/**
	 * Do we need to add the new host? So that:
	 *
	 * <ul>
	 * <li>If the host is not yet in the group, it is added</li>
	 * <li>If a matching host is found whose entry is not equal to the incoming host, the stored entry is removed and the incoming host is added</li>
	 * <li>Otherwise, the host already in the group is kept</li>
	 * </ul>
	 *
	 * @param h
	 * @return true if the host parameter needs to be added
	 */
	private boolean newElementRequired(final T h)
	{
		boolean addHostObjectToGroup = false;
		// Matching uses LaunchHost.equals; a host equal to one already present is not added twice.
		if (!m_Hosts.contains(h))
		{
			addHostObjectToGroup = true;
		}
		else
		{
			final int indexOfH = m_Hosts.indexOf(h);
			final T hAtInd = launchHostAt(indexOfH);
			// After contains found h, indexOf returns an element equal to h, so this test is
			// always false and duplicates are simply kept.
			if (!h.equals(hAtInd))
			{
				m_Hosts.remove(indexOfH);
				addHostObjectToGroup = true;
			}
		}

		return addHostObjectToGroup;
	}

	public int size()
	{
		return m_Hosts.size();
	}

	public boolean isEmpty()
	{
		return m_Hosts.isEmpty();
	}

	public Enumeration<T> enumeration()
	{
		return Collections.enumeration(m_Hosts);
	}

	public Stream<T> stream()
	{
		return m_Hosts.stream();
	}
}
