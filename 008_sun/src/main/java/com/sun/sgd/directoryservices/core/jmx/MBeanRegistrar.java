package com.sun.sgd.directoryservices.core.jmx;

import com.sun.sgd.directoryservices.util.Logger;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

/**
 * Global utility for convenient registration of Managed Beans for monitoring
 * purposes by implementors of this Directory Services API.
 * 
 * <p>All Directory Services MBeans are registered with the platform
 * MBeanServer under the domain <code>com.sun.directoryservices</code>.
 * Registration only takes place when management is enabled through the
 * system property <code>com.sun.directoryservices.management.isEnabled</code>;
 * otherwise register requests are ignored.</p>
 * 
 * <p>Global beans, such as the diagnostics bean, are registered when this
 * class is loaded.</p>
 */
public class MBeanRegistrar {

    /**
     * Core of all Directory Services objects under the standard JDK mbeanserver
     */
    public static final String DIRECTORYSERVICES_DOMAIN = "com.sun.directoryservices";
     
    /**
     * Beans registered for the whole library
     */
    private static final ManagedBean[] global;
    static {
        // The array must be filled before registerGlobalBeans runs, since that method walks it
        // during class initialisation.
        global = new ManagedBean[] { new DiagnosticsBean() };
        // Global beans are registered only if management is enabled when the class loads; enabling
        // it later needs an explicit call to registerGlobalBeans.
        registerGlobalBeans();
    }
    
    /**
     * Register the provided ManagedBean to the DS API MBeanServer. If a name is
     * provided in the ManagedBean, it is part of the registered ObjectName.
     * @param managedBean to register with DS API domain i.e., underneath its subtree
     */
    public static void register(ManagedBean managedBean) {
        // When management is disabled the bean is never created, so getBean has no side effects
        // then.
        if (MBeanRegistrar.isEnabled()) {
            try {
                Object bean = managedBean.getBean();
                ObjectName name = MBeanRegistrar.generateBeanName(managedBean);

                MBeanServer jmxServer = ManagementFactory.getPlatformMBeanServer();
                // Registering a second bean under an existing ObjectName fails and is only logged
                // as a warning, so callers never see the failure.
                jmxServer.registerMBean(bean, name);
                Logger.INFO.log(MBeanRegistrar.class,
                        "Registered MBean {0} as {1}", new Object[]{bean, name});
            } catch (Exception e) {
                Logger.WARNING.log(MBeanRegistrar.class,
                        "Failed to register MBean {0} : {1}", new Object[]{managedBean, e});
            }
        }
    }

    /**
     * Unregister the provided managedBean from the DS API MBeanServer if registered.
     * @param managedBean to unregister (e.g., by reregistering a new bean version)
     */
    public static void unregister(ManagedBean managedBean) {
        if (MBeanRegistrar.isEnabled()) {
            try {
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                // The name is rebuilt from the type and name, so the bean must return the same
                // values it had when registered.
                server.unregisterMBean(generateBeanName(managedBean));
            } catch (Exception e) {
                Logger.WARNING.log(MBeanRegistrar.class,
                        "Failed to unregister MBean {0} : {1}", new Object[]{managedBean, e});
            }
        }
    }

    /**
     * Unregister all beans of the DS API domain from the MBeanServer.
     */
    public static void unregisterAll() {
        if (MBeanRegistrar.isEnabled()) {
            try {
                MBeanServer jmxServer = ManagementFactory.getPlatformMBeanServer();
                // a bare domain is not a valid ObjectName, so match every bean in it
                for (ObjectName name : jmxServer.queryNames(new ObjectName(DIRECTORYSERVICES_DOMAIN + ":*"), null)) {
                    // An exception on one bean stops the loop, leaving the remaining beans
                    // registered.
                    jmxServer.unregisterMBean(name);
                }
            } catch (Exception e) {
                Logger.WARNING.log(MBeanRegistrar.class,
                        "Failed to unregister all MBeans : {0}", e.toString());
            }
        }
    }
    
    /**
     * Register known global MBeans for the Directory Services library.
     * This includes the MBean for standard runtime diagnostics.
     */
    public static void registerGlobalBeans() {
        for (ManagedBean globalBean : global)
            register(globalBean);
    }

    /**
     * Construct an ObjectName for the given Directory Service MBean.
     * @param bean a sub-type of ManagedBean requesting standard DS API
     * naming, which is <code>com.sun.directoryservices:Type=Foo[,Name=Bar]</code>
     * 
     * @return a unique ObjectName reference for the MBeanServer
     * @throws MalformedObjectNameException if the name given is not proper
     */
    protected static ObjectName generateBeanName(ManagedBean bean)
            throws MalformedObjectNameException {
        String name = bean.getBeanName();
        // For example type Cache and name Users give
        // com.sun.directoryservices:Type=Cache,Name="Users"; a null name omits the Name key. The
        // name is quoted, as a service id holds '=' and ','.
        return new ObjectName(DIRECTORYSERVICES_DOMAIN
                + ":Type=" + bean.getBeanType()
                + (name != null ? ",Name=" + ObjectName.quote(name) : ""));
    }
    
    /**
     * Specifies if MBeans should be attached to a JMX Server
     * @return if the system property 'com.sun.directoryservices.management.isEnabled' is true
     */
    public static boolean isEnabled() {
        // Only the case-insensitive value "true" enables management; a missing property or any
        // other value disables it.
        return Boolean.getBoolean("com.sun.directoryservices.management.isEnabled");
    }
    
    /**
     * Enables/Disables registration of MBeans for Directory Services managed beans.
     * If false, register requests will simply be ignored.
     * @param enabled boolean for registration activation
     */
    public static void setEnabled(boolean enabled) {
        if (enabled) {
            System.setProperty("com.sun.directoryservices.management.isEnabled", "true");
        } else {
            // Clearing the property, rather than setting it to false, returns isEnabled to its
            // default of false.
            System.clearProperty("com.sun.directoryservices.management.isEnabled");
        }
    }
    
    /**
     * Global system MBean for managing access to logging at the Directory Services level.
     */
    protected static class DiagnosticsBean implements ManagedBean {

        /**
         * {@inheritDoc}
         */
        @Override
        public String getBeanType() {
            return "Diagnostics";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getBeanName() {
            // the diagnostics bean is unique, so it has no name
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Object getBean() throws NotCompliantMBeanException {
            // Each call builds a new Diagnostics with its own console handler.
            return new Diagnostics();
        }
        
    }
    
}
