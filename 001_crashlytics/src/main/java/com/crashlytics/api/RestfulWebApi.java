/*
 * Client for a REST web service, built on Apache HttpClient and json-simple. It holds one
 * logged-in user and in-memory caches of organizations, apps and issues, and saves the user and
 * organization JSON as files under DeveloperTools.CRASHLYTICS_DATA_ROOT so that a new instance can
 * restore the login. Account calls go through getJSON, postJSON or putJSON into requestJSON. That
 * method adds the shared headers, picks proxy settings from the URL scheme, and turns a 2xx reply
 * into parsed JSON, 401/403 into AuthenticationException and any other status into null. The
 * distribution and release calls under /spi/v1 build their own requests with an API-key header and
 * return a success flag or a transformed object. The async methods run the matching blocking call
 * on a new thread and report to an ApiCallback; the setters store values that are sent as headers
 * on every later request.
 */
package com.crashlytics.api;

import com.crashlytics.api.net.proxy.ProtocolScheme;
import com.crashlytics.api.net.proxy.ProxySettings;
import com.crashlytics.api.ota.AppVersion;
import com.crashlytics.api.ota.AppVersionJsonTransform;
import com.crashlytics.api.ota.Person;
import com.crashlytics.api.ota.Release;
import com.crashlytics.api.ota.ReleaseJsonTransform;
import com.crashlytics.api.ota.ReleaseNotes;
import com.crashlytics.api.ota.ReleaseNotesJsonTransform;
import com.crashlytics.api.ota.ReleaseSummariesJsonTransform;
import com.crashlytics.api.ota.ReleaseSummary;
import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.Kit;
import com.crashlytics.tools.utils.FileUtils;
import com.google.common.base.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * One object serves four service interfaces and shares its state among them: _user gates the
 * organization, app and issue calls and supplies the access-token header, while the caches below
 * are dropped by logout and refreshLegacyUser. Methods that read or replace the user and the
 * caches are synchronized on this instance, so the worker threads started by the async methods
 * queue behind one another.
 */
public class RestfulWebApi implements WebApi, KitApi, KitAccountApi, RestfulService {

	/**
	 * Values for the event_type_equals query filter; the public getIssues fetches one list per
	 * type and joins them, fatal first.
	 */
	private static final String FATAL_TYPE = "fatal";
	private static final String NONFATAL_TYPE = "nonfatal";
	private static final String ACCEPT_HEADER = "Accept";
	private static final String USER_AGENT_HEADER = "User-Agent";
	/**
	 * Added with addHeader, together with DEV_TOKEN, on every request that passes through
	 * applyCommonHeadersTo.
	 */
	private static final String DEV_TOKEN_HEADER = "X-CRASHLYTICS-DEVELOPER-TOKEN";
	/**
	 * Carries the logged-in user's token; authenticateWithToken also sends a caller-given token
	 * under this name through requestJSON's extra-header map.
	 */
	private static final String ACCESS_TOKEN_HEADER = "X-CRASHLYTICS-ACCESS-TOKEN";
	private static final String REQUEST_ID_HEADER = "X-Request-Id";
	/**
	 * Set with each API key on the /spi/v1 calls and in getPeopleInOrganization;
	 * applyCommonHeadersTo never touches it.
	 */
	private static final String API_KEY_HEADER = "X-CRASHLYTICS-API-KEY";
	private static final String API_CLIENT_ID = "X-CRASHLYTICS-API-CLIENT-ID";
	private static final String API_CLIENT_BUILD_VERSION = "X-CRASHLYTICS-API-CLIENT-BUILD-VERSION";
	private static final String API_CLIENT_DISPLAY_VERSION = "X-CRASHLYTICS-API-CLIENT-DISPLAY-VERSION";
	private static final String TOOL_DETAIL_POST_PART = "tool_detail";
	private static final String APP_NAME_POST_PART = "app_name";
	private static final String API_OPERATING_SYSTEM_HEADER = "X-CRASHLYTICS-API-OPERATING-SYSTEM";
	/**
	 * Sent only by createDistribution and, when a secret is given, by notifyBuildEvent.
	 */
	private static final String BUILD_SECRET_HEADER = "X-CRASHLYTICS-BUILD-SECRET";
	private static final String API_CLIENT_TYPE_HEADER = "X-CRASHLYTICS-API-CLIENT-TYPE";
	private static final String API_CLIENT_VERSION_HEADER = "X-CRASHLYTICS-API-CLIENT-VERSION";
	private static final String API_ENVIRONMENT_VERSION_HEADER = "X-CRASHLYTICS-API-ENVIRONMENT-VERSION";
	private static final String API_ENVIRONMENT_ID_HEADER = "X-CRASHLYTICS-API-ENVIRONMENT-ID";
	private static final String DEV_TOKEN = "YOUR_DEVELOPER_TOKEN";
	private static final String APPLICATION_JSON = "application/json";
	private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	private static final String TEXT_PLAIN = "text/plain";
	/**
	 * Base names of the cache files: with JSON_FILE_EXTENSION appended they become User.json and
	 * Orgs.json under CRASHLYTICS_DATA_ROOT.
	 */
	private static final String USER_TAG = "User";
	private static final String ORGS_TAG = "Orgs";

	private static final String JSON_FILE_EXTENSION = ".json";
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Fixed values for the app[type] and app[slices][][arch] parts of createDistribution's upload.
	 */
	private static final String DISTRIBUTION_ANDROID_APP_TYPE = "android_app";

	private static final String DISTRIBUTION_SLICE_JAVA_ARCH = "java";

	/**
	 * Null means nobody is logged in: getOrgs, getApps and getIssues then throw
	 * AuthenticationException, and no access-token header is sent. Only setUser assigns it.
	 */
	private User _user = null;
	/**
	 * Null until getApps loads it; logout and refreshLegacyUser set it back to null. It holds only
	 * apps whose platform is "android", compared case-insensitively.
	 */
	private List<App> _appsCache = null;
	/**
	 * Filled from the session response at login, from Orgs.json in loadUserFromCache, or by
	 * getOrgs; null means the next getOrgs call must fetch.
	 */
	private List<Organization> _orgsCache = null;
	/**
	 * Keyed by App, so lookups depend on App's equals and hashCode. Created in the constructor and
	 * replaced wholesale whenever the private getIssues is called with clearCache true.
	 */
	private Map<App, List<Issue>> _issuesCache;
	/**
	 * Each of these header values is optional: applyCommonHeadersTo sends a header only when its
	 * field is non-null.
	 */
	private String _userAgent;
	private String _clientVersion = null;
	private String _clientType = null;
	private String _toolId = null;
	private String _toolVersion = null;
	private String _operatingSystem = null;
	private String _environmentId = null;
	private String _environmentVersion = null;
	private String _baseApiUrl;

	@Override
	public String toString() {
		return " ClientType: " + _clientType + " (" + _clientVersion
				+ ") ToolId: " + _toolId + " (" + _toolVersion
				+ ") Operating System: " + _operatingSystem + " Environment: "
				+ _environmentId + " (" + _environmentVersion + ")";
	}

	public RestfulWebApi() {
		this("https://api.crashlytics.com");
	}

	/**
	 * The issues map must exist before any getIssues call. loadUserFromCache runs last, so a login
	 * saved by an earlier instance is already in place when the constructor returns.
	 */
	public RestfulWebApi(final String baseApiUrl) {
		_baseApiUrl = baseApiUrl;
		_issuesCache = new HashMap<App, List<Issue>>();

		// If User.json is missing or cannot be read, _user stays null and the caller has to
		// authenticate.
		loadUserFromCache();
	}

