package com.jalnotor.tta.soap.services.proxy;

/**
 * Interface for all SOAP messages, from Webtop or any auxiliary SOAP transactions
 *
 */
public interface SoapMessage {

    /**
     * Return the SOAP request.
     *
     * @return request data
     */
    byte[] getData();

    /**
     * Return the full SOAP action value.
     *
     * @return full action
     */
    String getFullAction();

    /**
     * Return the SOAP bean name for interaction with SGD.
     *
     * @return bean action
     */
    String getBeanAction();

    /**
     * Return the ID of the SOAP message.
     *
     * @return message ID
     */
    int getID();

    /**
     * Return the content length of the SOAP data.
     *
     * @return content length
     */
    int getContentLength();

    /**
     * Set the SOAP response data.
     *
     * @param data is the SOAP data
     * @param length is the total size of the SOAP data
     */
    void setResponse(String data, int length);
}
