package com.jalnotor.tta.server.login;

import com.jalnotor.tta.common.connection.IConnectionInformation;

import javax.naming.directory.DirContext;

/**
 * A simple filter that works on a connection.
 *
 */
public interface IConnectionFilter {
    /**
     * Filters connection information.
     *
     * @param info
     *            Info used to filter with.
     */
    void execute(Info info);

    /**
     * Some information structure.
     *
     */
    public static class Info {
        /** The error code, if any. */
        String errorCode;

        /** The connection information. */
        IConnectionInformation connectionInformation;

        /** The fully-qualified context name. */
        String ensEquivName;

        /** The server context. */
        DirContext serverCtx;

        /**
         * Creates some info.
         *
         * @param newConnectionInfo
         *            The connection information.
         * @param newEnsEquivName
         *            The Fully-qualified user name.
         * @param newServerCtx
         *            The server context.
         */
        public Info(IConnectionInformation newConnectionInfo, String newEnsEquivName, DirContext newServerCtx) {

            // remember parameters
            connectionInformation = newConnectionInfo;
            // Any argument may be null; nothing is checked here.
            ensEquivName = newEnsEquivName;
            // A filter reports its result through setErrorCode, and the caller reads it back from
            // this same object.
            serverCtx = newServerCtx;
        }

        /**
         * Returns the error code.
         *
         * @return Returns the error code.
         */
        public String getErrorCode() {
            // Null means no filter has flagged the connection; DowngradeConnectionFilter sets
            // "Client.ReduceCpu".
            return errorCode;
        }

        /**
         * Sets the error code.
         *
         * @param newErrorCode
         *            The error code.
         */
        public void setErrorCode(String newErrorCode) {
            // Plain field with no synchronization, so an Info object is meant to be used by one
            // filter chain at a time.
            errorCode = newErrorCode;
        }

        /**
         * Returns the connection information.
         *
         * @return Returns the connection information.
         */
        public IConnectionInformation getConnectionInformation() {
            // Filters call determineActualConnectionType on this, so it must not be null when
            // execute runs.
            return connectionInformation;
        }

        /**
         * Sets the connection information.
         *
         * @param newConnectionInformation
         *            The connection information.
         */
        public void setConnectionInformation(IConnectionInformation newConnectionInformation) {
            // The replacement is seen by every later filter that runs on this Info.
            connectionInformation = newConnectionInformation;
        }

        /**
         * Returns the fully-qualified user name.
         *
         * @return Returns the fully-qualified user name.
         */
        public String getEnsEquivName() {
            // Holds the name given at construction unless a filter replaces it.
            return ensEquivName;
        }

        /**
         * Sets the fully-qualified user name.
         *
         * @param newEnsEquivName
         *            The fully-qualified user name.
         */
        public void setEnsEquivName(String newEnsEquivName) {
            // Later filters see the replaced name.
            ensEquivName = newEnsEquivName;
        }

        /**
         * Returns the server context.
         *
         * @return Returns the server context.
         */
        public DirContext getServerCtx() {
            // Stored as given.
            return serverCtx;
        }

        /**
         * Sets the server context.
         *
         * @param newServerCtx
         *            The server context.
         */
        public void setServerCtx(DirContext newServerCtx) {
            // Later filters use this context.
            serverCtx = newServerCtx;
        }
    }
}
