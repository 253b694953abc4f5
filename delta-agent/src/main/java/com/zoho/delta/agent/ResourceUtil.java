/*
 * Fetches files with HTTP GET through NetworkUtil connections, optionally through a proxy, and
 * turns them into JSON objects or X.509 certificates. read is the shared path: it requires status
 * 200, returns the whole body and disconnects once connected. The public methods log failures and
 * return null or false instead of throwing, so callers check results. getProductLocation runs
 * getManifestData over product.manifest and then searches its data array by product name.
 * getManifestData can also drop data entries that conflict with given key/value pairs.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.NetworkUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the resource site: manifests (JSON) and certificates.
 */
public class ResourceUtil {

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    private static HttpURLConnection open(String url, ProxyProperties proxy) throws IOException {
        HttpURLConnection connection = NetworkUtil.getConnection(url, proxy);
        connection.setRequestMethod("GET");
        return connection;
    }

    public static boolean isURLAccessible(String url, ProxyProperties proxy) {
        HttpURLConnection connection = null;
        try {
            connection = open(url, proxy);
            // Any status other than 200, e.g. 204 or 404, returns false; no body is read.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "URL not accessible : " + url, e);
            return false;
        } finally {
            if (connection != null) {
                // Runs after a failed status read too, so the connection is released on every path
                // once it is open.
                connection.disconnect();
            }
        }
    }

    static byte[] read(String url, ProxyProperties proxy) throws IOException {
        HttpURLConnection connection = open(url, proxy);
        try {
            int code = connection.getResponseCode();
            // A non-200 status becomes an IOException carrying the code and URL, so callers handle
            // it like any other read failure.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                return DeltaAgentUtil.read(in);
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The JSON at domain/location. When agentManifestProps is not null, a "data" entry is kept only
     * if every key of the map that it carries has the map's value. Null when it can't be read.
     */
    public static JSONObject getManifestData(String domain, String location, Map<String, String> agentManifestProps, ProxyProperties proxy) {
        // The two parts are joined with one slash as given, so a domain that ends in a slash gives
        // a double slash.
        String url = domain + "/" + location;
        try {
            // The body is decoded as UTF-8. Invalid JSON throws here and is caught below, the same
            // way as a network failure.
            JSONObject manifest = new JSONObject(new String(read(url, proxy), StandardCharsets.UTF_8));
            JSONArray data = manifest.optJSONArray("data");
            if (agentManifestProps != null && data != null) {
                JSONArray kept = new JSONArray();
                for (Object element : data) {
                    // Entries that are not objects are kept unfiltered; only JSON objects are
                    // tested.
                    if (!(element instanceof JSONObject) || matches((JSONObject) element, agentManifestProps)) {
                        kept.put(element);
                    }
                }
                // Replaces data with the filtered array. With a null map or no data array, the
                // manifest is returned as read.
                manifest.put("data", kept);
            }
            return manifest;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the manifest : " + url, e);
            return null;
        }
    }

    private static boolean matches(JSONObject entry, Map<String, String> props) {
        for (Map.Entry<String, String> prop : props.entrySet()) {
            // A key the entry lacks does not exclude it, and values compare as strings. E.g. props
            // {os=linux} drops {"os":"windows"} but keeps {}, and numeric 5 matches "5".
            if (entry.has(prop.getKey()) && !String.valueOf(entry.get(prop.getKey())).equals(prop.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The location of productName's manifest, as product.manifest at resourceUrl lists it; null when
     * the product is not listed or the file can't be read.
     */
    public static String getProductLocation(String resourceUrl, String productName, ProxyProperties proxy) {
        // A null map skips filtering, so every listed product is searched.
        JSONObject manifest = getManifestData(resourceUrl, "product.manifest", null, proxy);
        JSONArray data = manifest == null ? null : manifest.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject entry = data.optJSONObject(i);
                // A missing product_name reads as the empty string, which matches only an empty
                // productName. The first match wins, and a match without a location yields null.
                if (entry != null && entry.optString("product_name").equals(productName)) {
                    return entry.optString("location", null);
                }
            }
        }
        // Also reached when the manifest couldn't be read; in that case getManifestData has
        // already logged the cause.
        LOGGER.log(Level.WARNING, "Product {0} is not listed in product.manifest", productName);
        return null;
    }

    /** The X.509 certificate at url, null when it can't be fetched or read. */
    public static X509Certificate getCertificate(String url, ProxyProperties proxy) {
        try {
            // Any failure, from HTTP status to certificate parsing, ends in the same log line and
            // a null result.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(read(url, proxy)));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read the certificate : " + url, e);
            return null;
        }
    }
}
