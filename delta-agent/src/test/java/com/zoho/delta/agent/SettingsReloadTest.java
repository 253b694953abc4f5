/*
 * Checks that rewriting delta_agent.properties while the agent runs restarts its timer only for a
 * scheduling change: a sync.patches change is expected to log a skipped re-schedule and keep the
 * same Timer, and a schedule.periodicity change to replace it.
 */
package com.zoho.delta.agent;

import java.util.Timer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsReloadTest {
    static {
        TestSite.conf("init.delay", "9");
    }

    @Test
    void onlyAScheduleChangeRestartsTheTimer() throws Exception {
        // haltAgent then answers false, so the agent starts.
        TestSite.Input.halt = false;
        new DeltaAgent();
        // An out-of-range init.delay falls back to 2 minutes, so no sync runs during the test.
        assertEquals("120000", TestSite.status(DeltaAgentStatusCode.TIMERTASK_PRE_INIT_EVENT).getProperties().getProperty("init.delay"));
        Timer first = DeltaAgent.timer;
        Thread.sleep(1000); // lets the watcher register

        // init.delay is repeated because conf rewrites the whole file, so only sync.patches
        // differs from the running settings.
        TestSite.conf("init.delay", "9", "sync.patches", "none");
        assertTrue(TestSite.await(() -> TestSite.LOGS.stream().anyMatch(m -> m.startsWith("Skipping Delta Agent TimerTask re-schedule")), 20));
        assertSame(first, DeltaAgent.timer);

        TestSite.conf("init.delay", "9", "sync.patches", "none", "schedule.periodicity", "30");
        assertTrue(TestSite.await(() -> DeltaAgent.timer != first, 20));
    }
}
