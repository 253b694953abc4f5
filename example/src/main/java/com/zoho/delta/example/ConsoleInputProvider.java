/*
 * Answers the delta agent's consent and scheduling questions by printing prompts to standard
 * output and reading replies from standard input. Every prompt goes through the one shared reader
 * in ask, which is synchronized, so a prompt and the read of its reply happen together. A yes/no
 * question counts any reply starting with "y" or "Y" as consent. Anything else counts as refusal,
 * and that includes end of input and a read error. The schedule prompt repeats until it gets an
 * empty reply, which means no schedule, or a parseable time later than now.
 */
package com.zoho.delta.example;

import com.zoho.delta.agent.AgentInputProvider;
import com.zoho.delta.agent.PatchInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

/** Asks the agent's questions on standard input (input.provider.class). */
public class ConsoleInputProvider implements AgentInputProvider {

    /**
     * Static, so every instance reads from the same buffered stream, including the new one
     * ConsoleInstallerTask creates on each call; separate readers over System.in could each buffer
     * input meant for another prompt.
     */
    private static final BufferedReader IN = new BufferedReader(new InputStreamReader(System.in));

    /**
     * End of input (null) and an IOException both give "", which callers read as no: yes() returns
     * false and getScheduleTime returns null.
     */
    private static synchronized String ask(String question) {
        System.out.print(question);
        System.out.flush();
        try {
            String line = IN.readLine();
            return line == null ? "" : line.trim();
        } catch (IOException e) {
            return "";
        }
    }

    private static boolean yes(String question) {
        // Lower-casing first makes "Yes", "Y" and "yes please" accept; "" and "n" refuse.
        return ask(question + " [y/n] ").toLowerCase().startsWith("y");
    }

    @Override
    public boolean haltAgent() {
        // Always false, so this provider never asks the agent to halt.
        return false;
    }

    @Override
    public boolean getConsentForImportCertificate(X509Certificate c) {
        return yes("Import the self-signed certificate " + c.getSubjectX500Principal().getName()
                + " (serial " + c.getSerialNumber() + ") into the keystore?");
    }

    @Override
    public boolean getSelfSignedPatchConsent(PatchInfo p) {
        return yes("Use " + p.getFileName() + ", signed by a self-signed certificate?");
    }

    @Override
    public boolean getEULAConsentForPatch(PatchInfo p) {
        try {
            System.out.println(new String(Files.readAllBytes(Paths.get(p.getEulaFilePath())), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            // A missing or unreadable EULA file is only printed as the exception; the consent
            // question below is still asked.
            System.out.println(e);
        }
        return yes("Accept the licence agreement of " + p.getFileName() + "?");
    }

    @Override
    public boolean getHotswapConsent(List<PatchInfo> l) {
        return yes("Hot swap " + l.stream().map(PatchInfo::getFileName).collect(Collectors.joining(", ")) + " now?");
    }

    @Override
    public LocalDateTime getScheduleTime(LocalDateTime minPatchValidity, SimpleDateFormat format) {
        // Three minutes (180000 ms) from now, in the caller's pattern, so the prompt shows an
        // input that would be accepted; at 10:00 the example reads 10:03.
        String example = format.format(System.currentTimeMillis() + 180000);
        while (true) {
            String answer = ask("Install time (" + format.toPattern()
                    + (minPatchValidity != null ? ", by " + minPatchValidity : "")
                    + ", e.g. " + example + "; empty: not now): ");
            if (answer.isEmpty()) {
                return null;
            }
            try {
                // SimpleDateFormat yields a Date, turned into local time through the system
                // default zone; the format is lenient unless the caller changed it, so
                // out-of-range fields roll over rather than fail.
                LocalDateTime time = format.parse(answer).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                // Strictly after now: a time equal to or before now prints the notice and asks
                // again.
                if (time.isAfter(LocalDateTime.now())) {
                    return time;
                }
                System.out.println("The time must be later than now.");
            } catch (ParseException e) {
                System.out.println("Not a time: " + answer);
            }
        }
    }
}
