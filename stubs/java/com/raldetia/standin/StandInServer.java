/*
 * Runs an in-memory HTTP server on the JDK's HttpServer. Each request goes through handle, which
 * logs it under the instance lock and then either serves a generated image for a GET under
 * MEDIA_CONTEXT or passes a path under API_CONTEXT to api, whose method-and-route switch picks one
 * handler. An ApiError thrown by a handler becomes the response status and its JSON body, and any
 * other exception becomes a 500 error body. Handlers read and change the same team, user, tool,
 * lot and measurement JSON objects loaded from the seed. Sign-in creates a Session whose access
 * token authenticate later checks against its expiry, while its refresh token stays usable for
 * sign-in until logout. The constructor already starts serving; announce may be called afterwards
 * to advertise the server over mDNS, and stop ends both.
 */
package com.raldetia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Stand-in for the app's own HTTP server (the mCaliper API and its media files), which can't be
 * had here. Serves the endpoints the app's RaldeTiaApiConnectionHelper calls under
 * base + API_CONTEXT, and placeholder images under base + MEDIA_CONTEXT. State lives in memory,
 * seeded from standin-seed.json beside this class; sign-in, tokens, teams, tools, lots and
 * measurements are computed from the requests.
 */
public class StandInServer {
    /** Joined to the base URL the way the app joins config apiVersionContextPath. */
    public static final String API_CONTEXT = "/api/v1/";
    /** Joined to the base URL as in config mediaUrl; image paths follow with no leading slash. */
    public static final String MEDIA_CONTEXT = "/files/";
    /** The mDNS type the app's discovery (LoginPresenterImpl) listens for. */
    public static final String SERVICE_TYPE = "_mcaliper._http._tcp.local.";
    public static final String SERVICE_NAME = "mCaliper stand-in";
    private static final String SEED_NAME = "standin-seed.json";
    private static final String SEED_FILE = "stubs/java/com/raldetia/standin/" + SEED_NAME;
    private static final long TOKEN_LIFETIME_MILLIS = 12 * 3600 * 1000L;
    /** Thumbnail widths the app knows (model.SupportedImageWidth). */
    private static final int[] THUMBNAIL_WIDTHS = {180, 270, 360, 540, 720, 1080, 1440};
    private static final List<String> CONNECTIVITIES = Arrays.asList("manual", "bluetooth", "keyboard", "external", "bluetooth_lanrelin");
    private static final Pattern UPDATE_CONNECTIVITY = Pattern.compile("tools/(\\d+)/update-connectivity");
    private static final Pattern THUMBNAIL = Pattern.compile("previews/(\\d+)/(\\d+)\\.png");

    /** One sign-in: its tokens, its user and when the access token runs out. */
    private static class Session {
        final String accessToken = UUID.randomUUID().toString();
        final String refreshToken = UUID.randomUUID().toString();
        final long userId;
        long expiresAt = System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS;

        Session(long userId) {
            this.userId = userId;
        }
    }

    private final String host;
    private final HttpServer http;
    private final ExecutorService executor;
    private final JSONObject seed;
    private String minMobileAppVersion;
    private final List<JSONObject> teams = new ArrayList<>();
    private final List<JSONObject> users = new ArrayList<>();
    private final List<JSONObject> tools = new ArrayList<>();
    private final List<JSONObject> createdTools = new ArrayList<>();
    private final List<JSONObject> measurements = new ArrayList<>();
    /** Deleted drawings as {drawingId, deletingOperator, deletingOperatorId, teamId, deletedAt}. */
    private final List<JSONObject> deletedDrawings = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Refresh token to user id; outlives expireTokens, dropped at logout. */
    private final Map<String, Long> refreshTokens = new HashMap<>();
    private final List<String> passwordResets = new ArrayList<>();
    private final List<String> requestLog = new ArrayList<>();
    private JmDNS jmdns;

