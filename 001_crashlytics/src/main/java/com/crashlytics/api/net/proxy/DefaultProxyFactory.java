package com.crashlytics.api.net.proxy;

import java.io.IOException;

/**
 * Proxy settings from the http(s).proxy* system properties.
 */
public class DefaultProxyFactory implements ProxyFactory {
  @Override
  public ProxySettings create(final ProtocolScheme scheme) throws IOException {
    return ProxySettings.create(scheme);
  }
}
