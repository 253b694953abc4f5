package com.zoho.delta.agent;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

/**
 * The host's answers to the agent's questions; the host names its implementation in
 * input.provider.class of delta_agent.properties.
 */
public interface AgentInputProvider {

    /** True stops the agent before its timer starts. */
    boolean haltAgent();

    boolean getConsentForImportCertificate(X509Certificate certificate);

    boolean getSelfSignedPatchConsent(PatchInfo patchInfo);

    boolean getEULAConsentForPatch(PatchInfo patchInfo);

    boolean getHotswapConsent(List<PatchInfo> patchInfoList);

    /** The install time, no later than minPatchValidity when that is not null; null schedules nothing. */
    LocalDateTime getScheduleTime(LocalDateTime minPatchValidity, SimpleDateFormat format);
}
