// Stand-in for outside code that no registry serves: settings of um_instance.config.
package com.adventnet.tools.update.installer;

public class InstanceConfig {
    private final String keyStorePassword;

    public InstanceConfig(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }
}