    private StandInServer(String host, int port, JSONObject seed) throws IOException, JSONException {
        this.host = host;
        this.seed = seed;
        this.minMobileAppVersion = seed.optString("minMobileAppVersion", null);
        long now = System.currentTimeMillis();
        for (JSONObject team : list(seed.getJSONArray("teams"))) {
            for (JSONObject drawing : list(team.getJSONArray("drawings"))) {
                drawing.put("updated", now);
            }
            teams.add(team);
        }
        users.addAll(list(seed.getJSONArray("users")));
        tools.addAll(list(seed.getJSONArray("tools")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with a fresh copy of the seed on host and port (0 picks a free port). */
    public static StandInServer start(String host, int port) throws IOException {
        try {
            return new StandInServer(host, port, loadSeed());
        } catch (JSONException e) {
            throw new IOException("Bad seed " + SEED_NAME, e);
        }
    }

    /** Starts on 127.0.0.1 and port args[0] (default 8089), prints the base URL and runs until killed. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(server.getBaseUrl());
        Thread.currentThread().join();
    }

    /** Reads the seed from the class path beside this class, or else from the project's stubs folder. */
    private static JSONObject loadSeed() throws IOException, JSONException {
        InputStream in = StandInServer.class.getResourceAsStream(SEED_NAME);
        if (in == null) {
            in = new FileInputStream(new File(SEED_FILE));
        }
        try (InputStream input = in) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** For example http://127.0.0.1:8089, the form of config baseServerUrl. */
    public String getBaseUrl() {
        return "http://" + host + ":" + getPort();
    }

    /** The media URL the app joins image paths to, e.g. http://127.0.0.1:8089/files/. */
    public String getMediaUrl() {
        return getBaseUrl() + MEDIA_CONTEXT;
    }

    /** Stops the HTTP server and withdraws the mDNS announcement, if any. */
    public void stop() {
        synchronized (this) {
            if (jmdns != null) {
                try {
                    jmdns.unregisterAllServices();
                    jmdns.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                jmdns = null;
            }
        }
        http.stop(0);
        executor.shutdownNow();
    }

    /**
     * Announces the server over mDNS on the server's host, as the app's discovery expects: type
     * SERVICE_TYPE, a name holding "mCaliper", TXT keys context (empty: the API context is the
     * app's own setting), media-context and name.
     */
    public synchronized void announce() throws IOException {
        if (jmdns != null) {
            return;
        }
        jmdns = JmDNS.create(InetAddress.getByName(host), "mcaliper-standin");
        Map<String, String> txt = new HashMap<>();
        txt.put("context", "");
        txt.put("media-context", MEDIA_CONTEXT);
        txt.put("name", SERVICE_NAME);
        jmdns.registerService(ServiceInfo.create(SERVICE_TYPE, SERVICE_NAME, getPort(), 0, 0, txt));
    }

    // region Accessors for tests (live objects; read them while the app is idle)

    /** The bodies of the measurements stored, in order of arrival. */
    public synchronized List<JSONObject> getMeasurements() {
        return new ArrayList<>(measurements);
    }

    /** Every tool (seeded and created) as stored: the app's Tool keys plus teamId and typeId. */
    public synchronized List<JSONObject> getTools() {
        return new ArrayList<>(tools);
    }

    /** The tools created through tools/create-from-manufacturer, with the posted fields. */
    public synchronized List<JSONObject> getCreatedTools() {
        return new ArrayList<>(createdTools);
    }

    /** Teams, each with its customFields, drawings and lots. */
    public synchronized List<JSONObject> getTeams() {
        return new ArrayList<>(teams);
    }

    /** Users with id, teamId, username, email, name, password, blocked and permissions. */
    public synchronized List<JSONObject> getUsers() {
        return new ArrayList<>(users);
    }

    /** The user with this username or email, or null. */
    public synchronized JSONObject getUser(String username) {
        return findUser(username);
    }

    /** The lots of all teams. */
    public synchronized List<JSONObject> getLots() throws JSONException {
        List<JSONObject> lots = new ArrayList<>();
        for (JSONObject team : teams) {
            lots.addAll(list(team.getJSONArray("lots")));
        }
        return lots;
    }

    /** The usernames a password reset was accepted for. */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** "METHOD /path" of every request received, in order. */
    public synchronized List<String> getRequestLog() {
        return new ArrayList<>(requestLog);
    }

    /** Makes every access token issued so far expire; refresh tokens stay valid. */
    public synchronized void expireTokens() {
        for (Session session : sessions.values()) {
            session.expiresAt = 0;
        }
    }

    /** Sign-in and template requests from an app older than this get error 55; null turns the check off. */
    public synchronized void setMinMobileAppVersion(String version) {
        minMobileAppVersion = version;
    }

    /** Makes the server report this version at sign-in, as an older server would. */
    public synchronized void setServerVersion(String version) throws JSONException {
        seed.put("serverVersion", version);
    }

    /** Sets the team's plan: "COMMERCIAL" gives it tools; the seed and registration leave every team "FREE". */
    public synchronized void setBusinessType(long teamId, String businessType) throws JSONException {
        teamById(teamId).put("businessType", businessType);
    }

    /** Adds a drawing (seed shape) to the team, or replaces the one with its id; it counts as changed now. */
    public synchronized void putDrawing(long teamId, JSONObject drawing) throws JSONException {
        JSONArray drawings = teamById(teamId).getJSONArray("drawings");
        for (int i = 0; i < drawings.length(); i++) {
            if (drawings.getJSONObject(i).getLong("id") == drawing.getLong("id")) {
                drawings.remove(i);
                break;
            }
        }
        drawing.put("updated", System.currentTimeMillis());
        drawings.put(drawing);
    }

    /** Deletes a drawing; the next delta templates request lists it as deleted. */
    public synchronized void deleteDrawing(long drawingId) throws JSONException {
        for (JSONObject team : teams) {
            JSONArray drawings = team.getJSONArray("drawings");
            for (int i = 0; i < drawings.length(); i++) {
                if (drawings.getJSONObject(i).getLong("id") == drawingId) {
                    drawings.remove(i);
                    deletedDrawings.add(new JSONObject()
                            .put("drawingId", drawingId)
                            .put("deletingOperator", "Stand-in admin")
                            .put("deletingOperatorId", 0)
                            .put("teamId", team.getLong("id"))
                            .put("deletedAt", System.currentTimeMillis()));
                    return;
                }
            }
        }
    }

    // endregion

    // region HTTP

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String contentType = "application/json; charset=UTF-8";
        byte[] response;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String requestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String requestType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = requestType != null && requestType.startsWith("application/x-www-form-urlencoded")
                    ? parseForm(requestBody) : new HashMap<>();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                requestLog.add(method + " " + path);
                if (path.startsWith(MEDIA_CONTEXT) && method.equals("GET")) {
                    String mediaPath = path.substring(MEDIA_CONTEXT.length());
                    response = media(mediaPath);
                    contentType = mediaPath.endsWith(".svg") ? "image/svg+xml" : "image/png";
                } else if (path.startsWith(API_CONTEXT)) {
                    response = api(method, path.substring(API_CONTEXT.length()), query, form, requestBody, auth)
                            .toString().getBytes(StandardCharsets.UTF_8);
                } else {
                    throw new ApiError(404, ApiError.UNKNOWN, "Not found: " + path);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            response = e.body.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            response = new ApiError(500, ApiError.INTERNAL_SERVER_ERROR, String.valueOf(e))
                    .body.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    /** Routes one API call; route is the path after API_CONTEXT. */
    private Object api(String method, String route, Map<String, String> query, Map<String, String> form,
                       String body, String auth) throws ApiError, JSONException {
        switch (method + " " + route) {
            case "POST public/users/mobile-login":
                return signIn(form);
            case "POST public/users/register/new-team":
                return registerNewTeam(form);
            case "POST public/users/forgot-password":
                return forgotPassword(form);
            case "POST public/logout":
                return logout(auth);
            case "GET public/supported/manufacturers":
                return manufacturers();
            case "PUT user/profile/update":
                return updateProfile(authenticate(auth), form);
            case "GET my-templates/mobile-login-info":
                return templates(authenticate(auth), query);
            case "GET tools":
                return teamTools(userOf(authenticate(auth)));
            case "GET business/settings":
                return businessSettings(userOf(authenticate(auth)));
            case "POST tools/create-from-manufacturer":
                return createTool(userOf(authenticate(auth)), form);
            case "GET templates/lot":
                return lots(userOf(authenticate(auth)), query);
            case "POST templates/measurements/create":
                return createMeasurement(userOf(authenticate(auth)), body);
            default:
                break;
        }
        Matcher matcher = UPDATE_CONNECTIVITY.matcher(route);
        if (method.equals("POST") && matcher.matches()) {
            return updateConnectivity(userOf(authenticate(auth)), Long.parseLong(matcher.group(1)), form);
        }
        throw new ApiError(404, ApiError.UNKNOWN, "Not found: " + method + " " + route);
    }

    /** Decodes "a=1&b=2" (a query or a form body). */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> result = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return result;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    // endregion

    // region Accounts

    private JSONObject signIn(Map<String, String> form) throws ApiError, JSONException {
        checkAppVersion(form.get("mobileAppVersion"));
        JSONObject user = findUser(form.get("username"));
        String refreshToken = form.get("refresh_token");
        boolean passwordOk = user != null && user.getString("password").equals(form.get("password"));
        boolean refreshOk = user != null && refreshToken != null
                && Long.valueOf(user.getLong("id")).equals(refreshTokens.get(refreshToken));
        if (!passwordOk && !refreshOk) {
            throw new ApiError(401, ApiError.NOT_VALID_USERNAME_OR_PASSWORD, "Invalid username or password.");
        }
        if (user.optBoolean("blocked")) {
            throw new ApiError(403, ApiError.USER_IS_BLOCKED, "The user is blocked.");
        }
        if (teamOf(user).optBoolean("blocked")) {
            throw new ApiError(403, ApiError.FORBIDDEN, "The team is blocked.");
        }
        return userWrapper(user, newSession(user), null);
    }

    private JSONObject registerNewTeam(Map<String, String> form) throws ApiError, JSONException {
        String email = form.getOrDefault("email", "").trim();
        String name = form.getOrDefault("name", "").trim();
        String company = form.getOrDefault("company", "").trim();
        ApiError error = new ApiError(400, ApiError.PARAM_EXCEPTION, "Invalid registration.");
        if (email.isEmpty()) {
            error.param("email", ApiError.EMPTY_NOT_ALLOWED, "The email is required.");
        } else if (!isEmail(email)) {
            error.param("email", ApiError.NOT_VALID_EMAIL, "The email is not valid.");
        } else if (findUser(email) != null) {
            error.param("email", ApiError.NOT_UNIQUE_USER_EMAIL, "The email is already registered.");
        }
        if (name.isEmpty()) {
            error.param("name", ApiError.EMPTY_NOT_ALLOWED, "The name is required.");
        }
        if (company.isEmpty()) {
            error.param("company", ApiError.EMPTY_NOT_ALLOWED, "The company is required.");
        }
        if (error.hasParams()) {
            throw error;
        }
        JSONObject defaults = seed.getJSONObject("newTeam");
        JSONObject team = new JSONObject()
                .put("id", nextId(teams))
                .put("name", company)
                .put("businessType", defaults.getString("businessType"))
                .put("blocked", false)
                .put("maxTools", defaults.getInt("maxTools"))
                .put("usesCriticalDimensions", false)
                .put("clearCustomFieldsBeforeMeasure", false)
                .put("additionalInfo", form.getOrDefault("additionalInfo", ""))
                .put("timeZone", form.getOrDefault("timeZone", ""))
                .put("customFields", copy(defaults.getJSONArray("customFields")))
                .put("drawings", new JSONArray())
                .put("lots", new JSONArray());
        teams.add(team);
        JSONObject user = new JSONObject()
                .put("id", nextId(users))
                .put("teamId", team.getLong("id"))
                .put("username", email)
                .put("email", email)
                .put("name", name)
                .put("password", UUID.randomUUID().toString().substring(0, 8))
                .put("blocked", false)
                .put("permissions", copy(defaults.getJSONObject("permissions")));
        users.add(user);
        return userWrapper(user, newSession(user), null);
    }

    private JSONObject forgotPassword(Map<String, String> form) throws ApiError {
        String username = form.getOrDefault("username", "").trim();
        if (username.isEmpty()) {
            throw new ApiError(400, ApiError.PARAM_EXCEPTION, "Invalid username.")
                    .param("username", ApiError.EMPTY_NOT_ALLOWED, "The username is required.");
        }
        if (findUser(username) == null) {
            throw new ApiError(400, ApiError.PARAM_EXCEPTION, "Invalid username.")
                    .param("username", ApiError.NOT_VALID_USERNAME, "No such user.");
        }
        passwordResets.add(username);
        return new JSONObject();
    }

    /** Ends the session of the token sent, if any; always succeeds. */
    private JSONObject logout(String auth) {
        Session session = auth != null && auth.startsWith("Bearer ") ? sessions.remove(auth.substring(7)) : null;
        if (session != null) {
            refreshTokens.remove(session.refreshToken);
        }
        return new JSONObject();
    }

    private JSONObject updateProfile(Session session, Map<String, String> form) throws ApiError, JSONException {
        JSONObject user = userOf(session);
        String username = form.getOrDefault("username", "").trim();
        String email = form.getOrDefault("email", "").trim();
        String name = form.getOrDefault("name", "").trim();
        ApiError error = new ApiError(400, ApiError.PARAM_EXCEPTION, "Invalid profile.");
        JSONObject other = findUser(username);
        if (username.isEmpty()) {
            error.param("username", ApiError.EMPTY_NOT_ALLOWED, "The username is required.");
        } else if (other != null && other != user) {
            error.param("username", ApiError.NOT_UNIQUE_USER_USERNAME, "The username is taken.");
        }
        other = findUser(email);
        if (email.isEmpty()) {
            error.param("email", ApiError.EMPTY_NOT_ALLOWED, "The email is required.");
        } else if (!isEmail(email)) {
            error.param("email", ApiError.NOT_VALID_EMAIL, "The email is not valid.");
        } else if (other != null && other != user) {
            error.param("email", ApiError.NOT_UNIQUE_USER_EMAIL, "The email is taken.");
        }
        if (name.isEmpty()) {
            error.param("name", ApiError.EMPTY_NOT_ALLOWED, "The name is required.");
        }
        if (error.hasParams()) {
            throw error;
        }
        user.put("username", username).put("email", email).put("name", name);
        return new JSONObject();
    }

    private Session newSession(JSONObject user) throws JSONException {
        Session session = new Session(user.getLong("id"));
        sessions.put(session.accessToken, session);
        refreshTokens.put(session.refreshToken, session.userId);
        return session;
    }

    /** The live session of an "Authorization: Bearer <token>" header, else 401. */
    private Session authenticate(String auth) throws ApiError {
        Session session = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
        if (session == null || session.expiresAt <= System.currentTimeMillis()) {
            throw new ApiError(401, ApiError.UNAUTHORIZED, "Unauthorized.");
        }
        return session;
    }

    private void checkAppVersion(String version) throws ApiError {
        if (minMobileAppVersion != null && compareVersions(version, minMobileAppVersion) < 0) {
            throw new ApiError(400, ApiError.MOBILE_VERSION_NEEDS_UPGRADE, "The app needs an upgrade.");
        }
    }

    /** Compares dotted numeric versions; a missing or non-numeric part counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] pa = a == null ? new String[0] : a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(versionPart(pa, i), versionPart(pb, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmail(String text) {
        return text.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // endregion

    // region Templates

    /** The full user wrapper, or with updatedAfter the delta of new/changed and deleted drawings. */
    private JSONObject templates(Session session, Map<String, String> query) throws ApiError, JSONException {
        checkAppVersion(query.get("mobileAppVersion"));
        Long updatedAfter = null;
        String text = query.get("updatedAfter");
        if (text != null && !text.isEmpty()) {
            try {
                updatedAfter = OffsetDateTime.parse(text).toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                throw new ApiError(400, ApiError.PARAM_EXCEPTION, "Invalid date.")
                        .param("updatedAfter", ApiError.NOT_VALID_VALUE, "Not a W3C date: " + text);
            }
        }
        return userWrapper(userOf(session), session, updatedAfter);
    }

    /** The UserWrapper JSON the app's resolveUserWrapper reads. */
    private JSONObject userWrapper(JSONObject user, Session session, Long updatedAfter) throws JSONException {
        JSONObject team = teamOf(user);
        JSONObject wrapper = new JSONObject()
                .put("accessToken", session.accessToken)
                .put("refreshToken", session.refreshToken)
                .put("ownerId", team.getLong("id"))
                .put("serverVersion", seed.getString("serverVersion"))
                .put("profile", new JSONObject()
                        .put("id", user.getLong("id"))
                        .put("name", user.getString("name"))
                        .put("email", user.getString("email"))
                        .put("username", user.getString("username")))
                .put("permissions", copy(user.getJSONObject("permissions")))
                .put("customFields", copy(team.getJSONArray("customFields")));
        if ("FREE".equals(team.getString("businessType")) && user.getJSONObject("permissions").has("TOOL")) {
            // a free team cannot have tools, so its users may only view them
            wrapper.getJSONObject("permissions").put("TOOL", new JSONObject().put("actions", new JSONArray().put("VIEW")));
        }
        JSONArray drawings = new JSONArray();
        for (JSONObject drawing : list(team.getJSONArray("drawings"))) {
            if (updatedAfter == null || drawing.getLong("updated") > updatedAfter) {
                drawings.put(drawingJson(team, drawing));
            }
        }
        if (updatedAfter == null) {
            wrapper.put("drawings", drawings);
        } else {
            JSONArray deleted = new JSONArray();
            for (JSONObject d : deletedDrawings) {
                if (d.getLong("teamId") == team.getLong("id") && d.getLong("deletedAt") > updatedAfter) {
                    deleted.put(new JSONObject()
                            .put("drawingId", d.getLong("drawingId"))
                            .put("deletingOperator", d.getString("deletingOperator"))
                            .put("deletingOperatorId", d.getLong("deletingOperatorId")));
                }
            }
            wrapper.put("newDrawings", drawings).put("deletedDrawings", deleted);
        }
        return wrapper;
    }

    /** A seeded drawing in the app's shape: tool type ids expanded, preview and part-number field added. */
    private JSONObject drawingJson(JSONObject team, JSONObject drawing) throws JSONException {
        JSONObject result = copy(drawing);
        long id = result.getLong("id");
        long updated = result.getLong("updated");
        result.remove("updated");
        result.put("measurementDeviceType", toolType(result.getLong("toolTypeId")));
        result.remove("toolTypeId");
        if (result.has("partNumberFieldId")) {
            result.put("partNumberFld", customField(team, result.getInt("partNumberFieldId")));
            result.remove("partNumberFieldId");
        }
        JSONArray thumbnails = new JSONArray();
        for (int width : THUMBNAIL_WIDTHS) {
            thumbnails.put(new JSONObject().put("path", "previews/" + id + "/" + width + ".png").put("width", width));
        }
        result.put("preview", new JSONObject()
                .put("id", id)
                .put("lastUpdated", Instant.ofEpochMilli(updated).toString())
                .put("thumbnails", thumbnails));
        for (JSONObject step : list(result.getJSONObject("jsonData").getJSONArray("steps"))) {
            step.put("measurementDeviceType", toolType(step.getLong("toolTypeId")));
            step.remove("toolTypeId");
        }
        return result;
    }

    /** A thumbnail PNG or a drawing's background (PNG or SVG, by its fileType). */
    private byte[] media(String path) throws ApiError, JSONException, IOException {
        Matcher matcher = THUMBNAIL.matcher(path);
        if (matcher.matches() && findDrawing(Long.parseLong(matcher.group(1))) != null) {
            int width = Integer.parseInt(matcher.group(2));
            return MediaFiles.png(width, width * 3 / 4, Long.parseLong(matcher.group(1)));
        }
        for (JSONObject team : teams) {
            for (JSONObject drawing : list(team.getJSONArray("drawings"))) {
                if (path.equals(drawing.optString("photo"))) {
                    if ("SVG_FILE".equals(drawing.optString("fileType"))) {
                        return MediaFiles.svg(drawing.optDouble("svgBackgroundWidth", 400), drawing.optDouble("svgBackgroundHeight", 300));
                    }
                    return MediaFiles.png(400, 300, drawing.getLong("id"));
                }
            }
        }
        throw new ApiError(404, ApiError.UNKNOWN, "No such file: " + path);
    }

    // endregion

    // region Tools

    private JSONArray teamTools(JSONObject user) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject tool : tools) {
            if (tool.getLong("teamId") == user.getLong("teamId")) {
                result.put(toolJson(tool));
            }
        }
        return result;
    }

    /** A stored tool with its "type" expanded from typeId. */
    private JSONObject toolJson(JSONObject tool) throws JSONException {
        return copy(tool).put("type", toolType(tool.getLong("typeId")));
    }

    private JSONObject businessSettings(JSONObject user) throws JSONException {
        JSONObject team = teamOf(user);
        return new JSONObject()
                .put("measurementDevices", copy(seed.getJSONArray("toolTypes")))
                .put("businessType", team.getString("businessType"))
                .put("usesCriticalDimensions", team.optBoolean("usesCriticalDimensions"))
                .put("clearCustomFieldsBeforeMeasure", team.optBoolean("clearCustomFieldsBeforeMeasure"));
    }

    private JSONArray manufacturers() throws JSONException {
        JSONArray result = copy(seed.getJSONArray("manufacturers"));
        for (JSONObject manufacturer : list(result)) {
            for (JSONObject product : list(manufacturer.getJSONArray("products"))) {
                product.put("toolType", toolType(product.getLong("toolTypeId")));
                product.remove("toolTypeId");
            }
        }
        return result;
    }

    private JSONObject createTool(JSONObject user, Map<String, String> form) throws ApiError, JSONException {
        if (!mayWrite(user, "TOOL")) {
            throw new ApiError(403, ApiError.NO_USER_PERMISSIONS, "The user may not create tools.");
        }
        JSONObject team = teamOf(user);
        if ("FREE".equals(team.getString("businessType"))) {
            throw new ApiError(400, ApiError.FREE_BUSINESS_CANNOT_HAVE_TOOLS, "A free team cannot have tools.");
        }
        int count = 0;
        for (JSONObject tool : tools) {
            if (tool.getLong("teamId") == team.getLong("id") && tool.optBoolean("enabled", true)) {
                count++;
            }
        }
        if (count >= team.getInt("maxTools")) {
            throw new ApiError(400, ApiError.MAXIMUM_NUMBER_OF_TOOLS_REACHED, "The maximum number of tools is reached.");
        }
        ApiError error = new ApiError(400, ApiError.PARAM_EXCEPTION, "Invalid tool.");
        long typeId = parseLong(form.get("typeId"));
        if (findToolType(typeId) == null) {
            error.param("typeId", ApiError.NO_RESULT_FOUND, "No such tool type.");
        }
        String name = form.getOrDefault("name", "").trim();
        if (name.isEmpty()) {
            error.param("name", ApiError.EMPTY_NOT_ALLOWED, "The name is required.");
        }
        String connectivity = form.getOrDefault("connectivity", "");
        if (!CONNECTIVITIES.contains(connectivity)) {
            error.param("connectivity", ApiError.NOT_VALID_VALUE, "Unknown connectivity.");
        }
        String unit = form.getOrDefault("measurementUnit", "");
        if (unit.isEmpty()) {
            error.param("measurementUnit", ApiError.EMPTY_NOT_ALLOWED, "The unit is required.");
        }
        String manufacturerName = form.getOrDefault("otherManufacturerName", "");
        JSONObject manufacturer = null;
        if (form.containsKey("manufacturerId")) {
            for (JSONObject m : list(seed.getJSONArray("manufacturers"))) {
                if (m.getLong("id") == parseLong(form.get("manufacturerId"))) {
                    manufacturer = m;
                    manufacturerName = m.getString("name");
                }
            }
            if (manufacturer == null) {
                error.param("manufacturerId", ApiError.NO_RESULT_FOUND, "No such manufacturer.");
            }
        }
        if (form.containsKey("accessoryId")) {
            boolean found = false;
            if (manufacturer != null) {
                for (JSONObject accessory : list(manufacturer.optJSONArray("accessories"))) {
                    found |= accessory.getLong("id") == parseLong(form.get("accessoryId"));
                }
            }
            if (!found) {
                error.param("accessoryId", ApiError.NO_RESULT_FOUND, "No such accessory.");
            }
        }
        if (error.hasParams()) {
            throw error;
        }
        JSONObject tool = new JSONObject()
                .put("id", nextId(tools))
                .put("teamId", team.getLong("id"))
                .put("name", name)
                .put("typeId", typeId)
                .put("manufacturer", manufacturerName)
                .put("model", form.getOrDefault("productModel", ""))
                .put("serialNumber", form.getOrDefault("serialNumber", ""))
                .put("inventoryNumber", "")
                .put("unit", unit)
                .put("selectedUnit", unit.contains("_") ? "" : unit)
                .put("connectivity", connectivity)
                .put("enabled", true)
                .put("showSoftwareKeyboard", false)
                .put("bluetoothDeviceAddress", "")
                .put("bluetoothDeviceName", "");
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!tool.has(field.getKey()) && !field.getKey().equals("productModel") && !field.getKey().equals("measurementUnit")) {
                tool.put(field.getKey(), field.getValue());
            }
        }
        tools.add(tool);
        createdTools.add(tool);
        return toolJson(tool);
    }

    private JSONObject updateConnectivity(JSONObject user, long toolId, Map<String, String> form) throws ApiError, JSONException {
        JSONObject tool = null;
        for (JSONObject t : tools) {
            if (t.getLong("id") == toolId && t.getLong("teamId") == user.getLong("teamId")) {
                tool = t;
            }
        }
        if (tool == null) {
            throw new ApiError(400, ApiError.PARAM_EXCEPTION, "No such tool.")
                    .param("toolId", ApiError.NO_RESULT_FOUND, "No such tool: " + toolId);
        }
        String connectivity = form.getOrDefault("connectivity", "");
        if (!CONNECTIVITIES.contains(connectivity)) {
            throw new ApiError(400, ApiError.PARAM_EXCEPTION, "Invalid connectivity.")
                    .param("connectivity", ApiError.NOT_VALID_VALUE, "Unknown connectivity: " + connectivity);
        }
        tool.put("connectivity", connectivity);
        return new JSONObject();
    }

    // endregion

    // region Lots and measurements

    private JSONArray lots(JSONObject user, Map<String, String> query) throws ApiError, JSONException {
        JSONObject team = teamOf(user);
        long templateId = parseLong(query.get("templateId"));
        if (findTeamDrawing(team, templateId) == null) {
            throw new ApiError(400, ApiError.PARAM_EXCEPTION, "No such template.")
                    .param("templateId", ApiError.NO_RESULT_FOUND, "No such template: " + templateId);
        }
        boolean includeFinished = "true".equals(query.get("includeFinished"));
        JSONArray result = new JSONArray();
        for (JSONObject lot : list(team.getJSONArray("lots"))) {
            if (lot.getLong("templateId") == templateId
                    && (includeFinished || lot.getInt("numMeasured") < lot.getInt("sampleSize"))) {
                result.put(copy(lot));
            }
        }
        return result;
    }

    /**
     * Checks and stores one part's measurements. A value of the team's "LotNumber" field names the
     * lot whose measured count goes up; "SerialNumber" and "BaseSerialNumber" become its last ones.
     */
    private JSONObject createMeasurement(JSONObject user, String body) throws ApiError, JSONException {
        if (!mayWrite(user, "MEASUREMENT") && !mayWrite(user, "MY_MEASUREMENT")) {
            throw new ApiError(403, ApiError.NO_USER_PERMISSIONS, "The user may not measure.");
        }
        JSONObject measurement;
        try {
            measurement = new JSONObject(body);
        } catch (JSONException e) {
            throw new ApiError(400, ApiError.NOT_VALID_VALUE, "The body is not a JSON object.");
        }
        JSONObject team = teamOf(user);
        JSONObject drawing = findTeamDrawing(team, measurement.optLong("drawingId", -1));
        if (drawing == null) {
            throw new ApiError(400, ApiError.PARAM_EXCEPTION, "No such drawing.")
                    .param("drawingId", ApiError.NO_RESULT_FOUND, "No such drawing: " + measurement.opt("drawingId"));
        }
        JSONArray values = measurement.optJSONArray("measurements");
        if (values == null || values.length() == 0) {
            throw new ApiError(400, ApiError.EMPTY_MEASUREMENT, "No measurements.");
        }
        ApiError error = new ApiError(400, ApiError.PARAM_EXCEPTION, "Invalid measurement.");
        List<String> stepIds = new ArrayList<>();
        for (JSONObject step : list(drawing.getJSONObject("jsonData").getJSONArray("steps"))) {
            stepIds.add(step.getString("id"));
        }
        for (JSONObject value : list(values)) {
            String stepId = value.optString("stepId");
            if (!stepIds.contains(stepId)) {
                error.param(stepId, ApiError.STEP_ID_NOT_FOUND, "No such step: " + stepId);
            }
            if (value.has("toolId") && findTeamTool(team, value.getLong("toolId")) == null) {
                error.param("toolId", ApiError.NO_RESULT_FOUND, "No such tool: " + value.get("toolId"));
            }
        }
        if (measurement.has("created")) {
            try {
                OffsetDateTime.parse(measurement.getString("created"));
            } catch (RuntimeException e) {
                error.param("created", ApiError.NOT_VALID_VALUE, "Not a W3C date.");
            }
        }
        JSONObject lot = null;
        String serialNumber = null;
        String baseSerialNumber = null;
        for (JSONObject customValue : list(measurement.optJSONArray("customValues"))) {
            int fieldId = customValue.getJSONObject("field").optInt("id", -1);
            JSONObject field = customField(team, fieldId);
            String value = customValue.optString("value", "");
            if (field == null) {
                error.param(String.valueOf(fieldId), ApiError.NO_SUCH_CUSTOM_FIELD, "No such custom field: " + fieldId);
            } else if (field.getString("name").equals("LotNumber") && !value.isEmpty()) {
                for (JSONObject l : list(team.getJSONArray("lots"))) {
                    if (String.valueOf(l.getLong("id")).equals(value) && l.getLong("templateId") == drawing.getLong("id")) {
                        lot = l;
                    }
                }
                if (lot == null) {
                    error.param("LotNumber", ApiError.NO_RESULT_FOUND, "No such lot: " + value);
                }
            } else if (field.getString("name").equals("SerialNumber")) {
                serialNumber = value;
            } else if (field.getString("name").equals("BaseSerialNumber")) {
                baseSerialNumber = value;
            }
        }
        if (error.hasParams()) {
            throw error;
        }
        if (lot != null) {
            lot.put("numMeasured", lot.getInt("numMeasured") + 1)
                    .put("userId", user.getLong("id"))
                    .put("operatorName", user.getString("name"));
            if (serialNumber != null) {
                lot.put("lastSerialNumber", serialNumber);
            }
            if (baseSerialNumber != null) {
                lot.put("lastBaseSerialNumber", baseSerialNumber);
            }
        }
        measurements.add(measurement);
        return new JSONObject();
    }

    // endregion

    // region Look-ups

    private JSONObject userOf(Session session) {
        for (JSONObject user : users) {
            if (user.optLong("id") == session.userId) {
                return user;
            }
        }
        throw new IllegalStateException("No user " + session.userId);
    }

    private JSONObject findUser(String username) {
        if (username == null) {
            return null;
        }
        for (JSONObject user : users) {
            if (username.trim().equalsIgnoreCase(user.optString("username")) || username.trim().equalsIgnoreCase(user.optString("email"))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject teamOf(JSONObject user) throws JSONException {
        return teamById(user.getLong("teamId"));
    }

    private JSONObject teamById(long teamId) throws JSONException {
        for (JSONObject team : teams) {
            if (team.getLong("id") == teamId) {
                return team;
            }
        }
        throw new IllegalArgumentException("No team " + teamId);
    }

    private JSONObject findDrawing(long drawingId) throws JSONException {
        for (JSONObject team : teams) {
            JSONObject drawing = findTeamDrawing(team, drawingId);
            if (drawing != null) {
                return drawing;
            }
        }
        return null;
    }

    private static JSONObject findTeamDrawing(JSONObject team, long drawingId) throws JSONException {
        for (JSONObject drawing : list(team.getJSONArray("drawings"))) {
            if (drawing.getLong("id") == drawingId) {
                return drawing;
            }
        }
        return null;
    }

    private JSONObject findTeamTool(JSONObject team, long toolId) throws JSONException {
        for (JSONObject tool : tools) {
            if (tool.getLong("id") == toolId && tool.getLong("teamId") == team.getLong("id")) {
                return tool;
            }
        }
        return null;
    }

    private static JSONObject customField(JSONObject team, int fieldId) throws JSONException {
        for (JSONObject field : list(team.getJSONArray("customFields"))) {
            if (field.getInt("id") == fieldId) {
                return field;
            }
        }
        return null;
    }

    private JSONObject findToolType(long typeId) throws JSONException {
        for (JSONObject type : list(seed.getJSONArray("toolTypes"))) {
            if (type.getLong("id") == typeId) {
                return type;
            }
        }
        return null;
    }

    /** A copy of a seeded tool type; a missing one is a seed error. */
    private JSONObject toolType(long typeId) throws JSONException {
        JSONObject type = findToolType(typeId);
        if (type == null) {
            throw new IllegalStateException("No tool type " + typeId + " in " + SEED_NAME);
        }
        return copy(type);
    }

    private static boolean mayWrite(JSONObject user, String permissionType) throws JSONException {
        JSONObject permission = user.getJSONObject("permissions").optJSONObject(permissionType);
        JSONArray actions = permission == null ? null : permission.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            if ("WRITE".equals(actions.getString(i))) {
                return true;
            }
        }
        return false;
    }

    private static long nextId(List<JSONObject> items) {
        long max = 0;
        for (JSONObject item : items) {
            max = Math.max(max, item.optLong("id"));
        }
        return max + 1;
    }

    private static long parseLong(String text) {
        try {
            return Long.parseLong(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The objects of a JSON array (live, not copies); null gives an empty list. */
    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.getJSONObject(i));
        }
        return result;
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static JSONArray copy(JSONArray array) throws JSONException {
        return new JSONArray(array.toString());
    }

    // endregion
}
