/*
 * Implements a hot-swap handler whose pre, post and revert hooks do nothing; only the
 * patch-upgrade check has logic, allowing a patch when the auto-upgrade settings map marks hot
 * swap as enabled.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.HotSwapHandler;
import com.manageengine.au.SDAutoUpgradeUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HotSwapHandlerImpl implements HotSwapHandler {
    private static final Logger LOGGER = Logger.getLogger("DeltaAgent");

    @Override
    public void preInvoke() {
    }

    @Override
    public void postInvoke() {
    }

    @Override
    public void revertPreInvoke(Throwable throwable) {
    }

    @Override
    public void revertPostInvoke(Throwable throwable) {
    }

    @Override
    public boolean allowPatchUpgrade(XmlData xmlData) {
        // Starts false so an empty settings map denies the patch upgrade.
        boolean isHotSwapEnabled = false;
        try {
            HashMap<String, Object> auSettingsHashmap = SDAutoUpgradeUtil.getInstance().getAuSettingsHashmap();
            if (!auSettingsHashmap.isEmpty()) {
                // A missing key unboxes null and throws, which the catch below handles.
                isHotSwapEnabled = (Boolean) auSettingsHashmap.get("isHotswapEnabled");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
            // Any settings failure is logged, then raised as unchecked rather than returning
            // false.
            throw new RuntimeException(e);
        }
        return isHotSwapEnabled;
    }
}
