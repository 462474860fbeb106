package com.jalnotor.tta.server.controls;

import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;

import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class CommandConstraintsManager {

    public static final String COLOCATED = "colocated"; //$NON-NLS-1$

    /**
     * Rebuilt from the current policy on every check, so configuration changes take effect without
     * a restart.
     */
    private static CommandConstraints[] parseConfig() throws NamingException {
        CommandConstraints[] constraints = null;

        IBasicServerPolicy bsp = null;

        // Policy is read locally inside the server process and through the context provider
        // otherwise.
        if (CCContextProvider.isJServer()) {
            bsp = BasicServerPolicy.getBasicServerPolicy();
        } else {
            bsp = CCContextProvider.getBasicServerPolicy();
        }

        String[] commands = bsp.getCommandConstraints();

        // loop through and instantiate
        int sz = commands == null ? 0 : commands.length;

        // add an array element to configure the default
        constraints = new CommandConstraints[sz + 1];
        // Slot 0 always holds the default, which allows every operation.
        constraints[0] = new DefaultCommandConstraints();

        for (int j = 0; j < sz; j++) {
            constraints[j + 1] = mapConstraint(commands[j]);
        }

        return constraints;
    }

    /** Command to allow arrayjoin or not. Will use the command constraints (if any) from the
     * configuration to decide upon this command's viability.
     * @throws NamingException
     */
    public static void checkArrayJoin() throws NamingException {
        // Every constraint is called in turn; the first one that throws aborts the operation.
        CommandConstraints[] cmds = parseConfig();

        // loop through and call arrayjoin
        for (CommandConstraints cmd : cmds) {
            cmd.arrayJoin();
        }
    }

    /** Command to allow gatewayAdd or not. Will use the command constraints (if any) from the
     * configuration to decide upon this command's viability.
     * @throws NamingException
     */
    public static void checkGatewayAdd() throws NamingException {
        CommandConstraints[] cmds = parseConfig();

        // loop through and call gatewayAdd
        for (CommandConstraints cmd : cmds) {
            cmd.gatewayAdd();
        }
    }

    /** Command to allow gatewayRemove or not. Will use the command constraints (if any) from the
     * configuration to decide upon this command's viability.
     * @throws NamingException
     */
    public static void checkGatewayRemove() throws NamingException {
        CommandConstraints[] cmds = parseConfig();

        // loop through and call gatewayRemove
        for (CommandConstraints cmd : cmds) {
            cmd.gatewayRemove();
        }
    }

    /**
     * An unknown constraint name throws, so parseConfig and every check fail rather than skip it.
     */
    private static CommandConstraints mapConstraint(String command) throws OperationNotSupportedException {
        CommandConstraints cc = null;

        switch (command) {
        case COLOCATED:
            cc = new ColocatedCommandConstraints();
            break;
        default:
            // error case
            throw new OperationNotSupportedException("Invalid command constraint"); //$NON-NLS-1$
        }

        return cc;
    }

}
