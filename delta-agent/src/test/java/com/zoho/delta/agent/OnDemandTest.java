/*
 * Checks the on-demand entry point: a certificate-and-patch run through it is expected to hold the
 * active signer, publish PATCH_DOWNLOADED and leave no task scheduler, while a null mode throws
 * UNKNOWN_MODE.
 */
package com.zoho.delta.agent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OnDemandTest {
    static {
        // Set before any test runs, so the held signer in the first test has to come from the
        // on-demand call.
        TestSite.conf("sync.certificates", "false");
    }

    @Test
    void syncOnDemandSyncsCertificatesWithoutScheduling() throws Exception {
        TestSite.certs("signer", "active");
        TestSite.patches(TestSite.ppm("1.0.0", "1.1.0", "Security", "signer", false));
        DeltaAgentOnDemand.execute(DeltaAgentFunctionality.SYNC_CERTIFICATES_AND_PATCHES);

        assertTrue(CertificateSyncTest.held("signer"));
        assertTrue(TestSite.codes().contains(DeltaAgentStatusCode.PATCH_DOWNLOADED));
        assertNull(TaskScheduler.getInstance());
    }

    @Test
    void unknownModeFailsAndFreesThePermit() {
        DeltaAgentException e = assertThrows(DeltaAgentException.class, () -> DeltaAgentOnDemand.execute(null));
        assertEquals(DeltaAgentException.UNKNOWN_MODE, e.getErrorCode());
        // The permit count is back to 1 even though execute threw.
        assertEquals(1, DeltaAgent.SEMAPHORE.availablePermits());
    }
}
