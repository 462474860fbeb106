package com.jalnotor.tta.server.webtop.multi;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.toolkit.utils.TFNParserHelper;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.common.ServerBean;
import com.jalnotor.tta.server.login.AuthAgentLoginHandler;
import com.jalnotor.tta.server.login.LoginInfo;
import com.jalnotor.tta.server.schema.AttributeNames;

import java.util.Hashtable;
import java.util.Vector;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

/**
 * Finds the classic webtop applications by mapping directory names to
 * their ENS names.
 */
public class ClassicAppFinder extends ServerBean implements IAppFinder {
	static final String ACCOUNT_PREFIX = ".../_user/";
	static final String ENS_PREFIX = ".../_ens/";

	/** finds the name of the webtop object */
	public String getName() {
		return "Classic";
	}

	/**
	 * Returns the ENS name for the given name, or null if it has none; for a .../_user account's
	 * own webtop, the whole ENS names of its profiles and of the applications linked on it; for the
	 * own webtop of any other user outside the ENS, the whole ENS name of its sign-in's profile.
	 */
	public Vector loggedInWebtop(DirContext ctx, String username, Attributes user, 
		String credetialsname, String credentialsdesc) throws Exception {
		// A .../_user account (named relative to the user namespace) is no ENS name: its own webtop is
		// that of its ENS equivalents (the profiles its login gives it) and the applications linked on
		// the account, as whole ENS names.
		if (credetialsname.equals(ACCOUNT_PREFIX + username)) {
			Vector names = new Vector();
			Vector profiles = LoginInfo.instance(BasicServerPolicy.getBasicServerPolicy()).getAllProfileNames(
				BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext(), credetialsname, null, null);
			for (int i=0; i < profiles.size(); i++)
				names.addElement(new CompositeName(profiles.elementAt(i).toString()));
			Attribute links = user == null ? null : user.get(AttributeNames.WEBTOPCONTENTS);
			for (int i=0; links != null && i < links.size(); i++)
				names.addElement(new CompositeName(ENS_PREFIX + links.get(i)));
			return names;
		}

		// Any other user outside the ENS (a directory service's, SecurID, third-party or anonymous user) has on its own
		// webtop the applications of the profile its sign-in gave it, the auth agent's profile name.
		if (!credetialsname.startsWith(ENS_PREFIX) && credetialsname.endsWith("/" + username)) {
			Hashtable env = (Hashtable) ctx.getEnvironment().clone();
			env.put(AuthAgentLoginHandler.SET_PROP, "profile");
			String[] profiles = ((IAuthAgent) env.get(IAuthAgent.AUTH_AGENT_PROP)).getNames(env);
			Vector names = new Vector();
			for (int i=0; i < profiles.length; i++)
				names.addElement(new CompositeName(profiles[i]));
			return names;
		}

		// A direct ENS name for the user is the whole answer; null tells the container this finder
		// has nothing to report.
		Name tfn = TFNParserHelper.getENSName(username, true);

		if (tfn == null)
			return null;

		Vector names = new Vector(1);
		names.addElement(tfn);
		return names;
	}

	/**
	 * For the administrator tool: returns the ENS name of the object, or
	 * failing that the ENS names of all fully qualified names found for it.
	 */
	public Vector objectWebtop(DirContext ctx, String objectName, Attributes user) throws Exception {
		Vector reachable = new Vector(1);

		// the object name maps directly to an ENS name
		Name tfn = TFNParserHelper.getENSName(objectName, true);

		// A direct mapping wins, and the fully qualified names are then never looked up.
		if (tfn != null) {
			reachable.addElement(tfn);
			return reachable;
		}

		// otherwise collect the ENS names of all the object's fully
		// qualified names
		Vector names = LoginInfo.instance(BasicServerPolicy.getBasicServerPolicy()).
			getAllFQNames(ctx, objectName, null, null);

		// Names without an ENS form are skipped, so the result can be empty but is never null.
		for (int i=0; i < names.size(); i++) {
			tfn = TFNParserHelper.getENSName(names.elementAt(i).toString(), true);

			if (tfn != null)
				reachable.addElement(tfn);
		}

		return reachable;
	}
}
