/*
 * Plain stand-in for the GDPR geo look-up of the data compliance library
 * (com.welrafen.wbmddatacompliance, retrofit IGeoService). It locates every visitor in the
 * country its setting gives, system property "backend.geo.country" (ISO code, default "US"),
 * read on each request; it does no real IP geolocation.
 *   GET /geo/api/directories/service.svc/location/Europe -> the edge location fields, both nested
 *   under "data" (GeoResponse) and at the top level (GeoResponseLegacy).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class GeoService implements HttpHandler {

    private static final String PATH = "/geo/api/directories/service.svc/location/Europe";
    private static final Map<String, String> CONTINENTS = new HashMap<>();

    static {
        continent("EU", "AD", "AL", "AT", "BA", "BE", "BG", "BY", "CH", "CY", "CZ", "DE", "DK", "EE", "ES",
                "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LI", "LT", "LU", "LV", "MC", "MD",
                "ME", "MK", "MT", "NL", "NO", "PL", "PT", "RO", "RS", "RU", "SE", "SI", "SK", "SM", "UA", "VA");
        continent("NA", "US", "CA", "MX", "CU", "DO", "GT", "HN", "JM", "PA", "CR", "SV", "NI", "PR");
        continent("SA", "AR", "BO", "BR", "CL", "CO", "EC", "PE", "PY", "UY", "VE");
        continent("AS", "CN", "JP", "KR", "IN", "ID", "IL", "PK", "PH", "SG", "TH", "TR", "VN", "SA", "AE", "MY");
        continent("AF", "DZ", "EG", "ET", "GH", "KE", "MA", "NG", "TN", "ZA");
        continent("OC", "AU", "NZ", "FJ", "PG");
    }

    private static void continent(String continent, String... countries) {
        for (String country : countries) {
            CONTINENTS.put(country, continent);
        }
    }

    public GeoService(Path dataDir) {
        // The answer depends on the setting only; the data folder holds nothing for it.
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals(PATH)) {
                send(exchange, 404, "{\"error\":\"no such endpoint\"}");
                return;
            }
            String country = System.getProperty("backend.geo.country", "US").trim().toUpperCase(Locale.US);
            String continent = CONTINENTS.containsKey(country) ? CONTINENTS.get(country) : "";
            String name = new Locale("", country).getDisplayCountry(Locale.US);
            List<String> fields = Arrays.asList(
                    "edgecountrycode", country,
                    "edgetwolettercountry", country.toLowerCase(Locale.US),
                    "edgecountry", name,
                    "edgecontinentcode", continent,
                    "ip", exchange.getRemoteAddress().getAddress().getHostAddress(),
                    "transid", UUID.randomUUID().toString());
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < fields.size(); i += 2) {
                data.append(quote(fields.get(i))).append(':').append(quote(fields.get(i + 1))).append(',');
            }
            // {"edgecountrycode":..., ..., "data":{"edgecountrycode":..., ...}}
            String flat = data.substring(0, data.length() - 1);
            send(exchange, 200, "{" + flat + ",\"data\":{" + flat + "}}");
        } finally {
            exchange.close();
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
