/*
 * Stand-in for the web service that the plugin's client (com.crashlytics.api.RestfulWebApi,
 * RestfulFeatureApi, DeobsUploader) talks to: a plain HTTP server on a loopback port, serving the
 * paths that client calls. It starts from a JSON data file and keeps in memory what clients send
 * (sessions, agreements, kit accounts, invitations, testers, release notes, access changes,
 * distributions, mapping uploads, build events); every reply is computed from those two.
 */
package com.crashlytics.stubs.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

/**
 * Start with {@code java com.crashlytics.stubs.webservice.WebService <data.json> [port]} (port 0 or
 * none: a free port); it prints its base URL, which goes into the setting crashlytics.webApiUrl.
 * Tests use {@link #start(File, int)}, {@link #getUrl()}, {@link #received(String)} and
 * {@link #stop()}.
 * <p>
 * The data file (stubs/data/webservice.json is a sample) holds "users" (with "password" and the
 * ids of their "organizations", optional "install_intent"), "organizations" (with "api_key",
 * "build_secret", "enrollments", their "apps" with the apps' "issues", their "testers" and
 * "groups"), "kits" (with "versions": features by version, optional "account_keys": key names by
 * group), "terms" and "software" ("kind" integrations or sdks, "platform", "bundle_identifier",
 * "latest_version", "file": served from the folder "downloads" beside the data file, as is any
 * other file there, such as release notes; a lookup with a current_version not older than
 * latest_version answers 404, no update). Objects are in the shape the client reads; the fields
 * only the service uses are left out of replies.
 */
public class WebService {

    private static final String ACCESS_TOKEN_HEADER = "X-CRASHLYTICS-ACCESS-TOKEN";
    private static final String API_KEY_HEADER = "X-CRASHLYTICS-API-KEY";
    private static final String BUILD_SECRET_HEADER = "X-CRASHLYTICS-BUILD-SECRET";
    private static final String SPI_APPS = "/spi/v1/platforms/android/apps/*";

    /** An HTTP error status, thrown by a handler and sent as the reply. */
    private static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One request: its path parts matched by the route, query, form or multipart fields. */
    private static class Request {
        String method;
        String path;
        String[] vars;
        HttpExchange exchange;
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        Object json;

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    private final HttpServer _server;
    private final File _folder;
    private final JSONObject _data;
    private final Map<String, JSONObject> _sessions = new HashMap<String, JSONObject>();
    private final Map<String, List<JSONObject>> _received = new HashMap<String, List<JSONObject>>();
    /** Releases by api key + package + instance identifier, in the order they were first sent. */
    private final Map<String, JSONObject> _releases = new LinkedHashMap<String, JSONObject>();
    /** Agreements to terms by user email; kit accounts by organization id + kit identifier. */
    private final Map<String, JSONArray> _agreements = new HashMap<String, JSONArray>();
    private final Map<String, JSONObject> _kitAccounts = new HashMap<String, JSONObject>();
    private long _nextId = 1000;

    private WebService(File dataFile, int port) throws IOException {
        _folder = dataFile.getAbsoluteFile().getParentFile();
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            _data = (JSONObject) new org.json.simple.parser.JSONParser().parse(reader);
        } catch (ParseException e) {
            throw new IOException("Bad data file " + dataFile + ": " + e, e);
        }
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static WebService start(File dataFile, int port) throws IOException {
        return new WebService(dataFile, port);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: WebService <data.json> [port]");
            System.exit(2);
        }
        WebService service = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Web service stand-in at " + service.getUrl());
    }

    public int getPort() {
        return _server.getAddress().getPort();
    }

    /** The base URL for crashlytics.webApiUrl, without a trailing slash. */
    public String getUrl() {
        return "http://" + _server.getAddress().getAddress().getHostAddress() + ":" + getPort();
    }

    public void stop() {
        _server.stop(0);
    }

