/*
 * Prints each PatchStatus published to it as one line with its code, its message and, when the
 * list is neither null nor empty, the patch file names in brackets, as in "... [a.ppm, b.ppm]";
 * any other message type is ignored.
 */
package com.zoho.delta.example;

import com.adventnet.mfw.message.MessageListener;
import com.zoho.delta.agent.PatchInfo;
import com.zoho.delta.agent.PatchStatus;

import java.util.List;
import java.util.stream.Collectors;

/** Prints each status the agent publishes (patchstatus.listener.class). */
public class ConsoleStatusListener implements MessageListener {

    @Override
    public void onMessage(Object msg) {
        if (msg instanceof PatchStatus) {
            PatchStatus status = (PatchStatus) msg;
            List<PatchInfo> patches = status.getPatchInfoList();
            String names = patches == null || patches.isEmpty() ? ""
                    : patches.stream().map(PatchInfo::getFileName).collect(Collectors.joining(", ", " [", "]"));
            System.out.println("[agent] " + status.getStatusCode() + ": " + status.getMessage() + names);
        }
    }
}
