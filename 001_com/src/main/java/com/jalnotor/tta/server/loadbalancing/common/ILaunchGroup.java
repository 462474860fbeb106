/*
 * Ordered set of launch hosts of one type, read by position or enumeration.
 */
package com.jalnotor.tta.server.loadbalancing.common;

import java.util.Enumeration;

public interface ILaunchGroup<T extends LaunchHost>
{
	public T launchHostAt(int postion);

	public void addLaunchHost(T host);

	public int size();

	public Enumeration<T> enumeration();
}
