// Stand-in for outside code that no registry serves: ppm names listed in conf/applied_patches.txt.
package com.adventnet.tools.update.installer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateManager {
    private UpdateManager() {
    }

    public static boolean isPatchAppliedSuccessfully(Path ppm) {
        Path applied = Paths.get(System.getProperty("server.home"), "conf", "applied_patches.txt");
        if (!Files.exists(applied)) {
            return false;
        }
        String name = ppm.getFileName().toString();
        try {
            return Files.readAllLines(applied, StandardCharsets.UTF_8).stream().anyMatch(l -> l.trim().equals(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
