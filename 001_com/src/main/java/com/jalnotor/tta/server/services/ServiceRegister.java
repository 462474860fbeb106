package com.jalnotor.tta.server.services;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.common.JServerComponent;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.common.JServerComponentException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.DirContext;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class registers server services and manages their lifecycle.
 * <p>
 * The ServiceRegister class takes care of starting, running and being
 * responsible for each service.
 * <p>
 * Classes that implement the IService interface are deemed to be services.
 * All services must implement the com.jalnotor.tta.server.services.IService
 * interface.
 * <p>
 * <b>Naming Services</b>
 * <p>
 * A service must have a name. The ServiceRegister uses a service's name to
 * identify it during its lifecycle. Services are given names at registration
 * and may be de-registered and re-registered during execution if their names
 * change. Two services with the same name cannot be registered simultaneously.
 * <p>
 * In the current version of the ServiceRegister class, service names must also
 * be unique.
 * <p>
 * <b>Starting Services</b>
 * <p>
 * The ServiceRegister class starts services by calling their start() method.
 * Passed to the start() method are an IServerPolicy instance and a
 * javax.naming.directory.DirContext instance.
 * <p>
 * When they start, services must be able to retrieve the value of any given
 * policy ( that is either any parameter of the policy itsef or any of the
 * underlying parameters from its JNDI subcontexts).
 * <p>
 * <b>Running Services</b>
 * <p>
 * The Service instances themselves are responsible for managing their execution
 * threads.
 * <p>
 * The ServiceRegister class waits for services to start before starting the
 * following one up.
 * <p>
 * When a service is in the process of starting ( including the time when it is
 * preparing its threads for running ) it is expected to manage errrors,
 * exceptions, etc on its own. If a service does not re-throw an unhandled
 * exception, the ServiceRegister instance takes for granted that it started
 * with success and continues on the list.
 * <p>
 * Services can only reliably access each other from the time they are running,
 * after the ServiceRegister instance has started them all. Services retrieve
 * each other by name using getService(String).
 *
 * @see com.jalnotor.tta.server.config.ServerPolicy#getInitialTFNContext()
 * @see javax.naming.directory.DirContext
 */
public class ServiceRegister extends JServerComponentBean {
	private static final long serialVersionUID = 7392793532941953711L;
	private static final ServicesLogPolicy log = ServicesLogPolicy.POLICY;
	/**
	 * Default services.
	 */
	protected IService[] defaultServices = new IService[0];

	/**
	 * Names of the default services.
	 */
	static volatile String[] defaultServiceNames = {
			".../_beans/com.jalnotor.tta.server.server.ServerStatusService",
			".../_beans/com.jalnotor.tta.server.server.RedirectionService",
			".../_beans/com.jalnotor.tta.server.billing.BillingService",
			".../_beans/com.jalnotor.tta.server.billing.DecayService",
			".../_beans/com.jalnotor.tta.server.security.ssl.SSLService",
			".../_beans/com.jalnotor.tta.server.security.SecurityService",
			".../_beans/com.jalnotor.tta.server.loadbalancing.service.LBS",
			".../_beans/com.jalnotor.tta.server.services.FlusherService",
			".../_beans/com.jalnotor.tta.server.services.MasterWatcher",
			".../_beans/com.jalnotor.tta.server.services.DeviceService",
			".../_beans/com.jalnotor.tta.server.printing.PrintingHousekeepingService",
			".../_beans/com.jalnotor.tta.server.services.MemoryMonitorService",
			".../_beans/com.jalnotor.tta.server.loadbalancing.tier3.StatsCollectionService",
			".../_beans/com.jalnotor.tta.server.printing.PrintAdmService",
			".../_beans/com.jalnotor.tta.server.services.DirectoryWatchService",
			".../_beans/com.oracle.sgd.server.passcache.PasscacheManagerService",
			".../_beans/com.oracle.sgd.server.passcache.PasscacheAuditService",
			".../_beans/com.jalnotor.tta.server.services.JammService"
	};

	/**
	 * Registry of the IService instances managed by the ServiceRegister class.
	 * The components of the registry are instances of classes that implement the
	 * IService interface. Each entry is indexed with the name string that was
	 * used to register the service.
	 *
	 * @see java.lang.String
	 * @see com.jalnotor.tta.server.services.IService
	 */
	private final Hashtable<String, IService> services = new Hashtable<String, IService>();

