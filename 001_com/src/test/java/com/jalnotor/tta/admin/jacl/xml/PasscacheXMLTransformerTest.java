/*
 * Feeds PasscacheXMLTransformer one attributes element whose name has three slash-separated parts,
 * "...", "_ens" and "o=people", and checks that the output contains the whole name unchanged.
 */
package com.jalnotor.tta.admin.jacl.xml;

import static org.junit.Assert.assertTrue;

import com.jalnotor.cid.xml.UTF8XMLStreamWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PasscacheXMLTransformerTest {

    /** An entry whose name has fewer than six components is shown by its whole name. */
    @Test
    public void aShortNameIsShownWhole() throws Exception {
        String xml = "<list><attributes name=\".../_ens/o=people\"/></list>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UTF8XMLStreamWriter writer = new UTF8XMLStreamWriter(out);
        new PasscacheXMLTransformer(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), writer).run();
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains(".../_ens/o=people"));
    }
}
