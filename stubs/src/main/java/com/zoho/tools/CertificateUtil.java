// Stand-in for outside code that no registry serves: PKCS12 keystore of patch-signing certificates.
package com.zoho.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CertificateUtil {
    public static final String KEYSTORE_TYPE = "PKCS12";
    private static final String BLACKLISTED = "blacklisted-";

    private CertificateUtil() {
    }

    public static List<X509Certificate> getCertificates(String dir, String pw) throws Exception {
        List<X509Certificate> certificates = new ArrayList<>();
        KeyStore keyStore = load(dir, pw, false);
        if (keyStore != null) {
            for (String alias : Collections.list(keyStore.aliases())) {
                certificates.add((X509Certificate) keyStore.getCertificate(alias));
            }
        }
        return certificates;
    }

    public static boolean isCertificateExists(X509Certificate c, String dir, String pw) throws Exception {
        return getAlias(c, dir, pw) != null;
    }

    public static boolean isSelfSigned(X509Certificate c) throws Exception {
        if (!c.getSubjectX500Principal().equals(c.getIssuerX500Principal())) {
            return false;
        }
        try {
            c.verify(c.getPublicKey());
            return true;
        } catch (SignatureException | InvalidKeyException e) {
            return false;
        }
    }

    public static boolean isKeyStoreExists(String dir) throws Exception {
        return Files.isRegularFile(file(dir));
    }

    // A certificate the keystore already holds, blacklisted or not, is left as it is.
    public static void importCertificate(X509Certificate c, String dir, String pw) throws Exception {
        KeyStore keyStore = load(dir, pw, true);
        if (keyStore.getCertificateAlias(c) == null) {
            keyStore.setCertificateEntry(newAlias(keyStore, c), c);
            store(keyStore, dir, pw);
        }
    }

    public static String getAlias(X509Certificate c, String dir, String pw) throws Exception {
        KeyStore keyStore = load(dir, pw, false);
        return keyStore == null ? null : keyStore.getCertificateAlias(c);
    }

    public static boolean isBlackListed(X509Certificate c, String dir, String pw) throws Exception {
        String alias = getAlias(c, dir, pw);
        return alias != null && alias.startsWith(BLACKLISTED);
    }

    // A certificate the keystore does not hold yet is added already blacklisted.
    public static void blackListCertificate(X509Certificate c, String dir, String pw) throws Exception {
        KeyStore keyStore = load(dir, pw, true);
        String alias = keyStore.getCertificateAlias(c);
        if (alias != null && alias.startsWith(BLACKLISTED)) {
            return;
        }
        if (alias != null) {
            keyStore.deleteEntry(alias);
        } else {
            alias = newAlias(keyStore, c);
        }
        keyStore.setCertificateEntry(BLACKLISTED + alias, c);
        store(keyStore, dir, pw);
    }

    private static Path file(String dir) {
        return Paths.get(dir, "manageengine.keystore");
    }

    private static KeyStore load(String dir, String pw, boolean create) throws Exception {
        boolean exists = Files.isRegularFile(file(dir));
        if (!exists && !create) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
        if (exists) {
            try (InputStream in = Files.newInputStream(file(dir))) {
                keyStore.load(in, pw.toCharArray());
            }
        } else {
            keyStore.load(null, null);
        }
        return keyStore;
    }

    private static void store(KeyStore keyStore, String dir, String pw) throws Exception {
        Files.createDirectories(file(dir).getParent());
        try (OutputStream out = Files.newOutputStream(file(dir))) {
            keyStore.store(out, pw.toCharArray());
        }
    }

    private static String newAlias(KeyStore keyStore, X509Certificate c) throws Exception {
        String base = "cert-" + c.getSerialNumber();
        String alias = base;
        for (int i = 1; keyStore.containsAlias(alias) || keyStore.containsAlias(BLACKLISTED + alias); i++) {
            alias = base + "-" + i;
        }
        return alias;
    }
}
