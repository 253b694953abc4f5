package com.zoho.delta.agent;

import com.zoho.tools.CertificateUtil;

import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CertificateSyncTest {
    static final String CONF = TestSite.HOME.resolve("conf").toString();

    static boolean held(String alias) throws Exception {
        return CertificateUtil.isCertificateExists(TestSite.cert(alias), CONF, TestSite.PASS);
    }

    @Test
    void keystoreFollowsTheSiteLists() throws Exception {
        DeltaAgent agent = new DeltaAgent();
        TestSite.patches();

        // An existing but empty keystore and no certificate on the site: nothing to verify ppm with.
        KeyStore empty = KeyStore.getInstance(CertificateUtil.KEYSTORE_TYPE);
        empty.load(null, null);
        try (OutputStream out = Files.newOutputStream(TestSite.HOME.resolve("conf/manageengine.keystore"))) {
            empty.store(out, TestSite.PASS.toCharArray());
        }
        TestSite.certs();
        DeltaAgentException none = assertThrows(DeltaAgentException.class, agent::syncCertificatesAndPatches);
        assertEquals(DeltaAgentException.VALID_CERTIFICATE_NOT_AVAILABLE_IN_KEYSTORE, none.getErrorCode());

        // Active ones are imported; self-signed ones only when the host consents.
        TestSite.certs("signer", "active", "self", "active", "ca", "active");
        TestSite.Input.consent = (kind, subject) -> subject.equals("CN=Self Signer");
        agent.syncCertificatesAndPatches();
        assertEquals(Set.of("cert:CN=Self Signer", "cert:CN=Test CA"), Set.copyOf(TestSite.Input.ASKED));
        assertTrue(held("signer") && held("self"));
        assertFalse(held("ca"));

        // signer is blacklisted and stays marked in the keystore; self, no longer listed, is removed.
        TestSite.certs("ca", "active", "signer", "blacklisted");
        TestSite.Input.consent = (kind, subject) -> true;
        agent.syncCertificatesAndPatches();
        assertTrue(CertificateUtil.isBlackListed(TestSite.cert("signer"), CONF, TestSite.PASS));
        assertTrue(held("ca"));
        assertFalse(held("self"));
        assertEquals(DeltaAgentStatusCode.UP_TO_DATE, TestSite.codes().get(TestSite.codes().size() - 1));

        // The two manifests list different active certificates: both stay; signer, now unlisted, goes.
        TestSite.certs("ca", "active");
        String product = new String(Files.readAllBytes(TestSite.ROOT.resolve("certificate.manifest")));
        TestSite.certs("self", "active");
        TestSite.write(TestSite.ROOT, "sample/sample-certificate.manifest", product);
        agent.syncCertificatesAndPatches();
        assertTrue(held("self") && held("ca"));
        assertFalse(held("signer"));
    }
}
