package com.jalnotor.tta.server.devices;

import com.jalnotor.cid.common.Match;
import com.jalnotor.cid.common.StringSplitter;
import com.jalnotor.jndi.toolkit.utils.BaseListEnumerator;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.event.EventDirContext;

public class DeviceManager {
	private static final String[] printingConfigAttrs = { "scottauserprintingconfig", "scottamapclientprinters", "scottapdfenabled", "scottapdfviewerenabled", "scottapdfprompt", "scottapdfisdefault", "scottapdfviewerisdefault", "scottapdfprinter", "scottapdfviewer", "scottapdfdriver" };
	public static final String TTA_PDF_PLACEHOLDER = "";
	protected static final String TTA_CHANNEL_PLACEHOLDER = "%%CHANNEL_URI%%";
	protected static final String OSNAME_WINDOWS = "";
	protected static final String URI_PRINTER = "";
	protected static final String URI_CHANNEL = "CHANNEL:";

	public static String getPrintingConfigAttr(int index) {
		if (index < 0 || index >= PCA_COUNT)
			return "";
		else
			return printingConfigAttrs[index];
	}
	/* Device Class Types */
	protected static final int DEVICECLASS_UNKNOWN = 0;
	protected static final int DEVICECLASS_FIXED = 1;
	protected static final int DEVICECLASS_FLOPPY = 2;
	protected static final int DEVICECLASS_CDROM = 4;
	protected static final int DEVICECLASS_REMOTE = 8;
	protected static final int DEVICECLASS_REMOVABLE = 16;
	protected static final int DEVICECLASS_WRITE_ONLY = 32;
	protected static final int DEVICECLASS_ALLDRIVES = 255;
	public static final int DEVICECLASS_PRINTER = 256;
	public static final int DEVICECLASS_AUDIO = 512;
	public static final int DEVICECLASS_SCARD = 1024;
	public static final int DEVICECLASS_IO = 2048;
	public static final int DEVICECLASS_AUDIOIN = 4096;
	public static final int DEVICECLASS_FILESYSTEM = 8192;
	protected static final int DEVICECLASS_CHANNELSERVICE = 1073741824;/* 0x40000000 */
	public static final int DEVICECLASS_DEFAULT = -2147483648;/* (unsigned int)0x80000000 */

	/* IO subclasses */
	protected static final String IODEVICE_SUBCLASS_DELIMITER = ";";
	public static final int IODEVICE_SUBCLASS_SERIAL = 0x0001;
	public static final int IODEVICE_SUBCLASS_PARALLEL = 0x0002;
	public static final int IODEVICE_SUBCLASS_PRINT = 0x0004;
	public static final int IODEVICE_SUBCLASS_FILESYSTEM = 0x0008;
	public static final int IODEVICE_SUBCLASS_PRINTPORT = 0x0010;
	public static final int IODEVICE_SUBCLASS_SCARD = 0x0020;

	/* Client printer mapping modes */
	protected static final int MAPCLIENTPRINTERS_ALL = 2;
	protected static final int MAPCLIENTPRINTERS_DEFAULT = 1;
	protected static final int MAPCLIENTPRINTERS_NONE = 0;

	public final static String delim = "";
	public final static int PCA_COUNT = printingConfigAttrs.length;


	// Security-relevant server policy
	private transient IServerPolicy serverPolicy;

	// Permissions delimiter inside an ACL for the webtop
	static final String PERM_DELIMITER = ":";
	// Alternate string delimiter for repackaged device-related protocol attributes
	static final String DATA_DELIMITER = "";
	// Delimiter in device mapping
	static final String MAPPING_DELIMITER = "";

	public DeviceManager(IServerPolicy serverPolicy) {
		this.serverPolicy = serverPolicy;
	}

	// Converts a set of device mappings into ModificationItems and writes them to TFN
	public static void modifyWebtopDrives(String contextName, Map<List<String>, Integer> mappings, IServerPolicy serverPolicy) throws NamingException {
		Attribute tDA;																/* Attribute to hold device mappings */
		List<ModificationItem> tPA = new ArrayList<ModificationItem>();	/* This is the parent's ModificationItem array */
		String[] tKeys, tVector, tKeyValuePair;
		String tDataValue;  																					/* Compound of device-related parameters */
		int tItem, tIndex;
		/* Create all of the required attributes for the device mappings */
		for (Map.Entry<List<String>, Integer> pair : mappings.entrySet()) {
			tKeys = new String[pair.getKey().size()];											/* New set of device keys */
			tKeys = pair.getKey().toArray(tKeys);													/* Obtain all of the keys that represent all drives to be communicated */
			tItem = pair.getValue();																			/* Decide if the device will either be added, replaced or deleted */
			tDA = new BasicAttribute("scottadevicerawdata");				/* Each operation has its own attribute, holding only its devices */
			/* Decompose each device configuration */
			for (tIndex=0; tIndex<tKeys.length; tIndex++) {/* Loop once for each key */
				/* Tease out the component field values from the vector and compose the device-related protocol attribute */
				tVector = new String[] { tKeys[tIndex].substring(0, tKeys[tIndex].indexOf("=")), tKeys[tIndex].substring(tKeys[tIndex].indexOf("=")+1) };
				tKeyValuePair = tVector;		/* tuple of device information and device class */
				try {
					/* Establish the device data value and add it to the device mappings */
					tDataValue = new DeviceRawDatum(tKeyValuePair[1], tKeyValuePair[0]).toString();
					tDA.add(tDataValue);
				} catch (Exception e) {
					return;
				};
			};
			/* Push on to the ModificationItem a new item that will either be add, replace or delete an operation */
			tPA.add(new ModificationItem(tItem, tDA));
		};
		try {
			/* Communicate the ModificationItem to TFN */
			ModificationItem tPAdata[] = new ModificationItem[tPA.size()];
			tPAdata = tPA.toArray(tPAdata);

			Name lsName = serverPolicy.getTFNLocalServiceRoot("session");
			DirContext tfnContext = (DirContext) serverPolicy.getInitialTFNContext().lookup(lsName);
			EventDirContext context = (EventDirContext) tfnContext;
			context.modifyAttributes(contextName, tPAdata);
		} catch (ConfigException e) {
			// A failed lookup or write reaches the caller, as a NamingException
			throw new ConfigurationException(e.getMessage());
		}
	}

