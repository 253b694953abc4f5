// Stand-in for outside code that no registry serves: ppm signed by a trusted keystore certificate.
package com.adventnet.tools.update.installer;

import com.zoho.tools.CertificateUtil;

import java.io.File;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class PatchIntegrityVerifier {
    private PatchIntegrityVerifier() {
    }

    public static PatchIntegrityState verifyPatch(String ppm, String keyStoreDir, String password) throws Exception {
        Map<X509Certificate, String> aliases = new HashMap<>();
        boolean checked = false;
        try (JarFile jar = new JarFile(new File(ppm), true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (!JarSignerUtils.isContent(entry)) {
                    continue;
                }
                CodeSigner[] signers = JarSignerUtils.readSigners(jar, entry);
                if (signers == null) {
                    return PatchIntegrityState.NOT_SIGNED;
                }
                PatchIntegrityState state = PatchIntegrityState.UNTRUSTED_CERTIFICATE;
                for (CodeSigner signer : signers) {
                    X509Certificate cert = JarSignerUtils.signerCertificate(signer);
                    if (!aliases.containsKey(cert)) {
                        aliases.put(cert, CertificateUtil.getAlias(cert, keyStoreDir, password));
                    }
                    String alias = aliases.get(cert);
                    if (alias != null && !alias.startsWith("blacklisted-")) {
                        state = PatchIntegrityState.SUCCESS;
                        break;
                    }
                    if (alias != null) {
                        state = PatchIntegrityState.BLACKLISTED_CERTIFICATE;
                    }
                }
                if (state != PatchIntegrityState.SUCCESS) {
                    return state;
                }
                checked = true;
            }
        }
        return checked ? PatchIntegrityState.SUCCESS : PatchIntegrityState.NOT_SIGNED;
    }
}
