/*
 * Presents the entity's "scottasecureconnection" attribute as table rows of ConnectionDefinition
 * objects and writes them back. loadConnections splits the attribute into rows and keeps DENY
 * entries aside in two parallel lists, holding each entry and its original index.
 * getConnectionString merges those entries back into the shown rows before saving. The move
 * methods reorder a row and call saveConnections at once, so every move is written to the entity.
 * loadConnections must run before any save or move so the row list and the DENY lists match the
 * stored string.
 */
package com.sun.tta.confmgr.model.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.model.Entity;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;

public class ConnectionDataProvider extends ObjectListDataProvider {

    private Entity mEntity;

    /**
     * Holds the DENY definitions in stored order; each matches the index at the same slot of
     * mDenyPositions.
     */
    private LinkedList mDenyConnections = new LinkedList();
    private LinkedList<Integer> mDenyPositions = new LinkedList<Integer>();

    public ConnectionDataProvider(Entity entity) {

        super(ConnectionDefinition.class);
        this.mEntity = entity;

    }

    /**
     * Load the connections for the specified entity into the dataProvider
     */
    public void loadConnections() throws RemoteException {

        LinkedList objList = new LinkedList();
        LinkedList denyList = new LinkedList();
        LinkedList<Integer> denyPositions = new LinkedList<Integer>();

        String connectionString = mEntity.getAttribute("scottasecureconnection");

        // An empty attribute yields no rows and empty DENY lists, so saving right after writes
        // back an empty string.
        if (connectionString.length() != 0) {
            // Split String into "|"s and process each server:client:type combo
            String[] connections = connectionString.split("\\|");
            for (int j = 0; j < connections.length; j++) {
                ConnectionDefinition connection = new ConnectionDefinition(connections[j]);
                // DENY entries are kept aside with their place and not shown as rows
                if (!connection.getType().equals("DENY")) {
                    objList.add(connection);
                } else {
                    denyList.add(connection);
                    denyPositions.add(j);
                }
            }
        }

        mDenyConnections = denyList;
        mDenyPositions = denyPositions;
        this.clearObjectList();
        this.setList(objList);
    }

    public void saveConnections() throws RemoteException {
        String connectionString = getConnectionString();
        mEntity.setAttribute("scottasecureconnection", connectionString);
        mEntity.save();
    }

    /* Iterates through the connection list and marshalls them
     * into the "|" separated scottasecureconnection format
     */
    private String getConnectionString() {
        StringBuffer connectionString = new StringBuffer();
        LinkedList allConnections = new LinkedList(this.getList());
        // each DENY entry goes back to its place, as rules are matched in order
        for (int i = 0; i < mDenyConnections.size(); i++) {
            // Original indexes rise, so each insert in turn lands in its old slot. For
            // "a:b:STD|c:d:DENY|e:f:STD" the rows are [STD, STD] with DENY at 1, and inserting at
            // min(1, 2) restores the order. Math.min keeps the index in range when rows were
            // removed; with no rows left, min(1, 0) puts the DENY entry at 0.
            allConnections.add(Math.min(mDenyPositions.get(i), allConnections.size()), mDenyConnections.get(i));
        }
        Iterator iterator = allConnections.iterator();
        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                ConnectionDefinition def = (ConnectionDefinition) iterator.next();
                connectionString.append(def.getDefinition());
                connectionString.append("|");
            }
            int stringLength = connectionString.length();
            // Drops the trailing "|"; this runs only when there is at least one entry, so the
            // delete range is never negative.
            connectionString.delete((stringLength - 1), stringLength);
        }
        return connectionString.toString();
    }

    public void moveObjectUp(RowKey rk) throws RemoteException {
        ConnectionDefinition def = (ConnectionDefinition) this.getObject(rk);
        // The cast relies on the list being the LinkedList handed to setList by loadConnections.
        LinkedList objList = (LinkedList) this.getList();
        int index = objList.indexOf(def);
        // The top row, and a row that indexOf cannot find (-1), are left as they are.
        if (index > 0) {
            ConnectionDefinition d = (ConnectionDefinition) objList.remove(index);
            objList.add(index - 1, def);
            this.setList(objList);
            this.saveConnections();
        }
    }

    public void moveObjectDown(RowKey rk) throws RemoteException {
        ConnectionDefinition def = (ConnectionDefinition) this.getObject(rk);
        LinkedList objList = (LinkedList) this.getList();
        int index = objList.indexOf(def);
        // The bottom row is not moved, since there is no slot below it.
        if (index < this.getRowCount() - 1) {
            ConnectionDefinition d = (ConnectionDefinition) objList.remove(index);
            objList.add(index + 1, def);
            this.setList(objList);
            this.saveConnections();
        }
    }

    public Entity getEntity() {

        return mEntity;
    }
}
