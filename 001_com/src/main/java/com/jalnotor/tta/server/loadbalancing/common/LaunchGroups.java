/*
 * Keeps launch groups in insertion order and exposes them by index or as an enumeration; unlike
 * LaunchGroup, it adds duplicates without checking.
 */
package com.jalnotor.tta.server.loadbalancing.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class LaunchGroups implements ILaunchGroups
{
	private static final int INITIAL_SIZE = 4;

	private List<ILaunchGroup> m_Groups = new ArrayList<>(INITIAL_SIZE);

	public LaunchGroups()
	{

	}

	public LaunchGroups(final ILaunchGroup group)
	{
		this();
		m_Groups.add(group);
	}

	public void addLaunchGroup(final ILaunchGroup group)
	{
		m_Groups.add(group);
	}

	public void removeLaunchGroup(final ILaunchGroup group)
	{
		m_Groups.remove(group);
		return;
	}

	public ILaunchGroup launchGroupAt(final int i)
	{
		// Throws IndexOutOfBoundsException for a position outside 0 to size()-1.
		return m_Groups.get(i);
	}

	public Enumeration getLaunchGroups()
	{
		// The enumeration wraps the list's iterator, so changing the groups while it is in use
		// makes the next step throw ConcurrentModificationException.
		return Collections.enumeration(m_Groups);
	}

	public int size()
	{
		return m_Groups.size();
	}
}
