// Stand-in for the IDE: proxy settings, from the http.proxyHost/Port/User/Password system properties.
package com.intellij.util.net;

public class HttpConfigurable {
  public boolean USE_HTTP_PROXY;
  public String PROXY_HOST;
  public int PROXY_PORT;
  public String PROXY_LOGIN;
  private final String _password;

  private HttpConfigurable() {
    PROXY_HOST = System.getProperty("http.proxyHost");
    USE_HTTP_PROXY = PROXY_HOST != null;
    PROXY_PORT = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
    PROXY_LOGIN = System.getProperty("http.proxyUser");
    _password = System.getProperty("http.proxyPassword");
  }

  /**
   * Each call builds a fresh instance, unlike the IDE's shared settings service.
   */
  public static HttpConfigurable getInstance() {
    return new HttpConfigurable();
  }

  public String getPlainProxyPassword() {
    return _password;
  }
}
