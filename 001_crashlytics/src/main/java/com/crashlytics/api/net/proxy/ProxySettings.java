/*
 * Holds a proxy's host, port, user and password, usually read by create from a ProtocolScheme's
 * system properties, and turns them into Apache HttpClient objects. getConfig routes requests
 * through the proxy only when the host and port are both set. getClient adds username and password
 * credentials only when all four values are set. The client never sets the proxy itself, so
 * requests need the config from getConfig for the proxy to be used.
 */
package com.crashlytics.api.net.proxy;

import com.crashlytics.tools.android.DeveloperTools;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Represents proxy settings
 *
 */
public class ProxySettings {
	private final String _proxyHost;
	/**
	 * This is an Integer rather than an int so that null can mean no port property was given.
	 */
	private final Integer _proxyPort;
	private final String _proxyUser;
	private final String _proxyPassword;

	public ProxySettings(final String proxyHost, final Integer proxyPort,
			final String proxyUser, final String proxyPassword) {
		_proxyHost = proxyHost;
		_proxyPort = proxyPort;
		_proxyUser = proxyUser;
		_proxyPassword = proxyPassword;
	}

	/**
	 * Factory method for creating proxy settings by reading system variables.
	 */
	public static ProxySettings create(final ProtocolScheme scheme) throws IOException {
		final String proxyHost = scheme.getHost();
		final String proxyUser = scheme.getUser();
		final String proxyPassword = scheme.getPassword();

		final String proxyPortString = scheme.getPort();
		Integer proxyPort = null;
		
		// With no port property, proxyPort stays null and no proxy is used. A non-numeric value
		// such as "80a" fails the whole create call with an IOException instead of being ignored.
		if (proxyPortString != null) {
			try {
				proxyPort = Integer.parseInt(proxyPortString);
			} catch (NumberFormatException e) {
				throw new IOException(
						"Crashlytics could not read proxy port string.");
			} 
		}
		
		return new ProxySettings(proxyHost, proxyPort, proxyUser,
				proxyPassword);
	}

	/**
	 * True when host and port are both set, the case in which getConfig routes through the proxy.
	 */
	public boolean usingProxy() {
		return _proxyHost != null && _proxyPort != null;
	}

	/**
	 * Creates a request configuration containing any proxy settings.
	 */
	public RequestConfig getConfig() {
		// With a host set but no port property, this falls through to RequestConfig.DEFAULT, which
		// means a direct connection.
		if (_proxyHost != null && _proxyPort != null) {
			DeveloperTools.logD("Crashlytics using custom proxy settings: "
					+ _proxyHost + ":" + _proxyPort);
			HttpHost proxy = new HttpHost(_proxyHost, _proxyPort);
			return RequestConfig.custom().setProxy(proxy).build();
		} else {
			return RequestConfig.DEFAULT;
		}
	}

	/**
	 * Creates a client containing the configured user/password credentials for any proxy settings
	 */
	public HttpClient getClient() throws IOException {
		// If a user is set but no password, this falls through to a default client that sends no
		// proxy credentials.
		if (_proxyHost != null && _proxyPort != null && _proxyUser != null
				&& _proxyPassword != null) {
			DeveloperTools.logD("Crashlytics using proxy auth:"
					+ _proxyUser);

			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			Credentials credentials = new UsernamePasswordCredentials(
					_proxyUser, _proxyPassword);
			// The scope is bound to the proxy's host and port, so the credentials are offered only
			// to that proxy.
			AuthScope authScope = new AuthScope(_proxyHost, _proxyPort);
			credsProvider.setCredentials(authScope, credentials);
			final CloseableHttpClient httpclient = HttpClients
					.custom().setDefaultCredentialsProvider(credsProvider)
					.build();

			return httpclient;
		} else {
			return HttpClients.createDefault();
		}
	}
}
