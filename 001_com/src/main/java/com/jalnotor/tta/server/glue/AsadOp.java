package com.jalnotor.tta.server.glue;

import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.jndi.provider.tfn.TFNBeanMachine;
import com.jalnotor.tta.server.common.JServerComponentBean;

/**
* Common superclass for ASAD operation beans.
*/

public class AsadOp extends JServerComponentBean {
    private static final long serialVersionUID = 3637575290867928586L;

    /**
     * The name argument is unused and nothing is initialised here.
     */
    public AsadOp(String name) {
    }

    /**
     * Returns an array of concretized NamedBeans paired with names.
     *
     * @param o un-concretized objects
     * @param n bean names
     */

    public NamedBean[] getNamedBeans(Object[] o, String[] n) {
        // Output length follows the names array; a name beyond the end of the objects array is
        // paired with a null object, and extra objects are ignored.
        NamedBean[] nb = new NamedBean[n.length];
        for (int i = 0; i < nb.length; i++) {
            nb[i] = i >= o.length
                ? TFNBeanMachine.newInstance(null, n[i])
                : TFNBeanMachine.newInstance(o[i], n[i]);
        }
        return nb;
    }

    /**
     * Logs exceptions produced while attempting to instantiate
     * and cache nested beans.
     */

    public static void log(Exception e) {
        GlueLogPolicy.POLICY.exception(e);
    }
}
