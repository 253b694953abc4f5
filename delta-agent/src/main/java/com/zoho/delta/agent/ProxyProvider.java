package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

/**
 * Gives the proxy for the agent's connections (proxyprovider.class); null means a direct connection.
 */
public interface ProxyProvider {

    ProxyProperties getProxyProperties();
}
