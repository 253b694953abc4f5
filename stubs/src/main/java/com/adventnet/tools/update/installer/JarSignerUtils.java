// Stand-in for outside code that no registry serves: archive signed, signer not self-signed.
package com.adventnet.tools.update.installer;

import com.zoho.tools.CertificateUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarSignerUtils {
    private JarSignerUtils() {
    }

    // An archive with no entry to check is not trusted.
    public static boolean isTrustedArchive(String path) throws Exception {
        boolean checked = false;
        try (JarFile jar = new JarFile(new File(path), true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (!isContent(entry)) {
                    continue;
                }
                CodeSigner[] signers = readSigners(jar, entry);
                if (signers == null) {
                    return false;
                }
                for (CodeSigner signer : signers) {
                    if (CertificateUtil.isSelfSigned(signerCertificate(signer))) {
                        return false;
                    }
                }
                checked = true;
            }
        }
        return checked;
    }

    static boolean isContent(JarEntry entry) {
        return !entry.isDirectory() && !entry.getName().startsWith("META-INF/");
    }

    // Signers are known once the entry was read to its end; a tampered entry throws SecurityException.
    static CodeSigner[] readSigners(JarFile jar, JarEntry entry) throws IOException {
        byte[] buffer = new byte[8192];
        try (InputStream in = jar.getInputStream(entry)) {
            while (in.read(buffer) != -1) {
                // read only
            }
        }
        return entry.getCodeSigners();
    }

    static X509Certificate signerCertificate(CodeSigner signer) {
        return (X509Certificate) signer.getSignerCertPath().getCertificates().get(0);
    }
}