	/* Return an attribute suitable for modifying the scottadevicemapping of a tta policy file,
	 * based on the value of an scottadeviceaccessibledata attribute.
	 */
	public Attribute makeDeviceMapping(Attribute scottadeviceaccessibledata) throws NamingException {
		Attribute result = new BasicAttribute("scottadevicemapping");
		int a = 0;
		while (scottadeviceaccessibledata != null && a < scottadeviceaccessibledata.size())
			try {
				// Translate the device-related protocol attribute to an internal device-related attribute and then use that to form an external, persistent device mapping
				result.add(new DeviceDatum(String.valueOf(scottadeviceaccessibledata.get(a)), serverPolicy).toMapping().toString());
				a++;
			} catch (NamingException ne) {
				// Certain errors we propagate back to the caller
				throw ne;
			} catch (Exception e) {
				// Anything else is wrapped and thrown as a NamingException
				NamingException toss = new NamingException();
				toss.setRootCause(e);
				throw toss;
			}
		return result;
	}

	// Retrieve the server's printing configuration, overridden by the user's printing configuration, and build the PDF devices permitted by the device permissions
	protected boolean getPrinterConfig(DevicePermissionEnumeration devicePermissions, DeviceDatum result[], int mapClients[], boolean isDefaultPdf[], boolean isDefaultPdfViewer[], Attribute printingConfig) {
		boolean isPrinterConfig = false;
		result[0] = null;
		result[1] = null;
		mapClients[0] = MAPCLIENTPRINTERS_ALL;
		isDefaultPdf[0] = false;
		Integer[] pPrintingMapClientPrinters = { null };
		Integer[] pPdfEnabled = { (Integer) null };
		Integer[] pPdfViewerEnabled = { (Integer) null };
		String[] pPdfPrinter = { (String) null };
		String[] pPdfViewer = { (String) null };
		String[] pPdfDriver = { (String) null };
		Integer[] pPdfPrompt = { (Integer) null };
		Integer[] pPdfIsDefault = { (Integer) null };
		Integer[] pPdfViewerIsDefault = { (Integer) null };
		if (serverPolicy == null)
			serverPolicy = ServerPolicy.getServerPolicy();
		if (serverPolicy.getPrintingConfig(pPrintingMapClientPrinters, pPdfEnabled, pPdfViewerEnabled, pPdfPrinter, pPdfViewer, pPdfDriver, pPdfPrompt, pPdfIsDefault, pPdfViewerIsDefault)) {
			isPrinterConfig = true;
			int bind = 0;
			String pUserPrintingConfig = "0";
			try {
				if (printingConfig != null)
					pUserPrintingConfig = (String) printingConfig.get();
			} catch (NamingException ne) {
				// leave unset
			}

			if (pUserPrintingConfig.startsWith("0") || pUserPrintingConfig.startsWith(delim) || pUserPrintingConfig.equals(delim)) {
				// use the server's printing configuration
			} else {
				pPrintingMapClientPrinters[0] = 0;
				pPdfEnabled[0] = 0;
				pPdfViewerEnabled[0] = 0;
				pPdfPrompt[0] = 0;
				pPdfIsDefault[0] = 0;
				pPdfViewerIsDefault[0] = 0;
				StringTokenizer st = new StringTokenizer(pUserPrintingConfig, delim, true);
				for (bind = 0; st.hasMoreTokens(); ) {
					String trimmedString;
					String ss = st.nextToken();
					trimmedString = ss.trim();
					if (trimmedString.equals(delim))
						bind++;
					else if (printingConfigAttrs[bind].equals("scottamapclientprinters"))
						pPrintingMapClientPrinters[0] = Integer.valueOf(trimmedString);
					else if (printingConfigAttrs[bind].equals("scottapdfenabled"))
						pPdfEnabled[0] = Integer.valueOf(trimmedString);
					else if (printingConfigAttrs[bind].equals("scottapdfviewerenabled"))
						pPdfViewerEnabled[0] = Integer.valueOf(trimmedString);
					else if (printingConfigAttrs[bind].equals("scottapdfprompt"))
						pPdfPrompt[0] = Integer.valueOf(trimmedString);
					else if (printingConfigAttrs[bind].equals("scottapdfisdefault"))
						pPdfIsDefault[0] = Integer.valueOf(trimmedString);
					else if (printingConfigAttrs[bind].equals("scottapdfviewerisdefault"))
						pPdfViewerIsDefault[0] = Integer.valueOf(trimmedString);
					else if (printingConfigAttrs[bind].equals("scottapdfprinter"))
						pPdfPrinter[0] = trimmedString;
					else if (printingConfigAttrs[bind].equals("scottapdfviewer"))
						pPdfViewer[0] = trimmedString;
					else if (printingConfigAttrs[bind].equals("scottapdfdriver"))
						pPdfDriver[0] = trimmedString;
				}
			}
			mapClients[0] = pPrintingMapClientPrinters[0];
			isDefaultPdf[0] = pPdfIsDefault[0] != 0;
			isDefaultPdfViewer[0] = pPdfViewerIsDefault[0] != 0;

			if (pPdfEnabled[0] != 0) {
				String devInfo = new String(delim + String.valueOf(DEVICECLASS_PRINTER) + delim + pPdfPrinter[0] + delim + pPdfDriver[0]);
				DeviceRawDatum initVal = new DeviceRawDatum(devInfo);
				try {
					result[0] = devicePermissions.applyDataConstraints(initVal);
				} catch (Exception ex) {
					// result remains null
				}
			}
			if (pPdfViewerEnabled[0] != 0) {
				String devInfo = new String(delim + String.valueOf(DEVICECLASS_PRINTER) + delim + pPdfViewer[0] + delim + pPdfDriver[0]);
				DeviceRawDatum initVal = new DeviceRawDatum(devInfo);
				try {
					result[1] = devicePermissions.applyDataConstraints(initVal);
				} catch (Exception ex) {
					// result remains null
				}
			}
		}
		return isPrinterConfig;
	}
	
