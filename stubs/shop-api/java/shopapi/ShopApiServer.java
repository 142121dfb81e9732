/*
 * Stands in for the shop's API (the Laravel JSON backend behind ApiService), which can't be
 * reached here: a small HTTP server on 127.0.0.1 that serves every ApiService path under /api/
 * from the in-memory state of ShopStore, plus the images those replies name.
 */
package shopapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Start with {@link #start(int)}, point the app at {@link #baseUrl()}, {@link #stop()} when
 * done. Catalogue reads, store settings, pages, login and register are public; every other
 * customer/ path needs "Authorization: Bearer &lt;token&gt;".
 */
public final class ShopApiServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Path segments after these are ids or slugs; the route name shows them as "{}". */
    private static final List<String> PARENTS = List.of("products", "items", "orders", "pages");

    private final HttpServer http;
    private final ExecutorService executor;
    private final JsonObject seed;
    private volatile ShopStore store;

    private ShopApiServer(HttpServer http, ExecutorService executor, JsonObject seed) {
        this.http = http;
        this.executor = executor;
        this.seed = seed;
        this.store = new ShopStore(seed, root());
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port), seeded from shop-data.json on the classpath. */
    public static ShopApiServer start(int port) throws IOException {
        JsonObject seed;
        try (InputStream in = ShopApiServer.class.getResourceAsStream("/shop-data.json")) {
            if (in == null) throw new IOException("shop-data.json is not on the classpath");
            seed = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "shop-api");
            thread.setDaemon(true);
            return thread;
        });
        ShopApiServer server = new ShopApiServer(http, executor, seed);
        http.createContext("/", server::handle);
        http.setExecutor(executor);
        http.start();
        return server;
    }

    /** Runs standalone: {@code java shopapi.ShopApiServer [port]} (default 8080). */
    public static void main(String[] args) throws IOException {
        ShopApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Shop API stand-in at " + server.baseUrl());
    }

    /** "http://127.0.0.1:PORT/api/", the value for the app's base URL. */
    public String baseUrl() {
        return root() + "api/";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Drops every customer change, cart, order, token and upload: back to the data file. */
    public void reset() {
        store = new ShopStore(seed, root());
    }

    // ---- state for tests to check ----

    /** The customer as the profile endpoint shows it, or null. */
    public JsonObject customer(String phone) {
        return read(s -> s.byPhone(phone) == null ? null : s.profile(s.byPhone(phone)));
    }

    /** The customer's cart as GET customer/cart shows it ({items, subtotal, total}), or null. */
    public JsonObject cartOf(String phone) {
        return read(s -> s.byPhone(phone) == null ? null : s.cart(s.byPhone(phone)));
    }

    /** The customer's orders with their items, newest first, or null. */
    public JsonArray ordersOf(String phone) {
        return read(s -> {
            ShopStore.Customer c = s.byPhone(phone);
            if (c == null) return null;
            JsonArray out = new JsonArray();
            s.orders(c).forEach(o -> out.add(s.order(c, o.getAsJsonObject().get("id").getAsLong())));
            return out;
        });
    }

    /** The device tokens registered for the customer (empty when none or unknown). */
    public List<String> deviceTokensOf(String phone) {
        return read(s -> s.byPhone(phone) == null ? List.of() : new ArrayList<>(s.byPhone(phone).deviceTokens));
    }

    public JsonArray contactMessages() {
        return read(ShopStore::contactMessages);
    }

    /** Changes one store setting (as the shop's admin would) until the next reset. */
    public void setStoreSetting(String key, String value) {
        read(s -> {
            s.setSetting(key, value);
            return null;
        });
    }

    /** Adds an active category (as the shop's admin would) until the next reset. */
    public void addCategory(long id, Long parentId, String name, int sortOrder) {
        read(s -> {
            s.addCategory(id, parentId, name, sortOrder);
            return null;
        });
    }

    /** Changes one page's HTML content (as the shop's admin would) until the next reset. */
    public void setPageContent(String slug, String content) {
        read(s -> {
            s.setPageContent(slug, content);
            return null;
        });
    }

    /** Signs in as the app does and returns the new token, or null when phone or password is wrong. */
    public String login(String phone, String password) {
        return read(s -> {
            ShopStore.Customer c = s.byPhone(phone);
            return c != null && c.password.equals(password) ? s.issueToken(c) : null;
        });
    }

    private <T> T read(Function<ShopStore, T> reader) {
        ShopStore s = store;
        synchronized (s) {
            return reader.apply(s);
        }
    }

    // ---- HTTP ----

    private String root() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            try {
                if (path.startsWith("/api/")) {
                    ShopStore s = store;
                    JsonObject reply;
                    int[] status = {200};
                    // The store lock serves API calls one at a time, so they never interleave as
                    // concurrent requests can on a Laravel server.
                    synchronized (s) {
                        reply = new Call(s, exchange, path.substring("/api/".length()), body).route(status);
                    }
                    send(exchange, status[0], "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
                } else if (exchange.getRequestMethod().equals("GET")) {
                    serveFile(exchange, path.substring(1));
                } else {
                    throw new ShopStore.ApiError(405, "Method not allowed.", null);
                }
            } catch (ShopStore.ApiError e) {
                JsonObject error = new JsonObject();
                error.addProperty("message", e.getMessage());
                if (e.errors != null) error.add("errors", e.errors);
                send(exchange, e.status, "application/json; charset=utf-8", GSON.toJson(error).getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(exchange, 500, "application/json; charset=utf-8", "{\"message\":\"Server Error\"}".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Seeded images come from the classpath (images/...), pictures customers uploaded from memory. */
    private void serveFile(HttpExchange exchange, String path) throws IOException {
        if (path.contains("..")) throw new ShopStore.ApiError(404, "Not Found.", null);
        ShopStore.Upload upload = read(s -> s.uploads.get(path));
        if (upload != null) {
            send(exchange, 200, upload.contentType(), upload.bytes());
            return;
        }
        if (path.startsWith("images/")) {
            try (InputStream in = ShopApiServer.class.getResourceAsStream("/" + path)) {
                if (in != null) {
                    String type = path.endsWith(".svg") ? "image/svg+xml"
                            : path.endsWith(".png") ? "image/png" : "application/octet-stream";
                    send(exchange, 200, type, in.readAllBytes());
                    return;
                }
            }
        }
        throw new ShopStore.ApiError(404, "Not Found.", null);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One API request: its route name, path ids, query, body and the caller's token. */
    private static final class Call {
        private final ShopStore s;
        private final HttpExchange exchange;
        private final String[] segments;
        private final String route;
        private final Map<String, String> query = new HashMap<>();
        private final byte[] body;

        Call(ShopStore s, HttpExchange exchange, String path, byte[] body) {
            this.s = s;
            this.exchange = exchange;
            this.body = body;
            segments = path.replaceAll("/+$", "").split("/");
            StringBuilder name = new StringBuilder(exchange.getRequestMethod());
            for (int i = 1; i < segments.length; i++) {
                name.append(i == 1 ? " " : "/").append(PARENTS.contains(segments[i - 1]) ? "{}" : segments[i]);
            }
            route = segments[0].equals("customer") ? name.toString() : "";
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }

        /** Answers the request from the store; status[0] is set when it isn't 200. */
        JsonObject route(int[] status) {
            switch (route) {
                case "POST login": return ok("تم تسجيل الدخول بنجاح", s.login(json()));
                case "POST register": {
                    Multipart form = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    status[0] = 201;
                    return ok("تم إنشاء الحساب بنجاح", s.register(form.fields, form.file));
                }
                case "GET sliders": return ok(null, s.sliders());
                case "GET categories": return ok(null, s.categories());
                case "GET products": {
                    String category = query.get("category_id");
                    return ok(null, s.products(category == null || category.isEmpty() ? null : id(category)));
                }
                case "GET products/{}": return ok(null, s.product(id(segments[2])));
                case "GET store-settings": return ok(null, s.settings());
                case "GET pages/{}": return ok(null, s.page(segments[2]));
                case "POST logout":
                    me();
                    s.revoke(token());
                    return ok("تم تسجيل الخروج بنجاح", null);
                case "POST notifications/device-token":
                    s.addDeviceToken(me(), json());
                    return ok("تم تسجيل رمز الإشعارات", null);
                case "DELETE notifications/device-token":
                    s.removeDeviceToken(me(), json());
                    return ok("تم إلغاء تسجيل رمز الإشعارات", null);
                case "POST contact-messages":
                    s.addContactMessage(me(), json());
                    status[0] = 201;
                    return ok("تم إرسال رسالتك بنجاح", null);
                case "GET cart": return ok(null, s.cart(me()));
                case "POST cart/items": {
                    ShopStore.Customer c = me();
                    s.addToCart(c, json());
                    return ok("تمت إضافة المنتج إلى السلة", s.cart(c));
                }
                case "PATCH cart/items/{}": {
                    ShopStore.Customer c = me();
                    s.updateCartLine(c, id(segments[3]), json());
                    return ok("تم تحديث الكمية", s.cart(c));
                }
                case "DELETE cart/items/{}": {
                    ShopStore.Customer c = me();
                    s.removeCartLine(c, id(segments[3]), query.get("spec_key"));
                    return ok("تم حذف المنتج من السلة", s.cart(c));
                }
                case "DELETE cart/items": {
                    ShopStore.Customer c = me();
                    s.clearCart(c);
                    return ok("تم إفراغ السلة", s.cart(c));
                }
                case "GET profile": return ok(null, s.profile(me()));
                case "PUT profile": return ok("تم تحديث الملف الشخصي", s.updateProfile(me(), json()));
                case "POST profile/image": {
                    ShopStore.Customer c = me();
                    Multipart form = Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    return ok("تم تحديث الصورة الشخصية", s.updateImage(c, form.file));
                }
                case "PATCH profile/password":
                    s.changePassword(me(), json());
                    return ok("تم تغيير كلمة المرور بنجاح", null);
                case "GET orders": return ok(null, s.orders(me()));
                case "GET orders/{}":
                case "GET orders/{}/invoice": return ok(null, s.order(me(), id(segments[2])));
                case "POST orders": {
                    ShopStore.Customer c = me();
                    status[0] = 201;
                    return ok("تم إرسال الطلب بنجاح", s.placeOrder(c, json()));
                }
                default:
                    // Laravel's message names the full path with its api/ prefix, but this one
                    // leaves the prefix out.
                    throw new ShopStore.ApiError(404, "The route " + String.join("/", segments) + " could not be found.", null);
            }
        }

        /** The signed-in customer, or 401 as Laravel's auth middleware answers. */
        private ShopStore.Customer me() {
            ShopStore.Customer c = s.byToken(token());
            if (c == null) throw new ShopStore.ApiError(401, "Unauthenticated.", null);
            return c;
        }

        private String token() {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            return header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : null;
        }

        /** The JSON body; a missing or broken one reads as empty input, so the rules report it. */
        private JsonObject json() {
            try {
                // The body is read as JSON whatever its Content-Type, while Laravel reads JSON
                // input only when the request declares a JSON content type.
                JsonElement parsed = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        /** A path or query id; anything not a number finds nothing, as route binding does. */
        private static long id(String raw) {
            try {
                return Long.parseLong(raw);
            } catch (NumberFormatException e) {
                throw new ShopStore.ApiError(404, "Not Found.", null);
            }
        }

        private static JsonObject ok(String message, JsonElement data) {
            JsonObject reply = new JsonObject();
            reply.addProperty("status", true);
            reply.addProperty("message", message == null ? "تمت العملية بنجاح" : message);
            if (data != null) reply.add("data", data);
            return reply;
        }
    }
}
