package com.jalnotor.tta.server.license;

import com.jalnotor.cid.cache.DictionaryCache;
import com.jalnotor.cid.common.Scheduler;
import com.jalnotor.cid.common.util.CountTable;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.connection.josi.JosiObject;
import com.jalnotor.tta.common.jndi.provider.config.ConfigContext;
import com.jalnotor.tta.common.license.EvaluationKey;
import com.jalnotor.tta.common.license.ILicenseCallback;
import com.jalnotor.tta.common.license.LicenseKey;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.server.JServerError;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.event.NamingEvent;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The license model.
 * <p>When running inside the server this object is bound as {@code licensemodel} under the status service root
 * of the Lorranix Naming Tree, so that callers can obtain license information from it.
 * It also reacts to configuration changes in the Lorranix Naming Tree to keep up to date.</p>
 */
public class SlaveOnlyLicenseModel implements JosiObject, ILicenseModel, ILicenseCallback {
    
	private static final long serialVersionUID = -271163288644994123L;
	private static int INITIAL_SIZE;
	
	/** license data structures in use, and locks to change them */
	
	/** Simple lock to use. Note the use of "fair" locking. */
	protected final ReentrantReadWriteLock dataChangingLock = new ReentrantReadWriteLock(true); 
	private static final String BASE_TYPE;
	/** Is true when eval expires. */
	private boolean isEvalExpired;
	private transient boolean inServer;
	
	protected boolean evalMode;
	private Date evalExpires;
	private final LicenseConfig licenseConfig;
	/** Resource bundle used for the command line output */
	private transient ResourceBundle cmdLineOutput;
	/** Resource bundle name for internationalization **/
	public static final String LICENSE_BUNDLE = "com.jalnotor.tta.server.license.LicenseMessage";
	/** A table containing the user's licenses (the type and count) according to license keys */
	protected LicenseTable licenseKeyTable;
	private SamplesWindow samplesWindow;
	protected final CountTable currentSamplePeakUsageTable;
	private transient Scheduler sampleSchedule;
	/** true if license limit is reached, false otherwise */
	private boolean licenseLimitReached;
	protected transient Dictionary userENSNameCache;	
	protected final LicenseMapping licenseMapping; // Is null when not in server
	protected final Map <String, SessionState> sessionObjectTable;
	protected final Map <String, CountTable> usageTable; // usageTable Maps type of license to count table
	
	/** The stored information about what license types are currently in use. */
	protected final CountTable licenseTable;
	private Integer arraySize;
	/** indicates when startThreads is still needed */
	private boolean needThreadStart;
	
	static {
		// The session table is sized from the maximum webtop sessions, roughly dividing by the
		// default load factor of 0.75. For example, 30 sessions give 4*30/3+1 = 41, and 10 or
		// fewer give 16.
		if (BasicServerPolicy.getBasicServerPolicy().isServer()) {
			int x = ServerPolicy.getServerPolicy().getMaxWebtopSessions();
			if (x > 10) {
				INITIAL_SIZE = (4 * x / 3) + 1;
			} else {
				INITIAL_SIZE = 16;
			}
		} else {
			INITIAL_SIZE = 16;
		}
		// BASE_TYPE is the name of component 0. It is used as the base license in
		// isComponentLicensedForBaseUsers.
		BASE_TYPE = LicenseValues.stringOfComponent(0);
	}
	
	/**
	 * Launches timer threads for ENS name cache and sample writing, assuming they were needed but not yet started.
	 * This method can only be invoked once per instantiation. Uses {@code needThreadStart}
	 * to enforce this limitation.
	 * 
	 * @return {@code true} iff threads were started
	 */
	protected boolean startThreads() {
		// Check to ensure not already started.
		if (needThreadStart) {
			// The flag is cleared before the threads start, so a second call returns false. The
			// flag is set only in the constructor's non-shared, in-server path.
			needThreadStart = false;
			new Thread((Runnable)userENSNameCache,"License sample ENS name cache timeout thread").start();
            sampleSchedule = new Scheduler(samplesWindow,samplesWindow);
            new Thread(sampleSchedule,"License samples window writer").start();
            return true;
		}
		return false;
	}
	
