// Stand-in for outside code that no registry serves: hooks of a patch's hot swap handler.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.XmlData;

public interface HotSwapHandler {
    void preInvoke();

    void postInvoke();

    void revertPreInvoke(Throwable t);

    void revertPostInvoke(Throwable t);

    boolean allowPatchUpgrade(XmlData x);
}
