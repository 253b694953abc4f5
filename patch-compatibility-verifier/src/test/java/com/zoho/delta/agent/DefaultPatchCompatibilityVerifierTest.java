/*
 * Runs DefaultPatchCompatibilityVerifier against a temporary server home and a local HTTP server
 * that serves ppm bytes from the SITE map. Patch metadata goes into patches/patches.props: names,
 * download URLs, SHA-512 checksums and hot-swapped classes. The ppm files are then written, some
 * with bytes that differ from their checksums. The test checks that ordering follows patches.props
 * and that a ppm with a wrong checksum is downloaded again and replaced. It also checks that a ppm
 * still wrong after downloading fails, and which ppms count as hot-swappable.
 */
package com.zoho.delta.agent;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DefaultPatchCompatibilityVerifierTest {
    static final Path HOME;
    /**
     * Maps a file name, the request path without its leading slash, to the bytes served for it; a
     * name not in the map gets 404.
     */
    static final Map<String, byte[]> SITE = new ConcurrentHashMap<>();

    static {
        try {
            HOME = Files.createTempDirectory("server_home");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Set in the static initializer, so the property is in place before any verifier is built.
        System.setProperty("server.home", HOME.toString());
    }

    /**
     * A minimal ppm: a zip holding only inf.xml, whose XML comment carries the text, so each text
     * gives different bytes and a different checksum while the XML still parses.
     */
    static byte[] ppm(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("inf.xml"));
            zip.write(("<inf><!-- " + text + " --></inf>").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static PatchInfo patch(String name, byte[] bytes, String url, String... hotSwapped) throws Exception {
        // url + name points each patch's download URL at its SITE key; the checksum is the
        // lower-case hex SHA-512 of the intended bytes, so a file on disk with other bytes fails
        // the check.
        return new PatchInfo(new JSONObject().put("file_name", name).put("url", url + name).put("hotswapped_classes", List.of(hotSwapped))
                .put("checksum", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes))));
    }

    @Test
    void patchesAreOrderedVerifiedAndRefetchedFromPatchesProps() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = SITE.get(ex.getRequestURI().getPath().substring(1));
            // A length of -1 sends no body, as a 404 here has none; for 200 the exact byte count
            // is sent.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Files.createDirectories(HOME.resolve("conf"));
        Files.writeString(HOME.resolve("conf/delta_agent.properties"), "proxyprovider.class=\n");

        Path patches = HOME.resolve("patches");
        byte[] a = ppm("a"), b = ppm("b"), c = ppm("c");
        DeltaAgentUtil.storePatchMetaInfo(patches.resolve("patches.props").toFile(),
                List.of(patch("c.ppm", c, url), patch("a.ppm", a, url, "com.example.Swapped"), patch("b.ppm", b, url)));
        // On disk a.ppm matches its checksum while b.ppm and c.ppm do not; the site then serves
        // the right b, a still-wrong c and nothing for a.
        Files.write(patches.resolve("a.ppm"), a);
        Files.write(patches.resolve("b.ppm"), ppm("b, corrupted"));
        Files.write(patches.resolve("c.ppm"), ppm("c, corrupted"));
        SITE.put("b.ppm", b);
        SITE.put("c.ppm", ppm("c, still corrupted"));
        DefaultPatchCompatibilityVerifier verifier = new DefaultPatchCompatibilityVerifier();

        // The expected order is that of patches.props, not of the argument list, and x.ppm, which
        // patches.props does not list, is dropped.
        assertEquals(List.of("c.ppm", "a.ppm", "b.ppm"), verifier.getPatchesOrdered(patches, List.of("b.ppm", "x.ppm", "a.ppm", "c.ppm")));
        // a.ppm is intact (the site doesn't even serve it); b.ppm is fetched again; c.ppm's new copy is still wrong.
        verifier.verifyPatch(patches.resolve("a.ppm"));
        verifier.verifyPatch(patches.resolve("b.ppm"));
        // After verifyPatch, b.ppm holds the downloaded bytes and no b.ppm.old copy is left
        // behind.
        assertArrayEquals(b, Files.readAllBytes(patches.resolve("b.ppm")));
        assertFalse(Files.exists(patches.resolve("b.ppm.old")));
        DeltaAgentException wrong = assertThrows(DeltaAgentException.class, () -> verifier.verifyPatch(patches.resolve("c.ppm")));
        assertEquals(DeltaAgentException.CHECKSUM_VALIDATION_FAILED, wrong.getErrorCode());

        // a.ppm is hot-swappable through its declared class, b.ppm has none; once patches.cp
        // exists, even a.ppm is not.
        assertTrue(verifier.isHotSwappablePatch(patches.resolve("a.ppm")));
        assertFalse(verifier.isHotSwappablePatch(patches.resolve("b.ppm")));
        Files.createFile(patches.resolve("patches.cp"));
        assertFalse(verifier.isHotSwappablePatch(patches.resolve("a.ppm")));
        server.stop(0);
    }
}
