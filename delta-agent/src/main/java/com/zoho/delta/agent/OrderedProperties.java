/*
 * Keeps string key/value pairs in insertion order in a LinkedHashMap and reads and writes them in
 * java.util.Properties text format. load lets a Properties subclass parse the file and redirects
 * each parsed pair into the map, so a duplicate key later in the file overwrites the value but
 * keeps its first position. store escapes each entry through its own Properties and writes the
 * entries in map order.
 */
package com.zoho.delta.agent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Properties that keep their keys in the order they were read or set. Reads and writes the
 * java.util.Properties file format.
 */
public class OrderedProperties {

    private final Map<String, String> entries = new LinkedHashMap<>();

    public String getProperty(String key) {
        return entries.get(key);
    }

    public String getProperty(String key, String defaultValue) {
        String value = entries.get(key);
        return value != null ? value : defaultValue;
    }

    public void setProperty(String key, String value) {
        entries.put(key, value);
    }

    /** A read-only view, in order. */
    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(entries);
    }

    public void load(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            new Properties() {
                private static final long serialVersionUID = 1L;

                @Override
                public synchronized Object put(Object key, Object value) {
                    // Every pair the parser finds lands here instead of in the Properties table;
                    // the casts hold because Properties.load produces only strings.
                    entries.put((String) key, (String) value);
                    return null;
                }
            }.load(in);
        }
    }

    public void store(Path file) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            // Escapes one entry at a time the way Properties does, and drops its date comment.
            Properties single = new Properties();
            single.setProperty(entry.getKey(), entry.getValue());
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            single.store(line, null);
            // Splits on any line break because store writes the platform separator. ISO-8859-1
            // matches the encoding store uses for its stream output.
            for (String part : new String(line.toByteArray(), StandardCharsets.ISO_8859_1).split("\\R")) {
                if (!part.startsWith("#") && !part.isEmpty()) {
                    text.append(part).append(System.lineSeparator());
                }
            }
        }
        // Overwrites the file; an empty map writes an empty file.
        Files.write(file, text.toString().getBytes(StandardCharsets.ISO_8859_1));
    }
}
