package com.jalnotor.tta.server.soapcommands;

import com.jalnotor.cid.common.HexCharacterEscaper;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.jndi.provider.applaunch.LaunchLogPolicy;
import com.jalnotor.tta.common.jndi.provider.applaunch.asp.AppServerProvider;
import com.jalnotor.tta.common.soap.SOAPCallException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.csh.ClientSessionObject;
import com.jalnotor.tta.server.loadbalancing.common.LaunchGroup;
import com.jalnotor.tta.server.loadbalancing.common.Tier3LaunchHost;
import com.jalnotor.tta.server.server.soap.ISOAPBean;
import com.jalnotor.tta.server.server.soap.SOAPComponentBean;
import com.jalnotor.tta.server.server.soap.SessionIdentifier;
import com.jalnotor.tta.server.server.webservices.WebservicesConnectionInfo;
import com.jalnotor.tta.server.sessions.IWebtopSessionModel;
import com.jalnotor.tta.server.sessions.WebtopSessionModel;
import com.jalnotor.tta.server.webtop.application.ApplicationAttributesCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This soap class will retrieve more content information for client displays.
 */
public class WebtopContent extends SOAPComponentBean implements ISOAPBean {
    private static final long serialVersionUID = 215192043896032581L;
    private static final String[] ADDED_ATTRS = { "scottawebtopobjectname",
        "objectclass" };
    private transient IWebtopSessionModel model;
    private transient DirContext ensCtx;
    private transient IServerPolicy policy;
    private String webtopSearchSpec;

    private static final Set<String> LOCAL_ATTRIBUTES = new HashSet<String>(32);
    static {
        LOCAL_ATTRIBUTES.add("scottaappletheight");
        LOCAL_ATTRIBUTES.add("scottawebtopobjectname");
        LOCAL_ATTRIBUTES.add("objectclass");
        LOCAL_ATTRIBUTES.add("scottaapplicationplacement");
        LOCAL_ATTRIBUTES.add("scottasuspend");
        LOCAL_ATTRIBUTES.add("cn");
        LOCAL_ATTRIBUTES.add("scottawebtopobjectclass");
        LOCAL_ATTRIBUTES.add("scottascalable");
        LOCAL_ATTRIBUTES.add("scottafilepath");
        LOCAL_ATTRIBUTES.add("scottaappletwidth");
        LOCAL_ATTRIBUTES.add("scottaicon");
        LOCAL_ATTRIBUTES.add("scottadisplayenginepage");
        LOCAL_ATTRIBUTES.add("scottamaxinstances");
        LOCAL_ATTRIBUTES.add("scottafullscreen");
        LOCAL_ATTRIBUTES.add("hosttype");
        LOCAL_ATTRIBUTES.add("scottarunninginstances");
        LOCAL_ATTRIBUTES.add("scottalocation");
        LOCAL_ATTRIBUTES.add("scottaoutofplace");
        LOCAL_ATTRIBUTES.add("scottaarguments");
    }

    /**
     * @param connInfo
     * @param objectNames
     * @param attrs
     * @return XML containing the details of the applications, netlinks contained in the search string
     * @throws SOAPCallException
     * @throws NamingException
     */
    public String lookupWebtopItems(WebservicesConnectionInfo connInfo, String unused, String[] objectNames,
            String[] attrs) throws SOAPCallException, NamingException {
        checkSkidStatus(connInfo);
        SessionIdentifier sessionId = connInfo.getSessionIdentifier();
        ClientSessionObject clientSessionObject = validateClientSessionObject(
                model, sessionId);
        String strSessionId = sessionId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.lookupWebtopItems(strSessionId,
                objectNames);
        String result = doLookup(clientSessionObject, strSessionId, objectNames,
                attrs, connInfo);
        return result;
    }

    /**
     * @param connInfo
     * @param spec
     * @param attributes
     * @return XML containing the applications and netlinks matching the search string
     * @throws SOAPCallException
     * @throws NamingException
     */
    public String searchWebtopContent(WebservicesConnectionInfo connInfo, String unused, String spec,
            String[] attributes) throws SOAPCallException, NamingException {
        checkSkidStatus(connInfo);
        SessionIdentifier sessionId = connInfo.getSessionIdentifier();
        ClientSessionObject clientSessionObject = validateClientSessionObject(
                model, sessionId);
        String strSessionId = sessionId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.getWebtop(strSessionId);
        String result = doSearch(clientSessionObject, strSessionId, spec,
                attributes, null, false, connInfo);
        return result;
    }

