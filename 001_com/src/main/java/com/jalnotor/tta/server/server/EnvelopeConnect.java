package com.jalnotor.tta.server.server;

import com.jalnotor.tta.common.connection.IMessage;
import com.jalnotor.tta.common.connection.IMessageConnectContext;
import com.jalnotor.tta.common.connection.MessageConnect;
import com.jalnotor.tta.server.common.PartialPacketException;
import com.jalnotor.tta.server.config.IServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * This class defines the envelope connection for the server.  The envelope
 * connection adds the concept of calling context associated with the message
 * connection.
 */
public class EnvelopeConnect implements IEnvelopeConnect {


    protected static final String CONNECTION_CLOSED_STR = "The connection is closed";
    protected static final int MAX_MESSAGES = 10;
    protected static final int SLEEP_INTERVAL = 1000;   // 1 second

    protected final TransactionHistory history;
    protected ArrayBlockingQueue<IMessage> readyResponse;
    protected boolean outputIsClosed;
    protected IMessage messageBeingWritten;
    protected int numPending;

    protected MessageConnect connect;
    public ConnectContext connectContext;
    protected ResponseToClient responseToClient;

    /**
     * Constructs an instance over the given message connection.
     * 
     * @param pConnect the underlying message connection
     */
    public EnvelopeConnect(MessageConnect pConnect) {
        this();
        connect = pConnect;
        connectContext = new ConnectContext(connect.getContext());
    }

    /**
     * Creates the history and response queues sized from the server policy.
     */
    protected EnvelopeConnect() {
        IServerPolicy policy = ServerPolicy.getServerPolicy();
        history = new TransactionHistory(policy.getMaxTransactionHistory());
        int maxPendingResponses = policy.getMaxPendingResponses();
        readyResponse = new ArrayBlockingQueue<IMessage>(maxPendingResponses);
        responseToClient = new ResponseToClient(maxPendingResponses);
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(getClass().getName());
        buf.append('\n');
        buf.append(connectContext.toString());
        buf.append('\n');
        buf.append("--- history ----------------- ");
        synchronized (history) {
            buf.append(history.toString());
        }
        buf.append("--- readyResponse ----------- ");
        synchronized (queueMonitor) {
            buf.append(readyResponse.toString());
        }
        return buf.toString();
    }

    /**
     * No negotiation for this message connection
     * @param b ignored
     * @throws IOException never
     */
    @Override
    public void negotiate(boolean b) throws IOException {
    }

    /**
     * No negotiation for this message connection
     * @throws IOException never
     */
    public void negotiate() throws IOException {
    }

    /**
     * Reads one message from the connection and wraps it in an envelope.
     * 
     * @return the envelope, or null if nothing has to be delivered to the server
     */
    @Override
    public Envelope read() throws IOException {
        // A full response queue means the client has stopped draining responses; reading more
        // requests would only pile up work, so wait for room first.
        if (readyResponse.remainingCapacity() == 0) {
            waitForResponseReading();
        }
        // Checked after the wait because the wait may end through close() rather than through free
        // room.
        if (outputIsClosed) {
            throw new IOException(CONNECTION_CLOSED_STR);
        }
        IMessage message = null;
        try {
            message = connect.read();
        } catch (PartialPacketException e) {
            // The packet was not complete, so don't return any message
            return null;
        }

        // If this is a response message, the message will be recorded by the
        // thread that wrote the corresponding request message.
        if (!message.isResponseExpected()) {
            // However, if this really was a response, notify the object that
            // was waiting on this response.  Otherwise we have an unknown type
            // of request or response message, so deliver it to the server.
            message = responseToClient.notifyResponseFromSubmit(message);
            if (message == null) {
                return null;
            }
        }
        // Reuses a finished envelope from the history when one is available, so the envelope
        // returned may be a recycled object.
        Envelope env = history.getEnvelope();
        env.setRequest(message);
        return env;
    }

    /**
     * Closes the connection and wakes up any thread waiting for a response.
     */
    @Override
    public void close() {
        // Set before waking waiters so that read() and writeAllResponses() stop using the output
        // as soon as possible.
        outputIsClosed = true;
        // Releases every thread blocked in submit() with an IOException instead of leaving it
        // waiting forever.
        responseToClient.notifyException(new IOException(CONNECTION_CLOSED_STR));
        try {
            connect.close();
        } catch (IOException e) {
        }
    }

    /**
     * @return the envelope connection context
     */
    @Override
    public final IEnvelopeConnectContext getContext() {
        return connectContext;
    }

    /**
     * @return the InetAddress of the peer connection
     */
    @Override
    public InetAddress getRemoteIP() {
        return connect.getRemoteAddress();
    }

