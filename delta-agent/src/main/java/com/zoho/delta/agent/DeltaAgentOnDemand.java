package com.zoho.delta.agent;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs one job of the agent now, at the host's request, instead of waiting for the timer.
 */
public class DeltaAgentOnDemand {

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    /**
     * Starts the agent if needed, then runs the job in on-demand mode while holding the agent's
     * permit, so no timer sync or install task overlaps it. Failures reach the caller.
     */
    public static void execute(DeltaAgentFunctionality functionality) throws Exception {
        DeltaAgent agent = DeltaAgent.getInstance();
        DeltaAgent.SEMAPHORE.acquireUninterruptibly();
        try {
            agent.turnOnSyncOnDemand();
            LOGGER.log(Level.INFO, "Running {0} on demand.", functionality);
            if (functionality == DeltaAgentFunctionality.SYNC_CERTIFICATES_AND_PATCHES) {
                agent.syncCertificatesAndPatches();
            } else if (functionality == DeltaAgentFunctionality.HOTSWAP_PATCHES) {
                agent.applyHotSwap();
            } else if (functionality == DeltaAgentFunctionality.APPLY_PATCHES) {
                new PatchInstallerTask().applyPPM();
            } else {
                throw new DeltaAgentException(DeltaAgentException.UNKNOWN_MODE, "Unknown on-demand mode : " + functionality);
            }
        } finally {
            agent.turnOffSyncOnDemand();
            DeltaAgent.SEMAPHORE.release();
        }
    }
}
