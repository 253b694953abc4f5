/*
 * Timer task that either runs a patch reminder or triggers patch installation by restarting the
 * server. Each run holds DeltaAgent.SEMAPHORE for its whole duration and releases it in finally,
 * so runs do not overlap with other holders of that semaphore. In reminder mode it rechecks patch
 * reliability against the resource site, publishes a reminder, optionally takes a deferred time
 * from getDeferredDate, and reschedules itself through the shared TaskScheduler. Otherwise
 * applyPPM stops the scheduler and asks the service wrapper to restart the JVM.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

public class PatchInstallerTask extends TimerTask {

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();


    @Override
    public final void run() {
        TaskScheduler task = TaskScheduler.getInstance();
        // Read before the semaphore is acquired; it decides whether this run is a reminder or the
        // actual install.
        boolean isReminderEnabled = task.isScheduledWithReminder();
        try {
            DeltaAgent.SEMAPHORE.acquireUninterruptibly();
            if (isReminderEnabled) {
                LocalDateTime minPatchValidity = task.getMinPatchValidity();
                long reminderPeriodicity = task.getReminderPeriodicity();
                // The reminder fires reminderPeriodicity milliseconds ahead of the install, so
                // this is the originally planned install time: with a periodicity of 1,800,000 ms
                // and a reminder at 10:00 it is 10:30.
                LocalDateTime nextExecTimeBeforeReminder = LocalDateTime.now(ZoneId.systemDefault()).plus(reminderPeriodicity, ChronoUnit.MILLIS);
                String resourceUrl = DeltaAgentUtil.getResourceUrl();
                String productName = DeltaAgentUtil.getProductName();
                ProxyProperties proxy = DeltaAgentUtil.getProxy(DeltaAgent.getProxyProvider());

                // An unreachable site only publishes RESOURCE_NOT_REACHABLE; the reminder and
                // rescheduling below still happen, without a reliability check.
                if (!ResourceUtil.isURLAccessible(resourceUrl + "/" + "product.manifest", proxy)) {

                    String message = "Resource site is not reachable at a moment.";
                    PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE);
                    LOGGER.log(Level.SEVERE, message);
                    patchStatus.setMessage(message);
                    DeltaAgentUtil.publish(patchStatus);

                } else {
                    String location = ResourceUtil.getProductLocation(resourceUrl, productName, proxy);
                    List<PatchInfo> patchInfoList = DefaultPatchInfoProvider.getPatches(resourceUrl, DeltaAgentUtil.getAgentManifestProperties(DeltaAgentUtil.loadProperties(false)), location, productName, proxy);
                    // Throws if a locally downloaded patch is not in the site's list; the outer
                    // catch then logs it and nothing is rescheduled, and by that point the
                    // validation has already shut down the timer.
                    PatchUpdaterUtil.validatePatchReliability(patchInfoList);
                }

                PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.REMINDER_TASK_NOTIFICATION);
                patchStatus.setMessage("Reminder: The patch will be applied at the scheduled time. However, scheduled time can be deferred at this point.");
                patchStatus.setScheduledTime(nextExecTimeBeforeReminder);
                DeltaAgentUtil.publish(patchStatus);
                // In this class getDeferredDate always returns null, so the task is rescheduled at
                // the original time without a reminder unless a subclass supplies a deferred time.
                LocalDateTime nextExecTimeAfterReminder = getDeferredDate(minPatchValidity, DeltaAgentUtil.simpleDateFormat);
                String deferString = "Patch installation defer time is not specified after invoking reminder. The patch will be applied as scheduled earlier at {0} with no further reminder.";
                if (nextExecTimeAfterReminder == null) {
                    LOGGER.log(Level.INFO, deferString , nextExecTimeBeforeReminder);
                    task.schedule(nextExecTimeBeforeReminder, false);
                } else {
                    // Keeps asking for a new deferred time while the chosen one is already past or
                    // later than minPatchValidity, publishing SCHEDULE_DATE_AHEAD with the reason
                    // each time; a null answer ends the loop.
                    do {
                        LocalDateTime dateNow = LocalDateTime.now(ZoneId.systemDefault());
                        patchStatus = new PatchStatus(DeltaAgentStatusCode.SCHEDULE_DATE_AHEAD);
                        patchStatus.setScheduledTime(nextExecTimeBeforeReminder);
                        if (dateNow.isAfter(nextExecTimeAfterReminder)) {
                            patchStatus.setMessage("The patch installation time should be strictly later than the current time.");
                            DeltaAgentUtil.publish(patchStatus);
                            nextExecTimeAfterReminder = getDeferredDate(minPatchValidity, DeltaAgentUtil.simpleDateFormat);
                        } else if (minPatchValidity != null && nextExecTimeAfterReminder.isAfter(minPatchValidity)) {
                            patchStatus.setMessage("One of the ppm(s) have patch validity shorter than the scheduled time.");
                            DeltaAgentUtil.publish(patchStatus);
                            nextExecTimeAfterReminder = getDeferredDate(minPatchValidity, DeltaAgentUtil.simpleDateFormat);
                        }
                    } while (nextExecTimeAfterReminder != null && LocalDateTime.now(ZoneId.systemDefault()).isAfter(nextExecTimeAfterReminder) || minPatchValidity != null && nextExecTimeAfterReminder != null && nextExecTimeAfterReminder.isAfter(minPatchValidity));

                    if (nextExecTimeAfterReminder == null) {
                        LOGGER.log(Level.INFO, deferString, nextExecTimeBeforeReminder);
                        task.schedule(nextExecTimeBeforeReminder, false);
                    } else {
                        LOGGER.log(Level.INFO, "Current patch installation time after invoking reminder : {0}. ", nextExecTimeAfterReminder);
                        patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLATION_RESCHEDULED);
                        // When the deferred time is within one reminder period, no further
                        // reminder is scheduled. With a 30-minute periodicity, a time 20 minutes
                        // away gives 20 <= 30 and the task is scheduled straight for install,
                        // while a time 120 minutes away keeps the reminder.
                        if (ChronoUnit.MINUTES.between(LocalDateTime.now(ZoneId.systemDefault()), nextExecTimeAfterReminder) <= TimeUnit.MILLISECONDS.toMinutes(reminderPeriodicity)) {
                            LOGGER.log(Level.INFO, "Skipping reminder task as the reminder is already elapsed.");
                            patchStatus.setMessage("Patch installation task re-scheduled, patch will be applied at ".concat(nextExecTimeAfterReminder.toString()).concat(" and the reminder will be skipped."));
                            isReminderEnabled = false;
                        } else {
                            patchStatus.setMessage("Patch installation task re-scheduled, patch will be applied at ".concat(nextExecTimeAfterReminder.toString()).concat(" and the next reminder will be intimated ").concat(TimeUnit.MILLISECONDS.toMinutes(reminderPeriodicity) + " minutes ").concat("prior to patch installer task."));
                        }
                        patchStatus.setScheduledTime(nextExecTimeAfterReminder);
                        DeltaAgentUtil.publish(patchStatus);
                        // Passes the new time together with the reminder flag, which may have just
                        // been cleared.
                        task.schedule(nextExecTimeAfterReminder, isReminderEnabled);
                    }

                }
            } else {
                LOGGER.log(Level.INFO, "Going to clear the SchedulerTask entries........");
                // Runs without a reminder go straight to installation.
                applyPPM();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,e.getMessage(),e);
        }finally {
            DeltaAgent.SEMAPHORE.release();
        }
    }

    /**
     * Stops the shared timer so no further scheduled run fires, removes
     * patches/pause_agent_patching if it is present, then requests a restart from the Tanuki
     * service wrapper; restartAndReturn returns to the caller instead of blocking.
     */
    void applyPPM() {

        TaskScheduler task = TaskScheduler.getInstance();
        if (task != null) {
            task.shutDownTimer();
        }

        LOGGER.log(Level.INFO, "Going to restart the server.");

        File restartTouchFile = Paths.get(DeltaAgentUtil.server_home, "patches", "pause_agent_patching").toFile();
        if(restartTouchFile.exists()) {
            LOGGER.log(Level.INFO, "Deleting restart touch file to restrict apply of patches during server restart :: {0}", restartTouchFile.delete());
        }

        // Only for a Windows service, an empty wrapper.service file is created in the server home
        // if absent; a creation failure is logged and the restart still goes ahead.
        if(WrapperManager.isWindows() && WrapperManager.isLaunchedAsService()) {
            File serviceFile = new File(DeltaAgentUtil.server_home+File.separator+"wrapper.service");
            if(!serviceFile.exists()) {
                try {
                    LOGGER.log(Level.INFO, "wrapper.service file creation status : {0}.", serviceFile.createNewFile());
                } catch(IOException e) {
                    LOGGER.log(Level.SEVERE, "Error occurred when creating a wrapper.service file.", e);
                }
            }
        }

        WrapperManager.restartAndReturn();

    }

    /**
     * Hook for supplying a deferred install time; this implementation ignores its arguments and
     * returns null, meaning no deferral.
     */
    protected LocalDateTime getDeferredDate(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat){
        return null ;
    }
}
