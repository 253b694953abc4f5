package com.zoho.delta.example;

import com.adventnet.mfw.message.Messenger;
import com.adventnet.tools.update.installer.PatchesCompatibilityVerifier;
import com.zoho.autoupgrade.AutoUpgrade;
import com.zoho.delta.agent.DefaultPatchCompatibilityVerifier;
import com.zoho.delta.agent.DeltaAgentFunctionality;
import com.zoho.delta.agent.DeltaAgentOnDemand;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The host's part: starts the agent as the server does, then runs the DeltaAgentFunctionality
 * names given on demand, in order. "verify" does the installer's part instead.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        if (args.length == 1 && args[0].equals("verify")) {
            System.exit(verify(Paths.get(System.getProperty("server.home"), "patches")) ? 0 : 1);
        }
        List<DeltaAgentFunctionality> onDemand = new ArrayList<>();
        for (String arg : args) {
            onDemand.add(DeltaAgentFunctionality.valueOf(arg));
        }
        Messenger.subscribe("ServerStatus", new AutoUpgrade(), true, null);
        Properties started = new Properties();
        started.setProperty("message", "Server Started");
        Messenger.publish("ServerStatus", started);
        for (DeltaAgentFunctionality f : onDemand) {
            System.out.println("On demand: " + f);
            try {
                DeltaAgentOnDemand.execute(f);
            } catch (Exception e) {
                System.out.println(f + " failed: " + e);
                break;
            }
        }
        // A host server runs until it is stopped (Ctrl-C). The agent's timer thread cannot keep the
        // JVM up: a settings reload cancels it before making a new one.
        Thread.currentThread().join();
    }

    /** Orders the ppm files of the folder, then verifies each. */
    static boolean verify(Path patches) {
        String[] ppms = patches.toFile().list((dir, name) -> name.endsWith(".ppm"));
        List<String> names = ppms == null ? new ArrayList<>() : Arrays.asList(ppms);
        PatchesCompatibilityVerifier verifier = new DefaultPatchCompatibilityVerifier();
        List<String> ordered = verifier.getPatchesOrdered(patches, names);
        System.out.println("Patches in order: " + ordered);
        boolean ok = !ordered.isEmpty();
        for (String name : ordered) {
            Path ppm = patches.resolve(name);
            try {
                verifier.verifyPatch(ppm);
                System.out.println(name + ": verified, hot-swappable: " + verifier.isHotSwappablePatch(ppm));
            } catch (RuntimeException e) {
                System.out.println(name + ": not verified: " + e.getMessage());
                ok = false;
            }
        }
        return ok;
    }
}
