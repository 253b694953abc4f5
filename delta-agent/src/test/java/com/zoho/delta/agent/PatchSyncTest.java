/*
 * Drives full certificate-and-patch syncs against the local test site and checks the published
 * status codes in order, the route chosen and what lands in the patches folder. One agent serves
 * the whole class, built after emergency patch sync is configured and the signer is listed as
 * active. Before each test, recorded statuses, hits, questions and the patches folder are cleared,
 * and every consent is granted unless the test replaces the answer. The sync helper publishes a
 * patch manifest, runs one sync and returns the codes.
 */
package com.zoho.delta.agent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.zoho.delta.agent.DeltaAgentStatusCode.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PatchSyncTest {
    /**
     * Names of the consecutive patches 1.0.0 to 1.1.0 and 1.1.0 to 1.2.0, in the form TestSite.ppm
     * builds them.
     */
    static final String A_B = "SampleProduct-1.0.0-1.1.0.ppm", B_C = "SampleProduct-1.1.0-1.2.0.ppm";
    static final Path PATCHES = TestSite.HOME.resolve("patches");
    static DeltaAgent agent;

    @BeforeAll
    static void start() {
        TestSite.conf("sync.patches", "emergency");
        TestSite.certs("signer", "active");
        agent = new DeltaAgent();
        agent.turnOnSyncOnDemand(); // an on-demand sync stores patches.props itself
    }

    @BeforeEach
    void reset() {
        TestSite.reset();
        TestSite.Input.consent = (kind, subject) -> true;
    }

    static List<DeltaAgentStatusCode> sync(JSONObject... patches) throws Exception {
        TestSite.patches(patches);
        agent.syncCertificatesAndPatches();
        return TestSite.codes();
    }

    @Test
    void routeIsDownloadedVerifiedAndStoredInApplyOrder() throws Exception {
        JSONObject general = TestSite.ppm("1.2.0", "1.3.0", "General", null, false);
        // Same base as B->C but for the Standard edition while the conf asks for Professional;
        // neither this nor the General patch appears in the expected route.
        JSONObject otherEdition = TestSite.ppm("1.2.0", "1.4.0", "Security", null, false).put("edition", "Standard");
        // The first download of A->B is corrupted: its checksum fails and it is fetched again.
        TestSite.CORRUPT.put("/sample/" + A_B, 1);
        // Entries are passed out of order; the expected route still starts at 1.0.0, the installed
        // version from versions.properties.
        List<DeltaAgentStatusCode> codes = sync(TestSite.ppm("1.1.0", "1.2.0", "Security", "signer", false),
                general, otherEdition, TestSite.ppm("1.0.0", "1.1.0", "Security", "signer", false));

        // Only two CHECKSUM_VALIDATED codes although A->B is fetched twice, so the failed first
        // checksum publishes no status of its own.
        assertEquals(List.of(SHORTEST_PATH, PATCH_DOWNLOADED, CHECKSUM_VALIDATED, CHECKSUM_VALIDATED,
                PATCH_INTEGRITY_VERIFIED, PATCH_INTEGRITY_VERIFIED), codes);
        assertEquals(List.of(A_B, B_C), TestSite.names(TestSite.status(SHORTEST_PATH).getPatchInfoList()));
        // One corrupted response plus one good retry gives two requests.
        assertEquals(2, TestSite.HITS.get("/sample/" + A_B));
        List<String> stored = Files.readAllLines(PATCHES.resolve("patches.props"));
        assertEquals(2, stored.size());
        // patches.props keeps the route order, A->B before B->C.
        assertTrue(stored.get(0).startsWith(A_B + "=") && stored.get(1).startsWith(B_C + "="));
    }

    @Test
    void rejectedConsentDropsThePatchAndLeavesNoRoute() throws Exception {
        JSONObject aToB = TestSite.ppm("1.0.0", "1.1.0", "Security", "signer", false);
        // Only self-signed consent is refused; B->C is signed with the self key, which the
        // certificate manifest does not list.
        TestSite.Input.consent = (kind, subject) -> !kind.equals("selfsigned");
        assertEquals(List.of(SHORTEST_PATH, PATCH_DOWNLOADED, CHECKSUM_VALIDATED, CHECKSUM_VALIDATED, SELF_SIGNED_PATCH_CONSENT,
                SELF_SIGNED_PATCH_DELETED, NO_PATCH_ROUTE_TO_LATEST), sync(aToB, TestSite.ppm("1.1.0", "1.2.0", "Security", "self", false)));
        // A->B is signed by the listed signer, so it raised no question.
        assertEquals(List.of("selfsigned:" + B_C), TestSite.Input.ASKED);
        assertFalse(Files.exists(PATCHES.resolve(B_C)));

        reset();
        TestSite.Input.consent = (kind, subject) -> !kind.equals("eula");
        // Here B->C passes integrity but its EULA is refused, so no route remains and
        // patches.props is never written.
        assertEquals(List.of(SHORTEST_PATH, PATCH_DOWNLOADED, CHECKSUM_VALIDATED, CHECKSUM_VALIDATED, PATCH_INTEGRITY_VERIFIED,
                PATCH_INTEGRITY_VERIFIED, EULA_CONSENT, NO_PATCH_ROUTE_TO_LATEST), sync(aToB, TestSite.ppm("1.1.0", "1.2.0", "Security", "signer", true)));
        assertFalse(Files.exists(PATCHES.resolve(B_C)));
        assertFalse(Files.exists(PATCHES.resolve("patches.props")));
    }

    @Test
    void latestOrUnreachableVersionDownloadsNothing() throws Exception {
        // With 1.0.0 installed, a patch ending at 1.0.0 means up to date, while one starting at
        // 1.1.0 gives no route.
        assertEquals(List.of(UP_TO_DATE), sync(TestSite.ppm("0.9.0", "1.0.0", "Security", null, false)));
        TestSite.reset();
        assertEquals(List.of(NO_PATCH_ROUTE_TO_LATEST), sync(TestSite.ppm("1.1.0", "1.2.0", "Security", null, false)));
        // Neither case downloads anything, so the patches folder removed by reset is not created
        // again.
        assertFalse(Files.exists(PATCHES));
    }
}
