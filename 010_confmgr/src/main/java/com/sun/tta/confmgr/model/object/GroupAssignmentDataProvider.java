package com.sun.tta.confmgr.model.object;

import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.TTAWebservice;
import com.sun.tta.confmgr.TypeConvertor;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds one entity's group membership in three lazily built views: direct members, every chain of
 * nested membership, and the groups that already contain this entity.
 */
public class GroupAssignmentDataProvider {

    private static Log log = LogFactory.getLog(GroupAssignmentDataProvider.class);

    private InterId mEntityId;
    private ObjectListDataProvider mDirectAssignments = null;
    private ObjectListDataProvider mAssignedMembers = null;
    private HashSet<InterId> mForbiddenMembers = null;    

    public GroupAssignmentDataProvider(InterId id) {
        mEntityId = id;
    }
    
    /**
     * Call only after getDirectAssignments has created mDirectAssignments; a direct call before
     * that dereferences a null provider. Members outside the entity's own tree are dropped.
     */
    public void loadDirectAssignments() throws RemoteException {
        LinkedList<InterId> assignments = new LinkedList<InterId>();
        String[] attributeValues = Entity.loadLocalAttribute(mEntityId, "member");
        for (String dn : attributeValues) {
            IResponse type = Entity.loadLocalType(dn);
            InterId.Type cType =  InterId.getType(type);
            InterId cId = new InterId(dn, cType, InterId.Backend.ENS);
           // we ensure that the assignement is only possible within the same tree
           // ie, we can't mix identities and applications for instance !
            if ((mEntityId.isInApplicationTree() && cId.isInApplicationTree()  ) ||
                (mEntityId.isInApplicationServerTree() && cId.isInApplicationServerTree())){
                               assignments.add(cId);
            } 
        }    
        mDirectAssignments.clearObjectList();
        mDirectAssignments.setList(assignments);
    }
 
    /**
     * Needs mAssignedMembers to exist, so it is reached through getAssignedMembers first. Each
     * resulting row is an AssignmentChain ending at a reachable application, document or
     * application server.
     */
    public void loadAssignedMembers() throws RemoteException {
        // get the direct assignements and the direct relationship to the children
        // iterate the children to get their direct children
        // repeat recursively until no more assignments
        AssignmentChain cl = new AssignmentChain(mEntityId);
        ArrayList<AssignmentChain> allAssignments = exploreRelationships(mEntityId, cl);      

        if (log.isTraceEnabled()) {
            log.trace("GroupAssignmentDataProvider loadAssignedMembers allAssignments.size=" +
                    allAssignments.size());
        }

        // The same end entity may be reached through several group paths; the raw chains are
        // merged here so each row stands for one grouping of them.
        ArrayList<AssignmentChain> assignments =
                AssignmentChain.groupMultipleAssignments(allAssignments);

        if (log.isTraceEnabled()) {
            log.trace("GroupAssignmentDataProvider loadAssignedMembers assignments.size=" +
                    assignments.size());
        }

        // reinit the current datastore
        mAssignedMembers.clearObjectList();
        mAssignedMembers.setList(assignments); 
    }
    
    /**
     * Depth-first walk: every leaf yields one chain, and each group member gets its own clone so
     * sibling branches never share relationship steps. Types that are neither leaves nor groups
     * yield no chain. A group already on the chain is not entered again, so a group cycle ends.
     */
    private ArrayList<AssignmentChain> exploreRelationships(InterId id, AssignmentChain parentChain) throws RemoteException {
        // get the attribute member
        ArrayList<AssignmentChain> chains = new ArrayList<AssignmentChain>();

        if (id.isApplication() || id.getType().equals(InterId.Type.ENTITY_DOCUMENT) || id.getType().equals(InterId.Type.ENTITY_APPSERVER)) {
            // it is an application so there is no further recusive assignement 
            parentChain.setEndEntity(id);
            chains.add(parentChain);
            return chains;
        }
        else if (id.getType().equals(InterId.Type.ENTITY_GROUP) ){
            // we can have multiple level of groups !
            // compute here recursively all the assignments

            String[] attributeValues = Entity.loadLocalAttribute(id, "member");
            for (String dn : attributeValues) {
                IResponse type = Entity.loadLocalType(dn);
                InterId.Type cType =  InterId.getType(type);
                InterId cId = new InterId(dn, cType, InterId.Backend.ENS);
                if (parentChain.getChains().get(0).contains(cId)) {
                    continue;
                }

               // we ensure that the assignement is only possible within the same tree
               // ie, we can't mix identities and applications for instance !
                if ((mEntityId.isInApplicationTree() && cId.isInApplicationTree()  ) ||
                    (mEntityId.isInApplicationServerTree() && cId.isInApplicationServerTree())){
                    // Cloning before adding keeps the parent's chain unchanged for the next member
                    // in the loop.
                    AssignmentChain chain = parentChain.clone();
                    chain.addRelationship(AssignmentChain.Relationship.GROUP_RELATION, cId);
                    chains.addAll(exploreRelationships(cId, chain));
                } 
            }
        }
       
        return chains;
    }
    
