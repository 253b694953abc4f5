// Stand-in for outside code that no registry serves: what a ppm's inf.xml declares.
package com.adventnet.tools.update;

public class XmlData {
    private final String hotSwapHandler;

    XmlData(String hotSwapHandler) {
        this.hotSwapHandler = hotSwapHandler;
    }

    public String getHotSwapHandler() {
        return hotSwapHandler;
    }
}
