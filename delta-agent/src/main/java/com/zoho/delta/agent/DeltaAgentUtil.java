/*
 * Static helpers shared by the agent: they read delta_agent.properties under server.home/conf, log
 * and publish patch status, save and load patch lists as patches.props, hash and download patch
 * files, and derive manifest settings and the earliest patch validity. Settings are read from disk
 * again at each getSetting call, so edits to the file apply without a restart. storePatchMetaInfo
 * writes and readPatchMetaInfo reads the same layout: key is the patch file name, value is the
 * PatchInfo JSON. server_home is read once when the class loads, so the system property must be
 * set before first use, or every path starts with "null".
 */
package com.zoho.delta.agent;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.zoho.toolkit.commons.file.NIOHandler;
import com.zoho.tools.util.ProxyProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers of the agent: settings, status publishing, patches.props and patch downloads.
 */
public class DeltaAgentUtil {

    /**
     * Logger.getLogger returns the same instance for the same name, so this shares the
     * "DeltaAgent" logger with every class that calls getLogger.
     */
    private static final Logger LOGGER = getLogger();

    public static final String server_home = System.getProperty("server.home");
    public static final String propFileLoc = server_home + File.separator + "conf" + File.separator + "delta_agent.properties";
    /**
     * One instance is shared by all callers, and SimpleDateFormat is not thread-safe, so callers
     * must not use it from several threads at once.
     */
    public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private static final String MANIFEST_PREFIX = "manifest.";

    public static Logger getLogger() {
        return Logger.getLogger("DeltaAgent");
    }

    /** The properties file read in order, null when it can't be read. */
    public static OrderedProperties getProps(Path file) {
        try {
            OrderedProperties props = new OrderedProperties();
            // A missing file also lands in the catch, so callers must handle null, as
            // loadProperties, getSetting and DefaultProxyProvider do.
            props.load(file);
            return props;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to read properties from " + file, e);
            return null;
        }
    }

    /** delta_agent.properties, null when it can't be read; log true also logs what was loaded. */
    public static OrderedProperties loadProperties(boolean log) {
        OrderedProperties props = getProps(Paths.get(propFileLoc));
        if (log && props != null) {
            for (Map.Entry<String, String> entry : props.getProperties().entrySet()) {
                // Any key containing "password" is masked, so proxy.password is logged as ******
                // while proxy.username is logged as is.
                String value = entry.getKey().contains("password") ? "******" : entry.getValue();
                LOGGER.log(Level.INFO, "Delta Agent property {0} = {1}", new Object[]{entry.getKey(), value});
            }
        }
        return props;
    }

    /** Logs the status and hands it to every listener of topic "DeltaAgentTopic". */
    public static void publish(PatchStatus status) {
        LOGGER.log(Level.INFO, "{0} : {1}", new Object[]{status.getStatusCode(), status.getMessage()});
        Messenger.publish("DeltaAgentTopic", status);
    }

    public static void audit(String message) {
        UpdateManagerUtil.audit(message);
    }

    /** Deletes a file or a folder with all it holds; failures are logged. */
    public static void delete(File file) {
        try {
            new NIOHandler().delete(file.toPath());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Unable to delete " + file, e);
        }
    }

