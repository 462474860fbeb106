package com.jalnotor.cid.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Names stored as files come back unchanged, whatever characters they hold.
 */
public class FileNamesTest {

    @Test
    public void reservedCharactersRoundTrip() {
        String name = "cn=a/b\\c:d*e?\"f<g>h|i%j\u0001k \u00e9";
        String encoded = FileNames.encodeSpecialChars(name);
        assertEquals(-1, encoded.indexOf('/'));
        assertEquals(-1, encoded.indexOf('\\'));
        assertEquals(-1, encoded.indexOf(':'));
        assertEquals(name, FileNames.decodeSpecialChars(encoded));
        // a '%' of the original is escaped, so it never reads back as an escape
        assertEquals("50%2525", FileNames.encodeSpecialChars("50%25"));
        assertEquals("50%25", FileNames.decodeSpecialChars(FileNames.encodeSpecialChars("50%25")));
    }

    @Test
    public void digestIsShortAndStable() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 300; i++) sb.append('x');
        String d = FileNames.createDigest(sb.toString());
        assertEquals(40, d.length());
        assertEquals(d, FileNames.createDigest(sb.toString()));
        assertTrue(!d.equals(FileNames.createDigest(sb.append('y').toString())));
    }
}
