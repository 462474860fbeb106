package com.jalnotor.tta.server.controls;

import javax.naming.OperationNotSupportedException;

/** Command Constraints used in the jndi Control handlers.
 */
public interface CommandConstraints {

    /** Checks for the arrayjoin operation
     * @throws OperationNotSupportedException
     */
    default void arrayJoin() throws OperationNotSupportedException {
    }

    /** Checks for the gatewayAdd operation
     * @throws OperationNotSupportedException
     */
    default void gatewayAdd() throws OperationNotSupportedException {
    }

    /** Checks for the gatewayRemove operation
     * @throws OperationNotSupportedException
     */
    default void gatewayRemove() throws OperationNotSupportedException {
    }

}
