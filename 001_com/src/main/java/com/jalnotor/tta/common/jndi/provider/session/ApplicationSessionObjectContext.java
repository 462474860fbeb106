/*
 * Shows one application session as a directory entry. Reads build the full attribute set: the
 * inherited session attributes, application details, billing periods, environment and device data.
 * The requested names are filtered only at the end. Writes accept only REPLACE operations and only
 * a few attributes. State, timer and rename are handled in a first pass, device mapping in a
 * second. Everything else is returned inside an AttributeModificationException. Unbinding the
 * context terminates the session.
 */
package com.jalnotor.tta.common.jndi.provider.session;

import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.sessions.ApplicationSessionObject;
import com.jalnotor.tta.server.sessions.EmulatorSessionModel;
import com.jalnotor.tta.server.sessions.OrphanedSessionRemover;
import com.jalnotor.tta.server.sessions.SessionObject;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * Maps Application sessions into TFN.
 */
public class ApplicationSessionObjectContext extends LaunchableSessionObjectContext
{
	/**
	 * Constructs a new ApplicationSessionObjectContext instance.
	 * 
	 * @param environment
	 *            indicates the environment that should be used when creating a
	 *            context.
	 * @param sessionObject
	 * @param parent
	 *            the context to which the resulting context will
	 *            return a cross-naming system name when getNameInNamespace() is
	 *            called.
	 * @param objectName
	 *            the name of this context object relative to its parent
	 *            context.
	 */
	public ApplicationSessionObjectContext(Hashtable environment, ApplicationSessionObject sessionObject, SessionContext parent, String objectName) throws NamingException
	{
		super(environment, sessionObject, parent, objectName);
	}

	/**
	 * Copy constructor. Returns a new ApplicationSessionObjectContext
	 * instance which is an internal copy of the specified
	 * ApplicationSessionObjectContext instance.
	 * 
	 * @param source
	 *            the source instance from which the copy is made.
	 */
	public ApplicationSessionObjectContext(ApplicationSessionObjectContext source) throws NamingException
	{
		super(source);
	}

	protected Attributes f_getAttributes(FlatName name, String[] attrNames, Continuation cont) throws NamingException
	{
		// Asks the superclass for all attributes (null) so that the objectClass attribute used
		// below is there; the caller's attrNames filter is applied once by stripAttributes at the
		// end.
		Attributes results = super.f_getAttributes(name, null, cont);

		Attribute oc = results.get(AttributeNames.LCOBJECTCLASS);
		// Adds to the objectClass attribute from the superclass, so that attribute has to be
		// present in its result.
		oc.add("scottaapplicationsession");

		ApplicationSessionObject appSessionObject = (ApplicationSessionObject) sessionObject;
		
		// -- Application session attributes...
		results.put("scottasessionappname",
		        appSessionObject.getAppName());
		
		String dyn = appSessionObject.getDynamicAppName();
		// The dynamic application name is optional and left out when null.
		if(dyn != null)
			results.put("sunsgdsessionvappname", dyn);
				
		// Multi-valued attribute with one value per application class; getAppClass must not return
		// null, since the loop reads its length.
		Attribute classes = new BasicAttribute("scottasessionappclass");
		String[] theClasses = appSessionObject.getAppClass();
		for (int i = 0; i < theClasses.length; i++)
			classes.add(theClasses[i]);
		results.put(classes);

		results.put("scottasessionusername",
		        appSessionObject.getThirdTierUserName());
		results.put("scottasessionwidth",
		        appSessionObject.getWidth());
		results.put("scottasessionheight",
		        appSessionObject.getHeight());

		results.put("scottasessionresumable",
		        appSessionObject.getResumable());
		results.put("scottasessionresumablefor",
		        appSessionObject.getResumableFor());
		results.put("scottasessiondisplayusing",
		        appSessionObject.getDisplayUsing());
		results.put("scottasessionresumabletimer",
		        appSessionObject.getResumableTimer());
		results.put("scottasessionname",
		        appSessionObject.getSessionName());
		results.put("scottasessionclientid",
		        appSessionObject.getClientId());
		
		// billing information...
		Date billingDate = (Date) getProperty("provider.billing.date");
		long lNow;
		if (billingDate == null)
			lNow = System.currentTimeMillis();
		else
			lNow = billingDate.getTime();
		results.put("scottabillingliveperiod",
		        appSessionObject.getRuntimeBill().calculate(lNow));
		results.put("scottabillingrunperiod",
		        appSessionObject.getUsageBill().calculate(lNow));
		
		// Environment entries are joined with commas: {"A=1","B=2"} gives "A=1,B=2", and an empty
		// array gives "".
		String[] env = appSessionObject.getAppEnvironment();
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < env.length; i++)
		{
			if (i > 0)
			{
				sb.append(",");
			}

			sb.append(env[i]);
		}

