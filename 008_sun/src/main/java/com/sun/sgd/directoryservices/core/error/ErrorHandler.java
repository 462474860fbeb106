package com.sun.sgd.directoryservices.core.error;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.util.Logger;
import com.sun.sgd.directoryservices.util.ResourceManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Handles exceptions in the directory service basically by deciding
 * if they are terminal or should be retried.  Essentially an ErrorHandler
 * is a table of Exceptions and ErrorHandler.RequiredActions.  Exceptions
 * are matched to an action for use by the caller via the handleError() method.
 * To configure an ErrorHandler to follow a given set of rules, initialize an
 * ErrorHandler using the predefined resource map named by "mapId", or the
 * control's ErrorHandler.ERROR_MAP and ErrorHandler.SHORTCUT_MAP.
 */
public class ErrorHandler {

    /**
     * Describes the action taken by the caller of handleError() after handleError()
     * returns.
     */
    public enum RequiredAction {
        /**
         * Caller should reconnect the DIT to the service.
         */
        RECONNECT,
        /**
         * Caller should retry the task.
         */
        RETRY,
        /**
         * Caller should terminate the task and throw the specified exception.
         */
        QUIT;

        /**
         * Enum constants are shared singletons, so a response set here is seen by every user of
         * that constant until it is set again.
         */
        private DirectoryResponse failure = null;
        public DirectoryResponse getFailureResponse() {
            return failure;
        }
        public void setFailureResponse(DirectoryResponse response) {
            failure = response;
        }
    }

    /**
     * The maximum number of exceptions in a causal chain to check for errors.
     */
    public static final int MAX_ERROR_CHAIN_LENGTH = 10;

    /**
     * Context controls keys
     */
    public static final String
            SHORTCUT_MAP = "errorhandler.ERROR_SHORTCUT_MAP",
            ERROR_MAP = "errorhandler.ERROR_ACTION_MAP",
            SERVER_NAME = "errorhandler.SERVER_NAME",
            SERVICE_ID = "errorhandler.SERVICE_ID",
            AUTH_CREDENTIAL = "errorhandler.AUTH_CREDENTIAL";

    private TreeMap<String, TreeMap<String, RequiredAction>> shortcutMap = new TreeMap();
    private TreeMap<String, TreeMap<String, ErrorAction>> errorMap = new TreeMap();

    /**
     * Creates a new instance of ErrorHandler
     * @throws DirectoryServiceException An error occurred trying to initialize the handler
     * @param mapId The name of the predefined resource map to use for error actions
     * @param controls Controls for configuration
     */
    public ErrorHandler(String mapId, DirectoryControls controls) throws DirectoryServiceException {
        // Initialize our error handling data from the predefined default
        try {
            ResourceManager m = ResourceManager.getManager(ErrorHandler.class);
            // Check for a shortcut map override in the context properties
            if (controls.contains(SHORTCUT_MAP)) {
                // An override replaces the whole resource map instead of merging with it. It must
                // be a TreeMap of class name to a message-pattern map, or the cast throws.
                shortcutMap = (TreeMap) controls.get(SHORTCUT_MAP).get();
            } else {
                String [] mapData = m.getStringArray(mapId, "ERROR_SHORTCUT_MAP");
                if (mapData != null) {
                    constructMap(shortcutMap, mapData);
                }
            }

            // Check for an error map override in the context properties
            if (controls.contains(ERROR_MAP)) {
                errorMap = (TreeMap) controls.get(ERROR_MAP).get();
            } else {
                String [] mapData = m.getStringArray(mapId, "ERROR_ACTION_MAP");
                if (mapData != null) {
                    constructMap(errorMap, mapData);
                }
            }

        } catch (Exception e) {
            // Any failure leaves the maps as they were, possibly empty, so handleError then quits
            // for anything unmatched.
            Logger.WARNING.log(this, "Failed to initialize ErrorHandler", e);
        }
    }

