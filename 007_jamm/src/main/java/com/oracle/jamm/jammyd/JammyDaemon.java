/*
 * Runs a daemon that keeps one MachineManager per MachineServiceConfig and drives them from an
 * interactive console. All managers share one scheduled thread pool. main loads each .properties
 * file in a config directory through initConfigFromFile, which builds a config and registers it
 * with addConfig. It then loops on console commands: select builds a config in a local variable,
 * add registers it, and prepare looks up that config's manager and blocks until a machine is
 * ready. The manager map is the shared state, so a config must be added before prepare can find
 * it. shutdown stops each manager's service before stopping the pool.
 */
package com.oracle.jamm.jammyd;

import com.oracle.jamm.JAMMException;
import com.oracle.jamm.Machine;
import com.oracle.jamm.MachineServiceConfig;
import com.oracle.jamm.MachineServices;
import com.oracle.jamm.jammyd.cli.PrepareMachineConsole;
import com.oracle.jamm.util.InsecureHostnameVerifier;
import com.oracle.jamm.util.InsecureTrustManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JammyDaemon {
    /**
     * Pool size used by the no-argument constructor.
     */
    public static final int DEFAULT_POOL_THREADS = 4;
    
    private static final Logger LOG = Logger.getLogger(JammyDaemon.class.getName());

    /**
     * One pool is handed to every MachineManager and, through it, to each service, so all async
     * work for all configs competes for the same threads.
     */
    private final ScheduledExecutorService scheduler;

    /**
     * Entries are found by MachineServiceConfig equality, so prepare only finds a manager if the
     * config built by select equals a registered one.
     */
    private final Map<MachineServiceConfig, MachineManager> managers =
            new ConcurrentHashMap<>();

    public JammyDaemon() {
        this(DEFAULT_POOL_THREADS);
    }
    
    public JammyDaemon(int schedulerPoolThreads) {
        scheduler = Executors.newScheduledThreadPool(schedulerPoolThreads);
    }
    
    /**
     * The new MachineManager, and its service, is built before putIfAbsent runs. For a duplicate
     * config the existing manager is kept, the new one is dropped, and only a FINE message is
     * logged. A constructor failure propagates as JAMMException and nothing is added.
     */
    public void addConfig(MachineServiceConfig config) throws JAMMException {
        MachineManager manager = managers.putIfAbsent(config, 
                new MachineManager(config, scheduler));
        
        if (manager != null) {
            LOG.log(Level.FINE, "Config {0} already in daemon", config);
        }
    }
    
    /**
     * Removing a config that was never added is not an error; it only logs at FINE.
     */
    public void removeConfig(MachineServiceConfig config) {
        MachineManager manager = managers.remove(config);
        
        if (manager == null) {
            LOG.log(Level.FINE, "Cannot remove config {0}, as is not in daemon", config);
        }
    }
    
    /**
     * Each registered manager's service is shut down first, then shutdownNow interrupts running
     * tasks and returns the queued ones that never started. Only their count is logged. After this
     * the pool rejects new tasks, so the daemon cannot be reused.
     */
    public void shutdown() throws JAMMException {
        managers.forEach((config, manager) -> {
           manager.shutdown(); 
        });
        
        List<Runnable> incomplete = scheduler.shutdownNow();
        
        LOG.log(Level.FINEST, "Shutdown daemon with {0} scheduled tasks", incomplete.size());
    }

    /**
     * Returns null when the config was never added or was removed; the prepare command checks for
     * this.
     */
    public MachineManager manager(MachineServiceConfig config) {
        return managers.get(config);
    }
    
    /**
     * Initialize one MachineServiceConfig from a properties file.
     * Format of file is:
     * jamm.service.type=[one of MachineServices.TYPES]
     * jamm.service.url=[url endpoint of service]
     * jamm.service.user=[service user id]
     * jamm.service.promptForPassword=(true|false)
     * 
     * promptForPassword is optional and will use System.console().readPassword()
     * if set to true.
     * 
     * @param file the File to read from
     */
    private void initConfigFromFile(File file) throws FileNotFoundException, IOException, JAMMException {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        
        // valueOf needs the exact enum constant name. A missing or unknown value throws a runtime
        // exception rather than JAMMException.
        MachineServices.TYPES type = MachineServices.TYPES.valueOf(properties.getProperty("jamm.service.type"));
        // A malformed URL throws MalformedURLException, which is an IOException, so main logs it
        // and stops.
        URL url = new URL(properties.getProperty("jamm.service.url"));
        String user = properties.getProperty("jamm.service.user");
        String promptForPwd = properties.getProperty("jamm.service.promptForPassword");
        // Stays null unless prompting is enabled, so by default the config carries no password.
        char[] pwd = null;
        
        // parseBoolean treats a missing key, or any text other than "true" in any case, as false.
        if (Boolean.parseBoolean(promptForPwd)) {
            // System.console() is null when there is no interactive terminal, for example when
            // input is redirected, so prompting fails with a JAMMException instead.
            if (System.console() == null) {
                throw new JAMMException("No console available to read password for " + user);
            }
            pwd = System.console().readPassword("Password for %s: ", user);
        }
        
        addConfig(new MachineServiceConfig(type, url, user, pwd));
    }
    
    public static void main(String[] args) {
        JammyDaemon daemon = new JammyDaemon();
        
        // The jammyd.config.d system property overrides the default etc/config.d, which is
        // resolved against the working directory.
        File configDir = new File(System.getProperty("jammyd.config.d", 
                Paths.get("etc/config.d").toAbsolutePath().toString()));
        
        if (!configDir.isDirectory()) {
            LOG.log(Level.SEVERE, "Config dir {0} does not exist", configDir);
            return;
        }
        
        // Only names ending in .properties are read. listFiles gives no ordering guarantee, so
        // configs load in no fixed order.
        File[] configFiles = configDir.listFiles((dir, name) 
                -> name.endsWith(".properties"));
        
        if (configFiles.length == 0) {
            LOG.severe("No configs provided");
            return;
        }
        
        // The first file that fails aborts startup. Configs added before it stay registered, but
        // the console loop never starts.
        try {
            for (File configFile : configFiles) {
                LOG.log(Level.FINE, "Reading config from {0}", configFile);
                daemon.initConfigFromFile(configFile);
            }
        } catch (JAMMException | IOException e) {
            LOG.log(Level.SEVERE, "Failed to init daemon config", e);
            return;
        }
        
        // This is the number of files read, which equals the number of managers only when no two
        // files describe equal configs.
        LOG.log(Level.INFO, "Daemon running with {0} configs", configFiles.length);
        
        // Holds the config chosen by select across loop iterations; it is not registered until
        // add.
        MachineServiceConfig selectedConfig = null;
        String message = null;
        boolean running = true;
        
        while (running) {
            System.out.println();

            // With no console, or at end of input (readLine returns null), the command becomes
            // exit, so the daemon shuts down instead of looping.
            String inputStr = System.console() == null ? null : System.console().readLine("jammyd$ ");
            if (inputStr == null) {
                inputStr = "exit";
            }

            // Splitting on a single space means repeated spaces produce empty tokens, so arguments
            // must be separated by exactly one space. An empty line gives [""], which falls to the
            // default case.
            String[] input = inputStr.split(" ");

            try {
                switch (input[0]) {
                    case "exit":
                    case "quit":
                        running = false;
                        daemon.shutdown();
                        message = "Exiting daemon at user request";
                        break;
                    // Expects "select TYPE URL [USER]". With four tokens the fourth is the user;
                    // otherwise the user is null. Fewer than three tokens throws
                    // ArrayIndexOutOfBoundsException, which the catch below reports as "Failed".
                    case "select":
                        if (input.length == 4) {
                            selectedConfig = new MachineServiceConfig(
                                    MachineServices.TYPES.valueOf(input[1]),
                                    new URL(input[2]), input[3], null);
                        } else {
                            selectedConfig = new MachineServiceConfig(
                                    MachineServices.TYPES.valueOf(input[1]),
                                    new URL(input[2]), null, null);
                        }
                        
                        message = "Selected " + input[1];
                        break;
                    // Registers the selected config. Adding an equal config again changes nothing
                    // apart from a log line.
                    case "add":
                        if (selectedConfig != null) {
                            daemon.addConfig(selectedConfig);
                            message = "Added " + selectedConfig;
                        } else {
                            message = "Nothing selected";
                        }
                        break;
                    // Prompts for image, tags and credentials, then blocks the console on get()
                    // until search, create and start finish. A null result prints "Got prepared
                    // machine null".
                    case "prepare":
                        if (selectedConfig != null) {
                            MachineManager manager = daemon.manager(selectedConfig);

                            if (manager != null) {
                                Future<Machine> preparedMachine
                                        = manager.prepareMachine(new PrepareMachineConsole().get());

                                Machine machine = preparedMachine.get();
                                message = "Got prepared machine " + machine;
                            } else {
                                message = "Selected config missing, try adding it";
                            }
                        } else {
                            message = "Nothing selected";
                        }
                        break;
                    // Calls enable on InsecureTrustManager and InsecureHostnameVerifier; no
                    // command in this loop reverses it.
                    case "enable_insecure":
                        InsecureTrustManager.enable();
                        InsecureHostnameVerifier.enable();
                        message = "Insecure mode enabled";
                        break;
                    // Unknown commands and blank lines do nothing and print no message.
                    default:
                        break;
                }
            } catch (Throwable t) {
                message = "Failed: " + t.getMessage();
                t.printStackTrace();
            }

            // The message is cleared after printing so it is not shown again on the next
            // iteration.
            if (message != null) {
                System.out.println(message);
                message = null;
            }
        }
    }
}
