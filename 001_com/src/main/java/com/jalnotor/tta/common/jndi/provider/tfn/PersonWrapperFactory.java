/*
 * Creates initial contexts by delegating to a real factory named in the environment, after
 * possibly swapping the caller's identity for a federated one. It finds the user's person entry,
 * then that entry's auth set, then the set's service wrapper. It copies the wrapper's user and
 * federation entries into a cloned environment. For the "persistent" set, when the wrapper's user
 * differs from the caller, it also wraps the caller's auth agent so that some access types are
 * refused.
 */
package com.jalnotor.tta.common.jndi.provider.tfn;

import com.jalnotor.jndi.auth.IAuthAgent;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.spi.InitialContextFactory;

public class PersonWrapperFactory implements InitialContextFactory {

    public final static String personObjPrefix = "/_person/";
    public final static String personObjPostfix = "1";
    public final static String federatedSP = "_service";

    public final static String realFactoryName = "lorranix.naming.wrapper.factory.initial";
    public final static String factoryName = "java.naming.factory.initial";
    public final static String doFedUserNamePropertyName = "com.jalnotor.tta.server.login.auth.fedusername";

    public final static String typeOfUserToNotLetWrite = "persistent";

    /**
     * Creates a new <code>PersonWrapperFactory</code> object
     */
    public PersonWrapperFactory() {
    }

    public Context getInitialContext(Hashtable env) throws NamingException {

        try {

            Name nm = (Name) env.get("java.naming.user.name");

            DirContext usrcx = (DirContext) env.get("java.naming.user.context");

            // Changes go into this shallow copy, so the caller's table stays as it was.
            Hashtable tenv = (Hashtable) env.clone();

            InitialContextFactory icf = null;
            try {
                // Any failure to load or instantiate the class, including an absent property,
                // becomes a NamingException.
                icf = (InitialContextFactory) Class.forName(
                        (String) tenv.get(realFactoryName)).newInstance();
            } catch (Exception x) {
                throw new NamingException(x.toString());
            }

            // Without a user context, the cloned environment is passed on unchanged.
            if (usrcx != null) {

                String auth_set_nm = (String) env.get("com.jalnotor.tta.server.login.auth.set");

                Context person = null;
                try {
                    // The person entry sits under the user name plus "/_person/". If it cannot be
                    // found, the real factory gets the unchanged copy instead of the call failing.
                    person = (Context) usrcx.lookup(nm + personObjPrefix);
                } catch (NamingException tx) {
                    return icf.getInitialContext(tenv);
                }

                Context auth_set_obj = (Context) person.lookup(auth_set_nm + personObjPostfix);

                // if there is a wrapper present
                boolean doFederation = true;
                Context wrapper = (Context) auth_set_obj.lookup(federatedSP);

                // but perhaps we're not meant to do federation ?
                String doFed = (String) env.get(doFedUserNamePropertyName);
                // Only the exact string "false" turns federation off, so "FALSE" or "no" leave it
                // on.
                if (doFed != null) {
                    if (doFed.equals(Boolean.FALSE.toString())) {
                        doFederation = false;
                    }
                }

                Hashtable wenv = wrapper.getEnvironment();

                // Unless federation is turned off, copies the wrapper's user name, context and
                // federation entries over the caller's.
                if (doFederation) {
                    mungeEnvironment(tenv, wenv);
                }

                if (auth_set_nm.equals(typeOfUserToNotLetWrite)) {
                    if (!nm.equals(wenv.get("java.naming.user.name"))) {

                        // The agent is read from the copy, which mungeEnvironment does not touch,
                        // so it is the caller's own agent that gets wrapped.
                        IAuthAgent auth_agent = (IAuthAgent) tenv.get("java.naming.auth.agent");

                        // wrap the user's auth agent ...
                        if (auth_agent != null)
                            tenv.put("java.naming.auth.agent", new PersonWrapperAuthAgent(auth_agent));
                    }

                }
            }

            return icf.getInitialContext(tenv);

        } catch (NamingException nx) {
            throw nx;
        }
    }

    /**
     * Copies four identity entries. Hashtable.put throws NullPointerException on a null value, so
     * each entry must be present in the wrapper's environment.
     */
    protected void mungeEnvironment(Hashtable to, Hashtable from) {
        to.put("java.naming.user.name", from.get("java.naming.user.name"));
        to.put("java.naming.user.context", from.get("java.naming.user.context"));
        to.put("java.naming.user.fedname", from.get("java.naming.user.fedname"));
        to.put("java.naming.user.fedcontext", from.get("java.naming.user.fedcontext"));
    }
}
