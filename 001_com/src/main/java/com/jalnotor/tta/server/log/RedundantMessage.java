package com.jalnotor.tta.server.log;

import com.jalnotor.cid.log.StringMessage;

/**
 *
 * RedundantMessage has no purpose but to be different
 *
 */
public class RedundantMessage extends StringMessage {

    /**
     * With a private constructor and no factory, this class cannot be instantiated from outside.
     */
    private RedundantMessage(String message) {
        super(message);
    }

}
// end of RedundantMessage.java
