/*
 * Stand-in for the app's REST backend (the com.ralrinex.org SDK's server), for tests and the start:
 * a small in-memory HTTP server on 127.0.0.1 serving, under /v1, the users, sessions, entities
 * (plain and OCC), ACLs, devices, notifications, emails, hosted code, current time, batch and events
 * requests the SDK sends. It keeps what it is sent, so later calls see it. Hosted code has nothing
 * to run here: its result is computed from the request (the script name and its parameters).
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendStub extends LocalServer {

    /** One answer: an HTTP status and a JSON body (null for none). */
    public static class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String> internalTokens = new LinkedHashMap<>();
    private final Map<String, String> tokensTwo = new LinkedHashMap<>();
    private final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    private final Map<String, String> emailCodes = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonObject>> entities = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    public final List<JsonObject> notifications = new CopyOnWriteArrayList<JsonObject>();
    public final List<JsonObject> emails = new CopyOnWriteArrayList<JsonObject>();
    public final List<JsonObject> events = new CopyOnWriteArrayList<JsonObject>();
    public final List<String> eventAuthorizations = new CopyOnWriteArrayList<String>();

    public BackendStub() throws IOException {
        super("/");
    }

    /** Forgets everything it was sent. */
    public synchronized void reset() {
        for (Map<?, ?> map : new Map<?, ?>[]{users, passwords, internalTokens, tokensTwo, sessions, emailCodes, entities, devices}) {
            map.clear();
        }
        for (List<?> list : new List<?>[]{notifications, emails, events, eventAuthorizations}) list.clear();
    }

    /** The code the backend e-mailed for this address (register, change e-mail, reset password). */
    public synchronized String codeSentTo(String email) {
        return emailCodes.get(email);
    }

    /** Marks every open session inactive, as the backend does when sessions expire. */
    public synchronized void expireSessions() {
        for (JsonObject session : sessions.values()) session.addProperty("active", false);
    }

    public synchronized List<JsonObject> entitiesOf(String type) {
        return new ArrayList<>(store(type).values());
    }

    public synchronized List<JsonObject> allUsers() {
        return new ArrayList<>(users.values());
    }

    @Override
    void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String token = exchange.getRequestHeaders().getFirst("Ralrinex-Session-Token");
        String appId = exchange.getRequestHeaders().getFirst("Ralrinex-App-Id");
        if (path.endsWith("/events")) eventAuthorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
        Reply reply;
        try {
            reply = dispatch(exchange.getRequestMethod(), path, query, body, token, appId);
        } catch (RuntimeException e) {
            reply = error(400, "Bad request: " + e);
        }
        send(exchange, reply.status, "application/json; charset=utf-8", reply.body == null ? null : reply.body.toString());
    }

    synchronized Reply dispatch(String method, String path, Map<String, String> query, String body, String token, String appId) {
        if (!path.startsWith("/v1/")) return error(404, "Unknown version");
        String[] p = path.substring(4).replaceAll("/+$", "").split("/");
        JsonElement json = body == null || body.isEmpty() ? null : parse(body);
        long now = System.currentTimeMillis();
        switch (p[0]) {
            case "users":
                return users(method, p, query, json, token, now);
            case "session":
                return session(method, p, json, token, appId, now);
            case "entities":
            case "entities-occ":
                return entities(method, p, query, json, token, now, p[0].equals("entities-occ"));
            case "devices":
                return devices(method, p, json, now);
            case "notifications":
                notifications.add(json.getAsJsonObject());
                JsonObject sent = new JsonObject();
                sent.addProperty("sent", json.getAsJsonObject().getAsJsonArray("userIds").size());
                return new Reply(200, sent);
            case "emails":
                emails.add(json.getAsJsonObject());
                return new Reply(200, obj("status", "SENT"));
            case "hosted":
                return hostedCode(method, query, json);
            case "currentTime":
                JsonObject time = new JsonObject();
                time.addProperty("timeInMillisFrom1970", now);
                time.addProperty("timeInISO8601", Instant.ofEpochMilli(now).toString());
                return new Reply(200, time);
            case "batch":
                return batch(json.getAsJsonArray(), token, appId);
            case "events":
                for (JsonElement e : json.isJsonArray() ? json.getAsJsonArray() : single(json)) events.add(e.getAsJsonObject());
                return new Reply(201, obj("status", "CREATED"));
            default:
                return error(404, "Unknown resource " + p[0]);
        }
    }

    // ---- users

    private Reply users(String method, String[] p, Map<String, String> query, JsonElement json, String token, long now) {
        if (p.length == 1 && method.equals("POST")) return register(json.getAsJsonObject(), now);
        if (p.length >= 3 && p[1].equals("auth")) {
            if (p[2].equals("email") && p[3].equals("queryTwo")) return queryUsers("email", "email", json);
            if (p[2].equals("facebook") && p[3].equals("queryTwo")) return queryUsers("facebook", "uid", json);
            if (p[2].equals("email") && p[3].equals("token")) {
                String email = query.get("email");
                String code = String.format("%06d", Math.abs(UUID.randomUUID().hashCode()) % 1000000);
                emailCodes.put(email, code);
                JsonObject sent = obj("email", email);
                sent.addProperty("operation_type", query.get("operation_type"));
                return new Reply(200, sent);
            }
            if (p[2].equals("email") && p[3].equals("reset")) {
                JsonObject body = json.getAsJsonObject();
                String email = body.get("email").getAsString();
                if (!body.get("verificationCode").getAsString().equals(emailCodes.get(email))) return error(401, "Wrong code");
                JsonObject user = userByAuth("email", "email", email);
                if (user == null) return error(404, "No user");
                passwords.put(user.get("id").getAsString(), body.get("newPassword").getAsString());
                return new Reply(200, user);
            }
        }
        JsonObject user = users.get(p[1]);
        if (user == null) return error(404, "User not found");
        String id = p[1];
        if (p.length == 2) {
            switch (method) {
                case "GET":
                    return new Reply(200, user);
                case "DELETE":
                    users.remove(id);
                    return new Reply(204, null);
                case "PUT":
                    if (!isSessionOf(token, id)) return error(401, "Not this user's session");
                    JsonObject body = json.getAsJsonObject();
                    copyProfile(body, user);
                    user.addProperty("updatedAt", now);
                    return new Reply(200, user);
            }
        }
        if (p.length == 4 && p[2].equals("auth")) {
            JsonObject auth = user.getAsJsonObject("authentication");
            if (p[3].equals("internalTokenTwo")) {
                String two = "it2-" + UUID.randomUUID();
                tokensTwo.put(two, id);
                return new Reply(200, obj("accessToken", two));
            }
            JsonObject body = json.getAsJsonObject();
            switch (p[3]) {
                case "email":
                    if (body.has("newPassword")) {
                        if (!body.get("password").getAsString().equals(passwords.get(id))) return error(401, "Wrong password");
                        passwords.put(id, body.get("newPassword").getAsString());
                    } else {
                        String email = body.get("email").getAsString();
                        if (!body.get("validationCode").getAsString().equals(emailCodes.get(email))) return error(401, "Wrong code");
                        auth.add("email", node("email", email, now));
                        passwords.put(id, body.get("password").getAsString());
                    }
                    break;
                case "facebook":
                    auth.add("facebook", node("uid", body.get("uid").getAsString(), now));
                    break;
                case "internalToken":
                    internalTokens.put(id, body.get("accessToken").getAsString());
                    if (!auth.has("internalToken")) auth.add("internalToken", node("userId", id, now));
                    break;
                default:
                    return error(404, "Unknown auth " + p[3]);
            }
            user.addProperty("updatedAt", now);
            return new Reply(200, user);
        }
        return error(404, "Unknown users request");
    }

    private Reply register(JsonObject body, long now) {
        JsonObject auth = body.getAsJsonObject("authentication");
        JsonObject stored = new JsonObject();
        String id = "u-" + UUID.randomUUID();
        if (auth.has("email")) {
            JsonObject email = auth.getAsJsonObject("email");
            String address = email.get("email").getAsString();
            if (userByAuth("email", "email", address) != null) return error(403, "Email already registered");
            if (!email.has("validationCode") || !email.get("validationCode").getAsString().equals(emailCodes.get(address))) {
                return error(401, "Wrong validation code");
            }
            stored.add("email", node("email", address, now));
            passwords.put(id, email.has("password") ? email.get("password").getAsString() : "");
        }
        if (auth.has("facebook")) {
            String uid = auth.getAsJsonObject("facebook").get("uid").getAsString();
            if (userByAuth("facebook", "uid", uid) != null) return error(403, "Facebook account already registered");
            stored.add("facebook", node("uid", uid, now));
        }
        if (auth.has("internalToken")) {
            JsonObject internal = auth.getAsJsonObject("internalToken");
            String userId = internal.has("userId") ? internal.get("userId").getAsString() : id;
            if (userByAuth("internalToken", "userId", userId) != null) return error(403, "Internal user already registered");
            stored.add("internalToken", node("userId", userId, now));
            internalTokens.put(id, internal.get("accessToken").getAsString());
        }
        if (stored.entrySet().isEmpty()) return error(400, "No authentication given");
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        copyProfile(body, user);
        user.addProperty("createdAt", now);
        user.addProperty("updatedAt", now);
        user.add("authentication", stored);
        users.put(id, user);
        return new Reply(201, user);
    }

    /** The profile fields a user's register or update may set. */
    private static void copyProfile(JsonObject from, JsonObject user) {
        for (String key : new String[]{"fullName", "avatarUrl", "custom", "metadata"}) {
            if (from.has(key)) user.add(key, from.get(key));
        }
    }

    private JsonObject userByAuth(String provider, String field, String value) {
        for (JsonObject user : users.values()) {
            JsonObject auth = user.getAsJsonObject("authentication");
            if (auth.has(provider) && auth.getAsJsonObject(provider).get(field).getAsString().equals(value)) return user;
        }
        return null;
    }

    private Reply queryUsers(String provider, String field, JsonElement json) {
        JsonArray found = new JsonArray();
        JsonElement where = json.getAsJsonObject().get("where");
        for (JsonElement value : where == null ? new JsonArray() : where.getAsJsonArray()) {
            JsonObject user = userByAuth(provider, field, value.getAsString());
            if (user != null) found.add(user);
        }
        return new Reply(200, found);
    }

    // ---- sessions

    private Reply session(String method, String[] p, JsonElement json, String token, String appId, long now) {
        if (method.equals("GET")) {
            JsonObject session = sessions.get(token);
            return session == null ? error(404, "Session not found") : new Reply(200, session);
        }
        if (method.equals("DELETE")) {
            if (sessions.remove(token) == null) return error(404, "Session not found");
            return new Reply(204, null);
        }
        JsonObject body = json.getAsJsonObject();
        String userId = null;
        switch (p.length > 1 ? p[1] : "") {
            case "email": {
                JsonObject user = userByAuth("email", "email", body.get("email").getAsString());
                if (user != null && body.get("password").getAsString().equals(passwords.get(user.get("id").getAsString()))) {
                    userId = user.get("id").getAsString();
                }
                break;
            }
            case "facebook": {
                JsonObject user = userByAuth("facebook", "uid", body.get("uid").getAsString());
                if (user != null) userId = user.get("id").getAsString();
                break;
            }
            case "internalToken": {
                JsonObject user = userByAuth("internalToken", "userId", body.get("userId").getAsString());
                if (user != null && body.get("accessToken").getAsString().equals(internalTokens.get(user.get("id").getAsString()))) {
                    userId = user.get("id").getAsString();
                }
                break;
            }
            case "internalTokenTwo":
                userId = tokensTwo.get(body.get("accessToken").getAsString());
                break;
            default:
                return error(404, "Unknown login");
        }
        if (userId == null || !users.containsKey(userId)) return error(401, "Wrong credentials");
        JsonObject session = new JsonObject();
        String sessionToken = "s-" + UUID.randomUUID();
        session.addProperty("sessionToken", sessionToken);
        session.addProperty("userId", userId);
        session.addProperty("appId", appId);
        session.addProperty("active", true);
        session.addProperty("createdAt", now);
        sessions.put(sessionToken, session);
        return new Reply(201, session);
    }

    private boolean isSessionOf(String token, String userId) {
        JsonObject session = sessions.get(token);
        return session != null && session.get("active").getAsBoolean() && session.get("userId").getAsString().equals(userId);
    }

    // ---- entities

    private Map<String, JsonObject> store(String type) {
        return entities.computeIfAbsent(type, k -> new LinkedHashMap<>());
    }

    private Reply entities(String method, String[] p, Map<String, String> query, JsonElement json, String token, long now, boolean occ) {
        Map<String, JsonObject> store = store(p[1]);
        if (p.length == 2 && method.equals("POST")) {
            JsonObject entity = copy(json.getAsJsonObject());
            String id = entity.has("id") ? entity.get("id").getAsString() : "e-" + UUID.randomUUID();
            if (store.containsKey(id)) return error(409, "Entity exists");
            entity.addProperty("id", id);
            entity.addProperty("createdAt", now);
            entity.addProperty("updatedAt", now);
            if (!entity.has("acl")) entity.add("acl", defaultAcl(token));
            if (occ) entity.addProperty("version", 1);
            store.put(id, entity);
            return new Reply(201, entity);
        }
        if (p.length == 3 && p[2].equals("delete")) {
            for (JsonElement id : json.getAsJsonObject().getAsJsonArray("ids")) store.remove(id.getAsString());
            return new Reply(204, null);
        }
        if (p.length == 3 && p[2].equals("queryTwo")) return queryEntities(store, json.getAsJsonObject());
        JsonObject entity = store.get(p[2]);
        if (entity == null) return error(404, "Entity not found");
        if (p.length == 4 && p[3].equals("acl")) {
            if (method.equals("PUT")) {
                JsonObject acl = copy(json.getAsJsonObject());
                if (occ && !sameVersion(entity, acl.remove("version"))) return error(409, "Version conflict");
                entity.add("acl", acl);
                bump(entity, now, occ);
            }
            JsonObject acl = copy(entity.getAsJsonObject("acl"));
            if (occ) acl.add("version", entity.get("version"));
            return new Reply(200, acl);
        }
        switch (method) {
            case "GET":
                return new Reply(200, entity);
            case "DELETE":
                if (occ && !sameVersion(entity, query.containsKey("version") ? new Gson().toJsonTree(Integer.valueOf(query.get("version"))) : null)) {
                    return error(409, "Version conflict");
                }
                store.remove(p[2]);
                return new Reply(204, null);
            case "PUT":
                JsonObject body = copy(json.getAsJsonObject());
                if (occ && !sameVersion(entity, body.remove("version"))) return error(409, "Version conflict");
                JsonObject replaced = new JsonObject();
                replaced.addProperty("id", p[2]);
                replaced.add("createdAt", entity.get("createdAt"));
                replaced.add("acl", entity.get("acl"));
                if (occ) replaced.add("version", entity.get("version"));
                for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                    if (!e.getKey().equals("id")) replaced.add(e.getKey(), e.getValue());
                }
                bump(replaced, now, occ);
                store.put(p[2], replaced);
                return new Reply(200, replaced);
        }
        return error(405, "Method not allowed");
    }

    private static boolean sameVersion(JsonObject entity, JsonElement version) {
        return version != null && version.getAsInt() == entity.get("version").getAsInt();
    }

    private static void bump(JsonObject entity, long now, boolean occ) {
        entity.addProperty("updatedAt", now);
        if (occ) entity.addProperty("version", entity.get("version").getAsInt() + 1);
    }

    private JsonObject defaultAcl(String token) {
        JsonObject session = token == null ? null : sessions.get(token);
        JsonArray owner = new JsonArray();
        owner.add(new JsonPrimitive(session == null ? "ALL" : session.get("userId").getAsString()));
        JsonObject acl = new JsonObject();
        JsonArray all = new JsonArray();
        all.add(new JsonPrimitive("ALL"));
        acl.add("read", section(all));
        acl.add("rw", section(owner));
        acl.add("admin", section(owner));
        return acl;
    }

    private static JsonObject section(JsonArray list) {
        JsonObject section = new JsonObject();
        section.add("user", list);
        section.add("groups", new JsonArray());
        return section;
    }

    /** FIND or COUNT with an equality "where" clause ({'field': 'value', ...}), order, skip and limit. */
    private Reply queryEntities(Map<String, JsonObject> store, JsonObject q) {
        JsonObject where = new JsonObject();
        if (q.has("where") && q.get("where").isJsonPrimitive()) {
            where = parse(q.get("where").getAsString().replace('\'', '"')).getAsJsonObject();
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject entity : store.values()) {
            boolean match = true;
            for (Map.Entry<String, JsonElement> clause : where.entrySet()) {
                match &= clause.getValue().equals(entity.get(clause.getKey()));
            }
            if (match) found.add(entity);
        }
        if (q.has("type") && q.get("type").getAsString().equals("COUNT")) {
            JsonObject count = new JsonObject();
            count.addProperty("count", found.size());
            return new Reply(200, count);
        }
        if (q.has("order")) {
            for (JsonElement o : q.getAsJsonArray("order")) {
                String field = o.getAsJsonObject().get("field").getAsString();
                Comparator<JsonObject> byField = Comparator.comparing(e -> e.has(field) ? e.get(field).getAsString() : "");
                found.sort(o.getAsJsonObject().get("direction").getAsString().equals("DESC") ? byField.reversed() : byField);
            }
        }
        int skip = q.has("skip") ? q.get("skip").getAsInt() : 0;
        int limit = q.has("limit") ? q.get("limit").getAsInt() : Integer.MAX_VALUE;
        JsonArray page = new JsonArray();
        for (int i = skip; i < found.size() && page.size() < limit; i++) page.add(found.get(i));
        return new Reply(200, page);
    }

    // ---- devices, hosted code, batch

    private Reply devices(String method, String[] p, JsonElement json, long now) {
        if (method.equals("POST")) {
            JsonObject device = copy(json.getAsJsonObject());
            // A device is known by its unique identifier, or by its token where it sends none.
            String unique = device.has("uniqueIdentifier") ? device.get("uniqueIdentifier").getAsString()
                    : device.get("notificationToken").getAsString();
            JsonObject old = devices.get(unique);
            device.addProperty("id", old == null ? "d-" + UUID.randomUUID() : old.get("id").getAsString());
            device.addProperty("createdAt", old == null ? now : old.get("createdAt").getAsLong());
            device.addProperty("updatedAt", now);
            devices.put(unique, device);
            return new Reply(old == null ? 201 : 200, device);
        }
        for (JsonObject device : devices.values()) {
            if (device.get("id").getAsString().equals(p[1])) {
                if (method.equals("DELETE")) {
                    devices.values().remove(device);
                    return new Reply(204, null);
                }
                return new Reply(200, device);
            }
        }
        return error(404, "Device not found");
    }

    public synchronized List<JsonObject> allDevices() {
        return new ArrayList<>(devices.values());
    }

    private Reply hostedCode(String method, Map<String, String> query, JsonElement json) {
        String name;
        List<String> parameters = new ArrayList<>();
        if (method.equals("GET")) {
            name = query.get("name");
            parameters.addAll(queryAll(query, "parameters"));
        } else {
            JsonObject body = json.getAsJsonObject();
            name = body.get("name").getAsString();
            for (JsonElement e : body.getAsJsonArray("parameters")) parameters.add(e.getAsString());
        }
        JsonObject result = new JsonObject();
        result.addProperty("result", name + "(" + String.join(",", parameters) + ")");
        result.addProperty("error", false);
        result.addProperty("error_description", "");
        result.addProperty("time", 0);
        result.addProperty("forced", false);
        return new Reply(200, result);
    }

    private Reply batch(JsonArray requests, String token, String appId) {
        JsonArray replies = new JsonArray();
        for (JsonElement e : requests) {
            JsonObject request = e.getAsJsonObject();
            String endpoint = request.get("endpoint").getAsString();
            String path = endpoint.replaceFirst("^https?://[^/]+", "");
            String rawQuery = path.contains("?") ? path.substring(path.indexOf('?') + 1) : null;
            if (rawQuery != null) path = path.substring(0, path.indexOf('?'));
            String requestToken = token;
            if (request.has("headers") && request.getAsJsonObject("headers").has("Ralrinex-Session-Token")) {
                requestToken = request.getAsJsonObject("headers").get("Ralrinex-Session-Token").getAsString();
            }
            String body = request.has("body") ? request.get("body").toString() : null;
            Reply reply = dispatch(request.get("method").getAsString(), path, parseQuery(rawQuery), body, requestToken, appId);
            JsonObject answer = new JsonObject();
            answer.addProperty("status", reply.status);
            if (reply.body != null) answer.add("body", reply.body);
            replies.add(answer);
        }
        return new Reply(200, replies);
    }

    // ---- helpers

    private static JsonElement parse(String json) {
        return new JsonParser().parse(json);
    }

    private static JsonObject copy(JsonObject o) {
        return parse(o.toString()).getAsJsonObject();
    }

    private static JsonArray single(JsonElement e) {
        JsonArray array = new JsonArray();
        array.add(e);
        return array;
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private static JsonObject node(String field, String value, long now) {
        JsonObject node = obj(field, value);
        node.addProperty("createdAt", now);
        node.addProperty("updatedAt", now);
        return node;
    }

    static Reply error(int status, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("status", status);
        e.addProperty("code", 0);
        e.addProperty("message", message);
        e.addProperty("description", message);
        return new Reply(status, e);
    }

    /** The user name of a request's Basic authorization, or null. */
    public static String basicUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) return null;
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        return decoded.substring(0, decoded.indexOf(':'));
    }
}
