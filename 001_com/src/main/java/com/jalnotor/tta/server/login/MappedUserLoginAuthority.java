package com.jalnotor.tta.server.login;

import com.jalnotor.jndi.toolkit.search.ENSSearch;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * "Mapped user" login authority
 * 
 * Uses a map file to convert bulk user names into equivalent profiles.
 */

public class MappedUserLoginAuthority extends DelegatingLoginAuthority
{
	private static final long serialVersionUID = 8911801672486254613L;
	
	private Hashtable uidMap = new Hashtable(10);
	private Hashtable profileMap = new Hashtable(10);

	private String searchRoot = ".../_ens/";
	private String searchFilter =  "(&(objectclass=person)(cn={0}))";

	private String mapFile = "etc/data/usermap";
	private String profileSuffix = " User Profile";
	private String fieldSeparator = ":";
	private boolean caseSensitiveNames;
	private String mapAttribute = "cn";
	private long mapTimeStamp = -1;

	/**
	 * MappedUserLoginAuthority default constructor
	 */

	public MappedUserLoginAuthority()
	{
		super(new UserLoginAuthority());
	}

	/**
	 * Must match users to the equivalent profiles & then pass
	 * back the intersection of ENS entries....
	 */

	public LoginResult authenticate(DirContext root, String uid, String authenticator,
									String profileName[], IConnectionInformation cinfo, IServerPolicy se)
	{
		// The mapped ID replaces the login name before delegation. Only error code 1 results get
		// profile mapping; every other result is returned as is.
		LoginResult lr = super.authenticate(root, getMappedUID(uid),
											authenticator, profileName, cinfo, se);
		if (lr.getErrorcode()!= 1)
		{
			return lr;
		}
		else
		{
			return mapCandidates(root,lr, se);
		}
	}

	/**
	 * Must match users to the equivalent profiles & then pass
	 * back the intersection of ENS entries....
	 */

	public LoginResult getAllMatches(DirContext root, String uid, String authenticator,
									String profile, IConnectionInformation serverAddress, IServerPolicy serverPolicy)
	{
		return mapCandidates(root,super.getAllMatches(root, getMappedUID(uid), authenticator, profile, serverAddress, serverPolicy),serverPolicy);
	}

	/**
	 * getRegisteredProfileNames
	 *
	 * Returns an aggregated list of available profiles: those of the
	 * base class plus the mapped profiles that can be found.
	 * 
	 * @return profile list
	 */

	public java.util.Enumeration getRegisteredProfileNames(javax.naming.directory.DirContext root)
	{
		Vector v = new Vector();

		//
		// First, get the enumeration from the base class.
		//

		java.util.Enumeration upnames = super.getRegisteredProfileNames(root);
		java.util.Enumeration profiles = profileMap.elements();

		while (upnames.hasMoreElements())
		{
			String name = (String)upnames.nextElement();
			if (!v.contains(name))
			{
				v.addElement(name);
			}
		}

		while (profiles.hasMoreElements())
		{
			String name = (String)profiles.nextElement();
			name = searchForProfile(root, name);
			// Unresolved profile names are left out, and names the base class already listed are
			// not added twice.
			if ((name.startsWith("...")) && (!v.contains(name)))
			{
				v.addElement(name);
			}
		}
		return v.elements();
	}

	/**
	 * Tries to match each candidate to its equivalent profile
	 */

	LoginResult mapCandidates(DirContext root, LoginResult lr,
			IServerPolicy serverPolicy)
	{
	    root = this.applyServerPermissions(root, serverPolicy);
		// Each candidate whose mapped attribute resolves to a profile found in the directory gets
		// that profile as its equivalent name. On a lookup failure the candidate is left
		// unchanged.
		for (int ii=lr.numberOfCandidates()-1; ii>=0; ii--)
		{
			Candidate cd = lr.getCandidate(ii);

			try {

				String cn[] = {mapAttribute};
				
				Attributes a = root.getAttributes(cd.getFqName(),cn);
				Attribute cna = a.get(cn[0]);
				if (cna != null)
				{
					String tryName = String.valueOf(cna.get());

					tryName = getMappedProfile(tryName);
					if (tryName != null)
					{
						tryName = searchForProfile(root,tryName);
						// searchForProfile returns its input when nothing is found, so the leading
						// "..." is what marks a resolved directory name.
						if (tryName.startsWith("..."))
						{
							cd.setEnsEquivName(tryName);
						}
					}
				}
			} catch (NumberFormatException ix) {
			} catch (NamingException nx) {} // Unable to locate object
		}
		return lr;
	}

	/**
	 * A simple search for the given profile name.
	 */

	String searchForProfile(DirContext root, String name)
	{
		DirContext subtree = null;
		// The search is limited to subtree scope and at most one result, so only the first match
		// is used.
		SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 1, 0, null, false, false);

