/*
 * Static factory for NamedBean. Without a name, the bean is named after its class, so a String
 * gets ".../_beans/java.lang.String".
 */
package com.jalnotor.tta.common.jndi.provider.tfn;

import com.jalnotor.jndi.beans.NamedBean;

public class TFNBeanMachine {

    private TFNBeanMachine() {
    }

    public static NamedBean newInstance(Object obj, String nm) {
        if (nm == null) {
            return new NamedBean(obj, ".../_beans/" + obj.getClass().getName());
        } else {
            return new NamedBean(obj, nm);
        }
    }
}