    /**
     * @param connInfo
     * @param spec
     * @param attributes
     * @param from
     * @return XML containing the groups of applications, netlinks matching the search string
     * @throws SOAPCallException
     * @throws NamingException
     */
    public String searchWebtopContentHierarchy(
            WebservicesConnectionInfo connInfo,
            String unused, String spec, String[] attributes, String[] from)
            throws SOAPCallException, NamingException {
        checkSkidStatus(connInfo);
        SessionIdentifier sessionId = connInfo.getSessionIdentifier();
        ClientSessionObject clientSessionObject = validateClientSessionObject(
                model, sessionId);
        String strSessionId = sessionId.getSessionId();
        SOAPCommandsLogPolicy.POLICY.hierarchicalWebtop(strSessionId);
        String result = doSearch(clientSessionObject, strSessionId, spec,
                attributes, from, true, connInfo);
        return result;
    }

    /**
     * @param clientSessionObject
     * @param sessionId
     * @param objectNames
     * @param attrs
     * @param connInfo
     * @return XML containing the applications, netlinks matching the search string
     * @throws SOAPCallException
     * @throws NamingException
     */
    private String doLookup(ClientSessionObject clientSessionObject,
            String sessionId, String[] objectNames, String[] attrs, WebservicesConnectionInfo connInfo) throws SOAPCallException,
        NamingException {
        // check that 'objectnames' has at least one entry
        if (objectNames.length == 0) {
            throw new SOAPCallException("Client.MandatoryDataMissing",
            "objectnames");
        }
        // loop through objectnames creating the search string
        StringBuilder spec = new StringBuilder("(|");
        for (int i = 0; i < objectNames.length; i++) {
            spec.append("(");
            spec.append("scottawebtopobjectname");
            spec.append("=");
            spec.append(HexCharacterEscaper.CHARACTER_ESCAPER.escape(objectNames[i], "*()"));
            spec.append(")");
        }
        spec.append(")");

        // call do search(to save on code copying)
        String result = doSearch(clientSessionObject, sessionId,
                spec.toString(), attrs, null, false, connInfo);

        return result;
    }

    /**
     * @param clientSessionObject
     * @param sessionId
     * @param spec
     * @param attributes
     * @param sources
     * @param hierarchical
     * @param connInfo
     * @return Xml containing the applications, groups matching the search string
     * @throws SOAPCallException
     * @throws NamingException
     */
    private String doSearch(ClientSessionObject clientSessionObject,
            String sessionId, String spec, String[] attributes,
            String[] sources, boolean hierarchical, WebservicesConnectionInfo connInfo)
    throws SOAPCallException, NamingException {
        DirContext webtopContext = clientSessionObject.getWebtopContext(sessionId);
        DirContext callerContext = clientSessionObject.getValidUserContext(sessionId);
        String user = clientSessionObject.getValidUsername(sessionId);

        String tmpSpec = spec;

        boolean linkItems = true;
        boolean realHosts = false;
        boolean local = true;
        boolean[] added = null;
        added = new boolean[ADDED_ATTRS.length];
        String[] tmp;
        for (int i = 0; i < added.length; i++) {
            added[i] = false;
        }
        Collection<String> requestedAttributes = new HashSet<String>(attributes.length);
        for (int i = 0; i < attributes.length; i++) {
            if (attributes[i].equalsIgnoreCase("localattributes")) {
                linkItems = false;
                break;
            } else if("realhosts".equalsIgnoreCase(attributes[i])) {
                realHosts = true;
                local = false;
                requestedAttributes.add("realhosts");
            } else {
                for (int j = 0; j < ADDED_ATTRS.length; j++) {
                    if (!added[j]) {
                        if (attributes[i].equals(ADDED_ATTRS[j])) {
                            added[j] = true;
                            break;
                        }
                    }
                }
                requestedAttributes.add(attributes[i]);
                if (!LOCAL_ATTRIBUTES.contains(attributes[i])) {
                    local = false;
                }
            }
        }
        //remove all cached attributes from the desired attributes list
        for (String attribute : ApplicationAttributesCache.getSupportedAttributes()) {
            attributes = removeFromDesiredAttributes(attributes, attribute);
        }
        if (hierarchical) {
            tmp = new String[] { "member" };
            attributes = addToDesiredAttributes(attributes, tmp, new boolean[] {false});
            // modify the search spec to filter out sources

            tmpSpec = mergeSearchSpecs(spec, sources);

            webtopContext.addToEnvironment("java.naming.webtop.flatten",
                    "false");
            webtopContext.addToEnvironment(
            "java.naming.provider.webtop.donotstripattributes",
            Boolean.TRUE);

        }

        if (realHosts) {
            attributes = removeFromDesiredAttributes(attributes, "realhosts");
            tmp = new String[] { "scottahosts" };
            attributes = addToDesiredAttributes(attributes, tmp, new boolean[] {false});
        }

        if (!linkItems) {
            attributes = null;
            requestedAttributes = null;
        } else {
            webtopContext.addToEnvironment(
            "java.naming.provider.webtop.donotstripattributes", Boolean.TRUE);
        }

        tmp = addToDesiredAttributes(attributes, ADDED_ATTRS, added);

        if (local) {
            linkItems = false;
        }

        NamingEnumeration<SearchResult> results = webtopContext.search("",
                tmpSpec, new SearchControls(SearchControls.SUBTREE_SCOPE, 0,
                        0, tmp, false, linkItems));

        String result = new XMLWebtop().generateXML(results, hierarchical,
                webtopContext, callerContext, user,requestedAttributes, sessionId, connInfo);
        return result;

    }