    /**
     * @return InetAddress bound for server
     */
    @Override
    public InetAddress getLocalIP() {
        return connect.getLocalAddress();
    }

    /**
     * Write the response to the client.  If another thread is already
     * writing, the response is queued for that thread to write.
     * 
     * @param env
     * @return null
     */
    protected Envelope writeResponse(Envelope env) {
        // Only the thread that gets the token writes; otherwise its response was queued for the
        // current writer.
        if (requestWriterToken(env.getMessage(), env.hasFailed())) {
            writeAllResponses();
        }
        return null;
    }

    /**
     * Block until there is room on the written queue.
     */
    private void waitForResponseReading() throws IOException {
        // Sleeps first, so the caller is always held at least SLEEP_INTERVAL even if room frees up
        // at once.
        do {
            try {
                Thread.sleep(SLEEP_INTERVAL);
            } catch (InterruptedException e) {
                // go again
            }
            long timeNow = System.currentTimeMillis();
            long maxIdle = ServerPolicy.getServerPolicy().getWritingResponseTimeout();
            // Gives up when nothing has been written for longer than the policy timeout, e.g. a
            // last write 30 s ago against a 20 s limit throws.
            if (timeNow - connect.getContext().getSubContext().getTimeLastWrite() > maxIdle) {
                throw new IOException("the client no more reads responses from the server");
            }
        } while ((readyResponse.remainingCapacity() == 0) && !outputIsClosed);
    }

    /**
     * When thread requests the token to write, it will take it unless there
     * is already a writer of responses.  In the latter case, there will be
     * a possibility that it will deadlock if there is no room in the readyResponse
     * queue.  This is because the thread writing responses will be writing on
     * connect OutputStream, and waiting on readyResponse.offer().  The server
     * thread won't be removing elements from readyResponse, so we have to
     * time out on this request.  The timeout is handled by retrying up to
     * MAX_MESSAGES, and sleeping SLEEP_INTERVAL between retries.
     * 
     * @param message
     * @param hasFailed
     * @return true if the caller took the token and must write the responses
     */
    private boolean requestWriterToken(IMessage message, boolean hasFailed) {
        boolean succeeded = false;
        int numTimesWaited = 0;
        while (!succeeded) {
            try {
                boolean takeToken = takeWriterToken(message, hasFailed);
                succeeded = true;
                return takeToken;
            } catch (IOException e1) {
                // Each failed offer waits SLEEP_INTERVAL; with MAX_MESSAGES = 10 the caller gives
                // up after 11 attempts, about 10 s, and the response is dropped.
                numTimesWaited++;
                if (numTimesWaited > MAX_MESSAGES) {
                    return false;
                }
                try {
                    Thread.sleep(SLEEP_INTERVAL);
                } catch (InterruptedException e) {
                    // time to stop writing; don't take he token
                    return false;
                } // sleep
            }
        }
        // Should never reach here
        return false;
    }

    /**
     * Guards messageBeingWritten and readyResponse together so that handing over and returning the
     * token are atomic.
     */
    private final Object queueMonitor = new Object();
    /**
     * @param message
     * @param hasFailed
     */
    private boolean takeWriterToken(IMessage message, boolean hasFailed) throws IOException {
        synchronized (queueMonitor) {
            // offer() is used rather than put() so a full queue fails at once instead of
            // blocking while holding queueMonitor.
            if ((messageBeingWritten != null) && !readyResponse.offer(message))
                throw new IOException();
            // Statistics are updated only once the response has been queued or the token taken.
            connectContext.setTimeLastResponse();
            if (hasFailed)
                connectContext.notifyFailed();
            else
                connectContext.notifySucceeded();
            if (messageBeingWritten != null) {
                return false;
            }
            // A null messageBeingWritten means no writer; storing the message claims the token for
            // this thread.
            messageBeingWritten = message;
            return true;
        }
    }

    /**
     * Writes the current message and every queued one, then releases the token.
     */
    private void writeAllResponses() {
        while (true) {
            // Have the token; let's write it for everyone thread that wants to
            if (!outputIsClosed) {
                try {
                    // Written outside queueMonitor so other threads can queue responses while this
                    // write blocks on the stream.
                    connect.write(messageBeingWritten);
                } catch (IOException e) {
                    outputIsClosed = true;
                }
            }
            synchronized (queueMonitor) {
                // Don't deadlock with the thread(s) trying to offer their
                // messages: always check the queue for more pending messages
                if (!readyResponse.isEmpty()) {
                    try {
                        messageBeingWritten = readyResponse.take();
                    } catch (InterruptedException e) {
                        // just won't happen
                    }
                    continue;
                }
                try {
                    // Flushes once per batch, only after the queue has drained.
                    connect.flush();
                } catch (IOException e) {
                    outputIsClosed = true;
                }
                // Return the token
                messageBeingWritten = null;
                return;
            }
        }
    }