    /**
     * What clients sent that they can't read back themselves, in arrival order: "distributions",
     * "mappings", "builds". Distribution and mapping records hold their file's bytes under "file".
     */
    public synchronized List<JSONObject> received(String kind) {
        List<JSONObject> list = _received.get(kind);
        return list == null ? Collections.<JSONObject>emptyList() : new ArrayList<JSONObject>(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json";
        try {
            Request request = read(exchange);
            Object reply;
            synchronized (this) {
                reply = route(request);
            }
            if (reply instanceof File) {
                body = Files.readAllBytes(((File) reply).toPath());
                type = "application/octet-stream";
            } else {
                body = JSONValue.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Status e) {
            // The body is JSON null, which every reader of the client takes as "no data"; some
            // read the body whatever the status.
            code = e.code;
            body = "null".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-Error", e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            body = "null".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(Request r) {
        String m = r.method;
        if (match(r, "POST", "/api/v2/session")) {
            return login(r);
        } else if (match(r, "GET", "/api/v2/session")) {
            return userReply(user(r), tokenOf(r));
        } else if (match(r, "GET", "/api/v2/organizations")) {
            return orgsReply(user(r));
        } else if (match(r, "GET", "/api/v2/organizations/*/platforms/android/apps")) {
            return apps(userOrg(r, r.vars[0]));
        } else if (match(r, "GET", "/api/v2/organizations/*/apps/*/issues")) {
            return issues(app(userOrg(r, r.vars[0]), r.vars[1]), r.param("event_type_equals"));
        } else if (match(r, "GET", "/api/v2/organizations/*/enrollments")) {
            JSONObject enrollments = (JSONObject) userOrg(r, r.vars[0]).get("enrollments");
            return enrollments == null ? new JSONObject() : enrollments;
        } else if (match(r, "POST", "/api/v2/organizations/*/kits/*/accounts")) {
            return createKitAccount(userOrg(r, r.vars[0]), r.vars[1]);
        } else if (match(r, "GET", "/api/v2/terms_of_service")) {
            return list(_data, "terms");
        } else if (match(r, "GET", "/api/v2/terms_of_service_agreements")) {
            return agreements(user(r));
        } else if (match(r, "POST", "/api/v2/terms_of_service_agreements")
                || match(r, "PUT", "/api/v2/terms_of_service_agreements/*")) {
            return agree(r);
        } else if (match(r, "GET", "/api/v2/install_intent")) {
            return installIntent(user(r));
        } else if (match(r, "DELETE", "/api/v2/install_intent")) {
            installIntent(user(r));
            user(r).remove("install_intent");
            return new JSONObject();
        } else if (match(r, "GET", "/api/v3/sdk/kits/android")) {
            JSONArray kits = new JSONArray();
            for (Object kit : list(_data, "kits")) {
                kits.add(kitReply((JSONObject) kit));
            }
            return kits;
        } else if (match(r, "GET", "/api/v3/sdk/kits/android/kit/*")) {
            return kitReply(kit(r.vars[0]));
        } else if (match(r, "GET", "/api/v2/keys/*/platforms/*/integrations/*")) {
            return software(r, "integrations");
        } else if (match(r, "GET", "/api/v2/keys/*/platforms/*/sdks/*")) {
            return software(r, "sdks");
        } else if (match(r, "POST", "/api/v2/keys/*/platforms/android/mappings")) {
            return mapping(r);
        } else if (m.equals("GET") && r.path.startsWith("/downloads/")) {
            return download(decode(r.path.substring("/downloads/".length())));
        } else if (match(r, "GET", "/api/v3/sdk/kits/android/kit/*/version/*/features")) {
            return features(r.vars[0], r.vars[1]);
        } else if (match(r, "POST", SPI_APPS + "/built")) {
            return buildEvent(r);
        } else if (match(r, "POST", SPI_APPS + "/distributions")) {
            return distribution(r);
        } else if (match(r, "POST", SPI_APPS + "/invitations")) {
            return invite(r);
        } else if (match(r, "PUT", SPI_APPS + "/releases/*/testers")) {
            return updateTesters(r);
        } else if (match(r, "GET", SPI_APPS + "/releases/*/notes")) {
            return notes(r);
        } else if (match(r, "PUT", SPI_APPS + "/releases/*/notes")) {
            return setNotes(r);
        } else if (match(r, "GET", SPI_APPS + "/releases/*/summary")) {
            return summary(r);
        } else if (match(r, "GET", SPI_APPS + "/releases_by_display_versions")) {
            return releasesByDisplayVersion(r);
        } else if (match(r, "GET", SPI_APPS + "/releases/*/access")) {
            return access(r);
        } else if (match(r, "PUT", SPI_APPS + "/releases/*/access/*")) {
            return updateAccess(r);
        } else if (match(r, "GET", SPI_APPS + "/testers")) {
            return orgPeople(keyOrg(r));
        } else if (match(r, "GET", SPI_APPS + "/versions")) {
            return versions(r);
        }
        throw new Status(404, m + " " + r.path + " is not served");
    }

    // ---- sessions, organizations, apps, issues

    private Object login(Request r) {
        JSONObject body = (JSONObject) r.json;
        JSONObject user = body == null ? null : find(list(_data, "users"), "email", body.get("email"));
        if (user == null || !user.get("password").equals(body.get("password"))) {
            throw new Status(401, "Wrong email or password");
        }
        String token = UUID.randomUUID().toString();
        _sessions.put(token, user);
        return userReply(user, token);
    }

    private JSONObject userReply(JSONObject user, String token) {
        JSONObject reply = copyWithout(user, "password", "organizations", "install_intent");
        reply.put("token", token);
        reply.put("organizations", orgsReply(user));
        return reply;
    }

    private String tokenOf(Request r) {
        List<String> tokens = r.exchange.getRequestHeaders().get(ACCESS_TOKEN_HEADER);
        if (tokens != null) {
            // A logged-in client sends its own token besides the one it checks, so any known one counts.
            for (String token : tokens) {
                if (_sessions.containsKey(token)) {
                    return token;
                }
            }
        }
        throw new Status(401, "Not logged in");
    }

    private JSONObject user(Request r) {
        return _sessions.get(tokenOf(r));
    }

    private JSONArray orgsReply(JSONObject user) {
        JSONArray reply = new JSONArray();
        for (Object id : list(user, "organizations")) {
            reply.add(orgReply(find(list(_data, "organizations"), "id", id)));
        }
        return reply;
    }

    private JSONObject orgReply(JSONObject org) {
        JSONObject reply = copyWithout(org, "apps", "testers", "groups");
        JSONObject counts = new JSONObject();
        for (Object app : list(org, "apps")) {
            Object platform = ((JSONObject) app).get("platform");
            counts.put(platform, counts.containsKey(platform) ? (Long) counts.get(platform) + 1 : 1L);
        }
        reply.put("apps_counts", counts);
        return reply;
    }

    /** The organization of that id, if the request's user belongs to it (403 otherwise). */
    private JSONObject userOrg(Request r, String orgId) {
        JSONObject user = user(r);
        if (!list(user, "organizations").contains(orgId)) {
            throw new Status(403, "Not a member of " + orgId);
        }
        return find(list(_data, "organizations"), "id", orgId);
    }

    /** All apps of the organization; the client itself keeps the Android ones. */
    private JSONArray apps(JSONObject org) {
        JSONArray reply = new JSONArray();
        for (Object app : list(org, "apps")) {
            reply.add(copyWithout((JSONObject) app, "issues"));
        }
        return reply;
    }

    private JSONObject app(JSONObject org, String appId) {
        JSONObject app = find(list(org, "apps"), "id", appId);
        if (app == null) {
            throw new Status(404, "No app " + appId);
        }
        return app;
    }

    private JSONArray issues(JSONObject app, String eventType) {
        JSONArray reply = new JSONArray();
        for (Object issue : list(app, "issues")) {
            if (eventType == null || eventType.equals(((JSONObject) issue).get("event_type"))) {
                reply.add(issue);
            }
        }
        return reply;
    }

    // ---- terms, agreements, install intents, kits and kit accounts

    private JSONArray agreements(JSONObject user) {
        JSONArray agreements = _agreements.get(user.get("email"));
        if (agreements == null) {
            agreements = new JSONArray();
            _agreements.put((String) user.get("email"), agreements);
        }
        return agreements;
    }

    /** Creates or renews the user's agreement to the terms the body names. */
    private Object agree(Request r) {
        JSONArray agreements = agreements(user(r));
        Object key = r.json == null ? null : ((JSONObject) r.json).get("terms_of_service_key");
        if (find(list(_data, "terms"), "key", key) == null) {
            throw new Status(422, "No terms " + key);
        }
        JSONObject agreement = find(agreements, "terms_of_service_key", key);
        if (agreement == null) {
            agreement = reply("terms_of_service_key", key);
            agreements.add(agreement);
        }
        agreement.put("updated_at", now());
        return agreement;
    }

    private Object installIntent(JSONObject user) {
        if (user.get("install_intent") == null) {
            throw new Status(404, "No install intent");
        }
        return user.get("install_intent");
    }

    private JSONObject kit(String identifier) {
        JSONObject kit = find(list(_data, "kits"), "identifier", identifier);
        if (kit == null) {
            throw new Status(404, "No kit " + identifier);
        }
        return kit;
    }

    private JSONObject kitReply(JSONObject kit) {
        return copyWithout(kit, "versions", "account_keys");
    }

    /**
     * A new account for the kit gets fresh values for the key names the kit lists; an
     * organization has one account per kit.
     */
    private Object createKitAccount(JSONObject org, String kitId) {
        JSONObject kit = kit(kitId);
        String accountKey = org.get("id") + "/" + kitId;
        if (_kitAccounts.containsKey(accountKey)) {
            return reply("status", "failed_existed");
        }
        JSONObject keys = new JSONObject();
        JSONObject names = (JSONObject) kit.get("account_keys");
        for (Object group : names == null ? Collections.emptySet() : names.keySet()) {
            JSONObject values = new JSONObject();
            for (Object name : (JSONArray) names.get(group)) {
                values.put(name, name + "_" + UUID.randomUUID().toString().replace("-", ""));
            }
            keys.put(group, values);
        }
        JSONObject account = reply("keys", keys);
        _kitAccounts.put(accountKey, account);
        JSONObject reply = reply("status", "created");
        reply.put("kit_account", account);
        return reply;
    }

    // ---- software downloads, kit features

    private Object software(Request r, String kind) {
        orgByKey(r.vars[0]);
        for (Object o : list(_data, "software")) {
            JSONObject software = (JSONObject) o;
            if (kind.equals(software.get("kind")) && r.vars[1].equals(software.get("platform"))
                    && r.vars[2].equals(software.get("bundle_identifier"))) {
                String current = r.param("current_version");
                if (current != null && !isOlder(current, (String) software.get("latest_version"))) {
                    throw new Status(404, "No newer " + kind + " " + r.vars[2]);
                }
                JSONObject reply = copyWithout(software, "kind", "platform", "file");
                reply.put("download_url", getUrl() + "/downloads/" + software.get("file"));
                return reply;
            }
        }
        throw new Status(404, "No " + kind + " " + r.vars[2]);
    }

    /** Whether version a is below b, part by dot-separated part: numbers as numbers, others as text. */
    private static boolean isOlder(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c < 0;
            }
        }
        return false;
    }

    private File download(String name) {
        File file = new File(new File(_folder, "downloads"), name);
        if (name.contains("..") || !file.isFile()) {
            throw new Status(404, "No file " + name);
        }
        return file;
    }

    private Object features(String kitId, String version) {
        JSONObject versions = (JSONObject) kit(kitId).get("versions");
        if (versions == null || !versions.containsKey(version)) {
            throw new Status(404, "No kit " + kitId + " " + version);
        }
        JSONObject reply = new JSONObject();
        reply.put("features", versions.get(version));
        return reply;
    }

    // ---- build events and beta distribution (API key calls)

    /** The organization of the request's API key; a build secret, where sent, must be its own. */
    private JSONObject keyOrg(Request r) {
        JSONObject org = orgByKey(r.header(API_KEY_HEADER));
        String secret = r.header(BUILD_SECRET_HEADER);
        if (secret != null && !secret.equals(org.get("build_secret"))) {
            throw new Status(401, "Wrong build secret");
        }
        return org;
    }

    private JSONObject orgByKey(String apiKey) {
        JSONObject org = apiKey == null ? null : find(list(_data, "organizations"), "api_key", apiKey);
        if (org == null) {
            throw new Status(401, "Unknown API key");
        }
        return org;
    }

    private Object buildEvent(Request r) {
        JSONObject org = keyOrg(r);
        JSONObject event = new JSONObject();
        event.put("organization", org.get("id"));
        event.put("package", r.vars[0]);
        event.put("app_name", r.param("app_name"));
        event.put("tool_detail", r.param("tool_detail"));
        keep("builds", event);
        return new JSONObject();
    }

    /** A deobfuscation (mapping) file, sent as "deobs" with its build id and obfuscator. */
    private Object mapping(Request r) {
        JSONObject org = orgByKey(r.vars[0]);
        if (r.files.get("deobs") == null) {
            throw new Status(422, "No deobs file");
        }
        JSONObject record = copyOf(params(r), "build_id", "obfuscator", "obfuscator_version", "deobs[filename]");
        record.put("organization", org.get("id"));
        record.put("file", r.files.get("deobs"));
        keep("mappings", record);
        return new JSONObject();
    }

    /** The first value of each field sent. */
    private static JSONObject params(Request r) {
        JSONObject params = new JSONObject();
        for (Map.Entry<String, List<String>> param : r.params.entrySet()) {
            params.put(param.getKey(), param.getValue().get(0));
        }
        return params;
    }

    private void keep(String kind, JSONObject record) {
        List<JSONObject> list = _received.get(kind);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            _received.put(kind, list);
        }
        list.add(record);
    }

