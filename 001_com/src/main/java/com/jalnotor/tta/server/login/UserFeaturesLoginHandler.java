package com.jalnotor.tta.server.login;

import com.jalnotor.cid.common.PrinterConfigInfo;
import com.jalnotor.tta.server.common.JServerComponentBean;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * Login handler that returns ID attributes read from the user's node, by
 * populating a feature with these values. For those attributes not found,
 * it looks at the parent nodes and populates the remaining items.
 * <p>Also, this handler appends default and extended printer information
 * and a display name to the candidate, unless the connection is a peer
 * connection.
 **/

public class UserFeaturesLoginHandler extends JServerComponentBean implements ILoginHandler, IDisplayNameLogic {
	private static final long serialVersionUID = 2841156638685538922L;

	private String printerInfoFileName = "etc/data/default.printerinfo.txt";
	private String printerInfoSectionTitle = "[UNIX]";
	private File printerInfoFile;
	private String defaultPrinterInfo;
	private String extendedPrinterInfo;
	private long defaultPrinterInfoLastMod;
	private long extendedPrinterInfoLastMod;

	/** The attributes to scoop AND mark as some kind of preference */
	private String[] ids = {
		"scottapreferredlocale",
		"scottatheme",
	};

	/** special inheritance value meaning 'use the parent value' */
	private String dotdot = "..";

	/** field containing the common name attributes, used by calculateDisplayName */
	private final String[] defaultDisplayNameIDs = { "cn", "uid" };
	private String[] displayNameIDs = defaultDisplayNameIDs;

	public void login(DirContext ctx, ILoginCtx loginCtx,
			Candidate candidate, IServerPolicy policy) {
		if (loginCtx.getConnectionInformation().isPeerConnection()) return;
		try {
			// the user's service context names the directory context and node to read preferences from
			Name username = new CompositeName(candidate.getEnsEquivName());
			username.add("_service");
			Hashtable environment = ((DirContext) ctx.lookup(username)).getEnvironment();
			Attributes attributes = aggregateAttributes(null,
					(DirContext) environment.get("java.naming.user.context"),
					(Name) environment.get("java.naming.user.name"));
			NamingEnumeration attrs = attributes.getAll(); 
			while (attrs.hasMore()) {
				SimpleLoginFeature slf = new SimpleLoginFeature((Attribute) attrs.next());
				candidate.getFeatureList().add(slf);
			}
		} catch (NamingException ne) {
			// no preference attributes available for this user
		}
		if (this.getDefPrinterInfo() != null) {
			SimpleLoginFeature defaultPrinterFeature = 
				new SimpleLoginFeature("defaultprinterinfo", getDefPrinterInfo());
			candidate.getFeatureList().add(defaultPrinterFeature);
		}
		if (this.getExtPrinterInfo() != null) {
			SimpleLoginFeature extendedPrinterFeature = 
				new SimpleLoginFeature("extendedprinterinfo", getExtPrinterInfo());
			candidate.getFeatureList().add(extendedPrinterFeature);
		}
		String displayName = candidate.getFqName(); // fallback
		try {
			displayName = calculateDisplayName(ctx, displayName);
		} catch (NamingException e) {
		}
		SimpleLoginFeature displayNameFeature = new SimpleLoginFeature("display name", displayName);
		candidate.getFeatureList().add(displayNameFeature);
	}

	/**
	 * given a candidate name, return the value of the first non-empty
	 * attribute listed in displayNameIDs, or the name itself if none is set
	 */
	public String calculateDisplayName(DirContext ctx, String candidateName)
			throws NamingException {
		String displayname = candidateName; // default
		Attributes commonNameAtt = ctx.getAttributes(candidateName, displayNameIDs);
		for (int i = 0; i < displayNameIDs.length; i++) {
			Attribute commonName = commonNameAtt.get(displayNameIDs[i]);
			if (commonName != null && commonName.size() > 0) {
				displayname = String.valueOf(commonName.get());
				break;
			}
		}
		return displayname;
	}

