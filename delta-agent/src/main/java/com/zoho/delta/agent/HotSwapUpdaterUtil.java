/*
 * Redefines classes already loaded in the running JVM and lets code load patched classes from an
 * in-memory jar. Every method shares one Instrumentation, which byte-buddy-agent installs on first
 * use. loadPatches reads the patch jar named by PatchUpdaterUtil.hotswapFile into a map and puts a
 * child-first PatchLoader over the thread's context loader. loaded finds the non-patch copies of
 * the named classes, running captures the bytes the JVM now holds for them, and redefine swaps in
 * new bytes keyed by class name. loadOriginalClasses chains className, loaded and redefine to
 * restore saved bytes.
 */
package com.zoho.delta.agent;

import net.bytebuddy.agent.ByteBuddyAgent;

import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/** Redefines running classes through byte-buddy-agent's Instrumentation. */
public class HotSwapUpdaterUtil {
    /**
     * Cached for the life of the JVM; it is read and written only through the synchronized
     * accessor below.
     */
    private static Instrumentation instrumentation;

    /**
     * Synchronized so that two first callers racing here install the agent only once; later calls
     * return the cached instance.
     */
    private static synchronized Instrumentation instrumentation() {
        if (instrumentation == null) {
            instrumentation = ByteBuddyAgent.install();
        }
        return instrumentation;
    }

    /** Makes the thread's context class loader look in the folder's hotswap.fjar first. */
    public static void loadPatches(Path folder) throws IOException {
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        // Unwraps one PatchLoader so that a repeated call replaces the previous patch loader
        // instead of stacking a new one on it; only one level is removed.
        if (parent instanceof PatchLoader) {
            parent = parent.getParent();
        }
        // The whole jar is read before the new loader exists, so an unreadable jar throws
        // IOException and leaves the context loader unchanged.
        Thread.currentThread().setContextClassLoader(new PatchLoader(readJar(folder.resolve(PatchUpdaterUtil.hotswapFile)), parent));
    }

    /** Redefines the given classes (paths under the folder's original/) with their saved bytes. */
    public static void loadOriginalClasses(Path folder, String... classes) throws Exception {
        // Keyed by class name, e.g. folder/original/demo/Greeter.class gives demo.Greeter.
        Map<String, byte[]> originals = new HashMap<>();
        for (String path : classes) {
            // Paths.get(path) reads the file as given, so a relative path resolves against the
            // working directory.
            originals.put(className(folder, path), Files.readAllBytes(Paths.get(path)));
        }
        // Only classes already loaded outside PatchLoaders are redefined; a name with no loaded
        // class is skipped without error.
        redefine(loaded(originals.keySet()), originals);
    }

    /**
     * Each class gets the bytes stored under its binary name, so every class passed must have an
     * entry in the map. All definitions go to the JVM in a single redefineClasses call.
     */
    static void redefine(List<Class<?>> classes, Map<String, byte[]> bytes) throws Exception {
        List<ClassDefinition> definitions = new ArrayList<>();
        for (Class<?> c : classes) {
            definitions.add(new ClassDefinition(c, bytes.get(c.getName())));
        }
        instrumentation().redefineClasses(definitions.toArray(new ClassDefinition[0]));
    }

    /** The bytes the JVM runs for these classes, caught while they are retransformed. */
    static Map<Class<?>, byte[]> running(List<Class<?>> classes) throws Exception {
        Map<Class<?>, byte[]> bytes = new HashMap<>();
        // The transformer returns null, so each class stays unchanged; it only records the
        // class-file buffer it is handed for the requested classes.
        ClassFileTransformer capture = (loader, name, c, domain, buffer) -> {
            if (classes.contains(c)) {
                bytes.put(c, buffer);
            }
            return null;
        };
        // Registered as retransform-capable, because only such transformers are called during
        // retransformClasses.
        instrumentation().addTransformer(capture, true);
        try {
            instrumentation().retransformClasses(classes.toArray(new Class<?>[0]));
        } finally {
            // Removed in finally so that a failed retransform does not leave the capture hook
            // active for later loads.
            instrumentation().removeTransformer(capture);
        }
        return bytes;
    }

    /** The loaded classes of these names, leaving out the copies that patch loaders defined. */
    static List<Class<?>> loaded(Set<String> names) {
        List<Class<?>> found = new ArrayList<>();
        for (Class<?> c : instrumentation().getAllLoadedClasses()) {
            // Skips the copies a PatchLoader defined, which share the name but are separate
            // classes. A name loaded by several other loaders yields one entry per loader.
            if (names.contains(c.getName()) && !(c.getClassLoader() instanceof PatchLoader)) {
                found.add(c);
            }
        }
        return found;
    }

    /** Class name of a path under the folder's original/. */
    static String className(Path folder, String path) {
        // Relativize against the absolute original/ folder gives a path such as
        // demo/Greeter.class.
        String file = folder.toAbsolutePath().resolve("original").relativize(Paths.get(path).toAbsolutePath()).toString();
        // replace removes every ".class", not only the suffix. Both separators map to dots, so
        // Windows paths work too.
        return file.replace(".class", "").replace('/', '.').replace('\\', '.');
    }

    static Map<String, byte[]> readJar(Path jar) throws IOException {
        Map<String, byte[]> classes = new HashMap<>();
        try (JarInputStream in = new JarInputStream(Files.newInputStream(jar))) {
            for (JarEntry e; (e = in.getNextJarEntry()) != null; ) {
                if (e.getName().endsWith(".class")) {
                    // Entry demo/Greeter.class becomes key demo.Greeter; the bytes are read from
                    // the stream, which is positioned at this entry.
                    classes.put(e.getName().replace(".class", "").replace('/', '.'), DeltaAgentUtil.read(in));
                }
            }
        }
        return classes;
    }

    /** Child-first over the patch's classes, kept in memory so that no file stays open. */
    static class PatchLoader extends ClassLoader {
        /**
         * Patch class bytes by binary name; a name missing from this map goes to the parent.
         */
        private final Map<String, byte[]> classes;

        PatchLoader(Map<String, byte[]> classes, ClassLoader parent) {
            super(parent);
            this.classes = classes;
        }

        /**
         * Only names in the map are loaded child-first: each is defined here from memory and found
         * again by findLoadedClass, so it is defined once. Every other name uses normal parent
         * delegation. The resolve flag is not applied to patch classes.
         */
        @Override
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            byte[] b = classes.get(name);
            if (b == null) {
                return super.loadClass(name, resolve);
            }
            Class<?> c = findLoadedClass(name);
            return c != null ? c : defineClass(name, b, 0, b.length);
        }
    }
}
