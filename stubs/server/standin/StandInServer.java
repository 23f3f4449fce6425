/*
 * Stand-in for the reporting server the app talks to (it can't be had here). It listens on a
 * loopback port, seeds its state from stubs/server/data.json, keeps that state in memory, checks
 * credentials and tokens, and computes every reply from its data and the request.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer extends NanoHTTPD {

    public static final String SEED = "stubs/server/data.json";
    private static final String JSON = "application/json; charset=utf-8";
    private static final long DAY = 86400L;

    /** A signed-in token: whose it is and, while impersonating, whose data it sees. */
    static class Session {
        final JsonObject account;
        JsonObject viewedAs;
        String filterClient = "";

        Session(JsonObject account) {
            this.account = account;
        }

        JsonObject user() {
            return viewedAs != null ? viewedAs : account;
        }
    }

    private final JsonObject data;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private int nextId = 1000;

    public StandInServer() throws IOException {
        super("127.0.0.1", 0);
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement source : data.getAsJsonObject("sources").entrySet().stream().map(Map.Entry::getValue).toArray(JsonElement[]::new)) {
            for (JsonElement row : source.getAsJsonArray()) {
                JsonObject r = row.getAsJsonObject();
                r.addProperty("log_date", dayStart(now - r.get("days_ago").getAsLong() * DAY));
            }
        }
        for (JsonElement lead : data.getAsJsonArray("leads")) {
            JsonObject l = lead.getAsJsonObject();
            long timestamp = now - (long) (l.get("days_ago").getAsDouble() * DAY);
            l.addProperty("timestamp", timestamp);
            l.addProperty("formatted_timestamp", format("MMM dd, yyyy HH:mm", timestamp));
        }
    }

    /** Starts on a free loopback port; url() tells where. */
    public StandInServer begin() throws IOException {
        start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** The seeded state, for a test that changes what the server holds. */
    public JsonObject data() {
        return data;
    }

    /** "METHOD path?query" of every request so far. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public Response serve(IHTTPSession http) {
        String path = http.getUri();
        String query = http.getQueryParameterString();
        synchronized (this) {
            requests.add(http.getMethod() + " " + path + (query == null ? "" : "?" + query));
        }
        try {
            Map<String, String> form = new HashMap<>();
            Map<String, String> files = new HashMap<>();
            if (http.getMethod() == Method.POST || http.getMethod() == Method.PUT) {
                http.parseBody(files);
                for (Map.Entry<String, List<String>> e : http.getParameters().entrySet()) {
                    form.put(e.getKey(), e.getValue().get(0));
                }
                if (files.containsKey("postData")) {
                    JsonObject body = JsonParser.parseString(files.get("postData")).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                        form.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
                    }
                }
            }
            Map<String, String> params = new HashMap<>();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && !params.containsKey(pair.substring(0, eq))) {
                        params.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
                    }
                }
            }
            Response response = route(http, path, params, form);
            // One request a connection: NanoHTTPD keeps the last query of a reused connection.
            response.closeConnection(true);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return json(Response.Status.INTERNAL_ERROR, error(e.toString()));
        }
    }

    private Response route(IHTTPSession http, String path, Map<String, String> params, Map<String, String> form) {
        Method method = http.getMethod();
        if (method == Method.POST && path.equals("/server/api/oauth/access_token")) {
            return accessToken(form);
        }
        if (method == Method.POST && path.equals("/server/api/session/login")) {
            return sessionLogin(form);
        }
        if (method == Method.GET && path.startsWith("/recordings/")) {
            return recording(path);
        }
        Session session = session(http);
        if (session == null) {
            return json(Response.Status.UNAUTHORIZED, error("Unauthorized"));
        }
        Matcher m;
        if (method == Method.GET && path.equals("/server/api/session/login")) {
            return ok(settings(session.account));
        }
        if (method == Method.GET && path.equals("/server/api/mobileversions")) {
            return ok(data.get("mobileversions"));
        }
        if (method == Method.GET && path.equals("/server/api/dash/leads")) {
            return ok(data.get("leads_page"));
        }
        if (method == Method.GET && path.equals("/server/api/leads")) {
            return leads(session, params);
        }
        if ((m = match("/server/api/leads/([^/]+)", path)) != null && method == Method.POST) {
            return editLead(session, m.group(1), form);
        }
        if ((m = match("/server/api/leads/([^/]+)/notes", path)) != null) {
            return method == Method.GET ? notes(m.group(1)) : saveNote(session, m.group(1), null, form);
        }
        if ((m = match("/server/api/leads/([^/]+)/notes/([^/]+)", path)) != null) {
            return method == Method.DELETE ? deleteNote(m.group(1), m.group(2)) : saveNote(session, m.group(1), m.group(2), form);
        }
        if ((m = match("/server/api/(clients|clientgroups|clusters)/values/distinct", path)) != null) {
            JsonObject values = new JsonObject();
            values.add("values", data.get(m.group(1)));
            return ok(values);
        }
        if (path.equals("/server/api/dash/dashboardfilters/savefilters")) {
            return saveFilters(session, form);
        }
        if (path.equals("/server/api/users")) {
            return ok(users(session));
        }
        if ((m = match("/server/api/session/impersonate/([^/]+)", path)) != null) {
            return impersonate(session, m.group(1));
        }
        if (path.equals("/server/api/session/unimpersonate")) {
            session.viewedAs = null;
            JsonObject reply = new JsonObject();
            reply.addProperty("error", false);
            return json(Response.Status.OK, reply);
        }
        if (path.equals("/app/dash/session/logout")) {
            JsonObject reply = new JsonObject();
            reply.addProperty("status", "success");
            return json(Response.Status.OK, reply);
        }
        if (path.equals("/server/api/dash/pages")) {
            return ok(data.get("pages"));
        }
        if (path.equals("/server/api/dash/overview")) {
            return overview(session);
        }
        if ((m = match("/server/api/dash/widgets/([^/]+)/data", path)) != null && data.getAsJsonObject("widget_data").has(m.group(1))) {
            return ok(data.getAsJsonObject("widget_data").get(m.group(1)));
        }
        if ((m = match("/server/api/dash/([^/]+)", path)) != null && data.getAsJsonObject("dashboards").has(m.group(1))) {
            return ok(data.getAsJsonObject("dashboards").get(m.group(1)));
        }
        if ((m = match("/server/api/(services|categories)/([^/]+)/data/([^/]+)", path)) != null
                && data.getAsJsonObject("sources").has(m.group(2))) {
            return sourceData(session, data.getAsJsonObject("sources").getAsJsonArray(m.group(2)), params);
        }
        return json(Response.Status.NOT_FOUND, error("No such call: " + path));
    }

    // ----- session -----

    private Response accessToken(Map<String, String> form) {
        JsonObject account = account(form.get("username"), form.get("password"));
        if (account == null || !"password".equals(form.get("grant_type"))) {
            return json(Response.Status.UNAUTHORIZED, error("Invalid credentials"));
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(account));
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        // Tokens stay in sessions until the server stops, so a token keeps working after the 3600
        // seconds that expires_in gives, though under OAuth 2.0 that figure is the token's
        // lifetime.
        reply.addProperty("expires_in", "3600");
        return ok(reply);
    }

    private Response sessionLogin(Map<String, String> form) {
        JsonObject account = account(form.get("email"), form.get("password"));
        if (account == null) {
            return json(Response.Status.UNAUTHORIZED, error("Invalid credentials"));
        }
        Response response = ok(settings(account));
        response.addHeader("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
        return response;
    }

    private JsonObject account(String email, String password) {
        for (JsonElement a : data.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            if (account.get("email").getAsString().equals(email) && account.get("password").getAsString().equals(password)) {
                return account;
            }
        }
        return null;
    }

    private JsonObject settings(JsonObject account) {
        JsonObject settings = new JsonObject();
        for (String key : new String[]{"firstName", "lastName", "userId", "userEmail", "availableModules", "type", "reportingProfileId", "homePage"}) {
            if (account.has(key)) {
                settings.add(key, account.get(key));
            }
        }
        settings.add("userEmail", account.get("email"));
        JsonObject reply = new JsonObject();
        reply.add("settings", settings);
        return reply;
    }

    private Session session(IHTTPSession http) {
        String header = http.getHeaders().get("authorization");
        if (header == null) {
            return null;
        }
        return sessions.get(header.startsWith("Bearer ") ? header.substring(7) : header);
    }

    // ----- leads and notes -----

    private Response leads(Session session, Map<String, String> params) {
        long[] range = range(params);
        long from = range[0];
        long to = range[1];
        String q = params.getOrDefault("q", "").toLowerCase(Locale.US);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("leads")) {
            JsonObject lead = e.getAsJsonObject();
            long time = lead.get("timestamp").getAsLong();
            if (!lead.get("user_id").getAsString().equals(session.user().get("userId").getAsString())
                    || time < from || time >= to || !ofClient(session, lead)
                    || !matches(lead, "quality", params) || !matches(lead, "status", params) || !matches(lead, "type", params)) {
                continue;
            }
            if (!q.isEmpty() && !(text(lead, "first_name") + " " + text(lead, "last_name") + " " + text(lead, "customer_email")
                    + " " + text(lead, "customer_number")).toLowerCase(Locale.US).contains(q)) {
                continue;
            }
            rows.add(lead);
        }
        final boolean descending = params.getOrDefault("sort", "").startsWith("-");
        rows.sort((a, b) -> descending ? Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong())
                : Long.compare(a.get("timestamp").getAsLong(), b.get("timestamp").getAsLong()));
        // page=N,M is page N (counted from 0) of M rows.
        String[] page = params.getOrDefault("page", "0," + rows.size()).split(",");
        int count = Integer.parseInt(page[1]);
        int offset = Integer.parseInt(page[0]) * count;
        JsonArray result = new JsonArray();
        for (int i = offset; i < Math.min(rows.size(), offset + count); i++) {
            result.add(withServer(rows.get(i)));
        }
        if ("true".equals(params.get("datatable"))) {
            JsonObject table = new JsonObject();
            table.add("aaData", result);
            return ok(table);
        }
        return ok(result);
    }

    private Response editLead(Session session, String id, Map<String, String> form) {
        JsonObject model = JsonParser.parseString(form.get("model")).getAsJsonObject();
        JsonObject lead = find("leads", "id", id);
        if (lead == null) {
            if (!id.equals("null")) {
                return json(Response.Status.NOT_FOUND, error("No lead " + id));
            }
            lead = new JsonObject();
            lead.addProperty("id", String.valueOf(nextId++));
            lead.addProperty("user_id", session.user().get("userId").getAsString());
            lead.addProperty("timestamp", System.currentTimeMillis() / 1000);
            data.getAsJsonArray("leads").add(lead);
        }
        for (Map.Entry<String, JsonElement> field : model.entrySet()) {
            if (!field.getKey().equals("id")) {
                lead.add(field.getKey(), field.getValue());
            }
        }
        return okResult(lead);
    }

    private Response notes(String leadId) {
        JsonArray notes = new JsonArray();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("notes")) {
            JsonObject note = e.getAsJsonObject();
            if (note.get("lead_id").getAsString().equals(leadId) && note.get("is_active").getAsBoolean()) {
                found.add(note);
            }
        }
        found.sort((a, b) -> Long.compare(a.get("created_at").getAsLong(), b.get("created_at").getAsLong()));
        for (JsonObject note : found) {
            notes.add(note);
        }
        return ok(notes);
    }

    private Response saveNote(Session session, String leadId, String noteId, Map<String, String> form) {
        JsonObject model = JsonParser.parseString(form.get("model")).getAsJsonObject();
        long now = System.currentTimeMillis() / 1000;
        JsonObject note;
        if (noteId == null) {
            note = new JsonObject();
            note.addProperty("id", String.valueOf(nextId++));
            note.addProperty("lead_id", leadId);
            note.addProperty("user_id", session.account.get("userId").getAsString());
            JsonObject user = new JsonObject();
            user.add("first_name", session.account.get("firstName"));
            note.add("user", user);
            note.addProperty("created_at", now);
            note.addProperty("is_active", true);
            note.addProperty("can_be_edited", true);
            data.getAsJsonArray("notes").add(note);
        } else {
            note = find("notes", "id", noteId);
            if (note == null || !note.get("lead_id").getAsString().equals(leadId)) {
                return json(Response.Status.NOT_FOUND, error("No note " + noteId));
            }
        }
        note.add("content", model.get("content"));
        note.addProperty("updated_at", now);
        return okResult(note);
    }

    private Response deleteNote(String leadId, String noteId) {
        JsonObject note = find("notes", "id", noteId);
        if (note == null || !note.get("lead_id").getAsString().equals(leadId)) {
            return json(Response.Status.NOT_FOUND, error("No note " + noteId));
        }
        note.addProperty("is_active", false);
        return ok(note);
    }

    private Response saveFilters(Session session, Map<String, String> form) {
        JsonObject model = JsonParser.parseString(form.get("model")).getAsJsonObject();
        JsonArray clients = model.getAsJsonObject("client").getAsJsonArray("values");
        session.filterClient = clients.size() > 0 ? clients.get(0).getAsString() : "";
        JsonObject reply = new JsonObject();
        reply.addProperty("error", false);
        return json(Response.Status.OK, reply);
    }

    // ----- impersonation -----

    /** The active users other than superadmins and the caller, as the user list shows them. */
    private JsonArray users(Session session) {
        JsonArray users = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (account == session.account || account.get("type").getAsString().equals("superadmin")) {
                continue;
            }
            JsonObject user = new JsonObject();
            user.add("id", account.get("userId"));
            user.add("email", account.get("email"));
            user.add("first_name", account.get("firstName"));
            user.add("last_name", account.get("lastName"));
            user.add("user_type", account.get("type"));
            user.addProperty("status", "active");
            users.add(user);
        }
        return users;
    }

    /** Only an admin may view the app as a user of the list; the token then sees that user's data. */
    private Response impersonate(Session session, String userId) {
        JsonObject reply = new JsonObject();
        if (session.account.get("type").getAsString().equals("admin")) {
            for (JsonElement user : users(session)) {
                if (user.getAsJsonObject().get("id").getAsString().equals(userId)) {
                    for (JsonElement account : data.getAsJsonArray("accounts")) {
                        if (account.getAsJsonObject().get("userId").getAsString().equals(userId)) {
                            session.viewedAs = account.getAsJsonObject();
                        }
                    }
                    reply.addProperty("error", false);
                    return json(Response.Status.OK, reply);
                }
            }
        }
        reply.addProperty("error", true);
        reply.addProperty("message", "You can't view the app as this user");
        return json(Response.Status.OK, reply);
    }

    // ----- dashboards and overview -----

    /**
     * Rows of a data source within the daterange and of the saved client, grouped by the groupby
     * fields and by the timegrouping period (or into one row for aggregate=true), with the asked
     * fields summed and the {field} marks of their texts filled with the group's figures; sorted
     * by sort and answered as aaData for datatable=true.
     */
    private Response sourceData(Session session, JsonArray source, Map<String, String> params) {
        long[] range = range(params);
        long from = range[0];
        long to = range[1];
        String[] fields = params.getOrDefault("fields", "").split(",");
        String[] groupby = params.containsKey("groupby") ? params.get("groupby").split(",") : new String[0];
        String timegrouping = params.get("timegrouping");
        boolean grouped = groupby.length > 0 || timegrouping != null || "true".equals(params.get("aggregate"));
        Map<String, JsonObject> groups = new java.util.LinkedHashMap<>();
        Map<String, JsonObject> sums = new HashMap<>();
        for (JsonElement e : source) {
            JsonObject row = e.getAsJsonObject();
            long date = row.get("log_date").getAsLong();
            if (date < from || date >= to || !ofClient(session, row)) {
                continue;
            }
            long period = timegrouping == null ? date : period(date, timegrouping);
            StringBuilder key = new StringBuilder(timegrouping == null && !grouped ? String.valueOf(groups.size()) : "");
            for (String g : groupby) {
                key.append(g.equals("log_date") ? String.valueOf(date) : text(row, g)).append('/');
            }
            if (timegrouping != null) {
                key.append(period);
            }
            JsonObject out = groups.get(key.toString());
            if (out == null) {
                out = new JsonObject();
                for (Map.Entry<String, JsonElement> field : row.entrySet()) {
                    if (field.getValue().isJsonPrimitive() && !field.getValue().getAsJsonPrimitive().isNumber()) {
                        out.add(field.getKey(), field.getValue());
                    }
                }
                long shown = timegrouping != null ? period : date;
                out.addProperty("log_date", shown);
                out.addProperty("formatted_log_date", format("MMM dd, yyyy", shown));
                groups.put(key.toString(), out);
                sums.put(key.toString(), new JsonObject());
            }
            add(sums.get(key.toString()), row);
        }
        for (Map.Entry<String, JsonObject> group : groups.entrySet()) {
            JsonObject out = group.getValue();
            JsonObject sum = sums.get(group.getKey());
            for (Map.Entry<String, JsonElement> field : out.entrySet()) {
                if (field.getValue().getAsJsonPrimitive().isString()) {
                    field.setValue(new com.google.gson.JsonPrimitive(fill(field.getValue().getAsString(), sum)));
                }
            }
            for (String f : fields) {
                if (sum.has(f) || f.equals("ctr")) {
                    out.addProperty(f, value(sum, f));
                }
            }
        }
        List<JsonObject> rows = new ArrayList<>(groups.values());
        String sort = params.get("sort");
        if (sort != null && !sort.isEmpty()) {
            final boolean descending = sort.startsWith("-");
            final String field = descending ? sort.substring(1) : sort;
            rows.sort((a, b) -> {
                int c = a.has(field) && a.get(field).getAsJsonPrimitive().isNumber()
                        ? Double.compare(a.get(field).getAsDouble(), b.get(field).getAsDouble())
                        : text(a, field).compareTo(text(b, field));
                return descending ? -c : c;
            });
        } else if (timegrouping != null) {
            rows.sort((a, b) -> Long.compare(a.get("log_date").getAsLong(), b.get("log_date").getAsLong()));
        }
        JsonArray result = new JsonArray();
        for (JsonObject row : rows) {
            result.add(withServer(row));
        }
        if ("true".equals(params.get("datatable"))) {
            JsonObject table = new JsonObject();
            table.add("aaData", result);
            return ok(table);
        }
        return ok(result);
    }

    /**
     * The overview page with each widget's figures for the last 30 days and, as comparison, the
     * 30 days before, summed from its data source's rows of the saved client. The comparison is
     * given both in predefined_data.extra_data and on dynamic, where the two screens read it.
     */
    private Response overview(Session session) {
        JsonObject page = data.getAsJsonObject("overview").deepCopy();
        long today = dayStart(System.currentTimeMillis() / 1000);
        for (Map.Entry<String, JsonElement> layout : page.getAsJsonObject("page").getAsJsonObject("layouts").entrySet()) {
            for (Map.Entry<String, JsonElement> widget : layout.getValue().getAsJsonObject().getAsJsonObject("widgets").entrySet()) {
                JsonObject metadata = widget.getValue().getAsJsonObject().getAsJsonObject("metadata");
                JsonArray rows = data.getAsJsonObject("sources").getAsJsonArray(metadata.getAsJsonObject("data_source").get("id").getAsString());
                JsonArray selected = metadata.getAsJsonObject("data_columns").getAsJsonArray("selected");
                JsonObject current = sum(session, rows, selected, today - 30 * DAY, today);
                JsonObject previous = sum(session, rows, selected, today - 60 * DAY, today - 30 * DAY);
                JsonObject extra = new JsonObject();
                JsonArray comparison = new JsonArray();
                comparison.add(previous);
                extra.add("comparison_data", comparison);
                JsonObject predefined = new JsonObject();
                JsonArray values = new JsonArray();
                values.add(current);
                predefined.add("data", values);
                predefined.add("extra_data", extra);
                JsonObject dynamic = new JsonObject();
                dynamic.add("predefined_data", predefined);
                dynamic.add("comparison_data", comparison);
                metadata.add("dynamic", dynamic);
            }
        }
        return ok(page);
    }

    private static JsonObject sum(Session session, JsonArray rows, JsonArray selected, long from, long to) {
        JsonObject sum = new JsonObject();
        for (JsonElement e : rows) {
            long date = e.getAsJsonObject().get("log_date").getAsLong();
            if (date >= from && date < to && ofClient(session, e.getAsJsonObject())) {
                add(sum, e.getAsJsonObject());
            }
        }
        JsonObject total = new JsonObject();
        for (JsonElement column : selected) {
            String field = column.getAsJsonObject().get("field").getAsString();
            total.addProperty(field, value(sum, field));
        }
        return total;
    }

    /** Adds the figures of a row into a sum; a figure that only null rows hold stays null. */
    private static void add(JsonObject sum, JsonObject row) {
        for (Map.Entry<String, JsonElement> field : row.entrySet()) {
            if (field.getValue().isJsonPrimitive() && field.getValue().getAsJsonPrimitive().isNumber()) {
                sum.addProperty(field.getKey(), number(sum, field.getKey()) + field.getValue().getAsDouble());
            } else if (field.getValue().isJsonNull() && !sum.has(field.getKey())) {
                sum.add(field.getKey(), field.getValue());
            }
        }
    }

    /**
     * A field of a sum; ctr, a percentage, is computed from the summed clicks and impressions
     * instead of being added up. A figure held only as null is null.
     */
    private static Number value(JsonObject sum, String field) {
        if (sum.has(field) && sum.get(field).isJsonNull()) {
            return null;
        }
        double value = number(sum, field);
        if (field.equals("ctr")) {
            double impressions = number(sum, "impressions");
            value = impressions == 0 ? 0 : Math.round(number(sum, "clicks") * 10000 / impressions) / 100.0;
        }
        return value == Math.rint(value) ? (Number) (long) value : (Number) value;
    }

    private static double number(JsonObject sum, String field) {
        return sum.has(field) && !sum.get(field).isJsonNull() ? sum.get(field).getAsDouble() : 0;
    }

    /** A text with each {field} mark of a summed field replaced by its value. */
    private static String fill(String text, JsonObject sum) {
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(text);
        StringBuffer filled = new StringBuffer();
        while (m.find()) {
            String field = m.group(1);
            m.appendReplacement(filled, Matcher.quoteReplacement(sum.has(field) || field.equals("ctr") ? String.valueOf(value(sum, field)) : m.group()));
        }
        m.appendTail(filled);
        return filled.toString();
    }

    private static boolean ofClient(Session session, JsonObject row) {
        return session.filterClient.isEmpty() || text(row, "client_id").equals(session.filterClient);
    }

    private static long dayStart(long seconds) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static long period(long seconds, String grouping) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(dayStart(seconds) * 1000);
        if (grouping.equals("weekly")) {
            c.set(java.util.Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
            if (c.getTimeInMillis() / 1000 > seconds) {
                c.add(java.util.Calendar.DATE, -7);
            }
        } else if (grouping.equals("monthly")) {
            c.set(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis() / 1000;
    }

    /** About one second of silent MPEG audio frames, for a recording that a lead links to. */
    private Response recording(String path) {
        boolean linked = false;
        for (JsonElement lead : data.getAsJsonArray("leads")) {
            Matcher link = Pattern.compile("/recordings/[^\"]+").matcher(text(lead.getAsJsonObject(), "call_was_recorded"));
            linked |= link.find() && link.group().equals(path);
        }
        if (!linked) {
            return json(Response.Status.NOT_FOUND, error("No recording " + path));
        }
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        byte[] audio = new byte[frame.length * 38];
        for (int i = 0; i < 38; i++) {
            System.arraycopy(frame, 0, audio, i * frame.length, frame.length);
        }
        return newFixedLengthResponse(Response.Status.OK, "audio/mpeg", new ByteArrayInputStream(audio), audio.length);
    }

    // ----- helpers -----

    private JsonObject withServer(JsonObject row) {
        return JsonParser.parseString(row.toString().replace("{server}", url())).getAsJsonObject();
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean matches(JsonObject row, String key, Map<String, String> params) {
        return !params.containsKey(key) || params.get(key).equals(text(row, key));
    }

    private static String text(JsonObject row, String key) {
        return row.has(key) && !row.get(key).isJsonNull() ? row.get(key).getAsString() : "";
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /** The daterange "start|end" as [first second, first second after], or everything. */
    private static long[] range(Map<String, String> params) {
        String[] days = params.getOrDefault("daterange", "").split("\\|");
        return days.length == 2 ? new long[]{day(days[0]), day(days[1]) + DAY} : new long[]{Long.MIN_VALUE, Long.MAX_VALUE};
    }

    private static long day(String date) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getDefault());
            return f.parse(date).getTime() / 1000;
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Bad date " + date);
        }
    }

    private static String format(String pattern, long seconds) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(seconds * 1000));
    }

    private static String decode(String value) {
        try {
            return java.net.URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", true);
        reply.addProperty("message", message);
        return reply;
    }

    private Response ok(JsonElement payload) {
        JsonObject reply = new JsonObject();
        reply.add("data", payload);
        return json(Response.Status.OK, reply);
    }

    private Response okResult(JsonObject payload) {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", false);
        reply.add("data", payload);
        return json(Response.Status.OK, reply);
    }

    private static Response json(Response.Status status, JsonObject body) {
        return newFixedLengthResponse(status, JSON, body.toString());
    }
}
