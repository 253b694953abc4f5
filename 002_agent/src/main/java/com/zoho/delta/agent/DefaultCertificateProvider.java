package com.zoho.delta.agent;

import com.zoho.tools.util.NetworkUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads certificate information from the manifest data and downloads the certificates having a
 * given status.
 */
public class DefaultCertificateProvider {
    public static final Logger LOGGER = DeltaAgentUtil.getLogger();

    /**
     * Returns the certificates whose manifest "status" matches the given status, ignoring case. A
     * null location or a manifest without "data" gives an empty list.
     */
    private static List<X509Certificate> getCertificates(String resourceDomain, String status,
        Map<String, String> agentManifestProps, String location, ProxyProperties proxyProperties) {
        List<X509Certificate> certInfo = new ArrayList<>(1);
        if (location != null) {
            JSONObject certInfoJson =
                ResourceUtil.getManifestData(resourceDomain, location, agentManifestProps,
                    proxyProperties);
            if (!DeltaAgentUtil.isNullOrEmpty(certInfoJson) && certInfoJson.has("data")) {
                JSONArray certInfoArray = certInfoJson.getJSONArray("data");
                // An entry that is not a JSON object, or lacks "status" or "cert_url", throws
                // outside the try. That ends the whole call rather than skipping the entry.
                certInfoArray.forEach(e -> {
                    JSONObject jsonObj = (JSONObject) e;
                    if (jsonObj.getString("status").equalsIgnoreCase(status)) {
                        String url = jsonObj.getString("cert_url");
                        // Each certificate is fetched on its own. A failed download or parse is
                        // logged and skipped, so the remaining entries still load.
                        try {
                            HttpURLConnection connection =
                                NetworkUtil.getConnection(url, proxyProperties);
                            connection.setRequestMethod("GET");
                            int responseCode = connection.getResponseCode();
                            // A non-200 response skips the entry without logging.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                try (InputStream inputStream = connection.getInputStream()) {
                                    CertificateFactory certFactory =
                                        CertificateFactory.getInstance("X.509");
                                    X509Certificate cert =
                                        (X509Certificate) certFactory
                                            .generateCertificate(inputStream);
                                    certInfo.add(cert);
                                }
                            }
                        } catch (Exception e1) {
                            LOGGER.log(Level.SEVERE, e1.getMessage(), e1);
                        }
                    }
                });
            }
        }
        // The count covers only the certificates that were downloaded and parsed.
        LOGGER
            .log(Level.INFO, "Incoming {0} certificate information from cert server : {1}.",
                new Object[] {status, certInfo.size()});
        return certInfo;
    }

    /**
     * Status value "blacklisted".
     */
    public static List<X509Certificate> getBlackListedCertificates(String resourceDomain,
        Map<String, String> agentManifestProps, String location, ProxyProperties proxyProperties) {
        return getCertificates(resourceDomain, "blacklisted", agentManifestProps, location,
            proxyProperties);
    }

    /**
     * Status value "active".
     */
    public static List<X509Certificate> getActiveCertificates(String resourceDomain,
        Map<String, String> agentManifestProps, String location, ProxyProperties proxyProperties) {
        return getCertificates(resourceDomain, "active", agentManifestProps, location,
            proxyProperties);
    }

    /**
     * Status value "expired".
     */
    public static List<X509Certificate> getExpiredCertificates(String resourceDomain,
        Map<String, String> agentManifestProps, String location, ProxyProperties proxyProperties) {
        return getCertificates(resourceDomain, "expired", agentManifestProps, location,
            proxyProperties);
    }
}