	private transient ExternalLauncher helper;

	public ServiceRegister() {
		super();
	}

	public void initialiseBean(Reference reference, Name name, Context context)
			throws NamingException {
		final String version = getVersion();
		// Each version check that passes appends one more name to the end of the shared static list.
		if (compareVersions(version, "3.10.000") < 0) {
			int defaultNamesCount = defaultServiceNames.length;
			String[] newDefaultServiceNames = new String[defaultNamesCount + 1];
			System.arraycopy(defaultServiceNames, 0, newDefaultServiceNames, 0,
					defaultNamesCount);
			// Nothing here checks whether the name is already in the list, so this name can appear
			// twice, and so can the ones appended below.
			newDefaultServiceNames[defaultNamesCount] = ".../_beans/com.jalnotor.tta.server.services.DeviceService";
			defaultServiceNames = newDefaultServiceNames;
		}
		if (compareVersions(version, "3.10.506") < 0) {
			int defaultNamesCount = defaultServiceNames.length;
			String[] newDefaultServiceNames = new String[defaultNamesCount + 1];
			System.arraycopy(defaultServiceNames, 0, newDefaultServiceNames, 0,
					defaultNamesCount);
			newDefaultServiceNames[defaultNamesCount] = ".../_beans/com.jalnotor.tta.server.printing.PrintingHousekeepingService";
			defaultServiceNames = newDefaultServiceNames;
		}
		if (compareVersions(version, "3.11.902") < 0) {
			int defaultNamesCount = defaultServiceNames.length;
			String[] newDefaultServiceNames = new String[defaultNamesCount + 1];
			System.arraycopy(defaultServiceNames, 0, newDefaultServiceNames, 0,
					defaultNamesCount);
			newDefaultServiceNames[defaultNamesCount] = ".../_beans/com.jalnotor.tta.server.services.MemoryMonitorService";
			defaultServiceNames = newDefaultServiceNames;
		}

		// Unlike the other checks, this one first calls isPresent(), so PrintAdmService is only
		// added when it is missing.
		if (compareVersions(version, "3.30.000") < 0
				&& !isPresent("com.jalnotor.tta.server.printing.PrintAdmService"))
			addBeanAtEnd(".../_beans/com.jalnotor.tta.server.printing.PrintAdmService");

		if (compareVersions(version, "3.30.404") < 0) {
			int defaultNamesCount = defaultServiceNames.length;
			String[] newDefaultServiceNames = new String[defaultNamesCount + 1];
			System.arraycopy(defaultServiceNames, 0, newDefaultServiceNames, 0,
					defaultNamesCount);
			newDefaultServiceNames[defaultNamesCount] = ".../_beans/com.jalnotor.tta.server.loadbalancing.tier3.StatsCollectionService";
			defaultServiceNames = newDefaultServiceNames;
		}

		// This check uses "greater than", so it applies to versions newer than 5.20.000. The other
		// checks apply to older versions.
		if (compareVersions(version, "5.20.000") > 0
				&& !isPresent("com.oracle.sgd.server.passcache.PasscacheManagerService")) {
			int defaultNamesCount = defaultServiceNames.length;
			String[] newDefaultServiceNames = new String[defaultNamesCount + 1];
			System.arraycopy(defaultServiceNames, 0, newDefaultServiceNames, 0,
					defaultNamesCount);
			newDefaultServiceNames[defaultNamesCount] = ".../_beans/com.oracle.sgd.server.passcache.PasscacheManagerService";
			defaultServiceNames = newDefaultServiceNames;
		}

		if (compareVersions(version, "5.20.000") > 0
				&& !isPresent("com.oracle.sgd.server.passcache.PasscacheAuditService")) {
			int defaultNamesCount = defaultServiceNames.length;
			String[] newDefaultServiceNames = new String[defaultNamesCount + 1];
			System.arraycopy(defaultServiceNames, 0, newDefaultServiceNames, 0,
					defaultNamesCount);
			newDefaultServiceNames[defaultNamesCount] = ".../_beans/com.oracle.sgd.server.passcache.PasscacheAuditService";
			defaultServiceNames = newDefaultServiceNames;
		}

		// The default names have to be adjusted before the superclass initialises the bean, since
		// that call runs after them.
		super.initialiseBean(reference, name, context);
	}

