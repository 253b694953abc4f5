package com.zoho.delta.agent;

/**
 * Enum representing the different functionalities of DeltaAgent.
 */
public enum DeltaAgentFunctionality {
    /** Function to synchronize certificates and patches */
    SYNC_CERTIFICATES_AND_PATCHES,

    /** Function to hotswap (Hot Reload) the patches */
    HOTSWAP_PATCHES,

    /** Function for patch installation */
    APPLY_PATCHES,

    /**
     * The trailing semicolon lets members be added after the constants.
     */
    ;
}