	@Override
	public final synchronized void logout() {
		setUser(null);
		deleteFileInCache(USER_TAG);
		deleteFileInCache(ORGS_TAG);
		this._appsCache = null;
		this._orgsCache = null;
	}

	@Override
	public synchronized void setUserAgent(final String userAgent) {
		this._userAgent = userAgent;
	}

	@Override
	public synchronized void setClientType(final String clientType) {
		this._clientType = clientType;
	}

	@Override
	public synchronized void setClientVersion(final String clientVersion) {
		this._clientVersion = clientVersion;
	}

	/**
	 * Logs out first, so when login fails there is no user left, either in memory or on disk. It
	 * posts the credentials as a JSON body. On success it stores the user, writes User.json, and
	 * rebuilds the organization cache and Orgs.json from the response's "organizations" array.
	 */
	@Override
	public final synchronized User authenticateUser(final String email,
			final String password) throws IOException {
		this.logout();
		final JSONObject request = new JSONObject();
		request.put("email", email);
		request.put("password", password);

		final String urlStr = getBaseApiUrl() + "/api/v2/session";
		JSONObject response = null;
		// A 401 or 403 is swallowed here, so wrong credentials give a null result instead of an
		// exception; other I/O failures still propagate to the caller.
		try {
			response = (JSONObject) postJSON(urlStr, request);
		} catch (AuthenticationException e) {
		}

		// The response is also null for any other non-2xx status, which again leaves the method
		// returning null.
		if (response != null) {
			final User newUser = new User(response);
			setUser(newUser);
			writeJSONToFile(USER_TAG, response);

			// When the session reply has no organizations array, _orgsCache stays null after
			// logout, so the next getOrgs call fetches the list from the server.
			JSONArray jsonOrgs = (JSONArray) response.get("organizations");
			if (jsonOrgs != null) {
				writeJSONToFile(ORGS_TAG, jsonOrgs);

				_orgsCache = new LinkedList<Organization>();
				for (int i = 0; i < jsonOrgs.size(); i++) {
					_orgsCache.add(new Organization((JSONObject) jsonOrgs
							.get(i)));
				}
			}
		}
		// Null whenever no response arrived, because logout cleared the user at the start of the
		// call.
		return _user;
	}

	@Override
	public void asyncAuthenticate(final String email, final String password,
			final ApiCallback callback) {
		// Starts a new named thread on every call. The callback runs on that thread and may be
		// null. Any exception, including a runtime one, goes to onAuthenticateException; bad
		// credentials instead reach onAuthenticated with a null user.
		new Thread(new Runnable() {

			@Override
			public void run() {
				User user = null;
				try {
					user = authenticateUser(email, password);
				} catch (Exception e) {
					if (callback != null) {
						callback.onAuthenticateException(RestfulWebApi.this, e);
					}
					return;
				}

				if (callback != null) {
					callback.onAuthenticated(RestfulWebApi.this, user);
				}
			}
		}, "Crashlytics User Authenticator").start();
	}

	/**
	 * Unlike authenticateUser, it does not log out first and writes no cache files; a successful
	 * reply replaces only _user in memory. A 401 or 403 is logged and gives null. Any other
	 * non-2xx reply yields a null response, and whatever user was set before is returned
	 * unchanged.
	 */
	@Override
	public final synchronized User authenticateWithToken(final String token)
			throws IOException {
		Map<String, String> headerParams = new HashMap<String, String>();
		headerParams.put(ACCESS_TOKEN_HEADER, token);

		String uriStr = getBaseApiUrl() + "/api/v2/session";
		URI uri = null;
		try {
			uri = new URI(uriStr);
		} catch (URISyntaxException e) {
			DeveloperTools.logE("bad URI: " + uri, e);
			return null;
		}

		JSONObject response = null;
		try {
			response = (JSONObject) getJSON(uri, headerParams);
			if (response != null) {
				setUser(new User(response));
			}

		} catch (AuthenticationException e) {
			DeveloperTools.logE("Unable to authenticate user.", e);
			return null;
		}
		return _user;
	}

	@Override
	public void asyncAuthenticateWithToken(final String token,
			final ApiCallback callback) {
		// The same thread-and-callback pattern as asyncAuthenticate, with authenticateWithToken as
		// the blocking call.
		new Thread(new Runnable() {

			@Override
			public void run() {
				User user = null;
				try {
					user = authenticateWithToken(token);
				} catch (Exception e) {
					if (callback != null) {
						callback.onAuthenticateException(RestfulWebApi.this, e);
					}
					return;
				}

				if (callback != null) {
					callback.onAuthenticated(RestfulWebApi.this, user);
				}
			}
		}, "Crashlytics Tokenized Authenticator").start();
	}

	@Override
	public synchronized List<Organization> getOrgs(final boolean clearCache)
			throws IOException, AuthenticationException {

		if (!clearCache && _orgsCache != null) {
			return Collections.unmodifiableList(_orgsCache);
		} else {
			final List<Organization> orgs = new LinkedList<Organization>();

			if (_user == null) {
				throw new AuthenticationException(
						"Crashlytics could not authenticate user while retrieving organizations.");
			}

			String uriStr = getBaseApiUrl() + "/api/v2/organizations";
			URI uri = null;
			try {
				uri = new URI(uriStr);
			} catch (URISyntaxException e) {
				DeveloperTools.logE("bad URI: " + uri, e);
				return null;
			}

			JSONArray response = (JSONArray) getJSON(uri,
					Collections.<String, String> emptyMap());
			// The cache is replaced before the reply is checked, so a null reply (a non-2xx status
			// other than 401/403) leaves an empty organization list in memory while Orgs.json
			// keeps its old content.
			_orgsCache = orgs;

			if (response != null) {
				for (int i = 0; i < response.size(); i++) {
					_orgsCache.add(new Organization(
							(JSONObject) response.get(i)));
				}
				writeJSONToFile(ORGS_TAG, response);
			}

			return Collections.unmodifiableList(_orgsCache);
		}
	}

