package com.sun.tta.confmgr.controller;

import com.sun.tta.confmgr.model.InterId;

/* Classes implementing this interface are interested in changes
 * to the repository, i.e. when a node is created, deleted, or
 * renamed.
 */
public interface RepositoryChangeListener {
    /**
     * Called for models first and then views; a view can rely on the models already being updated.
     */
    public void nodeAdded(InterId createdId);
    public void nodeDeleted(InterId deletedId);
    public void nodeRenamed(InterId oldId, InterId renamedId);
}