	public Attributes aggregateAttributes(Attributes attributes,
			DirContext ctx, Name unixUserName) throws NamingException {
		if (attributes == null) attributes = new BasicAttributes(true);
		//quit when got all of them, or at the top of tree.
		if (!unixUserName.isEmpty() && !(attributes.size()==ids.length)) {
			//they are the same when got all of them
			Attributes atrs = ctx.getAttributes(unixUserName, ids);
			for (int i = 0; i < ids.length; i++) {
				if (attributes.get(ids[i]) == null) {
					Attribute atr = atrs.get(ids[i]);
					if (atr != null) {
						// a lone inheritance marker defers to the parent value
						if ( (dotdot == null) || !(atr.size() == 1 && atr.contains(dotdot)) ) {
							attributes.put(atr);
						}
					}
				}
			}
			return aggregateAttributes(attributes, ctx, unixUserName.getPrefix(unixUserName.size()-1));
		}
		return attributes;
	}

	// setters and getters
	public String[] getIDs() {
		return ids;
	}

	public void setIDs(String[] ids) {
		this.ids = ids;
	}

	public String getSpecialInheritanceValue() {
		return dotdot;
	}

	public void setSpecialInheritanceValue(String dotdot) {
		this.dotdot = dotdot;
	}

	public String[] getDisplayNameIDs() {
		return displayNameIDs;
	}

	public void setDisplayNameIDs(String[] displayNameIDs) {
		this.displayNameIDs = displayNameIDs;
	}

	/**
	 * @return the printerInfoFileName
	 */
	public String getPrinterInfoFileName() {
		return printerInfoFileName;
	}

	/**
	 * @param f the printerInfoFileName to set
	 */
	synchronized public void setPrinterInfoFileName(String f) { 
		printerInfoFileName = f;
		printerInfoFile = null;
	}
	
	/**
	 * 
	 * @return the default printer information string from the file 
	 */
	public synchronized String getDefPrinterInfo() {
		
		if (printerInfoFile == null) {
			File tda = new File(ServerPolicy.getBasicServerPolicy()
					.getBootstrapValues().getInstallDir());
			printerInfoFile = new File(tda, printerInfoFileName);
		}

		long printerInfoLastMod = printerInfoFile.lastModified();
		if ( printerInfoLastMod != defaultPrinterInfoLastMod) {
			defaultPrinterInfoLastMod = printerInfoLastMod;
			try {
				
				defaultPrinterInfo = getDefPrinterInfoFromFile(printerInfoFile);

			} catch (IOException e) {
				defaultPrinterInfo = null;
	
			}			
		}
		return defaultPrinterInfo;
	}
	
	/**
	 * @return the extended printer information string from the file
	 */
	public synchronized String getExtPrinterInfo() {
		
		if (printerInfoFile == null) {
			File tda = new File(ServerPolicy.getBasicServerPolicy()
					.getBootstrapValues().getInstallDir());
			printerInfoFile = new File(tda, printerInfoFileName);
		}
		
		long printerInfoLastMod = printerInfoFile.lastModified();
		if ( printerInfoLastMod != extendedPrinterInfoLastMod ) {
			extendedPrinterInfoLastMod = printerInfoLastMod;
			extendedPrinterInfo = PrinterConfigInfo.getPrinterInfoFromFile(printerInfoFile,printerInfoSectionTitle);
		}
		return extendedPrinterInfo;		
	}
	
	/**
	 * 
	 * @param file
	 *            the printer information file
	 * @return the default printer information string from the file
	 * @throws IOException if the file cannot be read
	 */
	private String getDefPrinterInfoFromFile(File file) throws IOException {

		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		String eachLine;
		boolean printerSectionFound = false;

		try {

			fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			
			while ((eachLine = bufferedReader.readLine()) != null) {

				if (eachLine.startsWith(printerInfoSectionTitle)) {
					printerSectionFound = true;
					continue;
				}

				// first quoted line after the section title holds the value
				if (printerSectionFound == true
						&& eachLine.startsWith("\"")) {
					int x = eachLine.lastIndexOf("\"");
					if ( x > 1) {
						return eachLine.substring(1, x);
					}
				}
			}

		}	
		finally   
		{
			if (bufferedReader != null) 
				bufferedReader.close();
			else if ( fileReader != null) fileReader.close();
		}
		return null;
	}

	public void initialiseBean(Reference seeder, Name myName,
			Context myNamingContext) throws NamingException {
		if ( compareVersions(getVersion(), "3.10.504") <= 0) {
			// older configurations fall back to the default display name attributes
			setDisplayNameIDs(defaultDisplayNameIDs);
		}
		super.initialiseBean(seeder, myName, myNamingContext);
	}

}
