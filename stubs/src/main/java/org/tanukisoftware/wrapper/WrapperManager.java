// Stand-in for outside code that no registry serves: service wrapper; no wrapper here, a restart is logged.
package org.tanukisoftware.wrapper;

import java.util.Locale;
import java.util.logging.Logger;

public class WrapperManager {
    private WrapperManager() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static boolean isLaunchedAsService() {
        return false;
    }

    public static void restartAndReturn() {
        Logger.getLogger("WrapperManager").info("Restart requested by the application.");
    }
}
