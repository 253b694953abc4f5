// Stand-in for outside code that no registry serves: file operations.
package com.zoho.toolkit.commons.file;

import java.io.IOException;
import java.nio.file.Path;

public interface FileHandler {
    void delete(Path p) throws IOException;
}
