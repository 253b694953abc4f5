package com.zoho.delta.example;

import com.zoho.delta.agent.PatchInstallerTask;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;

/** Asks at the reminder for a later install time on standard input (patchinstaller.class). */
public class ConsoleInstallerTask extends PatchInstallerTask {

    @Override
    protected LocalDateTime getDeferredDate(LocalDateTime minPatchValidity, SimpleDateFormat format) {
        System.out.println("Defer the install: type a later time; empty keeps the scheduled time.");
        return new ConsoleInputProvider().getScheduleTime(minPatchValidity, format);
    }
}
