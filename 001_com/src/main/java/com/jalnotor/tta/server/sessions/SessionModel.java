package com.jalnotor.tta.server.sessions;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.naming.NamingException;
import javax.naming.event.EventDirContext;

/**
 * Wrapper session model which delegates between Webtop and emulator session specialized portions
 * of the model.
 * 
 */
public class SessionModel implements ISessionModel {

    private static SessionModel instance;

    private long lastTimeStamp;

    // References the webtop session model.
    private WebtopSessionModel webtopSM;

    // References the emulator session model.
    private EmulatorSessionModel emulatorSM;

    public static SessionModel createInstance(EventDirContext dirContext) throws NamingException {
        // Creation is serialized on the class lock, so at most one model is built.
        synchronized (SessionModel.class) {
            if (instance == null) {
                instance = new SessionModel(dirContext);
            }
        }
        // Once an instance exists, later calls return it and ignore the given context.
        return instance;
    }

    /**
     * Create the session model.
     * 
     * @param dirContext
     *            the TFN event dir context.
     * @throws NamingException
     *             in case of naming service failure.
     */
    private SessionModel(EventDirContext dirContext) throws NamingException {
        emulatorSM = EmulatorSessionModel.createInstance(dirContext);
        webtopSM = WebtopSessionModel.createInstance(emulatorSM);

        // The instance is published before webtopSM.init(), so getInstance() succeeds even while
        // init is still running.
        instance = this;
        
        // Initialise the webtop model
        webtopSM.init();
    }

    /**
     * Returns the TFN session model.
     * 
     * @return the session model.
     * @throws IllegalStateException
     *             if session model is not yet initialized.
     */
    public static ISessionModel getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Wrapper Session model not initialized");
        }
        return instance;
    }

    /**
     * Returns a timestamp which is unique across all calls to this method on
     * this session model.
     * 
     * @return new timestamp value
     */
    public final long getUniqueTimeStamp() {
        synchronized (this) {
            long val = System.currentTimeMillis();
            // When the clock has not advanced, the last value is incremented by one. For example,
            // three calls in the same millisecond 1000 return 1000, 1001 and 1002.
            if (val <= lastTimeStamp) {
                ++lastTimeStamp;
                val = lastTimeStamp;
            } else {
                lastTimeStamp = val;
            }
            return val;
        }
    }

    /** {@inheritDoc} */
    public Enumeration listSessions() {

        return new Enumeration() {
            // Webtop sessions are listed first. The emulator list is fetched once, only after the
            // webtop list is exhausted.
            boolean firstEnum = true;
            Enumeration enm = webtopSM.listSessions();

            public boolean hasMoreElements() {
                if (firstEnum) {
                    if (!enm.hasMoreElements()) {
                        firstEnum = false;
                        enm = emulatorSM.listSessions();
                        return hasMoreElements();
                    } else {
                        return true;
                    }
                } else {
                    return enm.hasMoreElements();
                }
            }

            public Object nextElement() throws NoSuchElementException {
                // Called for its side effect of switching to the emulator list, so nextElement
                // works even without a preceding hasMoreElements call.
                hasMoreElements();
                return enm.nextElement();
            }

        };
        
    }

    /** {@inheritDoc} */
    public SessionObject getSession(String sessionId) {
        // The webtop model wins when both models hold the same id.
        SessionObject so = webtopSM.getSession(sessionId);
        if (so == null) {
            so = emulatorSM.getSession(sessionId);
        }
        return so;
    }

    /** {@inheritDoc} */
    public void addListener(SessionModelListener lsnr) {
        webtopSM.addListener(lsnr);
        emulatorSM.addListener(lsnr);
    }

}
