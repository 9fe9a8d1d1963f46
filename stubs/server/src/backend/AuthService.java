/*
 * Plain stand-in for the sign-in service of the authentication library
 * (com.beltenex.wbmdproffesionalauthentication). It signs in the users of its data folder
 * (users.json) and refuses everyone else; it is not a real identity service.
 *   POST /auth/login  form: grant_type=password, username, password -> the OAuth JSON the app
 *                     parses (OAuthResponseParser), with a session token made for this login;
 *                     form: grant_type=refresh_token, token -> the same JSON with a new token.
 *                     A refused sign-in answers HTTP 401 with {status:0, errorCode, errorMessage}.
 *   GET  /auth/registrationdata -> registration.json (professions per country, specialties).
 *   GET  /auth/register         -> a page saying this stand-in registers nobody.
 * The "env" query parameter the app adds (debug environment switcher) is accepted and ignored:
 * the stand-in is every environment at once. Sessions live in memory only.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AuthService implements HttpHandler {

    private static final String COOKIE_NAME = "medpulse_session";

    private final Path mUsersFile;
    private final Path mRegistrationFile;
    /** session token -> user name */
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    public AuthService(Path dataDir) {
        mUsersFile = dataDir.resolve("users.json");
        mRegistrationFile = dataDir.resolve("registration.json");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/auth/login") && method.equals("POST")) {
                login(exchange);
            } else if (path.equals("/auth/registrationdata") && method.equals("GET")) {
                send(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(mRegistrationFile));
            } else if (path.equals("/auth/register") && method.equals("GET")) {
                send(exchange, 200, "text/html; charset=utf-8", ("<html><body><h1>Registration</h1>"
                        + "<p>This sign-in stand-in registers nobody. Log in with an account of its users.json.</p>"
                        + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                sendError(exchange, 404, 404, "No such endpoint: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 500, 500, "Sign-in service error: " + e);
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        String grantType = form.containsKey("grant_type") ? form.get("grant_type") : "password";
        Map<String, Object> user = null;
        if (grantType.equals("password")) {
            user = findUser(form.get("username"));
            if (user == null || !samePassword(String.valueOf(user.get("password")), form.get("password"))) {
                sendError(exchange, 401, 100, "Username or password are invalid");
                return;
            }
        } else if (grantType.equals("refresh_token")) {
            String username = form.get("token") == null ? null : mSessions.remove(form.get("token"));
            user = username == null ? null : findUser(username);
            if (user == null) {
                sendError(exchange, 401, 101, "Your session has expired. Please log in again.");
                return;
            }
        } else {
            sendError(exchange, 400, 400, "Unsupported grant_type: " + grantType);
            return;
        }

        String token = newToken();
        mSessions.put(token, String.valueOf(user.get("username")));
        String cookie = COOKIE_NAME + "=" + token + "; Path=/; HttpOnly";

        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", 1L);
        answer.put("errorCode", 200L);
        answer.put("errorMessage", "");
        answer.put("token", token);
        List<Object> cookieNames = new ArrayList<>();
        cookieNames.add(COOKIE_NAME);
        answer.put("cookiename", cookieNames);
        Map<String, Object> headers = new LinkedHashMap<>();
        headers.put("Set-Cookie", cookie);
        answer.put("headers", headers);
        // Everything of the user's record but the credentials: profile, adTargeting,
        // profilesegvar, livefyreUsers (each only when the record has it).
        for (Map.Entry<String, Object> entry : user.entrySet()) {
            if (!entry.getKey().equals("username") && !entry.getKey().equals("password")) {
                answer.put(entry.getKey(), entry.getValue());
            }
        }
        exchange.getResponseHeaders().add("Set-Cookie", cookie);
        send(exchange, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> findUser(String username) throws IOException {
        if (username == null) {
            return null;
        }
        String text = new String(Files.readAllBytes(mUsersFile), StandardCharsets.UTF_8);
        for (Object record : (List<Object>) Json.parse(text)) {
            Map<String, Object> user = (Map<String, Object>) record;
            if (username.trim().equalsIgnoreCase(String.valueOf(user.get("username")))) {
                return user;
            }
        }
        return null;
    }

    private static boolean samePassword(String expected, String given) {
        return given != null && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                given.getBytes(StandardCharsets.UTF_8));
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        mRandom.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        return token.toString();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void sendError(HttpExchange exchange, int httpStatus, int errorCode, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("status", 0L);
        error.put("errorCode", (long) errorCode);
        error.put("errorMessage", message);
        send(exchange, httpStatus, "application/json; charset=utf-8", Json.write(error).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Minimal JSON reader and writer (JDK only): objects become LinkedHashMap, arrays ArrayList,
     * numbers Long or Double, plus String, Boolean and null.
     */
    static final class Json {
        private final String mText;
        private int mPos;

        private Json(String text) {
            mText = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skipSpace();
            if (json.mPos != text.length()) {
                throw json.error("trailing text");
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (mPos >= mText.length()) {
                throw error("unexpected end");
            }
            char c = mText.charAt(mPos);
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                mPos++;
                skipSpace();
                if (peek('}')) {
                    return object;
                }
                do {
                    skipSpace();
                    String key = string();
                    skipSpace();
                    expect(':');
                    object.put(key, value());
                    skipSpace();
                } while (peek(','));
                expect('}');
                return object;
            } else if (c == '[') {
                List<Object> array = new ArrayList<>();
                mPos++;
                skipSpace();
                if (peek(']')) {
                    return array;
                }
                do {
                    array.add(value());
                    skipSpace();
                } while (peek(','));
                expect(']');
                return array;
            } else if (c == '"') {
                return string();
            } else if (mText.startsWith("true", mPos)) {
                mPos += 4;
                return Boolean.TRUE;
            } else if (mText.startsWith("false", mPos)) {
                mPos += 5;
                return Boolean.FALSE;
            } else if (mText.startsWith("null", mPos)) {
                mPos += 4;
                return null;
            }
            int start = mPos;
            while (mPos < mText.length() && "+-0123456789.eE".indexOf(mText.charAt(mPos)) >= 0) {
                mPos++;
            }
            String number = mText.substring(start, mPos);
            if (number.isEmpty()) {
                throw error("unexpected character");
            }
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                if (mPos >= mText.length()) {
                    throw error("unterminated string");
                }
                char c = mText.charAt(mPos++);
                if (c == '"') {
                    return out.toString();
                } else if (c == '\\') {
                    char e = mText.charAt(mPos++);
                    switch (e) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u':
                            out.append((char) Integer.parseInt(mText.substring(mPos, mPos + 4), 16));
                            mPos += 4;
                            break;
                        default: out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
        }

        private void skipSpace() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        private boolean peek(char c) {
            if (mPos < mText.length() && mText.charAt(mPos) == c) {
                mPos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw error("expected '" + c + "'");
            }
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + mPos);
        }

        @SuppressWarnings("unchecked")
        static String write(Object value) {
            if (value == null) {
                return "null";
            } else if (value instanceof String) {
                return quote((String) value);
            } else if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    if (out.length() > 1) {
                        out.append(',');
                    }
                    out.append(quote(entry.getKey())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            } else if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<Object>) value) {
                    if (out.length() > 1) {
                        out.append(',');
                    }
                    out.append(write(item));
                }
                return out.append(']').toString();
            }
            return String.valueOf(value);
        }

        static String quote(String text) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            return out.append('"').toString();
        }
    }
}
