/*
 * Back-end replacement for the app's own servers, which are not in the tree: configuration, speciality
 * feeds, article XML, search, blog and Twitter lists and images, Twitter's REST API (TwitterService) and
 * the comments service (CommentsService, on port 80). A small working server on this machine
 * (JDK HttpServer) that builds every answer from its data folder (stubs/server/data); the app reaches it
 * through the one setting Constants.SERVER (system property medpulse.server).
 * Start: mvn -q test-compile exec:java (see README), or BackendServer.start(port, dataDir) from a test.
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BackendServer {

    private final HttpServer mServer;
    private final Path mData;
    private final String mBase;
    private HttpServer mComments;
    private final PromoService mPromo;

    private BackendServer(int port, Path data) throws IOException {
        mData = data;
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mBase = "http://localhost:" + mServer.getAddress().getPort();
        mServer.createContext("/config", json(q -> config()));
        mServer.createContext("/feed", json(this::feed));
        mServer.createContext("/article", this::article);
        mServer.createContext("/viewarticle/", this::articlePage);
        mServer.createContext("/search", json(this::search));
        mServer.createContext("/images/", exchange -> file(exchange, "images", "image/png"));
        mServer.createContext("/pages/", exchange -> file(exchange, "pages", "text/html; charset=utf-8"));
        mServer.createContext("/twitter/images", json(q -> thumbs("twitter.json", "_id")));
        TwitterService twitter = new TwitterService(data, mBase);
        mServer.createContext("/twitter/list", twitter);
        mServer.createContext("/twitter/oauth/", twitter);
        mServer.createContext("/twitter/api/", twitter);
        mServer.createContext("/blogs/images", json(q -> thumbs("blogs.json", "id")));
        mServer.createContext("/blog", json(this::blog));
        mServer.createContext("/auth", new AuthService(data));
        mServer.createContext("/geo", new GeoService(data));
        mPromo = new PromoService(data, mBase);
        mServer.createContext("/slideshow/", mPromo);
        mServer.createContext("/promo/", mPromo);
    }

    /**
     * Starts the server on localhost:port (0 picks a free port) with the given data folder, and the
     * comments service on port 80 of the loopback address (needs the right to use that port).
     */
    public static BackendServer start(int port, Path data) throws IOException {
        BackendServer server = new BackendServer(port, data);
        server.mServer.start();
        try {
            server.mComments = CommentsService.start(data);
        } catch (IOException ex) {
            System.err.println("Comments service not started on port " + CommentsService.PORT + ": " + ex);
        }
        return server;
    }

    public void stop() {
        mServer.stop(0);
        if (mComments != null) {
            mComments.stop(0);
        }
    }

    /** The address the app is to be pointed at (value for the medpulse.server setting). */
    public String url() {
        return mBase;
    }

    /** The brand-promo events (CP, WP, BI) received so far; see PromoService. */
    public List<Map<String, String>> promoEvents() {
        return mPromo.events();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        System.out.println("Back-end replacement on " + start(port, data).url());
    }

    // ---- endpoints -------------------------------------------------------------------------

    /** The configuration, with the resource updates' paths made addresses on this server. */
    private String config() throws IOException {
        JsonObject config = JsonParser.parseString(read("config.json")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> update : config.getAsJsonObject("resourceUpdates").entrySet()) {
            JsonObject value = update.getValue().getAsJsonObject();
            value.addProperty("url", absolute(str(value, "url")));
        }
        return config.toString();
    }

    /** {"<speciality>": {"articles": [item, ...]}} for each speciality asked, newest first, then its slideshows. */
    private String feed(Map<String, String> query) throws IOException {
        JsonObject result = new JsonObject();
        for (String speciality : query.getOrDefault("specialties", "").split(",")) {
            if (speciality.isEmpty()) continue;
            JsonArray items = new JsonArray();
            for (JsonElement e : articles()) {
                JsonObject article = e.getAsJsonObject();
                if (has(article.getAsJsonArray("specialties"), speciality)) {
                    items.add(feedItem(article));
                }
            }
            items.addAll(mPromo.feedItems(speciality));
            JsonObject holder = new JsonObject();
            holder.add("articles", items);
            result.add(speciality, holder);
        }
        return result.toString();
    }

    private JsonObject feedItem(JsonObject article) {
        JsonObject item = new JsonObject();
        item.addProperty("articleId", str(article, "id"));
        item.addProperty("title", str(article, "title"));
        item.addProperty("details", str(article, "details"));
        item.addProperty("thumbUrl", str(article, "image"));
        item.addProperty("date", str(article, "date"));
        item.addProperty("publication", str(article, "publication"));
        item.addProperty("uri", "/viewarticle/" + str(article, "id"));
        item.addProperty("articleType", article.has("type") ? article.get("type").getAsInt() : 0);
        for (String key : new String[]{"isSlideShow", "activityId", "parId", "tcid"}) {
            if (article.has(key)) item.add(key, article.get(key));
        }
        return item;
    }

    /** The article XML that MedpulseFeedParser reads. */
    private void article(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        JsonObject article = findArticle(query.get("id"));
        if (article == null) {
            send(exchange, 404, "text/plain", "no article " + query.get("id"));
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<article>");
        xml.append("<ipad-xml>").append(article.has("native") && !article.get("native").getAsBoolean() ? "fail" : "pass").append("</ipad-xml>");
        xml.append("<articletitle>").append(escape(str(article, "title"))).append("</articletitle>");
        xml.append("<publication>").append(escape(str(article, "publication"))).append("</publication>");
        xml.append("<publication-date>").append(escape(str(article, "date"))).append("</publication-date>");
        xml.append("<contributor-byline>").append(escape(str(article, "byline"))).append("</contributor-byline>");
        xml.append("<articlecontent>").append(str(article, "content")).append("</articlecontent>");
        if (article.has("disclosures")) {
            xml.append("<disclosures>").append(str(article, "disclosures")).append("</disclosures>");
        }
        if (article.has("references")) {
            xml.append("<references>");
            for (JsonElement e : article.getAsJsonArray("references")) {
                JsonObject reference = e.getAsJsonObject();
                xml.append("<reference id=\"").append(str(reference, "id")).append("\">")
                        .append(escape(str(reference, "text"))).append("</reference>");
            }
            xml.append("</references>");
        }
        if (article.has("videos")) {
            xml.append("<videos>");
            for (JsonElement e : article.getAsJsonArray("videos")) {
                xml.append("<video src=\"").append(escape(absolute(e.getAsString()))).append("\"/>");
            }
            xml.append("</videos>");
        }
        xml.append("<metasegvar><ssp>").append(escape(article.getAsJsonArray("specialties").get(0).getAsString()))
                .append("</ssp><cg>").append(escape(str(article, "publication"))).append("</cg></metasegvar>");
        xml.append("</article>");
        send(exchange, 200, "text/xml; charset=utf-8", xml.toString());
    }

    /** The web page of an article (/viewarticle/<id>), what web views and shared links open. */
    private void articlePage(HttpExchange exchange) throws IOException {
        JsonObject article = findArticle(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (article == null) {
            send(exchange, 404, "text/plain", "no article");
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8", "<html><head><title>" + escape(str(article, "title"))
                + "</title></head><body><h1>" + escape(str(article, "title")) + "</h1>" + str(article, "content") + "</body></html>");
    }

    /**
     * Matches every word of q (case-insensitive) over title, details and content; pages by rows and
     * page (0-based). With no hit, suggests the words of the articles closest to the query that do hit.
     */
    private String search(Map<String, String> query) throws IOException {
        String q = query.getOrDefault("q", "").trim().toLowerCase(Locale.US);
        int rows = Integer.parseInt(query.getOrDefault("rows", "20"));
        int page = Integer.parseInt(query.getOrDefault("page", "0"));
        List<JsonObject> hits = matches(q);
        JsonObject response = new JsonObject();
        response.addProperty("numFound", hits.size());
        response.addProperty("start", page * rows);
        JsonArray docs = new JsonArray();
        for (int i = page * rows; i < Math.min(hits.size(), (page + 1) * rows); i++) {
            JsonObject article = hits.get(i);
            JsonObject doc = new JsonObject();
            doc.addProperty("title", str(article, "title"));
            doc.addProperty("description", str(article, "details"));
            doc.addProperty("pubDisplay", str(article, "publication"));
            doc.addProperty("publicationDate", str(article, "date"));
            doc.addProperty("origContentType", "article");
            doc.addProperty("clientUrl", mBase + "/viewarticle/" + str(article, "id"));
            JsonArray multimedia = new JsonArray();
            multimedia.add("/images/" + str(article, "image"));
            doc.add("multimedia", multimedia);
            docs.add(doc);
        }
        response.add("docs", docs);
        JsonObject data = new JsonObject();
        data.add("response", response);
        if (hits.isEmpty() && !q.isEmpty()) {
            JsonArray suggestions = new JsonArray();
            String best = closestWord(q);
            if (best != null) {
                JsonObject suggestion = new JsonObject();
                suggestion.addProperty("query", best);
                suggestion.addProperty("hits", matches(best).size());
                JsonObject item = new JsonObject();
                item.add("suggestion", suggestion);
                suggestions.add(item);
            }
            JsonObject spellcheck = new JsonObject();
            spellcheck.add("suggestions", suggestions);
            data.add("spellcheck", spellcheck);
        }
        JsonObject result = new JsonObject();
        result.add("data", data);
        return result.toString();
    }

    private List<JsonObject> matches(String q) throws IOException {
        List<JsonObject> hits = new ArrayList<>();
        if (q.isEmpty()) return hits;
        for (JsonElement e : articles()) {
            JsonObject article = e.getAsJsonObject();
            String text = (str(article, "title") + " " + str(article, "details") + " " + str(article, "content")).toLowerCase(Locale.US);
            boolean all = true;
            for (String word : q.split("\\s+")) {
                all &= text.contains(word);
            }
            if (all) hits.add(article);
        }
        return hits;
    }

    /** The word of the articles' titles and details with the smallest edit distance to q (at most 2). */
    private String closestWord(String q) throws IOException {
        String best = null;
        int bestDistance = 3;
        for (JsonElement e : articles()) {
            JsonObject article = e.getAsJsonObject();
            for (String word : (str(article, "title") + " " + str(article, "details")).toLowerCase(Locale.US).split("[^a-z0-9]+")) {
                int distance = distance(q, word);
                if (word.length() > 2 && distance < bestDistance) {
                    best = word;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            previous = current;
        }
        return previous[b.length()];
    }

    /** [{"<idKey>": id, "thumbs": [{"img": path}]}] from a list file of the data folder. */
    private String thumbs(String file, String idKey) throws IOException {
        JsonArray result = new JsonArray();
        for (JsonElement e : JsonParser.parseString(read(file)).getAsJsonArray()) {
            JsonObject source = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty(idKey, str(source, "id"));
            JsonArray thumbs = new JsonArray();
            JsonObject thumb = new JsonObject();
            thumb.addProperty("img", str(source, "image"));
            thumbs.add(thumb);
            item.add("thumbs", thumbs);
            result.add(item);
        }
        return result.toString();
    }

    /** The posts of one blog as BlogParser reads them. */
    private String blog(Map<String, String> query) throws IOException {
        JsonArray result = new JsonArray();
        for (JsonElement e : JsonParser.parseString(read("blogs.json")).getAsJsonArray()) {
            JsonObject blog = e.getAsJsonObject();
            if (!str(blog, "id").equals(query.get("id"))) continue;
            for (JsonElement p : blog.getAsJsonArray("posts")) {
                JsonObject post = p.getAsJsonObject();
                JsonObject item = new JsonObject();
                item.addProperty("y:title", str(post, "title"));
                item.addProperty("thumb", str(post, "image"));
                item.addProperty("de", str(post, "details"));
                item.addProperty("url", mBase + "/pages/" + str(post, "page"));
                item.addProperty("link", mBase + "/pages/" + str(post, "page"));
                item.addProperty("date", post.get("date").getAsLong());
                result.add(item);
            }
        }
        return result.toString();
    }

    /** A file of the data folder's images or pages. */
    private void file(HttpExchange exchange, String folder, String type) throws IOException {
        String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        Path file = mData.resolve(folder).resolve(name);
        if (!Files.isRegularFile(file)) {
            file = mData.resolve(folder).resolve(name + ".html");
        }
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no file " + name);
            return;
        }
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    // ---- helpers ---------------------------------------------------------------------------

    interface Answer {
        String answer(Map<String, String> query) throws IOException;
    }

    private HttpHandler json(Answer answer) {
        return exchange -> {
            try {
                send(exchange, 200, "application/json; charset=utf-8", answer.answer(query(exchange)));
            } catch (RuntimeException ex) {
                send(exchange, 400, "text/plain", String.valueOf(ex.getMessage()));
            }
        };
    }

    private JsonArray articles() throws IOException {
        return JsonParser.parseString(read("articles.json")).getAsJsonArray();
    }

    private JsonObject findArticle(String id) throws IOException {
        for (JsonElement e : articles()) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** A path on this server as a full address; full addresses stay as they are. */
    private String absolute(String path) {
        return path.startsWith("/") ? mBase + path : path;
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(mData.resolve(file)), StandardCharsets.UTF_8);
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static boolean has(JsonArray array, String value) {
        if (array == null) return false;
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) return true;
        }
        return false;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