	//-----------Channel drive substitution support---------------------------------------------------------
	
	// List-specific implementation for setting CHANNEL_URI
	protected void substituteChannelURI(ArrayList<DeviceDatum> drives, String sessionValue) {
		if (sessionValue.isEmpty()) return;
		for (DeviceDatum drive : drives) {
			String uri = drive.getUri();
			int a = uri.indexOf(TTA_CHANNEL_PLACEHOLDER);
			if (a == -1) continue;
			String finalURI = uri.substring(0, a) + sessionValue;	// Start substitution with leading chars, add substituted value
			if (uri.length() > (a+TTA_CHANNEL_PLACEHOLDER.length()))
				finalURI += uri.substring(a+TTA_CHANNEL_PLACEHOLDER.length());	// Add trailing chars if necessary
			drive.setUri(finalURI);
		}
	}
	
	// Returns session value for CHANNEL_URI substitutions (empty if unavailable)
	protected String extractChannelUri(DeviceDatum drive) {
		// Only process if it is a CHANNEL proxy device
		if ((drive.getDeviceClass() & DEVICECLASS_CHANNELSERVICE) == 0) return "";
		// Only return value if it is in the expected format
		String uri = drive.getUri();
		if (uri == null || uri.equals("") || uri.length() < URI_CHANNEL.length()+2) return "";
		return uri.substring(URI_CHANNEL.length()+2);
	}
	//---------End Channel drive substitution support---------------------------------------------------------

	// Apply constraints from a set of permissions to a set of raw device data.
	public Attribute applyDataConstraints(Attribute scottadevicemapping, Attribute scottadevicepermissions, Attribute scottauserprintingconfig) throws NamingException {
		return applyDataConstraints("scottadeviceaccessibledata", scottadevicemapping, scottadevicepermissions, scottauserprintingconfig);
	}

