/*
 * Holds one patch record built from a JSON object and turns it back into JSON with the same keys,
 * so a record round-trips between manifest text and stored state. The identity fields are final.
 * The consent flags, EULA path and hot-swapped class list are the only mutable state. validity is
 * parsed and printed with one formatter, so both directions agree. equals and hashCode use only
 * file name and checksum, so two records that differ only in consent, EULA or hot-swap state
 * compare equal.
 */
package com.zoho.delta.agent;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One patch of a product manifest's "data" array, plus the agent's local state of it (consents,
 * EULA file, hot-swapped classes) that patches.props keeps. Two patches are equal when their file
 * names and checksums are.
 */
public class PatchInfo {

    /**
     * Same pattern string as the SimpleDateFormat, but an immutable java.time formatter.
     * LocalDateTime.parse needs time fields in that pattern.
     */
    private static final DateTimeFormatter VALIDITY_FORMAT = DateTimeFormatter.ofPattern(DeltaAgentUtil.simpleDateFormat.toPattern());

    private final String fileName;
    private final String baseVersion;
    private final String patchVersion;
    private final String patchType;
    private final String checkSum;
    private final String url;
    private final LocalDateTime validity;
    private boolean patchConsent;
    private boolean eulaConsent;
    private String eulaFilePath;
    private List<String> hotSwappedClasses = new ArrayList<>();

    public PatchInfo(JSONObject json) {
        // optString with a null default keeps absent or JSON-null keys null, whereas patch_type
        // falls back to the empty string.
        fileName = json.optString("file_name", null);
        baseVersion = json.optString("base_version", null);
        patchVersion = json.optString("patch_version", null);
        patchType = json.optString("patch_type", "");
        checkSum = json.optString("checksum", null);
        url = json.optString("url", null);
        // A missing or blank validity becomes null. Non-blank text that doesn't fit the pattern
        // throws DateTimeParseException out of the constructor.
        String text = json.optString("validity", "").trim();
        validity = text.isEmpty() ? null : LocalDateTime.parse(text, VALIDITY_FORMAT);
        patchConsent = json.optBoolean("patch_consent", false);
        eulaConsent = json.optBoolean("eula_consent", false);
        eulaFilePath = json.optString("eula_file_path", null);
        // With no array present the list stays empty, so isHotSwapped returns false.
        JSONArray classes = json.optJSONArray("hotswapped_classes");
        if (classes != null) {
            for (int i = 0; i < classes.length(); i++) {
                hotSwappedClasses.add(classes.getString(i));
            }
        }
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so null fields are left out and read
        // back as null.
        json.put("file_name", fileName);
        json.put("base_version", baseVersion);
        json.put("patch_version", patchVersion);
        json.put("patch_type", patchType);
        json.put("checksum", checkSum);
        json.put("url", url);
        if (validity != null) {
            // Printed with the formatter used for parsing, so this output feeds back into the
            // constructor.
            json.put("validity", validity.format(VALIDITY_FORMAT));
        }
        json.put("patch_consent", patchConsent);
        json.put("eula_consent", eulaConsent);
        json.put("eula_file_path", eulaFilePath);
        // Written as an array so that the constructor's hotswapped_classes branch reads it back.
        json.put("hotswapped_classes", new JSONArray(hotSwappedClasses));
        return json;
    }

    public String getFileName() {
        return fileName;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    public String getPatchType() {
        return patchType;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public String getUrl() {
        return url;
    }

    /** The time by which the patch must be installed, null when the manifest gives none. */
    public LocalDateTime getValidity() {
        return validity;
    }

    /** True once the self-signed question was asked for this patch. */
    public boolean isPatchConsentObtained() {
        return patchConsent;
    }

    /**
     * One-way: no method clears the patch consent once it is set.
     */
    public void setPatchConsent() {
        patchConsent = true;
    }

    public boolean isEULAConsentObtained() {
        return eulaConsent;
    }

    public void setEULAConsent(boolean consent) {
        eulaConsent = consent;
    }

    public String getEulaFilePath() {
        return eulaFilePath;
    }

    public void setEulaFilePath(String path) {
        eulaFilePath = path;
    }

    public List<String> getHotSwappedClasses() {
        // A view of the current list. setHotSwappedClasses swaps in a new list, so a view taken
        // earlier keeps showing the old contents.
        return Collections.unmodifiableList(hotSwappedClasses);
    }

    public void setHotSwappedClasses(List<String> classes) {
        // Copied so that later edits to the caller's list do not change this record; a null
        // argument throws NullPointerException.
        hotSwappedClasses = new ArrayList<>(classes);
    }

    public boolean isHotSwapped() {
        return !hotSwappedClasses.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PatchInfo)) {
            return false;
        }
        PatchInfo other = (PatchInfo) o;
        // Objects.equals counts two null names, or two null checksums, as equal.
        return Objects.equals(fileName, other.fileName) && Objects.equals(checkSum, other.checkSum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileName, checkSum);
    }

    @Override
    public String toString() {
        // Absent versions print as null, e.g. "p1.ppm (null -> null)".
        return fileName + " (" + baseVersion + " -> " + patchVersion + ")";
    }
}
