/*
 * Reacts to framework messages: a Properties message whose "message" value equals "Server
 * Started", ignoring case, creates a DeltaAgent unless one is already running, and every other
 * message is ignored.
 */
package com.zoho.autoupgrade;

import com.adventnet.mfw.message.MessageListener;
import com.zoho.delta.agent.DeltaAgent;
import com.zoho.delta.agent.DeltaAgentUtil;

import java.util.Properties;
import java.util.logging.Logger;

@Deprecated
public class AutoUpgrade implements MessageListener {

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    @Override
    public void onMessage(Object obj) {
        if (obj instanceof Properties) {
            Properties prop = (Properties) obj;
            if (prop.getProperty("message").equalsIgnoreCase("Server Started")) {
                if (!DeltaAgent.isRunning()) {
                    LOGGER.info("Server startup notification received in Delta Agent.");
                    // The new instance is not kept, so only what its constructor does has any
                    // effect.
                    new DeltaAgent();
                } else {
                    LOGGER.info("DeltaAgent already initialized and running, cannot initialize again.");
                }
            }
        }
    }

}
