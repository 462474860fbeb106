package com.jalnotor.tta.server.server;

import com.jalnotor.tta.common.connection.IConnectionListener;

/**
 * Defines the interface needed for some objects to access the server
 * control class.
 */
public interface IServerControl {

    /**
     * Stops the server in an orderly manner.
     */
    public static final int STOPTYPE_NICE = 0;
    /**
     * Stops the server in an immediate manner.
     */
    public static final int STOPTYPE_IMMEDIATE = 1;
    /**
     * Stops only the server.
     */
    public static final int STOPRANGE_SERVER = 2;
    /**
     * Stops the server and all application objects connected to it.
     */
    public static final int STOPRANGE_ALL = 3;

    /**
     * Stops the server
     * @param pStopType STOPTYPE_NICE for orderly stop and
     * STOPTYPE_IMMEDIATE for immediate stop
     * @param pStopRange whether to stop only the server (STOPRANGE_SERVER)
     * or the server and all application object that connects it (STOPRANGE_ALL)
     * @return true if everything went as planned
     */
    public boolean stop(int pStopType, int pStopRange);

    /**
     * Returns the set of connections registered in the server.
     * @return IConnectionSet
     */
    public IConnectionSet getConnectionSet();

    /**
     * Registers the connection listener for stand-by connection
     * @param pListener the connection listener 
     */
    public void register(IConnectionListener pListener);
    
    /**
     * Unregisters any connection listener that are listening
     * for client.
     */
    public void deregister();    

}