	/**
	 * Creates an instance of SlaveOnlyLicenseModel. If the base parameter is null the model is built up containing -
	 * <UL>
	 * <li> The evaluation mode status of this server, the expiration date if in evaluation mode
	 * <li> The attribute mapping (between session attributes and sets of license types that they require) we are currently using.
	 * <li> The correspondence between users and the sessions they hold.
	 * <li> The correspondence between license types and counts of the users who hold them.
	 * <li> The license keys themselves.
	 * <li> <B>in the server only:</B> A set of samples taken for this server, along with tables of peak usage since
	 *      samples were taken on them.
	 * </UL>
	 * 
	 * <p>If non-null then the new SlaveOnlyLicenseModel takes over the state held by the one passed.</p>
	 * 
	 * @param base	if non-null then the state of this SlaveOnlyLicenseModel is shared instead of being
	 *              built up - see above for details
	 * @param inServer	true if we are inside the TFN and false if we are 
	 *                  external
	 * @param context the (initial) DirContext that the server will use to 
	 *                access TFN, if null the initial TFN context is used
	 */
	public SlaveOnlyLicenseModel(SlaveOnlyLicenseModel base, boolean inServer, DirContext context) {
		
		this.inServer = inServer;

		try {				 
			IBasicServerPolicy basicServerPolicy = BasicServerPolicy.getBasicServerPolicy();
			
			// A shared base reuses the same table objects, so changes made through either model
			// are visible to both. The evaluation flags and the cached array size are copied or
			// left unset.
			if (base != null) {
				this.evalMode = base.evalMode;
				this.evalExpires = base.evalExpires;
				this.licenseConfig = base.licenseConfig;
				this.licenseMapping = base.licenseMapping;
				this.licenseTable = base.licenseTable;
				this.sessionObjectTable = base.sessionObjectTable;
				this.licenseKeyTable = base.licenseKeyTable;
				this.usageTable = base.usageTable;
				this.samplesWindow = base.samplesWindow;
				this.currentSamplePeakUsageTable = base.currentSamplePeakUsageTable;
				this.sampleSchedule = base.sampleSchedule;
				this.licenseLimitReached = base.licenseLimitReached;
				this.userENSNameCache = base.userENSNameCache;
			} else {
				this.sessionObjectTable = new HashMap<String, SessionState>(8 * INITIAL_SIZE);
				this.usageTable = new HashMap<String, CountTable>();
				this.licenseTable = new CountTable(); 
				// The default is 4320 minutes. Multiplying by 60000 gives milliseconds, so the
				// default is 259,200,000 ms, or three days.
				long timeoutMins = Long.parseLong(System.getProperty("com.jalnotor.tta.server.license.userENSNameCache", "4320"));
				this.userENSNameCache = new DictionaryCache(
						60000 * timeoutMins, INITIAL_SIZE);
				this.currentSamplePeakUsageTable = new CountTable(new Hashtable());
				this.licenseConfig = new LicenseConfig(this, inServer, basicServerPolicy);
				this.licenseKeyTable = this.licenseConfig.getTotalLicenses();
				if (inServer) {
					needThreadStart = true;
					licenseMapping = new LicenseMapping();
					try {
						IServerPolicy serverPolicy = ServerPolicy.getServerPolicy();
						int len = serverPolicy.getLicenseSampleLength();
						int starthour = serverPolicy.getLicenseSampleStartHour();
						String filename = serverPolicy.getLicenseSampleFilename();
						samplesWindow = new SamplesWindow(len, starthour);
						// A stored window read from the file replaces the one built just above,
						// which is why the filename and start hour are set again afterwards.
						readSamplesWindow(filename);
						samplesWindow.setSampleFilename(filename);
						samplesWindow.setTimeOfDay(starthour);
					} catch (NumberFormatException se) {
						// It doesn't matter
					}
				} else {
					licenseMapping = null;
				}

				this.evalMode = licenseKeyTable.isEvalMode();
			}

			if (inServer) {
				Name fullServiceRoot = null;

				if (context == null)
					context = basicServerPolicy.getInitialTFNContext();

				fullServiceRoot = basicServerPolicy.getTFNLocalServiceRoot("status");
				DirContext status = (DirContext) context.lookup(fullServiceRoot);
				// The key data is loaded before the model is published under "licensemodel", so
				// callers never see it unloaded.
				licenseKeysChanged(false);
				status.rebind("licensemodel", this);
				samplesWindow.storeNextSample(sampleSchedule);
			}			
		} catch (Exception e) {
			LicenseLogPolicy.POLICY.errorDuringInit(e);
			throw new JServerError(e, true, true);
		}

	}

	/**
	 * Returns a user visible name for a given name key by looking up the bundle indexed by bprefix+bexp
	 * @param rb the bundle to return a string from
	 * @param bprefix the prefix of the bundle entry key
	 * @param bexp to index into bundle
	 * @return indexed string, if present else bexp
	 */
	public static String getRBName(ResourceBundle rb, String bprefix,
			String bexp) {
		try {
			return rb.getString(bprefix + "." + bexp);
		} catch (MissingResourceException e) {
			return bexp;
		}
	}