    /**
     * The release the request names, made on first use: notes and testers come before the build
     * is uploaded.
     */
    private JSONObject release(Request r, JSONObject org, String instanceId) {
        String key = org.get("api_key") + "/" + r.vars[0] + "/" + instanceId;
        JSONObject release = _releases.get(key);
        if (release == null) {
            release = newRelease(r, org, instanceId);
            _releases.put(key, release);
        }
        release.put("last_activity_at", now());
        return release;
    }

    private JSONObject newRelease(Request r, JSONObject org, String instanceId) {
        JSONObject release = new JSONObject();
        release.put("organization", org.get("id"));
        release.put("package", r.vars[0]);
        release.put("external_id", Long.toString(_nextId++));
        release.put("instance_identifier", instanceId);
        release.put("invitation_ids", new JSONArray());
        release.put("disabled_invitation_ids", new JSONArray());
        if (r.param("app[display_version]") != null) {
            release.put("display_version", r.param("app[display_version]"));
            release.put("build_version", r.param("app[build_version]"));
        }
        return release;
    }

    /** A release already sent, for reading back (404 otherwise). */
    private JSONObject existingRelease(Request r, JSONObject org) {
        JSONObject release = _releases.get(org.get("api_key") + "/" + r.vars[0] + "/" + r.vars[1]);
        if (release == null) {
            throw new Status(404, "No release " + r.vars[1]);
        }
        return release;
    }

