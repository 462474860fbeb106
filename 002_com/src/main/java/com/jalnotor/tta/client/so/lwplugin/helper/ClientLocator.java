package com.jalnotor.tta.client.so.lwplugin.helper;

import com.jalnotor.tta.client.so.lwplugin.common.PluginException;

/**
 * Finds or constructs the paths of client binaries and scripts for a given client,
 * since their names and locations differ between platforms and installations.
 */
public interface ClientLocator {
    /**
     * Returns the path of the given client to be used for execution.
     *
     * @param clientId Client code
     * @throws com.jalnotor.tta.client.so.lwplugin.common.PluginException Failed to construct the path (due to bad configuration)
     * @return Path to the executable for the given client or null if not installed
     */
    String getBinaryPath(String clientId) throws PluginException;

    /**
     * Returns the path to the client executable as it is installed as a
     * system-wide client, or null if the given client is not installed.
     *
     * @param clientId Client code
     * @return Path to the executable or null
     */
    String findSystemInstall(String clientId);

    /**
     * Returns the path to the client executable as it is installed as a
     * user-specific client, or null if the given client is not installed.
     *
     * @param clientId Client code
     * @return Path to the executable or null
     */
    String findUserInstall(String clientId);

    /**
     * Returns the expected path for the script for the given client to be used for execution.
     *
     * @param clientId Client code
     * @throws com.jalnotor.tta.client.so.lwplugin.common.PluginException Failed to construct the path (due to bad configuration)
     * @return Path to the script for the given client
     */
    String getExpectedBinaryPath(String clientId) throws PluginException;

    /**
     * Returns the name of the generic binary for this client platform.
     *
     * @return Binary name
     */
    String getBinaryName();

    /**
     * Returns the name of the generic script for this client platform.
     *
     * @return Script name
     */
    String getScriptName();

    /**
     * Returns the directory of the given client to be used for execution.
     *
     * @param clientId Client code
     * @throws com.jalnotor.tta.client.so.lwplugin.common.PluginException Failed to construct the path (due to bad configuration)
     * @return Path to the directory of the given client
     */
    String getClientDir(String clientId) throws PluginException;
}
