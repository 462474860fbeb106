/*
 * Maps three print-admin command names to procedures that look up the PrintAdmService in the
 * server's service register, call the matching operation, and wrap its string result in a
 * PrintResultImpl. Any other name returns the control itself, whose execute answers with a fixed
 * "bean" attribute. Each matched name gets a new anonymous Procedure, so no state is shared
 * between calls.
 */
package com.jalnotor.tta.server.controls;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.tta.common.jndi.provider.exec.ObjectServerControl;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;
import com.jalnotor.tta.server.printing.PrintAdmService;
import com.jalnotor.tta.server.services.ServiceException;
import com.jalnotor.tta.server.services.ServiceRegister;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class PrintControl implements ObjectServerControl, Serializable {

    /**
     * A null name throws NullPointerException on the first comparison.
     */
    public Procedure getProcedure(String name, Attributes environment, Hashtable resultParameters) {
        if (name.equals("printadm_enable")) {
            return new Procedure() {

                @Override
                public Object execute() throws Exception {
                    ServiceRegister sreg = null;
                    IServerPolicy policy = ServerPolicy.getServerPolicy();

                    try {
                        // The catch blocks below rethrow the same exception unchanged, so register
                        // and lookup failures reach the caller of execute as they are.
                        sreg = policy.getServiceRegister();
                    } catch (Exception ex) {
                        // If the service register cannot be obtained, the exception is passed
                        // on to the caller.
                        throw ex;
                    }

                    PrintAdmService svc = null;
                    try {
                        // The service is found by its class name; if the registered object is not
                        // a PrintAdmService, the cast throws ClassCastException.
                        svc = (PrintAdmService) sreg.getService("com.jalnotor.tta.server.printing.PrintAdmService"); //$NON-NLS-1$

                    } catch (ServiceException se) {
                        // A missing print admin service is also reported as an error.
                        throw se;
                    }

                    // Only the result type is set; the session, status and authority fields of the
                    // result stay null.
                    String result = svc.printadm_enable();
                    PrintResultImpl printResult = new PrintResultImpl();
                    printResult.setPrintResultType(result);

                    return printResult;
                }
            };
        } else if (name.equals("printadm_disable")) { //$NON-NLS-1$
            return new Procedure() {
                @Override
                public Object execute() throws Exception {
                    ServiceRegister sreg = null;
                    IServerPolicy policy = ServerPolicy.getServerPolicy();

                    try {
                        sreg = policy.getServiceRegister();
                    } catch (Exception ex) {
                        throw ex;
                    }

                    PrintAdmService svc = null;
                    try {
                        svc = (PrintAdmService) sreg.getService("com.jalnotor.tta.server.printing.PrintAdmService"); //$NON-NLS-1$

                    } catch (ServiceException se) {
                        throw se;
                    }

                    // Same sequence as the enable procedure, calling the disable operation
                    // instead.
                    String result = svc.printadm_disable();
                    PrintResultImpl printResult = new PrintResultImpl();
                    printResult.setPrintResultType(result);

                    return printResult;
                }
            };
        } else if (name.equals("printadm_purge")) { //$NON-NLS-1$
            return new Procedure() {
                @Override
                public Object execute() throws Exception {
                    ServiceRegister sreg = null;
                    IServerPolicy policy = ServerPolicy.getServerPolicy();

                    try {
                        sreg = policy.getServiceRegister();
                    } catch (Exception ex) {
                        throw ex;
                    }

                    PrintAdmService svc = null;
                    try {
                        svc = (PrintAdmService) sreg.getService("com.jalnotor.tta.server.printing.PrintAdmService"); //$NON-NLS-1$

                    } catch (ServiceException se) {
                        throw se;
                    }

                    // Same sequence again, calling the purge operation.
                    String result = svc.printadm_purge();
                    PrintResultImpl printResult = new PrintResultImpl();
                    printResult.setPrintResultType(result);

                    return printResult;
                }
            };
        }

        // A name that matches none of the three commands falls through to the control itself.
        return this;
    }

    public Object execute() throws Exception {
        // Returns a single attribute, "bean" with the value "Print"; no print operation is run.
        return new BasicAttributes("bean", "Print");
    }

}
