package com.jalnotor.tta.server.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalnotor.jndi.auth.BasicAuthAgent;
import com.jalnotor.jndi.auth.DelegatingAuthAgent;
import com.jalnotor.tta.common.connection.IConnectionInformation;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.glue.ILoginCtx;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

import org.junit.Test;

/** The login handler gives the connection the signed-in user's agent. */
public class AuthAgentLoginHandlerTest {

    /** A stand-in answering false, or null, to everything but what the answer gives. */
    static <T> T standIn(Class<T> type, java.lang.reflect.InvocationHandler answer) {
        return type.cast(Proxy.newProxyInstance(AuthAgentLoginHandlerTest.class.getClassLoader(), new Class[] {type},
                (p, m, a) -> {
                    Object r = answer.invoke(p, m, a);
                    return r == null && m.getReturnType() == boolean.class ? Boolean.FALSE : r;
                }));
    }

    /** A role lookup the directory fails still leaves the connection as the user, without those roles. */
    @Test
    public void failedRoleLookupStillSignsTheUserIn() throws Exception {
        String ann = ".../_ens/o=Example/cn=Ann";
        DelegatingAuthAgent dag = new DelegatingAuthAgent(new BasicAuthAgent() {});
        Hashtable env = new Hashtable();
        env.put("java.naming.auth.agent", dag);
        DirContext conn = standIn(DirContext.class, (p, m, a) -> {
            if (m.getName().equals("lookup")) {
                throw new NamingException("the directory failed");
            }
            return m.getName().equals("getEnvironment") ? env : null;
        });
        IConnectionInformation info = standIn(IConnectionInformation.class, (p, m, a) -> null);
        ILoginCtx ctx = standIn(ILoginCtx.class, (p, m, a) -> m.getName().equals("getConnectionInformation") ? info : null);
        new AuthAgentLoginHandler().login(conn, ctx, new Candidate(ann, ann),
                standIn(IServerPolicy.class, (p, m, a) -> null));
        assertEquals(Arrays.asList(ann), Arrays.asList(dag.getNames(new Hashtable())));
        assertEquals(0, dag.getRoles(new Hashtable()).length);
    }

    /** An external password given without an auth type: a typed request under the external set is not it. */
    @Test
    public void externalCredentialsOfAnotherTypeAreNotTheUntypedPassword() throws Exception {
        AuthAgentLoginHandler.SimpleUserAgent agent = new AuthAgentLoginHandler.SimpleUserAgent(null,
                ".../_user/ann", null, null, "ann", null, "secret", new String[0], null, null);
        Hashtable env = new Hashtable();
        env.put(AuthAgentLoginHandler.SET_PROP, AuthAgentLoginHandler.EXTERNAL_SET_NAME);
        assertEquals("secret", agent.getCredentials("ann", null, null, env));
        assertNull(agent.getCredentials("ann", "password", null, env));
    }
}
