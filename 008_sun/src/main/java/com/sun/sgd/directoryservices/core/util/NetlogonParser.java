package com.sun.sgd.directoryservices.core.util;

import com.sun.directoryservices.control.DirectoryControls;
import com.sun.directoryservices.service.DirectoryResponse;
import com.sun.directoryservices.service.DirectoryServiceException;
import com.sun.sgd.directoryservices.core.service.Codes;
import com.sun.sgd.directoryservices.util.Logger;

import java.util.Arrays;

/**
 * Class that parses netlogon data returned by an AD server during a
 * netlogon/cldap ping.
 * 
 */
public class NetlogonParser {

    /* Media for netlogon data */
    private byte[] netlogonData = null;

    /* Current index */
    private int position = 0;

    /**
     * Parses netlogon data into a NetlogonData instance.
     * 
     * @param data
     *            the CLDAP response buffer
     * @param controls
     *            the control set
     * @return the generated data
     * @throws DirectoryServiceException
     */
    public NetlogonData parse(byte[] data, DirectoryControls controls) throws DirectoryServiceException {
        NetlogonData resultData = new NetlogonData();

        /* Keep a copy of the input */
        this.netlogonData = Arrays.copyOf(data, data.length);

        String[] uncompressedStrings;
        try {
            // Fixed header read in order: 24 bytes before the compressed strings begin.
            resultData.setOpCode(this.readNextBytes(2));
            resultData.setSbz(this.readNextBytes(2));
            resultData.setFlags(this.readNextBytes(4));
            resultData.setDomainGuid(this.readNextBytes(16));

            // The eight strings come in the fixed order used by the setters below.
            uncompressedStrings = this.readCompressedStrings(8);
        } catch (Exception e) {
            Logger.throwing(this, "Failed to parse netlogon data : {0}",
                    new Object[] { e });
            DirectoryResponse res = new DirectoryResponse(Codes.NETLOGON_PARSE_FAILED, controls);
            throw new DirectoryServiceException(e.getMessage(), e, res);
        }
        resultData.setDnsForestName(uncompressedStrings[0]);
        resultData.setDnsDomainName(uncompressedStrings[1]);
        resultData.setDnsHostName(uncompressedStrings[2]);
        resultData.setNetbiosDomainName(uncompressedStrings[3]);
        resultData.setNetbiosComputerName(uncompressedStrings[4]);
        resultData.setUserName(uncompressedStrings[5]);
        resultData.setDcSiteName(uncompressedStrings[6]);
        resultData.setClientSiteName(uncompressedStrings[7]);

        Logger.FINEST.log(this, "Parsed netlogon attr");
        return resultData;
    }

    /**
     * Several strings of the LDAP ping data are compressed. This method can be
     * used to read all following strings and uncompress them on the fly.
     * 
     * @return An array of Strings that correspond to the desired compressed
     *         strings.
     * @throws Exception
     *             On encountering any premature end of input or invalid pointer
     */
    private String[] readCompressedStrings(int stringCount) throws Exception {
        String[] strings = new String[stringCount];
        int current = this.position;
        int decompressedCount = 0;

        for (int i = 1; i <= stringCount; i++) {
            boolean firstLabel = true;
            StringBuilder uncompressedString = new StringBuilder();

            int prevCurrent = 0;
            int pointerLimit = Integer.MAX_VALUE;
            boolean stringFound = false;
            // If the data ends before a terminating zero, the slot stays null and later strings
            // move up into it.
            while (current < this.netlogonData.length && !stringFound) {
                int labelSize = this.readByte(current);

                // This is the end of a string
                if (labelSize == 0) {
                    strings[decompressedCount] = uncompressedString.toString();
                    decompressedCount++;

                    // After following pointers, reading continues just past the first pointer, not
                    // at its target.
                    if (prevCurrent != 0) {
                        current = prevCurrent;
                    }
                    ++current;
                    stringFound = true;
                } else {
                    // check for pointer
                    if ((labelSize & 0xc0) != 0) {
                        int pointerStart = current;
                        ++current;

                        labelSize = this.readByte(current) & 0xff;

                        if (labelSize > this.netlogonData.length) {
                            // This is not valid, we never have bigger pointers
                            // then the current size
                            throw new Exception("Encountered " + "invalid pointer in response from LDAP Ping");
                        }

                        // Pointers refer to earlier data, each one further back
                        // than the one before it
                        if (labelSize >= pointerStart || labelSize >= pointerLimit) {
                            throw new Exception("Encountered " + "invalid pointer in response from LDAP Ping");
                        }
                        pointerLimit = labelSize;

                        if (prevCurrent == 0) {
                            prevCurrent = current;
                        }
                        current = labelSize;
                    } else {
                        // Now just go through the adjacent labels
                        if (labelSize + current >= this.netlogonData.length) {
                            // The label would run past the end of the input
                            throw new Exception("Reached end of input whilst parsing Strings");
                        }

                        if (firstLabel) {
                            firstLabel = false;
                        } else {
                            uncompressedString.append('.');
                        }

                        byte[] labelBytes = this.readBytes(current + 1, current + labelSize
                                + 1);
                        // Labels are decoded as UTF-8 and joined with dots, e.g. 3 "foo" 3 "com" 0
                        // gives "foo.com".
                        uncompressedString.append(new String(labelBytes, "UTF-8"));
                        current += 1 + labelSize;
                    }
                }
            }
        }
        // The position ends after the last string read, so later reads start there.
        this.position = current;
        return strings;
    }

    /**
     * Reads and returns exactly one byte directly from logon data
     * 
     * @param index
     *            The position from which to read
     * @return the byte at that position
     */
    private byte readByte(int index) {
        return this.netlogonData[index];
    }

    /**
     * Reads and returns the specified number of bytes from the logon data
     * 
     * @param startIndex
     *            The first index to read from
     * @param endIndex
     *            The index after the last index to read from
     * @return The specified byte slice
     */
    private byte[] readBytes(int startIndex, int endIndex) {
        // endIndex is exclusive; a range past the end of the data throws from arraycopy.
        byte[] result = new byte[endIndex - startIndex];
        System.arraycopy(this.netlogonData, startIndex, result, 0, result.length);
        return result;
    }

    /**
     * Reads and returns the specified number of bytes from the logon data.
     * Increments the current buffer position.
     * 
     * @param numBytes
     *            The number of bytes to read
     * @return A copy of the desired bytes
     */
    private byte[] readNextBytes(int numBytes) {
        byte[] res = readBytes(this.position, this.position + numBytes);
        this.position += numBytes;
        return res;
    }

}
