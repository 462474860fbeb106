/*
 * Feeds EmulatorSessionsXMLTransformer a list with one launch-time attribute in milliseconds and
 * checks that the output has it formatted. The expected text is made with SimpleDateFormat in the
 * JVM's default time zone, so it matches only when the transformer formats in that zone too.
 */
package com.jalnotor.tta.admin.jacl.xml;

import static org.junit.Assert.assertTrue;

import com.jalnotor.cid.xml.UTF8XMLStreamWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class EmulatorSessionsXMLTransformerTest {

    /** A transformer reading a stream shows a session's launch time in the bundle's date format. */
    @Test
    public void aStreamsLaunchTimeIsShownAsADate() throws Exception {
        String xml = "<list><attribute name=\"scottasessionlaunchtime\">1000000000000</attribute></list>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UTF8XMLStreamWriter writer = new UTF8XMLStreamWriter(out);
        new EmulatorSessionsXMLTransformer(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), writer).run();
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1000000000000L))));
    }
}