    /**
     * Keeps the recent envelopes so they can be reused for incoming requests.
     */
    protected class TransactionHistory {
        /**
         * Collection of recent envelope, used to manage which envelope will be
         * used next for incoming requests.
         */
        private History history;
        private FindTransactionId findTransactionId;

        /**
         * Create an History for storing the recent history for a specified
         * number of exchanges.
         * 
         * @param size
         *            the number of exchanges to store
         */
        TransactionHistory(int size) {
            // A size of 0 or less turns history off; every request then gets a fresh envelope.
            if (size > 0) {
                history = new History(size);
                findTransactionId = new FindTransactionId();
            } else {
                history = null;
            }
        }

        @Override
        public String toString() {
            if (history == null)
                return "no history used\n";
            return history.toString();
        }

        /**
         * If the history is full, takes the least recently used envelope.  If
         * this envelope is done, it is reused.  Otherwise, creates a new
         * Envelope and uses it instead.
         * 
         * @return an Envelope instance
         */
        public final Envelope getEnvelope() {
            if (history == null) {
                return new Envelope(responseToClient);
            }
            Envelope oldestEnvelope = (Envelope) history.keepOlder();
            // if oldest envelope is still pending or if oldest envelope is null
            // (not full), leaves the old envelope alone and adds a
            // new one.
            if (oldestEnvelope == null || !oldestEnvelope.isDone()) {
                oldestEnvelope = new Envelope(responseToClient);
                history.add(oldestEnvelope);
                return oldestEnvelope;
            }
            return oldestEnvelope;
        }

        private class FindTransactionId implements History.Compare {
            int id;

            @Override
            public final boolean compare(Object obj) {
                Envelope env = (Envelope) obj;
                return env.getTransactionId() == id;
            }
        }
    } // class TransactionHistory

    /**
     * This class manages information known about the connected client.  This
     * object is passed on various application control events.
     */
    public class ConnectContext implements IEnvelopeConnectContext {

        protected int numSucceeded;
        protected int numFailed;
        protected int numCancelled;
        protected long timeLastResponse;
        protected IMessageConnectContext subContext;
        protected String firstFQName;
        protected Hashtable allFQNames;
        protected Integer ownerId;

        /**
         * Constructs context object.
         * 
         * @param pSubContext
         *            IMessageConnectContext
         */
        public ConnectContext(IMessageConnectContext pSubContext) {
            subContext = pSubContext;
            allFQNames = new Hashtable(5);
        }

        /**
         * Returns the string representation of this context
         * @return the string representation of this context
         */
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append(subContext.toString());
            buf.append('\n');
            buf.append("succeded=");
            buf.append(numSucceeded);
            buf.append(" | failed=");
            buf.append(numFailed);
            buf.append(" | canceled=");
            buf.append(numCancelled);
            buf.append(" | lastResp=");
            buf.append((System.currentTimeMillis() - timeLastResponse) / 1000);
            buf.append("s ago | pending=");
            buf.append(numPending);
            return buf.toString();
        }

        /**
         * The connection has been informed of the failure of an application task
         * attempted for the remote client on this connection.
         */
        public final void notifyFailed() {
            numFailed++;
        }

        /**
         * The connection has been informed of the failure of some application tasks
         * attempted for the remote client on this connection.
         * @param num int
         */
        public final void notifyFailed(int num) {
            numFailed += num;
        }

        /**
         * The connection has been informed of the success of an application task
         * performed for the remote client on this connection.
         */
        public final void notifySucceeded() {
            numSucceeded++;
        }

        /**
         * The connection has been informed of the success of some application tasks
         * performed for the remote client on this connection.
         */
        public final void notifySucceeded(int num) {
            numSucceeded += num;
        }

        /**
         * The connection has been informed of the cancellation of an application task
         * performed for the remote client on this connection.
         */
        public final void notifyCancelled() {
            numCancelled++;
        }

        /**
         * The connection has been informed of the cancellation of some application tasks
         * performed for the remote client on this connection.
         */
        public final void notifyCancelled(int num) {
            numCancelled += num;
        }

        /**
         * Sets the timeLastResponse attribute.
         */
        public final void setTimeLastResponse() {
            timeLastResponse = System.currentTimeMillis();
        }

        /**
         * Returns the context object dealing with the message connection.
         * @return the context object dealing with the message connection.
         */
        @Override
        public final IMessageConnectContext getSubContext() {
            return subContext;
        }

