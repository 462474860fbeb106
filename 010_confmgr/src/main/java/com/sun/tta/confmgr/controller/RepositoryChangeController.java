package com.sun.tta.confmgr.controller;

import com.sun.tta.confmgr.faces.Context;
import com.sun.tta.confmgr.model.InterId;

import java.util.LinkedList;

/* This is a simple controller that uses an Observer pattern to notify
   listeners of changes to the repository. Currently the only types
   of changed events are:
       * a node deleted event
       * a node created event
       * a node renamed event
   RepositoryChangeListeners are added to this controller in two groups,
   (models and views), in the order that the listeners should be notified 
   of any events. Models are notified first, views last.
*/
public class RepositoryChangeController {
    /**
     * Both lists are ordered: listeners are called in the order they were added, and all models
     * are notified before any view.
     */
    private LinkedList<RepositoryChangeListener> mListeningModels  = null;
    private LinkedList<RepositoryChangeListener> mListeningViews  = null;
    
    /**
     * Private because instances are obtained through getController, one per session.
     */
    private RepositoryChangeController() {
        mListeningModels  = new LinkedList<RepositoryChangeListener>();
        mListeningViews  = new LinkedList<RepositoryChangeListener>();
    }
    
    /**
     * Creates the controller on first use and keeps it in the HTTP session, so the listeners live
     * as long as that session.
     */
    public static RepositoryChangeController getController() {
        RepositoryChangeController controller 
            = (RepositoryChangeController)Context.getSessionAttribute(RepositoryChangeController.class.getName());

        if (controller == null) {
            controller = new RepositoryChangeController();

            Context.setSessionAttribute(RepositoryChangeController.class.getName(), controller);
        }
        
        return controller;
    }

    public void addListeningModel(RepositoryChangeListener listener) {
        mListeningModels.add(listener);
    }
    
    public void removeListeningModel(RepositoryChangeListener listener) {
        // Removes only the first matching entry if the same listener was added twice.
        mListeningModels.remove(listener);
    }
    
    public void addListeningView(RepositoryChangeListener listener) {
        mListeningViews.add(listener);
    }
    
    public void removeListeningView(RepositoryChangeListener listener) {
        mListeningViews.remove(listener);
    } 
    
    /**
     * Removing a listener from inside a callback would make the for-each loop throw
     * ConcurrentModificationException.
     */
    public void nodeAdded(InterId createdId) {
        for (RepositoryChangeListener listener : mListeningModels) {
            listener.nodeAdded(createdId);
        }

        for (RepositoryChangeListener listener : mListeningViews) {
            listener.nodeAdded(createdId);
        }        
    }
    
    public void nodeDeleted(InterId deletedId) {
        for (RepositoryChangeListener listener : mListeningModels) {
            listener.nodeDeleted(deletedId);
        }
        
        for (RepositoryChangeListener listener : mListeningViews) {
            listener.nodeDeleted(deletedId);
        } 
    }
    
    public void nodeRenamed(InterId oldId, InterId renamedId) {
        for (RepositoryChangeListener listener : mListeningModels) {
            listener.nodeRenamed(oldId, renamedId);
        }
        
        for (RepositoryChangeListener listener : mListeningViews) {
            listener.nodeRenamed(oldId, renamedId);
        } 
    }
}
