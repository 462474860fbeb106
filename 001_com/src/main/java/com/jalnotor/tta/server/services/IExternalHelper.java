/*
 * Lets callers kill a launched helper or block until it exits.
 */
package com.jalnotor.tta.server.services;

public interface IExternalHelper 
{
	public void destroy();
	public int waitFor() throws InterruptedException;
}
