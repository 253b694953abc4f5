package com.zoho.delta.agent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

/** In its own JVM: a failed start leaves the agent marked as running. */
class StartWithoutInputProviderTest {
    @Test
    void startWithoutAnInputProviderFails() {
        TestSite.conf("input.provider.class", null);
        assertThrows(IllegalArgumentException.class, DeltaAgent::new);
    }
}
