/*
 * Calls the certificate provider and the patch reliability check directly against the test site.
 * The first test lists three certificates under three statuses and expects each getter to return
 * only its own status, then expects a locally held certificate to be reused by serial number. The
 * second stores patch meta info and expects the check to pass while each stored patch is still
 * listed with its checksum, and otherwise to fail, delete the folder and publish an abort.
 */
package com.zoho.delta.agent;

import com.adventnet.mfw.message.Messenger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Site lists read without a running agent. */
class SiteListsTest {
    static final String URL = TestSite.URL;

    @Test
    void certificatesAreGroupedByStatusReusingLocalOnes() throws Exception {
        X509Certificate signer = TestSite.cert("signer"), self = TestSite.cert("self"), ca = TestSite.cert("ca");
        TestSite.certs("signer", "active", "self", "blacklisted", "ca", "expired");
        assertEquals(List.of(signer), DefaultCertificateProvider.getActiveCertificates(URL, null, "certificate.manifest", null));
        assertEquals(List.of(self), DefaultCertificateProvider.getBlackListedCertificates(URL, null, "certificate.manifest", null));
        assertEquals(List.of(ca), DefaultCertificateProvider.getExpiredCertificates(URL, null, "certificate.manifest", null));

        // The local signer matches the listed serial number, so it is used although its URL is gone.
        Files.delete(TestSite.ROOT.resolve("signer.cer"));
        // The local signer list is passed in; the map keys are the manifest's status strings.
        Map<String, List<X509Certificate>> byStatus = DefaultCertificateProvider.getCertificates(List.of(signer), URL, null, "certificate.manifest", null);
        // assertSame shows the local object is returned, not one downloaded again.
        assertSame(signer, byStatus.get("active").get(0));
        assertEquals(Map.of("active", List.of(signer), "blacklisted", List.of(self), "expired", List.of(ca)), byStatus);
    }

    @Test
    void downloadedPatchesAreReliableOnlyWhileTheSiteListsThem() throws Exception {
        // With no agent built, the test subscribes its own listener to collect statuses.
        Messenger.subscribe("DeltaAgentTopic", new TestSite.Events(), true, null);
        PatchInfo one = patch("a.ppm", "1"), two = patch("b.ppm", "2");
        Path patches = TestSite.HOME.resolve("patches");
        DeltaAgentUtil.storePatchMetaInfo(patches.resolve("patches.props").toFile(), List.of(one, two));
        // Only a.ppm is on disk; b.ppm exists only as an entry in patches.props.
        Files.write(patches.resolve("a.ppm"), new byte[]{1});

        // Order and extra site entries don't matter here: both stored names appear with unchanged
        // checksums, and nothing is published.
        assertTrue(PatchUpdaterUtil.isPatchesReliable(List.of(two, patch("c.ppm", "3"), one)));
        assertTrue(TestSite.STATUSES.isEmpty());
        // b.ppm's checksum differs from the stored one, so the check fails, the patches folder is
        // removed and PATCH_INSTALLATION_ABORTED is published.
        assertFalse(PatchUpdaterUtil.isPatchesReliable(List.of(one, patch("b.ppm", "changed"))));
        assertFalse(Files.exists(patches));
        assertEquals(List.of(DeltaAgentStatusCode.PATCH_INSTALLATION_ABORTED), TestSite.codes());
    }

    /**
     * Builds a PatchInfo from file_name and checksum only, the sole fields these tests set.
     */
    static PatchInfo patch(String name, String checksum) {
        return new PatchInfo(new JSONObject().put("file_name", name).put("checksum", checksum));
    }
}
