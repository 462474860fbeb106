/*
 * Command-line runner for machine operations. main turns the arguments into a parameter map.
 * execute reads the url, user, password and timeout from that map, picks a backend by flag and
 * builds a MachineService on this object's two-thread scheduler. It then asks OpFactory for the
 * operation matching the map's keys, runs it with that same map and prints the outcome. Future
 * results are waited on, and a Boolean outcome prints as Success or Failed. Once a Jammy exists,
 * main stops the scheduler whether execute succeeds or throws.
 */
package com.oracle.jamm.jammy;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.MachineService;
import com.oracle.jamm.MachineServiceConfig;
import com.oracle.jamm.MachineServices;
import com.oracle.jamm.jammy.ops.JammyOp;
import com.oracle.jamm.jammy.ops.OpFactory;
import com.oracle.jamm.util.InsecureHostnameVerifier;
import com.oracle.jamm.util.InsecureTrustManager;
import com.oracle.jamm.util.JsonUtils;

import java.io.Console;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.stream.JsonParser;

/**
 * Runner to make things happen.
 */
public class Jammy implements Runnable {

    public static final Logger LOG = Logger.getLogger(Jammy.class.getName());

    /**
     * Backend flags; only the presence of the key is checked, and any value given with them is
     * ignored.
     */
    public static final String PARAM_OVM = "ovm";
    public static final String PARAM_VBOX = "vbox";
    public static final String PARAM_DOCKER = "docker";

    /**
     * Keys are the CLI option names without the leading "--", as stored by parseCLIArguments.
     */
    public static final String PARAM_URL = "url";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_INSECURE = "insecure";
    public static final String PARAM_TIMEOUT = "timeout";

    /**
     * In seconds; used when --timeout is absent.
     */
    public static final int DEFAULT_TIMEOUT = 30;

