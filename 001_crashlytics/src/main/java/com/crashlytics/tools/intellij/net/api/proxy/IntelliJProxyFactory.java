/*
 * Builds proxy settings for a protocol scheme by asking a wrapped factory first, which is the
 * default factory when obtained through create(). If that result uses no proxy and the IDE's HTTP
 * proxy option is switched on, the IDE's host, port, login and password are used instead. An
 * IOException from the wrapped factory and any Throwable from the IDE lookup are logged as
 * warnings rather than passed on.
 */
package com.crashlytics.tools.intellij.net.api.proxy;

import com.crashlytics.api.net.proxy.DefaultProxyFactory;
import com.crashlytics.api.net.proxy.ProtocolScheme;
import com.crashlytics.api.net.proxy.ProxyFactory;
import com.crashlytics.api.net.proxy.ProxySettings;
import com.crashlytics.tools.android.DeveloperTools;
import com.intellij.util.net.HttpConfigurable;

import java.io.IOException;

public class IntelliJProxyFactory implements ProxyFactory {
  private final ProxyFactory _wrappedFactory;

  public static ProxyFactory create() {
    return new IntelliJProxyFactory(new DefaultProxyFactory());
  }

  public IntelliJProxyFactory(final ProxyFactory wrappedFactory) {
    _wrappedFactory = wrappedFactory;
  }

  public ProxySettings create(ProtocolScheme scheme) throws IOException {
    // All-null settings serve as the fallback if the wrapped factory throws, so the IDE check
    // below still runs.
    ProxySettings settings = new ProxySettings(null, null, null, null);

    try {
      settings = _wrappedFactory.create(scheme);
    } catch (IOException e) {
      DeveloperTools.logW("Crashlytics failed to parse the system proxy settings.", e);
    }

    // Fall back to the IDE's proxy configuration when no system proxy is in use.
    if(!settings.usingProxy()) {
      try {
        HttpConfigurable httpConfigInstance = HttpConfigurable.getInstance();
        if(httpConfigInstance != null && httpConfigInstance.USE_HTTP_PROXY) {
          settings = new ProxySettings(
                  httpConfigInstance.PROXY_HOST,
                  httpConfigInstance.PROXY_PORT,
                  httpConfigInstance.PROXY_LOGIN,
                  httpConfigInstance.getPlainProxyPassword());
        }
      } catch (Throwable e) {
        DeveloperTools.logW("Crashlytics could not retrieve proxy settings from IntelliJ", e);
      }
    }

    return settings;
  }
}
