/*
 * Manages the file var/info/redirectionurl under the install directory. start deletes any leftover
 * copy and fails with a ServiceException if it cannot. shutdownNicely writes the current
 * redirection URL from the server policy into that file and then calls setPublicFilePermissions on
 * it. isEnabled always returns true.
 */
package com.jalnotor.tta.server.server;

import com.jalnotor.tta.common.jndi.provider.fileresource.LorranixFile;
import com.jalnotor.tta.server.common.SwitchedComponent;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.services.BaseService;
import com.jalnotor.tta.server.services.ServiceException;

import java.io.File;
import java.io.FileWriter;

import javax.naming.directory.DirContext;

public class RedirectionService extends BaseService implements SwitchedComponent {
		
	private static final long serialVersionUID = 5848106441147758492L;
	/**
	 * Relative path, resolved against the install directory by both start and shutdownNicely.
	 */
	String  redirectionurlFilename = "var/info/redirectionurl";
		
	@Override
	public void start(IServerPolicy sp, DirContext initialTFNContext) throws ServiceException {
		// remove a leftover var/info/redirectionurl from the install directory
		
		try {
			File sf = new File(sp.getBootstrapValues().getInstallDir());
			File destinationredirectionurl = new File(sf, redirectionurlFilename);
			if (destinationredirectionurl.exists()) {
				if (!destinationredirectionurl.delete()) {
					// This message becomes the start of the ServiceException text.
					throw new Exception("File var/info/redirectionurl exists but could not be deleted.");
				}
			}
		} catch (Exception ex) {
			// Any failure, including the install directory lookup, stops start with this combined
			// message.
			throw new ServiceException(ex.getMessage()+
									   " If var/info/redirectionurl exists it will not be possible to start a new session on this server.");
		}
	}
	
	@Override
	public void shutdownNicely() throws ServiceException {
		// When the server is shutdown, save the redirection URL to var/info/redirectionurl
		try {
			IServerPolicy sp = ServerPolicy.getServerPolicy();
			String redirectionurl = sp.getRedirectionUrl();
			File sf = new File(sp.getBootstrapValues().getInstallDir());
			LorranixFile destinationredirectionurl = new LorranixFile(sf, redirectionurlFilename);
			// If write fails the writer is closed and the partial file removed; the failure is
			// reported as a ServiceException.
			FileWriter fw = new FileWriter(destinationredirectionurl);
			boolean written = false;
			try {
				fw.write(redirectionurl);
				fw.flush();
				written = true;
			} finally {
				try {
					// close runs before the delete so the file is released first, and the inner
					// finally still deletes when close itself throws.
					fw.close();
				} finally {
					if (!written) {
						destinationredirectionurl.delete();
					}
				}
			}
			// Reached only after a full write and a successful close.
			destinationredirectionurl.setPublicFilePermissions();
		} catch (Exception ex) {
			throw new ServiceException(ex.getMessage()+
									   " Error writing to file var/info/redirectionurl. It may not be possible to redirect the client to the redirection URL.");
		}
	}
	
	public boolean isEnabled() {
		return true;
	}

}
