// Stand-in for outside code that no registry serves: an HTTP proxy's settings.
package com.zoho.tools.util;

public class ProxyProperties {
    private final String host;
    private final int port;
    private final String userName;
    private final String password;

    public ProxyProperties(String host, int port, String userName, String password) {
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
