package com.sun.tta.confmgr.controller.object;

import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.lorranix.tta.webservices.TTAException;

import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common base class for beans that implement views of entity details.
 */
public abstract class AbstractObjectBean
{
	/** Error logging. */
	private static Log log = LogFactory.getLog(AbstractObjectBean.class);


	/**
	 * Initialise the bean; reset any current state.
	 */
	protected void init()
	{
		// Clearing the change tracking first means later edits are measured from this point,
		// before the subclass rebuilds its attribute cache.
		Entity.currentEntity().resetChangedAttributes();
		initLists();
	}

	/**
	 * Saves the current entity.
	 * 
	 * @return
	 * 		outcome action
	 */
	public String saveEntity()
		throws RemoteException
	{
		try 
		{
			Entity.currentEntity().save();   	
		} 
		catch (Exception ex) 
		{
	        // Walks the cause chain, since the fault code may be wrapped in RMI or other
	        // exceptions; stops at the first TTAException found or null at the end of the chain.
	        Throwable cause = ex;
	        while (cause != null && !(cause instanceof TTAException))
	            cause = cause.getCause();
	        
			/* check if the cause is an TTAException with an Object Already Exists Exception. If so,
			 * display that message */
			if (cause != null && ((TTAException) cause).getFaultCode().
							equalsIgnoreCase("Server.ObjectAlreadyExists")) 
			{
			   // A duplicate name gets its own detail message and is not logged; every other
			   // failure is logged with a generic alert.
			   ConfigManagerBean.getBean().setLazyAlertBinding("error",
					   "operationFailed_error_label", "objectAlreadyExists_error_detail");
			} 
			else 
			{
			    ConfigManagerBean.getBean().setLazyAlertBinding("error", "operationFailed_error_label", null);
			    if (log.isErrorEnabled()) {
			        log.error("Exception:", ex);
			    }
			}
		}
		// Returns "success" even when the save failed, so the page reloads and shows the alert
		// that was set.
		return "success";
	}
	
	/**
	 * Initialise the attribute cache for the current entity.
	 */
	protected abstract void initLists();

	
	public String getName()
	{
		return Entity.currentEntity().getName();
	}

	public void setName(String value)
	{
		// Only a real change reaches the entity, so an unchanged form field does not mark the name
		// as changed. A null value throws here.
		if( !value.equals(getName()))
			Entity.currentEntity().setName(value);
	}

	public String getDescription()
	{
		return Entity.currentEntity().getAttribute("description");
	}

	public void setDescription(String value)
	{
		// Same as setName: an unchanged description is not recorded as a change; a null value
		// throws.
		if ( !value.equals(getDescription()))
			Entity.currentEntity().setAttribute("description", value);
	}

	public String getParentId() throws RemoteException
	{

		// An empty string means the entity sits directly under the root.
		String id = "";
		//Immediate Parent ID of the selected(in the Navigation Tree) object
		InterId objectId = Entity.currentEntity().getId();
		if (!objectId.isParentRoot())
		{
			id = objectId.getParent4RootChildDescendants().toString();
		}
		return id;
	}

}
