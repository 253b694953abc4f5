/*
 * Decides whether a patch archive can be hot-swapped, collects class and file lists for hot-swap
 * work, and checks downloaded patches against the list published on the resource site.
 * isHotSwappable compares the archive's entries with the folders listed in conf/classpath.conf.
 * When a local patch in patches/patches.props is unknown to the site, validatePatchReliability
 * undoes hot swaps, deletes the patches folder and throws. isPatchesReliable turns that check into
 * a boolean.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.HotSwapHandler;
import com.zoho.toolkit.commons.file.FileHandler;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PatchUpdaterUtil {

    protected static String hotswapFile = "hotswap.fjar";
    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    /**
     * True only when the patch's inf data names a hot-swap handler, every non-directory entry
     * under a classpath folder is a .ujar, and every .ujar sits directly in a folder that is
     * itself a classpath entry; read failures propagate as exceptions.
     */
    public static boolean isHotSwappable(File ppmFile) throws Exception {
        XmlData infXmlData = UpdateManagerUtil.getInfXmlData(ppmFile.toString());
        if (infXmlData.getHotSwapHandler() == null) {
            return false;
        }
        try (ZipFile zipFilePPM = new ZipFile(ppmFile)) {
            List<String> zipEntryList = zipFilePPM.stream().map(ZipEntry::getName).map(String::trim).collect(Collectors.toList());
            List<String> classPathEntryList = readClassPathConf();

            // Matching is by string prefix, so an entry "lib/x.ujar" matches a classpath entry
            // "lib" and also any leading part of that path, such as "li".
            Predicate<String> classPathEntryCheck = zipEntry -> classPathEntryList.stream().anyMatch(s -> zipEntry.startsWith(s) && !zipEntry.endsWith("/"));

            if (zipEntryList.stream().filter(classPathEntryCheck).allMatch(zipEntry -> zipEntry.endsWith(".ujar"))) {
                // Strips the last "/name" from each .ujar path to get its folder; a .ujar at the
                // archive's root has the folder "".
                return new HashSet<>(classPathEntryList).containsAll(zipEntryList.stream().filter(s -> s.endsWith("ujar")).map(s -> s.contains("/") ? s.replace(s.substring(s.lastIndexOf("/")), "") : "").collect(Collectors.toList()));
            }


        }
        return false;
    }

    /**
     * Collects the trimmed property values, not the keys, of conf/classpath.conf in the Properties
     * enumeration order; a missing file raises the I/O error to the caller.
     */
    private static List<String> readClassPathConf() throws IOException {
        Properties prop = new Properties();
        List<String> classPathEntries = new ArrayList<>();
        try (InputStream is = Files.newInputStream(Paths.get(DeltaAgentUtil.server_home, "conf", "classpath.conf"))) {
            prop.load(is);
            Enumeration<?> enumeration = prop.elements();
            while (enumeration.hasMoreElements()) {
                String classPathEntry = ((String) enumeration.nextElement()).trim();
                classPathEntries.add(classPathEntry);
            }
        }
        return classPathEntries;
    }

    /**
     * Only files whose name ends with extension are opened. Each .class entry is mapped under
     * hotswapDirectory/original with platform separators, so "com/a/B.class" with hotswapDirectory
     * /h becomes /h/original/com/a/B.class on Unix-like systems.
     */
    protected static List<String> getClassFilesFromFjars(List<File> fjars, Path hotswapDirectory, String extension) throws IOException {
        List<String> classFileList = new ArrayList<>();
        for (File fjarFile : fjars) {
            if (fjarFile.toString().endsWith(extension)) {
                try (JarFile jarFile = new JarFile(fjarFile)) {
                    Enumeration<? extends JarEntry> jarEntry = jarFile.entries();
                    while (jarEntry.hasMoreElements()) {
                        JarEntry je = jarEntry.nextElement();
                        if (je.getName().endsWith(".class")) {
                            classFileList.add(hotswapDirectory + File.separator + "original" + File.separator + je.getName().replace("/", File.separator));
                        }
                    }
                }
            }
        }
        return classFileList;
    }

    protected static List<File> getFilesWithExtension(Path srcPath, String extension) throws IOException {
        // Searches the whole tree below srcPath and keeps regular files whose full path ends with
        // extension.
        try (Stream<Path> pathStream = Files.find(srcPath, Integer.MAX_VALUE, (filePath, fileAttr) -> fileAttr.isRegularFile())) {
            return pathStream.filter(path -> path.toString().endsWith(extension)).map(Path::toFile).collect(Collectors.toList());
        }
    }

    /**
     * Compares the site's patch list with patches/patches.props, using PatchInfo's equals and
     * hashCode for membership; if reading that file fails, the local list stays empty and the
     * check passes.
     */
    protected static void validatePatchReliability(List<PatchInfo> resourcePatchInfoList) throws Exception {
        File file = new File(DeltaAgentUtil.server_home + File.separator + "patches" + File.separator + "patches.props");
        List<PatchInfo> patchInfoList = new ArrayList<>();
        try {
            patchInfoList = DeltaAgentUtil.readPatchMetaInfo(file);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }

        if (!new HashSet<>(resourcePatchInfoList).containsAll(patchInfoList)) {
            TaskScheduler task = TaskScheduler.getInstance();
            if (task != null) {
                task.shutDownTimer();
            }

            String message = "Patch Installation aborted as one of the PPM downloaded earlier was found to be unreliable. Service pack file(s) present in patches folder will not be applied.";
            List<PatchInfo> hotSwappedPatches = patchInfoList.stream().filter(PatchInfo::isHotSwapped).collect(Collectors.toList());
            // Hot swaps are undone in reverse of their order in patches.props.
            Collections.reverse(hotSwappedPatches);
            for (PatchInfo patchInfo : hotSwappedPatches) {
                LOGGER.log(Level.INFO, "Going to revert HotSwapped patch : {0}.", patchInfo.getFileName());

                Path hotswapDir = Paths.get(file.getParent(), "hotswap", patchInfo.getFileName());
                HotSwapUpdaterUtil.loadPatches(hotswapDir);

                // The handler class is loaded through the thread's context class loader after
                // loadPatches. revertPostInvoke runs before the original classes are reloaded, and
                // revertPreInvoke runs after.
                HotSwapHandler hotSwapHandler = (HotSwapHandler) Thread.currentThread().getContextClassLoader().loadClass(HotSwapHandlerImpl.class.getName()).getDeclaredConstructor().newInstance();
                hotSwapHandler.revertPostInvoke(null);
                HotSwapUpdaterUtil.loadOriginalClasses(hotswapDir, patchInfo.getHotSwappedClasses().toArray(new String[0]));
                hotSwapHandler.revertPreInvoke(null);

                LOGGER.log(Level.INFO, "HotSwapped classes reverted.");

                PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_HOTSWAP_REVERTED);
                patchStatus.setMessage("patch : " + patchInfo.getFileName() + " HotSwap reverted successfully.");
                DeltaAgentUtil.publish(patchStatus);
            }

            FileHandler handler = new NIOHandler();
            // Deletes the whole patches directory, including patches.props and the hotswap copies,
            // before the abort is published and the exception thrown.
            handler.delete(file.toPath().getParent());
            LOGGER.log(Level.INFO, "patches folder deleted.");
            PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLATION_ABORTED);
            patchStatus.setMessage(message);
            DeltaAgentUtil.publish(patchStatus);
            throw new Exception(message);
        }
    }


    /**
     * The folder listing is taken before validation, which can delete the folder. True means
     * validation passed and the patches folder exists with at least one entry; any exception,
     * including an abort, is logged and yields false.
     */
    public static boolean isPatchesReliable(List<PatchInfo> resourcePatchInfoList) {

        try {
            Path patches = Paths.get(DeltaAgentUtil.server_home, "patches");
            File[] patchesFolder = patches.toFile().listFiles();
            PatchUpdaterUtil.validatePatchReliability(resourcePatchInfoList);
            return Files.exists(patches) && patchesFolder != null && patchesFolder.length > 0;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
            return false;
        }
    }
}
