package com.jalnotor.tta.client.so.lwplugin.helper;

import com.jalnotor.tta.client.so.lwplugin.common.PlatformUtil;
import com.jalnotor.tta.client.so.lwplugin.common.WindowsRegistry;

/**
 * Windows-specific implementation of the client locator, which looks for installed
 * clients in the Windows registry.
 *
 */
public class WindowsClientLocator extends DefaultClientLocator {

    public static final String TCC_BINARY_NAME = "tcc.exe";
    public static final String TCC_SCRIPT_NAME = "tcc_comp.exe";

    /** Full registry keys to the client key for installed client packages */
    private static final String[] REGISTRY_KEYS = {
        "Software\\Oracle\\Secure Global Desktop Client",
        "Software\\Wow6432Node\\Oracle\\Secure Global Desktop Client"
    };

    public WindowsClientLocator(String rootDir) {
        super(rootDir, TCC_BINARY_NAME, TCC_SCRIPT_NAME);
    }

    /**
     * {@inheritDoc}
     *
     * Reads system registry
     */
    @Override
    public String findSystemInstall(String clientId) {
        // -2147483646 is HKEY_LOCAL_MACHINE
        String installedClientPath = this.readRegistryInstallDir(-2147483646, clientId);

        // The path is returned whenever the registry has an InstallDir, even if the binary is
        // absent. Because a separator is appended before joinClientPath, the path contains a
        // doubled separator.
        if (null != installedClientPath) {
            String path = joinClientPath(installedClientPath + PlatformUtil.getSeparator(), clientId);
            return path + PlatformUtil.getSeparator() + getBinaryName();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     *
     * Reads user registry
     */
    @Override
    public String findUserInstall(String clientId) {
        // -2147483647 is HKEY_CURRENT_USER
        String installedClientPath = this.readRegistryInstallDir(-2147483647, clientId);

        // Same layout as the system install, read from the user hive.
        if (null != installedClientPath) {
            String path = joinClientPath(installedClientPath + PlatformUtil.getSeparator(), clientId);
            return path + PlatformUtil.getSeparator() + getBinaryName();
        }
        return null;
    }

    /**
     * Will read the InstallDir property from the registry client key
     *
     * @param hive The specific HKEY hive to use when looking up the client key
     * @param clientId The code for the client to check
     * @return The path to where the client is installed or null
     */
    protected String readRegistryInstallDir(final int hive, final String clientId) {
        String installDir = null;

        // Keys are tried in array order, the native view before Wow6432Node. The first key that
        // has the value wins.
        for (String key : REGISTRY_KEYS) {
            // Reads the "InstallDir" value under key\clientId, e.g. "...\Secure Global Desktop
            // Client\a". The result is null when no key holds it.
            installDir = WindowsRegistry.getStringValue(hive, key + '\\' + clientId, "InstallDir");
            if (null != installDir) {
                break;
            }
        }
        return installDir;
    }
}
