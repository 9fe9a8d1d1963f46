/*
 * Small working replacement of the comments service (LiveFyre API) the app calls through
 * LiveFyreClient. The app's addresses are http://<service>.<network>/... with no port, e.g.
 * bootstrap.medpulse.fyre.localhost: the hosts file stubs/server/hosts (given to the JVM as
 * -Djdk.net.hosts.file) maps those names to this machine, and this server listens on port 80 of
 * the loopback address. It answers every network (environment) from one store:
 *   admin.    GET  /api/v3.0/auth?articleId=<b64>&lftoken=..   the persona of the token and the
 *                                                              article's collection (made on first use)
 *   bootstrap GET  /api/v1.1/public/comments/ncomments/<b64(site,ids)>.json   comment counts
 *             GET  /bs3/<network>/<site>/<b64 article>/init   newest page of threads + archive info
 *             GET  /bs3/<network>/<site>/<b64 article>/<n>.json   archive page n (0 = oldest)
 *   quill.    POST /api/v3.0/collection/<cid>/post/?body&lftoken[&parent_id]   post or reply
 *             POST /api/v3.0/message/<mid>/(like|unlike)/?collection_id&lftoken   like, unlike
 *             POST /api/v3.0/message/<mid>/delete?collection_id&lftoken   author removes a comment
 *   stream.   GET  /v3.0/collection/<cid>/<event>   the comment events after <event>; waits up to
 *                                                   STREAM_WAIT_MS for one, then {"timeout":true}
 * Personas are the livefyreUsers of users.json (token -> display name); an author's tags carry the
 * user's specialty and profession ("45spec10prof"). Collections are seeded from comments.json;
 * posts, replies, likes and removals are stored in memory.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class CommentsService implements HttpHandler {

    /** The app's comment addresses carry no port. */
    public static final int PORT = 80;
    static final long STREAM_WAIT_MS = 5000;
    static final String SITE_ID = "303827";

    static class Persona {
        String id, name, token, tags;
    }

    static class Message {
        String id, collectionId, authorId, body, parentId;
        long createdAt, event;
        boolean removed;
        Set<String> likes = new LinkedHashSet<>();
    }

    private final Path mData;
    private final int mPageSize;
    /** token -> persona, and id -> persona */
    private final Map<String, Persona> mPersonas = new LinkedHashMap<>();
    private final Map<String, Persona> mAuthors = new LinkedHashMap<>();
    /** article id -> collection id */
    private final Map<String, String> mCollections = new LinkedHashMap<>();
    /** every message, in the order posted */
    private final Map<String, Message> mMessages = new LinkedHashMap<>();
    private long mNextId = 62000000;
    private long mLastEvent = 0;

    private CommentsService(Path data) throws IOException {
        mData = data;
        for (JsonElement e : JsonParser.parseString(read("users.json")).getAsJsonArray()) {
            JsonObject user = e.getAsJsonObject();
            JsonObject profile = user.getAsJsonObject("profile");
            JsonArray personas = user.getAsJsonArray("livefyreUsers");
            for (int i = 0; personas != null && i < personas.size(); i++) {
                Persona persona = new Persona();
                persona.id = profile.get("guid").getAsString() + "-" + i;
                persona.name = BackendServer.str(personas.get(i).getAsJsonObject(), "displayName");
                persona.token = BackendServer.str(personas.get(i).getAsJsonObject(), "authToken");
                persona.tags = BackendServer.str(profile, "spid") + "spec" + BackendServer.str(profile, "profid") + "prof";
                mPersonas.put(persona.token, persona);
                mAuthors.put(persona.id, persona);
                mAuthors.put(BackendServer.str(user, "username") + (i == 0 ? "" : "#" + i), persona);
            }
        }
        JsonObject seed = JsonParser.parseString(read("comments.json")).getAsJsonObject();
        mPageSize = seed.get("pageSize").getAsInt();
        for (JsonElement c : seed.getAsJsonArray("collections")) {
            JsonObject collection = c.getAsJsonObject();
            String collectionId = BackendServer.str(collection, "collectionId");
            mCollections.put(BackendServer.str(collection, "articleId"), collectionId);
            for (JsonElement m : collection.getAsJsonArray("comments")) {
                JsonObject item = m.getAsJsonObject();
                Message message = new Message();
                message.id = BackendServer.str(item, "id");
                message.collectionId = collectionId;
                message.authorId = mAuthors.get(BackendServer.str(item, "author")).id;
                message.parentId = BackendServer.str(item, "parent");
                message.body = BackendServer.str(item, "body");
                message.createdAt = item.get("createdAt").getAsLong();
                message.event = ++mLastEvent;
                if (item.has("likes")) {
                    for (JsonElement like : item.getAsJsonArray("likes")) {
                        message.likes.add(mAuthors.get(like.getAsString()).id);
                    }
                }
                mMessages.put(message.id, message);
            }
        }
    }

    /** Serves the comments service on port 80 of the loopback address. */
    public static HttpServer start(Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", new CommentsService(data));
        // The stream holds its request open, so each request gets a thread of its own.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "comments-service");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            String service = host.contains(".") ? host.substring(0, host.indexOf('.')) : host;
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
                if (!segment.isEmpty()) path.add(URLDecoder.decode(segment, "UTF-8"));
            }
            Map<String, String> query = BackendServer.query(exchange);
            JsonObject answer = answer(service, exchange.getRequestMethod(), path, query);
            int status = answer.has("code") ? answer.get("code").getAsInt() : 200;
            BackendServer.send(exchange, status, "application/json; charset=utf-8", answer.toString());
        } catch (RuntimeException | InterruptedException ex) {
            BackendServer.send(exchange, 400, "application/json; charset=utf-8", failure(400, String.valueOf(ex)).toString());
        } finally {
            exchange.close();
        }
    }

    private JsonObject answer(String service, String method, List<String> path, Map<String, String> query) throws IOException, InterruptedException {
        String route = service + " " + method + " " + String.join("/", path);
        if (route.startsWith("admin GET api/v3.0/auth")) {
            return auth(decode(query.get("articleId")), mPersonas.get(query.get("lftoken")));
        } else if (route.startsWith("bootstrap GET api/v1.1/public/comments/ncomments/")) {
            return counts(decode(path.get(path.size() - 1).replace(".json", "")));
        } else if (route.startsWith("bootstrap GET bs3/") && path.size() == 5) {
            String articleId = decode(path.get(3));
            return path.get(4).equals("init") ? init(articleId, path) : page(articleId, Integer.parseInt(path.get(4).replace(".json", "")));
        } else if (route.startsWith("quill POST api/v3.0/collection/") && path.size() == 5 && path.get(4).equals("post")) {
            return post(path.get(3), mPersonas.get(query.get("lftoken")), query.get("body"), query.get("parent_id"));
        } else if (route.startsWith("quill POST api/v3.0/message/") && path.size() == 5) {
            return act(path.get(3), path.get(4), mPersonas.get(query.get("lftoken")));
        } else if (route.startsWith("stream GET v3.0/collection/") && path.size() >= 3) {
            return stream(path.get(2), path.size() > 3 ? Long.parseLong(path.get(3)) : 0);
        }
        return failure(404, "No such endpoint: " + route);
    }

    // ---- endpoints -------------------------------------------------------------------------

    private synchronized JsonObject auth(String articleId, Persona persona) {
        if (persona == null) {
            return failure(401, "Invalid lftoken");
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("id", persona.id);
        profile.addProperty("displayName", persona.name);
        JsonObject data = new JsonObject();
        data.addProperty("collection_id", collection(articleId));
        // Every persona is reported as a non-moderator here, whatever its token, while the real
        // LiveFyre service sets isModAnywhere from the user's moderator rights.
        data.addProperty("isModAnywhere", false);
        data.add("profile", profile);
        JsonObject answer = ok(data);
        answer.add("auth_token", token(persona.token));
        answer.add("token", token(persona.token));
        return answer;
    }

    private synchronized JsonObject counts(String siteAndArticles) {
        String[] ids = siteAndArticles.split(",");
        JsonObject site = new JsonObject();
        for (int i = 1; i < ids.length; i++) {
            int count = 0;
            for (Message message : mMessages.values()) {
                if (!message.removed && message.collectionId.equals(mCollections.get(ids[i]))) count++;
            }
            JsonObject article = new JsonObject();
            article.addProperty("total", count);
            article.addProperty("livefyre", count);
            site.add(ids[i], article);
        }
        JsonObject data = new JsonObject();
        data.add(ids[0], site);
        return ok(data);
    }

    /** The newest page of threads as the head document, with the archive's page count and path. */
    private synchronized JsonObject init(String articleId, List<String> path) {
        String collectionId = collection(articleId);
        List<Message> threads = threads(collectionId);
        int pages = Math.max(1, (threads.size() + mPageSize - 1) / mPageSize);
        JsonObject archive = new JsonObject();
        archive.addProperty("nPages", pages);
        archive.addProperty("pathBase", path.get(1) + "/" + path.get(2) + "/" + path.get(3));
        JsonObject settings = new JsonObject();
        settings.addProperty("collectionId", collectionId);
        settings.addProperty("event", mLastEvent);
        settings.add("archiveInfo", archive);
        JsonObject answer = new JsonObject();
        answer.add("collectionSettings", settings);
        answer.add("headDocument", page(articleId, pages - 1));
        return answer;
    }

    /** Page pages-1 holds the newest pageSize threads, each lower page the next older ones. */
    private synchronized JsonObject page(String articleId, int page) {
        List<Message> threads = threads(collection(articleId));
        int pages = Math.max(1, (threads.size() + mPageSize - 1) / mPageSize);
        int from = (pages - 1 - page) * mPageSize;
        JsonArray content = new JsonArray();
        JsonObject authors = new JsonObject();
        for (int i = Math.max(0, from); i < Math.min(threads.size(), from + mPageSize); i++) {
            content.add(item(threads.get(i), authors, true));
        }
        JsonObject document = new JsonObject();
        document.add("content", content);
        document.add("authors", authors);
        return document;
    }

    private synchronized JsonObject post(String collectionId, Persona persona, String body, String parentId) {
        if (persona == null) {
            return failure(401, "Invalid lftoken");
        }
        if (!mCollections.containsValue(collectionId) || body == null || body.trim().isEmpty()
                || (parentId != null && !collectionId.equals(collectionOf(parentId)))) {
            return failure(400, "Bad comment");
        }
        Message message = new Message();
        message.id = String.valueOf(++mNextId);
        message.collectionId = collectionId;
        message.authorId = persona.id;
        message.parentId = parentId == null ? "" : parentId;
        message.body = body.trim().startsWith("<") ? body.trim() : "<p>" + escape(body.trim()) + "</p>";
        message.createdAt = System.currentTimeMillis() / 1000;
        message.event = ++mLastEvent;
        mMessages.put(message.id, message);
        notifyAll();
        JsonObject authors = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(item(message, authors, false));
        JsonObject data = new JsonObject();
        data.add("messages", messages);
        data.add("authors", authors);
        return ok(data);
    }

    /** like, unlike (by anyone but the author) and delete (by the author). */
    private synchronized JsonObject act(String messageId, String action, Persona persona) {
        Message message = mMessages.get(messageId);
        if (persona == null) {
            return failure(401, "Invalid lftoken");
        }
        if (message == null || message.removed) {
            return failure(404, "No such message");
        }
        if (action.equals("like") && !persona.id.equals(message.authorId)) {
            message.likes.add(persona.id);
        } else if (action.equals("unlike")) {
            message.likes.remove(persona.id);
        } else if (action.equals("delete") && persona.id.equals(message.authorId)) {
            message.removed = true;
            message.event = ++mLastEvent;
            notifyAll();
        } else {
            return failure(403, "Not allowed");
        }
        JsonObject data = new JsonObject();
        data.addProperty("messageId", messageId);
        data.addProperty("likes", message.likes.size());
        return ok(data);
    }

    /** The comments posted or removed after the event, as states; waits a while for one. */
    private synchronized JsonObject stream(String collectionId, long after) throws InterruptedException {
        long end = System.currentTimeMillis() + STREAM_WAIT_MS;
        List<Message> changed = changedAfter(collectionId, after);
        while (changed.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
            changed = changedAfter(collectionId, after);
        }
        if (changed.isEmpty()) {
            JsonObject timeout = new JsonObject();
            timeout.addProperty("timeout", true);
            return timeout;
        }
        JsonArray states = new JsonArray();
        JsonObject authors = new JsonObject();
        long max = after;
        for (Message message : changed) {
            states.add(item(message, authors, false));
            max = Math.max(max, message.event);
        }
        JsonObject data = new JsonObject();
        data.add("states", states);
        data.add("authors", authors);
        data.addProperty("maxEventId", max);
        return ok(data);
    }

    // ---- helpers ---------------------------------------------------------------------------

    private List<Message> changedAfter(String collectionId, long after) {
        List<Message> result = new ArrayList<>();
        for (Message message : mMessages.values()) {
            if (message.collectionId.equals(collectionId) && message.event > after) result.add(message);
        }
        return result;
    }

    /** The visible top-level comments of a collection, newest first. */
    private List<Message> threads(String collectionId) {
        List<Message> result = new ArrayList<>();
        for (Message message : mMessages.values()) {
            if (message.collectionId.equals(collectionId) && message.parentId.isEmpty() && !message.removed) {
                result.add(message);
            }
        }
        result.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        return result;
    }

    /** A comment as LiveFyre content (type 0), with its likes (type 1) and, if asked, its replies. */
    private JsonObject item(Message message, JsonObject authors, boolean withReplies) {
        JsonObject content = new JsonObject();
        content.addProperty("id", message.id);
        JsonObject item = new JsonObject();
        item.addProperty("type", 0);
        item.addProperty("vis", message.removed ? 0 : 1);
        item.addProperty("event", message.event);
        item.addProperty("collectionId", message.collectionId);
        item.add("content", content);
        if (message.removed) {
            return item;
        }
        content.addProperty("authorId", message.authorId);
        content.addProperty("bodyHtml", message.body);
        content.addProperty("parentId", message.parentId);
        content.addProperty("createdAt", message.createdAt);
        // updatedAt always equals createdAt in this stub because a stored body is never changed
        // after posting, whereas the real service moves updatedAt when a comment is edited.
        content.addProperty("updatedAt", message.createdAt);
        author(message.authorId, authors);
        JsonArray children = new JsonArray();
        for (String liker : message.likes) {
            JsonObject like = new JsonObject();
            like.addProperty("authorId", liker);
            like.addProperty("targetId", message.id);
            like.addProperty("event", message.event);
            JsonObject annotation = new JsonObject();
            annotation.addProperty("type", 1);
            annotation.addProperty("vis", 1);
            annotation.add("content", like);
            children.add(annotation);
            author(liker, authors);
        }
        for (Message reply : withReplies ? mMessages.values() : new ArrayList<Message>()) {
            if (reply.parentId.equals(message.id) && !reply.removed) {
                children.add(item(reply, authors, true));
            }
        }
        item.add("childContent", children);
        return item;
    }

    private void author(String id, JsonObject authors) {
        Persona persona = mAuthors.get(id);
        JsonObject author = new JsonObject();
        author.addProperty("id", persona.id);
        author.addProperty("displayName", persona.name);
        JsonArray tags = new JsonArray();
        tags.add(persona.tags);
        author.add("tags", tags);
        authors.add(persona.id, author);
    }

    /** The article's collection, made on first use. */
    private String collection(String articleId) {
        if (!mCollections.containsKey(articleId)) {
            mCollections.put(articleId, String.valueOf(++mNextId));
        }
        return mCollections.get(articleId);
    }

    private String collectionOf(String messageId) {
        Message message = mMessages.get(messageId);
        return message == null ? null : message.collectionId;
    }

    private static JsonObject token(String value) {
        JsonObject token = new JsonObject();
        token.addProperty("value", value);
        token.addProperty("ttl", 86400);
        return token;
    }

    private static JsonObject ok(JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.addProperty("status", "ok");
        answer.add("data", data);
        return answer;
    }

    private static JsonObject failure(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("status", "error");
        answer.addProperty("msg", message);
        return answer;
    }

    private static String decode(String base64) {
        return base64 == null ? "" : new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(mData.resolve(file)), StandardCharsets.UTF_8);
    }
}
