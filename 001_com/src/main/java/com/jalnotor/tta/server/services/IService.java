/*
 * Lifecycle contract for server services: start or enable with the server policy and a config
 * directory context, stop at once or nicely, disable, and write status as XML. Implementations
 * must also be Serializable and Referenceable.
 */
package com.jalnotor.tta.server.services;

import com.jalnotor.tta.server.common.JServerComponent;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.io.Serializable;

import javax.naming.Referenceable;
import javax.naming.directory.DirContext;
import javax.xml.stream.XMLStreamWriter;

public interface IService extends Serializable, Referenceable, JServerComponent
{
	public void start(IServerPolicy serverPolicy, DirContext config) throws ServiceException;
	
	public void shutdownNow() throws ServiceException;
	public void shutdownNicely() throws ServiceException;
	
	public void status(XMLStreamWriter response) throws ServiceException;
	
	public void enable(IServerPolicy serverPolicy, DirContext config) throws ServiceException;
	public void disable() throws ServiceException;
	
}
