// Stand-in for the JDK's former com.sun.net.ssl.internal.ssl.Provider, the SunJSSE provider under
// its old name, which SwingBox's BrowserPane registers: current JDKs install SunJSSE themselves,
// so registering this one under the same name changes nothing.
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
  public Provider() {
    super("SunJSSE", "1.0", "Stand-in for the former SunJSSE provider class");
  }
}
