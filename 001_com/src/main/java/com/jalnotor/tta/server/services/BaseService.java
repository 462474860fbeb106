/*
 * Gives services an empty lifecycle in which start, both shutdowns and status do nothing. Enable
 * delegates to start and disable to shutdownNicely, so a subclass that overrides only start and
 * shutdownNicely gets matching enable and disable behaviour. Status writes nothing to the response
 * unless overridden.
 */
package com.jalnotor.tta.server.services;

import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;

import javax.naming.directory.DirContext;
import javax.xml.stream.XMLStreamWriter;

public class BaseService extends JServerComponentBean implements IService {

	private static final long serialVersionUID = -4643670489444626592L;	
	
	public BaseService() {
	}
	
	public void shutdownNicely() throws ServiceException {
	}

	public void shutdownNow() throws ServiceException {
	}
	
	public void start(IServerPolicy serverPolicy, DirContext config)
			throws ServiceException {
	}
	
	public void status(XMLStreamWriter response) throws ServiceException {
	}

	public void enable(IServerPolicy policy, DirContext config)
			throws ServiceException {
		
		// Default is to simply call start()
		
		start(policy, config);
	}

	public void disable() throws ServiceException {
		// Default is to simply call shutdownNicely()
		
		shutdownNicely();
	}

}
