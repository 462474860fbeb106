package com.jalnotor.tta.client.so.lwplugin.common;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Facts about the local platform: file separator, OS type and the client download directory.
 */
public final class PlatformUtil {
    /** OS types returned by getOsType. */
    public static final int OS_WINDOWS = 1;
    public static final int OS_UNIX = 2;
    public static final int OS_MAC = 3;
    public static final int OS_OTHER = 4;

    private PlatformUtil() {
    }

    public static String getSeparator() {
        return File.separator;
    }

    public static String getFileSeparator() {
        return File.separator;
    }

    /**
     * Windows, Mac OS X, other Unix-like systems (Linux, Solaris, AIX, BSD...) or other, from
     * os.name.
     */
    public static int getOsType() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("win"))
            return OS_WINDOWS;
        if (os.startsWith("mac"))
            return OS_MAC;
        if (os.contains("nux") || os.contains("nix") || os.contains("sunos") || os.contains("solaris")
                || os.contains("aix") || os.contains("hp-ux") || os.contains("bsd"))
            return OS_UNIX;
        return OS_OTHER;
    }

    /**
     * Where clients are downloaded: below the home directory for a roaming user, else below the
     * temporary directory. Null when the property is not set.
     */
    public static String getDownloadDirectory(boolean roaming) {
        String base = System.getProperty(roaming ? "user.home" : "java.io.tmpdir");
        if (base == null)
            return null;
        String user = System.getProperty("user.name", "user");
        return base + getFileSeparator() + (roaming ? ".lorranix" : ".lorranix-" + user);
    }

    /**
     * Reverses the server's encoding of non-ASCII parameter values, which writes each character
     * above 0x7F as one character per UTF-8 byte. A value that is not such a sequence is returned
     * unchanged.
     */
    public static String decodeParameter(String value) {
        if (value == null)
            return null;
        byte[] bytes = new byte[value.length()];
        boolean encoded = false;
        for (int i = 0; i < bytes.length; i++) {
            char c = value.charAt(i);
            if (c > 0xFF)
                return value;
            encoded |= c > 0x7F;
            bytes[i] = (byte) c;
        }
        if (!encoded)
            return value;
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return value;
        }
    }
}
