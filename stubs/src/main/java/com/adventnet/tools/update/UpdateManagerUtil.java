// Stand-in for outside code that no registry serves: instance settings, ppm reading, audit log.
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.InstanceConfig;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;

public class UpdateManagerUtil {
    private static final Logger LOGGER = Logger.getLogger(UpdateManagerUtil.class.getName());

    private UpdateManagerUtil() {
    }

    public static InstanceConfig getInstanceConfig(String path) throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            props.load(in);
        }
        return new InstanceConfig(props.getProperty("keystore.password"));
    }

    public static XmlData getInfXmlData(String ppmPath) throws Exception {
        try (ZipFile zip = new ZipFile(ppmPath)) {
            NodeList nodes = readInfXml(zip, ppmPath).getElementsByTagName("hotswap-handler");
            String handler = nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
            return new XmlData(handler.isEmpty() ? null : handler);
        }
    }

    /** Parses the ppm's inf.xml; also read by EULAUtils. */
    public static Document readInfXml(ZipFile zip, String ppmPath) throws Exception {
        ZipEntry inf = zip.getEntry("inf.xml");
        if (inf == null) {
            throw new FileNotFoundException("inf.xml not found in " + ppmPath);
        }
        try (InputStream in = zip.getInputStream(inf)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
    }

    public static boolean isContainerOfPatches(String path) throws IOException {
        try (ZipFile zip = new ZipFile(path)) {
            return zip.stream().anyMatch(e -> !e.isDirectory() && e.getName().endsWith(".ppm"));
        }
    }

    public static synchronized void audit(String message) {
        LOGGER.info(message);
        Path log = Paths.get(System.getProperty("server.home"), "logs", "audit.log");
        try {
            Files.createDirectories(log.getParent());
            Files.write(log, Collections.singletonList(LocalDateTime.now() + " " + message), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not write the audit log " + log, e);
        }
    }
}