	public Attribute applyDataConstraints(String attributeName, Attribute scottadevicemapping, Attribute scottadevicepermissions, Attribute scottauserprintingconfig) throws NamingException {
		// Deal with simple default cases first:
		Attribute resultSet = new BasicAttribute(attributeName);
		if (scottadevicemapping == null || scottadevicepermissions == null) return resultSet;	// No device restrictions applied
		// Decompose scottadevicepermissions into map enumeration for ease of use:
		DevicePermissionEnumeration devicePermissions = new DevicePermissionEnumeration(scottadevicepermissions, serverPolicy);
		// Prepare printer options and icons
		ArrayList<DeviceDatum> printerSet = new ArrayList<DeviceDatum>();
		ArrayList<DeviceDatum> audioSet = new ArrayList<DeviceDatum>();
		ArrayList<DeviceDatum> audioInSet = new ArrayList<DeviceDatum>();
		ArrayList<DeviceDatum> scardSet = new ArrayList<DeviceDatum>();
		ArrayList<DeviceDatum> ioSet = new ArrayList<DeviceDatum>();
		// end prepare printer
		ArrayList<DeviceDatum> curatedSet = new ArrayList<DeviceDatum>();
		int defaultDatum = -1, default2Datum = -1;	// Marks the default device index in the printerSet ArrayList, either a standard device or user-selected PDF preferences
		int defaultPdf = -1, defaultPdfViewer = -1; // Marks out locations of PDF and PDF viewer preferences, for subsequent placement
		int mapExtents[] = new int[1];		// Client printer mapping mode
		boolean isDefaultPdf[] = new boolean[1], isDefaultPdfViewer[] = new boolean[1];		// Convenience boolean for unit processing
		DeviceDatum pdfDevices[] = new DeviceDatum[2];
		// Load the effective printing configuration, including the permitted PDF devices
		getPrinterConfig(devicePermissions, pdfDevices, mapExtents, isDefaultPdf, isDefaultPdfViewer, scottauserprintingconfig);
		// Process first all of the client devices that exist in the result set:
		String channelAudio = "", channelAudioIn = "", channelSCard = "", channelIO = "", channelFilesystem = "";
		for (NamingEnumeration resources = scottadevicemapping.getAll(); resources.hasMore(); ) {
			// Determine the identifier of the resource and sub-query the map to find it:
			try {
				DeviceRawDatum drawdevice = new DeviceRawDatum(String.valueOf(resources.next()));
				DeviceDatum device = null;
				// Channel service devices are not filtered through the device permissions
				if ((drawdevice.getDeviceClass() & DEVICECLASS_CHANNELSERVICE) != 0)
				{
					device = new DeviceDatum(drawdevice, serverPolicy);
				}
				else
				{
					device = devicePermissions.applyDataConstraints(drawdevice);
				}
				// null result means the device is unavailable without further processing
				if (device == null) continue;
				if ( (device.getDeviceClass()&DEVICECLASS_AUDIO) != 0 ) {
					String channelValue = extractChannelUri(device);
					if (!channelValue.isEmpty())
						channelAudio = channelValue;
					else
						audioSet.add(device);
				} else if ( (device.getDeviceClass()&DEVICECLASS_AUDIOIN) != 0 ) {
					String channelValue = extractChannelUri(device);
					if (!channelValue.isEmpty())
						channelAudioIn = channelValue;
					else
						audioInSet.add(device);
				} else if ( (device.getDeviceClass()&DEVICECLASS_SCARD) != 0 ) {
					String channelValue = extractChannelUri(device);
					if (!channelValue.isEmpty())
						channelSCard = channelValue;
					else
						scardSet.add(device);
				} else if ( (device.getDeviceClass()&DEVICECLASS_IO) != 0 ) {
					String channelValue = extractChannelUri(device);
					if (!channelValue.isEmpty())
						channelIO = channelValue;
					else {
						// Filesystem IO devices without permissions are dropped
						if (device.getDeviceSubClass() != IODEVICE_SUBCLASS_FILESYSTEM || device.perms != 0)
							ioSet.add(device);
					}
				} else if ( (device.getDeviceClass()&DEVICECLASS_FILESYSTEM) != 0 ) {
					String channelValue = extractChannelUri(device);
					if (!channelValue.isEmpty())
						channelFilesystem = channelValue;
					else
						curatedSet.add(device);
				} else if ( (device.getDeviceClass()&DEVICECLASS_PRINTER) == 0 )
					// Non-printer devices are vetted through the permissions list below
					curatedSet.add(device);
				else {
					// Printer devices
					String deviceName = device.getDeviceIdentifier();
					if (deviceName.equals(delim)) {
						// Empty device name: this is a proxy for the pdf print service
						if (pdfDevices[0] != null) {
							printerSet.add(pdfDevices[0]);
							defaultPdf = printerSet.size()-1;
							if (isDefaultPdf[0])
								default2Datum = defaultPdf;
						}
						if (pdfDevices[1] != null) {
							printerSet.add(pdfDevices[1]);
							defaultPdfViewer = printerSet.size()-1;
							if (isDefaultPdfViewer[0])
								default2Datum = defaultPdfViewer;
						}
					} else {
						printerSet.add(device);
						if ( (device.getDeviceClass()&DEVICECLASS_DEFAULT) != 0 )
							defaultDatum = printerSet.size()-1;
					}
				}
			} catch (Exception ex) {
				// absorb any device-specific exceptions, IF the failed device is skipped
			}
		}

		// Substitute the session values of the channel services into the device URIs
		substituteChannelURI(audioSet, channelAudio);
		substituteChannelURI(audioInSet, channelAudioIn);
		substituteChannelURI(scardSet, channelSCard);
		substituteChannelURI(ioSet, channelIO);
		substituteChannelURI(curatedSet, channelFilesystem);

		// Vet the remaining devices through the permissions list. We process the permissions list even if the curatedSet filters to empty, however.
		String plainPerms[] = scottadevicepermissions.get(0).toString().split(delim);
		ArrayList<DeviceDatum> permitted = new ArrayList<DeviceDatum>();
		for (int a = 0; a < plainPerms.length; a++) {
			// For each permission, check every remaining device against it:
			DevicePermission permission = new DevicePermission(plainPerms[a], serverPolicy);
			for (int b = 0; b < curatedSet.size(); b++) {
				DeviceDatum device = curatedSet.get(b);
				// only consider devices that match the device class and identifier filters:
				if ((permission.deviceClassFilter == DEVICECLASS_ALLDRIVES || (permission.deviceClassFilter & device.getDeviceClass()) != 0)
						&& Match.matchGlobCaseless(permission.deviceIdentifierFilter, device.getDeviceIdentifier())) {
					// ok, does it match up to one of the devices already added?
					boolean match = false;
					for (int c = 0; c < permitted.size(); c++) {
						DeviceDatum permittedDevice = permitted.get(c);
						if (permittedDevice.getDeviceIdentifier().equals(device.getDeviceIdentifier()) && permittedDevice.getUri().equals(device.getUri()) && permittedDevice.perms == device.perms) {
							match = true;
							break;
						}
					}
					if (!match) {
						permitted.add(device);
						if (device.perms != 0 && device.perms== permission.perms)
							resultSet.add(device.toString());
					}
				}
			}
		}
		if (!channelAudio.isEmpty()) audioSet.forEach((device) -> {resultSet.add(device.toString());});
		if (!channelAudioIn.isEmpty()) audioInSet.forEach((device) -> {resultSet.add(device.toString());});
		if (!channelSCard.isEmpty()) scardSet.forEach((device) -> {resultSet.add(device.toString());});
		if (!channelIO.isEmpty()) ioSet.forEach((device) -> {resultSet.add(device.toString());});

		// Mark the default printer and add the printers selected by the client printer mapping mode
		if (defaultDatum < 0) defaultDatum = printerSet.size()-1;
		for (int datumIndex=0; datumIndex < printerSet.size(); datumIndex++) {
			boolean isDefault = false;
			DeviceDatum device = printerSet.get(datumIndex);
			if(datumIndex == 0 && printerSet.size() == 1) {
				isDefault = true;
			}else{
				if(default2Datum>=0){
					if(datumIndex == default2Datum) isDefault = true;
				}else{
					if(datumIndex == defaultDatum) isDefault = true;
				}
			}

			// Promote the selected default to overall default
			if(isDefault){
				device.setDeviceClass(device.getDeviceClass() | DEVICECLASS_DEFAULT);
			}else{
				device.setDeviceClass(device.getDeviceClass() & ~DEVICECLASS_DEFAULT);
			}

			if(datumIndex == defaultPdf || datumIndex == defaultPdfViewer || mapExtents[0] == MAPCLIENTPRINTERS_ALL || (mapExtents[0] == MAPCLIENTPRINTERS_DEFAULT && datumIndex == defaultDatum)){
				resultSet.add(device.toString());
			}
		}

		return resultSet;
	}
	public Attribute applyDataConstraints(Attribute scottadevicemapping, Attribute scottadevicepermissions) throws NamingException {
		return applyDataConstraints(scottadevicemapping, scottadevicepermissions, null);
	}

