package com.zoho.delta.agent;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.zoho.delta.agent.DeltaAgentStatusCode.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScheduleTest {
    static {
        TestSite.conf("patchinstaller.class", Installer.class.getName(), "reminder.periodicity", "1", "on.restart.pause.agent.patching", "true");
    }

    /** The host's installer task: at the reminder it defers the install to 3 seconds later. */
    public static class Installer extends PatchInstallerTask {
        static volatile LocalDateTime remindedAt;

        @Override
        protected LocalDateTime getDeferredDate(LocalDateTime minPatchValidity, SimpleDateFormat format) {
            remindedAt = LocalDateTime.now();
            return remindedAt.plusSeconds(3);
        }
    }

    @Test
    void scheduledInstallRemindsReschedulesAndRestarts() throws Exception {
        TestSite.certs("signer", "active");
        LocalDateTime validity = LocalDateTime.now().plusDays(1).withSecond(0).withNano(0);
        TestSite.patches(TestSite.ppm("1.0.0", "1.1.0", "Security", "signer", false)
                .put("validity", validity.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))));
        // Answers: later than the patch validity, then in the past, then a minute and 2 seconds from now.
        TestSite.Input.TIMES.add(min -> min.plusHours(1));
        TestSite.Input.TIMES.add(min -> LocalDateTime.now().minusHours(1));
        TestSite.Input.TIMES.add(min -> LocalDateTime.now().plusSeconds(62));
        DeltaAgent agent = new DeltaAgent();
        agent.autoSync();

        List<DeltaAgentStatusCode> codes = TestSite.codes();
        assertEquals(List.of(PATCH_HOTSWAP_ATTEMPT_SKIPPED, SCHEDULE_DATE_AHEAD, SCHEDULE_DATE_AHEAD, PATCH_INSTALLER_TASK_SCHEDULED,
                PATCH_REMINDER_TASK_SCHEDULED), codes.subList(codes.indexOf(PATCH_HOTSWAP_ATTEMPT_SKIPPED), codes.size()));
        LocalDateTime installAt = TestSite.status(PATCH_INSTALLER_TASK_SCHEDULED).getScheduledTime();
        assertEquals(installAt.minusMinutes(1), TestSite.status(PATCH_REMINDER_TASK_SCHEDULED).getReminderTime());

        // The reminder fires a reminder period before the install, and the deferred install restarts the server.
        assertTrue(TestSite.await(() -> TestSite.LOGS.contains("Restart requested by the application."), 30));
        assertTrue(Installer.remindedAt.isBefore(installAt.minusSeconds(50)));
        codes = TestSite.codes();
        assertEquals(List.of(REMINDER_TASK_NOTIFICATION, PATCH_INSTALLATION_RESCHEDULED), codes.subList(codes.size() - 2, codes.size()));
        assertEquals(Installer.remindedAt.plusSeconds(3), TestSite.status(PATCH_INSTALLATION_RESCHEDULED).getScheduledTime());

        // The first sync leaves the pause marker; the next one (as after a restart) hands the
        // downloaded route to the scheduler, and patches.props keeps it.
        TestSite.reset();
        TestSite.patches(TestSite.ppm("1.0.0", "1.1.0", "Security", "signer", false), TestSite.ppm("1.1.0", "1.2.0", "Security", "signer", false));
        agent.autoSync();
        agent.autoSync();
        assertEquals(List.of("SampleProduct-1.0.0-1.1.0.ppm", "SampleProduct-1.1.0-1.2.0.ppm"),
                TestSite.names(DeltaAgentUtil.readPatchMetaInfo(TestSite.HOME.resolve("patches/patches.props").toFile())));
    }
}