    private Object distribution(Request r) {
        JSONObject org = keyOrg(r);
        byte[] file = r.files.get("distribution[file]");
        if (file == null || r.param("app[instance_identifier]") == null) {
            throw new Status(422, "No distribution file or instance identifier");
        }
        JSONObject release = release(r, org, r.param("app[instance_identifier]"));
        release.put("received_at", now());
        release.put("distributed_at", now());
        release.put("built_at", Long.valueOf(r.param("distribution[built_at]")));
        release.put("notified", Boolean.valueOf(r.param("send_notifications")));
        JSONObject record = params(r);
        record.put("package", r.vars[0]);
        record.put("file", file);
        keep("distributions", record);
        return reply("id", release.get("external_id"));
    }

    private Object invite(Request r) {
        JSONObject org = keyOrg(r);
        String email = r.param("email");
        if (email == null || email.isEmpty()) {
            throw new Status(422, "No email");
        }
        JSONObject person = find(people(org), "email", email);
        if (person == null) {
            person = new JSONObject();
            person.put("email", email);
            person.put("name", r.param("name"));
            person.put("invitation_id", _nextId++);
            person.put("invitation_status", "invited");
            person.put("invited_at", now());
            people(org).add(person);
        }
        return reply("id", person.get("invitation_id"));
    }

