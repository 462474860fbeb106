package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.tta.admin.authentication.AdminAuth;
import com.jalnotor.tta.admin.authentication.AdminAuthAgent;
import com.jalnotor.tta.admin.authentication.AdminSoapCredentials;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.security.key.KeyUtils;
import com.jalnotor.tta.server.array.monitor.LocalArrayData;
import com.jalnotor.tta.server.array.monitor.OperatingMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

public class ArrayCleanCommand extends ArrayBaseCommand {
	private String m_operation = null;
	private boolean m_prompt = true;

	private static final String ARG_CONTACTMEMBERS = "contactmembers";
	private static final String ARG_QUIET = "quiet";
	private static final String CONTACTMEMBERS_NODE_DOWN = "contactmembersnodedown";

	private static final String HOST_OBJECTCLASS = "host";

	/**
	 * Only the first two entries are read; a second argument other than "quiet" is ignored, and
	 * "quiet" counts only when exactly two arguments are given.
	 */
	public void setParams(Object params[]) throws Exception {
		if (params.length >= 1) {
			m_operation = (String)params[0];
		}
		if (params.length == 2) {
			String arg = (String)params[1];
			if (arg.equalsIgnoreCase(ARG_QUIET)) {
				m_prompt = false;
			}
		}
	}

	public void execute() throws Exception {
		Vector results = new Vector();
		boolean warning = false;
		boolean primaryDown = false;
		boolean useContactMembers = false;
		if ((m_operation != null) && 
					m_operation.equalsIgnoreCase(ARG_CONTACTMEMBERS)) {
			useContactMembers = true;
		}

		// note that the primary may not be up.  hence no arrayMaster
		String peerDNSName = null;
		ArrayList<String> members = new ArrayList<String>();
		ArrayList<String> oldMembers = new ArrayList<String>();
		IBasicServerPolicy policy = null;
		String newArrayMaster = null; 
		String curPrimary = null;
	    try {
			policy = BasicServerPolicy.getBasicServerPolicy();		
			peerDNSName = policy.getPeerDNSName();
			members.add(peerDNSName);
			// A non-empty view always starts with the array master reported by the local host,
			// followed by the secondaries it lists.
			String[] view = getViewOfArrayMembers(peerDNSName);
			if ((view != null) && (view.length > 0)) {
				newArrayMaster = view[0];
				curPrimary = newArrayMaster;
			}
			else {
				primaryDown = true;
			}

			// In the plain clean case every other node in the view is dropped, and the local host
			// takes over as master.
			if (!useContactMembers) {
				// localhost becomes the new master/primary
				newArrayMaster = peerDNSName;
				if (!primaryDown) {	
					for (String node : view) {
						if (!node.equalsIgnoreCase(peerDNSName)) {
							oldMembers.add(node);
						}
					}
				}
			}
			else { // useContactMembers

				// Without the primary's view there is nothing to check the other nodes against, so
				// contactmembers stops here and reports CONTACTMEMBERS_NODE_DOWN.
				if (primaryDown) {
					// can't contact members.  abort
					results.add(CONTACTMEMBERS_NODE_DOWN);
					setResult(results);
					return;
				}

				// list is of lowercase names
				for (int i=0; i<view.length; i++) {
					// The view is lowercased in place so that the later members.contains checks
					// and the binary searches compare names in a single case.
					view[i] = view[i].toLowerCase();
				}
				
				// got all the info from host.
				// now, consolidate
				HashMap<String, String[]> otherViews = new HashMap<String, String[]>();

				 // get views of other nodes
				for (String node : view) {
					if (!node.equalsIgnoreCase(peerDNSName)) {
						String[] otherView = getViewOfArrayMembers(node);
						if (otherView != null) {
							otherViews.put(node, otherView);
						}
						else {
							// not reachable.  move on
							oldMembers.add(node);
						}
					}
				}

				for (Map.Entry<String, String[]> e : otherViews.entrySet()) {
					String otherNode = e.getKey();
					String[] otherView = e.getValue();
					// A node counts only when it names the same master as the local view, so its
					// first entry is compared with curPrimary.
					if (!curPrimary.equalsIgnoreCase(otherView[0].trim())) {
						// not the view of the primary.  move on
						oldMembers.add(otherNode);
						continue;
					}
					// make it lowercase
					for (int i=0; i<otherView.length; i++) {
						otherView[i] = otherView[i].toLowerCase();
					}
					// Arrays.binarySearch needs a sorted array; this sorts the node's own view
					// array in place and changes its order.
					Arrays.sort(otherView);
					// check that the other node recognizes me
					if (Arrays.binarySearch(otherView, 
											peerDNSName.toLowerCase()) < 0) {
						// I didn't find peerDNSName
						oldMembers.add(otherNode);
						continue;
					}
						
					// ok, the other node lists me.  now, does it contain all 
			        // the other nodes who contact me
					boolean found = true;
					// Every reachable node must appear in this node's view, including the node
					// itself; the keys are the lowercased names from view.
					for (String node : otherViews.keySet()) {
						if (Arrays.binarySearch(otherView, 
								node.toLowerCase()) < 0) {
							found = false;
							break;
						}
					}

					/* membership is determined by:
					 *  1. I recognize the node
					 *  2. there is bi-lateral conversation between the nodes
					 *     which I recognize
					 */
					if (found) {
						members.add(otherNode);
					}
					else {
						// doesn't contact us.  leave it be
						oldMembers.add(otherNode);
					}
				}
				// keep the old primary if it is still a member,
				// otherwise pick a new one
				if (!members.contains(curPrimary.toLowerCase()) && !curPrimary.equalsIgnoreCase(peerDNSName)) {
					// use the first backup primary that is a member
					boolean newMasterFound = false;
					try {
						DirContext ctx = getBackuplistContext(peerDNSName);
						Attributes answer = ctx.getAttributes("");
						for (NamingEnumeration e = answer.getAll(); 
										e.hasMore(); /*nothing*/) {
							Attribute attribute = (Attribute) e.next();
		
							if ((attribute != null) &&
									 (attribute.getID().matches(
										  "primary\\-\\d+"))) {
		
								Object tmp = attribute.get();
								if (tmp != null) {
									String primary = tmp.toString().toLowerCase();
									if (members.contains(primary)) {
										newArrayMaster = primary;
										newMasterFound = true;
										break;
									}
								}
							}
						}
					} catch (Exception e) {
						// backup list unavailable; fall back below
					}
					// fall back to the local host
					if (!newMasterFound) {
						// members.get(0) is always peerDNSName, added before any other node.
						newArrayMaster = members.get(0);
					}
				}
			} // useContactMembers
		
		} catch (Exception e) {
			throw(e);
		}
		// Both loops are empty as written, so they have no effect.
		for (String m : members) {
			if (!m.equals(newArrayMaster)) {
			}
		}
		for (String o : oldMembers) {
			if (!o.equals(newArrayMaster)) {
			}
		}

		if (m_prompt) {
			// ask for credentials
			AdminSoapCredentials creds = new AdminSoapCredentials();
		    AdminAuth auth = AdminAuth.instance();		
			// Returning here leaves every node untouched, because nothing has been modified before
			// this prompt.
			if (!((AdminAuthAgent)auth.getAuthAgent(creds)).acceptCleanedArray(newArrayMaster, members)) {
				// user exited/declined ...abort
				return;
			}
		}

		// 1. copy license info from the other members to the new array master
		for (String node : members) {
			// Only the other members' license keys are copied; a failure for one node skips that
			// node and the loop carries on.
			if (node.equalsIgnoreCase(newArrayMaster)) {
				// this is the new array master ... skip over it
				continue;
			}
			try {
				// 1. Get the license info from the member
				Attribute attr = null;
				attr = getLicenseKeysForHost(node);				
		
				// 2. add to global/[newArrayMaster].properties
				if (attr != null) {
					BasicAttributes attrs = new BasicAttributes();
					attrs.put(attr);
					try {
						DirContext ctx = getGlobalContext(newArrayMaster);
						ctx.modifyAttributes(
								newArrayMaster + ".properties",
								DirContext.ADD_ATTRIBUTE, attrs);
					} catch (Exception e) {
						continue;
					}
				}
			} catch (Exception e) {
				continue;
			}
		}


		// 2. reset the peer key
		Key firstPeerKey = null;
		try {
			String[] keysToInherit = new String[1];
			// If the primary was down, curPrimary is null and the array holds a single null entry.
			keysToInherit[0] = curPrimary; // only the old primary's key
			// the old primary stays master: nothing to inherit
			if (newArrayMaster.equalsIgnoreCase(curPrimary)) {
				keysToInherit = new String[0];
			}

			firstPeerKey = KeyUtils.resetPeerKey(keysToInherit);
		} catch (KeyStoreException kse) {
			warning = true;
			results.add("warning" + "Couldn't reset the peer key.  " + kse.getMessage());
		} catch (IOException ioe) {
			warning = true;
			results.add("warning" + "Couldn't reset the peer key.  " + ioe.getMessage());
		}


		// Remote state is updated only when the primary answered; otherwise the local keystore is
		// written further down.
		if (!primaryDown ) { 
			// 3. update the array state of each member
			ArrayList<String> doneSetArea = new ArrayList<String>();
			for (String node : members) {
				// Members are put into mode 1 while the clean attributes are written, and only
				// those that accepted mode 1 are put back to mode 0 afterwards.
				if (modifyServersArrayMode(node, 1)) {
					doneSetArea.add(node);
				}
			}

			for (String node : members) {
				BasicAttributes attrs = new BasicAttributes();
				attrs.put("array-master", newArrayMaster);
				if (members.size() > 1) {
					StringBuilder sb = new StringBuilder();
					for (String n : members) {
						if (!n.equalsIgnoreCase(newArrayMaster)) {
							// The list is space-separated with a trailing space, for example "b c
							// " for members a, b and c when a is master.
							sb.append(n).append(" ");
						}
					}
					attrs.put("array-slaves", sb.toString());
				}
				if (oldMembers.size() > 0) {
					StringBuilder sb = new StringBuilder();
					for (String oldNode : oldMembers) {
						sb.append(oldNode).append(" ");
					}
					attrs.put("array-slaves-removed",
									sb.toString());
				}
				try {
					DirContext ctx = getArrayAdminContext(node);
					ctx.modifyAttributes("clean", DirContext.REPLACE_ATTRIBUTE,
									attrs);
				} catch (Exception e) {
					warning = true;
					results.add("warning" +
								"Couldn't update " + node + "'s array state.  " +
								e.getMessage());
				}
				// A node that fails to bind the new peer key gets no warning added to the results.
				if (firstPeerKey != null) {
					try {
						getServiceContext(node).bind(
							"sco/tta/keystore/tta.server.peer", 
							firstPeerKey, null);
					} catch (Exception e) {
					}
				}
			}
			// return the members to idle mode
			for (String node : doneSetArea) {
				if (!modifyServersArrayMode(node, 0)) {
					// ignore errors
				}
			}
		}

		if (!useContactMembers) {
			// only do this bit in cleanarray case


			try {
				// switch the local server to setting-up mode
				OperatingMode.changeOperatingMode(4);
			} catch (NamingException ne) {
			}

			// policy is set on the first line of the try block, so it is not null here.
			String installDir = policy.getBootstrapValues().getInstallDir();
			String globalDir = installDir + "/var/serverconfig/"
					+ "global/";
	
			// make the local host its own master
			String newMasterConfig = globalDir + peerDNSName + 
										".properties";
			boolean masterSet = false;
			try {
				Properties tmp = new Properties();
				java.io.FileInputStream fis = 
						new FileInputStream(newMasterConfig);
				try {
					tmp.load(fis);
				} finally {
					fis.close();
				}
	
				tmp.setProperty("lorranix.config.host.master", peerDNSName);
				java.io.FileOutputStream fos = new FileOutputStream(newMasterConfig);
				try {
					tmp.store(fos, "");
				} finally {
					fos.close();
				}
				masterSet = true;
			} catch (IOException e) {
				warning = true;
				results.add("warning" + "Couldn't make " + peerDNSName + " the master.  " + e.getMessage());
			}
	
			// remove the host config files of all other hosts
			File dir = new File(globalDir);
			File[] configs = masterSet ? dir.listFiles() : new File[0];
			// listFiles returns null when the directory is missing or cannot be read, and
			// iterating it would then throw.
			for (File file : configs) {
				if (file.isFile() &&
					(file.compareTo(new File(newMasterConfig)) != 0)) {
					try {
						java.io.FileInputStream fis = null;
						Properties p = new Properties();
						fis = new java.io.FileInputStream(file);
						try {
							p.load(fis);
						} finally {
							fis.close();
						}
						// Only files whose lorranix.config.name is "host" are deleted; other
						// files in global are kept.
						if (HOST_OBJECTCLASS.equalsIgnoreCase(
								p.getProperty("lorranix.config.name"))) {
							if (file.delete()) {
								// deleted
							}
						}
					} catch (IOException e) {
					} catch (IllegalArgumentException e) {
					}
				}
			}
	
			String primaryFileName = installDir + 
				"/var/info/primary";
			String secondaryFileName = installDir + 
				"/var/info/secondaries";
	
			// the local host is the only primary, with no secondaries
			try {
				PrintWriter pw = new PrintWriter(primaryFileName);
				pw.println(peerDNSName);
				pw.close();
			} catch (FileNotFoundException fnfe) {
			}
			try {
				PrintWriter pw = new PrintWriter(secondaryFileName);
				pw.println("");
				pw.close();
			} catch (FileNotFoundException fnfe) {
			}
	
			// remove the record of the original array if it exists
			deleteFileIfExists(installDir +
					"/var/info/original-array");
			// Resetting the state to 0 and the id to 0 marks the local host as no longer part of
			// an array.
			LocalArrayData.setArrayState(0);
			LocalArrayData.setArrayId(0);
			// remove the backup primaries list
			deleteFileIfExists(
				installDir + "/var/info/backup-primaries");
		
			// the primary was unreachable: update the local keystore directly
			if (primaryDown) {
				FileOutputStream output = null;
				try { 
					KeyStore policyKeystore = policy.getKeyStore();
					try {
						Key k = policyKeystore.getKey(
						  "tta.server.peer.sub", null);
						if (k != null) {
							// take the key out
							policyKeystore.deleteEntry(
								"tta.server.peer.sub");
						}
					} catch (KeyStoreException kse) {
					}
					// store the new peer key
					try {
						if (firstPeerKey != null) {
							policyKeystore.setKeyEntry(
								"tta.server.peer",
								firstPeerKey,
								null, null);
						}
					} catch (KeyStoreException kse) {
					}
					// The output stream is created only after both key edits, so that a keystore
					// error does not leave the key file truncated before store.
					output = new FileOutputStream(
									policy.getKeyFile());
					policyKeystore.store(output, null);
				} catch (GeneralSecurityException gse) {
					warning = true;
					results.add("warning" + "Couldn't save the local keystore.  " + gse.getMessage());
				} catch (FileNotFoundException fnfe) {
				} finally {
					if (output != null) {
						output.close();
					}
				}
			}
			try {
				OperatingMode.changeOperatingMode(0);
			} catch (NamingException ne) {
			}
		}

		// success is left out whenever any node could not be updated, so callers see only the
		// warning entries.
		if (!warning) {
			results.add("success");
		}
		setResult(results);
	}
	
