/*
 * Loads the direct occupants of a role entity into a lazily built list provider.
 * getDirectAssignments creates the provider on first use and fills it through
 * loadDirectAssignments, which reads the entity's roleOccupant values, looks up each occupant's
 * type and keeps it only when both the entity and the occupant are in the user tree.
 * loadDirectAssignments writes into the existing provider, so it works only after
 * getDirectAssignments has created it.
 */
package com.sun.tta.confmgr.model.object;

import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.model.Entity;
import com.sun.tta.confmgr.model.InterId;
import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.LinkedList;

public class RoleAssignmentDataProvider {

    private InterId mEntityId;
    private ObjectListDataProvider mDirectAssignments = null;

    public RoleAssignmentDataProvider(InterId id) {
        mEntityId = id;
    }
    
    public void loadDirectAssignments() throws RemoteException {
        LinkedList<InterId> assignments = new LinkedList<InterId>();
        String[] attributeValues = Entity.loadLocalAttribute(mEntityId, "roleOccupant");
        for (String dn : attributeValues) {
            IResponse type = Entity.loadLocalType(dn);
            InterId.Type cType =  InterId.getType(type);
            InterId cId = new InterId(dn, cType, InterId.Backend.ENS);
              
           // we ensure that the assignement is only possible within the same tree
           // ie, we can't mix identities and applications for instance !
            if ((mEntityId.isInUserTree() && cId.isInUserTree())) {
                               assignments.add(cId);
            } 
        }         
        // Replaces rather than appends, so a later reload drops occupants that are gone.
        mDirectAssignments.clearObjectList();
        mDirectAssignments.setList(assignments);
    }

    public ObjectListDataProvider getDirectAssignments() throws RemoteException {
        if (mDirectAssignments == null) {
            mDirectAssignments = new ObjectListDataProvider(InterId.class);
            loadDirectAssignments();           
        }
        return mDirectAssignments;
    }
    
}
