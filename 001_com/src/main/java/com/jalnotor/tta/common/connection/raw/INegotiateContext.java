package com.jalnotor.tta.common.connection.raw;

import com.jalnotor.tta.common.asad.AsadFeatureList;
import com.jalnotor.tta.common.connection.IConnectionInformation;

/**
 * Defines a contract for received and negotiated data
 * as determined by the connection negotiate sub-system.
 */
public interface INegotiateContext {


    /**
     * Java System property key for the connection negotiate setting.
     */
    final static String ENV_PROP = "lorranix.connection.negotiate";


    /**
     * Determines whether connections created in this negotiated context should be encrypted.
     *
     * @return true if the connection is to be encrypted, false otherwise.
     */
    public boolean isEncrypted();


    /**
     * Returns the connection configuration information.
     *
     * @return an <code>IConnectionInformation</code> object.
     */
    public IConnectionInformation getConnectionInfo();


    /**
     * Returns the <code>AsadFeatureList</code> received in the request packet.
     *
     * @return  an <code>AsadFeatureList</code> received in the request packet.
     */
    public AsadFeatureList getRequestFeaturelist();


    /**
     * Returns the <code>AsadFeatureList</code> to be sent in the response packet.
     *
     * @return  an <code>AsadFeatureList</code> to be sent in the response packet.
     */
    public AsadFeatureList getResponseFeaturelist();

}
