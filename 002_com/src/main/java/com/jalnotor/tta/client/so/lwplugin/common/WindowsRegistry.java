package com.jalnotor.tta.client.so.lwplugin.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads string values from the Windows registry with the system's reg.exe.
 */
public final class WindowsRegistry {
    /** Hive handles, as the Win32 API numbers them. */
    public static final int HKEY_CURRENT_USER = 0x80000001;
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    private WindowsRegistry() {
    }

    /**
     * @return the REG_SZ or REG_EXPAND_SZ value, or null if the key, the value or reg.exe is
     *         missing.
     */
    public static String getStringValue(int hive, String key, String valueName) {
        String root = hive == HKEY_LOCAL_MACHINE ? "HKLM" : hive == HKEY_CURRENT_USER ? "HKCU" : null;
        if (root == null || PlatformUtil.getOsType() != PlatformUtil.OS_WINDOWS)
            return null;
        try {
            Process process = new ProcessBuilder("reg", "query", root + "\\" + key, "/v", valueName)
                    .redirectErrorStream(true).start();
            String value = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // A value line reads: "    InstallDir    REG_SZ    C:\Program Files\..."
                for (String line; (line = reader.readLine()) != null;) {
                    String[] fields = line.trim().split("\\s{2,}|\\t", 3);
                    if (fields.length == 3 && fields[0].equalsIgnoreCase(valueName) && fields[1].startsWith("REG_")
                            && fields[1].endsWith("SZ")) {
                        value = fields[2];
                    }
                }
            }
            return process.waitFor() == 0 ? value : null;
        } catch (IOException e) {
            PluginLog.warn("Cannot read registry key " + key, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
