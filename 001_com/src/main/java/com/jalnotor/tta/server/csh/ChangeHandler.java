package com.jalnotor.tta.server.csh;

import java.net.URLEncoder;
import java.util.List;

import javax.naming.directory.Attributes;

/**
 * Base class that contains the methods that are used by
 * all the listeners.
 *
 */
class ChangeHandler
{
    protected static final String DELIMITER = "&";
    
    /**
     * Generates the data, with the format specified by the adaptor to handle and
     * process the event in adapter.
     *
     * internal use 'property' text, and name/value pairs.
     *
     * @param componentName
     * @param action
     * @param data
     * @return java.lang.String
     *
     */
    public static String generateData(String componentName,
                    String action,
                    String data) {
        // Output shape is "name=X&action=Y&data=Z"; only the data part is URL-encoded, so name and
        // action must not contain "&" or "=".
        StringBuilder sb = new StringBuilder("name=");
        sb.append(componentName);
        sb.append(DELIMITER);
        sb.append("action=");
        sb.append(action);
        sb.append(DELIMITER);
        sb.append("data=");
        // A null data value leaves "data=" empty rather than writing "null".
        if (data != null)
            sb.append(URLEncoder.encode(data));
        return (sb.toString());
    }
   
   /**
    * Iterate through all the values of the list to fire the event to each
    * listener. Do not remove the listener in the process as it will end up
    * removing all the listeners from the event context.
    *
    * @param list
    * @param data
    */
    protected void fireToAllListeners(List<CSHEventListener> list,
                                      String data,
                                      String connectionID,
                                      String name,
                                      Attributes attrs) {

        // Do not iterate if there are no callbacks.
        if (list == null || list.size() == 0)
            return;

        // Every listener gets its own event; listeners are never removed here.
        for (CSHEventListener listener : list) {

            String eventName = name;
            String eventConnectionID = connectionID;
            // Null name or connection id falls back to each listener's own values.
            if (eventName == null) {
                eventName = listener.getName();
            }
            if (eventConnectionID == null) {
                eventConnectionID = listener.getSessionId();
            }
            // The same attrs object is attached to every event.
            CSHEvent event = new CSHEvent(eventConnectionID, eventName, data);
            event.setAttributes(attrs);
            listener.messageSent(event);
        }
    }
}