    private Object updateTesters(Request r) {
        JSONObject org = keyOrg(r);
        JSONObject release = release(r, org, r.vars[1]);
        for (String id : r.params("tester_ids[]")) {
            addPerson(release, org, "id", Long.valueOf(id));
        }
        for (String id : r.params("invitation_ids[]")) {
            addPerson(release, org, "invitation_id", Long.valueOf(id));
        }
        if (Boolean.parseBoolean(r.param("send_notifications"))) {
            release.put("notified", true);
        }
        return new JSONObject();
    }

    /** Adds the person of that tester or invitation id to the release, by invitation id. */
    private void addPerson(JSONObject release, JSONObject org, String idName, Long id) {
        JSONObject person = find(people(org), idName, id);
        if (person == null) {
            throw new Status(422, "No tester or invitation " + id);
        }
        JSONArray ids = (JSONArray) release.get("invitation_ids");
        if (!ids.contains(person.get("invitation_id"))) {
            ids.add(person.get("invitation_id"));
        }
    }

    private Object notes(Request r) {
        JSONObject release = existingRelease(r, keyOrg(r));
        if (release.get("release_notes") == null) {
            throw new Status(404, "No release notes");
        }
        return reply("release_notes", release.get("release_notes"));
    }

    private Object setNotes(Request r) {
        JSONObject release = release(r, keyOrg(r), r.vars[1]);
        JSONObject notes = new JSONObject();
        notes.put("format", r.param("release_notes[format]"));
        notes.put("body", r.param("release_notes[body]"));
        release.put("release_notes", notes);
        return new JSONObject();
    }

