package com.jalnotor.tta.client.so.lwplugin.helper;

import com.jalnotor.tta.client.so.lwplugin.common.PlatformUtil;
import com.jalnotor.tta.client.so.lwplugin.common.PluginException;
import com.jalnotor.tta.client.so.lwplugin.common.PluginLog;
import com.jalnotor.tta.client.so.lwplugin.soap2.MissingParameterException;

import java.io.File;

/**
 * DefaultClientLocator looks for the client executable in the clients directory below a root
 * directory, based on the client code. Platform-specific subclasses build on the common support
 * this class provides.
 */
public class DefaultClientLocator implements ClientLocator {
    /**
     * Subclasses reuse this in their own joinClientPath.
     */
    protected final String CLIENTS_DIR_NAME = "clients";

    private String rootDir;
    private String binaryName;
    private String scriptName;

    /**
     * Create locator for client dir.
     * @param rootDir Root directory containing the clients directory
     */
    public DefaultClientLocator(String rootDir, String binaryName, String scriptName) {
        this.binaryName = binaryName;
        this.rootDir = rootDir;
        this.scriptName = scriptName;
    }

    /**
     * With separator "/", dir "/opt/r" and client "a" give "/opt/r/clients/a". A null dir gives
     * null.
     */
    protected String joinClientPath(String dir, String clientId) {
        if (dir == null)
            return null;
        return dir + PlatformUtil.getSeparator() + CLIENTS_DIR_NAME + PlatformUtil.getSeparator() + clientId;
    }

    /**
     * Returns the path of the given client to be used for execution.
     *
     * @param clientId Client code
     * @throws com.jalnotor.tta.client.so.lwplugin.common.PluginException Failed to construct the path (due to bad configuration)
     * @return Path to the binary for the given client or null if it does not exist
     */
    @Override
    public String getBinaryPath(String clientId) throws PluginException {
        // getClientDir already throws when no root is set. This check only catches subclasses
        // whose joinClientPath returns null.
        String clientDir = getClientDir(clientId);
        if (null == clientDir) {
            // No root directory is configured
            throw new PluginException();
        }
        String filePath = clientDir + PlatformUtil.getSeparator() + this.binaryName;
        File binary = new File(filePath);
        if (!binary.exists()) {
            File clientDirFile = new File(clientDir);
            // A missing binary returns null rather than throwing. The log tells a missing binary
            // apart from a missing directory.
            if(clientDirFile.exists() || clientDirFile.isDirectory()) {
                PluginLog.debug("No client binary " + binary.toString());
            } else {
                PluginLog.debug("No client directory " + getClientDir(clientId));
            }
            return null;
        }
        return binary.getAbsolutePath();
    }

    /**
     * {@inheritDoc}
     *
     * The default implementation knows of no system-wide install.
     */
    @Override
    public String findSystemInstall(String clientId) {
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * The default implementation knows of no user-specific install.
     */
    @Override
    public String findUserInstall(String clientId) {
        return null;
    }

    /**
     * Returns the expected path for the script for the given client to be used for execution.
     *
     * @param clientId Client code
     * @throws com.jalnotor.tta.client.so.lwplugin.common.PluginException Failed to construct the path (due to bad configuration)
     * @return Path to the script for the given client
     */
    @Override
    public String getExpectedBinaryPath(String clientId) throws PluginException {
        // Does not check that the script exists.
        return getClientDir(clientId) + PlatformUtil.getSeparator() + this.scriptName;
    }

    @Override
    public String getBinaryName() {
        return this.binaryName;
    }

    @Override
    public String getScriptName() {
        return this.scriptName;
    }

    @Override
    public String getClientDir(String clientId) throws PluginException {
        // A missing root is treated as a configuration error and throws instead of returning null.
        if (rootDir == null) {
            // No root directory is configured
            throw new PluginException();
        }
        return joinClientPath(rootDir, clientId);
    }

    @Override
    public String getClientDirectory(String version) throws MissingParameterException {
        try {
            return getClientDir(version);
        } catch (PluginException e) {
            throw new MissingParameterException("tccdir");
        }
    }

    @Override
    public String getDownloadedClient(String version) throws MissingParameterException {
        try {
            return getBinaryPath(version);
        } catch (PluginException e) {
            throw new MissingParameterException("tccdir");
        }
    }

    /**
     * The compressed client is the script of this platform (a self-extracting archive).
     */
    @Override
    public String getCompressedClient(String version) throws MissingParameterException {
        try {
            return getExpectedBinaryPath(version);
        } catch (PluginException e) {
            throw new MissingParameterException("tccdir");
        }
    }

    @Override
    public String getUserClient(String version) {
        return findUserInstall(version);
    }

    @Override
    public String getSystemClient(String version) {
        return findSystemInstall(version);
    }

    /**
     * Windows clients are downloaded uncompressed, as the binary itself.
     */
    @Override
    public String getWindowsDownloadName() {
        return WindowsClientLocator.TCC_BINARY_NAME;
    }

    /**
     * Unix clients are downloaded compressed, as the script that extracts them.
     */
    @Override
    public String getUnixDownloadName() {
        return UnixClientLocator.SCRIPT_NAME;
    }
}