	/* Collect the stored preferences of each listed device from the user's device preference tree.
	 */
	public Attribute getDevicePreferences(Context context, String user, Attribute scottadeviceprefs) throws NamingException {

		Attribute result = new BasicAttribute("scottadeviceprefs");

		// Obtain a sub-context for device searching:
		Name deviceTree = new CompositeName(user);
		deviceTree.add("_service").add("").add("").add("prefs").add("Devices");
		DirContext treeContext = null;
		try {
			treeContext = (DirContext) context.lookup(deviceTree);
		} catch (NameNotFoundException nnfe) {
			return result;
		}

		// Process arguments for the search command:
		String filter = "({0}=*)";
		String[] returningAttributes = { result.getID() };
		SearchControls searchControls = new SearchControls();
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

		for (NamingEnumeration resources = scottadeviceprefs.getAll(); resources.hasMore(); ) {
			DeviceDatum datum = new DeviceDatum(String.valueOf(resources.next()), serverPolicy);

			// Just build a descriptive search name for the device based upon the device type returned:
			Name ruNamen = new CompositeName();
			int deviceClass = datum.deviceClass;
			if ((deviceClass&DeviceManager.DEVICECLASS_DEFAULT) != 0)
				deviceClass&=~DeviceManager.DEVICECLASS_DEFAULT;
			ruNamen.add(String.valueOf(deviceClass));
			ruNamen.add(datum.deviceIdentifier);
			switch (deviceClass) {
			case DeviceManager.DEVICECLASS_AUDIO:
				break;
			case DeviceManager.DEVICECLASS_IO:
				break;
			case DeviceManager.DEVICECLASS_PRINTER:
				ruNamen.add(datum.deviceInformation);
			default:
				break;
			}

			// Execute the query and process the results set
			try {
				NamingEnumeration answer = treeContext.search(ruNamen, filter, returningAttributes, searchControls);
				while (answer.hasMore()) {
					SearchResult searchResult = (SearchResult) answer.next();
					Attributes attrs = searchResult.getAttributes();
					for (NamingEnumeration r = attrs.get(result.getID()).getAll(); r.hasMore(); ) {
						result.add(r.next());
					}
				}
			} catch (NamingException ne) {
				// basically: do nothing. just get nothing
			}
		}
		return result;
	}

	public static class DevicePermissionEnumeration extends BaseListEnumerator {

		Vector prebuild = new java.util.Vector();
		Enumeration delegate;
		NamingEnumeration enm;
		StringTokenizer st;
		IServerPolicy serverPolicy;

		public DevicePermissionEnumeration(Attribute plainPerms, IServerPolicy serverPolicy) throws NamingException {
			this.enm = plainPerms.getAll();
			this.serverPolicy = serverPolicy;
			reset();
		}

		public void reset() {
			delegate = prebuild.elements();
		}

		public boolean hasMore() throws NamingException {
			if (delegate.hasMoreElements()) return true;
			if (st != null && st.hasMoreTokens()) return true;
			if (!enm.hasMore()) return false;
			st = new StringTokenizer(String.valueOf(enm.next()));
			return hasMore();
		}

		public Object next() throws NamingException {
			return nextPermission();
		}