    /** The rest of the stream. */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The stream is left open for the caller. On a JarInputStream, read returns -1 at the end
        // of the current entry, which is why HotSwapInstaller can move on with getNextJarEntry.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static boolean isNullOrEmpty(JSONObject json) {
        return json == null || json.length() == 0;
    }

    /** The patches of patches.props in file order; a missing file gives an empty list. */
    public static List<PatchInfo> readPatchMetaInfo(File file) throws IOException {
        List<PatchInfo> patches = new ArrayList<>();
        if (!file.exists()) {
            return patches;
        }
        OrderedProperties props = new OrderedProperties();
        props.load(file.toPath());
        try {
            // Keys are ignored and only values are parsed. One unreadable value fails the whole
            // read with no partial list.
            for (String value : props.getProperties().values()) {
                patches.add(new PatchInfo(new JSONObject(value)));
            }
        } catch (JSONException e) {
            throw new IOException("Unreadable patch entry in " + file, e);
        }
        return patches;
    }

    /** Writes patches.props: one line per patch in list order, file name = PatchInfo JSON. */
    public static void storePatchMetaInfo(File file, List<PatchInfo> patches) throws IOException {
        OrderedProperties props = new OrderedProperties();
        for (PatchInfo patch : patches) {
            props.setProperty(patch.getFileName(), patch.toJSON().toString());
        }
        // getAbsoluteFile is needed because a bare name like "patches.props" has a null parent as
        // a relative File.
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        props.store(file.toPath());
    }

    /** SHA-512 of the file as lowercase hex. */
    public static String getSHA512Checksum(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x pads every byte to two digits, so 0x0a becomes "0a" and the 64-byte digest
            // always gives 128 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Fetches each patch's url into dir/file name, up to retries tries each; throws when a patch
     * still fails.
     */
    public static void downloadPatches(Path dir, List<PatchInfo> patches, int retries, ProxyProvider proxyProvider) throws IOException {
        Files.createDirectories(dir);
        // The proxy is resolved once and reused for every patch and attempt.
        ProxyProperties proxy = getProxy(proxyProvider);
        for (PatchInfo patch : patches) {
            Path target = dir.resolve(patch.getFileName());
            IOException failure = null;
            for (int attempt = 1; attempt <= retries; attempt++) {
                try {
                    Files.write(target, ResourceUtil.read(patch.getUrl(), proxy));
                    // Clearing the failure matters when an earlier attempt failed. If attempt 1
                    // throws and attempt 2 succeeds, failure returns to null and the patch counts
                    // as downloaded.
                    failure = null;
                    break;
                } catch (IOException e) {
                    failure = e;
                    // Removes whatever the failed attempt left, so no stale file remains at the
                    // target.
                    Files.deleteIfExists(target);
                    LOGGER.log(Level.WARNING, "Download attempt {0} failed for the patch {1} : {2}", new Object[]{attempt, patch.getFileName(), e.getMessage()});
                }
            }
            if (failure != null) {
                // Patches earlier in the list stay on disk, and the ones after this patch are not
                // attempted.
                throw new IOException("Unable to download the patch : " + patch.getFileName(), failure);
            }
            LOGGER.log(Level.INFO, "Downloaded the patch {0}", target);
        }
    }

    /** The keys of props that start with "manifest.", without that prefix; never null. */
    public static Map<String, String> getAgentManifestProperties(OrderedProperties props) {
        Map<String, String> manifestProps = new LinkedHashMap<>();
        if (props != null) {
            for (Map.Entry<String, String> entry : props.getProperties().entrySet()) {
                if (entry.getKey().startsWith(MANIFEST_PREFIX)) {
                    // For example, "manifest.os=linux" becomes key "os" with value "linux", and
                    // file order is kept by the LinkedHashMap.
                    manifestProps.put(entry.getKey().substring(MANIFEST_PREFIX.length()), entry.getValue());
                }
            }
        }
        return manifestProps;
    }

    public static String getProductName() {
        return getSetting("product.name");
    }

    public static String getResourceUrl() {
        return getSetting("resource.url");
    }

    private static String getSetting(String key) {
        // Reads the whole properties file again for each setting, and gives null when the file
        // can't be read.
        OrderedProperties props = loadProperties(false);
        return props == null ? null : props.getProperty(key);
    }

    public static ProxyProperties getProxy(ProxyProvider proxyProvider) {
        return proxyProvider == null ? null : proxyProvider.getProxyProperties();
    }

    /** Every patch file must be a .ppm. */
    public static void validatePatches(List<PatchInfo> patches) {
        for (PatchInfo patch : patches) {
            // The check is case-sensitive, so "fix.PPM" is rejected with
            // FILENAME_EXTENSION_MISMATCH.
            if (!patch.getFileName().endsWith(".ppm")) {
                throw new DeltaAgentException(DeltaAgentException.FILENAME_EXTENSION_MISMATCH,
                        "Patch file name must end with .ppm : " + patch.getFileName());
            }
        }
    }

    /** The earliest validity of the patches, null when none has one. */
    public static LocalDateTime getMinPatchValidity(List<PatchInfo> patches) {
        LocalDateTime min = null;
        for (PatchInfo patch : patches) {
            LocalDateTime validity = patch.getValidity();
            // For validities 10:00, null and 09:00 the result is 09:00. Because isBefore is
            // strict, a tie keeps the earlier patch's value.
            if (validity != null && (min == null || validity.isBefore(min))) {
                min = validity;
            }
        }
        return min;
    }
}
