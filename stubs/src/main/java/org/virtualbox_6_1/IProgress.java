package org.virtualbox_6_1;

/**
 * Stand-in for the VirtualBox Java bindings' IProgress: the progress of a machine operation. The stand-in host
 * changes its machines in memory, so every operation has finished, with its result code, once it is returned.
 */
public class IProgress {

    private final int resultCode;

    IProgress(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Waits up to timeout milliseconds (-1: without limit) for the operation to finish.
     */
    public void waitForCompletion(Integer timeout) {
    }

    /**
     * 0 when the operation succeeded.
     */
    public Integer getResultCode() {
        return resultCode;
    }
}
