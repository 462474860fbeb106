package com.sun.sgd.directoryservices.core.jmx;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.management.ServiceMBean;
import com.sun.sgd.directoryservices.core.service.GenericDirectoryService;

import javax.management.NotCompliantMBeanException;
import javax.management.StandardMBean;
import javax.naming.NamingException;

/**
 * Standard MBean implementation for the GenericDirectoryService.
 * 
 * <p>Gives an overall view of the state of a directory service and its
 * connector, and allows connecting and disconnecting it. Public members
 * use java.* types instead of internally used types.</p>
 * @see ServiceMBean
 */
public class ServiceManager extends StandardMBean implements ServiceMBean {

    private GenericDirectoryService theRef;
    
    /**
     * Construct a basic bean for a standard DirectoryService component.
     * @param theRef to the GenericDirectoryService for the remote server
     * @throws NotCompliantMBeanException if the ServiceMBean changes
     */
    public ServiceManager(GenericDirectoryService theRef)
            throws NotCompliantMBeanException {
        // Only ServiceMBean operations are exposed through JMX.
        super(ServiceMBean.class);
        this.theRef = theRef;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getConnectionUrl() {
        return theRef.getConnector().getCurrentServerUri();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String disconnect() throws NamingException {
        // The result is converted to a String so JMX clients need no library types.
        return theRef.disconnect().toString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String connect() throws NamingException {
        // Connecting from JMX always uses a fresh, empty set of directory controls.
        return theRef.connect(new DirectoryControls()).toString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getUsingCount() {
        // Reports the connector's read count as the number of current users.
        return theRef.getConnector().getConnectionReadCount();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReconfiguring() {
        // True while the connection write lock is held, which is reported as a reconfiguration in
        // progress.
        return theRef.getConnector().isConnectionWriteLocked();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getAuthMode() {
        return theRef.getUserManager().getAuthAgent().getAuthMode();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        return theRef.getServiceUri().getScheme();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getVersionInfo() throws NamingException {
        return theRef.getVersion();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserManagerName() {
        return theRef.getUserManager().toString();
    }
    
}
