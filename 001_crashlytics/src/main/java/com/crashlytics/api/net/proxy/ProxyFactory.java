package com.crashlytics.api.net.proxy;

import java.io.IOException;

/**
 * Gives the proxy settings to use for a protocol scheme.
 */
public interface ProxyFactory {
  ProxySettings create(ProtocolScheme scheme) throws IOException;
}