    private Object summary(Request r) {
        JSONObject org = keyOrg(r);
        JSONObject release = existingRelease(r, org);
        JSONObject summary = copyOf(release, "instance_identifier", "distributed_at", "display_version", "build_version");
        JSONArray entries = entries(release, org);
        long testers = 0;
        long installed = 0;
        long open = 0;
        JSONArray devices = new JSONArray();
        for (Object o : entries) {
            JSONObject person = (JSONObject) o;
            if (person.get("id") == null) {
                open++;
                continue;
            }
            testers++;
            String status = (String) person.get("overall_status");
            if ("installed".equals(status) || "launched".equals(status)) {
                installed++;
            }
            if ("enabled".equals(person.get("access"))) {
                for (Object device : (JSONArray) person.get("devices")) {
                    if (((JSONObject) device).get("identifier") != null) {
                        devices.add(((JSONObject) device).get("identifier"));
                    }
                }
            }
        }
        summary.put("tester_count", testers);
        summary.put("tester_with_install_count", installed);
        summary.put("open_invitation_count", open);
        JSONObject reply = reply("summary", summary);
        reply.put("authorized_devices", devices);
        reply.put("entries", entries);
        reply.put("groups", groups(release, org));
        return reply;
    }

    private Object releasesByDisplayVersion(Request r) {
        JSONObject org = keyOrg(r);
        JSONObject reply = new JSONObject();
        for (JSONObject release : _releases.values()) {
            if (!org.get("id").equals(release.get("organization")) || !r.vars[0].equals(release.get("package"))
                    || release.get("received_at") == null) {
                continue;
            }
            JSONObject item = copyOf(release, "external_id", "instance_identifier", "received_at", "last_activity_at");
            JSONArray entries = entries(release, org);
            long open = 0;
            for (Object person : entries) {
                open += ((JSONObject) person).get("id") == null ? 1 : 0;
            }
            item.put("tester_count", entries.size() - open);
            item.put("open_invitation_count", open);
            item.put("build_version", copyOf(release, "display_version", "build_version"));
            String displayVersion = (String) release.get("display_version");
            if (!reply.containsKey(displayVersion)) {
                reply.put(displayVersion, new JSONArray());
            }
            ((JSONArray) reply.get(displayVersion)).add(item);
        }
        return reply;
    }

    /** Who may install the release; a release not sent yet has nobody on it. */
    private Object access(Request r) {
        JSONObject org = keyOrg(r);
        JSONObject release = _releases.get(org.get("api_key") + "/" + r.vars[0] + "/" + r.vars[1]);
        if (release == null) {
            release = newRelease(r, org, r.vars[1]);
        }
        JSONObject summary = copyOf(release, "instance_identifier", "distributed_at", "display_version", "build_version");
        summary.put("access_enabled_from", release.get("received_at") == null ? "app" : "release");
        JSONObject reply = reply("summary", summary);
        reply.put("entries", entries(release, org));
        reply.put("groups", groups(release, org));
        return reply;
    }

