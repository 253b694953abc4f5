/*
 * Checks that HotSwapHandlerImpl.allowPatchUpgrade follows the isHotswapEnabled setting in
 * conf/au_settings.properties under the server.home system property. Each test writes the settings
 * into a fresh temporary home and sets the property before building the handler. The property is
 * cleared afterwards so that no later test reads a deleted folder. An enabled flag allows the
 * upgrade and an empty file denies it. A file that has other keys but not this one throws a
 * RuntimeException whose cause is a NullPointerException.
 */
package com.zoho.delta.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HotSwapHandlerImplTest {
    @TempDir
    Path home;

    // Writes conf/au_settings.properties under a fresh server.home, then asks the handler.
    private boolean allowWith(String settings) throws IOException {
        Files.createDirectories(home.resolve("conf"));
        Files.writeString(home.resolve("conf/au_settings.properties"), settings);
        System.setProperty("server.home", home.toString());
        return new HotSwapHandlerImpl().allowPatchUpgrade(null);
    }

    @AfterEach
    void clearHome() {
        System.clearProperty("server.home");
    }

    @Test
    void hotSwapEnabledAllowsUpgrade() throws IOException {
        assertTrue(allowWith("isHotswapEnabled=true\n"));
    }

    @Test
    void emptySettingsDenyUpgrade() throws IOException {
        assertFalse(allowWith(""));
    }

    @Test
    void settingsWithoutTheKeyFail() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> allowWith("otherSetting=true\n"));
        assertInstanceOf(NullPointerException.class, e.getCause());
    }
}
