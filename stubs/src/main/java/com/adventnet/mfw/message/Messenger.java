// Stand-in for outside code that no registry serves: in-process publish/subscribe by topic.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Messenger {
    private static final Logger LOGGER = Logger.getLogger(Messenger.class.getName());
    private static final Map<String, List<MessageListener>> LISTENERS = new ConcurrentHashMap<>();

    private Messenger() {
    }

    // The flag and the filter are accepted for the callers' sake: every message reaches every listener.
    public static void subscribe(String topic, MessageListener l, boolean b, Object filter) throws Exception {
        LISTENERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(l);
    }

    // One failing listener is logged and does not keep the message from the others.
    public static void publish(String topic, Object message) {
        List<MessageListener> listeners = LISTENERS.get(topic);
        if (listeners == null) {
            return;
        }
        for (MessageListener l : listeners) {
            try {
                l.onMessage(message);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Listener " + l + " failed on topic " + topic, e);
            }
        }
    }
}
