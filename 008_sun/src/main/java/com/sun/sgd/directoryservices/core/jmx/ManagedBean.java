package com.sun.sgd.directoryservices.core.jmx;

import javax.management.NotCompliantMBeanException;

/**
 * A Managed Bean in the Directory Services library allows Beans related to 
 * internal mechanisms to be created and shared with external callers via JMX.
 * 
 * <p>Implementations supply the type and optional name used to build the
 * ObjectName of the bean, and the bean object itself. All MBeans registered
 * through {@link MBeanRegistrar} are found under the domain name
 * <code>com.sun.directoryservices</code>.</p>
 */
public interface ManagedBean {

    /**
     * Return the type for this managed bean.
     * @return the type of this bean
     */
    String getBeanType();

    /**
     * Access the name of this Bean when registered to the MBeanServer. If
     * the given type of bean is unique across all future instances, return
     * null.
     * @return the name of this bean, which can be generated or a specific name depending on the impl
     */
    String getBeanName();
    
    /**
     * Access the actual bean for this Managed Bean, to be registered with
     * the MBeanServer.
     * @return the MBean object
     * @throws NotCompliantMBeanException if the bean is not a compliant MBean
     */
    Object getBean() throws NotCompliantMBeanException;
    
}