		public DevicePermission nextPermission() throws NamingException {
			if (!hasMore())
				throw new NoSuchElementException();

			if (delegate.hasMoreElements())
				return (DevicePermission) delegate.nextElement();

			DevicePermission result = new DevicePermission(st.nextToken(), serverPolicy);
			prebuild.addElement(result);
			return result;
		}

		public DeviceDatum applyDataConstraints(DeviceRawDatum datum) throws NamingException {
			reset();
			DeviceDatum result = null;
			while (result == null && hasMore()) {
				DevicePermission perm = nextPermission();
				result = perm.applyDataConstraints(datum);
			}
			return result;
		}
	}

	public static class DevicePermission {

		String string;
		int version, deviceClassFilter, deviceSubClassFilter;
		String deviceIdentifierFilter;
		int perms;
		String deviceIdentifier;
		IServerPolicy serverPolicy;

		public DevicePermission(String string, IServerPolicy serverPolicy) {
			this.serverPolicy = serverPolicy;
			try {
				StringSplitter st = new StringSplitter(string, PERM_DELIMITER);

				this.string = string;
				version = Integer.parseInt(st.nextToken());
				switch (version) {
				case 1:		// Version is correct, build in the current permission set:
					deviceClassFilter = Integer.parseInt(st.nextToken());
					deviceIdentifierFilter = st.nextToken();
					perms = Integer.parseInt(st.nextToken());
					deviceIdentifier = st.nextToken();
					break;
				case 2: // permissions syntax with subclass included
					deviceClassFilter = Integer.parseInt(st.nextToken());
					deviceSubClassFilter = Integer.parseInt(st.nextToken());
					deviceIdentifierFilter = st.nextToken();
					perms = Integer.parseInt(st.nextToken());
					deviceIdentifier = st.nextToken();
					break;
				default:
					throw new IllegalArgumentException("Version not recognised: "+version);
				}
			} catch (NumberFormatException nfe) {
				// translate number format exception into IllegalArgumentException
				throw new IllegalArgumentException("Value not a number");
			} catch (NoSuchElementException nsee) {
				// translate missing components to IllegalArgument
				throw new IllegalArgumentException("Missing component");
			}
		}

		public String toString() {
			return string;
		}

		public DeviceDatum applyDataConstraints(DeviceRawDatum device) {
			if ((device.deviceClass & DEVICECLASS_AUDIO) != 0) {
				if (!serverPolicy.isAudioEnabled() && !serverPolicy.isUnixAudioEnabled()) {
					return null;	// Loudspeakers are not allowed
				}
				return new DeviceDatum(device, this, serverPolicy);
			} else if ( (device.deviceClass & DEVICECLASS_AUDIOIN) != 0) {
				if (!serverPolicy.isAudioInEnabled() && !serverPolicy.isUnixAudioInEnabled()) {
					return null;	// Microphones are not allowed
				}
				return new DeviceDatum(device, this, serverPolicy);
			} else if ( (device.deviceClass & DEVICECLASS_SCARD) != 0) {
				if (!serverPolicy.isSCardEnabled()) {
					return null;	// Smart cards are not allowed
				}
				return new DeviceDatum(device, this, serverPolicy);
			}
			else if ( (device.deviceClass & DEVICECLASS_IO) != 0) {
				if ( (device.deviceClass&0xff) == 0) {	// IO devices without drive bits
					// Channel service IO devices are passed through:
					if ( (device.deviceClass & DEVICECLASS_CHANNELSERVICE) != 0)
						return new DeviceDatum(device, this, serverPolicy);
					int subclass = device.getDeviceSubClass();
					if ( (deviceClassFilter & DEVICECLASS_IO) == 0 || (deviceSubClassFilter & subclass) == 0)	// Only consider IO devices
						return null;
					switch (subclass) {
					case IODEVICE_SUBCLASS_SERIAL:	// Serial devices
						return new DeviceDatum(device, this, serverPolicy);
					case IODEVICE_SUBCLASS_SCARD:	// SmartCard not permitted if we're not enabled
						if (serverPolicy.isSCardEnabled()) {
							return new DeviceDatum(device, this, serverPolicy);
						} else {
							return null;
						}
					default:
						return null;
					}
				} else if (!serverPolicy.isWindowsDeviceMappingEnabled())
					return null;
			}
			if ( (device.deviceClass & DEVICECLASS_FILESYSTEM) != 0)  {
				if (!serverPolicy.isUnixDeviceMappingEnabled())
					return null;	// Unix filesystems must be enabled
			}
			// If we allow all drives, the device class needs no further matching
			if (deviceClassFilter != DEVICECLASS_ALLDRIVES) {
				// Strip the IO and filesystem bits from drive classes for a proper match
				int deviceClass = device.deviceClass;
				if ( (deviceClass&(DEVICECLASS_IO)) != 0 && (deviceClass&0xff) != 0)
					deviceClass &= ~DEVICECLASS_IO;
				if ( (deviceClass&(DEVICECLASS_FILESYSTEM)) != 0 && (deviceClass&0xff) != 0)
					deviceClass &= ~DEVICECLASS_FILESYSTEM;
				if ( (deviceClass & DEVICECLASS_PRINTER) != 0)
					// Strip the default bit, which should be ignored
					deviceClass&=~DEVICECLASS_DEFAULT;
				if (deviceClassFilter != deviceClass) return null;
			}
			// If the identifier does not match the pattern, return null immediately:
			if (!Match.matchGlobCaseless(deviceIdentifierFilter, device.deviceIdentifier)) return null;
			return new DeviceDatum(device, this, serverPolicy);
		}
	}

