package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

/**
 * Reads proxy.host, proxy.port, proxy.username and proxy.password of delta_agent.properties at each
 * call; no proxy when proxy.host is empty. The port defaults to 80.
 */
public class DefaultProxyProvider implements ProxyProvider {

    @Override
    public ProxyProperties getProxyProperties() {
        OrderedProperties props = DeltaAgentUtil.loadProperties(false);
        if (props == null) {
            return null;
        }
        String host = props.getProperty("proxy.host", "").trim();
        if (host.isEmpty()) {
            return null;
        }
        String port = props.getProperty("proxy.port", "").trim();
        String user = props.getProperty("proxy.username", "").trim();
        return new ProxyProperties(host, port.isEmpty() ? 80 : Integer.parseInt(port),
                user.isEmpty() ? null : user, props.getProperty("proxy.password", ""));
    }
}
