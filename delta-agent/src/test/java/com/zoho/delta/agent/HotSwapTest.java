/*
 * Tests hot swap from start to finish against a class that is already running. It compiles three
 * versions of demo.Greeter and a replacement HotSwapHandlerImpl with the system compiler, then
 * packages them as .ppm patches under the test home. It drives DeltaAgent.applyHotSwap by planting
 * one patch in the agent's private patchList. Each test holds a Greeter from its own
 * URLClassLoader and checks its toString after swaps and reverts, so the assertions see
 * redefinition of a loaded class, not a fresh copy. TestSite supplies the home, consent answers
 * and recorded status codes; the agent is built once for all tests.
 */
package com.zoho.delta.agent;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.tools.ToolProvider;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.zoho.delta.agent.DeltaAgentStatusCode.*;
import static org.junit.jupiter.api.Assertions.*;

/** Hot swap of a running class through DeltaAgent.applyHotSwap, revert through PatchUpdaterUtil. */
class HotSwapTest {
    /**
     * Names the test's own HotSwapHandlerImpl as the patch's handler. skipsWithoutConsentOrHandler
     * passes an empty string instead and expects the attempt to be skipped.
     */
    static final String HANDLER = "<hotswap-handler>" + HotSwapHandlerImpl.class.getName() + "</hotswap-handler>";
    /** The patch's own handler: same members as hotswap-handler's, preInvoke leaves a mark. */
    static final String PATCH_HANDLER = "package com.zoho.delta.agent; import com.adventnet.tools.update.XmlData;"
            + " public class HotSwapHandlerImpl implements com.adventnet.tools.update.installer.HotSwapHandler {"
            + " private static final java.util.logging.Logger LOGGER = null;"
            + " public void preInvoke() { System.setProperty(\"handler\", \"patch\"); } public void postInvoke() {}"
            + " public void revertPreInvoke(Throwable t) {} public void revertPostInvoke(Throwable t) {}"
            + " public boolean allowPatchUpgrade(XmlData x) { try { return Boolean.TRUE.equals(com.manageengine.au."
            + "SDAutoUpgradeUtil.getInstance().getAuSettingsHashmap().get(\"isHotswapEnabled\")); }"
            + " catch (Exception e) { throw new RuntimeException(e); } } }";
    /**
     * Class folders of the three compiled Greeter versions and of the patch's handler, shared by
     * all tests.
     */
    static Path home, v1, v2, v3, own;
    static DeltaAgent agent;

    @BeforeAll
    static void start() throws Exception {
        home = TestSite.HOME;
        v1 = compile("Greeter.java", greeter("v1"));
        v2 = compile("Greeter.java", greeter("v2"));
        v3 = compile("Greeter.java", greeter("v3"));
        // Compiled against the test class path, which must contain the update and AU classes that
        // the handler source references.
        own = compile("HotSwapHandlerImpl.java", PATCH_HANDLER);
        // Started with TestSite's settings; Input.haltAgent keeps the timer off.
        agent = new DeltaAgent();
    }

    @BeforeEach
    void clear() {
        // Together with clearing the handler property, gives each test a fresh start; the property
        // is the mark the patch's handler leaves.
        TestSite.reset();
        System.clearProperty("handler");
    }

    @Test
    void swapsAndRevertsRunningClass() throws Exception {
        Object greeter = greeter();
        PatchInfo patch = patch("p1.ppm", HANDLER, v2);
        // With consent, the patch's Greeter (v2) and handler replace the running classes.
        apply(patch, true);
        assertEquals("v2", greeter.toString());
        assertTrue(TestSite.codes().contains(PATCH_HOTSWAP_SUCCESS), TestSite.codes().toString());
        // Greeter and the handler were swapped; demo.Later, never loaded, was skipped.
        assertEquals(2, patch.getHotSwappedClasses().size(), patch.getHotSwappedClasses().toString());
        // The patch handler's preInvoke ran during the swap and left its mark.
        assertEquals("patch", System.getProperty("handler"));
        System.clearProperty("handler");
        // A new instance of the test's own HotSwapHandlerImpl now runs the swapped bytes, which
        // shows the class itself was redefined.
        new HotSwapHandlerImpl().preInvoke();
        assertEquals("patch", System.getProperty("handler"));
        // Records the patch as installed. By the assertions that follow, a reliability check
        // against an empty list throws and reverts the swap.
        DeltaAgentUtil.storePatchMetaInfo(home.resolve("patches/patches.props").toFile(), List.of(patch));
        assertThrows(Exception.class, () -> PatchUpdaterUtil.validatePatchReliability(List.of()));
        assertEquals("v1", greeter.toString());
        System.clearProperty("handler");
        new HotSwapHandlerImpl().preInvoke();
        // After the revert, the original preInvoke leaves no mark.
        assertNull(System.getProperty("handler"));
        assertTrue(TestSite.codes().containsAll(List.of(PATCH_HOTSWAP_REVERTED, PATCH_INSTALLATION_ABORTED)), TestSite.codes().toString());
    }