	public static class DeviceRawDatum {
		String string, uri;
		int deviceClass;
		String deviceIdentifier, username, password, deviceInformation, tier3DeviceIdentifier;
		int perms;
		protected static final int PERMS_NONE = 0;
		protected static final int PERMS_R = 1;
		protected static final int PERMS_W = 2;
		protected static final int PERMS_RW = 3;

		public DeviceRawDatum(String string) {
			StringSplitter st = new StringSplitter(string, delim);

			// build results directly from string:
			this.string = string;
			uri = st.nextToken();
			try {
				deviceClass = Integer.parseInt(st.nextToken());
			} catch (NumberFormatException nfe) {
				deviceClass = 0;
			}
			deviceIdentifier = st.nextToken();
			// Interpret optional device values
			username = st.hasMoreTokens() ? st.nextToken() : delim;
			password = st.hasMoreTokens() ? st.nextToken() : delim;
			deviceInformation = st.hasMoreTokens() ? st.nextToken() : delim;
			tier3DeviceIdentifier = st.hasMoreTokens() ? st.nextToken() : deviceIdentifier;
			if (st.hasMoreTokens()) {
				try {
					perms = Integer.parseInt(st.nextToken());
				} catch (NumberFormatException nfe) {
					perms = PERMS_NONE;
				}
			}
			// Re-balance the perms field for common values that are known not to change
			if (uri.endsWith(""))
				this.perms = PERMS_RW;
			else if (uri.endsWith(""))
				this.perms = PERMS_R;
			// Process the UNIX target definition for a proxy device configured for UNIX Drive Mapping
			if ( (deviceClass&(DEVICECLASS_IO)) != 0 && deviceIdentifier.equals(delim) && !deviceInformation.equals(delim)) {
				StringSplitter st2 = new StringSplitter(deviceInformation, IODEVICE_SUBCLASS_DELIMITER);
				int subclass = Integer.parseInt(st2.nextToken());
				if (subclass == IODEVICE_SUBCLASS_FILESYSTEM) {
					if (st2.countTokens() >= 8) {		// If we have a complete set of device info
						// Skip seven fields; the eighth becomes the deviceIdentifier
						st2.nextToken();
						st2.nextToken();
						st2.nextToken();
						st2.nextToken();
						st2.nextToken();
						st2.nextToken();
						st2.nextToken();
						deviceIdentifier = st2.nextToken();
					}
				}
			}
		}

		// Copy constructor
		DeviceRawDatum(DeviceRawDatum parent) {
			this.string = parent.string;
			this.uri = parent.uri;
			this.deviceClass = parent.deviceClass;
			this.deviceIdentifier = parent.deviceIdentifier;
			this.username = parent.username;
			this.password = parent.password;
			this.deviceInformation = parent.deviceInformation;
			this.tier3DeviceIdentifier = parent.tier3DeviceIdentifier;
			this.perms = parent.perms;
		}

		public DeviceRawDatum(String deviceClassString, String deviceInformation) {
			string = delim;
			uri = delim;
			deviceClass = PERMS_NONE;
			deviceIdentifier = delim;
			username = delim;
			password = delim;
			this.deviceInformation = delim;
			tier3DeviceIdentifier = delim;
			perms = PERMS_NONE;
			int deviceClassInt = PERMS_NONE;
			try {
				deviceClassInt = Integer.valueOf(deviceClassString);
			} catch (NumberFormatException nfe) {
				throw nfe;
			}
			if (deviceClassInt == DEVICECLASS_AUDIO) { // channel audio
				uri="AUDIO://"+TTA_CHANNEL_PLACEHOLDER;
				deviceClass=deviceClassInt;
				this.deviceInformation=deviceInformation;
			} else if (deviceClassInt == DEVICECLASS_AUDIOIN) { // channel audio in
				uri="AUDIOIN://"+TTA_CHANNEL_PLACEHOLDER;
				deviceClass=deviceClassInt;
				this.deviceInformation=deviceInformation;
			} else if (deviceClassInt == DEVICECLASS_SCARD) { // channel smartcard
				uri="SCARDC://"+TTA_CHANNEL_PLACEHOLDER;
				deviceClass=deviceClassInt;
				this.deviceInformation=deviceInformation;
			} else if ( (deviceClassInt&DEVICECLASS_IO) != 0) { // channel IO
				uri="IOC://"+TTA_CHANNEL_PLACEHOLDER;
				deviceClass = deviceClassInt;
				this.deviceInformation = deviceInformation;
			} else if ( (deviceClassInt&0xff) != 0) { // channel filesystem
				uri="AIPD://"+TTA_CHANNEL_PLACEHOLDER;
				deviceClass = deviceClassInt|DEVICECLASS_FILESYSTEM;
				deviceIdentifier = deviceInformation;
				tier3DeviceIdentifier = deviceInformation;
			} else {
				uri="smb://dummy";
				deviceClass = deviceClassInt;
				deviceIdentifier = deviceInformation;
			}
			StringBuilder st = new StringBuilder(uri);
			st.append( delim).append( deviceClass);
			st.append( delim).append( deviceIdentifier);
			st.append( delim).append( username);
			st.append( delim).append( password);
			st.append( delim).append( this.deviceInformation);
			st.append( delim).append( tier3DeviceIdentifier);
			st.append( delim).append( perms);
			string = st.toString();
		}

