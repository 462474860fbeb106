package com.jalnotor.tta.server.replication;

import com.jalnotor.tta.common.connection.josi.JosiObject;

import java.util.Vector;

/**
* Class used to wrap up lists of delta updates for
* transmission over JOSI.
*/
class JosiDeltaMessageList extends DeltaMessageList implements JosiObject {

    /**
     * Fixed so serialised lists stay compatible across builds.
     */
    private static final long serialVersionUID = 6966223858074713608L;

    JosiDeltaMessageList(Vector list) {
        // The second argument is -1 because JOSI transfers do not use it.
        super(list, -1);    // Don't matter for JOSI transfers
    }

}