    private boolean isCachedApplicationAtt(String att) {
        if(att == null)
            return false;
        for (String str : ApplicationAttributesCache.getSupportedAttributes()) {
            if(att.equals(str))
                return true;
        }
        return false;
    }


    /**
     * Appends each added attribute whose flag is false to the desired attributes.
     * @param desiredAttributes
     * @param addedAttributes
     * @param remove
     */
    private String[] addToDesiredAttributes(String[] desiredAttributes,
            String[] addedAttributes, boolean[] remove) {
        if(desiredAttributes == null)
            return desiredAttributes;
        int count = 0;
        for (int i = 0; i < remove.length; i++) {
            if(!remove[i]) {
                count++;
            }
        }
        if (count > 0) {
            String[] result = new String[desiredAttributes.length + count];
            System.arraycopy(desiredAttributes, 0, result, 0, desiredAttributes.length);
            int position = desiredAttributes.length;
            for (int i = 0; i < remove.length; i++) {
                if(!remove[i]) {
                    result[position++] = addedAttributes[i];
                }
            }
            return result;
        }
        return desiredAttributes;
    }

    private String[] removeFromDesiredAttributes(String[] desiredAttributes, String attribute) {
        if (desiredAttributes.length < 1)
            return desiredAttributes;
        String[] result = new String[desiredAttributes.length-1];
        int count = 0;
        for (int i = 0; i < desiredAttributes.length; i++) {
            if(desiredAttributes[i]!= null && !desiredAttributes[i].equalsIgnoreCase(attribute)) {
                if (count >= result.length)
                return desiredAttributes;
                result[count] = desiredAttributes[i];
                count++;
            }
        }
        return result;
    }

    private void addAttributes(WebservicesReply reply, Attributes attrs, DirContext callerContext,
            String user,String appName, Collection<String> requested, String sessionId)
    throws NamingException, SOAPCallException {

        // must put attributes in array
        boolean makeArray = true;
        NamingEnumeration<? extends Attribute> e;
        try {
            e = attrs.getAll();

            while (e.hasMore()) {
                Attribute attr = e.next();
                String id = attr.getID();
                if(requested != null && !requested.contains(id))
                    continue;
                if (makeArray) {
                    reply.startElement("webtopitem");
                    reply.setAsArray();
                    makeArray = false;
                }
                NamingEnumeration<?> v = attr.getAll();
                while (v.hasMore()) {
                    reply.element(id, v.next().toString());
                }
            }
            if (makeArray) {
                reply.startElement("webtopitem");
                reply.setAsArray();
                makeArray = false;
            }
            handleDynamicObjects(callerContext, appName, user, reply,requested,sessionId);

            addRunningInstances(callerContext, appName, user, reply,requested);
        }catch(Exception x){
            SOAPCommandsLogPolicy.POLICY.webtopContentError(appName, x);
        }

        if(!makeArray) {
            reply.endElement("webtopitem");
        }
    }

