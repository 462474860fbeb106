/*
 * Forbids array join, gateway add and gateway remove by throwing for each, in place of the
 * interface's no-op defaults; CommandConstraintsManager adds it when the configured constraints
 * include "colocated".
 */
package com.jalnotor.tta.server.controls;

import javax.naming.OperationNotSupportedException;

public class ColocatedCommandConstraints implements CommandConstraints {

    /**
     * This is the message of every exception thrown by the three checks below.
     */
    public static final String ERR_COLOCATED =
        "This operation is not permitted for an SGD server using a local gateway"; //$NON-NLS-1$

    @Override
    public void arrayJoin() throws OperationNotSupportedException {
        throw new OperationNotSupportedException(ERR_COLOCATED);
    }

    @Override
    public void gatewayAdd() throws OperationNotSupportedException {
        throw new OperationNotSupportedException(ERR_COLOCATED);
    }

    @Override
    public void gatewayRemove() throws OperationNotSupportedException {
        throw new OperationNotSupportedException(ERR_COLOCATED);
    }

}
