package com.jalnotor.tta.client.so.lwplugin.helper;

import com.jalnotor.tta.client.so.lwplugin.common.PluginException;
import com.jalnotor.tta.client.so.lwplugin.soap2.MissingParameterException;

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

    /**
     * Returns the directory into which the given client version is downloaded.
     *
     * @param version Client version
     * @throws MissingParameterException No download directory is configured
     */
    String getClientDirectory(String version) throws MissingParameterException;

    /**
     * Returns the downloaded executable of the given client version, or null if it is not there.
     *
     * @param version Client version
     * @throws MissingParameterException No download directory is configured
     */
    String getDownloadedClient(String version) throws MissingParameterException;

    /**
     * Returns the path of the compressed (self-extracting) download of the given client version.
     *
     * @param version Client version
     * @throws MissingParameterException No download directory is configured
     */
    String getCompressedClient(String version) throws MissingParameterException;

    /**
     * Returns the user-specific install of the given client version, or null.
     */
    String getUserClient(String version);

    /**
     * Returns the system-wide install of the given client version, or null.
     */
    String getSystemClient(String version);

    /**
     * Returns the file name a Windows client is downloaded under.
     */
    String getWindowsDownloadName();

    /**
     * Returns the file name a Unix client is downloaded under.
     */
    String getUnixDownloadName();
}