    private Object updateAccess(Request r) {
        JSONObject org = keyOrg(r);
        JSONObject release = existingRelease(r, org);
        String change = r.path.substring(r.path.lastIndexOf('/') + 1);
        if (!change.equals("enable") && !change.equals("disable")) {
            throw new Status(404, "No access change " + change);
        }
        JSONArray disabled = (JSONArray) release.get("disabled_invitation_ids");
        for (String id : r.params("invitation_ids[]")) {
            Long invitationId = Long.valueOf(id);
            disabled.remove(invitationId);
            if (change.equals("disable")) {
                disabled.add(invitationId);
            }
        }
        release.put("last_activity_at", now());
        return new JSONObject();
    }

    /** The distributed versions of the app, newest first. */
    private Object versions(Request r) {
        JSONObject org = keyOrg(r);
        JSONArray reply = new JSONArray();
        for (JSONObject release : _releases.values()) {
            if (org.get("id").equals(release.get("organization")) && r.vars[0].equals(release.get("package"))
                    && release.get("received_at") != null) {
                JSONObject version = copyOf(release, "instance_identifier", "display_version", "build_version");
                long testers = 0;
                long installed = 0;
                for (Object o : entries(release, org)) {
                    JSONObject person = (JSONObject) o;
                    testers += person.get("id") == null ? 0 : 1;
                    installed += "installed".equals(person.get("overall_status")) || "launched".equals(person.get("overall_status")) ? 1 : 0;
                }
                version.put("tester_count", testers);
                version.put("installed_count", installed);
                reply.add(0, version);
            }
        }
        return reply;
    }

    // ---- people: testers of the data file and invitations sent

    /** The organization's testers and invitations; each has an invitation id. */
    @SuppressWarnings("unchecked")
    private JSONArray people(JSONObject org) {
        JSONArray people = (JSONArray) org.get("testers");
        if (people == null) {
            people = new JSONArray();
            org.put("testers", people);
        }
        for (Object o : people) {
            JSONObject person = (JSONObject) o;
            if (person.get("invitation_id") == null) {
                person.put("invitation_id", _nextId++);
                person.put("invitation_status", "accepted");
                person.put("invited_at", now());
            }
        }
        return people;
    }

    /** The organization's testers, each with its groups. */
    private Object orgPeople(JSONObject org) {
        JSONArray entries = new JSONArray();
        for (Object person : people(org)) {
            if (((JSONObject) person).get("id") != null) {
                entries.add(personReply((JSONObject) person, org, null));
            }
        }
        return reply("entries", entries);
    }

    /** The release's people in the shape the client reads. */
    private JSONArray entries(JSONObject release, JSONObject org) {
        JSONArray entries = new JSONArray();
        for (Object id : (JSONArray) release.get("invitation_ids")) {
            entries.add(personReply(find(people(org), "invitation_id", id), org, release));
        }
        return entries;
    }

    /**
     * A person, and on a release (or null) its access and status there: disabled, else the status
     * the data file gives, else invited (no tester yet), notified or new.
     */
    private JSONObject personReply(JSONObject person, JSONObject org, JSONObject release) {
        Object id = person.get("invitation_id");
        boolean enabled = release == null || !((JSONArray) release.get("disabled_invitation_ids")).contains(id);
        JSONObject entry = copyOf(person, "id", "email", "name", "invitation_id");
        JSONObject invitation = reply("id", id);
        invitation.put("status", person.get("invitation_status"));
        invitation.put("modified_at", person.get("invited_at"));
        entry.put("invitation", invitation);
        entry.put("access", enabled ? "enabled" : "disabled");
        entry.put("devices", list(person, "devices"));
        entry.put("events", list(person, "events"));
        JSONArray groups = new JSONArray();
        for (Object groupId : list(person, "groups")) {
            groups.add(copyOf(find(list(org, "groups"), "id", groupId), "id", "name"));
        }
        entry.put("groups", groups);
        String status;
        if (!enabled) {
            status = "disabled";
        } else if (person.get("status") != null) {
            status = (String) person.get("status");
        } else if (person.get("id") == null) {
            status = "invited";
        } else if (release == null) {
            status = "accepted";
        } else {
            status = Boolean.TRUE.equals(release.get("notified")) ? "notified" : "new";
        }
        entry.put("overall_status", status);
        entry.put("overall_status_modified_at", release == null ? person.get("invited_at") : release.get("last_activity_at"));
        return entry;
    }

