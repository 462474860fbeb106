/*
 * Presents the entity's "scottadeviceconfig" attribute, a set of newline-separated drive map
 * lines, as table rows of type T and writes them back. loadMap builds each row through T's String
 * constructor, found by reflection on the class passed in, so any DriveMap subclass with such a
 * constructor can hold the rows. saveMap writes every row's definition followed by
 * DriveMap.LAST_MAP as the final line. This is the line loadMap always skips, so a load after a
 * save yields the same rows. The move methods reorder a row and save at once.
 */
package com.sun.tta.confmgr.model.object;

import com.sun.data.provider.RowKey;
import com.sun.data.provider.impl.ObjectListDataProvider;
import com.sun.tta.confmgr.model.Entity;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>Subclass of {@link ObjectListDataProvider} that is used to
 * manipulate drive maps.</p>
 */
public class DriveMapDataProvider<T extends DriveMap> extends ObjectListDataProvider {

    private Entity mEntity;
    /**
     * Stored so loadMap can look up T's String constructor at run time.
     */
    private Class<T> classType;

    public DriveMapDataProvider(Entity entity, Class<T> driveClass) {

        super(driveClass);
        classType = driveClass;
        this.mEntity = entity;

    }

    /**
     * Load the drive maps for the specified entity into the dataProvider
     */
    public void loadMap() throws RemoteException {

        LinkedList objList = new LinkedList();

        String connectionString = mEntity.getAttribute("scottadeviceconfig");

        if (connectionString.length() != 0) {
            // Split String into "\n" and process each drive map line except the last
            String[] driveConfigList = connectionString.split("\\n");
            if (driveConfigList.length > 0) {
                // The last line is never loaded. For "1:255:*:1:%%SAME%%\n1:256:*:2:%%SAME%%" the
                // split gives two lines and only the first becomes a row.
                for (int j = 0; j < driveConfigList.length - 1; j++) {
                    // Split each line into ":" to split the clientDrive
                    String[] configSplit = driveConfigList[j].split(":");
                    // Lines without exactly five colon-separated fields are skipped.
                    if (configSplit != null && configSplit.length == 5) {
                        try {
                            DriveMap driveMap = 
                                    (DriveMap)classType.getConstructor(String.class).newInstance(driveConfigList[j]);
                            objList.add(driveMap);
                        } catch (NoSuchMethodException ex) {
                            // A missing String constructor ends the loop, leaving only the rows
                            // built so far. The other reflection failures below skip just that
                            // line.
                            break;
                        } catch (InstantiationException ex) {
                            // do nothing
                        } catch (IllegalAccessException ex) {
                            // do nothing
                        } catch (InvocationTargetException ex) {
                            // do nothing
                        }
                    }
                }
            }
        }

        this.clearObjectList();
        this.setList(objList);
    }

    public void saveMap() throws RemoteException {
        String connectionString = getMapString();
        mEntity.setAttribute("scottadeviceconfig", connectionString);
        mEntity.save();
    }

    /* Iterates through the drive map list and marshalls them
     * into the format specified
     */
    private String getMapString() {
        StringBuffer mapString = new StringBuffer();
        Iterator iterator = this.getList().iterator();
        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                DriveMap def = (DriveMap) iterator.next();
                mapString.append(def.getDefinition());
                mapString.append("\n");
            }
        }
        // An empty row list writes "" with no LAST_MAP line. Any row adds a non-blank definition,
        // so LAST_MAP is appended.
        if (mapString.toString().trim().length() > 0) {
            mapString.append(DriveMap.LAST_MAP);
        }
        return mapString.toString();
    }

    public void moveObjectUp(RowKey rk) throws RemoteException {
        DriveMap def = (DriveMap) this.getObject(rk);
        LinkedList objList = (LinkedList) this.getList();
        int index = objList.indexOf(def);
        // The top row, and a row that indexOf cannot find (-1), are left as they are.
        if (index > 0) {
            objList.remove(index);
            objList.add(index - 1, def);
            this.setList(objList);
            this.saveMap();
        }
    }

    public void moveObjectDown(RowKey rk) throws RemoteException {
        DriveMap def = (DriveMap) this.getObject(rk);
        LinkedList objList = (LinkedList) this.getList();
        int index = objList.indexOf(def);
        // The bottom row stays in place; getRowCount matches the size of the row list.
        if (index < this.getRowCount() - 1) {
            objList.remove(index);
            objList.add(index + 1, def);
            this.setList(objList);
            this.saveMap();
        }
    }

    public Entity getEntity() {
        return mEntity;
    }
}
