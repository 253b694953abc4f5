// Stand-in for outside code that no registry serves: a ppm's EULA and its extracted text file.
package com.adventnet.tools.update.installer;

import java.nio.file.Path;

public class EULA {
    private final EULAConstant constant;
    private final Path path;

    EULA(EULAConstant constant, Path path) {
        this.constant = constant;
        this.path = path;
    }

    public EULAConstant getEULAConstant() {
        return constant;
    }

    public Path getEULAPath() {
        return path;
    }
}
