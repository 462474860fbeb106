/*
 * Keeps one session's navigation history of objects, capped at the 50 most recent, alongside a
 * parallel list of per-object state maps (open tab, modifier and string values). Index i of the
 * state list belongs to index i of the object list. addObject moves a revisited object to the end
 * together with its old state. The repository-change callbacks drop deleted objects and replace
 * renamed ones in place. The current object and its state are the last entries of the two lists.
 */
package com.sun.tta.confmgr.model;

import com.sun.tta.confmgr.controller.RepositoryChangeController;
import com.sun.tta.confmgr.controller.RepositoryChangeListener;
import com.sun.tta.confmgr.faces.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Stores an object history for user navigation between objects and back again.
 * Also stores state of any open tabs.
 */
public class ObjectHistory implements RepositoryChangeListener {

    public final static String STATE_TAB = "TAB";

    public final static String STATE_WEBTOP_MODIFIER = "WEBTOP_MODIFIER";
    public final static String STATE_WEBTOP_STRING = "WEBTOP_STRING";

    public final static String STATE_EMULATOR_MODIFIER = "EMULATOR_MODIFIER";
    public final static String STATE_EMULATOR_STRING = "EMULATOR_STRING";

    public final static String STATE_PASSWORD_MODIFIER = "PASSWORD_MODIFIER";
    public final static String STATE_PASSWORD_STRING = "PASSWORD_STRING";

    private static final int MAX_OBJECTS = 50;
    private LinkedList<InterId> mObjectHistory;
    private LinkedList<HashMap<String, String>> mStateHistory;

    /**
     * Private so instances come only from getHistory. Each new instance registers itself with the
     * repository change controller to receive node events.
     */
    private ObjectHistory() {

        mObjectHistory = new LinkedList<InterId>();
        mStateHistory = new LinkedList<HashMap<String, String>>();

        RepositoryChangeController.getController().addListeningModel(this);
    }

    public static ObjectHistory getHistory() {

        // The history is created lazily and cached as a session attribute keyed by the class name,
        // so one instance serves the whole session.
        ObjectHistory history = (ObjectHistory) Context.getSessionAttribute(ObjectHistory.class.getName());

        if (history == null) {
            history = new ObjectHistory();
            Context.setSessionAttribute(ObjectHistory.class.getName(), history);
        }

        return history;
    }

    public void addObject(InterId object) {

        // Remove instance of this object if it's in the history
        int index = 0;
        // A new object starts with an empty state map, while a revisited one keeps the map it had.
        // Example: for history [A, B, C], adding B gives [A, C, B] with B's earlier tab state.
        HashMap<String, String> objectHistory = new HashMap<String, String>();

        while (index < mObjectHistory.size()) {

            if (object.equalsPathAndType(mObjectHistory.get(index))) {

                mObjectHistory.remove(index);
                objectHistory = mStateHistory.remove(index);

            } else {
                index++;
            }
        }

        mObjectHistory.add(object);

        // Both lists are trimmed by one when they exceed 50, so adding a 51st distinct object
        // drops the oldest object and its state together.
        if (mObjectHistory.size() > MAX_OBJECTS) {
            // Delete the first object in the history (i.e. the oldest)
            mObjectHistory.removeFirst();
        }

        mStateHistory.add(objectHistory);

        if (mStateHistory.size() > MAX_OBJECTS) {
            // Delete the first object in the history (i.e. the oldest)
            mStateHistory.removeFirst();
        }
    }

    /** Get the current object.
     */
    public InterId getObject() {
        // LinkedList.getLast throws NoSuchElementException when the history is empty, so callers
        // should check isEmpty first.
        return mObjectHistory.getLast();
    }

    /** Get a specific object in the history.
     */
    public InterId getObjectAt(int index) {
        return mObjectHistory.get(index);
    }

    /** Get an iterator to traverse the history, starting with the oldest object.
     */
    public Iterator<InterId> getObjectIterator() {
        return mObjectHistory.iterator();
    }

    public boolean isEmpty() {
        return mObjectHistory.isEmpty();
    }

    public int size() {
        return mObjectHistory.size();
    }

    public void setObjectState(String property, String value) {
        // Writes into the last object's state map, so the history must hold at least one object.
        mStateHistory.getLast().put(property, value);
    }

    public String getObjectState(String property) {

        // Missing or null-valued properties are returned as an empty string, never null.
        String value = mStateHistory.getLast().get(property);

        if (value == null) {
            value = "";
        }

        return value;
    }

    //
    // RepositoryChangeListener methods.
    //
    public void nodeAdded(InterId id) {
    }

    public void nodeDeleted(InterId objectId) {

        // Only the first matching entry is removed, together with its state map, so the two lists
        // stay aligned.
        for (int index = 0; index < mObjectHistory.size(); index++) {

            if (objectId.equalsPathAndType(mObjectHistory.get(index))) {

                mObjectHistory.remove(index);
                mStateHistory.remove(index);

                return;
            }
        }
    }

    public void nodeRenamed(InterId oldId, InterId newId) {

        for (int index = 0; index < mObjectHistory.size(); index++) {

            if (oldId.equalsPathAndType(mObjectHistory.get(index))) {

                // The new id takes the old one's position, and the state map at that index is left
                // untouched, so open tabs survive a rename.
                mObjectHistory.remove(index);
                mObjectHistory.add(index, newId);

                return;
            }
        }
    }
}
