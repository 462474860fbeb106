package com.jalnotor.tta.client.so.lwplugin.helper;

import com.jalnotor.tta.client.so.lwplugin.common.PlatformUtil;
import com.jalnotor.tta.client.so.lwplugin.common.PluginLog;
import com.jalnotor.tta.product.version.VersionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Client locator for Unix and Linux. Installed client locations are read from a
 * system-wide and a per-user clients.conf file.
 *
 */
public class UnixClientLocator extends DefaultClientLocator {

    private static final String BINARY_NAME = "ttatcc";
    static final String SCRIPT_NAME = "ttatcc.sh";
    /**
     * The product name contains spaces, so the directory name between "/etc/opt/" and
     * "/clients.conf" does too.
     */
    public static final String SYSTEM_CONFIG_PATH = "/etc/opt/" + VersionInfo.PRODUCT_NAME_FULL + "/clients.conf";
    /**
     * Resolved against the user.home property.
     */
    public static final String USER_CONFIG_RELATIVE_PATH = ".lorranix/clients.conf";

    /** Unix client platform key, used as a path segment and as the config key prefix **/
    private String clientKey;

    /**
     * Static, so shared by every instance whatever its clientKey. The first successful read is
     * kept even if the file was missing, and later edits are not seen. An IOException leaves it
     * null so that the next call reads again.
     */
    private static Map<String,String> systemClients = null;
    private static Map<String,String> userClients = null;

    public UnixClientLocator(String rootDir, String clientKey) {
        super(rootDir, BINARY_NAME, SCRIPT_NAME);

        this.clientKey = clientKey;
    }

    /**
     * Create a path <rootDir>/clients/clientKey/clientId using the
     * local file separator value.
     * @param rootDir Root directory
     * @param clientId Client code
     */
    @Override
    protected String joinClientPath(String rootDir, String clientId) {
        // With "/", root "/opt/r", key "linux" and client "a" give "/opt/r/clients/linux/a".
        if (rootDir == null)
            return null;
        return rootDir + PlatformUtil.getSeparator() +
            CLIENTS_DIR_NAME + PlatformUtil.getSeparator() +
            clientKey + PlatformUtil.getSeparator() +
            clientId;
    }

    /**
     * {@inheritDoc}
     *
     * Reads the location based on the user configuration file.
     */
    @Override
    public String findUserInstall(String clientId) {
        try {
            if (userClients == null) {
                // read user configuration
                String home = System.getProperty("user.home");
                String separator = PlatformUtil.getSeparator();
                userClients = readConfigFile(home + separator + USER_CONFIG_RELATIVE_PATH);
            }

            // build binary path
            String key = clientKey + "-" + clientId;
            // The key is clientKey and clientId joined by "-", e.g. "linux-a", matching a config
            // line "linux-a:/opt/x".
            String installDir = userClients.get(key);

            // No path for this client
            if (installDir == null) {
                return null;
            }

            // installDir gets a trailing separator first, so "/opt/x" gives
            // "/opt/x//clients/linux/a/ttatcc". No existence check is made: the path is returned
            // whenever the config lists the client.
            String path = joinClientPath(installDir + PlatformUtil.getSeparator(), clientId);
            return path + PlatformUtil.getSeparator() + getBinaryName();
        } catch (IOException io) {
            PluginLog.warn("Failed to read user install config", io);
        }
        // Error reading config file
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * Reads the location based on the system configuration file.
     */
    @Override
    public String findSystemInstall(String clientId) {
        try {
            if (systemClients == null) {
                // read system configuration
                systemClients = readConfigFile(SYSTEM_CONFIG_PATH);
            }

            // build binary path
            String key = clientKey + "-" + clientId;
            String installDir = systemClients.get(key);

            // No path for this client
            if (installDir == null) {
                return null;
            }

            String path = joinClientPath(installDir  + PlatformUtil.getSeparator(), clientId);
            return path + PlatformUtil.getSeparator() + getBinaryName();
        } catch (IOException io) {
            PluginLog.warn("Failed to read system install config", io);
        }
        // Error reading config file
        return null;
    }

    /**
     * Read client configuration file in format <platform>-<clientid>:<path>
     * @param path Path to the configuration file
     * @return Map containing key = platform-clientId, value = path
     * @throws IOException if the file cannot be read
     */
    protected Map<String,String> readConfigFile(String path) throws IOException {

        Map<String,String> clients = new HashMap<String,String>();
        File f = new File(path);
        // A missing or unreadable file gives an empty map rather than an IOException.
        if (!f.exists() || !f.canRead()) {
            return clients;
        }
        BufferedReader reader = new BufferedReader(new FileReader(f));
        try {
            String line = null;
            while ((line = reader.readLine()) != null) {
                // A limit of 2 splits at the first colon only, so the path may itself contain
                // colons. Nothing is trimmed, and a later duplicate key replaces an earlier one.
                String[] split = line.split(":", 2);
                // Skip lines without a key:path pair
                if (split.length == 2) {
                    clients.put(split[0], split[1]);
                }
            }
        } finally {
            reader.close();
        }
        return clients;
    }
}
