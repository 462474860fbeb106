package com.jalnotor.tta.server.common;

import com.jalnotor.jndi.beans.NamedBean;

import java.util.Enumeration;

import javax.naming.NamingException;

/**
 * Superclass for components which want to implement the JServerComponent
 * interface. The get/setName() methods are provided to allow easy configuration
 * of the component.
 * 
 * 
 * 
 */

public class JServerComponentBean extends ServerBean implements JServerComponent {

    private static final long serialVersionUID = -309929936660475163L;
    private String beanName;

    public JServerComponentBean() {
        // The default name is the fully qualified class name until setName overrides it.
        beanName = getClass().getName();
    }

    /**
     * Sets the name of the component.
     * 
     * @param name
     *            the name of the component.
     */
    public void setName(String name) {
        beanName = name;
    }

    /**
     * Gets the name of the component. Defaults to the class name.
     * 
     * @return the name of the component
     */
    public String getName() {
        return beanName;
    }

    /**
     * This method is called when the JServer starts up, and the jndi namespace
     * has been initialised.
     * 
     * @throws JServerComponentException
     *             if anything goes wrong during initialisation.
     */
    public void initialiseJServerComponent() throws JServerComponentException {
        // Initialise all nested components.
        Enumeration e = getPropertyValuesByType(NamedBean.class);
        while (e.hasMoreElements()) {
            NamedBean bean = (NamedBean) e.nextElement();
            try {
	        if (bean.getBean() instanceof JServerComponent) {
                    ((JServerComponent) bean.getBean()).initialiseJServerComponent();
                }
            }catch (NamingException ne) {
            	  // Nothing to do
            }

        }

        // Initialise all directly nested ServerComponent instances.
        Enumeration en = getPropertyValuesByType(JServerComponent.class);
        while (en.hasMoreElements()) {
            JServerComponent component = (JServerComponent) en.nextElement();
            if (component != null)
                component.initialiseJServerComponent();
        }
    }
}
