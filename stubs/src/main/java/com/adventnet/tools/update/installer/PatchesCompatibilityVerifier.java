// Stand-in for outside code that no registry serves: installer's patch checks and order.
package com.adventnet.tools.update.installer;

import java.nio.file.Path;
import java.util.List;

public interface PatchesCompatibilityVerifier {
    boolean isHotSwappablePatch(Path ppm);

    void verifyPatch(Path ppm);

    List<String> getPatchesOrdered(Path patchesFolder, List<String> patchList);
}
