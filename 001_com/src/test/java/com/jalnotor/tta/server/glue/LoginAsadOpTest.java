package com.jalnotor.tta.server.glue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalnotor.cid.event.SimpleAdaptable;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogEventManager;
import com.jalnotor.cid.log.LogListener;
import com.jalnotor.jndi.beans.NamedBean;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.BootstrapValues;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The login operation reports the parts of its configuration that do not load. */
public class LoginAsadOpTest {

    static class Errors extends SimpleAdaptable implements LogListener {
        final BlockingQueue<LogEvent> logged = new LinkedBlockingQueue<LogEvent>();
        public void log(LogEvent event) {
            logged.add(event);
        }
        public void flushLogs() {
        }
    }

    /** A configured login handler that is not one is logged as not loaded, naming the bean. */
    @Test
    public void aLoginHandlerThatDoesNotLoadIsReported() throws Exception {
        // the error message names the process, which the bootstrap values give
        BasicServerPolicy.initialise(BootstrapValues.instance(new String[0]), null, null, null);
        Errors errors = new Errors();
        LogEventManager.addLogListener("server/login/error", errors);
        String name = ".../_beans/NotAHandler";
        new LoginAsadOp().setLoginHandler(new NamedBean("not a handler", name));
        LogEvent event = errors.logged.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing was logged", event);
        assertTrue(event.getMessage().toString(), event.getMessage().toString().contains(name));
    }
}
