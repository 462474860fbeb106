package com.jalnotor.tta.server.login;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

import org.junit.Test;

/** Failed sign-ins of an ENS person disable her account once the limit is reached. */
public class LoginFailureHandlerTest {

    /** A disable the directory refuses is tried again at the next failure: the count is kept. */
    @Test
    public void refusedDisableIsTriedAgain() {
        AtomicInteger disables = new AtomicInteger();
        DirContext ctx = (DirContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {DirContext.class},
                (p, m, a) -> {
                    if (m.getName().equals("getAttributes")) {
                        return new BasicAttributes("scottaaccountenabled", Long.valueOf(1));
                    }
                    if (m.getName().equals("modifyAttributes")) {
                        disables.incrementAndGet();
                        throw new NamingException("refused");
                    }
                    return null;
                });
        LoginResult result = new LoginResult();
        result.add(new Candidate(".../_ens/o=Example/cn=Refused", ".../_ens/o=Example/cn=Refused"));
        LoginFailureHandler handler = new LoginFailureHandler();
        for (int i = 0; i < 4; i++) {
            handler.loginFailed(ctx, "Refused", "wrong", null, null, result, null);
        }
        assertEquals(2, disables.get());
    }
}
