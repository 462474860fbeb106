/*
 * Appends one FileWatcher to a per-key list in the shape Map.compute expects: given the current
 * list, or null when the key is absent, it returns that list or a new one with the watcher added.
 * The key is ignored, and the same watcher can be added twice.
 */
package com.jalnotor.tta.server.watch;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

public class RegisteredListenerEntry implements BiFunction<String, CopyOnWriteArrayList<FileWatcher>, CopyOnWriteArrayList<FileWatcher>> {

    private final FileWatcher fileWatcher;

    public RegisteredListenerEntry(final FileWatcher fileWatcher) {
        super();

        this.fileWatcher = fileWatcher;
    }


    @Override
    public CopyOnWriteArrayList<FileWatcher> apply(final String key, final CopyOnWriteArrayList<FileWatcher> list) {
        CopyOnWriteArrayList<FileWatcher> listToUse = list;

        if (listToUse == null)
            listToUse = new CopyOnWriteArrayList<>();

        listToUse.add(this.fileWatcher);

        return listToUse;
    }

}
