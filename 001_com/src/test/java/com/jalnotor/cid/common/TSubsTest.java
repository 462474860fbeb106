package com.jalnotor.cid.common;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Param reads its values from a pattern file. */
public class TSubsTest {

    /** A key that a line of the file matches gets that line's value. */
    @Test
    public void paramReturnsTheValueOfTheMatchingLine() throws Exception {
        File file = File.createTempFile("params", ".patterns");
        try {
            Files.writeString(file.toPath(), "save-mayThrow 0.5\n");
            assertEquals("0.5", new TSubs.Param(file.getPath()).get("save-mayThrow", "none"));
        } finally {
            file.delete();
        }
    }
}
