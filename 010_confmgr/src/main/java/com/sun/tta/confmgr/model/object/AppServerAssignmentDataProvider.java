/*
 * Lists the applications assigned to one application-server entity. Direct assignments come from
 * two datastore searches for applications whose scottahosts attribute matches the entity. Assigned
 * applications come from a recursive walk that follows those direct links and the entity's group
 * memberships. The walk records each path as an AssignmentChain and merges chains by end entity.
 * Both result lists live in ObjectListDataProviders that the getters create and fill on first use.
 * The load methods write into those providers, so a getter must run before a load method, or the
 * load throws NullPointerException. mGroupPath is shared across the recursion to stop group
 * cycles.
 */
package com.sun.tta.confmgr.model.object;

import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.controller.ConfigManagerBean;
import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppServerAssignmentDataProvider {
    private static Log log = LogFactory.getLog(AppServerAssignmentDataProvider.class);

    /**
     * The start entity; its identifier without prefix, escaped, is matched against the scottahosts
     * and member attributes.
     */
    private InterId mEntityId;

    /**
     * Both stay null until the matching getter creates them.
     */
    private ObjectListDataProvider mDirectAssignments = null;
    private ObjectListDataProvider mAssignedApplications = null;

    /**
     * Stack of groups on the current recursion path: exploreRelationships pushes before descending
     * into a group and pops in a finally block, so it is empty again after each walk.
     */
    private LinkedList<InterId> mGroupPath = new LinkedList<InterId>();

    /** Creates a new instance of AppServerAssignmentDataProvider */
    public AppServerAssignmentDataProvider(InterId entityId) {
        mEntityId = entityId;
    }

    /***********************************************************
     * Public
     ***********************************************************/

    public void loadDirectAssignments() throws RemoteException {
        // Escaped so that characters special in the search filter cannot change its structure.
        String sFilterEntityId = TypeConvertor.escapeForTTAFilter(
            mEntityId.getIdentifierWithoutPrefix());

        LinkedList assignments = new LinkedList();
        // Worked example: a display limit of 100 gives iDisplayLimit 101. The search may return up
        // to 101 entries, and reaching the 101st triggers the info alert and the break, so at most
        // 100 entries are taken.
        int iDisplayLimit = Context.getDisplayLimit() + 1;  // add 1 to the display limit to check if
                                                            // we actually hit the limit (not just result)

        // search every scottaapplication in every app tree (apps, system objects) with matching membership attribute
        Enumeration applications = TTAWebservice.searchDatastore(
            ".../_ens/o=applications", 
            "(&(cn=*)(scottahosts=" + sFilterEntityId + "))", 
            new String[]{"objectclass", "dn", "scottahosts"}, true, iDisplayLimit);
        int iApplications = 0;
        while (applications.hasMoreElements()) {
            // The count is incremented before the element is read. Elements other than
            // datastoreitem also count toward the limit.
            if (++iApplications >= iDisplayLimit) {
                ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                    Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Integer.valueOf(Context.getDisplayLimit())));
                break;
            }
            IResponse applicationXML = (IResponse)applications.nextElement();
            if (applicationXML.getElementName().equals("datastoreitem")) {
                String sApplicationDN = TTAWebservice.getAttributeIgnoreCase(applicationXML, "dn")[0];
                InterId.Type eApplicationType = InterId.getType(applicationXML);

                assignments.add(new InterId(sApplicationDN, eApplicationType, InterId.Backend.ENS));
            }
        }
        // Searched and counted separately from the applications tree, with an extra objectclass
        // condition. With a limit of 100, up to 200 direct assignments can be listed in total.
        Enumeration systemApplications = TTAWebservice.searchDatastore(
            ".../_ens/o=Lorranix System Objects", 
            "(&(cn=*)(objectclass=scottaapplication)(scottahosts="+sFilterEntityId+"))", 
            new String[]{"objectclass", "dn", "scottahosts"}, true, iDisplayLimit);
        int iSystemApplications = 0;
        while (systemApplications.hasMoreElements()) {
            if (++iSystemApplications >= iDisplayLimit) {
                ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                    Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Integer.valueOf(Context.getDisplayLimit())));
                break;
            }
            IResponse applicationXML = (IResponse)systemApplications.nextElement();
            if (applicationXML.getElementName().equals("datastoreitem")) {
                String sApplicationDN = TTAWebservice.getAttributeIgnoreCase(applicationXML, "dn")[0];
                InterId.Type eApplicationType = InterId.getType(applicationXML);

                assignments.add(new InterId(sApplicationDN, eApplicationType, InterId.Backend.ENS));
            }
        }
        // Fails with NullPointerException unless getDirectAssignments has already created the
        // provider.
        mDirectAssignments.clearObjectList();
        mDirectAssignments.setList(assignments);
    }
    
    /**
     * Collects every path from the entity to an application, including several paths to the same
     * application. It then merges them by end entity and stores the result in
     * mAssignedApplications, which must already exist.
     */
    public void loadAssignedApplications() throws RemoteException {
        // Find all assignment chains to all applications, including multiple paths
        // and multiple assignments.

        // get all assignment chains by recursively exploring all relationships leading to direct assignments
        AssignmentChain startChain = new AssignmentChain(mEntityId);
        // The start chain holds only mEntityId; the recursion returns one finished chain per path
        // found.
        ArrayList allAssignments = exploreRelationships(mEntityId, startChain);
        if (log.isTraceEnabled()) {
            log.trace("AppServerAssignmentDataProvider loadAssignedApplications allAssignments.size="+allAssignments.size());
        }

        // group all assignments by end entity
        ArrayList assignments = AssignmentChain.groupMultipleAssignments(allAssignments);
        if (log.isTraceEnabled()) {
            log.trace("AppServerAssignmentDataProvider loadAssignedApplications assignments.size="+assignments.size());
        }

        // Fails with NullPointerException unless getAssignedApplications has already created the
        // provider.
        mAssignedApplications.clearObjectList();
        mAssignedApplications.setList(assignments);
    }

    /* Recursively follows assignments and group memberships up to the
     * applications; groups already on the current path are not entered again.
     */
    private ArrayList<AssignmentChain> exploreRelationships(InterId startId, AssignmentChain startChain) throws RemoteException {
        // Inside the application-server tree, two kinds of parents are followed. Applications
        // naming startId in scottahosts are recursed with a direct-assignment link, and groups in
        // the appservers tree listing startId as a member are recursed with a member link. Outside
        // that tree, an application in the application tree ends the path and yields its chain;
        // any other entity yields an empty list.
        ArrayList assignments = new ArrayList();

        // Groups already on the current path are skipped, so a membership cycle among groups ends.
        if ( startId.isInApplicationServerTree() ) {
            // first, explore parents that can be direct or indirect assignments
            {
                String sFilterEntityId = TypeConvertor.escapeForTTAFilter(
                    startId.getIdentifierWithoutPrefix());
                // The limit applies to each search at each recursion level, not to the whole walk.
                int iDisplayLimit = Context.getDisplayLimit() + 1;  // add 1 to the display limit to check if
                                                                    // we actually hit the limit (not just result)

                // search every scottaapplication in every app tree (apps, system objects) with matching membership attribute
                Enumeration applications = TTAWebservice.searchDatastore(
                    ".../_ens/o=applications", 
                    "(&(cn=*)(scottahosts="+sFilterEntityId+"))", 
                    new String[]{"objectclass", "dn", "scottahosts"}, true, iDisplayLimit);
                int iApplications = 0;
                while (applications.hasMoreElements()) {
                    if (++iApplications >= iDisplayLimit) {
                        ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Integer.valueOf(Context.getDisplayLimit())));
                        break;
                    }
                    IResponse applicationXML = (IResponse)applications.nextElement();
                    if (applicationXML.getElementName().equals("datastoreitem")) {
                        String sApplicationDN = TTAWebservice.getAttributeIgnoreCase(applicationXML, "dn")[0];
                        InterId.Type eApplicationType = InterId.getType(applicationXML);
                        InterId application = new InterId(sApplicationDN, eApplicationType, InterId.Backend.ENS);

                    // clone the chain for the recursive call to explore relationships from here (parent)
                    // and add the recursive assignments
                    AssignmentChain relatedChain = startChain.clone();
                    relatedChain.addRelationship(
                        AssignmentChain.Relationship.DIRECT_ASSIGNMENT_RELATION,
                        application);
                    assignments.addAll(exploreRelationships(application, relatedChain));
                    }
                }
                Enumeration systemApplications = TTAWebservice.searchDatastore(
                    ".../_ens/o=Lorranix System Objects", 
                    "(&(cn=*)(objectclass=scottaapplication)(scottahosts="+sFilterEntityId+"))", 
                    new String[]{"objectclass", "dn", "scottahosts"}, true, iDisplayLimit);
                int iSystemApplications = 0;
                while (systemApplications.hasMoreElements()) {
                    if (++iSystemApplications >= iDisplayLimit) {
                        ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Integer.valueOf(Context.getDisplayLimit())));
                        break;
                    }
                    IResponse applicationXML = (IResponse)systemApplications.nextElement();
                    if (applicationXML.getElementName().equals("datastoreitem")) {
                        String sApplicationDN = TTAWebservice.getAttributeIgnoreCase(applicationXML, "dn")[0];
                        InterId.Type eApplicationType = InterId.getType(applicationXML);
                        InterId application = new InterId(sApplicationDN, eApplicationType, InterId.Backend.ENS);

                        // clone the chain for the recursive call to explore relationships from here (parent)
                        // and add the recursive assignments
                        AssignmentChain relatedChain = startChain.clone();
                        relatedChain.addRelationship(
                            AssignmentChain.Relationship.DIRECT_ASSIGNMENT_RELATION,
                            application);
                        assignments.addAll(exploreRelationships(application, relatedChain));
                    }
                }
            }

            // second, explore parents that are indirect assignments only
            // and this can currently only be groups
            {
                String sFilterEntityId = TypeConvertor.escapeForTTAFilter(
                    startId.getIdentifierWithoutPrefix());
                int iDisplayLimit = Context.getDisplayLimit() + 1;  // add 1 to the display limit to check if
                                                                    // we actually hit the limit (not just result)

                // search every groupofnames with matching membership attribute
                Enumeration groups = TTAWebservice.searchDatastore(
                    ".../_ens/o=appservers", 
                    "(&(cn=*)(objectclass=scottagroupofnames)(member="+sFilterEntityId+"))", 
                    new String[]{"objectclass", "dn", "member"}, true, iDisplayLimit);
                // Only groups are tracked for cycles. An entity reached again through a different
                // group is explored again and yields a separate chain.
                int iGroups = 0;
                while (groups.hasMoreElements()) {
                    if (++iGroups >= iDisplayLimit) {
                        ConfigManagerBean.getBean().setLazyAlertBinding("info", "assignment_info_label",
                            Context.getL10nMessage("com.sun.tta.confmgr.resource.cm", "assignment_info_detail", Integer.valueOf(Context.getDisplayLimit())));
                        break;
                    }
                    IResponse groupXML = (IResponse)groups.nextElement();
                    if (groupXML.getElementName().equals("datastoreitem")) {
                        String sGroupDN = TTAWebservice.getAttributeIgnoreCase(groupXML, "dn")[0];
                        InterId.Type eGroupType = InterId.getType(groupXML);
                        InterId group = new InterId(sGroupDN, eGroupType, InterId.Backend.ENS);
                        // Membership uses InterId equality. Example: if group A contains B and B
                        // contains A, the path [A, B] finds A again and skips it, so the recursion
                        // ends.
                        if (mGroupPath.contains(group)) {
                            continue;
                        }

                        AssignmentChain relatedChain = startChain.clone();
                        relatedChain.addRelationship(
                            AssignmentChain.Relationship.MEMBER_RELATION,
                            group);
                        // The pop in finally keeps the stack correct if a nested search throws. A
                        // group left behind would be wrongly skipped in later branches.
                        mGroupPath.add(group);
                        try {
                            assignments.addAll(exploreRelationships(group, relatedChain));
                        } finally {
                            mGroupPath.removeLast();
                        }

                    }
                }
            }


        } else {
            // The chain passed in is finished and returned as is, with the application set as its
            // end entity.
            if (startId.isInApplicationTree() && startId.isApplication()) {
                // we've reached the end of the chain

                startChain.setEndEntity(startId);
                // add the end-to-end assignment chain to the list of assignments
                assignments.add(startChain);
            }
        }
        return assignments;
    }


    /**
     * traverse assignment-chains looking for endEntity.
     */
    public AssignmentChain getAssignmentChain(InterId endEntity) {
        // Linear scan that returns the first chain ending at endEntity, or null if none does.
        // getAssignedApplications must have run first, or mAssignedApplications is null.
        for (AssignmentChain chain: (ArrayList<AssignmentChain>) (ArrayList) mAssignedApplications.getList()) {
            if (chain.getEndEntity().equals(endEntity)) {
                return chain;
            }
        }
        return null;
    }

    /***********************************************************
     * Accessors
     ***********************************************************/

    public ObjectListDataProvider getDirectAssignments() throws RemoteException {
        // The first call creates and loads the provider, and later calls return it without
        // reloading. The provider is assigned before loading, so if the load throws, the next call
        // returns it empty without retrying.
        if (mDirectAssignments == null) {
            mDirectAssignments = new ObjectListDataProvider(InterId.class);
            loadDirectAssignments();
        }
        return mDirectAssignments;
    }

    public ObjectListDataProvider getAssignedApplications() throws RemoteException {
        // Same lazy pattern: create, then load once; call loadAssignedApplications to refresh the
        // chains afterwards.
        if (mAssignedApplications == null) {
            mAssignedApplications = new ObjectListDataProvider(AssignmentChain.class);
            loadAssignedApplications();
        }
        return mAssignedApplications;
    }


}
