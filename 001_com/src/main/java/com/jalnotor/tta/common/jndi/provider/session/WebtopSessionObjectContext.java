/*
 * Exposes one webtop session as a JNDI directory object whose attributes are built from the
 * session and written back to it. Reading starts from the superclass attribute set and adds
 * session fields, a billing figure and, when requested attributes are still missing, values from a
 * federation directory under the session's connection name. Unbinding ends the session in the
 * shared session model. Modifying first refreshes sessionObject from that model and turns adds and
 * removes into replaces against the current attributes. It then applies them to a clone of the
 * session, writes the clone back once, and throws for anything it could not apply.
 */
package com.jalnotor.tta.common.jndi.provider.session;

import com.jalnotor.cid.common.Serialize;
import com.jalnotor.jndi.toolkit.provider.Continuation;
import com.jalnotor.jndi.toolkit.utils.FlatName;
import com.jalnotor.tta.server.schema.AttributeNames;
import com.jalnotor.tta.server.schema.AttributeNamesEnum;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class WebtopSessionObjectContext extends SessionObjectContext {

    /**
     * Lowercase IDs that may be absent from a read without forcing a federation lookup; the
     * federation check lowercases each requested ID before testing membership here.
     */
    static final List<String>                optionalIDs  = new ArrayList<String>(6);
    static {
        optionalIDs.add("scottadeviceaccessibledata".toLowerCase());
        optionalIDs.add("scottadevicerawdata".toLowerCase());
        optionalIDs.add("scottadeviceperms".toLowerCase());
        optionalIDs.add("scottaclientprintstate".toLowerCase());
        optionalIDs.add("scottachannelconninfo".toLowerCase());
        optionalIDs.add("scottaprintingconfig".toLowerCase());
    }

    /**
     * Wraps the given session for the named connection; all state is kept by the superclass,
     * including the sessionObject field used throughout.
     */
    public WebtopSessionObjectContext(Hashtable env,
            WebtopSessionObject sessionObject, SessionContext parentContext,
            String connectionName) throws NamingException {
        super(env, sessionObject, parentContext, connectionName);
    }

    public WebtopSessionObjectContext(WebtopSessionObjectContext sc)
            throws NamingException {
        super(sc);
    }

    /**
     * This method is called by Context.getAttributes
     */
    protected Attributes f_getAttributes(FlatName name, String[] ids,
            Continuation c) throws NamingException {

        // Fetches every superclass attribute by passing null IDs, so the session attributes below
        // can be added before the final stripping to the requested IDs.
        Attributes attributes = super.f_getAttributes(name, null, c);
        
        // Marks the object as a webtop session by adding a second value to the existing
        // object-class attribute.
        Attribute attribute = attributes.get(AttributeNames.LCOBJECTCLASS);
        attribute.add("scottawebtopsession");
        WebtopSessionObject webtopSessionObject = (WebtopSessionObject) sessionObject;

        attributes.put("scottasessionlogintime", webtopSessionObject
                .getLoginTime());
        attributes.put("scottawebtopstate", webtopSessionObject
                .getWebtopState());

        // The serialized candidate is only exposed when the environment flag's string form is
        // exactly "true"; if serialization throws an IOException the attribute is simply left out.
        if (this.getEnvironment().containsKey("java.naming.asad.encrypt")
        		&& this.getEnvironment().get("java.naming.asad.encrypt").toString().equals("true")) {
	        try {
	            attributes.put("scottasessionwebtopcandidate", Serialize.serialize(webtopSessionObject.getCandidate()));
	        } catch (IOException e) {
	        }
        }
        
        // Billing is computed up to the date in the provider.billing.date property, or up to the
        // current time when no date is set; the resulting long is stored boxed.
        Date d = (Date)getProperty("provider.billing.date");
        long t;
        if(d == null)
            t = System.currentTimeMillis();
        else
            t = d.getTime();
        attributes.put("scottabillingrunperiod", Long.valueOf(webtopSessionObject.getRuntimeBill().calculate(t)));

        // Array-valued session fields are added as multi-valued attributes only when non-null and
        // non-empty, so an empty array reads the same as no value.
        String[] deviceData = webtopSessionObject.getDeviceData();
        if (deviceData != null && deviceData.length > 0) {

            attributes.put(newAttribute("scottadeviceaccessibledata",
                    deviceData));
        }

        deviceData = webtopSessionObject.getDeviceRawData();
        if (deviceData != null && deviceData.length > 0) {

            attributes.put(newAttribute("scottadevicerawdata",
                    deviceData));
        }
        
        attributes.put(new BasicAttribute("scottawebtopsessiongrabbingrun", webtopSessionObject.getGrabbingRun() ? Boolean.TRUE : Boolean.FALSE));

        String[] webtopAppsRun = webtopSessionObject.getWebtopAppsRun();
        if (webtopAppsRun != null && webtopAppsRun.length > 0) {

            attributes.put(newAttribute("scottawebtopsessionappsrun",
                    webtopAppsRun));
        }

        String emulatorSecurity = webtopSessionObject.getEmulatorSecurity();
        if (emulatorSecurity != null) {
            attributes.put("scottawebtopsessionemulatorsecurity", emulatorSecurity);
        }

        String[] devicePerms = webtopSessionObject.getDevicePerms();
        if (devicePerms != null && devicePerms.length > 0) {

            // Joins the permissions into one string, e.g. {"a","b"} becomes "a\nb" where the line
            // separator is "\n"; modification splits on whitespace, so this round-trips.
            String lineSep = System.getProperty("line.separator", "\n");
            StringBuilder sb = new StringBuilder(devicePerms[0]);
            for (int i = 1; i < devicePerms.length; i++)
                sb.append(lineSep).append(devicePerms[i]);
            attributes.put("scottadeviceperms", sb.toString());
        }

        String clientPrintState[] = webtopSessionObject.getClientPrintState();
        if (clientPrintState != null && clientPrintState.length > 0) {

            attributes.put(newAttribute("scottaclientprintstate",
                    clientPrintState));
        }
        
        String channelConnInfo[] = webtopSessionObject.getChannelConnInfo();
        if (channelConnInfo != null && channelConnInfo.length > 0) {

            attributes.put(newAttribute("scottachannelconninfo",
            		channelConnInfo));
        }

        // This check runs before the activity and printing-config attributes below are added, so
        // moving those puts above it would change which requests lead to a federation lookup.
        boolean needFederation = false;
        String connectionName = webtopSessionObject.getConnectionName();
        if (connectionName != null && ids != null) {
            // A requested attribute we don't have and that isn't optional needs a federated lookup
            for (int i = 0; i < ids.length; i++) {
                if (null == attributes.get(ids[i])
                        && !optionalIDs.contains(ids[i].toLowerCase())) {
                    needFederation = true;
                    break;
                }
            }
        }
        
        // These activity values are added on every read whatever their content, unlike the array
        // fields above.
        attributes.put("scottacdmlastactivity", webtopSessionObject.getCdmLastActivity());

        attributes.put("scottaprintlastactivity", webtopSessionObject.getPrintLastActivity());

        attributes.put("scottaemulatorsessionlastactivity",
                Long.toString(webtopSessionObject.getEmulatorLastActivity()));
        
        String printingConfig = webtopSessionObject.getPrintingConfig();
        if (printingConfig != null && !printingConfig.equals("")) {
            attributes.put("scottaprintingconfig", printingConfig);
        }
        
        // The federation context is looked up from this context's environment and queried with the
        // caller's IDs; any NamingException leaves the local attributes unchanged.
        if (needFederation) {
            try {
                // Lookup federation connection
                DirContext ctx = getInitialFederationDirContext(getEnvironment());

                // Lookup attributes of named directory object
                Attributes fedAttrs = ctx.getAttributes(connectionName, ids);

                for (NamingEnumeration ne = fedAttrs.getAll(); ne.hasMore();) {
                    Attribute attr = (Attribute) ne.next();
                    if (null == attributes.get(attr.getID())) { // Only add what we don't have already
                        attributes.put(attr);
                    }
                }

            } catch (NamingException e) {
                // Ignore and don't add federated attributes
            }
        }

        // Every path returns through stripAttributes with the caller's IDs, including the path
        // where federation is skipped.
        return stripAttributes(attributes, ids);
    }

    /**
     * Restarts the session's runtime billing from the given time, which the billing figure in
     * f_getAttributes is then calculated against.
     */
    protected void resetBilling(long when) {
        ((WebtopSessionObject) sessionObject).getRuntimeBill().reset(when);
    }
    
    /**
     * Only the empty name, meaning this object itself, can be unbound; any other name is reported
     * as not found, and unbinding terminates the session by its ID.
     */
    @Override
	protected void f_unbind(FlatName name, Continuation c)
            throws NamingException {
        if (!isEmpty(name))
            throw nameNotFound(name, c);
        WebtopSessionModel.getInstance().terminateWebtopSession(sessionObject.getSessionID(), false);
    }

    /**
     * Requests are handled in two passes over a copy of mods. The first pass turns adds and
     * removes into full-value replaces and handles the webtop-state change. The second pass copies
     * known attributes onto a cloned session. Changes that were applied are written to the model
     * before any exception, so a partly failed request still keeps its applied changes.
     */
    protected void f_modifyAttributes(FlatName name, ModificationItem[] mods, Continuation c) throws NamingException {
        if(name.size() != 0)
            throw nameNotFound(name, c);

        boolean                 fedmods = false;
        // A null modification list is a no-op and raises nothing.
        if(mods == null)
            return;

        // Items are nulled or replaced during both passes; working on a clone of the array leaves
        // the caller's array untouched.
        ModificationItem        amods[] = mods.clone();
        List<ModificationItem>  unexecuted = new ArrayList<ModificationItem>();
        AttributeModificationException ame = null;

        IWebtopSessionModel    sessionModel = WebtopSessionModel.getInstance();
        // Reloads the session from the model so the attribute snapshot and the clone below reflect
        // current state; if the model no longer holds the ID, the call fails with
        // NameNotFoundException.
        WebtopSessionObject    newSession = (WebtopSessionObject) sessionModel.getSession(sessionObject.getSessionID());

        if (newSession != null)
        	sessionObject = newSession;
        if(newSession == null)
            throw new NameNotFoundException();

        // Changes go to this clone and reach the model only through modifySession at the end.
        newSession = (WebtopSessionObject)newSession.clone();

        //
        // In order to traverse for the next section of this method, we first need to determine all
        // the attributes that we want as detailed in the ModificationItems.  This involves clearing
        // values from the modification array and resetting additional attribute values.
        //
        Attributes          currentAttrs = f_getAttributes(name, null, c);
        // The snapshot was read with null IDs, so no federation lookup is made and only local
        // attributes drive the conversions below.
        for(int i=0; i<amods.length; i++)
        {
            ModificationItem    curItem = amods[i];
            if(curItem == null)
                continue;
            Attribute    curAttr = curItem.getAttribute();
            String       curID = curAttr.getID();

            switch(curItem.getModificationOp())
            {
                // Appends the new values to the current ones, e.g. current {x} plus added {y}
                // becomes replace {x, y}; with no current attribute, the added values become the
                // whole replace.
                case DirContext.ADD_ATTRIBUTE:
                	Attribute        origAttr = currentAttrs.get(curID);
                    NamingEnumeration  ne;

                    if(origAttr != null)
                    {
                        Attribute    newAttr = (Attribute)origAttr.clone();
                        for(ne=curAttr.getAll(); ne.hasMore(); )
                            newAttr.add(ne.next());
                        curAttr = newAttr;
                    }
                    amods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, curAttr);
                    break;

                case DirContext.REMOVE_ATTRIBUTE:
                	Attribute        origRemAttr = currentAttrs.get(curID);
                    NamingEnumeration  neRem;

                    // A remove with no values is turned into a replace with the current values,
                    // leaving the attribute as it was, or into an empty replace when none exists.
                    if(curAttr.size() == 0)
                    {
                    	amods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, curAttr);
                        if(origRemAttr != null)
                            amods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, (Attribute)origRemAttr.clone());
                        break;
                    }
                    // Removes the listed values from a copy, e.g. current {x, y, z} minus {y}
                    // becomes replace {x, z}.
                    if(origRemAttr != null)
                    {
                        Attribute    newAttrRem = (Attribute)origRemAttr.clone();
                        for(neRem=curAttr.getAll(); neRem.hasMore(); )
                            newAttrRem.remove(neRem.next());
                        amods[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, newAttrRem);
                        break;
                    }
                    // Removing values from an attribute the session lacks is dropped without being
                    // reported as unexecuted.
                    amods[i] = null;
                    break;

                // Only the webtop-state replace is acted on in this pass; other replaces remain in
                // amods for the second pass.
                case DirContext.REPLACE_ATTRIBUTE:
                    if(curID.equals("scottawebtopstate"))
                    {
                        boolean done = false;
                        amods[i] = null;
                        // The state change needs exactly one value; anything else is reported back
                        // as unexecuted.
                        if(curAttr.size() != 1)
                        {
                            unexecuted.add(curItem);
                            break;
                        }
                        if(curAttr.get().equals("grabbed"))
                        {
                            // A successful grab nulls newSession, so every later field change is
                            // reported unexecuted and the clone is not written back to the model.
                            if(sessionModel.grabWebtopSession(sessionObject.getSessionID()))
                            {
                                done = true;
                                newSession = null;
                            }
                            if(!done)
                            {
                                if(fedmods)
                                    unexecuted.add(curItem);
                                else
                                    unexecuted.add(curItem);
                                break;
                            }
                        }
                        else
                        {
                            if(fedmods)
                                unexecuted.add(curItem);
                        }
                    }
                    break;

                // Unknown operation codes are reported as unexecuted, and continue skips the rest
                // of this iteration.
                default:
                    unexecuted.add(curItem);
                    amods[i] = null;
                    continue;
            }
        }

        //
        // If we made it here, all of the adds have been converted to a replace with the correct values.
        // It is now time to see what else we can do with this modification.
        //
        for (int i = 0; i < amods.length; i++) {
            ModificationItem    curItem = amods[i];
            if(curItem == null)
                continue;
            Attribute    curAttr = curItem.getAttribute();

            // IDs are matched case-insensitively through the enum; items matching no group below
            // stay in amods.
            AttributeNamesEnum curID = AttributeNamesEnum.getEnum(curAttr.getID().toLowerCase());
            // All of the attributes that get clumped together are Strings...
            if (curID == AttributeNamesEnum.SESSIONDEVICEDATA
                    || curID == AttributeNamesEnum.SESSIONDEVICERAWDATA
                    || curID == AttributeNamesEnum.SESSIONCLIENTPRINTSTATE
                    || curID == AttributeNamesEnum.SESSIONCHANNELCONNINFO
                    || curID == AttributeNamesEnum.SESSIONWEBTOPAPPSRUN
                    || curID == AttributeNamesEnum.SESSIONEMULATORSECURITY
                    || curID == AttributeNamesEnum.CDMLASTACTIVITY
                    || curID == AttributeNamesEnum.PRINTLASTACTIVITY
                    || curID == AttributeNamesEnum.PRINTINGCONFIG) {
                amods[i] = null;
                // A null newSession means a grab already happened in this request, so the change
                // cannot be applied.
                if (newSession == null) {
                    unexecuted.add(curItem);
                    continue;
                }

                // Each value is turned into text with String.valueOf, so non-string values are
                // stored by their string form.
                String attr[] = new String[curAttr.size()];
                for (int j = 0; j < attr.length; j++)
                    attr[j] = String.valueOf(curAttr.get(j));
                // The scalar fields read only the first value, so an empty value list for them is
                // reported rather than clearing the field.
                if (attr.length == 0 && (curID == AttributeNamesEnum.SESSIONEMULATORSECURITY
                        || curID == AttributeNamesEnum.CDMLASTACTIVITY
                        || curID == AttributeNamesEnum.PRINTLASTACTIVITY
                        || curID == AttributeNamesEnum.PRINTINGCONFIG)) {
                    unexecuted.add(curItem);
                    continue;
                }

                if (curID == AttributeNamesEnum.SESSIONDEVICEDATA)
                    newSession.setDeviceData(attr);
                else if (curID == AttributeNamesEnum.SESSIONDEVICERAWDATA)
                    newSession.setDeviceRawData(attr);
                else if (curID == AttributeNamesEnum.SESSIONCLIENTPRINTSTATE)
                    newSession.setClientPrintState(attr);
                else if (curID == AttributeNamesEnum.SESSIONCHANNELCONNINFO)
                	newSession.setChannelConnInfo(attr);
                else if (curID == AttributeNamesEnum.SESSIONWEBTOPAPPSRUN)
                    newSession.setWebtopAppsRun(attr);
                else if (curID == AttributeNamesEnum.SESSIONEMULATORSECURITY)
                    newSession.setEmulatorSecurity(attr[0]);
                else if (curID == AttributeNamesEnum.CDMLASTACTIVITY) {
                    // The incoming value is a millisecond delta added to the stored time; a null
                    // result, from text that does not parse, leaves the stored time unchanged.
                    String newTime = mapActivity(attr[0], newSession.getCdmLastActivity());
                    if(newTime != null)
                        newSession.setCdmLastActivity(newTime);
                } else if (curID == AttributeNamesEnum.PRINTLASTACTIVITY) {
                    String newTime = mapActivity(attr[0], newSession.getPrintLastActivity());
                    if(newTime != null)
                        newSession.setPrintLastActivity(newTime);
                } else if (curID == AttributeNamesEnum.PRINTINGCONFIG) {
                    newSession.setPrintingConfig(attr[0]);
                    
                }
            }

            if (curID == AttributeNamesEnum.SESSIONDEVICEPERMS) {
                amods[i] = null;
                if (newSession == null) {
                    unexecuted.add(curItem);
                    continue;
                }

                // Every value is split on whitespace, e.g. values "read write" and "print" give
                // {"read", "write", "print"}, so the newline-joined form that reads produce is
                // accepted.
                List<String> permList = new ArrayList<String>();
                for (NamingEnumeration ne = curAttr.getAll(); ne.hasMore();) {
                    String perms = String.valueOf(ne.next());
                    for (StringTokenizer st = new StringTokenizer(perms); st.hasMoreTokens();)
                        permList.add(st.nextToken());
                }
                String permArray[] = new String[permList.size()];
                permList.toArray(permArray);
                newSession.setDevicePerms(permArray);
            }

            // single String values
            if (curID == AttributeNamesEnum.SESSIONCLIENTIP
                    || curID == AttributeNamesEnum.SESSIONXFORWARDCLIENTIP
                    || curID == AttributeNamesEnum.SESSIONTCCCLIENTIP
                    || curID == AttributeNamesEnum.SESSIONSECURITY) {
            	
                amods[i] = null;
                // These fields take exactly one value; zero or several values, or a grabbed
                // session, are reported back unexecuted.
                if (newSession != null && curAttr.size() == 1) {
                    if(curID == AttributeNamesEnum.SESSIONCLIENTIP)
                        newSession.setClientIP(curAttr.get().toString());
                    else if(curID == AttributeNamesEnum.SESSIONXFORWARDCLIENTIP)
                        newSession.setXForwardClientIP(curAttr.get().toString());
                    else if(curID == AttributeNamesEnum.SESSIONTCCCLIENTIP)
                        newSession.setTCCClientIP(curAttr.get().toString());
                    else if(curID == AttributeNamesEnum.SESSIONSECURITY)
                        newSession.setConnectionSecurity(curAttr.get().toString());
                } else {
                    unexecuted.add(curItem);
                }
            }
        }

         // Writes the clone back once, after all items are handled; this is skipped when a grab
         // cleared newSession.
         if(newSession != null && newSession != sessionObject)
             sessionModel.modifySession(newSession);

        // Items still in amods are added to the unexecuted list only when fedmods is set.
        for(int i=0; i<amods.length; i++) {          
            if(fedmods && amods[i] != null) {
                unexecuted.add(amods[i]);
            }
        }

        if(unexecuted.size() > 0)
        {
            // The exception carries every unexecuted item so the caller can see which parts
            // failed; any session update above has already been applied.
            ame = (AttributeModificationException)namingException(AttributeModificationException.class, ame, c);
            ModificationItem[] modsUnexecuted = new ModificationItem[unexecuted.size()];
            unexecuted.toArray(modsUnexecuted);
            ame.setUnexecutedModifications(modsUnexecuted);
            throw ame;
        }
    }
    /**
     * Turns an activity delta into a new absolute time string, or returns null when either value
     * fails to parse as a long, including a null oldTime.
     */
    private String mapActivity(String lastActivity, String oldTime)
    {
        try {
            long ms = Long.parseLong(lastActivity);
            // A zero delta stamps the current time after the incoming text, e.g. "0" at clock 1000
            // gives "01000", which parses back as 1000.
            if(ms == 0)
            {
                return(lastActivity + Long.toString(System.currentTimeMillis()));
            }
            // A non-zero delta is added to the stored time, e.g. old "5000" and delta "250" give
            // "5250"; negative deltas move the time back.
            return(Long.toString(Long.parseLong(oldTime) + ms));
        } catch (NumberFormatException nfe) { return null; } 
        
    }
}
