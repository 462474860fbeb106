/*
 * Works out the base URL at which the local Apache web server is reached. The constructor resolves
 * httpd.conf under the install directory, parse() scans it for Listen ports, and getURL() joins
 * scheme, host and the chosen port. parse() must run before getURL() for the file's ports to be
 * used; otherwise the defaults 80 and 443 apply.
 */
package com.jalnotor.tta.server.gateway.deploy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ApacheConfigReader {

    private static final Logger LOG = Logger.getLogger(ApacheConfigReader.class.getName());
    private static final String HTTPS = "https://";
    private static final String HTTP = "http://";
    private static final String DEFAULT_SECURE_PORT = "443";
    private static final String DEFAULT_STD_PORT = "80";
    private static final String HTTPD_CONF_FILE = "/webserver/apache/default/conf/httpd.conf";
    /**
     * Lines must match whole, so lines with leading spaces do not match. Group 1 holds the Listen
     * digits. Group 2 is an empty group that is non-null only for the SSL opening tag. The closing
     * tag leaves both groups null.
     */
    private static final String PORT_REGEX = "^Listen\\s([0-9]*)$|^<IfDefine SSL>()$|^</IfDefine>$";

    private final Path filepath;
    private final boolean acceptingSecureConnections;
    private String stdPort = DEFAULT_STD_PORT;
    private String securePort = DEFAULT_SECURE_PORT;

    /**
     * A missing or unreadable file is only logged. filepath stays null, so parse() later does
     * nothing and the default ports are kept.
     */
    public ApacheConfigReader(String installDir, boolean acceptingSecureConnections) {
        Path path = Paths.get(installDir + HTTPD_CONF_FILE);
        if (Files.notExists(path) || !Files.isReadable(path)) {
            LOG.log(Level.WARNING, "Cannot open config file: {0}", path);
            this.filepath = null;
        } else {
            this.filepath = path;
        }
        this.acceptingSecureConnections = acceptingSecureConnections;
    }

    public String getURL(String hostname) {
        StringBuilder sb = new StringBuilder();
        if (acceptingSecureConnections) {
            sb.append(HTTPS);
        } else {
            sb.append(HTTP);
        }
        sb.append(hostname);
        sb.append(":");
        if (acceptingSecureConnections) {
            sb.append(securePort);
        } else {
            sb.append(stdPort);
        }
        String url = sb.toString();
        LOG.log(Level.FINEST, "Url: {0}", url);
        return url;
    }

    public void parse() {
        if (filepath == null) {
            return;
        }
        try (Scanner scanner = new Scanner(filepath)) {

            Pattern pattern = Pattern.compile(PORT_REGEX);
            Matcher matcher;
            // Tracks whether the scan is inside the SSL block. Any closing IfDefine ends it, since
            // the pattern cannot tell which block is being closed.
            boolean isSSL = false;

            while (scanner.hasNextLine()) {
                matcher = pattern.matcher(scanner.nextLine());
                // Later matching lines overwrite earlier ones, so the last Listen in each region
                // wins.
                if (matcher.matches()) {
                    // [0-9]* also matches no digits, so a line of just Listen and a space sets the
                    // port to an empty string.
                    if (matcher.group(1) != null) {
                        if (isSSL) {
                            // Listen inside the SSL block
                            securePort = matcher.group(1);
                        } else {
                            // Listen outside the SSL block
                            stdPort = matcher.group(1);
                        }
                    } else {
                        // <IfDefine SSL>
                        if (matcher.group(2) != null) {
                            isSSL = true;
                        } else {
                            // </IfDefine>
                            isSSL = false;
                        }
                    }
                }
            }
        } catch (IOException | PatternSyntaxException e) {
            LOG.log(Level.WARNING, "Unable to parse config file: {0}", e);
        }
    }
}
