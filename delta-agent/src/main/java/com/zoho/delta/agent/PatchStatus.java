/*
 * Carries one status event as a mutable bean. The status code is fixed at construction. Every
 * other field is optional and starts null, except the patch list, which starts empty.
 * setPatchInfoList stores an unmodifiable snapshot, so readers cannot change it and never get
 * null.
 */
package com.zoho.delta.agent;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * One event the agent publishes to the host's listeners (topic "DeltaAgentTopic").
 */
public class PatchStatus {

    private final DeltaAgentStatusCode statusCode;
    private String message;
    /**
     * Empty rather than null so that listeners can iterate without a null check.
     */
    private List<PatchInfo> patchInfoList = Collections.emptyList();
    private String patchLocation;
    private Properties properties;
    private LocalDateTime scheduledTime;
    private LocalDateTime reminderTime;

    public PatchStatus(DeltaAgentStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public DeltaAgentStatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<PatchInfo> getPatchInfoList() {
        return patchInfoList;
    }

    public void setPatchInfoList(List<PatchInfo> patchInfoList) {
        // A copy, so later changes of the agent's list do not alter a published event.
        this.patchInfoList = patchInfoList == null ? Collections.<PatchInfo>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(patchInfoList));
    }

    public String getPatchLocation() {
        return patchLocation;
    }

    public void setPatchLocation(String patchLocation) {
        this.patchLocation = patchLocation;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        // Stored as given, without a copy, so the caller and every listener share one Properties
        // object.
        this.properties = properties;
    }

    public LocalDateTime getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(LocalDateTime scheduledTime) {
        // No time zone is attached; null when unset.
        this.scheduledTime = scheduledTime;
    }

    public LocalDateTime getReminderTime() {
        return reminderTime;
    }

    public void setReminderTime(LocalDateTime reminderTime) {
        this.reminderTime = reminderTime;
    }
}
