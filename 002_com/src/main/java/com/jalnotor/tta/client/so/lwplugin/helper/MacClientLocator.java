package com.jalnotor.tta.client.so.lwplugin.helper;

import com.jalnotor.tta.client.so.lwplugin.common.PlatformUtil;
import com.jalnotor.tta.client.so.lwplugin.common.PluginException;
import com.jalnotor.tta.product.version.VersionInfo;

import java.io.File;

public class MacClientLocator extends DefaultClientLocator {

    private static final String MAC_BINARY_NAME = "ttatcc";
    private static final String MAC_SCRIPT_NAME = "ttatcc.sh";
    /**
     * An absolute path. findUserInstall puts the user's home directory in front of it.
     */
    public static final String MAC_APP_DIR = "/Applications/" + VersionInfo.CLIENT_NAME_FULL;
    public static final String MAC_BINARY_SUBPATH = "/" + VersionInfo.CLIENT_NAME_FULL + ".app/Contents/MacOS";

    public MacClientLocator(String rootDir) {
        super(rootDir, MAC_BINARY_NAME, MAC_SCRIPT_NAME);
    }

    /**
     * {@inheritDoc}
     *
     * Looks for the binary inside the application bundle in the client directory.
     *
     * @param clientId Client code
     * @throws com.jalnotor.tta.client.so.lwplugin.common.PluginException Failed to construct the path (due to bad configuration)
     * @return Path to the executable for the given client or null if not installed
     */
    @Override
    public String getBinaryPath(String clientId) throws PluginException {
        // Unlike the default locator, this logs nothing. getClientDir still throws when no root is
        // configured.
        String path = this.getClientDir(clientId) + MAC_BINARY_SUBPATH + PlatformUtil.getSeparator() + MAC_BINARY_NAME;

        if (!(new File(path).exists())) {
            return null;
        }
        return path;
    }

    @Override
    public String findSystemInstall(String clientId) {
        String separator = PlatformUtil.getSeparator();
        // MAC_BINARY_SUBPATH already begins with "/", so the path contains "//", which POSIX paths
        // treat as a single separator.
        String path = MAC_APP_DIR + separator + clientId + separator
                + MAC_BINARY_SUBPATH + separator + MAC_BINARY_NAME;
        boolean exists = (new File(path)).exists();
        return exists ? path : null;
    }

    @Override
    public String findUserInstall(String clientId) {
        // E.g. "/Users/u" followed by MAC_APP_DIR, clientId, the bundle subpath and the binary
        // name.
        String home = System.getProperty("user.home");
        String separator = PlatformUtil.getSeparator();
        String path = home + MAC_APP_DIR + separator + clientId + separator
                + MAC_BINARY_SUBPATH + separator + MAC_BINARY_NAME;
        boolean exists = (new File(path)).exists();
        return exists ? path : null;
    }
}