    private void addRunningInstances(DirContext callerContext, String appName,
            String user, WebservicesReply reply, Collection<String> requested)
    throws SOAPCallException{

        if (requested != null && !requested.contains("scottarunninginstances")) {
            return;
        }
        if (requested == null || requested.contains("scottarunninginstances")) {
            // if it was requested get the running instances
            if (requested == null || requested.contains("scottarunninginstances")) {
                int runningInstances = 0;
                try {
                    runningInstances = getRunningInstances(callerContext,appName,user);
                }catch(Exception e) {
                }
                reply.element("scottarunninginstances", Integer.toString(runningInstances));
            }
        }
    }
    /**
     * Used to translate a link's scottawebtopobjectname into a suitable lookup key
     * @param name
     */
    private String addEns(String name) {
        StringBuilder returnValue =  new StringBuilder();
        if (!name.startsWith(".../_ens/")) {
            returnValue.append(".../_ens/");
        }
        returnValue.append(name);
        return returnValue.toString();
    }

    private String getAttribute(Attributes atts, String name)
    throws SOAPCallException, NamingException {
        Attribute temp = atts.get(name);
        String returnValue = null;

        if (temp == null) {
            LogEvent logit = SOAPCommandsLogPolicy.POLICY.attributeDoesNotExistEvent();
            if(logit.test()) {
                logit.log(SOAPCommandsLogPolicy.POLICY.attributeDoesNotExistMessage(name));
            }
            throw new SOAPCallException("Client.MissingAttribute", new String[]{name,"application object"});
        }

        returnValue = temp.get().toString();

        return returnValue;
    }

    private int getRunningInstances(DirContext userContext, String appName, String user) throws NamingException {
        String[] atts = new String[0];
        String filter = "(objectclass={0})";
        String[] args = {"scottaapplicationsession"};


        // get the number of running applications
        Name tmp = new CompositeName(".../_service/sco/tta/views/_app");
        tmp.add(appName).add("_user").add(user);
        SearchControls ctrls = new SearchControls(SearchControls.SUBTREE_SCOPE,0,0,atts,false,false);
        int running = 0;
        Enumeration<SearchResult> e = userContext.search(tmp,filter,args,ctrls);
        while(e.hasMoreElements()) {
            e.nextElement();
            running++;
        }
        return running;
    }
    /**
     * Group, virtual application and application object data processing is handled here if any of the following attributes
     * were requested:
     * <br>1. Host type (standard, virtual, both)
     * <br>2. Dynamic application data
     * <br>3. App server details (hosts or domains)
     * @param asCtx
     * @param appName
     * @param user
     * @param reply
     * @param requested
     * @param sessionId
     * @throws NamingException
     * @throws SOAPCallException
     */
    private void handleDynamicObjects(DirContext asCtx, String appName,
            String user, WebservicesReply reply, Collection<String> requested, String sessionId)  throws NamingException, SOAPCallException {
        boolean getHostType = false;
        boolean getAppServerInfo = false;
        boolean getDynamicAppData = false;

        if (requested == null) {
            getHostType = true;
        }else{
            if (requested.contains("hosttype")) {
                getHostType = true;
            }
            if (requested.contains("dynamicappdata")) {
                getDynamicAppData = true;
            }
            if (requested.contains("appserverdetails")) {
                getAppServerInfo = true;
            }
        }

        if(!(getHostType||getDynamicAppData||getAppServerInfo))
            return;
        String[] appServerAtts = { "sgdvsbclass",
                "sgdvsbparams", "scottantdomain" };

        DirContext appCtx = (DirContext) asCtx.lookup(appName);
        Attributes appAtts = appCtx.getAttributes("");
        boolean virtual = false;
        // test if the application is a virtual application
        String type = appAtts.get("objectClass").get().toString();
        if (type.equals("scottavirtualapplication")) {
            virtual = true;
        }
        if(getHostType){
            addDynamicHost(appAtts, virtual, reply);
        }
        if (getDynamicAppData && virtual) {
            addDynamicApplicationData(asCtx, appAtts, reply, user);
        }
        if (getAppServerInfo) {
            addAppServerDetails(appName, appAtts, reply, user,asCtx,appServerAtts, false, sessionId);
        }
    }

