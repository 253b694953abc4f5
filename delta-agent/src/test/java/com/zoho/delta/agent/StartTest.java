/*
 * Starts the agent through the "Server Started" message and checks the settings it publishes at
 * timer init. init.delay 0 is kept, while the periodicity, reminder and retry values written here
 * come back as a day, 60 and 2. With resource.url on a missing path, the first run stops at
 * product.manifest. More start messages and a second constructor call add no statuses, and the
 * constructor throws DELTA_AGENT_ALREADY_INITIALIZED.
 */
package com.zoho.delta.agent;

import com.zoho.autoupgrade.AutoUpgrade;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static com.zoho.delta.agent.DeltaAgentStatusCode.DELTA_AGENT_PRE_START_EVENT;
import static com.zoho.delta.agent.DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE;
import static com.zoho.delta.agent.DeltaAgentStatusCode.TIMERTASK_PRE_INIT_EVENT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {
    static {
        // The unit is saved with a trailing space, which still counts as minutes.
        TestSite.conf("init.delay", "0", "schedule.timeunit", "minutes ", "schedule.periodicity", "0", "reminder.periodicity", "99",
                "patch.retry.download.count", "9", "patch.retry.validate.count", "0", "resource.url", TestSite.URL + "/offline");
    }

    @Test
    void serverStartedNoticeStartsTheAgentOnceWithValidatedSettings() throws Exception {
        // haltAgent answers false, so the agent starts.
        TestSite.Input.halt = false;
        Properties started = new Properties();
        started.setProperty("message", "Server Started");
        new AutoUpgrade().onMessage(started);

        // The timer's first run (init.delay 0) syncs at once and finds no site.
        assertTrue(TestSite.await(() -> TestSite.codes().size() >= 3, 20));
        assertEquals(List.of(DELTA_AGENT_PRE_START_EVENT, TIMERTASK_PRE_INIT_EVENT, RESOURCE_NOT_REACHABLE), TestSite.codes());
        // Exactly one request, so the failed manifest fetch is not retried in this run.
        assertEquals(1, TestSite.HITS.get("/offline/product.manifest"));
        Properties settings = TestSite.status(TIMERTASK_PRE_INIT_EVENT).getProperties();
        assertEquals("0", settings.getProperty("init.delay"));
        // Periodicity 0 minutes is reported as one day in milliseconds: 24*60*60*1000 = 86400000.
        assertEquals(String.valueOf(24 * 60 * 60 * 1000), settings.getProperty("schedule.periodicity"));
        assertEquals("60", settings.getProperty("reminder.periodicity"));
        assertEquals("2", settings.getProperty("patch.retry.download.count"));
        assertEquals("2", settings.getProperty("patch.retry.validate.count"));

        // A second notice through AutoUpgrade, then one sent straight to the running instance.
        new AutoUpgrade().onMessage(started);
        DeltaAgent.getInstance().onMessage(started);
        DeltaAgentException again = assertThrows(DeltaAgentException.class, DeltaAgent::new);
        assertEquals(DeltaAgentException.DELTA_AGENT_ALREADY_INITIALIZED, again.getErrorCode());
        // Gives any late start time to publish before counting; three statuses means only the
        // first start's remain.
        Thread.sleep(500);
        assertEquals(3, TestSite.STATUSES.size());
    }
}
