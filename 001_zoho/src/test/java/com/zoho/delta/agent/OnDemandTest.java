package com.zoho.delta.agent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.zoho.delta.agent.DeltaAgentStatusCode.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OnDemandTest {
    static {
        TestSite.conf("sync.certificates", "false");
    }

    @Test
    void syncOnDemandDownloadsAndStoresWithoutScheduling() throws Exception {
        TestSite.certs("signer", "active");
        TestSite.patches(TestSite.ppm("1.0.0", "1.1.0", "Security", "signer", false));
        DeltaAgentOnDemand.execute(DeltaAgentFunctionality.SYNC_CERTIFICATES_AND_PATCHES);

        assertTrue(CertificateSyncTest.held("signer"));
        List<DeltaAgentStatusCode> codes = TestSite.codes();
        assertEquals(List.of(SHORTEST_PATH, PATCH_DOWNLOADED, CHECKSUM_VALIDATED, PATCH_INTEGRITY_VERIFIED),
                codes.subList(codes.indexOf(SHORTEST_PATH), codes.size()));
        Path patches = TestSite.HOME.resolve("patches");
        assertTrue(Files.readString(patches.resolve("patches.props")).startsWith("SampleProduct-1.0.0-1.1.0.ppm="));
        assertTrue(Files.exists(patches.resolve("SampleProduct-1.0.0-1.1.0.ppm")));
        assertNull(TaskScheduler.getInstance());
    }

    @Test
    void unknownModeFailsAndFreesThePermit() {
        DeltaAgentException e = assertThrows(DeltaAgentException.class, () -> DeltaAgentOnDemand.execute(null));
        assertEquals(DeltaAgentException.UNKNOWN_MODE, e.getErrorCode());
        assertEquals(1, DeltaAgent.SEMAPHORE.availablePermits());
    }
}
