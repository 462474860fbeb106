/*
 * Supplies a category's log events and messages. getLogEvent creates one JServerLogEvent per short
 * name under categoryPrefix and caches it, and the message builders wrap either text or a
 * problem/impact/resolution triple in a JServerLogMessage. The static toString helpers turn
 * arrays, Vectors, throwables and network addresses into readable text for messages and format
 * arguments.
 */
package com.jalnotor.tta.server.log;

import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;
import com.jalnotor.tta.server.config.ServerPolicy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

public class LogPolicy implements ILogPolicy {
    Dictionary<String, LogEvent> table;
    String categoryPrefix;
    /**
     * Two line separators, so the three parts joined by an error explanation's toString are
     * divided by a blank line.
     */
    String lineSeparator = System.getProperty("line.separator")
            + System.getProperty("line.separator");

    protected LogPolicy(String categoryPrefix) {
        this.categoryPrefix = categoryPrefix;
        table = new Hashtable<String, LogEvent>(5);
    }

    /**
     * Cached per name, so repeated calls return the same event. With prefix "server/logging",
     * getLogEvent("error") creates category "server/logging/error" once.
     */
    public LogEvent getLogEvent(String name) {
        LogEvent result = table.get(name);
        if (result == null) {
            String fullName = categoryPrefix + "/" + name;
            table.put(name, result = new JServerLogEvent(this, fullName));
        }
        return result;
    }

    protected Object getExplanation(Object message) {
        return message;
    }

    protected Object getErrorExplanation(final Object problem,
            final Object impact, final Object resolution) {
        // The getters flatten each part with toSimpleString, while toString joins the raw parts
        // with their own string form.
        return new IErrorExplanation() {
            public String getProblem() {
                return toSimpleString(problem);
            }

            public String getImpact() {
                return toSimpleString(impact);
            }

            public String getResolution() {
                return toSimpleString(resolution);
            }

            public String toString() {
                return problem + lineSeparator + impact + lineSeparator
                        + resolution;
            }
        };
    }

    protected JServerLogMessage getMessage() {
        return new JServerLogMessage();
    }

    protected JServerLogMessage getErrorMessage() {
        return new JServerLogMessage();
    }

    protected JServerLogMessage getMessage(String message) {
        return new JServerLogMessage(getExplanation(message));
    }

    protected JServerLogMessage getErrorMessage(String problem,
            String impact, String resolution) {
        return new JServerLogMessage(getErrorExplanation(problem, impact,
                resolution));
    }

    /**
     * Numbers, strings and dates are returned unchanged, so a formatter can still apply its
     * patterns to them. Anything else, null included, becomes a string; null gives "null".
     */
    public Object toFormatArgument(Object o) {
        if (o instanceof Number || o instanceof String
                || o instanceof Date) {
            return o;
        } else {
            return toSimpleString(o);
        }
    }

    public static String toSimpleString(Object o) {
        return toString(o, false);
    }

    public static String toString(Object o) {
        return toString(o, true);
    }

    /**
     * Arrays and Vectors recurse element by element, so {1, {2, 3}} gives "{1;{2;3}}" and an empty
     * one gives "{}". A Throwable gives its full stack trace.
     */
    static String toString(Object o, boolean specialObjects) {
        if (o == null) {
            return "null";
        } else if (o instanceof Object[]) {
            Object[] array = (Object[])o;
            StringBuilder result = new StringBuilder();
            result.append("{");
            for (int i = 0; i < array.length; i++) {
                if (i > 0) {
                    result.append(";");
                }
                result.append(toString(array[i]));
            }
            result.append("}");
            return result.toString();
        } else if (o instanceof Vector) {
            Vector array = (Vector)o;
            StringBuilder result = new StringBuilder();
            result.append("{");
            for (int i = 0; i < array.size(); i++) {
                if (i > 0) {
                    result.append(";");
                }
                result.append(toString(array.elementAt(i)));
            }
            result.append("}");
            return result.toString();
        } else if (o instanceof Throwable) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ((Throwable)o).printStackTrace(pw);
            pw.flush();
            return sw.getBuffer().toString();

        } else if (o instanceof InetAddress) {

	        IBasicServerPolicy basicServerPolicy = BasicServerPolicy.getBasicServerPolicy();

	        // only resolve names when a server config is loaded and asks for it
	        boolean loadedConfig = BasicServerPolicy.isConfigLoaded();

            // isConfigLoaded is tested first, so the server policy is consulted only once config
            // is loaded. Without loaded config, or with DNS for logging off, the numeric address
            // is used and no name lookup is made.
            if (loadedConfig && basicServerPolicy.isServer()
                    && ServerPolicy.getServerPolicy().doDNSForLogging()) {
		        return ((InetAddress)o).getHostName();
            } else {
		    return ((InetAddress)o).getHostAddress();
		    }

        }
        return o.toString();
    }
}