	/**
	 * Looks in filename for stored samples for later use
	 * @param filename name of the file to read
	 */
	protected void readSamplesWindow(String filename) {
		try {			
            if (filename == null)
            	return;
            // Any read failure leaves the freshly built window in place. The streams are closed
            // only on success.
            FileInputStream fis = new FileInputStream(filename);
            ObjectInputStream ois = new ObjectInputStream(fis);
            if (ois == null)
            	return;
            samplesWindow = (SamplesWindow)ois.readObject();
            ois.close();
        } catch (FileNotFoundException e) {
        } catch (StreamCorruptedException e) {
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
	}
	/**
	 * 
	 * @return Default false, logging for this instance.
	 */
	public boolean doLogging() {
		return false;
	}
	
	/**
	 * Find how many of a license type are present.
	 * @param table the LicenseTable to look in 
	 * @param licType the type of license to find
	 * @return a string representation of the count - unless unlimited then return unlimited
	 */
	private String getCountDescription(LicenseTable table, String licType) { 
		if (table.isUnlimited(licType) ) {
			return cmdLineOutput.getString("LicName.unlimited");
		} else {
			return "" + table.getint(licType);
		}
	}
	/**
	 * Returns a string indicating details of current license status.
	 *
	 * <p>The text strings are taken from the license resource bundle, with
	 * arguments substituted using {@code MessageFormat}.</p>
	 * @param policy Used to recalculate the license keys if needed
	 * @return a string of status
	 */
	@Override
	public String cmdLineStatus(IBasicServerPolicy policy) {
		boolean regen = false;
		// Key regeneration here happens only when keys were reset and have actually changed. No
		// sample is stored.
		if (BasicServerPolicy.licenseKeysReset() &&
			(licenseConfig.checkNewLicenseKeys(policy))) {
			regen = licenseConfig.regenerate(this, inServer, policy);
			if (regen)
				licenseKeysChanged(false);	// we don't check if the keys have changed, (checkNewLicenseKeys does that); we don't generate a sample either
		}

		cmdLineOutput = ResourceBundle.getBundle(LICENSE_BUNDLE);
		
		// We add this extra resource bundle layer to handle missing resources
		// returned by cmdLineoutput.getString();
		ResourceBundle bundle = new ResourceBundle() {
			@Override
			public Enumeration<String> getKeys() {
			    return cmdLineOutput.getKeys();
			}
			
			@Override
			protected Object handleGetObject(String key) {
				try {
					try {
						// This is the normal path
						return ((PropertyResourceBundle)cmdLineOutput).getString(key);
					} catch (ClassCastException cce) {
						return cmdLineOutput.getString(key);
					}
				} catch (MissingResourceException mre) {
					return key;
				}
			}
		};
		
		StringBuilder output = new StringBuilder();
		int	prodcode = policy.getProductCode();
		if (prodcode == -1) {
			// When no policy entry exists, -1 is replaced with product code 7.
			prodcode = 7; // Default product if no policy entry exists.
		}
		String oldproduct = LicenseValues.stringOfProduct(prodcode);
		String[] products = {"EVAL"};
		for (int i=0; i<products.length; i++) {
			// In eval mode with the default keys, the heading names EVAL instead of the configured
			// product.
			if (productIs(products[i], policy)) {
				oldproduct = products[i];
			}
		}
		Object[] args = new Object[1];
		args[0] = getRBName(cmdLineOutput, "Product", oldproduct);
		output.append(MessageFormat.format(
				bundle.getString("Status.heading"), args));

		// Indicate whether in eval mode.
		if (evalMode) {
			DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
			try {
				((SimpleDateFormat)df).applyPattern (
										bundle.getString("eval.DateFormat"));
			} catch (ClassCastException cce) {
				// Don't bother to do anything
			}
			// evalExpires is filled in lazily on the first status call in eval mode.
			if (evalExpires == null) {
				evalExpires = licenseKeyTable.getExpiryDate();
			}
			args = new Object[1];
			args[0] = df.format(evalExpires);

			String key;

			if (evalExpires.before(new Date())) {
				key = "Status.evalExpired";
			} else {
				key = "Status.eval";
			}

			output.append(MessageFormat.format(bundle.getString(key), args));
		} else {
			output.append(bundle.getString("Status.full"));
		}

		output.append(bundle.getString("Status.licsummary"));
		// Enumerate over all license types that exist and print the output string.
		Enumeration licTypes = getSortedEnumOfLicenseTypes(false);
		while (licTypes.hasMoreElements()) {
			String licType = (String)licTypes.nextElement();
			int component = LicenseValues.getComponentFromString(licType);
			boolean visible = LicenseValues.containsVisibleComponents(component);
			boolean basedOnBase = LicenseValues.
					containsLicensedToBaseComponents(component);
			boolean userCounted = LicenseValues.
					containsUserCountedComponents(component);
			if (visible) {
				String state;

				Object[] args2 = new Object[5];
			    args2[0] = getCountDescription(licenseKeyTable, licType);
			    args2[1] = "0";
			    boolean present =
					licenseKeyTable.isNoViolations(licType) ||
					(licenseKeyTable.getint(licType) > 0);
			    args2[2] = present ? bundle.getString("Status.licpresent") : 
						bundle.getString("Status.licnotpresent") ; 

			    if (basedOnBase) {
			    	String key;
			    	if (isComponentLicensedForBaseUsers(licType)) {
			    		key ="Status.liclicensedtobase";
			    	} else {
			    		key = "Status.licnotlicensedtobase";
			    	}
					args2[2] = MessageFormat.format(
							bundle.getString(key), getCountDescription(licenseKeyTable, licType));
			    }
					
			    args2[3] = "";	// not used
                // A negative size means unlimited, and the unlimited text is shown for it.
                int siz = getArrayLicensedSize(policy);
			    args2[4] = "" + siz;
				if (siz < 0) {
					args2[4] = bundle.getString("LicName.unlimited");
				}
			    try {
			    	state = cmdLineOutput.getString("Status.state."+licType);
			    } catch (MissingResourceException mre) {
			        if (userCounted) {
			        	state = bundle.getString("Status.state.users");
			        } else {
			        	state =  bundle.getString("Status.state.arraywide");
			        }
			    }
			    state = MessageFormat.format(state, args2);
			    
				args = new Object[2];
				args[0] = bundle.getString("LicName." + licType);
				args[1] = state;

				output.append(MessageFormat.format(
						bundle.getString("Status.liclist"), args));
			}
		}

		return output.toString();
	}
	
	/**
	 * Looks into all samples within the configured window
	 * and returns the details on the sample when licType peaked.
	 * 
	 * @param licType the name of the license type to look at
	 * @return the LicenseAttributes of the sample which peaked for that license type, else null if no sample has any peak users.
	 */
	@Override
	public LicenseAttributes cmdLineQueryMaxUsers(String licType) {
		int max = 0;
		LicenseAttributes ret = null;

		List all = samplesWindow.getAllSamples();
		Iterator it = all.iterator();

		while (it.hasNext()) {
			Sample entry = (Sample) it.next();
			LicenseAttributes attrs = (LicenseAttributes) entry.getHashTable().get(licType);
			
			// Every sample is assumed to hold an entry for licType, since a missing entry makes
			// attrs null here.
			int val = attrs.getPeakUsers().size();
			if(val > max) {
				max = val;
				ret = attrs;
			}
		}
		return ret;
	}	

	/**
	 * Returns a string containing details of the current license usage according to the most recently updated license-keys.
	 * 
	 * From the resource bundle, the {@code Query.now.header} entry is formatted with:
	 * <pre>
	 *  {0} = current date and time  
	 * </pre>
	 * and the {@code Query.now.entry} entry, once per license type, with:
	 * <pre>
	 *  {0} = license type name
	 *  {1} = padding of the name to 20 columns
	 *  {2} = currently in use (e.g. "1")
	 *  {3} = padding of the count to 7 columns
	 *  {4} = currently available (e.g. "51")
	 * </pre>
	 * @return a string giving the current license usage
	 */
	@Override
	public String cmdLineQueryNow() {
		cmdLineOutput = ResourceBundle.getBundle(LICENSE_BUNDLE);

		StringBuilder output = new StringBuilder();
		Object[] args = new Object[1];
		args[0] = new java.util.Date().toString();
		output.append(MessageFormat.format(cmdLineOutput.getString("Query.now.header"), args));
		// Loop over the license types and print the name, and then in use / available
		Enumeration licTypes = getSortedEnumOfLicenseTypes();
		args = new Object[5];
		StringBuilder pad  = null;	// Used in creating the padding table
		while (licTypes.hasMoreElements()) {
			String licType = (String)licTypes.nextElement();

			// 0th argument is name of license type used
			args[0] = getRBName(cmdLineOutput, "LicNameShort", licType);
			
			/* 1st argument is blank name for formatting
			 * so it is a fixed size, in particular, set
			 * to length of the longest license name
			 * This needs to be updated if a longer name is used
			 */
			pad = new StringBuilder();
			int len = 20;
			// The name is padded to 20 columns. Names of 20 characters or more get no padding.
			for (int j=len-((String)args[0]).length(); j>0; j--) {
				pad.append(" ");
			}
			args[1] = pad.toString();
			
			// 2nd argument is, number of users logged in, in string format
			int num = licenseTable.getint(licType);
			args[2] = Integer.valueOf(num).toString();
			
			/* 3rd argument is blank for formatting
			 * so it is a fixed size, padding the
			 * number of users to 7 columns
			 */
			pad = new StringBuilder();
			// This also sets len to the padding width for the count, 7 minus its digit count. For
			// example, "12" gets 5 spaces.
			for (int j=len=7-((String)args[2]).length(); j>0; j--) {
				pad.append(" ");
			}
			args[3] = pad.toString();
			
			// 4th argument is what is available (no. of license-keys)
			if (licenseKeyTable.isUnlimited(licType)) {
				args[4] = cmdLineOutput.getString("Status.unlimited");
			}
			else {
				num = licenseKeyTable.getint(licType);
				args[4] = Integer.valueOf(num).toString();
			}
			// Now that we have all the components in "args" print
			output.append(MessageFormat.format(
					cmdLineOutput.getString("Query.now.entry"), args));
		}
		return output.toString();
	}
	/**
	 * Writes the license usage recorded in each sample of the samples window
	 * into {@code outstream}, most recent sample first.
	 * 
	 * <p>A sample of the XML written is: </p>
	 * <pre>
	 * &lt;licensehistory&gt;
	 * 	&lt;licenses date=&quot;...&quot; time=&quot;...&quot;&gt;
	 * 		&lt;type name=&quot;B&quot; inuse=&quot;0&quot; total=&quot;0&quot; peak=&quot;0&quot; /&gt;
	 * 	&lt;/licenses&gt;
	 * &lt;/licensehistory&gt;
	 * </pre>
	 * 
	 * @param outstream the XML writer to write the history to
	 * @throws IOException if writing the XML fails
	 */
	@Override
	public void cmdLineQueryHistory (XMLStreamWriter outstream) throws IOException {
		try {
			cmdLineOutput = ResourceBundle.getBundle(LICENSE_BUNDLE);
			// Loop over the window and write out the results		
			outstream.writeStartElement("licensehistory");
			
			SimpleDateFormat df =
				new SimpleDateFormat(cmdLineOutput.getString(
										"Query.history.dateformat"));
			SimpleDateFormat tf =
				new SimpleDateFormat(cmdLineOutput.getString(
										"Query.history.timeformat"));
			
			List ent = samplesWindow.getAllSamples();
			List licenses = samplesWindow.getAllDiffLicenses();
			// The list is walked backwards so the most recent sample is written first.
			for (int i=ent.size() - 1; i >= 0; i--) {
				Sample sam = (Sample)ent.get(i);
				
				outstream.writeStartElement("licenses");
				Date d = new Date(sam.getTimestamp());
				String date = df.format(d);
				String time = tf.format(d);
				outstream.writeAttribute("date", date);
				outstream.writeAttribute("time", time);
				for(Iterator it = licenses.iterator(); it.hasNext();) {
					String key = (String)it.next();
					outstream.writeStartElement("type");
						
					LicenseAttributes la = (LicenseAttributes) sam.getHashTable().get(key);
					// Types that are missing from an older sample are written as zeros, so every
					// sample lists the same set of types.
					if(la == null)
						la = new LicenseAttributes(key,0,0,0,false,new ArrayList());
					outstream.writeAttribute("name", getRBName(cmdLineOutput, "LicNameShort",la.getLicType()));
					outstream.writeAttribute("inuse", Integer.valueOf(la.getLicenseCount()).toString());							
					outstream.writeAttribute("total", (la.getUnlimitedAvailable() == true) ? cmdLineOutput.getString("LicName.unlimited") : Integer.valueOf(la.getLicenseAvailable()).toString() );
					outstream.writeAttribute("peak",  Integer.valueOf(la.getLicenseMaxUsage()).toString());
				
					outstream.writeEndElement();
				}
				outstream.writeEndElement();				
			}
			outstream.writeEndElement();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}		
		
	}


    /**
     * Indicate to license model that keys have (probably) changed, it does not make sense to be called unless inServer.
     *
     * <p>If new keys exist, will regenerate the license configuration,
     * and if it changed, will then update the local structures.</p>
     * 
     * @param event the event in question
     * @param context the directory context which caused the event
     */
    public void configChange(NamingEvent event, DirContext context) {
    	
        IBasicServerPolicy policy = BasicServerPolicy.getBasicServerPolicy();
        if (licenseConfig.checkNewLicenseKeys(policy)) {
        	doConfigChange(policy, true, true);
        }

    }

    /**
     * Regenerates license configuration and, if it changed, updates the local structures.
     * @param policy allows access to server configuration
     * @param inServer indicates we are inside the naming tree
     * @param log indicates whether a new sample is to be stored.
     * @return true iff the configuration did change.
     */
	private boolean doConfigChange(IBasicServerPolicy policy, boolean inServer, boolean log) {
        boolean regen = licenseConfig.regenerate(this, inServer, policy);
        if (regen)
        	licenseKeysChanged(log);
        return regen;
    }

    /**
     * Causes the license key table to report the current set of licenses and their attributes 
     * and the arraySize to be recalculated when requested next.
     * <p>Note that this method does not check whether the current set of license configuration 
     * objects differs from the set whose license information is in {@code licenseTable},
     * however it makes sense for it to be called when we have anticipated a difference,
     * that is when there is a configuration changed event or {@code checkNewLicenseKeys}
     * returned {@code true}.</p>
     * @param log controls whether or not the next sample is stored.
     */
    protected void licenseKeysChanged(boolean log) {
		// The config namespace lock is taken before the write lock. Other code that takes both
		// locks needs this same order to avoid deadlock.
		synchronized (ConfigContext.configNamespaceLock()) {
			ReentrantReadWriteLock.WriteLock writeLock = dataChangingLock.writeLock();
			writeLock.lock();
			try {
				// Clearing the cache makes getArrayLicensedSize recompute from the new keys.
				arraySize = null;
				licenseKeyTable = licenseConfig.getTotalLicenses();
				evalMode = licenseKeyTable.isEvalMode();

				// The expiry flag is refreshed only here. Between key changes isEvalExpired keeps
				// its last value, even after the expiry date passes.
				isEvalExpired = licenseKeyTable.isEvalMode() && (new Date()).after(licenseKeyTable.getExpiryDate());
				checkLicenses();
				if (log) {
					if (samplesWindow != null) {
						samplesWindow.storeNextSample(sampleSchedule);
					}
				}
			} finally {
				writeLock.unlock();
			}
		}
	}

    /**
     * Adds a user's licenses based upon the connection of a session on the
     * server.
     * 
     * Keeps track of a sessions count in each product for each user.
     * If a session with the same key is already present, the counts are not changed.
     * @param sessionObject key used to identify this session in the session table
     * @param userENSName its name in the TFN
     * @param appType the application type that is being run
     * @param secure the security setting of the connection
     * @param attributes attributes of the session
     */
	protected void add(String sessionObject, String userENSName, 
			String appType, int secure, Attributes attributes) {
		// Append this new session to the list

		ReentrantReadWriteLock.WriteLock writeLock = dataChangingLock.writeLock();
		writeLock.lock();
		try {
			SessionState ss = new SessionState(sessionObject, userENSName, 
					appType, secure);
			SessionState old = (SessionState) sessionObjectTable.put(sessionObject, ss);
			
			// The new SessionState has already replaced the old one under this key. Returning here
			// leaves the license counts as they were, so a session added twice is counted once.
			if (old != null) {
				return;
			}
			
			try {
				deltaAdd(userENSName,
						licenseMapping.requiredLicenses(appType, secure));
			} catch (InvalidAppTypeException iate) {
				// The application type is not present in the current license configuration
			}
			
			if (checkLicenses()) {
				// Create a new sample
				samplesWindow.write(sampleSchedule, licenseLimitReached);
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * The reverse of add.
	 * 
	 * @param sessionObject the object which is being removed
	 * @throws DoesNotExistException if the specified session does not exist already
	 */
	protected void remove(String sessionObject) throws DoesNotExistException {

		ReentrantReadWriteLock.WriteLock writeLock = dataChangingLock.writeLock();
		writeLock.lock();
		try {
			SessionState ss = (SessionState) sessionObjectTable.remove(sessionObject);
			// The session is removed before licenses are released. An unknown key throws before
			// any count changes.
			if (ss == null)
				throw new DoesNotExistException();

			try {
				Enumeration ens = licenseMapping.requiredLicenses(
						ss.getAppType(), ss.getSecure());
				deltaRemove(ss.getOwner(), ens);
			} catch (InvalidAppTypeException iate) {
				// Not present in configuration
			}

			if (checkLicenses()) {
				// Create a new sample
				samplesWindow.write(sampleSchedule, licenseLimitReached);
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Replaces the contents of the session table with the given sessions
	 * and recounts the license usage.
	 * 
	 * @param values an Enumeration of SessionState objects
	 */
	public void populate(Enumeration values) {

		ReentrantReadWriteLock.WriteLock writeLock = dataChangingLock.writeLock();
		writeLock.lock();
		try {
			// clear the sessionObjectTable of its values first
			// so that we eliminate duplicate/repeated entries
			sessionObjectTable.clear();

			// Add all entries passed in
			while (values.hasMoreElements()) {
				SessionState ss = (SessionState) values.nextElement();
				String key = ss.getSessionObject();
				sessionObjectTable.put(key, ss);
			}

			doCounting();
			if (checkLicenses()) {
				// Create a new sample
				samplesWindow.write(sampleSchedule, true);
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Counting up how many of each session there are for each user.
	 * 
	 * For each user, sort through sessions to look for differences between what we have counted in
	 * usageTable, versus what is in sessionObjectTable, and adjust the counts accordingly.
	 */
	private void doCounting() {
		Iterator i = sessionObjectTable.values().iterator();
		// images is keyed by license type and maps each owner to the number of that owner's
		// sessions needing the type, the same shape as usageTable.
		HashMap images = new HashMap(); // Will contain new license usage for each user

		// Count the license usage of the sessions in the session table
		try {
			while (i.hasNext()) {
				SessionState sess = (SessionState) i.next();

				final String owner = sess.getOwner();
				Enumeration licTypes = licenseMapping.requiredLicenses(sess.getAppType(), 
						sess.getSecure());

				while (licTypes.hasMoreElements()) {
					final String licType = (String) licTypes.nextElement();
					CountTable usage = (CountTable) images.get(licType);
					if (usage == null) {
						usage = new CountTable(new Hashtable());
						images.put(licType, usage);
					}
					usage.inc(owner);
				}
			}
		} catch (InvalidAppTypeException iate) {
			// Stop counting
		} catch (ConcurrentModificationException cme)	{
			// Don't do anything here, as what is counted in this case is approximate anyway.
		}

		// Add usage that is counted for the sessions but not yet in the usage table
		Iterator keys = images.keySet().iterator();
		while (keys.hasNext()) {
			final String newLicType = (String) keys.next();
			final CountTable licImage = (CountTable) images.get(newLicType);

			CountTable sessImage = (CountTable) usageTable.get(newLicType);
			if (sessImage == null)
				sessImage = new CountTable(new Hashtable());

			for (Enumeration assoc = licImage.keys(); assoc.hasMoreElements();) {
				String sessUser = (String) assoc.nextElement();
				// The difference between the recount and the usage table drives deltaAdd one
				// license at a time. For example, a recount of 3 against a recorded 1 gives two
				// calls, which keeps licenseTable's distinct-owner count consistent.
				int sessCount = licImage.getint(sessUser)
						- sessImage.getint(sessUser);
				while (sessCount > 0) {
					deltaAdd(sessUser, new Enumeration() {
						boolean gotValue = true;

						// Yields the single license type once

						public boolean hasMoreElements() {
							return (gotValue);
						}

						public Object nextElement() throws NoSuchElementException {
							if (gotValue == true) {
								gotValue = false;
								return (newLicType);
							} else {
								throw new NoSuchElementException();
							}
						}
					});
					sessCount--;
				}
			}
		}

		// Remove usage that is in the usage table but no longer counted for the sessions
		keys = usageTable.keySet().iterator();
		while (keys.hasNext()) {
			final String oldLicType = (String) keys.next();
			final CountTable oldImage = (CountTable) usageTable.get(oldLicType);

			CountTable newImage = (CountTable) images.get(oldLicType);
			if (newImage == null)
				newImage = new CountTable(new Hashtable());

			for (Enumeration assoc = oldImage.keys(); assoc.hasMoreElements();) {
				String oldUser = (String) assoc.nextElement();
				int newCount = newImage.getint(oldUser);

				// The surplus in the usage table is released one deltaRemove at a time. For
				// example, a recorded 2 against a recount of 0 gives two removals, and the second
				// removal drops the owner from the image.
				int targetCount = oldImage.getint(oldUser) - newCount;

				while (targetCount > 0) {
					deltaRemove(oldUser, new Enumeration() {
						boolean gotValue = true;

						public boolean hasMoreElements() {
							return (gotValue);
						}

						public Object nextElement() throws NoSuchElementException {
							if (gotValue == true) {
								gotValue = false;
								return (oldLicType);
							} else {
								throw new NoSuchElementException();
							}
						}
					});
					targetCount--;
				}
			}
		}
	}

	/**
	 * Helper function to update counts of licenses being used.
	 * 
	 * @param owner those who are using the specified licenses
	 * @param licTypes the type of licenses being applied for
	 */
	private void deltaAdd(String owner, Enumeration licTypes) {
		while (licTypes.hasMoreElements()) {
			// get the license
			String licType = (String) licTypes.nextElement();
			// get the usage of this license so far
			CountTable licImage = (CountTable) usageTable.get(licType);

			// if there is NO license image, then make one
			// and add it to the license usage table
			if (licImage == null) {
				licImage = new CountTable(new Hashtable());
				usageTable.put(licType, licImage);
			}
			// update the license image first
			if (licImage.getint(owner) == 0)
				licenseTable.inc(licType);
			// then update the subscriber usage image
			licImage.inc(owner);
		}
	}

	/**
	 * Helper function to update counts of licenses being used. Additionally, this function
	 * checks if the counter for the owner reaches 0 and will dispose it.
	 * 
	 * @param owner those who are using the specified licenses
	 * @param licTypes the type of licenses being released
	 */
	private void deltaRemove(String owner, Enumeration licTypes) {
		while (licTypes.hasMoreElements()) {
			// get the license
			String licType = (String) licTypes.nextElement();
			// get the usage of this license so far
			CountTable licImage = (CountTable) usageTable.get(licType);

			// An empty image is created so that dec has a table to work on. Whether dec goes below
			// zero depends on CountTable.
			if (licImage == null) {
				licImage = new CountTable(new Hashtable());
				usageTable.put(licType, licImage);
			}
			// update the subscriber usage image first
			licImage.dec(owner);
			// then update the license image
			if (licImage.getint(owner) == 0) {
				licImage.remove(owner);
				licenseTable.dec(licType);
			}
		}
	}

	/**
	 * Updates the peak usage of the current sample and whether a license limit is reached.
	 * 
	 * Logs results if a limit has been exceeded.
	 * @return true iff the current usage of some license type is at its peak for the current sample.
	 */
	private boolean checkLicenses() {
		LogEvent le = LicenseLogPolicy.POLICY.licenseViolationEvent();
		boolean ret = false;
		// The flag is recomputed from scratch on every check, so a limit that was reached earlier
		// is cleared once usage falls back below it.
		licenseLimitReached = false;
		for (Enumeration i = licenseTable.keys(); i.hasMoreElements();) {
			String type = (String) i.nextElement(); // Get license type
			int licensesUsed = licenseTable.getint(type); // Get the usage
			int currentPeak = 0;
			boolean touchedCurrentTable = false;

			// check the current peak usage
			if (currentSamplePeakUsageTable.containsKey(type)) {
				currentPeak = currentSamplePeakUsageTable.getint(type);
				if (currentPeak < licensesUsed) {
					currentSamplePeakUsageTable.put(type, licensesUsed);
					currentPeak = licensesUsed;
					ret = touchedCurrentTable = true;
				} else if (currentPeak == licensesUsed)
					ret = true;
			} else {
				currentSamplePeakUsageTable.put(type, licensesUsed);
				currentPeak = licensesUsed;
				ret = touchedCurrentTable = true;
			}

			// only a new peak can reach the limit
			if (touchedCurrentTable && currentPeak >= licenseKeyTable.getint(type)) {
				if ( ! licenseKeyTable.isNoViolations(type) ) {
					licenseLimitReached = true;
					if ((currentPeak > licenseKeyTable.getint(type)) &&
						le.test() && doLogging()) {
						le.log(LicenseLogPolicy.POLICY.licenseViolationMessage(type, licenseTable.getInteger(type),
								licenseKeyTable.getInteger(type)));
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Resets all currentSamplePeakUsage counts and recalculates them from the current usage.
	 */
	protected void resetPeakUsage() {
		currentSamplePeakUsageTable.clear();
		checkLicenses();
	}

	/**
	 * Returns true iff eval has not expired and the license type is either unlimited or has a positive licensed count.
	 * @param licType the type of license to find
	 * @return true if unlimited or greater than zero
	 */
    @Override
    public boolean isComponentLicensePresent(String licType) {
    	if (isEvalExpired()) {
    		return false;
    	}
    	return licenseKeyTable.isNoViolations(licType) || (licenseKeyTable.getint(licType) > 0);
    }

    /**
     * Returns true iff the component license covers the users who have base licenses.
     * If the base license is unlimited then the component license must be unlimited too; otherwise the
     * component license count must be at least the base license count.
     * @param licType the type of license to find
     * @return true if the component license covers the base license, false also if eval has expired
     */
    @Override
    public boolean isComponentLicensedForBaseUsers(String licType) {
    	if (isEvalExpired()) {
    		return false;
    	}
    	// An unlimited base can only be covered by an unlimited component. Otherwise the counts
    	// are compared, for example a component count of 5 against a base count of 3 gives true.
    	if (licenseKeyTable.isNoViolations(BASE_TYPE)) {
    		return licenseKeyTable.isNoViolations(licType);
    	} else {
    		return (licenseKeyTable.getint(licType) >= licenseKeyTable.getint(BASE_TYPE));
    	}
    }
    
    /**
     * Returns the count of the specified license type.
     * 
     * @param licType the type of license to find
     * @return the licensed count of that license type
     */
    public int licenseCount(String licType) {
    	return licenseKeyTable.getint(licType);
    }
    
    /**
     * Returns whether a license of the given type is available.
     * 
     * @param licType the type of license to test for
     * @return true if fewer are in use than licensed, or if unlimited
     */
    public boolean simpleIsFreeLicense(String licType) {
        return (licenseKeyTable.getint(licType) > licenseTable.getint(licType)) ||
				 licenseKeyTable.isNoViolations(licType);
    }
    
    /**
     * Test whether a license of the given type is available for the user.
     * @param userENSName the ENS name of this user, if null or empty then only the licensed count is checked
     * @param licType  one license
     * @return true if enough licenses
     */
    @Override
    public boolean isFreeLicense(String userENSName, String licType) {
        String[] lics = new String[1];
        lics[0] = licType;
        return isFreeLicenses(userENSName, lics);
    }

    /**
     * Test whether licenses of all the different types in the array are available for the user.
     * @param userENSName the ENS name of this user
     * @param licTypes  array of names of licenses
     * @return true if enough licenses for the user in question.
     */
    public boolean isFreeLicenses(String userENSName, String[] licTypes) {
        return isFreeLicenses(userENSName, licTypes, true);
    }
    
    /**
     * Test whether licenses of all the different types in the array are available for the user.
     * @param userENSName the ENS name of this user
     * @param licTypes  array of names of licenses
     * @param upgrade not used
     * @return true if they already hold sufficient, or sufficient are currently free.
     */
    @Override
    public boolean isFreeLicenses(String userENSName, String[] licTypes, boolean upgrade) {
		ReentrantReadWriteLock.ReadLock readLock = dataChangingLock.readLock();
		readLock.lock();
		try {
			// check if new keys exist, and regenerate if they do
			if (BasicServerPolicy.licenseKeysReset()) {
				doConfigChange(BasicServerPolicy.getBasicServerPolicy(), true,true);
			}

			// Check for expiry
			if (isEvalExpired())
				return false;

			// Without a user name only the licensed counts are checked.
			if ((userENSName == null) || (userENSName.length() == 0)) {
				for (int i=0; i<licTypes.length; i++) {
					int limit = licenseKeyTable.getint(licTypes[i]);
					if (0 >= limit) {
						return false;
					}
				}
				return true;
			}	
			
			// We have a name; its syntax is checked but a failure is ignored.
			try {
				// The name is parsed and the result is discarded, so an invalid name does not
				// change the outcome.
				new CompositeName().add(userENSName);
			} catch (InvalidNameException ine) {
			} 
			
			// Variable "check" holds those confirmed so far.
			// Once set to true, a value is not later set to false.
			boolean check[] = new boolean[licTypes.length];
			// Fast search first: licenses the user already holds.
			
			for (int i=0; i<licTypes.length; i++) {
				if (! check[i]) {
					// A user who already holds a type passes for that type even when no licenses
					// are free, so further sessions of an existing user are not refused.
					CountTable ct = usageTable.get(licTypes[i]);
					check[i] = (ct != null) && ct.containsKey(userENSName);
				}
			}
			if (allFree(check)) {
				return true;
			}
			
			
			// Now check each of the others, looking for availability of licenses
			for (int i=0; i<licTypes.length; i++) {
				if (simpleIsFreeLicense(licTypes[i])) {
					check[i] = true;
				}
			}
			
			return (allFree(check));
		} finally {
			readLock.unlock();
		}
	}
    
    /**
     * Determines if every element in "a" is true
     * @param a the array of booleans to check.
     * @return true iff each element is true
     */
    private boolean allFree(boolean[] a) {
        for (int i=0; i<a.length; i++) {
            if (!(a[i])) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Check eval mode and license mode to see if expired.
     * 
     * @return true if eval has expired.
     */
    @Override
    public boolean isEvalExpired() {
        return isEvalExpired;
    }

    /**
     * Finds if eval mode running currently.
     * 
     * @return true if eval mode.
     */
    public boolean isEvalMode() {
        return evalMode;
    }


    /**
     * This method is called when a license key has expired.
     * <p>It regenerates the license configuration and, if it changed, updates the local structures.</p>
     * @param lk the expiring license key
     */
    @Override
    public void licenseKeyExpired(LicenseKey lk) {
        doConfigChange(BasicServerPolicy.getBasicServerPolicy(), true, true);
    }

	/**
	 * Gets an enumeration of the license type names within this license model.
	 * @return the Enumeration in question, containing the user counted types that are in use or licensed.
	 */
	public Enumeration getSortedEnumOfLicenseTypes() {
		return getSortedEnumOfLicenseTypes(false);
	}
	
	/**
	 * Gets an enumeration of the license type names within this license model, in component order.
	 * @param addFree if true include all components, whether user counted, in use or licensed or not.
	 * @return the Enumeration in question.
	 */
	public Enumeration getSortedEnumOfLicenseTypes(boolean addFree) {
		// The two tables are captured when the enumeration is created. If licenseKeysChanged
		// replaces licenseKeyTable later, the enumeration keeps reading the tables it started
		// with.
		final CountTable flicenseTable = licenseTable;
		final LicenseTable flicenseKeyTable = licenseKeyTable;
		return new Enumeration () {
			// The latest value that we pass in advance.
			int i = -1; // -1 means start at beginning
			Object curr = null;
			public boolean hasMoreElements() {
				// curr holds the element found in advance, so calling hasMoreElements repeatedly
				// does not skip elements. nextElement clears it.
				if (curr != null) { // Multiple hasMoreElements do nothing. 
					return true; 
				}
				i++;
				// Components are numbered 0 to 40. Each call moves i forward until it finds a
				// match or passes 40, and the recursion is at most 41 calls deep.
				if (i > 40) {
					// we have gone beyond the last component.
					// Therefore, return false, so that nextElement throws an exception.
					return false;
				} else if (LicenseValues.containsUserCountedComponents(i) || addFree) {
					// We have a valid value.
					String compName = LicenseValues.stringOfComponent(i);
					// A type is listed when someone is using it or it has a licensed count, so a
					// type that is in use but was never licensed still shows up.
					int totalLicenses = flicenseTable.getint(compName) + flicenseKeyTable.getint(compName);
					if (totalLicenses > 0 || flicenseKeyTable.isNoViolations(compName) || addFree) {
						// Use this one.
						curr = compName;
					}
					// If clause is false, and we do not accept everything
					// then this one is not licensed, and no one is using it, so just ignore it.
				} 
				 // Else move to the next one
				return hasMoreElements();
			}

			public Object nextElement() {
				if (! hasMoreElements()) {
					throw new NoSuchElementException();
				}
				Object compName = curr;
				
				// Flag the fact that we will need to go round again.
				curr = null; 
				return compName;
			}
			
		};
	}

	/**
	 * Determines how many users can be locally licensed on a server.
	 * Infinite is represented as -1.
	 * 
	 * We take the largest count of the license keys with the local component,
	 * with a minimum of two. The result is cached until the license keys change.
	 * @param prodpolicy to see which product this server is
	 * @return the number of users allowed locally
	 */
	@Override
	public int getArrayLicensedSize(IBasicServerPolicy prodpolicy) {
		// The cached value stays until licenseKeysChanged sets arraySize to null.
		if (arraySize != null) {
			return arraySize;
		}
		
		if (productIs("EX", prodpolicy)) {
			arraySize = -1;
			return -1;
		}
		
		// The default minimum is 2. Keys with component 11 can only raise it, or make it -1 when
		// unlimited. For example, keys with counts 1 and 8 give 8.
		int arraySize = 2;
		for (Iterator i = licenseKeyTable.getLicenses().iterator();
			 i.hasNext();) {
			LicenseKey lk = (LicenseKey)i.next();
			if (lk.hasComponent(11)) {
				if (lk.isUnlimited()) {
					arraySize = -1;
					// Unlimited wins over any count, so the search stops at the first unlimited
					// key.
					break;
				} else if ((lk.getCount() > arraySize)){
					// Maximum number provided
					arraySize = lk.getCount();
				}
			}
		}
		
		this.arraySize = arraySize;
		return arraySize;
	}
	
    /**
     * Used to determine if the license server is operating in one of the recognized products.
     * "EVAL" and "EXTENDED_EVAL" are recognized from the evaluation mode and the first license key.
     * @param name the name of the product in question
     * @param basicServerPolicy used to identify the product in operation
     * @return true if the product in operation is the one named.
     */
	@Override
	public boolean productIs(String name, IBasicServerPolicy basicServerPolicy) {
		List keys = licenseKeyTable.getLicenses();
		// No keys, or an evaluation key first, means plain evaluation.
		boolean lookAtLicenses = (keys.size() == 0) ||
						(keys.get(0) instanceof EvaluationKey);
		if (name.equals("EVAL")
				&& evalMode
				&& lookAtLicenses) {
			return true;
		}
		if (name.equals("EXTENDED_EVAL")
				&& evalMode
				&& (!lookAtLicenses)) {
			return true;
		}
		
		// When neither eval case applies, the answer comes from the product type of the policy's
		// product code.
		return LicenseValues.stringOfProductType(basicServerPolicy.getProductCode()).equals(name);
	}
	
	/**
	 * Read object method installs default object, followed by recreating the transient fields,
	 * including the ENS name cache.
	 * @param in ObjectInputStream as usual
	 * @throws IOException as usual
	 * @throws ClassNotFoundException as usual
	 */
	private void readObject(ObjectInputStream in) throws IOException, 
			ClassNotFoundException {
		in.defaultReadObject();
		// A deserialized copy is treated as being outside the server. It has no scheduler, and it
		// gets a fresh name cache that uses the same timeout property as the constructor.
		inServer = false;
		cmdLineOutput = ResourceBundle.getBundle(LICENSE_BUNDLE);
		sampleSchedule = null;
		userENSNameCache = new DictionaryCache(	60000 *
				Long.parseLong(System.getProperty("com.jalnotor.tta.server.license.userENSNameCache", "4320")),
				INITIAL_SIZE);
	}
	
}