	// True if name can be found inside one of the defaultServiceNames[].
	private boolean isPresent(String name) {
		boolean result = false;

		if (name == null)
			return result;

		for (int i = 0; i < defaultServiceNames.length; i++) {
			// This is a substring match, so a short name also counts as present when it is part of
			// a longer entry's name.
			if (defaultServiceNames[i].indexOf(name) > -1) {
				result = true;
				break;
			}
		}

		return result;
	}

	private void addBeanAtEnd(String TFNname) {
		addBeanAfter(TFNname, null);
	}

	/**
	 * Inserts a bean name into defaultServiceNames.
	 *
	 * @param beanTFN     example. .../_beans/com.jalnotor.tta.server.billing.
	 *                    BillingServiceTest
	 * @param prevBeanTFN example. ".../_beans/com.jalnotor.tta.server.billing.DecayService"
	 *                    bean name after which the new bean should be inserted.
	 *                    null means add at the end.
	 */
	private void addBeanAfter(String beanTFN, String prevBeanTFN) {
		if (beanTFN == null)
			return;
		// If the list is null it starts out holding only beanTFN, and the code below then inserts
		// beanTFN a second time.
		if (defaultServiceNames == null) {
			synchronized (ServiceRegister.class) {
				if (defaultServiceNames == null)
					defaultServiceNames = new String[] { beanTFN };
			}
		}

		// Insert right after prevBeanTFN, or at the end if it is null or not found.
		int insertAt = 0;
		if (prevBeanTFN != null) {
			// If prevBeanTFN is not found, the loop ends with insertAt equal to the length, so the
			// name goes at the end. For example, inserting after entry 2 of a 5-entry list gives
			// insertAt = 3.
			for (; insertAt < defaultServiceNames.length; ++insertAt) {
				if (defaultServiceNames[insertAt].equals(prevBeanTFN)) {
					++insertAt;
					break;
				}
			}
		} else
			insertAt = defaultServiceNames.length;

		// A new array is built and assigned in a single write, so readers of the volatile field
		// see either the old list or the new one, never a half-filled array.
		String[] tmpS = new String[defaultServiceNames.length + 1];

		System.arraycopy(defaultServiceNames, 0, tmpS, 0, insertAt);
		tmpS[insertAt] = beanTFN;
		if (insertAt < defaultServiceNames.length) {
			System.arraycopy(defaultServiceNames, insertAt, tmpS, insertAt + 1,
					defaultServiceNames.length - insertAt);
		}
		defaultServiceNames = tmpS;
	}

	/**
	 * This method initialises the the ServiceRegister instance. It registers
	 * the default Services, if any.
	 */
	public void initialiseJServerComponent() throws JServerComponentException {
		super.initialiseJServerComponent();

		NamedBean[] defaultServices = null;
		// The registry lock is held for the whole pass, so no other thread can register or look up
		// services with the lock until all defaults are in.
		synchronized (services) {
			defaultServices = getDefaultServices();

			for (int i = 0; i < defaultServices.length; ++i) {
				String defaultServiceName = null;
				try {
					defaultServiceName = defaultServices[i].getName();
					// The key used is the bean's own getName(), not the NamedBean name. A failure
					// is logged and the loop moves on, so one bad bean does not stop the rest from
					// registering.
					registerService(
							(IService) defaultServices[i].getBean(),
							((JServerComponent) defaultServices[i].getBean())
									.getName());
				} catch (Exception e) {
					log.cannotRegisterServiceBean(defaultServiceName, e);
				}
			}
		}
	}

	/**
	 * This method returns an array of the defaults Services registered at
	 * initialisation.
	 *
	 * @see com.jalnotor.tta.server.services.ServiceRegister
	 */
	public NamedBean[] getDefaultServices() {
		return getNamedBeans(defaultServices, defaultServiceNames);
	}

