// Stand-in for outside code that no registry serves: HTTP connections, direct or through a proxy.
package com.zoho.tools.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class NetworkUtil {
    private NetworkUtil() {
    }

    public static HttpURLConnection getConnection(String url, ProxyProperties proxy) throws IOException {
        URL target = new URL(url);
        URLConnection connection = proxy == null ? target.openConnection()
                : target.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())));
        if (proxy != null && proxy.getUserName() != null && !proxy.getUserName().isEmpty()) {
            String credentials = proxy.getUserName() + ":" + (proxy.getPassword() == null ? "" : proxy.getPassword());
            connection.setRequestProperty("Proxy-Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return (HttpURLConnection) connection;
    }
}
