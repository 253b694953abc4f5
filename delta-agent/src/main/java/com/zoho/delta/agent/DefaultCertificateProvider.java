/*
 * Reads certificate metadata from a manifest on the resource site and turns each entry into an
 * X509Certificate, either by reusing one the caller already holds or by downloading it from the
 * entry's cert_url. The main getCertificates groups the results into a map keyed by "active",
 * "blacklisted" and "expired". The private single-status getCertificates and its three public
 * wrappers return a flat list for one status instead. Both paths read the same "data" array
 * through ResourceUtil.getManifestData and keep no state between calls.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.InstanceConfig;
import com.zoho.tools.CertificateUtil;
import com.zoho.tools.util.NetworkUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultCertificateProvider {
    private static final Logger LOGGER = DeltaAgentUtil.getLogger();



    /**
     * Passes an empty list of known certificates, so every listed certificate is downloaded rather
     * than reused.
     */
    public static Map<String, List<X509Certificate>> getCertificates(String resourceDomain, Map<String, String> agentManifestProps, String location, ProxyProperties proxyProperties) {
        return getCertificates(Collections.emptyList(), resourceDomain, agentManifestProps, location, proxyProperties);
    }


    /**
     * Only keys whose list is non-empty appear in the returned map; a null location, an empty
     * manifest or a missing "data" array gives an empty map, not null.
     */
    public static Map<String, List<X509Certificate>> getCertificates(List<X509Certificate> certificates, String resourceDomain, Map<String, String> agentManifestProps, String location, ProxyProperties proxyProperties) {

        List<X509Certificate> activeCerts = new ArrayList<>(1);
        List<X509Certificate> blackListedCerts = new ArrayList<>(1);
        List<X509Certificate> expiredCerts = new ArrayList<>(1);
        Map<String, List<X509Certificate>> certInfoMap = new HashMap<>(3);


        if (location != null) {
            JSONObject certInfoJson = ResourceUtil.getManifestData(resourceDomain, location, agentManifestProps, proxyProperties);
            if (!DeltaAgentUtil.isNullOrEmpty(certInfoJson) && certInfoJson.has("data")) {
                JSONArray jsonArray = certInfoJson.getJSONArray("data");
                // Entries lacking cert_url or status are skipped; a status other than active,
                // blacklisted or expired (compared ignoring case) drops the certificate after it
                // has been resolved.
                jsonArray.forEach(element -> {
                    JSONObject jsonObj = (JSONObject) element;
                    if (jsonObj != null && jsonObj.has("cert_url") && jsonObj.has("status")){
                        String url = jsonObj.getString("cert_url");
                        String status = jsonObj.getString("status");

                        X509Certificate certificate = getCertificate(certificates, jsonObj, url, proxyProperties);

                        // A null result leaves the entry out of every bucket.
                        if (certificate != null) {
                            if (status.equalsIgnoreCase("active")) {
                                activeCerts.add(certificate);
                            }
                            if (status.equalsIgnoreCase("blacklisted")) {
                                blackListedCerts.add(certificate);
                            }
                            if (status.equalsIgnoreCase("expired")) {
                                expiredCerts.add(certificate);
                            }
                        }
                    }
                });

            }
        }

        if (!activeCerts.isEmpty()) {
            certInfoMap.put("active", activeCerts);
        }
        if (!blackListedCerts.isEmpty()) {
            certInfoMap.put("blacklisted", blackListedCerts);
        }
        if (!expiredCerts.isEmpty()) {
            certInfoMap.put("expired", expiredCerts);
        }
        return certInfoMap;
    }

    /**
     * Returns a certificate from the caller's list when its serial number matches the entry's,
     * otherwise downloads it from url. The keystore password comes from conf/um_instance.config
     * under the server home; if that file cannot be read, the error is logged and an empty
     * password is used.
     */
    private static X509Certificate getCertificate(List<X509Certificate> certificates, JSONObject jsonObject, String url, ProxyProperties proxyProperties) {
        String confDir = DeltaAgentUtil.server_home + File.separator + "conf";
        String instanceConfigPath = confDir + File.separator + "um_instance.config";
        InstanceConfig instanceConfig = null;
        try {
            instanceConfig = UpdateManagerUtil.getInstanceConfig(instanceConfigPath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        String keyStorePassword = instanceConfig != null ? instanceConfig.getKeyStorePassword() : "";
        String status = jsonObject.getString("status");
        String certificateName = jsonObject.getString("certificate_name");

        // Reuse is tried only when the entry has a serial_number, is not expired, and the caller
        // supplied certificates, so expired entries are always fetched again.
        if (jsonObject.has("serial_number") && !status.equalsIgnoreCase("expired") && !certificates.isEmpty()) {
            for (X509Certificate x509 : certificates) {

                boolean isBlackListed = false;

                try {
                    // Checked for every supplied certificate before the serial comparison; a
                    // failure is logged and counts as not blacklisted.
                    isBlackListed = CertificateUtil.isBlackListed(x509, confDir, keyStorePassword);
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, e.getMessage(), e);
                }
                if (x509.getSerialNumber().compareTo(jsonObject.getBigInteger("serial_number")) == 0) {
                    // A matching certificate with any status other than blacklisted is reused as
                    // is. A blacklisted entry is reused only if the keystore already marks it
                    // blacklisted; for example, status "blacklisted" with a matching serial that
                    // the keystore does not yet mark falls through to a fresh download.
                    if (!status.equalsIgnoreCase("blacklisted") || (status.equalsIgnoreCase("blacklisted") && isBlackListed)) {
                        LOGGER.log(Level.INFO, "Skipping the download of certificate {0} as its already imported/blacklisted into keystore", certificateName);
                        return x509;
                    }
                }
            }
        }
        // Reached when no supplied certificate matched or the reuse conditions did not hold.
        return ResourceUtil.getCertificate(url, proxyProperties);
    }


    /**
     * Downloads every certificate whose status matches the given one, ignoring case, with a plain
     * HTTP GET per cert_url and X.509 parsing of the body. Responses other than 200 are skipped
     * silently, and an exception for one entry is logged without stopping the others, so the list
     * can be shorter than the manifest.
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
                certInfoArray.forEach(e -> {
                    JSONObject jsonObj = (JSONObject) e;
                    if (jsonObj.getString("status").equalsIgnoreCase(status)) {
                        String url = jsonObj.getString("cert_url");
                        try {
                            HttpURLConnection connection =
                                NetworkUtil.getConnection(url, proxyProperties);
                            connection.setRequestMethod("GET");
                            int responseCode = connection.getResponseCode();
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
        // Logs how many certificates of this status were obtained, which is zero when location is
        // null.
        LOGGER
            .log(Level.INFO, "Incoming {0} certificate information from cert server : {1}.",
                new Object[] {status, certInfo.size()});
        return certInfo;
    }

    /**
     * Each of these three wrappers is the single-status lookup with a fixed status string, so it
     * always downloads and never reuses known certificates.
     */
    public static List<X509Certificate> getBlackListedCertificates(String resourceDomain,
        Map<String, String> agentManifestProps, String location, ProxyProperties proxyProperties) {
        return getCertificates(resourceDomain, "blacklisted", agentManifestProps, location,
            proxyProperties);
    }

    public static List<X509Certificate> getActiveCertificates(String resourceDomain,
        Map<String, String> agentManifestProps, String location, ProxyProperties proxyProperties) {
        return getCertificates(resourceDomain, "active", agentManifestProps, location,
            proxyProperties);
    }

    public static List<X509Certificate> getExpiredCertificates(String resourceDomain,
        Map<String, String> agentManifestProps, String location, ProxyProperties proxyProperties) {
        return getCertificates(resourceDomain, "expired", agentManifestProps, location,
            proxyProperties);
    }
}