    /**
     * Returns the first chain whose end entity equals id, or null; only valid once
     * getAssignedMembers has built the list.
     */
    public AssignmentChain getAssignmentChain(InterId id) {
        
        for (AssignmentChain assig : (ArrayList<AssignmentChain>) (ArrayList) mAssignedMembers.getList()) {
            if (assig.getEndEntity().equals(id)) {
                return assig;
            }
        }
        return null;
    }
    
    public ObjectListDataProvider getDirectAssignments() throws RemoteException {
        if (mDirectAssignments == null) {
            mDirectAssignments = new ObjectListDataProvider(InterId.class);
            loadDirectAssignments();           
        }
        return mDirectAssignments;
    }
    
    public ObjectListDataProvider getAssignedMembers() throws RemoteException {
        if (mAssignedMembers == null) {
            mAssignedMembers = new ObjectListDataProvider(AssignmentChain.class);
            loadAssignedMembers();            
        }
        return mAssignedMembers;
    }

    /**
     * Cached after the first call; loadForbiddenMembers rebuilds it on demand.
     */
    public HashSet<InterId> getForbiddenMembers() throws RemoteException {
        if (mForbiddenMembers == null) {
            loadForbiddenMembers();
        }
        return mForbiddenMembers;
    }

    public void loadForbiddenMembers() throws RemoteException {
        mForbiddenMembers = new HashSet<InterId>();
        mForbiddenMembers = exploreForbiddenAssignments(mForbiddenMembers, mEntityId);
    }
    
    /**
     * Collects every group that lists id as a member, then the groups that list those,
     * transitively; these are the groups that cannot be added as members without forming a loop.
     * The set is shared and returned across recursion. A group already in the set is not searched
     * again, so a group cycle ends.
     */
    private HashSet<InterId> exploreForbiddenAssignments(HashSet<InterId> forbiddenIds, InterId id) throws RemoteException {
    // base DN of the sub-tree holding the entity
       String base;
       if (id.isInApplicationTree())
           base = ".../_ens/o=applications" ;
       else base = ".../_ens/o=appservers" ;
          // search on the document tree only
          Enumeration forbiddenDocument = TTAWebservice.searchDatastore(base,
                                                      "(&(cn=*)(objectclass=scottagroupofnames)(member="+TypeConvertor.escapeForTTAFilter(id.getIdentifierWithoutPrefix())+"))",
                                                                  new String[] {"objectclass","dn","member"}, true);
          // Only elements named datastoreitem are entries; other response elements are ignored.
          while (forbiddenDocument.hasMoreElements()) {
              IResponse item = (IResponse) forbiddenDocument.nextElement();

              if(item.getElementName().equals("datastoreitem")) {
                  // Only the first dn value is used.
                  String dn = TTAWebservice.getAttributeIgnoreCase(item, "dn")[0];
                  InterId.Type  type = InterId.getType(item);
                  InterId fid = new InterId(dn, type, InterId.Backend.ENS);

                  if (forbiddenIds.add(fid)) {
                      forbiddenIds = exploreForbiddenAssignments(forbiddenIds, fid);
                  }
              }          
        }
         return forbiddenIds;
    }                         
}