		public String toString() {
			return string;
		}

		public int getDeviceClass() {
			return deviceClass;
		}

		// The IO subclass is the first field of the device information of IO devices
		public int getDeviceSubClass() {
			if ((deviceClass & DEVICECLASS_IO) == 0) return 0;
			return Integer.parseInt(new StringSplitter(deviceInformation, IODEVICE_SUBCLASS_DELIMITER).nextToken());
		}

		/* Notes:
		   Device strings mirror the scottadevicemapping attribute values.
		   uri is the device URI, e.g. AUDIO://%%CHANNEL_URI%%
		   deviceClass can have a default bit set
		   deviceInformation holds the IO subclass information for IO devices
		   tier3DeviceIdentifier may be replaced by the device identifier of a matching permission
		*/
	}

	public static class DeviceDatum extends DeviceRawDatum {
		IServerPolicy serverPolicy;

		public DeviceDatum(DeviceRawDatum datum, IServerPolicy serverPolicy) {
			super(datum);
			this.serverPolicy = serverPolicy;
		}

		public DeviceDatum(String string, IServerPolicy serverPolicy) {
			super(string);
			this.serverPolicy = serverPolicy;
		}

		// Construct from a raw datum, applying the given permission
		public DeviceDatum(DeviceRawDatum datum, DevicePermission perm, IServerPolicy serverPolicy) {
			super(datum);
			this.serverPolicy = serverPolicy;
			// Re-balance the perms field for common values that are known not to change, otherwise take the permission's perms
			if (uri.endsWith(""))
				perms = PERMS_RW;
			else if (uri.endsWith(""))
				perms = PERMS_R;
			else
				perms= perm.perms;
			// If the permission names a device identifier, use it as the tier 3 identifier
			if (perm.deviceIdentifier.length() > 0 && ! (perm.deviceIdentifier.equals("%%SAME%%")))
				tier3DeviceIdentifier = perm.deviceIdentifier;
			// Re-compose string from new information
			StringBuilder st = new StringBuilder(uri);
			st.append(delim).append(deviceClass);
			st.append(delim).append(deviceIdentifier);
			st.append(delim).append(username);
			st.append(delim).append(password);
			st.append(delim).append(deviceInformation);
			st.append(delim).append(tier3DeviceIdentifier);
			st.append(delim).append(perms);
			string = st.toString();
		}

		public DeviceMapping toMapping() {
			return new DeviceMapping(this, serverPolicy);
		}

		// Used by convenience functions to alter its state
		protected void rebuildString() {
			// Re-compose string from new information
			StringBuilder st = new StringBuilder(uri);
			st.append(delim).append(deviceClass);
			st.append(delim).append(deviceIdentifier);
			st.append(delim).append(username);
			st.append(delim).append(password);
			st.append(delim).append(deviceInformation);
			st.append(delim).append(tier3DeviceIdentifier);
			st.append(delim).append(perms);
			string = st.toString();
		}
		// In-situ setter for CHANNEL_URI substitution
		public void setUri(String value) {
			if (value.equalsIgnoreCase(uri)) return;
			uri = value;
			rebuildString();
		}
		public void setDeviceClass(int value) {
			if (value == deviceClass) return;
			deviceClass = value;
			rebuildString();
		}
		public String getUri() {return uri;}
		public int getDeviceClass() {return deviceClass;}
		public String getDeviceIdentifier() {return deviceIdentifier;}

	}

	// Instances preserve device information stored in DeviceDatum
	// The string format is used to store server device mappings, i.e. scottadevicemapping
	public static class DeviceMapping {
		String string, uri;
		int deviceClass;
		String deviceIdentifier, emergencyDeviceIdentifier, username, password, info;
		int perms;

		public DeviceMapping(DeviceDatum datum, IServerPolicy serverPolicy) {
			this(datum.uri, datum.deviceClass, datum.tier3DeviceIdentifier, datum.username, datum.password, datum.deviceInformation, datum.perms, serverPolicy);
		}

		public DeviceMapping(String uri, int deviceClass, String deviceIdentifier, String username, String password, String info, int perms, IServerPolicy serverPolicy) {
			emergencyDeviceIdentifier = delim;
			this.uri = uri;
			this.deviceClass = deviceClass;
			this.deviceIdentifier = deviceIdentifier;
			this.username = username;
			this.password = password;
			this.info = info;
			this.perms = perms;
			try {
				emergencyDeviceIdentifier = serverPolicy.getDeviceMappingEmergencyDrive();
			} catch (Exception ex) {}
		}

		public String toString() {
			if (string != null) return string;
			StringBuilder st = new StringBuilder(uri);
			st.append(delim).append(deviceClass);
			st.append(delim).append(deviceIdentifier);
			st.append(delim).append(emergencyDeviceIdentifier);
			st.append(delim).append(username);
			st.append(delim).append(password);
			st.append(delim).append(info);
			st.append(delim).append(perms);
			return string = st.toString();
		}
	}
}