        /**
         * Returns the first Fully Qualified Name record for this session.
         * @return the first Fully Qualified Name record for this session
         */
        @Override
        public final String getFirstFQName() {
            return firstFQName;
        }

        /**
         * Returns all Fully Qualified Name records for this session.
         * @return all Fully Qualified Name records for this session
         */
        @Override
        public final Enumeration getAllFQNames() {
            return allFQNames.elements();
        }

        /**
         * Returns the number of perending transactions.
         * @return the number of perending transactions.
         */
        @Override
        public final int getNumPending() {
            return numPending;
        }

        /**
         * Returns the number of cancelled transactions.
         */
        @Override
        public final int getNumCancelled() {
            return numCancelled;
        }

        /**
         * Returns the number of execution error.
         * @return the number of execution error.
         */
        @Override
        public final int getNumFailed() {
            return numFailed;
        }

        /**
         * Returns the number of successful transactions.
         * @return the number of successful transactions.
         */
        @Override
        public final int getNumSucceeded() {
            return numSucceeded;
        }

        /**
         * Returns the  time of last response.
         * @return the  time of last response.
         */
        @Override
        public final long getTimeLastResponse() {
            return timeLastResponse;
        }

        /**
         * Returns the owner id
         * @return Integer
         */
        @Override
        public final Integer getOwnerConnectionId() {
            return ownerId;
        }

        /**
         * Sets the owner id
         */
        public final void setOwnerConnectionId(Integer pOwnerId) {
            ownerId = pOwnerId;
        }

    } // class ConnectContext

    /**
     * This class defines the interface that an object uses to communicate with
     * someone waiting for its reply.
     */
    protected class ResponseToClient implements IResponseToClient {

        /**
         * Maps string representation of an integer id to an object that will
         * interact with awaiting server thread the was waiting
         */
        protected final Map<String, ResponseWaiter> idToSubmitter;

        ResponseToClient(int maxPending) {
            idToSubmitter = new HashMap<String, ResponseWaiter>(maxPending);
        }

        /**
         * Writes the message and, if a response is expected, waits for it.
         * @param message
         * @return the response, or null if none is expected
         * @throws IOException
         */
        @Override
        public IMessage submit(IMessage message) throws IOException {
            ResponseWaiter responseWaiter = null;
            if (message.isResponseExpected()) {
                responseWaiter = new ResponseWaiter(message.getId());
                // Registered before the request is written so a fast reply cannot arrive ahead of
                // the waiter and be passed to the server.
                synchronized (idToSubmitter) {
                    idToSubmitter.put(Integer.toString(message.getId()), responseWaiter);
                }
            }
            if (requestWriterToken(message, false)) {
                writeAllResponses();
            }
            if (responseWaiter != null) {
                return responseWaiter.waitForResponse();
            }
            return null;
        }

        /**
         * @throws IOException
         */
        @Override
        public void close() throws IOException {
            connect.close();
        }

        /**
         * @param env
         * @return null
         */
        @Override
        public Envelope write(Envelope env) {
            return writeResponse(env);
        }

        /**
         * Hands the message to the thread waiting for it, if any.
         * @return the message if nobody was waiting for it, null otherwise
         */
        protected IMessage notifyResponseFromSubmit(IMessage message) {
            ResponseWaiter responseWaiter = null;
            synchronized (idToSubmitter) {
                // Removing the entry means each waiter receives at most one response.
                responseWaiter = idToSubmitter.remove(Integer.toString(message.getId()));
            }
            if (responseWaiter == null) {
                return message;
            }
            responseWaiter.setResponse(message);
            return null;
        }

        protected void notifyException(IOException e) {
            synchronized (idToSubmitter) {
                if (idToSubmitter.isEmpty()) {
                    return;
                }
                // Entries stay in the map; only the waiters are woken with the exception.
                Iterator it = idToSubmitter.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry) it.next();
                    ResponseWaiter waiter = (ResponseWaiter) entry.getValue();
                    waiter.setException(e);
                }
            }
        }

        class ResponseWaiter {
            int id;
            IOException exception;
            IMessage response;

            ResponseWaiter(int pId) {
                id = pId;
            }

            @Override
            public final int hashCode() {
                return id;
            }

            synchronized IMessage waitForResponse() throws IOException {
                // Waits until a response or an exception has been set.
                while ((exception == null) && (response == null)) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // just go on
                    }
                }
                // An exception takes priority over a response that arrived as well.
                if (exception != null) {
                    throw exception;
                }
                return response;
            }

            synchronized void setResponse(IMessage pResponse) {
                response = pResponse;
                notify();
            }

            synchronized void setException(IOException pExcept) {
                exception = pExcept;
                notify();
            }

        } // class ResponseWaiter

    } // class ResponseToClient
}