	@Override
	public void fetchApps(final ApiCallback callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<App> apps = null;
				try {
					apps = getApps(true);
				} catch (Exception e) {
					if (callback != null) {
						callback.onAppException(RestfulWebApi.this, e);
					}
					return;
				}

				if (callback != null) {
					callback.onRetrievedApps(RestfulWebApi.this, apps);
				}
			}
		}, "Crashlytics App Fetcher").start();

	}

	@Override
	public List<App> getApps(final Organization org, final boolean clearCache)
			throws IOException, AuthenticationException {
		List<App> allApps = getApps(clearCache);
		List<App> orgApps = new LinkedList<App>();
		for (App app : allApps) {
			if (app.getOrganization().equals(org)) {
				orgApps.add(app);
			}
		}
		return orgApps;
	}

	@Override
	public synchronized List<App> getApps(final boolean clearCache)
			throws IOException, AuthenticationException {

		if (!clearCache && _appsCache != null) {
			return Collections.unmodifiableList(_appsCache);
		} else {
			final List<App> apps = new LinkedList<App>();

			if (_user == null) {
				throw new AuthenticationException(
						"Crashlytics could not authenticate user while retrieving apps.");
			}

			final List<Organization> orgs = getOrgs(true);
			for (Organization org : orgs) {
				String uriStr = getBaseApiUrl()
						+ "/api/v2/organizations/" + org.getId() + "/platforms/android/apps";

				URI uri = null;
				try {
					uri = new URI(uriStr);
				} catch (URISyntaxException e) {
					DeveloperTools.logE("bad URI: " + uri, e);
					return null;
				}

				JSONArray response = (JSONArray) getJSON(uri,
						Collections.<String, String> emptyMap());

				if (response != null) {
					for (int i = 0; i < response.size(); i++) {
						App app = new App((JSONObject) response.get(i), org);
						// The server may list apps on other platforms; only those whose platform
						// equals "android", in any case, are kept.
						if (app.getPlatform().equalsIgnoreCase("android")) {
							apps.add(app);
						}
					}
				}
			}

			_appsCache = apps;
			return Collections.unmodifiableList(_appsCache);
		}
	}

	@Override
	public synchronized List<Issue> getIssues(final App app, boolean clearCache)
			throws IOException, AuthenticationException {
		List<Issue> allIssues = new LinkedList<Issue>();
		// Must be computed before the fatal pass, because that pass adds the key and would make
		// every call look cached.
		final boolean cached = !clearCache && _issuesCache.containsKey(app);
		allIssues.addAll(getIssues(app, clearCache, FATAL_TYPE));
		if (!cached) {
			// The private method fetches only when the key is absent, whatever the issue type, so
			// without this removal the nonfatal pass would return the fatal list again.
			_issuesCache.remove(app);
			allIssues.addAll(getIssues(app, false, NONFATAL_TYPE));
			// A copy goes into the cache, so the cached entry is independent of the mutable list
			// that is returned to the caller.
			_issuesCache.put(app, new LinkedList<Issue>(allIssues));
		}
		return allIssues;
	}

	/**
	 * Fetches one issue type only when the map has no entry for the app; on a hit, issueType is
	 * ignored and the stored list is returned as a read-only view. Entries that fail to parse are
	 * logged and skipped, so one bad issue does not drop the rest. A null reply stores an empty
	 * list.
	 */
	private synchronized List<Issue> getIssues(final App app,
			boolean clearCache, final String issueType) throws IOException,
			AuthenticationException {

		if (clearCache) {
			this._issuesCache = new HashMap<App, List<Issue>>();
		}

		if (_user == null) {
			throw new AuthenticationException(
					"Crashlytics could not authenticate user while retrieving issues.");
		}

		if (!_issuesCache.containsKey(app)) {
			String uriStr = getBaseApiUrl() + "/api/v2/organizations/"
					+ app.getOrganization().getId() + "/apps/" + app.getId() + "/issues?event_type_equals=" + issueType;

			URI uri = null;
			try {
				uri = new URI(uriStr);
			} catch (URISyntaxException e) {
				DeveloperTools.logE("bad URI: " + uri, e);
				return null;
			}

			JSONArray response = (JSONArray) getJSON(uri,
					Collections.<String, String> emptyMap());
			DeveloperTools.logD("Issue RESPONSE:" + (response == null ? null : response.toJSONString()));

			LinkedList<Issue> issues = new LinkedList<Issue>();
			if (response != null) {
				for (int i = 0; i < response.size(); i++) {
					try {
						issues.add(new Issue((JSONObject) response.get(i), app));
					} catch (Exception e) {
						DeveloperTools.logE("Couldn't parse issue", e);
					}
				}
			}
			DeveloperTools.logD("Issues:" + issues.size());
			_issuesCache.put(app, issues);
		}

		return _issuesCache.containsKey(app) ? Collections
				.unmodifiableList(_issuesCache.get(app))
				: Collections.<Issue> emptyList();
	}

	/**
	 * Sends a multipart POST. Every body parameter and the file use the same given mime type, so
	 * bodyParams must be a non-null map. A URL that cannot be turned into a URI raises a
	 * RuntimeException. The result is true for any 2xx status; no Accept header is set and the
	 * body of the reply is not read.
	 */
	@Override
	public boolean sendFile(final URL url, final File file,
			final String mimeType, final String fileParamName,
			final Map<String, String> bodyParams) throws IOException {
		DeveloperTools.logD("POST file: " + file + " to URL: " + url);

		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(url.toURI());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
		final ContentType mimeContentType = ContentType.create(mimeType);

		applyCommonHeadersTo(httpPost);

		final MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (final Entry<String, String> param : bodyParams.entrySet()) {
			builder.addPart(param.getKey(), new StringBody(param.getValue(),
					mimeContentType));
		}

		// The file part is added after the parameters, so it comes last in the multipart body.
		builder.addPart(fileParamName, new FileBody(file, mimeContentType));

		httpPost.setEntity(builder.build());
		// The proxy choice depends on the URL's scheme; the same settings object supplies both the
		// client and the per-request config.
		final ProxySettings settings = ProxySettings.create(ProtocolScheme
				.getType(url));
		final HttpClient client = getClient(settings);
		httpPost.setConfig(settings.getConfig());

		final HttpResponse response = client.execute(httpPost);
		final int result = response.getStatusLine().getStatusCode();

		DeveloperTools.logD("POST response: [reqId=" + getRequestId(response)
				+ "] " + result);

		return isSuccess(result);
	}

	@Override
	public boolean downloadFile(final URL url, final File destination)
			throws IOException {
		HttpGet get = null;
		try {
			get = new HttpGet(url.toURI());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}

		applyCommonHeadersTo(get);
		// no json since we're downloading binaries
		get.addHeader(ACCEPT_HEADER, APPLICATION_OCTET_STREAM);

		final ProxySettings settings = ProxySettings.create(ProtocolScheme
				.getType(url));
		final HttpClient client = getClient(settings);
		get.setConfig(settings.getConfig());
		logRequest(get);
		HttpResponse response = client.execute(get);

		final int statusCode = response.getStatusLine().getStatusCode();
		logResponse(response, statusCode);

		if (statusCode == 200) {
			OutputStream out = null;
			try {
				out = new FileOutputStream(destination);
				response.getEntity().writeTo(out);
				out.flush();
			} finally {
				if (out != null) {
					out.close();
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * setHeader replaces a header of the same name that the caller set earlier, while addHeader
	 * appends another one; the token headers use addHeader. No Accept or API-key header is set
	 * here, so callers that set those before this call keep them.
	 */
	private void applyCommonHeadersTo(final HttpRequestBase request) {
		request.addHeader(DEV_TOKEN_HEADER, DEV_TOKEN);

		if (_userAgent != null) {
			request.setHeader(USER_AGENT_HEADER, this._userAgent);
		}

		if (_clientType != null) {
			request.setHeader(API_CLIENT_TYPE_HEADER, this._clientType);
		}

		if (_clientVersion != null) {
			request.setHeader(API_CLIENT_VERSION_HEADER, this._clientVersion);
		}

		if (_user != null) {
			request.addHeader(ACCESS_TOKEN_HEADER, _user.getToken());
		}

		if (_toolId != null) {
			request.setHeader(API_CLIENT_ID, this._toolId);
		}

		if (_toolVersion != null) {
			// The single tool version is sent under both the build-version and the display-version
			// header.
			request.setHeader(API_CLIENT_BUILD_VERSION, this._toolVersion);
			request.setHeader(API_CLIENT_DISPLAY_VERSION, this._toolVersion);
		}

		if (_operatingSystem != null) {
			request.setHeader(API_OPERATING_SYSTEM_HEADER, this._operatingSystem);
		}

		if (_environmentVersion != null) {
			request.setHeader(API_ENVIRONMENT_VERSION_HEADER,
					this._environmentVersion);
		}

		if (_environmentId != null) {
			request.setHeader(API_ENVIRONMENT_ID_HEADER,
					this._environmentId);
		}
	}

	private Object postJSON(String url, JSONObject requestJSON)
			throws IOException, AuthenticationException {
		return postJSON(url, requestJSON, Collections.<String, String> emptyMap());
	}

	/**
	 * A null body is allowed and sends a POST with no entity; otherwise the JSON text is sent as
	 * UTF-8 bytes with an application/json type.
	 */
	private Object postJSON(String url, JSONObject requestJSON,
			Map<String, String> headers) throws IOException,
			AuthenticationException {
		HttpEntityEnclosingRequestBase post = new HttpPost(url);
		if (requestJSON != null) {
			ByteArrayEntity entity = new ByteArrayEntity(requestJSON.toString().getBytes(UTF_8));
			entity.setContentType(APPLICATION_JSON);
			post.setEntity(entity);
		}
		
		return requestJSON(post, requestJSON, headers);
	}

	/**
	 * The body is serialized unconditionally, so requestJSON must be non-null here, unlike in
	 * postJSON.
	 */
	private Object putJSON(String url, JSONObject requestJSON)
			throws IOException, AuthenticationException {
		HttpEntityEnclosingRequestBase put = new HttpPut(url);
		ByteArrayEntity entity = new ByteArrayEntity(requestJSON.toString().getBytes(UTF_8));
		entity.setContentType(APPLICATION_JSON);
		put.setEntity(entity);

		return requestJSON(put, requestJSON, Collections.<String, String> emptyMap());
	}

	private Object getJSON(URI uri, Map<String, String> headerParams)
			throws IOException, AuthenticationException {
		HttpGet get = new HttpGet(uri);
		return requestJSON(get, null, headerParams);
	}

	/**
	 * Central path for the JSON calls. It applies the common headers, forces Accept to
	 * application/json, and then appends the caller's extra headers with trimmed values. A 2xx
	 * reply is parsed as UTF-8 JSON, so the result may be a JSONObject, a JSONArray or another
	 * JSON value. A 401 or 403 throws AuthenticationException carrying the request id. Any other
	 * status returns null; for example, a 404 reaching getInstallIntent becomes absent.
	 */
	private Object requestJSON(HttpRequestBase request, JSONObject requestJSON,
			Map<String, String> headerParams) throws IOException,
			AuthenticationException {
		applyCommonHeadersTo(request);

		request.setHeader(ACCEPT_HEADER, APPLICATION_JSON);

		for (Entry<String, String> header : headerParams.entrySet()) {
			// These are appended with addHeader, so an extra header with the same name as a common
			// one is sent alongside it rather than replacing it.
			request.addHeader(header.getKey(), header.getValue().trim());
		}
		
		// The scheme is read from the request itself, so an http and an https base URL may get
		// different proxy settings.
		ProxySettings settings = ProxySettings.create(ProtocolScheme.getType(request));
		final HttpClient client = getClient(settings);
		request.setConfig(settings.getConfig());
		logRequest(request);
		
		HttpResponse response = client.execute(request);
		int result = response.getStatusLine().getStatusCode();

		Object responseJSON = null;
		if (isSuccess(result)) {
			responseJSON = JSONValue.parse(new InputStreamReader(response
					.getEntity().getContent(), Charset.forName("UTF8")));
		} else {
			if (result == HttpURLConnection.HTTP_UNAUTHORIZED
					|| result == HttpURLConnection.HTTP_FORBIDDEN) {
				throw new AuthenticationException(
						"Crashlytics Authentication failed [reqId="
								+ getRequestId(response) + "] " + result);
			}
		}

		logResponse(response, result, responseJSON);
		return responseJSON;
	}

	private void logRequest(final HttpRequestBase request) {
		DeveloperTools.logD("REQUEST: " + request.getURI());
	}

	private void logResponse(HttpResponse response, int statusCodeResult,
			Object responseJSON) {
		DeveloperTools.logD("RESPONSE: " + statusCodeResult + " [reqId="
				+ getRequestId(response) + "]; " + responseJSON);
	}

	/**
	 * Any failure while building the log line is caught, so logging can never abort a request that
	 * has already completed.
	 */
	private void logResponse(HttpResponse response, int statusCodeResult) {
		try {
			DeveloperTools.logD("RESPONSE: " + statusCodeResult + " [reqId="
					+ getRequestId(response) + "]");
		} catch (Exception e) {
			DeveloperTools
					.logE("Crashlytics experienced an error while logging a response.",
							e);
		}
	}

	/**
	 * Delegates with the organization's API key.
	 */
	@Override
	public Software getSoftwareIntegration(final Organization org, final String platform,
			final String bundleId, final String version) throws IOException {
		return getSoftwareIntegration(org.getApiKey(), platform, bundleId,
				version);
	}

	/**
	 * The path is built from the raw arguments without encoding. For example, an API key K,
	 * platform android, bundle id com.x and version 1.0 give
	 * /api/v2/keys/K/platforms/android/integrations/com.x?current_version=1.0, and a malformed
	 * result throws a RuntimeException. A 401 or 403 is only logged as a warning, so it returns
	 * null, as any other non-2xx status does.
	 */
	@Override
	public Software getSoftwareIntegration(final String apiKey, final String platform,
			final String bundleId, final String version) throws IOException {
		final URI uri;

		try {
			uri = new URI(this._baseApiUrl + "/api/v2/keys/" + apiKey
					+ "/platforms/" + platform + "/integrations/" + bundleId
					+ "?current_version=" + version);
		} catch (final URISyntaxException e) {
			throw new RuntimeException(e);
		}

		JSONObject result = null;

		try {
			result = (JSONObject) getJSON(uri, Collections.<String, String> emptyMap());
		} catch (AuthenticationException e) {
			DeveloperTools.logW("Unexpected failed authentication", e);
		}

		return result == null ? null : Software.createFromJSON(result);
	}

	@Override
	public Software getAndroidSDK(final Organization org,
			final String currentVersion) throws IOException {
		return getAndroidSDK(org.getApiKey(), currentVersion);
	}

	/**
	 * The same pattern as getSoftwareIntegration, but the platform and the SDK package in the path
	 * are fixed.
	 */
	@Override
	public Software getAndroidSDK(final String apiKey,
			final String currentVersion) throws IOException {
		final URI uri;

		try {
			uri = new URI(_baseApiUrl + "/api/v2/keys/"
					+ apiKey + "/platforms/"
					+ "android" + "/sdks/com.crashlytics.android?current_version="
					+ currentVersion);
		} catch (final URISyntaxException e) {
			throw new RuntimeException(e);
		}

		JSONObject result = null;

		try {
			result = (JSONObject) getJSON(uri, Collections.<String, String> emptyMap());
		} catch (AuthenticationException e) {
			DeveloperTools.logW("Unexpected failed authentication", e);
		}

		return result == null ? null : Software.createFromJSON(result);
	}

	@Override
	public String getBaseApiUrl() {
		return _baseApiUrl;
	}

	@Override
	public User getCurrentUser() {
		return _user;
	}

	private void setUser(User newUser) {
		_user = newUser;
	}

	private void writeJSONToFile(String tag, JSONObject json) {
		writeJSONToFile(tag, json.toJSONString().getBytes(UTF_8));
	}

	private void writeJSONToFile(String tag, JSONArray json) {
		writeJSONToFile(tag, json.toJSONString().getBytes(UTF_8));
	}

	/**
	 * Overwrites the file for the tag. Write and close failures are only logged, so a login still
	 * succeeds when the data root is missing or cannot be written.
	 */
	private void writeJSONToFile(String tag, byte[] bytes) {
		File file = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath(),
				tag + JSON_FILE_EXTENSION);

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(bytes);
			fos.flush();
		} catch (IOException e) {
			DeveloperTools.logE("Could not write " + file, e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					DeveloperTools.logE("Could not close " + file, e);
				}
			}
		}
	}

	/**
	 * Organizations are restored only when User.json was read. They are appended to any existing
	 * _orgsCache, and both callers clear that field before this runs. The organizations are in
	 * place before setUser, so the first getOrgs(false) after startup needs no request.
	 */
	private void loadUserFromCache() {
		JSONObject userObject = (JSONObject) loadFromCache(USER_TAG);

		if (userObject != null) {
			User newUser = new User(userObject);
			if (newUser != null) {
				JSONArray orgsArray = (JSONArray) loadFromCache(ORGS_TAG);
				if (orgsArray != null) {
					if (_orgsCache == null) {
						_orgsCache = new LinkedList<Organization>();
					}

					for (int i = 0; i < orgsArray.size(); i++) {
						_orgsCache.add(new Organization(
								(JSONObject) orgsArray.get(i)));
					}
				}

				setUser(newUser);
			}
		}
	}

	/**
	 * Returns null when the file is missing or cannot be read, and the read error is logged. The
	 * callers cast the result to the object or the array that they expect to find.
	 */
	private Object loadFromCache(String tag) {
		File file = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath(),
				tag + JSON_FILE_EXTENSION);
		if (file.exists()) {
			try {
				String jsonString = FileUtils.fileToString(file);
				return JSONValue.parse(jsonString);
			} catch (IOException e) {
				DeveloperTools.logE("Could not read cache file " + file, e);
			}
		}

		return null;
	}

	private void deleteFileInCache(String tag) {
		File file = new File(DeveloperTools.CRASHLYTICS_DATA_ROOT.getPath(),
				tag + JSON_FILE_EXTENSION);
		file.delete();
	}

	/**
	 * Returns the literal text "null" when the header is absent, so the log lines always hold a
	 * value.
	 */
	private static String getRequestId(HttpResponse response) {
		Header requestIdHeader = response.getFirstHeader(REQUEST_ID_HEADER);
		return requestIdHeader == null ? "null" : requestIdHeader.getValue();
	}

	/**
	 * Only sendFile, downloadFile, requestJSON and notifyBuildEvent obtain their client through
	 * this method; the release and distribution calls ask the ProxySettings object directly.
	 */
	public HttpClient getClient(final ProxySettings settings) throws IOException {
		return settings.getClient();
	}

	@Override
	public boolean createDistribution(String apiKey, String buildSecret,
			AppRelease appRelease, DistributionData distributionData,
			boolean sendNotifications) throws AuthenticationException,
			IOException {

		final HttpEntity multipartEntity = MultipartEntityBuilder.create()
				.addPart("send_notifications",
						new StringBody(Boolean.toString(sendNotifications),
								ContentType.DEFAULT_TEXT))
				.addPart(
						"distribution[file]",
						new FileBody(distributionData.distributionFile,
								ContentType.DEFAULT_BINARY,
								distributionData.distributionFile.getName()))
				.addPart(
						"distribution[built_at]",
						new StringBody(Long
								.toString(distributionData.builtAtSeconds),
								ContentType.DEFAULT_TEXT))
				.addPart(
						"app[instance_identifier]",
						new StringBody(appRelease.instanceIdentifier,
								ContentType.DEFAULT_TEXT))
				.addPart("app[display_version]",
						new StringBody(appRelease.displayVersion,
								ContentType.DEFAULT_TEXT))
				.addPart("app[build_version]",
						new StringBody(appRelease.buildVersion,
								ContentType.DEFAULT_TEXT))
				.addPart("app[type]",
						new StringBody(DISTRIBUTION_ANDROID_APP_TYPE,
								ContentType.DEFAULT_TEXT))
				.addPart("app[slices][][arch]",
						new StringBody(DISTRIBUTION_SLICE_JAVA_ARCH,
								ContentType.DEFAULT_TEXT))
				.addPart("app[slices][][uuid]",
						new StringBody(appRelease.instanceIdentifier,
								ContentType.DEFAULT_TEXT)).build();

		// For example, a package name of com.example.app posts to
		// /spi/v1/platforms/android/apps/com.example.app/distributions.
		final String url = _baseApiUrl + "/spi/v1/platforms/android/apps/"
				+ appRelease.packageName + "/distributions";

		final HttpPost post = new HttpPost(url);
		post.setHeader("Accept", "application/json");
		post.setHeader(API_KEY_HEADER, apiKey);
		post.setHeader(BUILD_SECRET_HEADER, buildSecret);
		post.setEntity(multipartEntity);

		final ProxySettings proxySettings = ProxySettings.create(ProtocolScheme
				.getType(post));
		post.setConfig(proxySettings.getConfig());

		applyCommonHeadersTo(post);

		logRequest(post);
		final HttpClient client = proxySettings.getClient();
		final HttpResponse response = client.execute(post);

		final int result = response.getStatusLine().getStatusCode();

		logResponse(response, result);

		return isSuccess(result);
	}

	@Override
	public JSONObject inviteTester(String apiKey, String appPackageName,
			String email, String name) throws AuthenticationException,
			IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("name", name));

		String url = _baseApiUrl + "/spi/v1/platforms/android/apps/"
				+ appPackageName + "/invitations";
		HttpPost post = new HttpPost(url);
		post.setHeader("Accept", "application/json");
		post.setHeader(API_KEY_HEADER, apiKey);
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));

		ProxySettings proxySettings = ProxySettings.create(ProtocolScheme
				.getType(post));
		post.setConfig(proxySettings.getConfig());

		applyCommonHeadersTo(post);

		logRequest(post);
		HttpClient client = proxySettings.getClient();
		HttpResponse response = client.execute(post);

		final int statusCode = response.getStatusLine().getStatusCode();

		if (isSuccess(statusCode)) {
			final JSONObject jsonObject = (JSONObject) JSONValue.parse(new InputStreamReader(response.getEntity()
					.getContent(), UTF_8));
			logResponse(response, statusCode, jsonObject);

			return jsonObject;
		} else {
			logResponse(response, statusCode);

			return null;
		}
	}

	@Override
	public boolean updateRelease(String apiKey, String appPackageName,
			String instanceId, String displayVersion, String buildVersion,
			List<String> testerIds, List<String> invitationIds, boolean sendNotifications)
			throws AuthenticationException, IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("send_notifications",
				Boolean.toString(sendNotifications)));
		nameValuePairs
				.add(new BasicNameValuePair("app[display_version]", displayVersion));
		nameValuePairs
				.add(new BasicNameValuePair("app[build_version]", buildVersion));

		for (String tester : testerIds) {
			nameValuePairs.add(new BasicNameValuePair("tester_ids[]", tester));
		}

		for (String invitation : invitationIds) {
			nameValuePairs.add(new BasicNameValuePair("invitation_ids[]",
					invitation));
		}

		String url = _baseApiUrl + "/spi/v1/platforms/android/apps/"
				+ appPackageName + "/releases/" + instanceId + "/testers";
		HttpPut put = new HttpPut(url);
		put.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
		put.setHeader(API_KEY_HEADER, apiKey);
		put.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));

		ProxySettings proxySettings = ProxySettings.create(ProtocolScheme
				.getType(put));
		put.setConfig(proxySettings.getConfig());

		applyCommonHeadersTo(put);

		logRequest(put);
		HttpClient client = proxySettings.getClient();
		HttpResponse response = client.execute(put);

		final int result = response.getStatusLine().getStatusCode();

		logResponse(response, result);

		return isSuccess(result);
	}

	@Override
	public List<AppVersion> getAppVersions(String apiKey, String appPackageName)
			throws AuthenticationException, IOException {
		String url = _baseApiUrl + "/spi/v1/platforms/android/apps/"
				+ appPackageName + "/versions";
		HttpGet get = new HttpGet(url);
		get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
		get.setHeader(API_KEY_HEADER, apiKey);
		applyCommonHeadersTo(get);

		final ProxySettings proxySettings = ProxySettings.create(ProtocolScheme
				.getType(get));
		get.setConfig(proxySettings.getConfig());

		logRequest(get);
		HttpClient client = proxySettings.getClient();
		HttpResponse response = client.execute(get);

		final int result = response.getStatusLine().getStatusCode();

		logResponse(response, result);

		if (result == HttpURLConnection.HTTP_UNAUTHORIZED
				|| result == HttpURLConnection.HTTP_FORBIDDEN) {
			throw new AuthenticationException(
					"Crashlytics Authentication failed [reqId="
							+ getRequestId(response) + "] " + result);
		}
		if (!isSuccess(result)) {
			throw new IOException("Crashlytics could not retrieve app versions [reqId="
					+ getRequestId(response) + "] " + result);
		}

		JSONArray jsonAppVersions = (JSONArray) JSONValue.parse(new InputStreamReader(response.getEntity()
				.getContent(), UTF_8));

		List<AppVersion> appVersions = new ArrayList<AppVersion>(
				jsonAppVersions == null ? 0 : jsonAppVersions.size());
		AppVersionJsonTransform appVersionTransform = new AppVersionJsonTransform();

		if (jsonAppVersions != null) {
			for (Object jsonAppVersion : jsonAppVersions) {
				appVersions
						.add(appVersionTransform
								.transform((JSONObject) jsonAppVersion));
			}
		}

		return appVersions;
	}

	@Override
	public ReleaseNotes getReleaseNotes(String apiKey, String appPackageName,
			String instanceId, String displayVersion, String buildVersion)
			throws AuthenticationException, IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("app[display_version]",
				displayVersion));
		nameValuePairs
				.add(new BasicNameValuePair("app[build_version]", buildVersion));

		String url = _baseApiUrl + "/spi/v1/platforms/android/apps/"
				+ appPackageName + "/releases/" + instanceId + "/notes?"
				+ URLEncodedUtils.format(nameValuePairs, UTF_8);
		HttpGet get = new HttpGet(url);
		get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
		get.setHeader(API_KEY_HEADER, apiKey);
		
		final ProxySettings proxySettings = ProxySettings.create(ProtocolScheme
				.getType(get));
		get.setConfig(proxySettings.getConfig());
		
		applyCommonHeadersTo(get);

		logRequest(get);
		HttpClient client = proxySettings.getClient();
		HttpResponse response = client.execute(get);

		final int result = response.getStatusLine().getStatusCode();

		logResponse(response, result);

		final JSONObject responseJson = (JSONObject) JSONValue.parse(new InputStreamReader(response.getEntity()
				.getContent(), UTF_8));

		if (responseJson != null) {
			return new ReleaseNotesJsonTransform()
					.createReleaseNotesFrom(responseJson);
		} else {
			return null;
		}
	}

	@Override
	public boolean setReleaseNotes(String apiKey, String appPackageName,
			String instanceId, String displayVersion, String buildVersion,
			ReleaseNotes releaseNotes) throws AuthenticationException,
			IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("app[display_version]",
				displayVersion));
		nameValuePairs
				.add(new BasicNameValuePair("app[build_version]", buildVersion));
		// Sent as the enum constant's name in lowercase.
		nameValuePairs.add(new BasicNameValuePair("release_notes[format]",
				releaseNotes.getFormat().name().toLowerCase()));
		nameValuePairs.add(new BasicNameValuePair("release_notes[body]",
				releaseNotes.getBody()));

		String url = _baseApiUrl + "/spi/v1/platforms/android/apps/"
				+ appPackageName + "/releases/" + instanceId + "/notes";
		HttpPut put = new HttpPut(url);
		put.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
		put.setHeader(API_KEY_HEADER, apiKey);
		put.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));

		final ProxySettings proxySettings = ProxySettings.create(ProtocolScheme
				.getType(put));
		put.setConfig(proxySettings.getConfig());

		applyCommonHeadersTo(put);

		logRequest(put);
		HttpClient client = proxySettings.getClient();
		HttpResponse response = client.execute(put);

		final int result = response.getStatusLine().getStatusCode();

		logResponse(response, result);

		return isSuccess(result);
	}

	@Override
	public Release getRelease(String apiKey, String appPackageName,
			String instanceId, String displayVersion, String buildVersion)
			throws AuthenticationException, IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("app[display_version]",
				displayVersion));
		nameValuePairs
				.add(new BasicNameValuePair("app[build_version]", buildVersion));
		nameValuePairs.add(new BasicNameValuePair("include_disabled",
				Boolean.toString(true)));

		String url = _baseApiUrl + "/spi/v1/platforms/android/apps/"
				+ appPackageName + "/releases/" + instanceId + "/summary?"
				+ URLEncodedUtils.format(nameValuePairs, UTF_8);
		HttpGet get = new HttpGet(url);
		get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
		get.setHeader(API_KEY_HEADER, apiKey);

		final ProxySettings proxySettings = ProxySettings.create(ProtocolScheme
				.getType(get));
		get.setConfig(proxySettings.getConfig());

		applyCommonHeadersTo(get);

		logRequest(get);
		HttpClient client = proxySettings.getClient();
		HttpResponse response = client.execute(get);

		final int result = response.getStatusLine().getStatusCode();

		logResponse(response, result);

		if (isSuccess(result)) {
			Reader entityContentReader = null;
			try {
				entityContentReader = new InputStreamReader(response.getEntity().getContent(), UTF_8);
				final JSONObject releaseSummaryJson = (JSONObject) JSONValue.parse(entityContentReader);
	
				if (releaseSummaryJson != null) {
					return new ReleaseJsonTransform()
							.createReleaseFrom(releaseSummaryJson);
				} else {
					DeveloperTools.logW("Release summary JSON failed to parse.", null);
				}
			} finally {
				IOUtils.closeQuietly(entityContentReader);
			}
		}

		return null;
	}
	

	@Override
	public List<ReleaseSummary> getReleaseSummaries(String apiKey, String appPackageName)
		throws AuthenticationException, IOException {
		
			String url = _baseApiUrl + "/spi/v1/platforms/android/apps/" + appPackageName + "/releases_by_display_versions";
			HttpGet get = new HttpGet(url);
			get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
			get.setHeader(API_KEY_HEADER, apiKey);
			
			final ProxySettings proxySettings = ProxySettings.create(ProtocolScheme.getType(get));
			get.setConfig(proxySettings.getConfig());

			applyCommonHeadersTo(get);

			logRequest(get);
			HttpClient client = proxySettings.getClient();
			HttpResponse response = client.execute(get);

			final int result = response.getStatusLine().getStatusCode();

			logResponse(response, result);

			if (isSuccess(result)) {
				Reader entityContentReader = null;
				try {
					entityContentReader = new InputStreamReader(response.getEntity().getContent(), UTF_8);
					final JSONObject releaseSummariesJson = (JSONObject) JSONValue.parse(entityContentReader);
		
					if (releaseSummariesJson != null) {
						return new ReleaseSummariesJsonTransform().createReleaseSummariesFrom(releaseSummariesJson);
					} else {
						DeveloperTools.logW("Release summary JSON failed to parse.", null);
					}
				} finally {
					IOUtils.closeQuietly(entityContentReader);
				}
			}

			return null;
			
	}				
	
	@Override
	public Release getAccessToRelease(String apiKey, String appPackageName,
			String instanceId, String displayVersion, String buildVersion)
			throws AuthenticationException, IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("app[display_version]", displayVersion));
		nameValuePairs.add(new BasicNameValuePair("app[build_version]", buildVersion));
	
		String url = _baseApiUrl + "/spi/v1/platforms/android/apps/"
				+ appPackageName + "/releases/" + instanceId + "/access?"
				+ URLEncodedUtils.format(nameValuePairs, UTF_8);
		HttpGet get = new HttpGet(url);
		get.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
		get.setHeader(API_KEY_HEADER, apiKey);

		
		final ProxySettings proxySettings = ProxySettings.create(
				ProtocolScheme.getType(get));
		get.setConfig(proxySettings.getConfig());

		applyCommonHeadersTo(get);

		logRequest(get);
		HttpClient client = proxySettings.getClient();
		HttpResponse response = client.execute(get);

		final int result = response.getStatusLine().getStatusCode();

		logResponse(response, result);

		if (isSuccess(result)) {
			Reader entityContentReader = null;
			try {
				entityContentReader = new InputStreamReader(response.getEntity().getContent(), UTF_8);
				final JSONObject releaseJson = (JSONObject) JSONValue.parse(entityContentReader);
	
				if (releaseJson != null) {
					return new ReleaseJsonTransform().createAccessReleaseFrom(releaseJson);
				} else {
					DeveloperTools.logW("Release JSON failed to parse.", null);
				}
			} finally {
				IOUtils.closeQuietly(entityContentReader);
			}
		}

		return null;
	}
	

	@Override
	public boolean updateAccess(String apiKey, String appPackageName,
			String instanceId, String displayVersion, String buildVersion,
			String invitationId, boolean desiredAccess)
			throws AuthenticationException, IOException {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("app[display_version]",
				displayVersion));
		nameValuePairs
				.add(new BasicNameValuePair("app[build_version]", buildVersion));
		nameValuePairs.add(new BasicNameValuePair("invitation_ids[]",
				invitationId));

		final String url = _baseApiUrl + "/spi/v1/platforms/android/apps/"
				+ appPackageName + "/releases/" + instanceId + "/access/"
				+ (desiredAccess ? "enable" : "disable");
		final HttpPut put = new HttpPut(url);

		put.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
		put.setHeader(API_KEY_HEADER, apiKey);
		put.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8));

		final ProxySettings proxySettings = ProxySettings.create(ProtocolScheme
				.getType(put));
		put.setConfig(proxySettings.getConfig());

		applyCommonHeadersTo(put);

		logRequest(put);
		final HttpClient client = proxySettings.getClient();
		final HttpResponse response = client.execute(put);
		final int result = response.getStatusLine().getStatusCode();

		logResponse(response, result);

		return isSuccess(result);
	}

	/**
	 * True for 200 through 299 inclusive; for example, 204 is true and 300 is false.
	 */
	private boolean isSuccess(final int resultCode) {
		return resultCode >= HttpURLConnection.HTTP_OK
				&& resultCode < HttpURLConnection.HTTP_MULT_CHOICE;
	}

	@Override
	public void asyncNotifyBuildEvent(final String appPackageName,
			final String instanceId, final String orgId,
			final String buildSecretOrNull, final String extraDetailsOrNull) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				notifyBuildEvent(appPackageName, instanceId, orgId,
						buildSecretOrNull, extraDetailsOrNull);
			}
		}, "Build Event Notification").start();
	}

	/**
	 * The orgId argument is sent as the API-key header. The instance id is used only in the log
	 * line, which shows whether a secret was given but not the secret itself. The body carries
	 * app_name and, when given, tool_detail, both as plain-text parts. The status code is only
	 * logged, and only IOException is caught.
	 */
	public void notifyBuildEvent(final String appPackageName,
			final String instanceId, final String orgId,
			final String buildSecretOrNull, final String extraDetailsOrNull) {

		DeveloperTools.logD("Build Event: " + appPackageName + " ID:"
				+ instanceId + " ApiKey:" + orgId + " Tool:" + _toolId + " "
				+ _toolVersion + " Extra Details:" + extraDetailsOrNull
				+ " API Secret Null? " + (buildSecretOrNull == null));

		int result = -1;
		try {
			final String url = getBaseApiUrl()
					+ "/spi/v1/platforms/android/apps/" + appPackageName
					+ "/built";

			final ContentType mimeContentType = ContentType.create(TEXT_PLAIN);

			final HttpPost httpPost = new HttpPost(url);

			httpPost.setHeader(ACCEPT_HEADER, APPLICATION_JSON);
			httpPost.setHeader(API_KEY_HEADER, orgId);
			if (buildSecretOrNull != null) {
				httpPost.setHeader(BUILD_SECRET_HEADER, buildSecretOrNull);
			}
			applyCommonHeadersTo(httpPost);

			final MultipartEntityBuilder builder = MultipartEntityBuilder
					.create();
			builder.addPart(APP_NAME_POST_PART, new StringBody(appPackageName,
					mimeContentType));

			if (extraDetailsOrNull != null) {
				builder.addPart(TOOL_DETAIL_POST_PART, new StringBody(
						extraDetailsOrNull, mimeContentType));
			}
			httpPost.setEntity(builder.build());

			final ProxySettings settings = ProxySettings.create(ProtocolScheme
					.getType(httpPost));
			final HttpClient client = getClient(settings);
			httpPost.setConfig(settings.getConfig());

			logRequest(httpPost);
			final HttpResponse response = client.execute(httpPost);
			result = response.getStatusLine().getStatusCode();

			DeveloperTools.logD("POST response: [reqId="
					+ getRequestId(response) + "] " + result);
		} catch (final IOException e) {
			DeveloperTools
					.logD("Crashlytics was unable to notify of build event. " + e.getClass() + ": " + e.getMessage());
		}
	}

	@Override
	public void setToolId(final String toolId) {
		this._toolId = toolId;
	}

	@Override
	public void setToolVersion(final String toolVersion) {
		this._toolVersion = toolVersion;
	}

	@Override
	public void setOperatingSystem(final String os) {
		this._operatingSystem = os;
	}

	@Override
	public void setEnvironmentId(final String environmentId) {
		this._environmentId = environmentId;
	}

	@Override
	public void setEnvironmentVersion(final String environmentVersion) {
		this._environmentVersion = environmentVersion;
	}

	@Override
	public App getApp(final String packageName) throws IOException,
			AuthenticationException {
		if (packageName != null) {
			for (App app : this.getApps(false)) {
				if (packageName.equals(app.getName())) {
					return app;
				}
			}
		}

		return null;
	}

	@Override
	public Organization getOrg(final String apiKey) throws IOException,
			AuthenticationException {
		if (apiKey != null) {
			for (Organization org : this.getOrgs(false)) {
				if (apiKey.equals(org.getApiKey())) {
					return org;
				}
			}
		}

		return null;
	}

	/**
	 * Matches bundleId against App.getBundleIdForDisplay() over the app list, refreshed first when
	 * clearCache is true.
	 */
	@Override
	public App getApp(final String bundleId, final boolean clearCache)
			throws IOException, AuthenticationException {
		// Returns the first app for which identifierEquals(bundleId) holds, in the order the
		// organizations and apps were fetched; null when none matches.
		for (App app : this.getApps(clearCache)) {
			if (app.identifierEquals(bundleId)) {
				return app;
			}
		}

		return null;
	}

	/**
	 * Every tester of the API key's organization. Null on a non-2xx status other than 401/403.
	 */
	@Override
	public List<Person> getPeopleInOrganization(final String apiKey,
			final String appPackageName) throws AuthenticationException,
			IOException {
		// The API key goes in as an extra header through requestJSON, so it is added next to the
		// common headers. URI.create throws IllegalArgumentException if the package name makes the
		// URI invalid.
		final JSONObject response = (JSONObject) getJSON(URI.create(_baseApiUrl
				+ "/spi/v1/platforms/android/apps/" + appPackageName + "/testers"),
				Collections.singletonMap(API_KEY_HEADER, apiKey));

		return response == null ? null : new ReleaseJsonTransform().createPeopleFrom(response);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> getEnrollments(final Organization org)
			throws IOException, AuthenticationException {
		// The parsed JSON object is returned as the map itself. It is null for any non-2xx status
		// other than 401/403.
		return (JSONObject) getJSON(URI.create(getBaseApiUrl()
				+ "/api/v2/organizations/" + org.getId() + "/enrollments"),
				Collections.<String, String> emptyMap());
	}

	@Override
	public List<TermsOfService> getTerms() throws IOException,
			AuthenticationException {
		// A null reply gives an empty list, so the caller cannot tell a failed request from having
		// no terms.
		final JSONArray response = (JSONArray) getJSON(URI.create(getBaseApiUrl()
				+ "/api/v2/terms_of_service"), Collections.<String, String> emptyMap());

		final List<TermsOfService> terms = new LinkedList<TermsOfService>();
		if (response != null) {
			for (Object termsJson : response) {
				terms.add(new TermsOfService((JSONObject) termsJson));
			}
		}
		return terms;
	}

	@Override
	public List<Agreement> getAgreements() throws IOException,
			AuthenticationException {
		// Same as getTerms: a null reply gives an empty list.
		final JSONArray response = (JSONArray) getJSON(URI.create(getBaseApiUrl()
				+ "/api/v2/terms_of_service_agreements"), Collections.<String, String> emptyMap());

		final List<Agreement> agreements = new LinkedList<Agreement>();
		if (response != null) {
			for (Object agreementJson : response) {
				agreements.add(new Agreement((JSONObject) agreementJson));
			}
		}
		return agreements;
	}

	@Override
	public Agreement createAgreement(final String termsOfServiceKey)
			throws IOException, AuthenticationException {
		final JSONObject request = new JSONObject();
		request.put("terms_of_service_key", termsOfServiceKey);

		// A non-2xx reply other than 401/403 gives null.
		final JSONObject response = (JSONObject) postJSON(getBaseApiUrl()
				+ "/api/v2/terms_of_service_agreements", request);
		return response == null ? null : new Agreement(response);
	}

	@Override
	public Agreement updateAgreement(final Agreement agreement)
			throws IOException, AuthenticationException {
		final JSONObject request = new JSONObject();
		request.put("terms_of_service_key", agreement.termsOfServiceKey);

		// The agreement's own key forms the last path segment and is also repeated in the JSON
		// body.
		final JSONObject response = (JSONObject) putJSON(getBaseApiUrl()
				+ "/api/v2/terms_of_service_agreements/" + agreement.termsOfServiceKey, request);
		return response == null ? null : new Agreement(response);
	}

	/**
	 * Absent when the user has no install intent (the server answers 404).
	 */
	@Override
	public Optional<InstallIntent> getInstallIntent() throws IOException,
			AuthenticationException {
		// Any null from requestJSON, which means any non-2xx status other than 401/403, becomes
		// absent.
		final JSONObject response = (JSONObject) getJSON(URI.create(getBaseApiUrl()
				+ "/api/v2/install_intent"), Collections.<String, String> emptyMap());
		return response == null ? Optional.<InstallIntent> absent() : Optional.of(new InstallIntent(response));
	}

	@Override
	public void deleteInstallIntent() throws IOException, AuthenticationException {
		// The reply is ignored, so only a 401 or 403 (as an exception) or an I/O error reaches the
		// caller.
		requestJSON(new HttpDelete(getBaseApiUrl() + "/api/v2/install_intent"), null,
				Collections.<String, String> emptyMap());
	}

	/**
	 * Drops the user, organizations and apps in memory and restores them from the files the last
	 * login saved, so a login made by another instance is taken up, and a logout too.
	 */
	@Override
	public synchronized void refreshLegacyUser() {
		setUser(null);
		_orgsCache = null;
		_appsCache = null;
		// Both fields were cleared just above, so loadUserFromCache starts a fresh organization
		// list instead of appending to the old entries.
		loadUserFromCache();
	}

	/**
	 * Kit service calls need no user. An authentication failure is logged and gives absent, as
	 * in getSoftwareIntegration.
	 */
	@Override
	public Optional<KitDetail[]> getAvailableKits() throws IOException {
		try {
			final JSONArray response = (JSONArray) getJSON(URI.create(getBaseApiUrl()
					+ "/api/v3/sdk/kits/android"), Collections.<String, String> emptyMap());
			if (response != null) {
				// The JSON array is copied element by element into an array of the same length; a
				// null reply falls through to absent.
				final KitDetail[] kits = new KitDetail[response.size()];
				for (int i = 0; i < kits.length; i++) {
					kits[i] = new KitDetail((JSONObject) response.get(i));
				}
				return Optional.of(kits);
			}
		} catch (AuthenticationException e) {
			DeveloperTools.logW("Unexpected failed authentication", e);
		}
		return Optional.absent();
	}

	@Override
	public Optional<KitDetail> getKitDetail(final String packageName)
			throws IOException {
		try {
			// The package name is appended to the path as given, with no encoding.
			final JSONObject response = (JSONObject) getJSON(URI.create(getBaseApiUrl()
					+ "/api/v3/sdk/kits/android/kit/" + packageName), Collections.<String, String> emptyMap());
			if (response != null) {
				return Optional.of(new KitDetail(response));
			}
		} catch (AuthenticationException e) {
			DeveloperTools.logW("Unexpected failed authentication", e);
		}
		return Optional.absent();
	}

	/**
	 * Asks for a new account of the kit for the organization's app. An I/O failure or an unknown
	 * reply gives status FAILED; 401/403 is thrown.
	 */
	@Override
	public KitAccountResponse createKitAccount(final Kit kit, final User user,
			final Organization organization, final String appName,
			final String packageName) throws AuthenticationException {
		// The request carries the user's email, the app name and the package name. An IOException
		// is logged and leaves the response null, which falls through to FAILED.
		final JSONObject request = new JSONObject();
		request.put("email", user.getEmail());
		request.put("app_name", appName);
		request.put("package_name", packageName);

		JSONObject response = null;
		try {
			response = (JSONObject) postJSON(getBaseApiUrl() + "/api/v2/organizations/"
					+ organization.getId() + "/kits/" + kit.getKitServiceId() + "/accounts", request);
		} catch (IOException e) {
			DeveloperTools.logE("Crashlytics could not create an account for " + kit, e);
		}

		// A reply with status "created" gives CREATED together with its kit_account object;
		// "failed_existed" gives FAILED_EXISTED; any other status, or none at all, gives FAILED.
		final String status = response == null ? null : (String) response.get("status");
		if ("created".equals(status)) {
			return new KitAccountResponse(KitAccountResponse.Status.CREATED,
					Optional.of(new KitAccount((JSONObject) response.get("kit_account"))));
		}
		return new KitAccountResponse("failed_existed".equals(status)
				? KitAccountResponse.Status.FAILED_EXISTED : KitAccountResponse.Status.FAILED,
				Optional.<KitAccount> absent());
	}

	/**
	 * GETs any web API URL; absent unless the reply is a JSON object.
	 */
	@Override
	public Optional<JSONObject> get(final String url) throws IOException,
			AuthenticationException {
		// The URL is used as given, without the base URL in front, so callers pass a full address;
		// a JSON array or any other non-object reply gives absent.
		final Object response = getJSON(URI.create(url), Collections.<String, String> emptyMap());
		return response instanceof JSONObject ? Optional.of((JSONObject) response) : Optional.<JSONObject> absent();
	}

}
