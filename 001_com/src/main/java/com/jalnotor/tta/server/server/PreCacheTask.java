/*
 * Warms caches by reading directory data once before it is needed. runTask takes the shared server
 * policy and launch model and opens the initial directory context. It asks the launch model for
 * configuration data for object classes 0 to 2. Then, if the login bean is a LoginAsadOp, it runs
 * a subtree search under each UserLoginAuthority's profile webtop path and drains the results
 * without using them. A failure opening the context ends the task early, and later naming failures
 * are swallowed, so preloading never reports an error.
 */
package com.jalnotor.tta.server.server;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.config.ConfigException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.glue.LoginAsadOp;
import com.jalnotor.tta.server.launch.ILaunchModel;
import com.jalnotor.tta.server.launch.LaunchModel;
import com.jalnotor.tta.server.login.UserLoginAuthority;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

public class PreCacheTask extends Task {

	public PreCacheTask(ITaskCreator creator) {
		super(creator);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.jalnotor.tta.server.server.Task#stop(int)
	 */
	public void stop(int closeCondition) {
		// Wakes one thread waiting on this task's monitor; closeCondition is not consulted.
		synchronized (this) {
			notify();
		}
	}

/*
 * Loads launch configuration data and user webtop entries ahead of use.
 */
	protected void runTask() {
		DirContext ctx;
		
		ILaunchModel launchModel = LaunchModel.getInstance();
		IServerPolicy sp = ServerPolicy.getServerPolicy();
		String peerDNSName = sp.getPeerDNSName();
		try {
			// Without a context neither preload step can run, so either failure ends the task with
			// nothing loaded.
			ctx = sp.getInitialTFNContext();
		} catch (NamingException e1) {
			return;
		} catch (ConfigException e1) {
			return;
		}
		// Indexes 0, 1 and 2 go to createObjectClass; a NamingException for one index is dropped
		// and the next index still runs, and each pass gets a fresh empty extrainfo that is not
		// read afterwards.
		for (int i = 0; i < 3; i++) {
			Attribute oclass = launchModel.createObjectClass(i);
			BasicAttributes extrainfo = new BasicAttributes();
			try {
				launchModel.getConfigurationData(extrainfo,
					peerDNSName, oclass, sp, ctx);
			} catch (NamingException e) {
			}
		}
		
		/*
		 * walk the webtop subtree of each user login authority's
		 * profile so its entries are read once.
		 */
		try {
			Object loginBean = JServer.getAsadOpHandler().getLoginBean()
				.getBean();
			// Any other login bean type skips the webtop walk entirely.
			if (loginBean instanceof LoginAsadOp) {
				NamedBean[] loginAuthorityBeans = ((LoginAsadOp)loginBean)
					.getLoginAuthorities();
				for (int i = 0; i < loginAuthorityBeans.length; i++) {
					if (loginAuthorityBeans[i].getBean() instanceof
						UserLoginAuthority) {
						// The search base is the profile path plus a fixed suffix, e.g. profile
						// "/home/u" gives "/home/u/_service/sco/tta/webtop".
						String tfnpath = ((UserLoginAuthority)
							loginAuthorityBeans[i].getBean()).
							getUnixUserProfile() +
							"/_service/sco/tta/webtop";
						SearchControls sc = new SearchControls();
						sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
						NamingEnumeration e = ctx.search(tfnpath,
						"(objectclass=*)", sc);
						// Results are pulled only so the context reads the entries; a
						// NamingException in search or here ends the walk for all remaining
						// authorities, since the catch sits outside the loop.
						while (e.hasMore()) {
							@SuppressWarnings("unused") Object o = e.next();
						}
					}
				}
			}
		} catch (NamingException e) {
		}
	}
}
