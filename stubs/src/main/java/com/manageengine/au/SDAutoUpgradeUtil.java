// Stand-in for outside code that no registry serves: settings of conf/au_settings.properties.
package com.manageengine.au;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Properties;

public class SDAutoUpgradeUtil {
    private static final SDAutoUpgradeUtil INSTANCE = new SDAutoUpgradeUtil();

    private SDAutoUpgradeUtil() {
    }

    public static SDAutoUpgradeUtil getInstance() {
        return INSTANCE;
    }

    // "true" and "false" become Boolean, other values stay String; a missing file gives an empty map.
    public HashMap<String, Object> getAuSettingsHashmap() throws Exception {
        HashMap<String, Object> settings = new HashMap<>();
        Path file = Paths.get(System.getProperty("server.home"), "conf", "au_settings.properties");
        if (!Files.exists(file)) {
            return settings;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            props.load(in);
        }
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key).trim();
            boolean flag = value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false");
            settings.put(key, flag ? (Object) Boolean.valueOf(value) : value);
        }
        return settings;
    }
}