    /**
     * Add the host type attribute
     * @param atts
     * @param isVirtualApp true if virtual application
     * @param reply
     * @throws NamingException
     * @throws SOAPCallException
     */
    private void addDynamicHost(Attributes atts, boolean isVirtualApp,
            WebservicesReply reply) throws NamingException, SOAPCallException {
        boolean hasDynamic = false;
        boolean hasStandard = false;

        if(isVirtualApp) {
            hasDynamic = true;
        }else {
            Attribute hosts = atts.get("scottahosts");
            if (hosts != null) {
                @SuppressWarnings("unchecked")
                NamingEnumeration<String> e = (NamingEnumeration<String>) hosts.getAll();
                while(e.hasMore()) {
                    String dn = e.next();
                    DirContext hostCtx = (DirContext) ensCtx.lookup(dn);
                    Attributes hostAtts = hostCtx.getAttributes("");
                    Attribute hostType = hostAtts.get("objectClass");

                    if (hostType.contains("scottavirtualhost")) {
                        if(!hasDynamic) {
                            hasDynamic = true;
                        }
                    }else if (hostType.contains("scottagroupofnames")) {
                        String dynamicHost = getDynamicHostFromGroup(hostAtts,ensCtx);
                        if (dynamicHost != null) {
                            hasDynamic = true;
                        }else {
                            hasStandard = true;
                        }

                    }else {
                        if (!hasStandard)
                            hasStandard = true;
                    }
                }
            }
        }

        String result = null;

        if (hasDynamic && hasStandard)
            result = "both";
        else if (hasDynamic)
            result = "dynamic";
        else
            result = "standard";

        reply.element("hosttype", result);
    }

    public static String getDynamicHostFromGroup(Attributes groupAtts, DirContext context) {
        // determine if it's dynamic or not by looking at the base class
        Attribute tmpAttr = groupAtts.get("member");

        if (tmpAttr == null || tmpAttr.size() == 0)
            return null;

        try {
            NamingEnumeration<?> e = tmpAttr.getAll();
            while (e.hasMore()) {
                Object temp = e.next();
                if (temp != null) {
                    String dn = temp.toString();
                    Attributes hostAtts = ((DirContext) context.lookup(dn))
                    .getAttributes("");
                    Attribute hostType = hostAtts.get("objectClass");
                    if (hostType.contains("scottavirtualhost")) {
                        return dn;
                    }else if (hostType.contains("scottagroupofnames")) {
                        String result = getDynamicHostFromGroup(hostAtts, context);
                        if (result != null) {
                            return result;
                        }
                    }
                }
            }
        } catch (NamingException ne) {
            return null;
        }
        return null;
    }

    /**
     * 
     * @param asCtx context for the application server 
     * @param appAtts
     * @param reply
     * @param user
     * @throws NamingException
     * @throws SOAPCallException
     */
    private void addDynamicApplicationData(DirContext asCtx,
            Attributes appAtts, WebservicesReply reply, String user) throws NamingException,
            SOAPCallException {
        Attribute tempAtt = appAtts
        .get("mapping");
        String refDN;

        if (tempAtt == null) {
            return;
        }
        String key;
        String value;

        boolean atLeastOne = false;

        if (tempAtt.size()>0) {
            atLeastOne = true;
            reply.startElement("dynamicappdata");
        }

        NamingEnumeration<?> n = tempAtt.getAll();
        while (n.hasMore()) {
            refDN = n.next().toString();
            // get the guid and dn
            int index = refDN.indexOf("=");
            key = refDN.substring(0, index);
            value = refDN.substring(index + 1, refDN.length());
            if (!value.startsWith(".../_ens")) {
                value = ".../_ens/" + value;
            }

            addMappedApplicationData(asCtx, key, value, user, reply);
        }

        if (atLeastOne) {
            reply.endElement("dynamicappdata");
        }
    }

