/*
 * Builds one shared test environment per JVM: a temporary server home with conf files, an HTTP
 * server on a free loopback port serving files under ROOT, and a PKCS12 keystore of EC keys made
 * by keytool. The static block runs in a fixed order: server.home first, then the conf files and
 * site index, then the server and URL, then the default delta_agent.properties, which needs URL,
 * and finally log capture. Tests write manifests and signed ppm files through certs, patches and
 * ppm, and read what the agent did through STATUSES, LOGS and HITS, which reset clears between
 * cases. Events and Input are the listener and input provider that the default conf names.
 */
package com.zoho.delta.agent;

import com.adventnet.mfw.message.MessageListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test support, one per JVM (load it before DeltaAgentUtil: it sets server.home): a temporary
 * server home with the conf files, a resource site served over HTTP from {@link #ROOT}, signing
 * keys (ca, signer issued by ca, self) made with keytool, ppm files signed with jarsigner, and
 * what the agent publishes and logs.
 */
public final class TestSite {
    /**
     * Keystore password, written into um_instance.config and passed to keytool and jarsigner.
     */
    public static final String PASS = "changeit";
    /**
     * Made once per JVM; toRealPath gives the path with symbolic links resolved.
     */
    public static final Path HOME = tempDir("server_home");
    public static final Path ROOT = tempDir("site");
    /** Every PatchStatus published on DeltaAgentTopic, and every message logged by DeltaAgent and WrapperManager. */
    public static final List<PatchStatus> STATUSES = new CopyOnWriteArrayList<>();
    public static final List<String> LOGS = new CopyOnWriteArrayList<>();
    /** Requests per site path, and how many more times a path is served corrupted. */
    public static final Map<String, Integer> HITS = new ConcurrentHashMap<>();
    /**
     * Keyed like HITS by request path, such as /sample/SampleProduct-1.0.0-1.1.0.ppm; a count of 1
     * corrupts just the next response.
     */
    public static final Map<String, Integer> CORRUPT = new ConcurrentHashMap<>();
    public static final String URL;
    /**
     * Held in a static array so the loggers, which LogManager keeps only weakly, stay alive with
     * the handler attached.
     */
    private static final Logger[] LOGGERS = {Logger.getLogger("DeltaAgent"), Logger.getLogger("WrapperManager")};
    /**
     * Under the build's target folder, so every test JVM of one build shares a single keystore.
     */
    private static final Path KEYS = Paths.get("target", "testsite-keys.p12").toAbsolutePath();
    /**
     * keytool and jarsigner come from the JDK running the tests.
     */
    private static final String BIN = System.getProperty("java.home") + "/bin/";

    static {
        System.setProperty("server.home", HOME.toString());
        write(HOME, "conf/um_instance.config", "keystore.password=" + PASS);
        write(HOME, "conf/classpath.conf", "lib=lib");
        // The installed version, 1.0.0, is where patch routes start.
        write(HOME, "conf/versions.properties", "SampleProduct=1.0.0");
        write(HOME, "conf/au_settings.properties", "isHotswapEnabled=true");
        // Site index pointing SampleProduct at sample/sample.manifest, the file patches() writes.
        write(ROOT, "product.manifest", "{\"data\":[{\"product_name\":\"SampleProduct\",\"location\":\"sample/sample.manifest\"}]}");
        try {
            // Port 0 lets the system pick a free port, and backlog 0 takes the default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", TestSite::serve);
            server.start();
            URL = "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (IOException e) {
            // A static initializer cannot throw checked exceptions, so the failure is wrapped and
            // the class fails to load.
            throw new IllegalStateException(e);
        }
        conf();
        // Keeps only the raw message text, with parameters unsubstituted, so tests can match
        // literal strings.
        Handler handler = new Handler() {
            public void publish(LogRecord r) {
                LOGS.add(r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        for (Logger logger : LOGGERS) {
            logger.addHandler(handler);
        }
    }

    private TestSite() {
    }

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        // Counted before the file lookup, so 404s and corrupted replies count too.
        HITS.merge(path, 1, Integer::sum);
        // substring(1) drops the leading slash so the path resolves under ROOT; normalize
        // collapses ".." segments, and the startsWith check gives 404 for anything outside ROOT.
        Path file = ROOT.resolve(path.substring(1)).normalize();
        byte[] body = file.startsWith(ROOT) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        // Example: with CORRUPT holding 1 for a path, one "corrupted" body is sent, the count
        // drops to 0, and later requests get the real file; a missing file never uses up the
        // count.
        if (body != null && CORRUPT.getOrDefault(path, 0) > 0) {
            CORRUPT.merge(path, -1, Integer::sum);
            body = "corrupted".getBytes(StandardCharsets.UTF_8);
        }
        // A length of -1 tells HttpServer there is no body, as for the 404.
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** Writes conf/delta_agent.properties: the test defaults, then key/value overrides (a null value drops the key). */
    public static void conf(String... overrides) {
        String[] defaults = {"input.provider.class", Input.class.getName(), "patchinstaller.class", PatchInstallerTask.class.getName(),
                "patchstatus.listener.class", Events.class.getName(), "patchinfo.validator.class", "", "skip.pending.hotswap", "false",
                "schedule.timeunit", "minutes", "schedule.periodicity", "60", "reminder.periodicity", "1", "init.delay", "5",
                "patch.retry.download.count", "2", "patch.retry.validate.count", "2", "sync.certificates", "true", "sync.patches", "all",
                "on.restart.pause.agent.patching", "false", "product.name", "SampleProduct", "resource.url", URL,
                "manifest.edition", "Professional", "proxy.host", ""};
        // A LinkedHashMap keeps first-insertion order, so an override replaces a default in place.
        Map<String, String> props = new LinkedHashMap<>();
        // Defaults first, then overrides, each read as key then value; an odd count of overrides
        // throws ArrayIndexOutOfBoundsException.
        for (String[] pairs : new String[][]{defaults, overrides}) {
            for (int i = 0; i < pairs.length; i += 2) {
                props.put(pairs[i], pairs[i + 1]);
            }
        }
        StringBuilder text = new StringBuilder();
        // A null value writes nothing, so the key is absent; an empty value such as proxy.host
        // stays as "key=".
        props.forEach((k, v) -> text.append(v == null ? "" : k + "=" + v + "\n"));
        // Each call rewrites the whole file, so overrides from an earlier call are lost unless
        // they are repeated.
        write(HOME, "conf/delta_agent.properties", text.toString());
    }

    /** Forgets statuses, logs, hits and questions, and deletes the patches folder. */
    public static void reset() {
        // CORRUPT, the consent answer, TIMES and halt are left alone; tests set those themselves.
        STATUSES.clear();
        LOGS.clear();
        HITS.clear();
        Input.ASKED.clear();
        DeltaAgentUtil.delete(HOME.resolve("patches").toFile());
    }

    public static List<DeltaAgentStatusCode> codes() {
        // Codes in publish order, copied at the time of the call.
        return STATUSES.stream().map(PatchStatus::getStatusCode).toList();
    }

    public static PatchStatus status(DeltaAgentStatusCode code) {
        // First status with the code; throws NoSuchElementException when none was published.
        return STATUSES.stream().filter(s -> s.getStatusCode() == code).findFirst().orElseThrow();
    }

    public static List<String> names(List<PatchInfo> patches) {
        return patches.stream().map(PatchInfo::getFileName).toList();
    }

    /** Polls the condition for up to the given seconds. */
    public static boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // Returns true as soon as a check passes; otherwise it sleeps 100 ms between checks and
        // returns false at the first failed check past the deadline. seconds * 1000L is computed
        // as a long.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
        return true;
    }

    /** The certificate of a key alias: "ca", "signer" (issued by ca) or "self". */
    public static X509Certificate cert(String alias) {
        // Makes the keystore first if this build has none.
        keys();
        try (InputStream in = Files.newInputStream(KEYS)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, PASS.toCharArray());
            // KeyStore.getCertificate returns null for an unknown alias, so this returns null too.
            return (X509Certificate) keys.getCertificate(alias);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lists alias/status pairs in certificate.manifest and sample/sample-certificate.manifest; each certificate is served at /alias.cer. */
    public static void certs(String... aliasStatus) {
        // Each call replaces both lists. Example: certs("signer", "active") lists one entry whose
        // cert_url is URL + "/signer.cer" and whose serial_number is the decimal serial.
        JSONArray data = new JSONArray();
        for (int i = 0; i < aliasStatus.length; i += 2) {
            X509Certificate cert = cert(aliasStatus[i]);
            try {
                Files.write(ROOT.resolve(aliasStatus[i] + ".cer"), cert.getEncoded());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            data.put(new JSONObject().put("certificate_name", aliasStatus[i]).put("cert_url", URL + "/" + aliasStatus[i] + ".cer")
                    .put("status", aliasStatus[i + 1]).put("serial_number", cert.getSerialNumber().toString()));
        }
        String json = new JSONObject().put("data", data).toString();
        write(ROOT, "certificate.manifest", json);
        write(ROOT, "sample/sample-certificate.manifest", json);
    }

    /** Writes sample/sample.manifest, the product's patch list. */
    public static void patches(JSONObject... entries) {
        write(ROOT, "sample/sample.manifest", new JSONObject().put("data", new JSONArray(entries)).toString());
    }

    /**
     * Makes sample/SampleProduct-base-version.ppm (inf.xml, with an EULA01 when asked), signs it with
     * the alias (unsigned when null) and returns its manifest entry with the real checksum.
     */
    public static JSONObject ppm(String base, String version, String type, String alias, boolean eula) {
        // Example: ppm("1.0.0", "1.1.0", ...) makes sample/SampleProduct-1.0.0-1.1.0.ppm and
        // returns it with that URL.
        String name = "SampleProduct-" + base + "-" + version + ".ppm";
        Path file = ROOT.resolve("sample").resolve(name);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            entry(zip, "inf.xml", eula ? "<inf><eula code=\"EULA01\" file=\"EULA.txt\">Licence of " + version + "</eula></inf>" : "<inf/>");
            entry(zip, eula ? "EULA.txt" : "lib/readme.txt", version + " signed by " + alias);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (alias != null) {
            keys();
            // jarsigner signs the file in place, so the checksum below is taken over the signed
            // bytes.
            run(BIN + "jarsigner", "-keystore", KEYS.toString(), "-storepass", PASS, "-storetype", "PKCS12", file.toString(), alias);
        }
        try {
            // SHA-512 of the final file as lowercase hex, the checksum the agent is expected to
            // accept.
            String sum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file)));
            // edition is always Professional, matching manifest.edition; tests change it
            // afterwards with put.
            return new JSONObject().put("file_name", name).put("base_version", base).put("patch_version", version).put("patch_type", type)
                    .put("checksum", sum).put("url", URL + "/sample/" + name).put("edition", "Professional");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /** Makes the keys once per build (surefire runs test classes one after another). */
    private static synchronized void keys() {
        // A keystore left by an earlier JVM of the build is reused.
        if (Files.exists(KEYS)) {
            return;
        }
        // Keys are built in a file named after this process id and moved to KEYS at the end, so a
        // half-made keystore never sits at KEYS.
        Path tmp = KEYS.resolveSibling("testsite-keys-" + ProcessHandle.current().pid() + ".tmp");
        // Starts with no store, so keytool creates it fresh.
        DeltaAgentUtil.delete(tmp.toFile());
        String csr = tmp + ".csr";
        String crt = tmp + ".crt";
        // Three EC key pairs, ca marked as a CA with bc:c, then a request for signer, ca issuing
        // it, and the issued certificate imported back under signer.
        String[][] steps = {{"-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-keyalg", "EC", "-ext", "bc:c"},
                {"-genkeypair", "-alias", "signer", "-dname", "CN=Patch Signer", "-keyalg", "EC"},
                {"-genkeypair", "-alias", "self", "-dname", "CN=Self Signer", "-keyalg", "EC"},
                {"-certreq", "-alias", "signer", "-file", csr}, {"-gencert", "-alias", "ca", "-infile", csr, "-outfile", crt},
                {"-importcert", "-alias", "signer", "-file", crt, "-noprompt"}};
        for (String[] step : steps) {
            List<String> cmd = new ArrayList<>(List.of(BIN + "keytool"));
            cmd.addAll(List.of(step));
            cmd.addAll(List.of("-keystore", tmp.toString(), "-storepass", PASS, "-storetype", "PKCS12"));
            run(cmd.toArray(new String[0]));
        }
        try {
            // REPLACE_EXISTING lets the move succeed even if KEYS has appeared in the meantime.
            Files.move(tmp, KEYS, StandardCopyOption.REPLACE_EXISTING);
            Files.delete(Paths.get(csr));
            Files.delete(Paths.get(crt));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void run(String... cmd) {
        try {
            // stderr is merged and read fully before waitFor, so the process cannot stall on a
            // full pipe, and its output goes into the failure message.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", cmd) + " failed: " + out);
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void write(Path dir, String relative, String text) {
        try {
            Path file = dir.resolve(relative);
            // Creates parent folders such as conf or sample as needed.
            Files.createDirectories(file.getParent());
            // Writes UTF-8 text and replaces any existing file.
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path tempDir(String prefix) {
        try {
            return Files.createTempDirectory(prefix).toRealPath();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's status listener (patchstatus.listener.class): collects every PatchStatus. */
    public static class Events implements MessageListener {
        @Override
        public void onMessage(Object msg) {
            // Other message types on the topic are ignored.
            if (msg instanceof PatchStatus status) {
                STATUSES.add(status);
            }
        }
    }

    /** The host's input provider (input.provider.class); tests set its answers. */
    public static class Input implements AgentInputProvider {
        /**
         * haltAgent's answer; tests that need the agent running set it to false.
         */
        public static volatile boolean halt = true;
        /** Answers a consent question by kind (cert, selfsigned, eula, hotswap) and subject (certificate DN, file names). */
        public static volatile BiPredicate<String, String> consent = (kind, subject) -> true;
        /**
         * Each question as kind:subject, such as selfsigned:SampleProduct-1.1.0-1.2.0.ppm, in the
         * order asked.
         */
        public static final List<String> ASKED = new CopyOnWriteArrayList<>();
        /** Schedule answers, each computed from the minimum patch validity; none left answers null. */
        public static final Deque<UnaryOperator<LocalDateTime>> TIMES = new ConcurrentLinkedDeque<>();

        private static boolean ask(String kind, String subject) {
            // Recorded before answering, so refused questions are listed too.
            ASKED.add(kind + ":" + subject);
            return consent.test(kind, subject);
        }

        public boolean haltAgent() {
            return halt;
        }

        public boolean getConsentForImportCertificate(X509Certificate c) {
            return ask("cert", c.getSubjectX500Principal().getName());
        }

        public boolean getSelfSignedPatchConsent(PatchInfo p) {
            return ask("selfsigned", p.getFileName());
        }

        public boolean getEULAConsentForPatch(PatchInfo p) {
            return ask("eula", p.getFileName());
        }

        public boolean getHotswapConsent(List<PatchInfo> l) {
            // The subject is the patch file names joined by commas.
            return ask("hotswap", String.join(",", names(l)));
        }

        public LocalDateTime getScheduleTime(LocalDateTime minPatchValidity, SimpleDateFormat format) {
            // poll removes the answer, so each one is used once, in the order it was added.
            UnaryOperator<LocalDateTime> answer = TIMES.poll();
            return answer == null ? null : answer.apply(minPatchValidity);
        }
    }
}