		try
		{
			subtree = (DirContext)root.lookup(searchRoot);

			NamingEnumeration ne = ENSSearch.searchNamingContexts(
				subtree,
				"",
				searchFilter,
				new Object[]{name + profileSuffix},
				sc);
			if (ne.hasMore())
			{
				SearchResult sr = (SearchResult)ne.next();
				// The found name is relative to the search root and is composed with it to give a
				// full name; for example, "cn=X" becomes the search root with "cn=X" appended.
				name = subtree.composeName(new CompositeName(sr.getName()),
						new CompositeName(searchRoot)).toString();
			}

		} catch (NamingException nix) {

			// We couldn't find the profile, we'll put the token through

		}
		return name;
	}

	/**
	 * Maps a login name to its mapped user ID, or returns it unchanged.
	 */

	String getMappedUID(String id)
	{
		loadMap();
		if (caseSensitiveNames)
		{
			String name = (String)uidMap.get(id);

			//
			// Default case
			//

			if (name == null)
			{
				name = id;
			}
			return name;
		} else {
			// When names are not case sensitive, keys were stored in lower case, so the lookup
			// must lower-case the id too; an unmapped id is returned unchanged.
			String name = (String)uidMap.get(id.toLowerCase());
			if (name == null)
			{
				name = id;
			}
			return name;
		}
	}

	String getMappedProfile(String id)
	{
		loadMap();
		if (caseSensitiveNames)
		{
			String name = (String)profileMap.get(id);

			//
			// Default case
			//

			if (name==null)
			{
				name = id;
			}
			return name;
		} else {
			String name = (String)profileMap.get(id.toLowerCase());
			if (name==null)
			{
				name = id;
			}
			return name;
		}
	}

	/**
	 * Reloads the map file if it has changed since the last load.
	 */

	synchronized void loadMap()
	{
		String installDir =
			BasicServerPolicy.getBasicServerPolicy().getBootstrapValues().getInstallDir();

		File f = new File(installDir,mapFile);
		Reader fr = null;
		// Reloading happens only when the file's modification time changes. A missing file reports
		// 0, so it is read once and leaves empty maps after that.
		long stamp = f.lastModified();
		if (stamp==mapTimeStamp)
			return;

		// The stamp is recorded before reading, so a failed read is not retried until the file
		// changes again.
		mapTimeStamp = stamp;

		try {

			//
			// Clear current map values to avoid stateful errors
			//
			
			uidMap.clear();
			profileMap.clear();
			fr = new FileReader(f);
			BufferedReader br = new BufferedReader(fr);
			fr = br;
			String read = br.readLine();
			while (read != null)
			{
				read = read.trim();
				if (!read.startsWith("#"))
				{
					// Each line has the form user:name:profile. A line with fewer fields is
					// skipped, and entries whose user starts with "..." are ignored.
					StringTokenizer st = new StringTokenizer(read,fieldSeparator);

					try {
						String user = st.nextToken();
						String winnt = st.nextToken();
						String profile = st.nextToken();

						if (!user.startsWith("..."))
						{
							if (caseSensitiveNames)
							{
								uidMap.put(user,winnt);
								profileMap.put(winnt,profile);
							} else {
								uidMap.put(user.toLowerCase(),winnt);
								profileMap.put(winnt.toLowerCase(),profile);
							}
						}
					} catch (Exception nix) {

						//
						// Ignore the entry
						//

					}
				}
				read = br.readLine();
			}
		} catch (IOException iox) {

			//
			// Just end it.
			//

			return;

		} finally {

			//
			// Close the reader if it will close
			// 
			try {
				// fr is null if the file could not be opened; the NullPointerException that
				// follows is swallowed here.
				fr.close();
			} catch (Exception ignore) {}

		}
	}

	public String getSearchRoot() {
		return searchRoot;
	}
	
	public void setSearchRoot(String searchRoot) {
		this.searchRoot = searchRoot;
	}
	
	public String getSearchFilter() {
		return searchFilter;
	}
	
	public void setSearchFilter(String searchFilter) {
		this.searchFilter = searchFilter;
	}
	
	public String getProfileSuffix() {
		return profileSuffix;
	}
	
	public void setProfileSuffix(String profileSuffix) {
		this.profileSuffix = profileSuffix;
	}
	
	public String getMapFile() {
		return mapFile;
	}
	
	public synchronized void setMapFile(String mapFile)
	{
		this.mapFile = mapFile;
		// Resetting the stamp forces a reload from the new file on next use.
		mapTimeStamp = -1;
	}
	
	public String getFieldSeparator() {
		return fieldSeparator;
	}
	
	public void setFieldSeparator(String fieldSeparator) {
		this.fieldSeparator = fieldSeparator;
	}
	
	public boolean getCaseSensitiveNames() {
		return caseSensitiveNames;
	}
	
	public void setCaseSensitiveNames(boolean caseSensitiveNames) {
		this.caseSensitiveNames = caseSensitiveNames;
	}
	
	public String getMapAttribute() {
		return mapAttribute;
	}

	public void setMapAttribute(String mapAttribute) {
		this.mapAttribute = mapAttribute;
	}
}
