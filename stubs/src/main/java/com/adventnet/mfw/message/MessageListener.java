// Stand-in for outside code that no registry serves: receives messages of a topic.
package com.adventnet.mfw.message;

public interface MessageListener {
    void onMessage(Object msg);
}
