package com.jalnotor.tta.common.connection.raw;

/**
 * Defines a contract for RawServerAutoReconnect reconnection policies.
 */
public interface IReconnectionPolicy {

    /**
     * The default initial reconnection delay.
     */
    int DEFAULT_INITIAL_DELAY = 2000;



    /**
     * The default negotiate timeout.
     */
    int DEFAULT_NEGOTIATE_TIMEOUT = 300000;



    /**
     * Reset anything which had been used to determine connection retry timings.
     */
    void initializeDelay();



    /**
     * Returns the next re-connection delay (in milliseconds).
     *
     * @return re-connection delay in milliseconds.
     */
    int getNextDelay();



    /**
     * Returns the negotiate timeout.
     *
     * @return  the negotiate timeout.
     */
    int getNegotiateTimeout();



    /**
     * Returns true if the reconnection policy allows the reconnection logic
     * to attempt immediate reconnection on IOException
     *
     * @return true if the reconnection policy allows the reconnection logic
     *          to attempt immediate reconnection on IOException, false otherwise
     */
    boolean getImmediateAttempt();
}
