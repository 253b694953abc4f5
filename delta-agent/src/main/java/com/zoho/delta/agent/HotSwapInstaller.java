package com.zoho.delta.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Hot swaps one ppm. Its folder <server_home>/patches/hotswap/<ppm> keeps hotswap.fjar (the
 * patch's classes) and original/ (the bytes they replaced); cleanup removes only extracted/.
 */
public class HotSwapInstaller {
    private static final Logger LOGGER = DeltaAgentUtil.getLogger();
    private final File ppmFile;
    private final Path folder;
    private final Path extracted;
    private ClassLoader contextLoader;

    public HotSwapInstaller(String serverHome, File ppmFile) {
        this.ppmFile = ppmFile;
        folder = Paths.get(serverHome, "patches", "hotswap", ppmFile.getName()).toAbsolutePath();
        extracted = folder.resolve("extracted");
    }

    /** Merges the ppm's .ujar files into hotswap.fjar; the context class loader then prefers it. */
    public void loadHotSwapHandlerClassFromPatch(String ppmName) throws Exception {
        LOGGER.log(Level.INFO, "Loading the classes of patch : {0}.", ppmName);
        Files.createDirectories(extracted);
        // isHotSwappable has checked that every .ujar lies in a classpath folder.
        try (ZipFile zip = new ZipFile(ppmFile)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                Path target = extracted.resolve(e.getName());
                if (e.getName().endsWith(".ujar")) {
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        Set<String> names = new HashSet<>();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(folder.resolve(PatchUpdaterUtil.hotswapFile)))) {
            for (File ujar : PatchUpdaterUtil.getFilesWithExtension(extracted, ".ujar")) {
                try (JarInputStream in = new JarInputStream(new FileInputStream(ujar))) {
                    for (JarEntry e; (e = in.getNextJarEntry()) != null; ) {
                        if (!e.isDirectory() && names.add(e.getName())) {
                            out.putNextEntry(new JarEntry(e.getName()));
                            out.write(DeltaAgentUtil.read(in));
                        }
                    }
                }
            }
        }
        contextLoader = Thread.currentThread().getContextClassLoader();
        HotSwapUpdaterUtil.loadPatches(folder);
    }

    /**
     * Saves the bytes the loaded classes run under original/, unless the patch has them there already,
     * and redefines them with the patch's; classes not loaded yet are skipped. Returns the original/
     * paths of the swapped classes.
     */
    public List<String> applyHotswap() throws Exception {
        Path fjar = folder.resolve(PatchUpdaterUtil.hotswapFile);
        Map<String, byte[]> patch = HotSwapUpdaterUtil.readJar(fjar);
        List<Class<?>> loaded = HotSwapUpdaterUtil.loaded(patch.keySet());
        Map<Class<?>, byte[]> running = HotSwapUpdaterUtil.running(loaded);
        List<String> swapped = new ArrayList<>();
        for (String path : PatchUpdaterUtil.getClassFilesFromFjars(Collections.singletonList(fjar.toFile()), folder, PatchUpdaterUtil.hotswapFile)) {
            String name = HotSwapUpdaterUtil.className(folder, path);
            Optional<Class<?>> c = loaded.stream().filter(l -> l.getName().equals(name)).findFirst();
            if (c.isPresent()) {
                if (!Files.exists(Paths.get(path))) {
                    Files.createDirectories(Paths.get(path).getParent());
                    Files.write(Paths.get(path), running.get(c.get()));
                }
                swapped.add(path);
            } else {
                LOGGER.log(Level.INFO, "Class {0} is not loaded, skipped.", name);
            }
        }
        HotSwapUpdaterUtil.redefine(loaded, patch);
        return swapped;
    }

    public void revert(List<String> hotSwappedClasses) throws Exception {
        HotSwapUpdaterUtil.loadOriginalClasses(folder, hotSwappedClasses.toArray(new String[0]));
    }

    /** Removes what was extracted for the swap and gives the thread back its class loader. */
    public void cleanup() {
        if (contextLoader != null) {
            Thread.currentThread().setContextClassLoader(contextLoader);
        }
        DeltaAgentUtil.delete(extracted.toFile());
    }
}
