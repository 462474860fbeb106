package com.jalnotor.tta.common.connection;

import com.jalnotor.tta.common.connection.raw.ConnectionException;
import com.jalnotor.tta.common.connection.raw.ConnectionLostException;
import com.jalnotor.tta.common.connection.raw.ConnectionReestablishedException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * An implementation to submit messages to a server and wait
 * until its reply is received.
 */
public class SynchronousMessageSubmit extends AbstractMessageSubmit {

	private static final int MAX_ATTEMPTS = 10;
	private static final int SLEEP_INTERVAL = 1000;

	private ArrayBlockingQueue<MessageWrapper> writeQueue;
	private boolean isThereAWriter;
	private final Object queueMonitor;

	public SynchronousMessageSubmit(MessageConnect connector) {
		this(connector, 211);
	}

	public SynchronousMessageSubmit(MessageConnect connector, int listenerCapacity) {
		super(connector, listenerCapacity);
		this.writeQueue = new ArrayBlockingQueue<MessageWrapper>(listenerCapacity);
		this.queueMonitor = new Object();
	}

	protected void broadcastConnectionException(ConnectionException e) {
		broadcastIOException(e);
	}

	protected void broadcastIOException(IOException e) {

		synchronized (idToSubmitter) {

			if (idToSubmitter.isEmpty())
				return;

			for (Map.Entry entry : (Set<Map.Entry>) idToSubmitter.entrySet()) {

				MessageWrapper wrapper = (MessageWrapper) entry.getValue();
				if (wrapper != null) {
					wrapper.cancelMe(e);
					wrapper.notifyMe();
				}
			}
			idToSubmitter.clear();
		}
	}

	protected IMessage submitOneMessage(ISubmitter submitter, IMessage message, int serial) throws IOException {

		String threadName = Thread.currentThread().getName();
		try {

			StringBuilder buf = new StringBuilder(128);
			buf.append(threadName).append(" [");

			boolean isSameServer = !threadName.contains(this.remoteHost);
			if (isSameServer)
				buf.append(this.remoteHost).append(",");

			buf.append("msgid:").append(message.getId()).append("]");

			Thread.currentThread().setName(buf.toString());

			boolean result;
			MessageWrapper wrapper = new MessageWrapper(message.getId());

			int count = 0;
			if (this.state == 2 || serial != this.lastSerialId) {
				// for immediate failure
				wrapper.cancelMe(this.lastException);
				throw this.lastException;
			}

			do {

				//===> Step 1: Acquire the permit to write
				result = waitForWriting(wrapper);
				if (!result) {

					if (++count > MAX_ATTEMPTS)
						throw new MessageFailedException();

					try {
						Thread.sleep(SLEEP_INTERVAL);
					} catch (InterruptedException e) {
						throw new InterruptedIOException();
					}
				}

			} while (!result);
			//<===

			try {

				synchronized (idToSubmitter) {

					if (this.state != 0 || serial != this.lastSerialId) {
						// to avoid being added to 'idToSubmitter'
						// and afraid the listener will not be
						// notified, so have to throw the exception

						wrapper.cancelMe(this.lastException);
						throw this.lastException;
					}

					//======> Otherwise, this round is still valid...
					if ((message).isResponseExpected()) {

						try {
							// put the listener into the map for this message
							idToSubmitter.put(Integer.toString(message.getId()), wrapper);

						} catch (IllegalArgumentException e) {
							throw new MessageFailedException("Another message has the same id = " + message.getId());
						}
					}
				}

				try {

					//===> Step 2: Send the message to the remote side
					connect.write(message); // write it
					connect.flush();
					//===<

				} catch (ConnectionReestablishedException e) {
					recoverConnectionReestablished(e);

				} catch (ConnectionLostException e) {
					recoverConnectionLost(e);

				} catch (IOException e) {
					recoverIOException(e);

				}
			} finally {
				//===> Step 3: Release the permit
				endOfWriting();
				//<===
			}

			if (!message.isResponseExpected()) {
				//*** If no response is expected, just return a null object
				return null;
			}

			//===> Step 4: wait on the wrapper
			wrapper.waitOnMe();

			//===> Step 5: if wrapper is cancelled by other threads, throw out
			if (wrapper.getCanceled() != null)
				throw wrapper.getCanceled();

			return wrapper.getResponse();

		} finally {

			Thread.currentThread().setName(threadName);
		}
	}

	protected void sendResponseBack(Object obj, IMessage message) {
		((MessageWrapper) obj).setResponse(message);

	}

	private boolean waitForWriting(MessageWrapper wrapper) throws IOException {

		synchronized (queueMonitor) {

			if (!this.isThereAWriter) {

				this.isThereAWriter = true;
				return true;

			} else {
				boolean result = writeQueue.offer(wrapper);
				if (!result)
					return false;
			}
		}

		try {
			wrapper.waitOnMe();
			return true;

		} catch (InterruptedIOException e) {

			synchronized (queueMonitor) {

				boolean removed = writeQueue.remove(wrapper);
				if (!removed) {

					// It means an event will be fired, have to end writing here
					endOfWriting();
				}
			}
			throw e;
		}
	}

	/**
	 * Inform the synchronizer that the writing is completed.
	 */
	private void endOfWriting() {

		MessageWrapper wrapper;

		synchronized (queueMonitor) {

			wrapper = writeQueue.poll();
			if (wrapper == null) {

				this.isThereAWriter = false;
				return;
			}
		}
		wrapper.notifyMe();
	}

	private static class MessageWrapper {

		boolean shouldWait = true;
		IOException canceled;
		int id;
		IMessage response;

		MessageWrapper(int id) {
			this.id = id;
		}

		public String toString() {
			return "MessageWrapper id=" + this.id + ", canceled=" + this.canceled;
		}

		public final int hashCode() {
			return id;
		}

		synchronized void waitOnMe() throws InterruptedIOException {

			if (shouldWait && canceled == null) {
				try {
					wait();

				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
			}
			shouldWait = true;
		}

		synchronized void notifyMe() {

			shouldWait = false;
			notify();
		}

		synchronized void setResponse(IMessage response) {

			this.response = response;
			notifyMe();
		}

		synchronized void cancelMe(IOException e) {

			this.canceled = e;
		}

		final IMessage getResponse() {
			return this.response;
		}

		final IOException getCanceled() {
			return this.canceled;
		}
	}
}
