/*
 * Plain stand-in for the brand-promo ad services: the slideshow server and the event servers of the
 * communication platform (CP), the presentation tracker (WP) and the brand beacon (BI). It is not an
 * ad server: it serves the slideshows of its data folder (slideshows.json) and keeps the events it
 * receives in memory, in the order they came, for tests to read (BackendServer#promoEvents()).
 *   GET /slideshow/<id>?responsetype=manifest -> {"title", "slides": [{"title", "text", "image"}]}
 *                                                 (page links of the text made full addresses)
 *   GET /promo/cp/events.json?event=<json>     -> records the event object's fields, type "cp"
 *   GET /promo/activity/viewpresentation?...   -> records action, activityId, parId, type "wp"
 *   GET /promo/pi/...?...                      -> records the query, type "bi"
 * Each event is answered with {"status": 1, "received": <events so far>}.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PromoService implements HttpHandler {

    private final Path mData;
    private final String mBase;
    private final List<Map<String, String>> mEvents = Collections.synchronizedList(new ArrayList<>());

    public PromoService(Path data, String base) {
        mData = data;
        mBase = base;
    }

    /** A copy of the events received so far, each with its "type" (cp, wp or bi) and fields. */
    public List<Map<String, String>> events() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    /** The slideshows as feed items for one speciality, each with its slideshow address as uri. */
    JsonArray feedItems(String speciality) throws IOException {
        JsonArray items = new JsonArray();
        for (JsonElement e : slideshows()) {
            JsonObject show = e.getAsJsonObject();
            boolean listed = false;
            for (JsonElement s : show.getAsJsonArray("specialties")) {
                listed |= s.getAsString().equals(speciality);
            }
            if (!listed) continue;
            JsonObject item = new JsonObject();
            for (String key : new String[]{"title", "details", "date", "publication", "activityId", "parId", "tcid", "orientationLock"}) {
                item.addProperty(key, BackendServer.str(show, key));
            }
            item.addProperty("articleId", BackendServer.str(show, "id"));
            item.addProperty("thumbUrl", BackendServer.str(show, "image"));
            item.addProperty("uri", "/slideshow/" + BackendServer.str(show, "id"));
            item.addProperty("articleType", show.get("articleType").getAsInt());
            item.addProperty("isSlideShow", !show.has("isBrand"));
            item.addProperty("isBrand", show.has("isBrand") && show.get("isBrand").getAsBoolean());
            items.add(item);
        }
        return items;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = BackendServer.query(exchange);
        if (path.startsWith("/slideshow/")) {
            slideshow(exchange, path.substring("/slideshow/".length()), query);
            return;
        }
        Map<String, String> event = new LinkedHashMap<>();
        if (path.equals("/promo/cp/events.json") && query.containsKey("event")) {
            event.put("type", "cp");
            for (Map.Entry<String, JsonElement> field : JsonParser.parseString(query.get("event")).getAsJsonObject().entrySet()) {
                event.put(field.getKey(), field.getValue().isJsonNull() ? null : field.getValue().getAsString());
            }
        } else if (path.equals("/promo/activity/viewpresentation")) {
            event.put("type", "wp");
            event.putAll(query);
        } else if (path.startsWith("/promo/pi/")) {
            event.put("type", "bi");
            event.putAll(query);
        } else {
            BackendServer.send(exchange, 404, "text/plain", "no promo endpoint " + path);
            return;
        }
        mEvents.add(event);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.addProperty("received", mEvents.size());
        BackendServer.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private void slideshow(HttpExchange exchange, String id, Map<String, String> query) throws IOException {
        JsonObject show = null;
        for (JsonElement e : slideshows()) {
            if (BackendServer.str(e.getAsJsonObject(), "id").equals(id)) show = e.getAsJsonObject();
        }
        if (show == null || !"manifest".equals(query.get("responsetype"))) {
            BackendServer.send(exchange, 404, "text/plain", show == null ? "no slideshow " + id : "only responsetype=manifest is served");
            return;
        }
        JsonObject manifest = new JsonObject();
        manifest.addProperty("title", BackendServer.str(show, "title"));
        JsonArray slides = new JsonArray();
        for (JsonElement e : show.getAsJsonArray("slides")) {
            JsonObject slide = e.getAsJsonObject().deepCopy();
            slide.addProperty("image", mBase + "/images/" + BackendServer.str(slide, "image"));
            slide.addProperty("text", BackendServer.str(slide, "text").replace("href=\"/", "href=\"" + mBase + "/"));
            slides.add(slide);
        }
        manifest.add("slides", slides);
        BackendServer.send(exchange, 200, "application/json; charset=utf-8", manifest.toString());
    }

    private JsonArray slideshows() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(mData.resolve("slideshows.json")), StandardCharsets.UTF_8)).getAsJsonArray();
    }
}