    /**
     * Get the app server details
     * @param appName
     * @param appAtts
     * @param reply
     * @param user
     * @param callerContext
     * @param attrs
     * @param onlyVirtualHosts
     * @param sessionId
     * @throws NamingException
     * @throws SOAPCallException
     */
    private void addAppServerDetails(String appName, Attributes appAtts,
            WebservicesReply reply, String user, DirContext callerContext, String[] attrs, boolean onlyVirtualHosts, String sessionId)
            throws NamingException, SOAPCallException {
        Map<String, LaunchGroup> launchGroupMap = new HashMap<String, LaunchGroup>();
        // test if the application is a virtual application
        boolean isVirtualApp = appAtts.get("objectClass").contains("scottavirtualapplication");
        Attribute tempAtt = appAtts.get("mapping");
        if (tempAtt != null && isVirtualApp) {
            NamingEnumeration<?> e = tempAtt.getAll();
            while (e.hasMoreElements()) {
                String mappedApp = e.nextElement().toString();
                // split to grab everything before "="
                String key = mappedApp.split("=")[0];
                // split to grab everything after thte 1st "="
                String value = mappedApp.split("=", 2)[1];
                if (!value.startsWith(".../_ens/")) {
                    value = ".../_ens/" + value;
                }
                try {
                    LaunchGroup appServerDetailsMap = new AppServerProvider(value, user, sessionId, callerContext, policy).getAppServers();
                    launchGroupMap.put(key, appServerDetailsMap);
                }catch(NameNotFoundException nnf) {
                    LaunchLogPolicy.POLICY.invalidMapping(value);
                }
            }
        } else { //if it's not a virtual application
            LaunchGroup appServerDetailsMap = new AppServerProvider(appName, user, sessionId, callerContext, policy).getAppServers();
            launchGroupMap.put("DEFAULT", appServerDetailsMap);
        }

        boolean createdCloseTag = false;
        if (!launchGroupMap.isEmpty()) {
            for (Map.Entry<String, LaunchGroup> entry : launchGroupMap.entrySet()) {
                String appHostType = entry.getKey();
                LaunchGroup<com.jalnotor.tta.server.loadbalancing.common.LaunchHost> launchGroup = entry.getValue();
                boolean allowQueryStringMatch;
                boolean allFallbackHostFlagsSet = launchGroup.stream().allMatch(host -> 
                        host.getAttributes()!= null && host.getAttributes().get("scottaisfallbackhost") != null 
                        && host.getAttributes().get("scottaisfallbackhost").contains(true));
                for (Enumeration<?> enumeration = launchGroup.enumeration() ; enumeration.hasMoreElements(); ) {
                	Tier3LaunchHost lhost = (Tier3LaunchHost) enumeration.nextElement();
                    String dn = lhost.getTFNName();
                    Attributes hostAtts = lhost.getAttributes();
                    Attribute hostType = hostAtts.get("objectClass");

                    // if 'onlyvirtualhosts' then process the hosts that are not virtual hosts
                    // if !onlyvirtualhosts then process virtual hosts and virtual applications
                    if ((!onlyVirtualHosts && (isVirtualApp || hostType.contains("scottavirtualhost")))
                            || (onlyVirtualHosts && !hostType.contains("scottavirtualhost"))) {
                        if (!createdCloseTag) {
                            reply.startElement("appserverdetails");
                            createdCloseTag = true;
                        }

                        reply.startElement("appserver");
                        // write out the app server name
                        reply.element("appservername", dn);
                        reply.element("appservertype", appHostType);
                        // write out the app server details

                        for (int i = 0; i < attrs.length; i++) {
                            tempAtt = hostAtts.get(attrs[i]);
                            if (tempAtt != null) {
                                reply.element(attrs[i], tempAtt.get().toString());
                            }
                        }
                        //if every host has the fallback host flag set, report all of them as matched
                        if(allFallbackHostFlagsSet)
                           allowQueryStringMatch = true;
                        else {
                            tempAtt = hostAtts.get("scottaisfallbackhost"); 
                            allowQueryStringMatch = !(tempAtt != null && tempAtt.contains(Boolean.valueOf(true))) ;
                        }
                        reply.element("appserverquerystringmatched", allowQueryStringMatch);
                        reply.endElement("appserver");
                    }
                }
            }
        }
        if (createdCloseTag) {
            reply.endElement("appserverdetails");
        }
    }

    /**
     * Recursive walking of nested groups
     * @param atts
     * @param tmpContext
     * @param members
     */
    private void addAllGroupMembers(Attributes atts,
            DirContext tmpContext, List<String> members) {
        try {
            Attribute tmpAttr = atts.get("member");

            if (tmpAttr == null || tmpAttr.size() == 0)
                return;

            @SuppressWarnings("unchecked")
            NamingEnumeration<String> e = (NamingEnumeration<String>) tmpAttr.getAll();
            while (e.hasMore()) {
                Object temp = e.next();
                if (temp != null) {
                    String dn = temp.toString();
                    Attributes hostAtts = ((DirContext) tmpContext.lookup(dn))
                    .getAttributes("");
                    Attribute hostType = hostAtts.get("objectClass");
                    if (!hostType.contains("scottagroupofnames")) {
                        members.add(dn);
                    }else {
                        // recurse
                        addAllGroupMembers(hostAtts, tmpContext, members);
                    }
                }
            }
        } catch (NamingException ne) {
            return;
        }
    }

