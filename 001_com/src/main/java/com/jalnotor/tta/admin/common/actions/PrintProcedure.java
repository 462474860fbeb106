/*
 * Fetches an IPrintResult from a host's PrintControl bean over an asad URL and caches it per host
 * in printResults. Failures are cached as marker objects, so later calls for that host throw at
 * once without contacting it again. The getPrintResult overloads fill in the defaults: the local
 * peer host, type "summary" and the policy timeout. Timeouts are read once from the server policy
 * during class initialisation. The constructors, setters and execute keep no state.
 */
package com.jalnotor.tta.admin.common.actions;

import com.jalnotor.cid.common.Procedure;
import com.jalnotor.tta.admin.common.CCContextProvider;
import com.jalnotor.tta.common.config.BootstrapValues;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.common.config.IBootstrapValues;
import com.jalnotor.tta.common.config.IPrintResult;
import com.jalnotor.tta.server.replication.IArrayAuthority;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Hashtable;

import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.NamingException;

public class PrintProcedure implements Procedure {
    /**
     * Maps a host to its IPrintResult or to one of the two markers; this class only adds or
     * replaces entries, never removes them.
     */
    Hashtable printResults = new Hashtable();

    /**
     * Markers are compared by identity, so each must stay a unique object.
     */
    static final Object NOSTATUSRESULT = new Object();
    static final Object TIMEDOUTSTATUSRESULT = new Object();

    private static final Hashtable TIMEOUT_PROPS = new Hashtable();
    // Status read timeouts in milliseconds
    private static int TIMEOUT_TIME = (5 * 1400);
    private static int SESSION_TIMEOUT_TIME = TIMEOUT_TIME*3;

    static {
        try {
            Object o = null;
            IBasicServerPolicy policy = CCContextProvider.getBasicServerPolicy();
            TIMEOUT_TIME = policy.getStatusTimeout().intValue() * 1000;
            SESSION_TIMEOUT_TIME = policy.getStatusSessionTimeout().intValue() * 1000;
        } catch (Exception e) {
            TIMEOUT_TIME = 5 * 1400;
            SESSION_TIMEOUT_TIME = TIMEOUT_TIME*3;
        }
        // Placed after the try so that TIMEOUT_PROPS gets a timeout on both the success and
        // fallback paths.
        TIMEOUT_PROPS.put("java.naming.asad.timeout", new Integer(TIMEOUT_TIME));
    }

    /**
     * None of the constructors stores the given stream or writer.
     */
    public PrintProcedure() {
        this(System.out);
    }
    public PrintProcedure(OutputStream serr) {

    }
    public PrintProcedure(Writer serr) {

    }

    /**
     * This and the following setters have empty bodies, so calling them changes nothing.
     */
    public void setFormat(String format) {

    }
    public void setArrayServers(String[] servers) {

    }
    public void setAppServers(String[] servers) {

    }
    public void setVerbose(boolean flag) {

    }

    public void setNameMap(boolean map) {

    }

    public void setGlobal(boolean global) {

    }
    public void setArrayAuthority(IArrayAuthority authority) {

    }

    public IPrintResult getPrintResult()
        throws NamingException {
            return getPrintResult(null);
        }

    public IPrintResult getPrintResult(String host)
        throws NamingException {
            return getPrintResult(host, null);
        }

    public IPrintResult getPrintResult(String host, String type)
        throws NamingException {
            return getPrintResult(host, type, 0);
        }

    /**
     * A cached result is reused only if its type starts with the requested type: a request for
     * "sum" is met by a cached "summary" result, while "detail" forces a new fetch that replaces
     * the cache entry.
     */
    public IPrintResult getPrintResult(String host, String type, int sessiontimeout)
        throws NamingException {

            if (type == null)
                type = "summary";

            Object o = null;

            if (host == null)
                host = BootstrapValues.instance().getPeerHost();

            if ((o = printResults.get(host)) == NOSTATUSRESULT) {
                throw new CommunicationException();
            }
            if (o == TIMEDOUTSTATUSRESULT) {
                throw new InterruptedNamingException();
            }

            if ((o != null) &&
                (o instanceof IPrintResult) &&
                !((IPrintResult)o).getPrintResultType().startsWith(type)) {

                o = null;
            }

            Hashtable props;

            // A positive session timeout gets its own table, so the shared TIMEOUT_PROPS is never
            // altered.
            if (sessiontimeout > 0) {
                props = new Hashtable();
                props.put("java.naming.asad.timeout", new Integer(sessiontimeout));

            } else
                props = TIMEOUT_PROPS;


            if (o == null) {
                StringBuffer url = new StringBuffer(constructUrl(host, ".../_beans/"+
                                                                 "com.jalnotor.tta.server.controls.PrintControl/"));

                url.append(type);

                try {
                    IPrintResult pr = (IPrintResult)CCContextProvider.resolveToObjectWithURL(url.toString(),
                                                                                             props);
                    printResults.put(host, pr);

                    return pr;

                } catch (InterruptedNamingException e) {
                    printResults.put(host, TIMEDOUTSTATUSRESULT);
                    throw e;

                } catch (NamingException e) {
                    printResults.put(host, NOSTATUSRESULT);
                    throw e;
                }

            } else {
                return (IPrintResult)o;
            }
        }

    public Object execute() {
        return null;
    }

    /**
     * Uses the local bootstrap peer port for every host.
     */
    private String constructUrl(String host, String path) {
        IBootstrapValues bootvals = BootstrapValues.instance();

        StringBuffer urlBuffer = new StringBuffer("asad://");

        urlBuffer.append(host);
        urlBuffer.append(":");
        urlBuffer.append(bootvals.getPeerPort());
        urlBuffer.append("/");

        urlBuffer.append(path);
        return urlBuffer.toString();
    }
}