	/**
	 * This method sets the the default Services to be registered at
	 * initialisation.
	 *
	 * @see com.jalnotor.tta.server.services.ServiceRegister
	 */
	public void setDefaultServices(NamedBean[] defaultServices) {
		// The static name list is replaced for every instance. If a bean fails to load, its name
		// is kept but its slot in defaultServices stays null.
		this.defaultServices = new IService[defaultServices.length];
		defaultServiceNames = new String[defaultServices.length];
		for (int i = 0; i < defaultServices.length; ++i) {
			String defaultServiceName = defaultServices[i].getName();
			try {
				defaultServiceNames[i] = defaultServiceName;
				this.defaultServices[i] = (IService) defaultServices[i]
						.getBean();
			} catch (Exception e) {
				log.cannotLoadServiceBean(defaultServiceName, e);
			}
		}
	}

	/**
	 * This method registers a service by its name.
	 *
	 * @param service service instance
	 * @param name service name
	 * @see java.lang.String
	 * @see com.jalnotor.tta.server.services.IService
	 */
	public void registerService(IService service, String name)
			throws ServiceException {
		synchronized (services) {
			// Registering a name that is already taken throws instead of replacing the existing
			// service.
			if (services.containsKey(name)) {
				throw new ServiceAlreadyExistsException();
			}
			services.put(name, service);
		}
	}

	/**
	 * This method de-registers a service by its name.
	 *
	 * @param name service name
	 * @see java.lang.String
	 * @see com.jalnotor.tta.server.services.IService
	 */
	public void deRegisterService(String name) throws ServiceException {
		synchronized (services) {

			if (!services.containsKey(name)) {
				throw new NoSuchServiceException();
			}
			services.remove(name);
		}
	}

	/**
	 * This method retrieves a service from its name.
	 *
	 * @param name service name
	 * @return service instance
	 * @see java.lang.String
	 * @see com.jalnotor.tta.server.services.IService
	 */
	public IService getService(String name) throws ServiceException {
		// There is no lock here because Hashtable's get() is itself synchronized. A name that is
		// not registered throws instead of returning null.
		IService service = services.get(name);
		if (service == null) {
			throw new NoSuchServiceException();
		}
		return service;
	}

	/**
	 * This method retrieves services depending on their runtime type. This is how
	 * registered services are retrieved depending on the common behaviour they are
	 * expected to have. A service will be returned here only if it is of type
	 * serviceclass or an extension or implementation of this type.
	 *
	 * @param serviceClass the class of which we want to retrieve all the specialisations
	 *                     registered on the ServiceRegister class.
	 * @return enumeration of service instances.
	 * @see java.lang.String
	 * @see com.jalnotor.tta.server.services.IService
	 */
	public Enumeration getServices(Class serviceClass) {
		synchronized (services) {
			// The matches are copied into a new Vector while the lock is held, so the enumeration
			// that is returned is unaffected by later changes to the registry.
			Vector servicesClassVector = new Vector();
			Enumeration e = services.elements();
			while (e.hasMoreElements()) {
				IService service = (IService) e.nextElement();
				if (serviceClass.isAssignableFrom(service.getClass())) {
					servicesClassVector.addElement(service);
				}
			}
			return servicesClassVector.elements();
		}
	}

	/**
	 * This method is used to retrieve a snapshot of the registered services.
	 *
	 * @return enumeration of service instances.
	 * @see java.lang.String
	 * @see com.jalnotor.tta.server.services.IService
	 */
	public Enumeration getServices() {
		// Enumerating a clone gives a snapshot that later register or deregister calls cannot
		// change.
		return ((Hashtable) services.clone()).elements();
	}

	/**
	 * This method is used to try and terminate registered services.
	 *
	 * @see com.jalnotor.tta.server.services.IService
	 */
	public void shutdownNow() {
		synchronized (services) {
			Enumeration e = services.elements();
			while (e.hasMoreElements()) {
				IService service = (IService) e.nextElement();
				try {
					service.shutdownNow();
					log.serviceShutdownSuccess(service);
				} catch (Exception forceShutdownException) {
					log.forceServiceShutdownFailure(service,
							forceShutdownException);
				}
			}
		}
	}

