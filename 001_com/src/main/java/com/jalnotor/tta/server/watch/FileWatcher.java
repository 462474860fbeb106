package com.jalnotor.tta.server.watch;

/**
 * All classes which support a file watcher should implement this interface.
 */
public interface FileWatcher {

    /**
     * The filename for the monitored file and not the short name.
     * @return String
     */
    String getFilename();

    /**
     * Called when the file has changed.
     */
    void fileChanged();

}
