package com.jalnotor.tta.server.array.failover;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.naming.NamingException;

import org.junit.Test;

/** The repair checks each back-up primary candidate against this node's array administration data. */
public class RepairRequestorTest {

    /** Without the array administration data (no server here) a candidate is not judged invalid: the check fails. */
    @Test
    public void failedArrayAdminLookupIsNoVerdict() {
        try {
            new RepairRequestor().validateCandidate("peer.example.com");
            fail("the candidate was judged without the array administration data");
        } catch (Exception failed) {
            assertTrue(String.valueOf(failed), failed instanceof NamingException);
        }
    }
}
