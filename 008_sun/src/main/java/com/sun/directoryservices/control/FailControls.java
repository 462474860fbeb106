package com.sun.directoryservices.control;

import java.util.Collection;
import java.util.Iterator;

/**
 * Utility class implementing failure evaluation/collection mechanics.
 *
 */
public class FailControls<T> {

    public static final String FAIL_MODE = "service.FAIL_MODE";

    /**
     * This enum defines constants for how errors to return
     */
    public static enum Fail {
        /**
         * Return the first failure, only if all other results
         * are also failures -- otherwise, there is no failure
         */
        SAFE,

        /**
         * Return the first failure encountered in the list
         * at the time of processing
         */
        FAST,

        /**
         * Return the last failure encountered in the list, after
         * processing all fails.
         */
        LAST,

        /**
         * Return any failures encountered
         */
        ALL,

        /**
         * Ignore any failures returned
         */
        NEVER;
    }

    ;

    private Collection<T> fails;
    private Collection<T> successes;
    private Fail failMode;

    public FailControls(Fail mode, Collection<T> fails, Collection<T> successes) {
        this.failMode = mode;
        this.fails = fails;
        this.successes = successes;
    }

    /**
     * @return True if the collected results count as a failure under
     *         the current fail mode; false otherwise
     */
    public boolean isFailure() {
        // SAFE fails only when nothing succeeded. FAST, LAST and ALL also fail on any failure, and
        // when both collections are empty.
        switch (failMode) {
            case SAFE:
                return successes.isEmpty();
            case NEVER:
                return false;
            default:
                return ((fails.size() > 0)
                        || successes.isEmpty());
        }
    }

    /**
     * @return The failure object selected by the current fail mode, if any.
     */
    public T getFail() {

        // With no failures collected this is null, even when isFailure is true because there are
        // no successes.
        if (fails.isEmpty()) {
            return null;
        }

        switch (failMode) {

            case SAFE:
                // check a success exists before checking for a failure
                return successes.size() > 0 ? null : fails.iterator().next();

            case FAST:
                return fails.iterator().next();

            // "Last" follows the collection's iteration order, so an unordered collection gives no
            // fixed choice.
            case LAST:
                T fail = null;
                for (Iterator<T> it = fails.iterator(); it.hasNext();) {
                    fail = it.next();
                }
                return fail;

            // ALL and NEVER select no single failure.
            default:
                return null;
        }
    }

    public Fail getFailMode() {
        return failMode;
    }

    public void setFailMode(Fail mode) {
        this.failMode = mode;
    }
}