	/**
	 * This method is used to try and terminate registered services cleanly.
	 *
	 * @see com.jalnotor.tta.server.services.IService
	 */
	public void shutdownNicely() {
		synchronized (services) {
			Enumeration e = services.elements();
			while (e.hasMoreElements()) {
				IService service = (IService) e.nextElement();
				try {
					// If the clean shutdown throws, the service is then shut down forcibly. Every
					// service gets its attempt, whatever happens to the others.
					service.shutdownNicely();
					log.serviceShutdownSuccess(service);
				} catch (Exception cleanShutdownException) {
					log.cleanServiceShutdownFailure(service,
							cleanShutdownException);
					try {
						service.shutdownNow();
						log.serviceShutdownSuccess(service);
					} catch (Exception forceShutdownException) {
						log.forceServiceShutdownFailure(service,
								forceShutdownException);
					}
				}
			}
		}
	}

	/**
	 * This method is used to start all registered services that are enabled in
	 * the server policy. Exceptions arising from the services themselves are
	 * caught when they arise ( that is during the startService(IService service,
	 * IServerPolicy serverPolicy, DirContext context) method execution ).
	 *
	 * @see com.jalnotor.tta.server.services.IService
	 */
	public void start() {
		// Retrieve system policy and initial context
		IServerPolicy serverPolicy = ServerPolicy.getServerPolicy();
		DirContext context = null;
		try {
			// If the context cannot be obtained, the exception is logged and the services are
			// started with a null context.
			context = serverPolicy.getInitialTFNContext();
		} catch (NamingException ne) {
			Logger.getLogger(ServiceRegister.class.getName()).log(Level.WARNING,
					"Cannot obtain initial naming context", ne);
		} catch (ConfigException ne) {
			Logger.getLogger(ServiceRegister.class.getName()).log(Level.WARNING,
					"Cannot obtain initial naming context", ne);
		}

		// Try and start registered services.
		synchronized (services) {
			Enumeration e = services.elements();
			while (e.hasMoreElements()) {
				IService service = (IService) e.nextElement();
				// Only services that the policy enables are started, one after another, in the
				// order the Hashtable enumerates them, which is not registration order.
				if (serverPolicy.isComponentEnabled(service)) {
					startService(service, serverPolicy, context);
				}
			}
		}
	}

	/**
	 * This method is used to start a service calling its start() method unless an
	 * exception arises. It requires a policy instance and a JNDI DirContext
	 * instance to be passed in the arguments in order to start the service.
	 * If starting fails, the service is shut down.
	 *
	 * @see com.jalnotor.tta.server.services.IService
	 */
	private void startService(IService service, IServerPolicy serverPolicy,
			DirContext context) {
		String serviceName = service.getName();
		try {
			// Any exception counts as a failed start. The service is then shut down cleanly, or
			// forcibly if that fails, and start() carries on with the next service.
			service.start(serverPolicy, context);
			log.serviceStarted(service);
		} catch (Exception startException) {
			log.cannotStartService(serviceName, startException);
			try {
				service.shutdownNicely();
				log.serviceShutdownSuccess(service);
			} catch (Exception cleanShutdownException) {
				try {
					log.cleanServiceShutdownFailure(service,
							cleanShutdownException);
					service.shutdownNow();
					log.serviceShutdownSuccess(service);
				} catch (Exception forceShutdownException) {
					log.forceServiceShutdownFailure(service,
							forceShutdownException);
				}
			}
		}
	}

	/**
	 * This method calls the <code>status(XMLStreamWriter)</code> method of each
	 * registered service ( that is each member of the register list ). If a service
	 * fails to write to the given writter, the exception is caught and ignored.
	 * The registered services status methods should PLACE any data in an empty
	 * <code>&lt;service&gt;</code> XML element and verify it is well formed.
	 *
	 * @see com.jalnotor.tta.server.services.IService
	 * @see javax.xml.stream.XMLStreamWriter
	 */
	public void status(XMLStreamWriter writer) {
		// Call status() for each registered service
		synchronized (services) {
			Enumeration e = services.elements();
			while (e.hasMoreElements()) {
				// Each service's status call is guarded on its own, so one failing service neither
				// stops the others nor leaves the writer's caller with an exception.
				try {
					((IService) e.nextElement()).status(writer);
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Lazily creates the external launcher. Returns null if it cannot be
	 * created.
	 */
	public synchronized ExternalLauncher getExternalLauncher() {
		// Creation is tried again on every call until it succeeds. Each failure is logged and null
		// is returned.
		try {
			if (helper == null) {
				helper = new ExternalLauncher();
			}

		} catch (IOException ioe) {
			log.externalLauncherCreationFailure(ioe);
		}

		return helper;
	}
}
