/*
 * Ordered collection of launch groups sharing one host type, read by position or as an
 * enumeration.
 */
package com.jalnotor.tta.server.loadbalancing.common;

import java.util.Enumeration;

public interface ILaunchGroups<T extends LaunchHost>
{
	public ILaunchGroup<T> launchGroupAt(int postion);

	public void addLaunchGroup(ILaunchGroup<T> group);

	public Enumeration<ILaunchGroup<T>> getLaunchGroups();

	public int size();
}
