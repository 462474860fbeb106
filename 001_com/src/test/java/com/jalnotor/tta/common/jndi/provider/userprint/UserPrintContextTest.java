package com.jalnotor.tta.common.jndi.provider.userprint;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalnotor.jndi.toolkit.utils.AttributeBinding;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.BasicAttributes;
import javax.naming.event.EventDirContext;
import org.junit.Test;

/** A user's print jobs, listed from the views. */
public class UserPrintContextTest {

    /** A print context whose views answer every call with the given failure. */
    private static UserPrintContext context(NamingException failure) throws Exception {
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        UserPrintContext ctx = (UserPrintContext) unsafe.getType().getMethod("allocateInstance", Class.class)
                .invoke(unsafe.get(null), UserPrintContext.class);
        Field views = UserPrintContext.class.getDeclaredField("viewsCtx");
        views.setAccessible(true);
        views.set(ctx, Proxy.newProxyInstance(UserPrintContextTest.class.getClassLoader(),
                new Class<?>[] {EventDirContext.class}, (proxy, method, args) -> {
                    throw failure;
                }));
        return ctx;
    }

    /** A user without jobs lists none; a views search that fails is reported, not shown as no jobs. */
    @Test
    public void failedViewsSearchIsReported() throws Exception {
        assertFalse(context(new NameNotFoundException()).f_listBindings(null).hasMore());
        try {
            context(new ServiceUnavailableException("views down")).f_listBindings(null);
            fail("the failed search is reported");
        } catch (ServiceUnavailableException expected) {
        }
    }

    /** A reload whose views search fails keeps the jobs it knew. */
    @Test
    public void failedReloadKeepsTheKnownJobs() throws Exception {
        UserPrintContext ctx = context(new ServiceUnavailableException("views down"));
        UserPrintContext.RelayEventDispatcher relay = ctx.new NsChangeEventRelay();
        relay.state.put("job7", new AttributeBinding("job7", null, new BasicAttributes()));
        try {
            relay.load(true);
            fail("the failed search is reported");
        } catch (ServiceUnavailableException expected) {
        }
        assertTrue(relay.state.containsKey("job7"));
    }
}