    /**
     * Add the running instances for all children of the mapped virtual application
     * @param asCtx context for the application server 
     * @param key mapping key, used as the element name
     * @param value 
     * @param user
     * @param reply
     * @throws NamingException
     * @throws SOAPCallException
     */
    private void addMappedApplicationData(DirContext asCtx,
            String key, String value, String user,
            WebservicesReply reply) throws NamingException, SOAPCallException {

        DirContext webtopObjCtx = (DirContext) asCtx.lookup(value);
        Attributes appAtts = webtopObjCtx.getAttributes("");

        if (appAtts == null) {
            return;
        }
        reply.startElement(key);
        Attribute attr = appAtts.get("scottamaxinstances");
        reply.element("scottamaxinstances", attr.get().toString());
        // virtual app running instances
        addRunningInstances(asCtx, value, user, reply, null);

        reply.endElement(key);
    }

    @Override
    public void beenLoaded(IServerPolicy policy, DirContext ctx) {
        this.policy = policy;
        this.model = WebtopSessionModel.getInstance();
        this.webtopSearchSpec = "(!(objectClass=scottaauxorganization))";

        try {
            this.ensCtx = (DirContext) ctx.lookup(".../_ens/");
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Add all required top and sources filters
     * @param spec
     * @param sources
     */
    private String mergeSearchSpecs(String spec, String[] sources) {
        StringBuilder buff = new StringBuilder("(&");

        buff.append(spec);

        if (sources.length == 1 && sources[0].equalsIgnoreCase("top")) {
            buff.append(webtopSearchSpec);
        }else {
            buff.append("(|");
            for (int i = 0; i < sources.length; i++) {
                buff.append("(");
                buff.append("scottawebtopobjectsources");

                buff.append("=");
                String temp = sources[i];
                if (sources[i].startsWith(".../_ens/")) {
                    temp = sources[i].substring(".../_ens/".length());
                }
                buff.append(HexCharacterEscaper.CHARACTER_ESCAPER.escape(temp, "*()"));
                buff.append(")");
            }
            buff.append(")");
        }
        buff.append(")");
        return buff.toString();
    }
    /**
     * Generate the XML to be transferred via SOAP
     *
     */
    class XMLWebtop {
        // maintain a list of open groups
        ArrayList<String> m_groups = new ArrayList<String>();
        // map to contain guids added to the XML result, key is the group guid,
        // attribute are the group members
        HashMap<String, ArrayList<String>> m_groupMembers = new HashMap<String, ArrayList<String>>();

        int m_inGroup = -1;

        /**
         * Create appropriate elements describing objects returned from the supplied Enumeration. The actual details of those elements will have been determined by the content of the search() call that provided the Enumeration<br>
         * @param results
         * @param hierarchical
         * @param ctx
         * @param callerContext
         * @param user
         * @param requestedAttributes
         * @param sessionId
         * @param connInfo
         * @throws NamingException
         * @throws SOAPCallException
         */
        String generateXML(NamingEnumeration<SearchResult> results,
                boolean hierarchical,
                DirContext ctx, DirContext callerContext, String user, Collection<String> requestedAttributes, String sessionId, WebservicesConnectionInfo connInfo)
                throws NamingException, SOAPCallException {
            Attributes attrs;
            Attribute classes;
            String guid;
            String objectClasses;
            WebservicesReply reply = new WebservicesReply(connInfo.getResponseType());
            reply.startResponse();

            //check if 'realhosts' is requested
            boolean hasRealHosts = false;
            List<String> supportedRequestedAttributes = new ArrayList<String>();
            if(requestedAttributes != null) {
                if(requestedAttributes.contains("realhosts")) {
                    hasRealHosts = true;
                    requestedAttributes.remove("realhosts");
                }
                for (String cachedAtt : ApplicationAttributesCache.getSupportedAttributes()) {
                    if (requestedAttributes.contains(cachedAtt))
                        supportedRequestedAttributes.add(cachedAtt);
                }
            }
            while (results.hasMoreElements()) {
                SearchResult item = results.nextElement();
                attrs = item.getAttributes();

                // lookup based on class information
                classes = attrs.get("objectClass");

                // if webtop items don't lookup persons nor auxorgs
                if (classes.contains("person")) {
                    continue;

                }else if (!hierarchical && classes.contains("scottaauxorganization")) {
                    continue;

                }else {
                    // Always convert to a guid
                    objectClasses = classes.get().toString();

                    // add the ENS prefix to the scottawebtopobjectname attr
                    guid = addEns(getAttribute(attrs,"scottawebtopobjectname"));
                    ApplicationAttributesCache cache = ApplicationAttributesCache.getInstance();
                    for (String cachedAtt : supportedRequestedAttributes) {
                        Attribute cachedAttVal = cache.get(guid, cachedAtt);
                        if (cachedAttVal != null)
                            attrs.put(cachedAttVal);
                        else
                            attrs.remove(cachedAtt);
                    }

                    if (objectClasses.equalsIgnoreCase("scottagroupofnames")) {

                        if (!hierarchical) {
                            continue;
                        }

                        Attribute tmpAttr = attrs.get("member");
                        storeGroupMembers(guid, tmpAttr);

                        // if we are in a group but this object is not a member,
                        // then close off a group
                        if (inGroup()) {
                            while (inGroup() && !isMember(guid)) {
                                closeGroup(reply);
                            }
                        }
                        openGroup(reply, guid);

                    } else {

                        // if we are in a group but this object is not a member,
                        // then close off a group
                        if (inGroup()) {
                            while (inGroup() && !isMember(guid)) {
                                closeGroup(reply);
                            }
                        }
                        // add attributes
                        addAttributes(reply, attrs, callerContext, user, guid, requestedAttributes, sessionId);
                    }
                    
                    if (hasRealHosts && (classes.contains("scottaapplication") || classes.contains("scottavirtualapplication"))) {
                        DirContext webTopObjectCtx = (DirContext) callerContext.lookup(guid);
                        Attributes appAtts = webTopObjectCtx.getAttributes("");
                        String[] appServerAtts = { "scottadnsname", "cn" };
                        addAppServerDetails(guid, appAtts, reply, user, callerContext, appServerAtts, true, sessionId);
                    }

                }

            }
            // if we finished processing and we are still in a group, then close
            // off the group
            while (inGroup()) {
                closeGroup(reply);
            }
            reply.endResponse();
            return reply.toString();
        }

        /**
         * Opens a new group element within the current transmission. This will contain all of the details of the webtop objects that belong to that group. generateXML() maintains a stack of currently open groups, placing a new group on the top of the stack each time a new group element is created.
         * 
         * @param reply
         * @param name
         * @throws SOAPCallException
         */
        void openGroup(WebservicesReply reply, String name) throws SOAPCallException {
            reply.startElement("webtopgroup");
            reply.setAsArray();
            reply.attribute("groupname", name);
            m_groups.add(name);
            m_inGroup++;
        }
        /**
         * Closes an existing group element within the current transmission.
         * @param reply
         */
        void closeGroup(WebservicesReply reply) {
            reply.endElement("webtopgroup");
            // remove from stack
            m_groups.remove(m_inGroup);
            m_inGroup--;
        }
        /**
         * Indicates whether there is a currently open group in this transmission
         */
        boolean inGroup() {
            boolean returnValue = false;

            if (m_inGroup >= 0) {
                returnValue = true;
            }

            return returnValue;
        }

        /**
         * Store all given members for the supplied group guid
         * @param guid
         * @param attr
         * @throws NamingException
         */
        void storeGroupMembers(String guid, Attribute attr)
                throws NamingException {
            ArrayList<String> list = new ArrayList<String>();

            if (attr != null) {
                @SuppressWarnings("unchecked")
                NamingEnumeration<String> v = (NamingEnumeration<String>) attr.getAll();

                while (v.hasMore()) {
                    list.add(addEns(v.next()));
                }
            }

            m_groupMembers.put(guid, list);
        }
        /**
         * Tests whether the webtop object with the supplied guid is a member of the currently open group
         * @param guid
         */
        boolean isMember(String guid) {
            boolean returnValue = false;
            String tmpStr = m_groups.get(m_inGroup).toString();

            if (m_groupMembers.get(tmpStr).contains(guid)) {
                returnValue = true;
            }
            return returnValue;
        }

    }
}