    /**
     * Determines the action to be taken for a given Exception.
     *
     * @param e     Exception to get action for.
     * @param controls  DirectoryControls from the current context from which to extract other information needed by ErrorActions
     * @return      Returns a RequiredAction enumeration value indicating what action should be taken
     * @throws DirectoryServiceException Passes along any APIExceptions are thrown by the actions executed
     */
    public RequiredAction handleError(Exception e, DirectoryControls controls) throws DirectoryServiceException {
        // Figure out if there is an action we can take
        Logger.FINE.log(this, "Processing {0}", e.toString());
        Logger.FINEST.log(this, "Handling error: ", e);

        // Check the shortcut map for a pre-defined shortcut exception
        RequiredAction shortcut = getShortcutAction(e);
        // Shortcuts are checked first and skip ErrorAction.invoke entirely, so a matching shortcut
        // hides any error-map rule for the same exception.
        if (shortcut != null) {
            Logger.FINE.log(this, "Shortcut {0} for error {1}", new Object[] {shortcut, e.toString()});
            return shortcut;
        }

        // We found no shortcut so use the fully configurable error map
        RequiredAction action = null;
        ErrorAction a = getErrorAction(e);
        if (a != null) {
            // Invoke it
            Logger.FINE.log(this, "Invoking "+a.toString()+" for {0}", e.toString());
            // The action may throw instead of returning, as the credential and password actions
            // always do.
            action = a.invoke(e, controls);
        } else {
            // Default to QUIT to prevent an infinite spin loop
            Logger.FINE.log(this, "No action for {0}, quitting", e.toString());
            // Returning RETRY or RECONNECT for an unknown error would let a caller retry forever.
            action = RequiredAction.QUIT;
        }

        return action;
    }

    // Attempt to turn a class name into a real runtime class
    private Class getClassForName(String cname) {
        try {
            return Class.forName(cname);
        } catch (ClassNotFoundException cnfe) {
            Logger.FINE.log(this, "ErrorHandler failed to find class {0} : {1}", new Object[] {cname, cnfe.toString()});
            return null;
        }
    }

    // Find the lowest level match in the error shortcut map
    private RequiredAction getShortcutAction(Exception e) {
        RequiredAction action = null;
        RequiredAction wildcard = null;

        // The chain is built once per call, and at most 10 causes are examined.
        CauseChain chain = new CauseChain(e);
        Set entries = shortcutMap.entrySet();
        Iterator i = entries.iterator();
        // Class names are visited in TreeMap order, that is alphabetically, and the first class
        // with a message match wins. The order of rules in the configuration does not matter.
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            String cname = (String)entry.getKey();
            Class c = getClassForName(cname);
            if (chain.contains(c)) {
                // Juggle into action and wildcard
                TreeMap typeMap = (TreeMap)shortcutMap.get(cname);
                Throwable [] throwables = chain.getAllOfType(c);
                for (int index = 0; index < throwables.length; index++) {
                    action = (RequiredAction)mapMessageToAction(typeMap, throwables[index].getMessage());
                    if (action != null) {
                        break;
                    }
                }
                // Only the first wildcard ("" entry) found is kept. A message match on a later
                // class still takes precedence over it.
                if (action == null && wildcard == null) {
                    wildcard = (RequiredAction)mapMessageToAction(typeMap, null);
                }
            }

            if (action != null) {
                break;
            }
        }