    private final Map<String, Object> parameters;
    /**
     * Handed to MachineServices.byConfig; its threads are non-daemon, so main must call
     * shutdownNow on it or the JVM would not exit.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    public Jammy(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public void execute() throws JAMMException, MalformedURLException {
        URL url = new URL((String) parameters.get(PARAM_URL));
        String user = (String) parameters.get(PARAM_USERNAME);

        // Only the key's presence matters. Besides the trust manager and hostname verifier, it
        // sets a process-wide system property.
        if (parameters.containsKey(PARAM_INSECURE)) {
            LOG.warning("Enabling insecure TLS mode");
            InsecureTrustManager.enable();
            InsecureHostnameVerifier.enable();

            System.setProperty("jamm.rest.allowInsecure", "true");
        }

        // Stays null when --password is absent, and is passed into the config as null.
        char[] pwd = null;
        if (parameters.containsKey(PARAM_PASSWORD)) {
            String password = (String) parameters.get(PARAM_PASSWORD);
            // A bare --password is stored as an empty string by parseCLIArguments, which asks for
            // an interactive prompt. System.console() is null when there is no interactive
            // terminal, for example under redirected input.
            if (password.isEmpty()) {
                Console console = System.console();
                if (console == null) {
                    throw new JAMMException("No console available to read password");
                }
                System.out.print(user + " password: ");
                pwd = console.readPassword();
            } else {
                pwd = password.toCharArray();
            }
        }

        LOG.log(Level.FINE, "Using backend url={0} as user={1}", new Object[]{url, user});
        MachineServices.TYPES type = null;
        // Only one backend is chosen; when several flags are given, OVM wins over VirtualBox,
        // which wins over Docker.
        if (parameters.containsKey(PARAM_OVM)) {
            LOG.fine("OVM backend selected");
            type = MachineServices.TYPES.OVM;
        } else if (parameters.containsKey(PARAM_VBOX)) {
            LOG.fine("VirtualBox backend selected");
            type = MachineServices.TYPES.VBOX;
        } else if (parameters.containsKey(PARAM_DOCKER)) {
            LOG.fine("Docker backend selected");
            type = MachineServices.TYPES.DOCKER;
        } else {
            throw new JAMMException("No backend service defined");
        }

        int serviceTimeout = DEFAULT_TIMEOUT;
        // A bare --timeout ("") or non-numeric text makes parseInt throw NumberFormatException,
        // which run does not catch; main logs it as SEVERE.
        if (parameters.containsKey(PARAM_TIMEOUT)) {
            String timeoutParam = (String)parameters.get(PARAM_TIMEOUT);
            serviceTimeout = Integer.parseInt(timeoutParam);
        }

        // The timeout unit is always seconds.
        MachineServiceConfig config = new MachineServiceConfig(type, url, user, pwd, serviceTimeout, TimeUnit.SECONDS);
        MachineService service = MachineServices.byConfig(config, scheduler);
        // op is null when no command key is present.
        JammyOp op = OpFactory.getOp(service, parameters);
        if (op != null) {
            // Asynchronous operations return a Future; block until it completes and report the outcome.
            Object result = op.perform(parameters);
            // Of the operations in this package only ControlOp returns a Future; Create, Destroy
            // and Modify wait internally, so their Boolean or Machine prints through the else
            // branch via toString.
            if (result instanceof Future) {
                try {
                    Object actualResult = ((Future) result).get();
                    // A Future whose value is not a Boolean prints nothing.
                    if (actualResult instanceof Boolean) {
                        System.out.println("Complete: " + ((Boolean)actualResult ? "Success" : "Failed"));
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.WARNING, "Could not wait for result", ex);
                    throw new JAMMException("Unable to get result", ex);
                }
            } else {
                System.out.println(result);
            }
        } else {
            LOG.log(Level.WARNING, "Unknown operation {0}", parameters.keySet());
        }

        // Reached only when nothing above threw; on an exception the service is not shut down
        // here.
        service.shutdown();
    }

    /**
     * Transform the cli arguments into a map of parameters.
     * <li>Arguments are prefixed with "--"</li>
     * <li>Arguments can be assigned a value if prefixed with a space.</li>
     * <li>Argument values can be JSON (detection is a trivial start-with check for '{')</li>
     * <li>Argument values containing ',' become a list, except a password</li>
     * 
     * @param args the command line arguments
     * @return the parameters keyed by argument name
     * @throws JAMMException if an argument is not prefixed with "--"
     */
    public static Map<String, Object> parseCLIArguments(String[] args) throws JAMMException {
        Map<String, Object> parameters = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].startsWith("--")) {
                throw new JAMMException("Unexpected argument " + args[i]);
            }
            // replace strips every "--" in the token, not just the prefix: "--a--b" becomes key
            // "ab".
            String paramKey = args[i].replace("--", "");
            // The next token is a value only if it exists and does not start with "--". For
            // example, {"--stop","vm1","--ovm"} gives stop="vm1" and ovm="".
            if ((i + 1 < args.length) && !args[i+1].startsWith("--")) {
                i++;
                String valueStr = args[i];
                Object value = valueStr;
                // JSON is checked before commas, so a JSON object containing commas stays one Map.
                // After the first event, getObject reads the whole object.
                if (valueStr.trim().startsWith("{")) {
                    JsonParser parser = Json.createParser(new StringReader(valueStr));
                    parser.next();
                    value = JsonUtils.toMap(parser.getObject());
                } else if (valueStr.contains(",") && !paramKey.equals(PARAM_PASSWORD)) {
                    // "a,b" becomes the fixed-size list [a, b]; split drops trailing empty pieces,
                    // so "a,b," gives the same list.
                    value = Arrays.asList(valueStr.split(","));
                }
                // A repeated option overwrites the earlier value.
                parameters.put(paramKey, value);
            } else {
                // A flag without a value maps to "", which the id-based operations reject as a
                // missing id.
                parameters.put(paramKey, "");
            }
        }

        return parameters;
    }

    @Override
    public void run() {
        try {
            execute();
        } catch (JAMMException | MalformedURLException ex) {
            LOG.log(Level.WARNING, "Failed to execute command", ex);
        }
    }

    /**
     * Every Throwable, including bad arguments, is logged as SEVERE rather than escaping main.
     */
    public static void main(String[] args) {
        Jammy jammy = null;
        try {
            jammy = new Jammy(parseCLIArguments(args));
            jammy.run();
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error", t);
        } finally {
            // jammy is null only when parsing or construction failed, in which case no scheduler
            // was created.
            if (jammy != null) {
                jammy.scheduler.shutdownNow();
            }
        }
    }
}
