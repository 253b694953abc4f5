// Stand-in for outside code that no registry serves: reads a ppm's EULA, extracts its text.
package com.adventnet.tools.update.installer;

import com.adventnet.tools.update.UpdateManagerUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class EULAUtils {
    private EULAUtils() {
    }

    public static EULA getEULA(String serverHome, String ppmPath) throws Exception {
        try (ZipFile zip = new ZipFile(ppmPath)) {
            NodeList nodes = UpdateManagerUtil.readInfXml(zip, ppmPath).getElementsByTagName("eula");
            if (nodes.getLength() == 0) {
                return null;
            }
            Element eula = (Element) nodes.item(0);
            String file = eula.getAttribute("file");
            Path target = Paths.get(serverHome, "patches", "eula", Paths.get(ppmPath).getFileName().toString(), file);
            ZipEntry text = zip.getEntry(file);
            if (text == null) {
                throw new FileNotFoundException("EULA file '" + file + "' not found in " + ppmPath);
            }
            Files.createDirectories(target.getParent());
            try (InputStream in = zip.getInputStream(text)) {
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
            return new EULA(new EULAConstant(eula.getAttribute("code"), eula.getTextContent().trim()), target);
        }
    }
}
