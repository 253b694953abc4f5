// Stand-in for outside code that no registry serves: versions from conf/versions.properties.
package com.zoho.versioning;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class VersioningService {
    private static final VersioningService INSTANCE = new VersioningService();

    private VersioningService() {
    }

    public static VersioningService getInstance() {
        return INSTANCE;
    }

    public Component getComponent(String name) throws Exception {
        Properties versions = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("server.home"), "conf", "versions.properties"))) {
            versions.load(in);
        }
        String version = versions.getProperty(name);
        if (version == null || version.trim().isEmpty()) {
            throw new IllegalArgumentException("No version of " + name + " in versions.properties");
        }
        return new Component(version.trim());
    }
}
