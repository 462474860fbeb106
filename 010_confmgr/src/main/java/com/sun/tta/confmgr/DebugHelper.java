/*
 * Static helpers that turn backend failures into alerts for the user and into diagnostic text.
 * Remote exceptions supply message or fault strings, and createAlert can localize summary and
 * detail through resource bundles before building an Alert whose type defaults to error.
 * isBackendSessionLost and getChainedStackTrace both walk a cause chain, stepping through a
 * ServletException by its root cause and through other throwables by getCause. printMemoryUsage
 * writes heap, non-heap and per-pool figures only at trace level. No method keeps state beyond the
 * shared logger.
 */
package com.sun.tta.confmgr;

import com.sun.tta.confmgr.faces.Context;
import com.sun.web.ui.component.Alert;
import com.lorranix.tta.webservices.TTAException;

import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DebugHelper {

    private static Log log = LogFactory.getLog(DebugHelper.class);
    
    /**
     * Returns null unless ex is a RemoteException. In that case its message is used, and the fault
     * string stands in only when that message is null and ex is also a TTAException.
     */
    public static String getSummary(Exception ex) {
        String summary = null;

        if (ex instanceof RemoteException) {
            summary = ex.getMessage();
            if ((summary == null) && (ex instanceof TTAException)) {
                summary = ((TTAException) ex).getFaultString();
            }
        }
        return summary;
    }
    
    /**
     * Delegates to getSummary, so detail and summary are the same string, and both are null for
     * anything that is not a RemoteException.
     */
    public static String getDetail(Exception ex) {
        return getSummary(ex);
    }
    
    /**
     * A null or empty type falls back to error; summary and detail are passed to the Alert
     * unchanged, nulls included.
     */
    private static Alert makeAlert(String type, String summary, String detail) {
        Alert alert = new Alert();
        
        if ((type != null) && (type.length() > 0)) {
            alert.setType(type);
        } else  {
            alert.setType("error");
        }
        alert.setSummary(summary);
        alert.setDetail(detail);
        return alert;        
    }

    /**
     * With a non-empty bundle, summary is read as a message key and keyPrefix as the key for the
     * detail, formatted with params. Without a bundle, both are used as literal text. A detail
     * lookup beginning with ??? is not used, so the key string itself stays as the detail.
     */
    public static Alert createAlert(String type, String summary, String bundle, String keyPrefix, Object ... params) {

        if ((bundle != null) && (bundle.length() > 0)) {
            summary = Context.getL10nMessage(bundle, summary);
            if ((keyPrefix != null) && (keyPrefix.length() > 0)) {
                String msg = Context.getL10nMessage(bundle, keyPrefix, params);
                if (!msg.startsWith("???")) {
                    keyPrefix = msg;
                }
            }
        }
        
        return makeAlert(type, summary, keyPrefix);        
    }

    /**
     * Same resolution as the overload above, but the request is handed to each Context lookup.
     */
    public static Alert createAlert(HttpServletRequest request, String type, String summary, String bundle, String keyPrefix, Object ... params) {

        if ((bundle != null) && (bundle.length() > 0)) {
            summary = Context.getL10nMessage(request, bundle, summary);
            if ((keyPrefix != null) && (keyPrefix.length() > 0)) {
                String msg = Context.getL10nMessage(request, bundle, keyPrefix, params);
                if (!msg.startsWith("???")) {
                    keyPrefix = msg;
                }
            }
        }
        
        return makeAlert(type, summary, keyPrefix);        
    }
    
    /**
     * The empty bundle skips localization, so subject and message become the summary and detail
     * verbatim, with no format parameters.
     */
    public static Alert createAlert(String type, String subject, String message) {
        return createAlert(type, subject, "", message);
    }

    /**
     * Walks the cause chain recursively and returns true at the first TTAException whose fault
     * code ends in InvalidSessionCookie. Reaching a null link returns false.
     */
    public static boolean isBackendSessionLost(Throwable th) {
        boolean isLost = false;
        
        if ((th instanceof TTAException) && ((TTAException)th).getFaultCode().endsWith("InvalidSessionCookie")) {
            isLost = true;
        } else if (th instanceof javax.servlet.ServletException) {
            // A ServletException is followed through getRootCause rather than getCause, the same
            // way getChainedStackTrace walks these chains.
            th = ((ServletException)th).getRootCause();
            isLost = isBackendSessionLost(th);
        } else if (th != null) {
            th = th.getCause();
            isLost = isBackendSessionLost(th);
        }

        return isLost;
    }
    
    public static void printMemoryUsage() {
        if (log.isTraceEnabled()) {
            MemoryUsage heapMemoryUsage = java.lang.management.ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            // Byte counts are divided by 1024, so figures are in KB, and %6.6s cuts each to six
            // characters: 1234567 KB prints as 123456. An undefined maximum of -1 shows as 0 after
            // the integer division.
            log.trace(String.format(" %33.33s: %6.6s/%6.6s/%6.6s/%6.6s (used/max/init/commited)", "Heap Memory Usage", (heapMemoryUsage.getUsed()/1024), (heapMemoryUsage.getMax()/1024), (heapMemoryUsage.getInit()/1024), (heapMemoryUsage.getCommitted()/1024)));
            MemoryUsage nonheapMemoryUsage = java.lang.management.ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();
            log.trace(String.format(" %33.33s: %6.6s/%6.6s/%6.6s/%6.6s (used/max/init/commited)", "Non-Heap Memory Usage", (nonheapMemoryUsage.getUsed()/1024), (nonheapMemoryUsage.getMax()/1024), (nonheapMemoryUsage.getInit()/1024), (nonheapMemoryUsage.getCommitted()/1024)));
            
            // Then one line per memory pool, with name and type each padded or cut to 15
            // characters.
            List<MemoryPoolMXBean> memPoolMgmtBeans = java.lang.management.ManagementFactory.getMemoryPoolMXBeans();
            for (MemoryPoolMXBean bean: memPoolMgmtBeans) {
                MemoryUsage usage = bean.getUsage();
                log.trace(String.format(" %15.15s (%15.15s): %6.6s/%6.6s/%6.6s/%6.6s (used/max/init/commited)", bean.getName(), bean.getType(), (usage.getUsed()/1024), (usage.getMax()/1024), (usage.getInit()/1024), (usage.getCommitted()/1024)));
            }
        }
    }
    
    /**
     * Builds a text trace of the whole cause chain, deepest cause first. Frames that a cause
     * shares at the bottom of its stack with the exception wrapping it are printed only once,
     * under the wrapper.
     */
    public static String getChainedStackTrace(Throwable exc) {
        StringBuffer buffer = new StringBuffer();

        Throwable currExc = exc;
        List excList = new LinkedList();

        while (currExc != null) {
            Throwable prevExc = currExc;
            excList.add(currExc);

            // A ServletException keeps its cause in getRootCause, so the walk steps through that
            // instead. List index 0 is exc itself and the last entry is the deepest cause.
            if (prevExc instanceof javax.servlet.ServletException) {
                currExc = ((javax.servlet.ServletException)prevExc).getRootCause();
            } else {
                currExc = prevExc.getCause();
            }
        }

        int size = excList.size();
        
        for (int ii=size-1; ii>=0; ii--) {
            // Got exceptions of the chain in reverse order. So we get the most descendant exception first. This makes sure that
            // the duplicate stack trace elements found in the ancestors can be trimmed easily.
            
            Throwable th = (Throwable)excList.get(ii);
            buffer.append("\n").append(th.toString()).append("\n");
            
            // TTAException entries also get their fault code, string and details, one per line.
            if (th instanceof TTAException) {
                buffer.append("FaultCode: " + ((TTAException)th).getFaultCode()).append("\n");
                buffer.append("FaultString: " + ((TTAException)th).getFaultString()).append("\n");
                buffer.append("FaultDetails: " + ((TTAException)th).getFaultDetails()).append("\n");
            }
            
            StackTraceElement[] stackElems = th.getStackTrace();
            
            // If nothing is trimmed these stay at the full stack and 0. The outermost exception,
            // ii equal to 0, is always printed in full.
            int lastIndexInCurrentStack = stackElems.length-1;
            int lastIndexInOldStack = 0;
            
            if (ii > 0) {
                Throwable prevTh = (Throwable)excList.get(ii-1);
                StackTraceElement[] oldStackElems = prevTh.getStackTrace();

                lastIndexInOldStack = oldStackElems.length-1;
                
                // Compares frames from the bottom of both stacks upward until they differ.
                // Example: a cause with 10 frames inside a wrapper with 8, sharing the last 6,
                // stops at cause index 3 and wrapper index 1, so cause frames 0 to 3 are printed.
                for (; lastIndexInOldStack>=0 && lastIndexInCurrentStack>=0; lastIndexInOldStack--, lastIndexInCurrentStack--) {
                    if (!oldStackElems[lastIndexInOldStack].equals(stackElems[lastIndexInCurrentStack])) {
                        break;
                    }
                }
            }
            
            for (int jj=0; jj<= lastIndexInCurrentStack; jj++) {
                // Frame numbers are right-aligned in three columns by adding two spaces below 10
                // and one below 100.
                buffer.append("  ").append(jj<10 ? "  " : (jj<100 ? " " : "")).append(jj).append(" ").append(stackElems[jj].toString()).append("\n");
            } 
            
            // Printed only when frames were trimmed. In the example above it points at wrapper
            // element 2, the first shared frame.
            if ((ii > 0) && (lastIndexInCurrentStack != stackElems.length-1)) {
                    buffer.append("      ... continued in the following exception's stack at element # ").append(lastIndexInOldStack+1).append("\n");
            }
        }
        
        return buffer.toString();
    }
}