	/**
	 * Returns null when the host cannot be reached or does not report both array-master and
	 * array-slaves; an empty array-slaves value still counts as present.
	 */
	private String[] getViewOfArrayMembers(final String hostname) {
		try {		
			ArrayList<String> view = new ArrayList<String>();
			boolean primaryIsPopulated = false;
			boolean slavesIsPopulated = false;
			Object tmp = null;
			DirContext ctx = getArrayAdminContext(hostname);
			Attributes answer = ctx.getAttributes("");
			if (null != answer) {
				Attribute temp = answer.get("array-master");
				if (null != temp) {
					tmp = temp.get();
					if (tmp != null) {
						view.add(tmp.toString().trim());
						primaryIsPopulated = true;
					}
				}
				temp = answer.get("array-slaves");
				if (null != temp) {
					NamingEnumeration e = temp.getAll();
					if (!e.hasMore()) {
						// "array-slaves" present but without values
						slavesIsPopulated = true;
					}
					while (e.hasMore()) {
						tmp = e.next();
						if (tmp != null) {
							for (String secondary 
										: tmp.toString().split("\\s")) {
								view.add(secondary);
							}
							slavesIsPopulated = true;
						}
					}
				}
			}
			if (primaryIsPopulated && slavesIsPopulated) {
				return view.toArray(new String[view.size()]);		
			}
		} catch (Throwable e) {
		}
		return null;
	}

	private Attribute getLicenseKeysForHost(String node) {
		Attribute ret = null;
		try {
			DirContext ctx = null;
				ctx = getArrayAdminContext(node);
			Attributes answer = ctx.getAttributes(node);
			ret = answer.get("lorranix-config-host-license-keys");
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}


	/**
	 * Returns false rather than throwing, so callers can treat a node they cannot reach as not
	 * switched.
	 */
	private boolean modifyServersArrayMode(String node, int state) {
		try {
			DirContext ctx = getArrayAdminContext(node);
			Attributes attrs = new BasicAttributes();
			attrs.put(new BasicAttribute(
					"array-operating-mode", state));
			ctx.modifyAttributes("/", DirContext.REPLACE_ATTRIBUTE, attrs);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private void deleteFileIfExists(String filename) {
		deleteFileIfExists(new File(filename));
	}

	private void deleteFileIfExists(File file) {
		if (file.exists()) {
			if (file.delete()) {
			}
		}
	}
}