    @Test
    void skipsWithoutConsentOrHandler() throws Exception {
        Object greeter = greeter();
        // No consent for the first patch; the second has consent but an empty inf.xml. The list
        // below fixes the exact codes: one consent question, then one skip per patch.
        apply(patch("p2.ppm", HANDLER, v2), false);
        apply(patch("p3.ppm", "", v2), true);
        // Neither attempt changed the running class.
        assertEquals("v1", greeter.toString());
        assertEquals(List.of(PATCH_HOTSWAP_CONSENT, PATCH_HOTSWAP_ATTEMPT_SKIPPED, PATCH_HOTSWAP_ATTEMPT_SKIPPED), TestSite.codes());
    }

    @Test
    void revertsSecondPatchToFirst() throws Exception {
        Object greeter = greeter();
        PatchInfo first = patch("p4.ppm", HANDLER, v2), second = patch("p5.ppm", HANDLER, v3);
        apply(first, true);
        apply(second, true);
        assertEquals("v3", greeter.toString());
        // Reverting the later patch restores the first patch's bytes (v2), not the original, so
        // the reverts here run in the reverse order of application.
        new HotSwapInstaller(home.toString(), home.resolve("patches/p5.ppm").toFile()).revert(second.getHotSwappedClasses());
        assertEquals("v2", greeter.toString());
        new HotSwapInstaller(home.toString(), home.resolve("patches/p4.ppm").toFile()).revert(first.getHotSwappedClasses());
        assertEquals("v1", greeter.toString());
    }

    /** applyHotSwap over the one patch, patchList set as the sync would (a private field). */
    static void apply(PatchInfo patch, boolean consent) throws Exception {
        // This answer applies to every consent question asked during this apply.
        TestSite.Input.consent = (kind, subject) -> consent;
        Field f = DeltaAgent.class.getDeclaredField("patchList");
        // setAccessible is required because the field is private; a mutable ArrayList is passed
        // rather than List.of.
        f.setAccessible(true);
        f.set(agent, new ArrayList<>(List.of(patch)));
        agent.applyHotSwap();
    }

    /** A running instance of demo.Greeter v1, from a loader of its own. */
    static Object greeter() throws Exception {
        // A separate URLClassLoader over v1's folder loads Greeter outside the test class path.
        // The instance is held as Object and observed only through toString, which is what each
        // version changes.
        Object greeter = new URLClassLoader(new URL[]{v1.toUri().toURL()}).loadClass("demo.Greeter").getConstructor().newInstance();
        assertEquals("v1", greeter.toString());
        return greeter;
    }

    static String greeter(String version) {
        // Versions differ only in the string toString returns, e.g. greeter("v2") returns "v2".
        return "package demo; public class Greeter { public String toString() { return \"" + version + "\"; } }";
    }

    static Path compile(String file, String source) throws Exception {
        // A new temp folder under the test home per compile, so the versions don't overwrite each
        // other's Greeter.class.
        Path dir = Files.createTempDirectory(home, "src");
        Path src = Files.writeString(dir.resolve(file), source);
        // Compiles for release 8 against the test's class path; a non-zero compiler exit fails the
        // test.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8",
                "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), src.toString()));
        return dir;
    }

    /** patches/<name>: inf.xml around the handler element, lib/demo.ujar with the greeter's Greeter, the patch's handler and demo.Later. */
    static PatchInfo patch(String name, String handler, Path greeter) throws Exception {
        ByteArrayOutputStream ujar = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(ujar)) {
            for (String c : List.of("demo/Greeter.class", "com/zoho/delta/agent/HotSwapHandlerImpl.class")) {
                z.putNextEntry(new ZipEntry(c));
                // Greeter comes from the chosen version's folder; the handler always comes from
                // own.
                z.write(Files.readAllBytes((c.startsWith("demo") ? greeter : own).resolve(c)));
            }
            // An empty entry for a class that is never loaded; swapsAndRevertsRunningClass expects
            // it to be skipped.
            z.putNextEntry(new ZipEntry("demo/Later.class"));
        }
        Path ppm = Files.createDirectories(home.resolve("patches")).resolve(name);
        // Opening the stream with default options truncates any earlier patch of the same name.
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(ppm))) {
            z.putNextEntry(new ZipEntry("inf.xml"));
            // inf.xml holds only the handler element, or nothing when handler is empty.
            z.write(("<inf>" + handler + "</inf>").getBytes());
            z.putNextEntry(new ZipEntry("lib/demo.ujar"));
            z.write(ujar.toByteArray());
        }
        // The checksum reuses the name, which is enough for PatchInfo equality; both versions stay
        // null.
        return new PatchInfo(new JSONObject().put("file_name", name).put("checksum", name));
    }
}
