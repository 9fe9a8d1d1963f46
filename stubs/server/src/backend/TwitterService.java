/*
 * Small working replacement of the Twitter services the app calls, built from the data folder:
 *   GET  /twitter/list                     the curated tweet list (twitter.json) as TwitterParser reads it.
 *   POST /twitter/oauth/request_token      plain sign-in stand-in: hands out a request token (no signature check).
 *   GET  /twitter/oauth/authorize          the sign-in page for that token; POST it with screen_name and
 *        (or /authenticate)                password of twitter-accounts.json: 302 to the app's callback
 *                                          (twitterapp://connect?oauth_token=..&oauth_verifier=..), or
 *                                          with "denied" when the user cancels.
 *   POST /twitter/oauth/access_token       the verifier for an access token of that account.
 * and the REST calls twitter4j makes for the app (under /twitter/api/1.1/, the user is the one of
 * the access token in the OAuth header): favorites/create, favorites/destroy, favorites/list,
 * statuses/update, statuses/show/<id>, statuses/user_timeline. Favourites and posted statuses are
 * stored (in memory) and answered from; errors come as {"errors":[{"code":..,"message":..}]}
 * (139 already favourited, 144 no such status, 187 duplicate status, 89 bad token).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterService implements HttpHandler {

    private static final String API = "/twitter/api/1.1/";
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Path mData;
    private final String mBase;
    /** request token -> callback; request token -> verifier / screen name once allowed */
    private final Map<String, String> mCallbacks = new ConcurrentHashMap<>();
    private final Map<String, String[]> mAllowed = new ConcurrentHashMap<>();
    /** access token -> screen name */
    private final Map<String, String> mAccessTokens = new ConcurrentHashMap<>();
    /** screen name -> ids of the statuses favourited, newest last */
    private final Map<String, Set<String>> mFavorites = new ConcurrentHashMap<>();
    /** statuses posted through statuses/update, by id */
    private final Map<String, JsonObject> mPosted = new ConcurrentHashMap<>();
    private final AtomicLong mNextId = new AtomicLong(System.currentTimeMillis() << 8);

    public TwitterService(Path data, String base) {
        mData = data;
        mBase = base;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = BackendServer.query(exchange);
            params.putAll(form(exchange.getRequestBody()));
            if (path.equals("/twitter/list")) {
                BackendServer.send(exchange, 200, "application/json; charset=utf-8", list().toString());
            } else if (path.startsWith("/twitter/oauth/")) {
                oauth(exchange, path.substring("/twitter/oauth/".length()), params);
            } else if (path.startsWith(API)) {
                rest(exchange, path.substring(API.length()), params);
            } else {
                error(exchange, 404, 34, "Sorry, that page does not exist.");
            }
        } finally {
            exchange.close();
        }
    }

    // ---- the curated list -------------------------------------------------------------------

    /** The tweets of every list of twitter.json, with image and page names made into addresses (a tweet without a link has no page). */
    private JsonArray list() throws IOException {
        JsonArray result = new JsonArray();
        for (JsonElement list : JsonParser.parseString(read("twitter.json")).getAsJsonArray()) {
            JsonArray tweets = list.getAsJsonObject().getAsJsonArray("tweets");
            if (tweets == null) continue;
            for (JsonElement e : tweets) {
                JsonObject tweet = e.getAsJsonObject().deepCopy();
                if (tweet.has("page")) tweet.addProperty("resolvedUrl", mBase + "/pages/" + BackendServer.str(tweet, "page"));
                tweet.remove("page");
                addresses(tweet);
                result.add(tweet);
            }
        }
        return result;
    }

    private void addresses(JsonObject tweet) {
        JsonObject user = tweet.getAsJsonObject("user");
        user.addProperty("profile_image_url", mBase + "/images/" + BackendServer.str(user, "avatar"));
        user.remove("avatar");
        JsonArray media = tweet.getAsJsonObject("entities").getAsJsonArray("media");
        if (media != null) {
            for (JsonElement m : media) {
                m.getAsJsonObject().addProperty("media_url", mBase + "/images/" + BackendServer.str(m.getAsJsonObject(), "media_url"));
            }
        }
        if (tweet.has("retweeted_status")) {
            addresses(tweet.getAsJsonObject("retweeted_status"));
        }
    }

    // ---- OAuth ------------------------------------------------------------------------------

    private void oauth(HttpExchange exchange, String step, Map<String, String> params) throws IOException {
        Map<String, String> header = oauthHeader(exchange);
        String method = exchange.getRequestMethod();
        if (step.equals("request_token") && method.equals("POST")) {
            String token = UUID.randomUUID().toString();
            // A request without a callback gets oob. Twitter answers an oob sign-in with a page
            // showing a PIN, while allow() here still redirects to
            // oob?oauth_token=...&oauth_verifier=....
            mCallbacks.put(token, params.getOrDefault("oauth_callback", header.getOrDefault("oauth_callback", "oob")));
            BackendServer.send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret="
                    + UUID.randomUUID() + "&oauth_callback_confirmed=true");
        } else if ((step.equals("authorize") || step.equals("authenticate")) && method.equals("GET")) {
            signInPage(exchange, params.get("oauth_token"), "");
        } else if ((step.equals("authorize") || step.equals("authenticate")) && method.equals("POST")) {
            allow(exchange, params);
        } else if (step.equals("access_token") && method.equals("POST")) {
            String token = header.get("oauth_token");
            String verifier = params.containsKey("oauth_verifier") ? params.get("oauth_verifier") : header.get("oauth_verifier");
            String[] allowed = token == null ? null : mAllowed.get(token);
            if (allowed == null || !allowed[0].equals(verifier)) {
                error(exchange, 401, 89, "Invalid or expired token.");
                return;
            }
            mAllowed.remove(token);
            JsonObject account = account(allowed[1]);
            String access = account.get("id").getAsString() + "-" + UUID.randomUUID();
            mAccessTokens.put(access, allowed[1]);
            BackendServer.send(exchange, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret="
                    + UUID.randomUUID() + "&user_id=" + account.get("id").getAsString() + "&screen_name=" + allowed[1]);
        } else {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private void signInPage(HttpExchange exchange, String token, String message) throws IOException {
        if (token == null || !mCallbacks.containsKey(token)) {
            BackendServer.send(exchange, 403, "text/html; charset=utf-8", "<html><body><p>This page is no longer valid.</p></body></html>");
            return;
        }
        String page = "<html><body><h1>Authorize Medpulse to use your account?</h1><p>" + message + "</p>"
                + "<form method=\"post\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
                + "<input name=\"screen_name\" placeholder=\"Username\"><input name=\"password\" type=\"password\" placeholder=\"Password\">"
                + "<button name=\"allow\" value=\"1\">Authorize app</button><button name=\"cancel\" value=\"1\">Cancel</button></form></body></html>";
        BackendServer.send(exchange, 200, "text/html; charset=utf-8", page);
    }

    /** The sign-in form: the account's password allows the token, Cancel denies it. */
    private void allow(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = params.get("oauth_token");
        String callback = token == null ? null : mCallbacks.get(token);
        if (callback == null) {
            signInPage(exchange, token, "");
            return;
        }
        String target;
        if (params.containsKey("cancel")) {
            target = callback + "?denied=" + token;
        } else {
            JsonObject account = account(params.get("screen_name"));
            if (account == null || !BackendServer.str(account, "password").equals(params.get("password"))) {
                signInPage(exchange, token, "The username and password you entered did not match our records.");
                return;
            }
            String verifier = UUID.randomUUID().toString();
            mAllowed.put(token, new String[]{verifier, BackendServer.str(account, "screen_name")});
            target = callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier;
        }
        mCallbacks.remove(token);
        exchange.getResponseHeaders().set("Location", target);
        BackendServer.send(exchange, 302, "text/plain", "");
    }

    private JsonObject account(String screenName) throws IOException {
        for (JsonElement e : JsonParser.parseString(read("twitter-accounts.json")).getAsJsonArray()) {
            if (BackendServer.str(e.getAsJsonObject(), "screen_name").equalsIgnoreCase(String.valueOf(screenName))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- REST -------------------------------------------------------------------------------

    private void rest(HttpExchange exchange, String call, Map<String, String> params) throws IOException {
        // Only the oauth_token named in the Authorization header is looked up. The consumer key,
        // nonce, timestamp and signature that Twitter checks on every call are ignored here, so
        // any request that names a token issued by access_token is served as that account.
        String user = mAccessTokens.get(oauthHeader(exchange).getOrDefault("oauth_token", ""));
        if (user == null) {
            error(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        Set<String> favorites = mFavorites.computeIfAbsent(user, u -> new LinkedHashSet<>());
        String id = params.get("id");
        if (call.equals("favorites/create.json")) {
            JsonObject status = status(id, user);
            if (status == null) {
                error(exchange, 404, 144, "No status found with that ID.");
            } else if (!favorites.add(id)) {
                error(exchange, 403, 139, "You have already favorited this status.");
            } else {
                ok(exchange, status(id, user));
            }
        } else if (call.equals("favorites/destroy.json")) {
            if (!favorites.remove(id)) {
                error(exchange, 404, 144, "No status found with that ID.");
            } else {
                ok(exchange, status(id, user));
            }
        } else if (call.equals("favorites/list.json")) {
            JsonArray result = new JsonArray();
            List<String> ids = new ArrayList<>(favorites);
            for (int i = ids.size() - 1; i >= 0; i--) {
                JsonObject status = status(ids.get(i), user);
                if (status != null) result.add(status);
            }
            ok(exchange, result);
        } else if (call.equals("statuses/update.json")) {
            update(exchange, user, params);
        } else if (call.startsWith("statuses/show")) {
            JsonObject status = status(id != null ? id : call.replaceAll("\\D", ""), user);
            if (status == null) {
                error(exchange, 404, 144, "No status found with that ID.");
            } else {
                ok(exchange, status);
            }
        } else if (call.equals("statuses/user_timeline.json")) {
            String screenName = params.getOrDefault("screen_name", user);
            JsonArray result = new JsonArray();
            List<JsonObject> posted = new ArrayList<>(mPosted.values());
            posted.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
            for (JsonObject status : posted) {
                if (status.getAsJsonObject("user").get("screen_name").getAsString().equalsIgnoreCase(screenName)) {
                    result.add(decorate(status, user));
                }
            }
            ok(exchange, result);
        } else {
            error(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private void update(HttpExchange exchange, String user, Map<String, String> params) throws IOException {
        String text = params.getOrDefault("status", "").trim();
        // The limit counts the UTF-16 chars of the trimmed text. Twitter instead weighs
        // characters, counting each link as 23 and many scripts as 2 each, so text near 280 can be
        // judged differently here.
        if (text.isEmpty() || text.length() > 280) {
            error(exchange, 403, 186, "Status is over 280 characters or empty.");
            return;
        }
        String replyTo = params.get("in_reply_to_status_id");
        if (replyTo != null && status(replyTo, user) == null) {
            error(exchange, 404, 144, "No status found with that ID.");
            return;
        }
        for (JsonObject status : mPosted.values()) {
            if (status.get("text").getAsString().equals(text)
                    && status.getAsJsonObject("user").get("screen_name").getAsString().equals(user)) {
                error(exchange, 403, 187, "Status is a duplicate.");
                return;
            }
        }
        JsonObject account = account(user);
        // Statuses built here carry only id, id_str, created_at, text, user, an optional
        // in_reply_to_status_id and favorited. Twitter's statuses also hold entities, retweet and
        // favourite counts, source, the _str reply ids and more, and its user object has many more
        // fields than id, name and screen_name.
        JsonObject status = new JsonObject();
        String id = String.valueOf(mNextId.incrementAndGet());
        status.addProperty("id", Long.parseLong(id));
        status.addProperty("id_str", id);
        status.addProperty("created_at", twitterDate(new Date()));
        status.addProperty("text", text);
        if (replyTo != null) {
            status.addProperty("in_reply_to_status_id", Long.parseLong(replyTo));
        }
        JsonObject author = new JsonObject();
        author.addProperty("id", account.get("id").getAsLong());
        author.addProperty("name", BackendServer.str(account, "name"));
        author.addProperty("screen_name", user);
        status.add("user", author);
        mPosted.put(id, status);
        ok(exchange, decorate(status, user));
    }

    /** A status of the curated list or one posted here, as the REST API gives it; null if none. */
    private JsonObject status(String id, String user) throws IOException {
        if (id == null) return null;
        if (mPosted.containsKey(id)) {
            return decorate(mPosted.get(id), user);
        }
        for (JsonElement e : list()) {
            JsonObject tweet = e.getAsJsonObject();
            if (BackendServer.str(tweet, "id").equals(id)) {
                JsonObject status = new JsonObject();
                status.addProperty("id", Long.parseLong(id));
                status.addProperty("id_str", id);
                status.addProperty("created_at", BackendServer.str(tweet, "created_at"));
                status.addProperty("text", BackendServer.str(tweet, "text"));
                status.add("user", tweet.getAsJsonObject("user"));
                return decorate(status, user);
            }
        }
        return null;
    }

    private JsonObject decorate(JsonObject status, String user) {
        JsonObject copy = status.deepCopy();
        copy.addProperty("favorited", mFavorites.getOrDefault(user, new LinkedHashSet<>()).contains(BackendServer.str(status, "id_str")));
        return copy;
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static String twitterDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static Map<String, String> oauthHeader(HttpExchange exchange) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                result.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
            }
        }
        return result;
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    private static void ok(HttpExchange exchange, JsonElement body) throws IOException {
        BackendServer.send(exchange, 200, "application/json; charset=utf-8", body.toString());
    }

    private static void error(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        BackendServer.send(exchange, status, "application/json; charset=utf-8", body.toString());
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(mData.resolve(file)), StandardCharsets.UTF_8);
    }
}
