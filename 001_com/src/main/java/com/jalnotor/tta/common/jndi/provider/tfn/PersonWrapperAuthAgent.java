/*
 * Auth agent that refuses some access types outright and passes every other check to the agent it
 * wraps.
 */
package com.jalnotor.tta.common.jndi.provider.tfn;

import com.jalnotor.jndi.auth.IAuthAgent;
import com.jalnotor.jndi.auth.IAuthPolicy;
import com.jalnotor.jndi.auth.ILazyNameClassPair;
import com.jalnotor.tta.common.jndi.auth.ExtensibleAgent;

import java.util.Hashtable;

import javax.naming.NamingException;

public class PersonWrapperAuthAgent extends ExtensibleAgent {

    /**
     * @param next the agent to delegate to
     */
    public PersonWrapperAuthAgent(IAuthAgent next) {
        super(next);
    }

    public boolean mayPerform(int accessType, ILazyNameClassPair nsn, ILazyNameClassPair obno,
            IAuthPolicy authPolicy, Hashtable env) throws NamingException {

        // Any bit in the mask 0x1e0 denies. For example, accessType 0x20 masks to 0x20 and returns
        // false, while 0x10 masks to 0 and is delegated.
        if ((accessType & 0x1e0) != 0)
            return false;

        return super.mayPerform(accessType, nsn, obno, authPolicy, env);
    }
}
