package com.jalnotor.tta.server.webtop.multi;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.toolkit.utils.SchemaBasedAttributes;
import com.jalnotor.jndi.toolkit.utils.TFNParserHelper;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.webtop.WebtopContainer;
import com.jalnotor.tta.server.webtop.WebtopLogPolicy;
import com.jalnotor.tta.server.webtop.WebtopManager;
import com.jalnotor.tta.server.webtop.WebtopObject;
import com.jalnotor.tta.server.webtop.classic.ClassicContainer;
import com.jalnotor.tta.server.webtop.classic.ClassicWebtopPolicy;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * This container class holds the containers produced by a set of
 * application finders.  At the top level it lists one container per
 * finder; each of those lists the applications its finder returns.
 * <p>
 * In the administrator tool the finders are asked what an object can
 * reach rather than what the logged-in user can reach.
 */
public class MultiContainer extends ClassicContainer implements WebtopContainer {
	public static final String TOP_NODE_NAME = "Multi";
	private static final String ENS = ".../_ens";
	private static final String[] CLASSES = new String[] {
		"scottaauxorganization", "organization", "top" };

	boolean toplevel = true;
	MultiContainerFactory factory;
	boolean admintool;
	Object[] appfinders;
	IAppFinder appfinder;
	String username = "<no user>";
	String additionalData = "<no data>";

	/**
	 * Top-level constructor, which takes the list of finders and, outside
	 * the administrator tool, the logged-in user's name from the
	 * environment's auth agent.
	 */
	public MultiContainer(ClassicWebtopPolicy policy, ClassicContainer oprnt,
		DirContext orgctx, Name tfn, Name source, Attributes org,
		Hashtable env, MultiContainerFactory factory,
		boolean activestructure, Object[] appfinders) {
		super(policy, oprnt, orgctx, tfn, source, org, env, null, true, true);
		this.factory = factory;
		this.admintool = activestructure;

		if (!admintool) {
			try {
				// The first name from the auth agent is used; any failure leaves the placeholder
				// user name.
				username = ((IAuthAgent) env.get("java.naming.auth.agent")).getNames(env)[0];
			}
			catch (Exception e) {}
		}

		this.appfinders = appfinders;
	}

	/**
	 * Constructor for the container of a single finder.
	 */
	public MultiContainer(ClassicWebtopPolicy policy, ClassicContainer oprnt,
		DirContext orgctx, Name tfn, Name source, Attributes org,
		Hashtable env, MultiContainerFactory factory,
		boolean activestructure, String username, IAppFinder appfinder) {
		super(policy, oprnt, orgctx, tfn, source, org, env, null, true, true);
		this.toplevel = false;
		this.factory = factory;
		this.admintool = activestructure;
		this.username = username;
		this.appfinder = appfinder;
	}

	/**
	 * This forms the key part of this webtop object.  It either generates
	 * a list of application names for the named user or generates a list of
	 * application names for all users the user can reach.
	 */
	public Enumeration list() {
		Vector ordered;
		Vector names = null;

		if (toplevel) {
			ordered = new Vector(2, 2);

			for (int i=0; i < appfinders.length; i++) {
				if (appfinders[i] == null)
					continue;

				IAppFinder finder = null;

				try {
					// A finder of the wrong type is logged and skipped.
					finder = (IAppFinder) appfinders[i];
				}
				catch (Exception e) {
					WebtopLogPolicy.POLICY.failedToRunAppFinder(name.toString(),
						appfinders[i].getClass().toString(), e);
					continue;
				}

				MultiContainer container = new MultiContainer(policy, parent,
					ctx, name, source, attributes, environment, factory,
					admintool, username, finder);

				// Child containers are created fresh on each list call, so they take the data
				// current at that time.
				container.setAdditionalData(additionalData);
				ordered.addElement(container);
			}

			return ordered.elements();
		}

		try {
			if (admintool)
				names = appfinder.objectWebtop(ctx, name.toString(), attributes);
			else
				names = appfinder.loggedInWebtop(ctx, name.toString(), attributes, username, additionalData);
		}
		catch (Exception e) {
			WebtopLogPolicy.POLICY.failedToRunAppFinder(name.toString(), appfinder.getName(), e);
		}

		// A null result, or a finder that threw, shows as an empty container.
		if (names == null)
			return new Vector(1).elements();

		// Simple but clumsy search through the list of applications with
		// the tests for each of the ones that have to be searched
		int length = names.size();
		ordered = new Vector(length);

		for (int i=0; i < length; i++) {
			try {
				Name tfn = (Name) names.elementAt(i);
				DirContext ctx = this.ctx;
				// a whole ENS name (a finder's answer for a user outside the ENS) is looked up in the ENS
				Name ens = TFNParserHelper.getENSName(tfn.toString(), false);
				if (ens != null) {
					ctx = (DirContext) BasicServerPolicy.getBasicServerPolicy().getInitialTFNContext().lookup(ENS);
					tfn = ens;
				}
				Attributes attrs = ctx.getAttributes(tfn);
				// A missing objectClass causes a NullPointerException that is logged as a failed
				// load for that name only.
				Attribute objectclass = attrs.get(AttributeNames.LCOBJECTCLASS);
				WebtopObject container = null;

				// Applications, documents and virtual applications become webtop
				// objects; anything else gets a classic container.
				if (objectclass.contains("scottaapplication") || objectclass.contains("scottahtmldocument") ||
					objectclass.contains("scottavirtualapplication"))
					container = WebtopManager.getWebtopObject(this, ctx, tfn, attrs, tfn, environment);
				else
					container = factory.classicGetInitialContainer(ctx, tfn, environment);

				// Turning null into an exception routes it through the same failed-load logging.
				if (container == null)
					throw new NullPointerException("Failed to create webtop");

				ordered.addElement(container);
			}
			catch (Exception e) {
				WebtopLogPolicy.POLICY.failedToLoadApp(getJNDIName().toString(),
					names.elementAt(i).toString(), e);
			}
		}

		return ordered.elements();
	}

	/** the name that you want displayed in any sensible person's GUI */
	public String displayName() {
		if (toplevel)
			return TOP_NODE_NAME;

		return appfinder.getName();
	}

	/** the name you want applied to the user interface */
	public String getName() {
		// With no finder a child container fails here and in displayName.
		return displayName().toLowerCase();
	}

	/** we just cache the additional data we've been given */
	public void setAdditionalData(String value) {
		additionalData = value;
	}

	/** Return the class for this object */
	public Attributes getJNDIAttributes() throws NamingException {
		Attributes attrs = new BasicAttributes();
		Attribute obj = new BasicAttribute("objectClass");

		// The fixed class list makes each container look like an organization node to directory
		// clients.
		for (int i=0; i < CLASSES.length; i++)
			obj.add(CLASSES[i]);

		attrs.put(obj);
		attrs.put(new BasicAttribute("cn", displayName()));
		attrs.put(new BasicAttribute("scottawebtopobjectname", getName()));
		return SchemaBasedAttributes.newInstance(
			attrs, factory.getSchemaContext());
	}
}
