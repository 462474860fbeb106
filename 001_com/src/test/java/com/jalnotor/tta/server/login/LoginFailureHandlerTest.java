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

    /** The number of disables four failed sign-ins of the person ask of a directory that holds the switch as given. */
    static int disables(String person, Object enabled, boolean refuse) {
        AtomicInteger disables = new AtomicInteger();
        DirContext ctx = (DirContext) Proxy.newProxyInstance(LoginFailureHandlerTest.class.getClassLoader(),
                new Class[] {DirContext.class}, (p, m, a) -> {
                    if (m.getName().equals("getAttributes")) {
                        return new BasicAttributes("scottaaccountenabled", enabled);
                    }
                    if (m.getName().equals("modifyAttributes")) {
                        disables.incrementAndGet();
                        if (refuse) {
                            throw new NamingException("refused");
                        }
                    }
                    return null;
                });
        LoginResult result = new LoginResult();
        result.add(new Candidate(".../_ens/o=Example/cn=" + person, ".../_ens/o=Example/cn=" + person));
        LoginFailureHandler handler = new LoginFailureHandler();
        for (int i = 0; i < 4; i++) {
            handler.loginFailed(ctx, person, "wrong", null, null, result, null);
        }
        return disables.get();
    }

    /** A disable the directory refuses is tried again at the next failure: the count is kept. */
    @Test
    public void refusedDisableIsTriedAgain() {
        assertEquals(2, disables("Refused", Long.valueOf(1), true));
    }

    /** The switch as the admin shell writes it (the text "1") counts as enabled: the third failure disables. */
    @Test
    public void switchWrittenAsTextIsRead() {
        assertEquals(1, disables("Text", "1", false));
    }
}