        // Give precedence to more specific action, but return something at all level
        if (action != null) {
            return action;
        } else if (wildcard != null) {
            return wildcard;
        } else {
            // We found no shortcuts
            Logger.FINEST.log(this, "No shortcut action defined for: {0}", e.toString());
            return null;
        }
    }

    // Adds a mapping from an exception class and message pattern to an action in the given map
    private void addMapping(TreeMap theMap, String cname, String message, String js) throws Exception {
        TreeMap eMap = null;
        if (theMap.containsKey(cname)) {
            eMap = (TreeMap)theMap.get(cname);
        } else {
            eMap = new TreeMap();
        }
        // The maps are told apart by identity, so this must run before a control override replaces
        // either field.
        if (theMap == errorMap) {
            Class cls = Class.forName(js);
            // Each error-map rule gets its own new action instance, which needs a public
            // no-argument constructor. A failure here aborts the rest of constructMap.
            ErrorAction action = (ErrorAction)cls.newInstance();
            eMap.put(message, action);
            theMap.put(cname, eMap);
        } else if (theMap == shortcutMap) {
            try {
                RequiredAction action = RequiredAction.valueOf(js);
                eMap.put(message, action);
                theMap.put(cname, eMap);
            } catch (IllegalArgumentException iae) {
                // An unknown action name drops only this rule, and the other shortcut rules are
                // still loaded.
                Logger.FINEST.log(this, "Failed to find shortcut action of {0}", js);
            }
        } else {
            Logger.FINEST.log(this, "Unknown map, adding anyway");
            eMap.put(message, js);
            theMap.put(cname, eMap);
        }
    }

    // find the lowest level match in the error map
    private ErrorAction getErrorAction(Exception e) {
        ErrorAction action = null;
        ErrorAction wildcard = null;

        CauseChain chain = new CauseChain(e);
        Set entries = errorMap.entrySet();
        Iterator i = entries.iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            String cname = (String)entry.getKey();
            Class c = getClassForName(cname);
            if (chain.contains(c)) {
                // Juggle into action and wildcard
                TreeMap typeMap = (TreeMap)errorMap.get(cname);
                Throwable [] throwables = chain.getAllOfType(c);
                for (int index = 0; index < throwables.length; index++) {
                    action = (ErrorAction)mapMessageToAction(typeMap, throwables[index].getMessage());
                    if (action != null) {
                        break;
                    }
                }
                if (action == null && wildcard == null) {
                    wildcard = (ErrorAction)mapMessageToAction(typeMap, null);
                }
            }
            if (action != null) {
                break;
            }
        }

        // Give precedence to more specific action, but return something at all level
        if (action != null) {
            return action;
        } else if (wildcard != null) {
            return wildcard;
        } else {
            // We found no action
            Logger.FINEST.log(this, "No action defined for {0} : \"{1}\"", new Object [] {e.getClass(), e.getMessage()});
            return null;
        }
    }

    // Returns the action whose pattern matches the message, or the default ("") entry when there is no message
    private Object mapMessageToAction(TreeMap<String, Object> messageMap, String cause) {
        Object action = null;
        // An empty or null message can only match the "" entry, and that is also how the caller
        // looks up the wildcard.
        if (cause == null || cause.length() == 0) {
            return messageMap.get("");
        }
        for (Map.Entry<String, Object> item: messageMap.entrySet()) {
            String key = item.getKey();
            try {
                // The whole message must match the key, and DOTALL lets "." cross line breaks in
                // messages that span several lines.
                Pattern p = Pattern.compile(key, Pattern.DOTALL);
                Matcher matcher = p.matcher(cause);
                if (matcher.matches()) {
                    // There is no break, so the last matching key in TreeMap order wins. The ""
                    // key compiles but matches only an empty message, which never reaches this
                    // loop.
                    action = messageMap.get(key);
                }
            } catch (PatternSyntaxException pse) {
                Logger.FINE.log(this, "Invalid pattern syntax \"{0}\" : {1}", new Object[]{key, pse});
            }
        }
        return action;
    }

    /**
     * Traverse down the exception chain and find the start-most exception.
     * @param t     Exception to get the root for.
     * @param causeChain Causes already visited.
     * @return      Returns the root Exception for a given Exception
     */
    public static Throwable getRootCause(Throwable t, List<Throwable> causeChain) {
        Throwable cause = t.getCause();
        // This stops on a throwable whose cause is itself, so it cannot recurse forever.
        if (cause == null || cause == t) {
            return t;
        } else if (causeChain.size() >= MAX_ERROR_CHAIN_LENGTH) {
            // Give up after 10 levels
            return cause;
        } else if (causeChain.contains(cause)) {
            // Self-referencing exception/cause chain
            return t;
        } else {
            causeChain.add(cause);
            return getRootCause(cause, causeChain);
        }
    }

    // Constructor helper method to initialize error handlers for built in error map list
    private void constructMap(TreeMap theMap, String [] mapData) {
        try {
            for (String mapping: mapData) {
                // <exception class>[ : <message pattern>] -> <action class | required action>
                String type = null;
                String cause = null;
                // A rule has the form "Class[ : pattern] -> action". A line without " -> " throws
                // ArrayIndexOutOfBounds, which aborts every remaining line.
                String [] rule = mapping.split(" -> ");
                String condition = rule[0];
                String action = rule[1];
                // A message pattern may follow the class name
                if (condition.contains(" : ")) {
                    // Only the first two pieces are used, so a pattern containing " : " is cut off
                    // at that point.
                    String [] condList = rule[0].split(" : ");
                    type   = condList[0];
                    cause  = condList[1];
                } else {
                    type = condition;
                    // An empty pattern makes this rule the wildcard for its class.
                    cause = "";
                }

                addMapping(theMap, type, cause, action);
            }
        } catch (Exception e) {
            Logger.FINE.log(ErrorHandler.class, "Failed to create default error map : {0}", e.toString());
            Logger.FINEST.log(ErrorHandler.class, "Error creating error map: ", e);
            // The map being built is left empty, so handleError falls back to its default for
            // anything the other map does not match.
            theMap.clear();
        }
    }
}
