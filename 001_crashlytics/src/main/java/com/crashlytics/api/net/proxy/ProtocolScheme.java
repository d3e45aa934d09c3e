/*
 * Maps a request's or URL's scheme to the names of the Java system properties that hold the proxy
 * host, user, password and port for that scheme. Each getter reads its property from System at
 * call time, so later property changes are seen. The scheme is matched case-insensitively, and
 * anything other than http or https becomes Other.
 */
package com.crashlytics.api.net.proxy;

import java.net.URL;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Supported proxy protocol schemes
 * @see HttpRequestBase.getURI()
 */
public enum ProtocolScheme {
	HTTP("http.proxyHost", "http.proxyUser", "http.proxyPassword", "http.proxyPort"),
	HTTPS("https.proxyHost", "https.proxyUser", "https.proxyPassword", "https.proxyPort"),
	/**
	 * Other has no property names, so all four getters return null and no proxy is configured for
	 * it.
	 */
	Other(null, null, null, null);
	
	private String _proxyHostProp;
	private String _proxyUserProp;
	private String _proxyPasswordProp;
	private String _proxyPortProp;
	
	private ProtocolScheme(final String hostProp, final String userProp,
			final String passwordProp, final String portProp) {
		_proxyHostProp = hostProp;
		_proxyUserProp = userProp;
		_proxyPasswordProp = passwordProp;
		_proxyPortProp = portProp;
	}
	
	public static ProtocolScheme getType(final HttpRequestBase request) {
		return getType(request.getURI().getScheme());
	}
	
	public static ProtocolScheme getType(final URL url) {
		return getType(url.getProtocol());
	}
	
	/**
	 * protocolString must not be null, because equalsIgnoreCase is called on it. For example,
	 * "HTTPS" and "https" both give HTTPS, while "ftp" gives Other.
	 */
	public static ProtocolScheme getType(final String protocolString) {
		if (protocolString.equalsIgnoreCase("HTTP")) {
			return HTTP;
		} else if (protocolString.equalsIgnoreCase("HTTPS")) {
			return HTTPS;
		} else {
			return Other;
		}
	}
	
	public String getHost() {
		return _proxyHostProp == null ? null : System.getProperty(_proxyHostProp);
	}
	
	public String getUser() {
		return _proxyUserProp == null ? null : System.getProperty(_proxyUserProp);
	}
	
	public String getPassword() {
		return _proxyPasswordProp == null ? null : System.getProperty(_proxyPasswordProp);
	}
	
	/**
	 * The port comes back as the raw property string; ProxySettings.create parses it.
	 */
	public String getPort() {
		return _proxyPortProp == null ? null : System.getProperty(_proxyPortProp);
	}
}
