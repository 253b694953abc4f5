/*
 * Runs the patch installer task once at a chosen time on a one-thread scheduled executor,
 * optionally firing early by the reminder period. Each schedule call shuts down any earlier
 * executor before making a new one, so only the latest schedule stays pending. The executor and
 * the last constructed instance are held in static fields that all instances share.
 */
package com.zoho.delta.agent;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskScheduler
{
    private final LocalDateTime minPatchValidity;
    private LocalDateTime currentPatchApplyTime;
    private static TaskScheduler task;
    private final PatchInstallerTask patchInstallerTask ;
    private boolean isScheduledWithReminder;
    private long reminderPeriodicity;
    private static ScheduledExecutorService timer;

    
    public LocalDateTime getCurrentPatchApplyTime()
    {
        return this.currentPatchApplyTime;
    }
    
    protected boolean isScheduledWithReminder()
    {
    	return this.isScheduledWithReminder;
    }
    
    public LocalDateTime getMinPatchValidity()
    {
        return this.minPatchValidity;
    }

    public void updateReminderPeriodicity(final long reminderPeriodicity)
    {
        this.reminderPeriodicity = reminderPeriodicity;
    }

    public long getReminderPeriodicity()
    {
        return(this.reminderPeriodicity);
    }

    public TaskScheduler(final LocalDateTime minPatchValidity, final long reminderPeriodicity, final PatchInstallerTask patchInstallerTask)
    {
        this.minPatchValidity = minPatchValidity;
        this.reminderPeriodicity = reminderPeriodicity;
        this.patchInstallerTask = patchInstallerTask;
        this.currentPatchApplyTime = null;
        // Each construction replaces the instance that getInstance returns.
        task = this;
    }

    protected static TaskScheduler getInstance()
    {
        return task;
    }
    
    protected synchronized void schedule(final LocalDateTime patchApplyTime,final boolean scheduleWithReminder)
    {
    	this.isScheduledWithReminder = scheduleWithReminder;
        if(timer != null)
        {
            shutDownTimer();
        }
        timer = Executors.newScheduledThreadPool(1);
        // With a reminder, the task fires one reminder period before the actual apply time
        this.currentPatchApplyTime = scheduleWithReminder ? patchApplyTime.minus(this.reminderPeriodicity, ChronoUnit.MILLIS) : patchApplyTime;
        // If the fire time has already passed, the delay is negative, and the executor treats that
        // as zero, so the task runs at once.
        final long delay = ChronoUnit.MILLIS.between(LocalDateTime.now(ZoneId.systemDefault()), this.currentPatchApplyTime);
        timer.schedule(this.patchInstallerTask, delay, TimeUnit.MILLISECONDS);
    }

    protected void shutDownTimer()
    {
        if(timer != null)
        {
            if(!timer.isShutdown())
            {
                timer.shutdown();
                try
                {
                    // Waits up to one second for a running task to end before interrupting it.
                    if (!timer.awaitTermination(1, TimeUnit.SECONDS))
                    {
                        timer.shutdownNow();
                    }
                }
                catch (final InterruptedException e)
                {
                    timer.shutdownNow();
                }
            }
            // Cleared once an executor exists, whether or not it was already shut down.
            this.currentPatchApplyTime = null;
        }
    }
}
