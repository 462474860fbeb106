/*
 * Log message that holds named fields in a map and stamps each instance at construction with
 * thread, date, host, pid, system time and a rising id. Hosts and pids are cached statically and
 * shared by all messages. writeLogMessage renders the fields as one escaped key=value line for
 * JServerSink output. toString(LogEvent) builds a readable block with a level header and caches
 * it.
 */
package com.jalnotor.tta.server.log;

import com.jalnotor.cid.common.URLCharacterEscaper;
import com.jalnotor.cid.log.LogEvent;
import com.jalnotor.cid.log.LogMessage;
import com.jalnotor.tta.common.config.BasicServerPolicy;
import com.jalnotor.tta.common.config.IBasicServerPolicy;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

public class JServerLogMessage implements FieldConstants, LogMessage {
    
    /**
     * Hashtable-backed, so iteration order is unspecified and null keys or values are not allowed;
     * setField filters out null values.
     */
    private Map<String,Object> fields;
    private String stringform;
    private static String EOL = System.getProperty("line.separator", "\n");
    /**
     * The separator between the date, pid and category in toString, read once from the
     * field.separator system property and defaulting to a tab.
     */
    private static final String SEP = System.getProperty ("field.separator",
                                                          "\t");
    private static String host = null;
    /**
     * Volatile so the double-checked lazy load in the constructor publishes the value to other
     * threads.
     */
    private static volatile Integer pid = null;
    /**
     * SimpleDateFormat is not thread-safe, so every use locks this instance.
     */
    private static final DateFormat defaultDateFormat = 
        new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss.SSS", Locale.US);
    /**
     * Seeded with the class-load time so ids start near the clock and only increase from there.
     */
    private static long id = System.currentTimeMillis();

    private static String FATAL_ERROR_HEADER = 
        "Oracle Secure Global Desktop (5.60.514) FATAL ERROR:";
    private static String ERROR_HEADER = 
        "Oracle Secure Global Desktop (5.60.514) ERROR:";
    private static String WARNING_HEADER = 
        "Oracle Secure Global Desktop (5.60.514) WARNING:";

    public JServerLogMessage () {
        fields = new Hashtable<String,Object>();
        long systime = System.currentTimeMillis();
        IBasicServerPolicy p = BasicServerPolicy.getBasicServerPolicy();
        if (host == null) {
            host = p.getPeerDNSName ();
        }
        if (pid == null) {
            synchronized (JServerLogMessage.class) {
                if (pid == null) {
                    pid = p.getBootstrapValues().getProcessID();
                }
            }
        }
        setField (FIELD_THREAD, Thread.currentThread().getName());
        String date;
        synchronized (defaultDateFormat) {
            date = defaultDateFormat.format (new Date ());
        }
        setField (FIELD_DATE, date);        
        setField (FIELD_LOCALHOST, host);
        setField (FIELD_PID, pid);
        setField (FIELD_SYSTIME, new Long (systime));
        synchronized (JServerLogMessage.class) {
            // Keeps ids strictly increasing: with id 1000, a systime of 1000 gives 1001, while a
            // systime of 1005 gives 1005.
            id = (systime<=id)? id+1 : systime;
            setField (FIELD_ID, new Long(id));
        }
    }

    public JServerLogMessage (Object msg) {
        this ();
        setExplanation (msg);
    }

    public JServerLogMessage setExplanation (Object explanation) {
        return setField (ILogPolicy.FIELD_INFO, explanation);
    }

    public Object getExplanation () {
        return getField (ILogPolicy.FIELD_INFO);
    }

    public JServerLogMessage setField (String key, Object value) {
        if (value != null) {
            fields.put (key, value);
        }
        return this;
    }

    public Object getField (String key) {
        return fields.get (key);
    }

    public void writeLogMessage (JServerLogEvent event, JServerSink listener,
                                 PrintWriter p) {
        StringBuilder b = new StringBuilder();
        b.append(FIELD_CATEGORY);
        b.append("=");
        b.append(event.getCategory());
        // Entries follow the Hashtable's own order, not the order in which the fields were set.
        for (Map.Entry<String,Object> e : fields.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            // Array values spread over one key: {"a","b"} under "k" becomes ",k=a&b", while an
            // empty array writes nothing for that key.
            if (value instanceof Object[]) {
                Object [] values = (Object[]) value;
                for (int i=0; i<values.length; i++) {
                    String str = LogPolicy.toSimpleString(values[i]);
                    // Escaping &, ',', '=', CR and LF in each value keeps the separators in the
                    // line unambiguous.
                    str = URLCharacterEscaper.CHARACTER_ESCAPER.escape(str, "&,=\n\r");
                    if (i==0) {
                        b.append(",");
                        b.append(key);
                        b.append("=");
                        b.append(str);
                    }
                    else {
                        b.append("&");
                        b.append(str);
                    }
                }
            }
            else {
                String str = LogPolicy.toSimpleString(value);
                str = URLCharacterEscaper.CHARACTER_ESCAPER.escape(str, "&,=\n\r");
                b.append(",");
                b.append(key);
                b.append("=");
                b.append(str);
            }
        }        
        p.println(b.toString());
    }

    @Override
	public String toString () {
        return String.valueOf (fields.get (FIELD_INFO));
    }

    public String toString (LogEvent event) {
        // The first result is cached: later field changes, or a call with a different event,
        // return the same text.
        if (stringform != null) {
            return stringform;
        }
        else {
            StringBuilder b = new StringBuilder();
            String category = event.getCategory();
            b.append(fields.get(FIELD_DATE)).append(SEP);
            b.append("(pid ").append(fields.get(FIELD_PID)).
            append(")").append(SEP);
            b.append(category).append(SEP);
            b.append("#");
            b.append(fields.get(FIELD_ID)).append(EOL);
            
            // fatalerror and warningerror are tested before plain error, since both also end in
            // "error".
            if (category.endsWith(ILogPolicy.LEVEL_FATALERROR)) {
                b.append(FATAL_ERROR_HEADER).append(EOL).append(EOL);
            }
            else if (category.endsWith(ILogPolicy.LEVEL_WARNING)) {
                b.append(WARNING_HEADER).append(EOL).append(EOL);
            }
            else if (category.endsWith(ILogPolicy.LEVEL_ERROR)) {
                b.append(ERROR_HEADER).append(EOL).append(EOL);
            }
            b.append(fields.get(ILogPolicy.FIELD_INFO)).append(EOL);
            return stringform = b.toString();
        }
    }
}