		results.put("scottaenvironment", new String(sb));
		
		String[] deviceMapping = appSessionObject.getDeviceMapping();
		// Device permissions and printing config are only reported together with a non-empty
		// device mapping.
		if(deviceMapping != null && deviceMapping.length > 0)
		{
			results.put(newAttribute("scottadevicemapping",
			        deviceMapping));
			
			String[] devicePerms = appSessionObject.getDevicePerms();
			if(devicePerms != null && devicePerms.length > 0)
				results.put(newAttribute("scottadeviceperms",
				        devicePerms));
			
			String printingConfig = appSessionObject.getPrintingConfig();
			if(printingConfig != null)
				results.put(new BasicAttribute("scottaprintingconfig",
				        printingConfig));
		}

		results.put("scottasessionxauthcookie", appSessionObject.getXAuthCookie());

		return stripAttributes(results, attrNames);
	}

	/**
	 * Both bills restart from the same timestamp.
	 */
	protected void resetBilling(long lNow)
	{
		ApplicationSessionObject appSessionObject = (ApplicationSessionObject) sessionObject;
		appSessionObject.getRuntimeBill().reset(lNow);
		appSessionObject.getUsageBill().reset(lNow);
	}

	/**
	 * terminate a session
	 */
	protected void f_unbind(FlatName name, Continuation cont) throws NamingException
	{
		// Only the context itself (an empty name) can be unbound; child names are not found.
		if (!isEmpty(name))
		{
			throw nameNotFound(name, cont);
		}

		EmulatorSessionModel.getInstance().terminateLaunchableSession(
		        sessionObject.getSessionID());
	}

	protected void f_modifyAttributes(FlatName name, ModificationItem[] items,
	        Continuation cont) throws NamingException
	{
		if (name.size() != 0)
		{
			throw nameNotFound(name, cont);
		}

		// - only REPLACE modifications are executed.
		// - allow scottasessionstate to suspend a session; any other state
		// is left unexecuted.
		// - allow scottasessionresumabletimer to reset the resumable timer.
		// - allow scottasessionname to rename the session.
		// - allow scottadevicemapping and scottadeviceprefs to set the
		// device mapping data.
		if (items == null)
		{
			return;
		}

		// A shallow copy, so entries can be nulled as they are handled without changing the
		// caller's array. A null slot means the entry is dealt with.
		ModificationItem[] newItems = items.clone();

		// ex keeps the last caught failure so it becomes the cause of the exception thrown at the
		// end.
		AttributeModificationException amex = null;
		Vector unexecuted = new Vector();
		Exception ex = null;

		ModificationItem mod;
		Attribute attr;
		String attrName;

		boolean doState = false;
		boolean doTimer = false;
		long timer = 0;
		// Kept so these items can be reported as unexecuted if the combined suspend/reset call
		// fails.
		ModificationItem stateMod = null;
		ModificationItem timerMod = null;

		// first pass, state, timer and name processing...

		for (int i = 0; i < newItems.length; i++)
		{
			mod = newItems[i];

			if (mod == null)
			{
				continue;
			}

			// ADD and REMOVE are never applied; they are reported back as unexecuted.
			if (mod.getModificationOp() != DirContext.REPLACE_ATTRIBUTE)
			{
				unexecuted.addElement(mod);
				newItems[i] = null;
				continue;
			}

			attr = mod.getAttribute();
			attrName = attr.getID();

			if (attrName.equalsIgnoreCase("scottasessionstate"))
			{
				newItems[i] = null;

				// Only a single value of "suspended" is accepted; more or fewer values, or any
				// other state, are reported.
				if (attr.size() != 1)
				{
					unexecuted.addElement(mod);
				} else
				{
					Object val = attr.get();

					if (val.equals("suspended"))
					{
						// If suspending would leave the user's session orphaned, the session is
						// ended at once; doState then stays false and nothing is reported for this
						// item.
						doState = !OrphanedSessionRemover.willBeOrphaned(
						        sessionObject.getLorranixUser());

						if (!doState)
						{
							OrphanedSessionRemover.endSession(
							        sessionObject.getSessionID());
						} else
						{
							stateMod = mod;
						}
					} else
					{
						unexecuted.addElement(mod);
					}
				}
			} else if (attrName.equalsIgnoreCase("scottasessionresumabletimer"))
			{
				newItems[i] = null;

				if (attr.size() != 1)
				{
					unexecuted.addElement(mod);
				} else
				{
					doTimer = true;
					// The single timer value is read through its string form, so String and
					// numeric values both go through timeAsLong.
					timer = SessionObject.timeAsLong(String.valueOf(attr.get()));
					timerMod = mod;
				}
			} else if (attrName.equalsIgnoreCase("scottasessionname"))
			{
				newItems[i] = null;
				// Renames happen at once, take only the first value and are never reported as
				// unexecuted.
				EmulatorSessionModel.getInstance().setSessionName(sessionObject.getSessionID(), attr.get().toString());
			}
		}

		if (doState || doTimer)
		{
			try
			{
				// State and timer go through one call, so if it throws, every one of them that was
				// requested is reported.
				EmulatorSessionModel.getInstance().suspendResetApplicationSession(
				        sessionObject.getSessionID(), doState, doTimer, timer);
			}
			catch (Exception ex0)
			{
				ex = ex0;

				if (stateMod != null)
				{
					unexecuted.addElement(stateMod);
				}

				if (timerMod != null)
				{
					unexecuted.addElement(timerMod);
				}
			}
		}

		// second pass

		String[] deviceMapping = null;
		// Prefs values keep their original objects, while mapping values are turned into strings.
		Object[] devicePrefs = null;

		ModificationItem deviceMappingMod = null;
		ModificationItem devicePrefsMod = null;

		for (int i = 0; i < newItems.length; i++)
		{
			mod = newItems[i];

			if (mod == null)
			{
				continue;
			}

			attr = mod.getAttribute();
			attrName = attr.getID();

			// If an attribute occurs more than once, each later item replaces the earlier array
			// and mod; only the last one is applied or reported.
			if (attrName.equalsIgnoreCase("scottadevicemapping"))
			{
				deviceMappingMod = newItems[i];
				newItems[i] = null;

				deviceMapping = new String[attr.size()];

				for (int j = 0; j < deviceMapping.length; j++)
				{
					deviceMapping[j] = String.valueOf(attr.get(j));
				}
			} else if (attrName.equalsIgnoreCase("scottadeviceprefs"))
			{
				devicePrefsMod = newItems[i];
				newItems[i] = null;
				
				devicePrefs = new Object[attr.size()];
				
				for (int j = 0; j < devicePrefs.length; j++)
				{
					devicePrefs[j] = attr.get(j);
				}
			}
		}
		
		// One call sets both; whichever was not supplied is passed as null.
		if(deviceMapping != null || devicePrefs != null)
		{
			try
			{
				EmulatorSessionModel.getInstance().setDeviceMappingData(
				        sessionObject.getSessionID(), deviceMapping, devicePrefs);

				((ApplicationSessionObject) sessionObject).setDeviceMapping(deviceMapping);
			} catch (NamingException nex)
			{
				ex = nex;

				if(deviceMappingMod != null)
					unexecuted.addElement(deviceMappingMod);
				if(devicePrefsMod != null)
					unexecuted.addElement(devicePrefsMod);
			}
		}

		// Whatever is still non-null has an unsupported attribute name.
		for (int i = 0; i < newItems.length; i++)
		{
			// Leftover items with other attribute names are added to the unexecuted list.
			if (newItems[i] == null)
				continue;
			
			if (newItems[i] != null)
			{
				unexecuted.addElement(newItems[i]);
			}
		}

		// Changes already made stay in place. The exception lists only what was skipped, and its
		// cause is null when nothing failed, for example when only unsupported items remained.
		if (unexecuted.size() > 0)
		{
			amex = (AttributeModificationException) namingException(
			        AttributeModificationException.class, ex, cont);
			ModificationItem[] uns = new ModificationItem[unexecuted.size()];
			unexecuted.copyInto(uns);
			amex.setUnexecutedModifications(uns);

			throw amex;
		}
	}
}