    /**
     * The organization's groups as seen from the release: enabled when a member has access to it,
     * with the count of members not on it yet.
     */
    private JSONArray groups(JSONObject release, JSONObject org) {
        JSONArray groups = new JSONArray();
        JSONArray onRelease = (JSONArray) release.get("invitation_ids");
        JSONArray disabled = (JSONArray) release.get("disabled_invitation_ids");
        for (Object o : list(org, "groups")) {
            JSONObject group = copyOf((JSONObject) o, "id", "name");
            boolean enabled = false;
            long newTesters = 0;
            for (Object p : people(org)) {
                JSONObject person = (JSONObject) p;
                if (list(person, "groups").contains(group.get("id"))) {
                    Object id = person.get("invitation_id");
                    enabled |= onRelease.contains(id) && !disabled.contains(id);
                    newTesters += onRelease.contains(id) ? 0 : 1;
                }
            }
            group.put("access", enabled ? "enabled" : "disabled");
            group.put("new_tester_count", newTesters);
            groups.add(group);
        }
        return groups;
    }

    // ---- plumbing

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject reply(String name, Object value) {
        JSONObject reply = new JSONObject();
        reply.put(name, value);
        return reply;
    }

    private static JSONArray list(JSONObject object, String name) {
        JSONArray list = object == null ? null : (JSONArray) object.get(name);
        return list == null ? new JSONArray() : list;
    }

    private static JSONObject find(List<?> list, String name, Object value) {
        for (Object o : list) {
            if (value != null && value.equals(((JSONObject) o).get(name))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static JSONObject copyWithout(JSONObject object, String... names) {
        JSONObject copy = new JSONObject();
        copy.putAll(object);
        for (String name : names) {
            copy.remove(name);
        }
        return copy;
    }

    private static JSONObject copyOf(JSONObject object, String... names) {
        JSONObject copy = new JSONObject();
        for (String name : names) {
            if (object.get(name) != null) {
                copy.put(name, object.get(name));
            }
        }
        return copy;
    }

    /** True if the request has that method and its path fits the pattern; '*' parts go to vars. */
    private static boolean match(Request r, String method, String pattern) {
        String[] want = pattern.split("/");
        String[] have = r.path.split("/", -1);
        if (!r.method.equals(method) || want.length != have.length) {
            return false;
        }
        List<String> vars = new ArrayList<String>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) {
                vars.add(decode(have[i]));
            } else if (!want[i].equals(have[i])) {
                return false;
            }
        }
        r.vars = vars.toArray(new String[0]);
        return true;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.exchange = exchange;
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getRawPath();
        addForm(r.params, exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) {
            return r;
        } else if (type.startsWith("application/json")) {
            r.json = JSONValue.parse(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            addForm(r.params, new String(body, StandardCharsets.ISO_8859_1));
        } else if (type.startsWith("multipart/form-data")) {
            addParts(r, body, type.substring(type.indexOf("boundary=") + "boundary=".length()));
        }
        return r;
    }

    private static void addForm(Map<String, List<String>> params, String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            add(params, name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    private static void add(Map<String, List<String>> params, String name, String value) {
        if (!params.containsKey(name)) {
            params.put(name, new ArrayList<String>());
        }
        params.get(name).add(value);
    }

    /** Splits a multipart body: parts with a file name go to files, the others to params. */
    private static void addParts(Request r, byte[] body, String boundary) {
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.replace("\"", "");
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            String headers = text.substring(headersStart, headersEnd);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            if (fileName != null) {
                r.files.put(name, content);
                add(r.params, name + "[filename]", fileName);
            } else {
                add(r.params, name, new String(content, StandardCharsets.UTF_8));
            }
            start = next + 2;
        }
    }

    private static String headerValue(String headers, String attribute) {
        int at = headers.indexOf(" " + attribute + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + attribute.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }
}
