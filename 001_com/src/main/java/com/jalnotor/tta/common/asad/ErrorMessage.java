package com.jalnotor.tta.common.asad;

/**
 * An asad message carrying only an error code
 */
public class ErrorMessage extends AsadMessage {

    public static final int errCannotConnectToServer = 100;

    
    /**
     * Transaction id 0 marks the message as tied to no request.
     */
    public ErrorMessage(int status) {
        transactionid(0);
        errorcode(status);
    }

}
