package com.jalnotor.tta.client.so.lwplugin.helper;

import com.jalnotor.tta.client.proxy.ProxyFinder;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * AppletLoader queues requests to show a URL in a frame on the browser and spaces out
 * repeated requests for the same frame.
 *
 */
class AppletLoader implements Runnable {

    /**
     * Minimum gap between two showDocument calls on the same target. Also the wait while a target
     * is held back.
     */
    private static final long RETRY_INTERVAL_MS = 100;
    private static final String BROWSER_ID_PARAM = "BrowserId";

    private final Hashtable queuesByTarget = new Hashtable();
    private final Hashtable lastShownTimes = new Hashtable(); // Hashtable<String, Long>

    private Thread worker;

    private boolean hasPendingRequest;

    public AppletLoader() {
    }

    /**
     * Starts the worker on first use, or again if it has died. The worker loop never returns on
     * its own.
     */
    public void enqueueDocument(Applet applet, URL documentUrl, String target) {
        // Start the worker thread.
        if (worker == null || !worker.isAlive()) {
            worker = new Thread(this);
            worker.start();
        }

        // Add to the queue for the appropriate target.
        synchronized (queuesByTarget) {
            // Get or create the queue for this target.
            Vector targetQueue = (Vector)queuesByTarget.get(target);
            if (targetQueue == null) {
                targetQueue = new Vector();
                queuesByTarget.put(target, targetQueue);
            }

            // Enqueue the request.
            targetQueue.addElement(new ShowDocumentRequest(applet, documentUrl));

            // Wake up the worker thread.
            hasPendingRequest = true;
            // The flag makes the worker skip its next wait, so a request added while it was
            // scanning is not left until a later notify.
            queuesByTarget.notifyAll();
        }
    }

    @Override
    public void run() {
        int browserId = 0;

        while (true) {
            boolean targetBusy = false;
            // Go through all the targets and process the head of each queue.
            for (Enumeration e = queuesByTarget.keys(); e.hasMoreElements();) {
                // Get the target queue.
                String target = (String)e.nextElement();
                Vector targetQueue = (Vector)queuesByTarget.get(target);

                // Any job to do?
                if (targetQueue.size() > 0) {
                    // More than one job means another pass is needed, so the worker waits only
                    // RETRY_INTERVAL_MS rather than until notified.
                    targetBusy = targetBusy || targetQueue.size() > 1;

                    // Get the time when this frame was previously loaded.
                    long now = System.currentTimeMillis();
                    long lastShown = 0;
                    Long lastShownObj = (Long)lastShownTimes.get(target);
                    if (lastShownObj != null) {
                        lastShown = lastShownObj.longValue();
                    }

                    // Avoid repeat loading the same target within a threshold.
                    if (now - lastShown < RETRY_INTERVAL_MS) {
                        // E.g. last shown at 1000 ms and now 1050 ms: 50 < 100, so this target
                        // waits for a later pass. A target never shown has lastShown 0 and always
                        // proceeds.
                        targetBusy = true;
                        continue;
                    }

                    try {
                        // Get the first job on the queue.
                        ShowDocumentRequest newDocument = (ShowDocumentRequest)targetQueue.elementAt(0);
                        // The time recorded below is the dequeue time, taken before showDocument
                        // runs.
                        targetQueue.removeElementAt(0);

                        // Remember when this frame was updated.
                        lastShownTimes.put(target, new Long(now));

                        // Load the document.
                        newDocument.applet.getAppletContext().showDocument(newDocument.documentUrl, target);

                        // Read the browser Id from the applet.
                        String paramBrowserId = null;
                        if (browserId == 0) {
                            paramBrowserId = newDocument.applet.getParameter(BROWSER_ID_PARAM);
                        }

                        if (paramBrowserId != null) {
                             // A BrowserId other than 1 shows the document twice, 50 ms apart,
                             // when a proxy is found. A non-numeric value throws
                             // NumberFormatException, which is not caught, ends this thread and
                             // leaves restarting to the next enqueueDocument.
                             if (Integer.parseInt(paramBrowserId) != 1) {
                                // Repeat showDocument when a proxy is in use.
                                String proxyHostPort = null;
                                try {
                                    // ProxyFinder may open network connections, which holds up
                                    // every other target meanwhile.
                                    proxyHostPort = new ProxyFinder(newDocument.documentUrl.toString()).getHostPort();
                                } catch (MalformedURLException e1) {
                                    // Treated as no proxy.
                                }
                                if (proxyHostPort != null && proxyHostPort.length() > 0) {
                                    // Short pause before repeating the showDocument.
                                    Thread.sleep(50);
                                    newDocument.applet.getAppletContext().showDocument(newDocument.documentUrl, target);
                                }
                            }
                        }
                    } catch (InterruptedException e1) {
                        // Move on to the next target.
                    }
                    catch (ArrayIndexOutOfBoundsException e2) {
                        // Queue was emptied meanwhile.
                    }
               }
            }

            // Now wait to be notified of more jobs.
            synchronized (queuesByTarget) {
                try {
                    // A pending request skips the wait, so its queue is scanned straight away.
                    if (!hasPendingRequest) {
                        if (targetBusy)
                            queuesByTarget.wait(RETRY_INTERVAL_MS);
                        else
                            queuesByTarget.wait();
                    }
                    hasPendingRequest = false;
                } catch (InterruptedException e) {
                    // Check the queues again.
                }
            }
        }
    }
}
