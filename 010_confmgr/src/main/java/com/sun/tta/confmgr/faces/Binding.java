/*
 * Static helpers that build JSF EL method and value bindings from expression strings.
 * createBinding gets the Application through FactoryFinder, while createValueBinding needs a
 * current FacesContext.
 */
package com.sun.tta.confmgr.faces;

import javax.faces.FactoryFinder;
import javax.faces.application.Application;
import javax.faces.application.ApplicationFactory;
import javax.faces.context.FacesContext;
import javax.faces.el.MethodBinding;
import javax.faces.el.ValueBinding;

public abstract class Binding {

	public static MethodBinding createBinding(String bindingString, Class[] params) {
		
		
		MethodBinding retObj;
		
		// The factory is looked up by key, so no FacesContext is dereferenced here.
		ApplicationFactory appFactory = (ApplicationFactory) FactoryFinder.getFactory(FactoryFinder.APPLICATION_FACTORY);
        Application application = appFactory.getApplication();
        retObj = application.createMethodBinding(bindingString, params);
        
		return retObj;
	}
	
	public static ValueBinding createValueBinding(String bindingString) {
		
        Application application = FacesContext.getCurrentInstance().getApplication();
        ValueBinding vb = application.createValueBinding(bindingString);
        
        return vb;
	}
}
