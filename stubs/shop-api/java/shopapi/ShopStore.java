/*
 * Stands in for the shop's API (Laravel backend): the store's state and rules, held in memory
 * and seeded from shop-data.json. Callers synchronize on the instance.
 */
package shopapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Catalogue data stays as the seed's JSON objects (image paths relative to the server root,
 * made absolute on the way out); customers, carts, orders, tokens and messages are small
 * objects built as requests arrive.
 */
final class ShopStore {
    /** The app's phone rule (ProfileActivity.PHONE_REGEX), enforced here as the server's. */
    static final String PHONE_RULE = "^\\+?[0-9]{8,15}$";
    private static final String EMAIL_RULE = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";

    /** A failed rule or lookup, answered as Laravel does: a status, a message and, for 422, errors by field. */
    static final class ApiError extends RuntimeException {
        final int status;
        final JsonObject errors;

        ApiError(int status, String message, JsonObject errors) {
            super(message);
            this.status = status;
            this.errors = errors;
        }

        static ApiError invalid(String field, String message) {
            JsonObject errors = new JsonObject();
            JsonArray list = new JsonArray();
            list.add(message);
            errors.add(field, list);
            return new ApiError(422, message, errors);
        }
    }

    /** Collects failed rules per field; the reply's message is the first one, as in Laravel. */
    private static final class Rules {
        private final JsonObject errors = new JsonObject();
        private String first;

        void fail(String field, String message) {
            if (!errors.has(field)) errors.add(field, new JsonArray());
            errors.getAsJsonArray(field).add(message);
            if (first == null) first = message;
        }

        void check() {
            if (first != null) throw new ApiError(422, first, errors);
        }
    }

    static final class Customer {
        long id;
        String name, phone, address, password, imagePath;
        final List<CartLine> cart = new ArrayList<>();
        final Set<String> deviceTokens = new LinkedHashSet<>();
    }

    /** One chosen specification value and how many of it. */
    record Pick(long specificationId, long valueId, int quantity) {}

    /** One cart line: a product with one selection of specification values (its spec key). */
    static final class CartLine {
        final long productId;
        final String specKey;
        int quantity;
        final TreeMap<Long, Pick> picks;

        CartLine(long productId, TreeMap<Long, Pick> picks) {
            this.productId = productId;
            this.picks = picks;
            this.specKey = specKey(picks);
        }
    }

    /** An uploaded picture, kept in memory and served under its path. */
    record Upload(String contentType, byte[] bytes) {}

    private final String host;
    private final JsonObject settings;
    private final JsonArray sliders;
    private final JsonArray categories;
    private final Map<Long, JsonObject> products = new LinkedHashMap<>();
    private final JsonObject pages;
    private final Map<Long, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new LinkedHashMap<>();
    /** Orders as stored JSON (relative image paths) with the owner's id under "customer_id". */
    private final List<JsonObject> orders = new ArrayList<>();
    private final JsonArray contactMessages = new JsonArray();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextCustomerId = 1;
    private long nextTokenId = 1;

    /**
     * @param seed the parsed shop-data.json; copied, so the seed stays intact for a reset
     * @param host the server root every relative image path is joined to, ending in "/"
     */
    ShopStore(JsonObject seed, String host) {
        JsonObject data = seed.deepCopy();
        this.host = host;
        settings = data.getAsJsonObject("store_settings");
        sliders = data.getAsJsonArray("sliders");
        categories = data.getAsJsonArray("categories");
        pages = data.getAsJsonObject("pages");
        for (JsonElement p : data.getAsJsonArray("products")) {
            products.put(p.getAsJsonObject().get("id").getAsLong(), p.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("customers")) {
            JsonObject o = e.getAsJsonObject();
            Customer c = new Customer();
            c.id = o.get("id").getAsLong();
            c.name = text(o, "name");
            c.phone = text(o, "phone");
            c.address = text(o, "address");
            c.password = o.get("password").getAsString();
            c.imagePath = text(o, "image_url");
            customers.put(c.id, c);
            nextCustomerId = Math.max(nextCustomerId, c.id + 1);
        }
    }

    // ---- catalogue (public reads) ----

    JsonObject settings() {
        return settings.deepCopy();
    }

    /** The shop's admin panel changes settings; it is not part of this API, so tests call this. */
    void setSetting(String key, String value) {
        settings.addProperty(key, value);
    }

    /** The admin panel edits pages; it is not part of this API, so tests call this. */
    void setPageContent(String slug, String content) {
        pages.getAsJsonObject(slug).addProperty("content", content);
    }

    /** The admin panel adds categories; it is not part of this API, so tests call this. */
    void addCategory(long id, Long parentId, String name, int sortOrder) {
        JsonObject category = new JsonObject();
        category.addProperty("id", id);
        category.addProperty("parent_id", parentId);
        category.addProperty("name", name);
        category.addProperty("icon_url", "images/categories/icon-tools.png");
        category.addProperty("banner_url", "images/categories/banner.png");
        category.addProperty("is_active", true);
        category.addProperty("sort_order", sortOrder);
        categories.add(category);
    }

    /** Active slides by sort order. */
    JsonArray sliders() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : sliders) {
            if (e.getAsJsonObject().get("is_active").getAsBoolean()) list.add(e.getAsJsonObject());
        }
        list.sort(Comparator.comparingInt(o -> o.get("sort_order").getAsInt()));
        JsonArray out = new JsonArray();
        for (JsonObject o : list) {
            JsonObject slide = new JsonObject();
            slide.add("id", o.get("id"));
            slide.add("image_url", o.get("image_url"));
            out.add(absolute(slide));
        }
        return out;
    }

    /** Every category, all levels and inactive ones too; the app picks the ones it shows. */
    JsonArray categories() {
        return (JsonArray) absolute(categories);
    }

    /** Newest first, optionally only those of one category. */
    JsonArray products(Long categoryId) {
        JsonArray out = new JsonArray();
        products.values().stream()
                .filter(p -> categoryId == null || p.get("category_id").getAsLong() == categoryId)
                .sorted(Comparator.comparingLong((JsonObject p) -> p.get("id").getAsLong()).reversed())
                .forEach(p -> {
                    JsonObject item = new JsonObject();
                    for (String key : new String[] {"id", "name", "price", "image_url", "unit_name", "category_id"}) {
                        item.add(key, p.get(key));
                    }
                    item.addProperty("category_name", categoryName(p));
                    out.add(absolute(item));
                });
        return out;
    }

    JsonObject product(long id) {
        JsonObject product = requireProduct(id).deepCopy();
        product.addProperty("category_name", categoryName(product));
        return (JsonObject) absolute(product);
    }

    JsonObject page(String slug) {
        if (!pages.has(slug)) throw new ApiError(404, "الصفحة غير موجودة", null);
        JsonObject page = pages.getAsJsonObject(slug).deepCopy();
        page.addProperty("slug", slug);
        return page;
    }

    // ---- accounts ----

    Customer byToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : customers.get(id);
    }

    Customer byPhone(String phone) {
        return customers.values().stream().filter(c -> c.phone.equals(phone)).findFirst().orElse(null);
    }

    /** A Sanctum-style token, "id|random", valid until logout. */
    String issueToken(Customer c) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        // Sanctum stores only a SHA-256 hash of the part after "|" and finds a token by its id
        // before comparing hashes. This stub instead keys the map by the whole plain token string,
        // so a lookup needs the exact text that was issued.
        String token = (nextTokenId++) + "|" + HexFormat.of().formatHex(bytes);
        tokens.put(token, c.id);
        return token;
    }

    void revoke(String token) {
        tokens.remove(token);
    }

    JsonObject login(JsonObject body) {
        Rules rules = new Rules();
        String phone = text(body, "phone");
        String password = password(body, "password");
        if (phone == null) rules.fail("phone", "رقم الهاتف مطلوب");
        if (password == null) rules.fail("password", "كلمة المرور مطلوبة");
        rules.check();
        Customer c = byPhone(phone);
        if (c == null || !c.password.equals(password)) {
            throw ApiError.invalid("phone", "رقم الهاتف أو كلمة المرور غير صحيحة");
        }
        return session(c);
    }

    /** Creates the customer from the multipart fields, with the optional picture, and signs in. */
    JsonObject register(Map<String, String> fields, Multipart.FilePart image) {
        JsonObject body = new JsonObject();
        fields.forEach(body::addProperty);
        Rules rules = new Rules();
        String name = text(body, "name");
        String phone = text(body, "phone");
        String password = password(body, "password");
        if (name == null) rules.fail("name", "الاسم مطلوب");
        checkPhone(rules, phone, null);
        checkNewPassword(rules, "password", password, password(body, "password_confirmation"));
        checkImage(rules, image, false);
        rules.check();

        Customer c = new Customer();
        c.id = nextCustomerId++;
        c.name = name;
        c.phone = phone;
        c.address = text(body, "address");
        c.password = password;
        if (image != null) c.imagePath = storeUpload(image);
        customers.put(c.id, c);
        return session(c);
    }

    JsonObject profile(Customer c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.name);
        o.addProperty("phone", c.phone);
        o.addProperty("address", c.address);
        o.addProperty("image_url", c.imagePath);
        return (JsonObject) absolute(o);
    }

    JsonObject updateProfile(Customer c, JsonObject body) {
        Rules rules = new Rules();
        String name = text(body, "name");
        String phone = text(body, "phone");
        if (name == null) rules.fail("name", "الاسم مطلوب");
        checkPhone(rules, phone, c);
        rules.check();
        c.name = name;
        c.phone = phone;
        c.address = text(body, "address");
        return profile(c);
    }

    JsonObject updateImage(Customer c, Multipart.FilePart image) {
        Rules rules = new Rules();
        checkImage(rules, image, true);
        rules.check();
        uploads.remove(c.imagePath);
        c.imagePath = storeUpload(image);
        return profile(c);
    }

    void changePassword(Customer c, JsonObject body) {
        Rules rules = new Rules();
        String current = password(body, "current_password");
        if (current == null) {
            rules.fail("current_password", "كلمة المرور الحالية مطلوبة");
        } else if (!current.equals(c.password)) {
            rules.fail("current_password", "كلمة المرور الحالية غير صحيحة");
        }
        String fresh = password(body, "new_password");
        checkNewPassword(rules, "new_password", fresh, password(body, "new_password_confirmation"));
        rules.check();
        c.password = fresh;
    }

    /** A token belongs to one customer at a time: registering it moves it from anyone else. */
    void addDeviceToken(Customer c, JsonObject body) {
        String token = requireDeviceToken(body);
        customers.values().forEach(other -> other.deviceTokens.remove(token));
        c.deviceTokens.add(token);
    }

    void removeDeviceToken(Customer c, JsonObject body) {
        c.deviceTokens.remove(requireDeviceToken(body));
    }

    void addContactMessage(Customer c, JsonObject body) {
        Rules rules = new Rules();
        String email = text(body, "email");
        if (text(body, "name") == null) rules.fail("name", "الاسم مطلوب");
        if (email == null) {
            rules.fail("email", "البريد الإلكتروني مطلوب");
        } else if (!email.matches(EMAIL_RULE)) {
            rules.fail("email", "البريد الإلكتروني غير صالح");
        }
        if (text(body, "message") == null) rules.fail("message", "نص الرسالة مطلوب");
        rules.check();
        JsonObject message = new JsonObject();
        message.addProperty("id", contactMessages.size() + 1);
        message.addProperty("customer_id", c.id);
        for (String key : new String[] {"name", "email", "phone", "subject", "message"}) {
            message.addProperty(key, text(body, key));
        }
        message.addProperty("created_at", now());
        contactMessages.add(message);
    }

    JsonArray contactMessages() {
        return contactMessages.deepCopy();
    }

    // ---- cart ----

    /** The whole cart with line totals, subtotal and total worked out from today's prices. */
    JsonObject cart(Customer c) {
        JsonArray items = new JsonArray();
        double subtotal = 0;
        for (CartLine line : c.cart) {
            JsonObject product = requireProduct(line.productId);
            double price = product.get("price").getAsDouble();
            JsonObject item = new JsonObject();
            item.addProperty("product_id", line.productId);
            item.addProperty("name", text(product, "name"));
            item.addProperty("image_url", text(product, "image_url"));
            item.addProperty("price", price);
            item.addProperty("quantity", line.quantity);
            item.addProperty("max_quantity", product.get("stock").getAsInt());
            item.addProperty("line_total", price * line.quantity);
            item.addProperty("spec_key", line.specKey);
            item.add("specifications_data", specificationsData(product, line));
            items.add(absolute(item));
            subtotal += price * line.quantity;
        }
        JsonObject cart = new JsonObject();
        cart.add("items", items);
        cart.addProperty("items_count", c.cart.size());
        cart.addProperty("subtotal", subtotal);
        cart.addProperty("total", subtotal);
        return cart;
    }

    /**
     * Adds to the line with the same product and specification values, or starts one. The
     * line's quantity may not pass the product's stock, nor a value's quantity its own.
     */
    void addToCart(Customer c, JsonObject body) {
        Rules rules = new Rules();
        Long productId = number(body, "product_id");
        Long quantity = number(body, "quantity");
        JsonObject product = productId == null ? null : products.get(productId);
        if (productId == null) {
            rules.fail("product_id", "المنتج مطلوب");
        } else if (product == null) {
            rules.fail("product_id", "المنتج المحدد غير موجود");
        }
        if (quantity == null || quantity < 1) rules.fail("quantity", "الكمية يجب أن تكون 1 على الأقل");
        rules.check();

        TreeMap<Long, Pick> picks = new TreeMap<>();
        JsonArray specs = body.has("specifications") && body.get("specifications").isJsonArray()
                ? body.getAsJsonArray("specifications") : new JsonArray();
        for (int i = 0; i < specs.size(); i++) {
            JsonObject spec = specs.get(i).getAsJsonObject();
            Long specId = number(spec, "specification_id");
            Long valueId = number(spec, "value_id");
            Long count = number(spec, "quantity");
            if (specId == null || valueId == null || findValue(product, specId, valueId) == null) {
                rules.fail("specifications." + i + ".value_id", "المواصفة المختارة غير صالحة");
            } else if (count == null || count < 1) {
                rules.fail("specifications." + i + ".quantity", "كمية المواصفة يجب أن تكون 1 على الأقل");
            } else {
                Pick old = picks.get(valueId);
                picks.put(valueId, new Pick(specId, valueId, (int) (count + (old == null ? 0 : old.quantity()))));
            }
        }
        rules.check();

        CartLine line = findLine(c, productId, specKey(picks));
        int newQuantity = (int) (quantity + (line == null ? 0 : line.quantity));
        TreeMap<Long, Pick> merged = new TreeMap<>(picks);
        if (line != null) {
            line.picks.forEach((id, old) -> merged.merge(id, old,
                    (a, b) -> new Pick(a.specificationId(), id, a.quantity() + b.quantity())));
        }
        checkStock(product, newQuantity, merged);
        if (line == null) {
            c.cart.add(line = new CartLine(productId, merged));
        } else {
            line.picks.putAll(merged);
        }
        line.quantity = newQuantity;
    }

    void updateCartLine(Customer c, long productId, JsonObject body) {
        Long quantity = number(body, "quantity");
        if (quantity == null || quantity < 1) throw ApiError.invalid("quantity", "الكمية يجب أن تكون 1 على الأقل");
        CartLine line = requireLine(c, productId, text(body, "spec_key"));
        checkStock(requireProduct(productId), quantity.intValue(), new TreeMap<>());
        line.quantity = quantity.intValue();
    }

    void removeCartLine(Customer c, long productId, String specKey) {
        c.cart.remove(requireLine(c, productId, specKey));
    }

    void clearCart(Customer c) {
        c.cart.clear();
    }

    // ---- orders ----

    /**
     * Turns the cart into a pending order with the customer's details and the notes, takes the
     * quantities off the stock and empties the cart.
     */
    JsonObject placeOrder(Customer c, JsonObject body) {
        if (c.cart.isEmpty()) throw ApiError.invalid("cart", "السلة فارغة، أضف منتجات قبل إتمام الطلب");
        Map<Long, Integer> perProduct = new LinkedHashMap<>();
        for (CartLine line : c.cart) {
            perProduct.merge(line.productId, line.quantity, Integer::sum);
            checkStock(requireProduct(line.productId), line.quantity, line.picks);
        }
        perProduct.forEach((id, qty) -> checkStock(requireProduct(id), qty, new TreeMap<>()));

        JsonArray items = new JsonArray();
        double subtotal = 0;
        for (CartLine line : c.cart) {
            JsonObject product = requireProduct(line.productId);
            double price = product.get("price").getAsDouble();
            JsonObject item = new JsonObject();
            item.addProperty("id", items.size() + 1);
            item.addProperty("product_id", line.productId);
            item.addProperty("product_name", text(product, "name"));
            item.addProperty("product_image_url", text(product, "image_url"));
            item.addProperty("quantity", line.quantity);
            item.addProperty("unit_price", money(price));
            item.addProperty("line_total", money(price * line.quantity));
            item.addProperty("spec_key", line.specKey);
            item.add("specifications_data", specificationsData(product, line));
            items.add(item);
            subtotal += price * line.quantity;

            product.addProperty("stock", product.get("stock").getAsInt() - line.quantity);
            for (Pick pick : line.picks.values()) {
                JsonObject value = findValue(product, pick.specificationId(), pick.valueId());
                value.addProperty("quantity", value.get("quantity").getAsInt() - pick.quantity());
            }
        }
        JsonObject order = new JsonObject();
        order.addProperty("id", orders.size() + 1);
        order.addProperty("customer_id", c.id);
        order.addProperty("status", "pending");
        order.addProperty("created_at", now());
        order.addProperty("user_name", c.name);
        order.addProperty("user_phone", c.phone);
        order.addProperty("user_address", c.address);
        order.addProperty("notes", text(body, "notes"));
        order.addProperty("items_count", items.size());
        order.addProperty("subtotal", money(subtotal));
        order.addProperty("total", money(subtotal));
        order.add("items", items);
        orders.add(order);
        c.cart.clear();
        return orderView(order);
    }

    /** The customer's orders, newest first, without their items. */
    JsonArray orders(Customer c) {
        JsonArray out = new JsonArray();
        for (int i = orders.size() - 1; i >= 0; i--) {
            if (orders.get(i).get("customer_id").getAsLong() != c.id) continue;
            JsonObject summary = orderView(orders.get(i));
            summary.remove("items");
            out.add(summary);
        }
        return out;
    }

    /** One of the customer's own orders; anyone else's is answered as not found. */
    JsonObject order(Customer c, long id) {
        for (JsonObject order : orders) {
            if (order.get("id").getAsLong() == id && order.get("customer_id").getAsLong() == c.id) {
                return orderView(order);
            }
        }
        throw new ApiError(404, "الطلب غير موجود", null);
    }

    // ---- helpers ----

    private JsonObject session(Customer c) {
        JsonObject data = new JsonObject();
        data.addProperty("token", issueToken(c));
        data.add("customer", profile(c));
        return data;
    }

    private void checkPhone(Rules rules, String phone, Customer self) {
        Customer owner = phone == null ? null : byPhone(phone);
        if (phone == null) {
            rules.fail("phone", "رقم الهاتف مطلوب");
        } else if (!phone.matches(PHONE_RULE)) {
            rules.fail("phone", "رقم الهاتف غير صالح");
        } else if (owner != null && owner != self) {
            rules.fail("phone", "رقم الهاتف مستخدم مسبقاً");
        }
    }

    private static void checkNewPassword(Rules rules, String field, String password, String confirmation) {
        if (password == null) {
            rules.fail(field, "كلمة المرور مطلوبة");
        } else if (password.length() < 6) {
            rules.fail(field, "كلمة المرور يجب ألا تقل عن 6 أحرف");
        } else if (!password.equals(confirmation)) {
            rules.fail(field, "تأكيد كلمة المرور غير مطابق");
        }
    }

    private static void checkImage(Rules rules, Multipart.FilePart image, boolean required) {
        if (image == null || image.bytes().length == 0) {
            if (required) rules.fail("image", "يرجى اختيار صورة");
        } else if (!image.contentType().startsWith("image/")) {
            rules.fail("image", "الملف المرفوع يجب أن يكون صورة");
        }
    }

    private static String requireDeviceToken(JsonObject body) {
        String token = text(body, "token");
        if (token == null) throw ApiError.invalid("token", "رمز الجهاز مطلوب");
        return token;
    }

    /** Keeps the bytes under a fresh path below uploads/ and returns that relative path. */
    private String storeUpload(Multipart.FilePart image) {
        String name = image.filename();
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).toLowerCase(Locale.ROOT) : "";
        byte[] id = new byte[8];
        random.nextBytes(id);
        String path = "uploads/customers/" + HexFormat.of().formatHex(id) + extension;
        uploads.put(path, new Upload(image.contentType(), image.bytes()));
        return path;
    }

    private void checkStock(JsonObject product, int quantity, Map<Long, Pick> picks) {
        int stock = product.get("stock").getAsInt();
        if (quantity > stock) {
            throw ApiError.invalid("quantity", "الكمية المطلوبة من " + text(product, "name")
                    + " تتجاوز المتوفر (" + stock + ")");
        }
        for (Pick pick : picks.values()) {
            JsonObject value = findValue(product, pick.specificationId(), pick.valueId());
            int available = value.get("quantity").getAsInt();
            if (pick.quantity() > available) {
                throw ApiError.invalid("specifications", "الكمية المطلوبة من " + text(value, "value")
                        + " تتجاوز المتوفر (" + available + ")");
            }
        }
    }

    private JsonArray specificationsData(JsonObject product, CartLine line) {
        JsonArray out = new JsonArray();
        for (Pick pick : line.picks.values()) {
            JsonObject value = findValue(product, pick.specificationId(), pick.valueId());
            JsonObject spec = new JsonObject();
            spec.addProperty("specification_id", pick.specificationId());
            spec.addProperty("specification_name", text(specGroup(product, pick.specificationId()), "name"));
            spec.addProperty("value_id", pick.valueId());
            spec.addProperty("value", text(value, "value"));
            spec.addProperty("quantity", pick.quantity());
            out.add(spec);
        }
        return out;
    }

    private static JsonObject specGroup(JsonObject product, long specId) {
        for (JsonElement g : product.getAsJsonArray("specifications")) {
            if (g.getAsJsonObject().get("id").getAsLong() == specId) return g.getAsJsonObject();
        }
        return null;
    }

    /** The value with this id inside this product's group, or null when they don't belong together. */
    private static JsonObject findValue(JsonObject product, long specId, long valueId) {
        JsonObject group = specGroup(product, specId);
        if (group == null) return null;
        for (JsonElement v : group.getAsJsonArray("values")) {
            if (v.getAsJsonObject().get("id").getAsLong() == valueId) return v.getAsJsonObject();
        }
        return null;
    }

    /** Sorted value ids joined by "-"; "" for a line without specifications. */
    private static String specKey(TreeMap<Long, Pick> picks) {
        return String.join("-", picks.keySet().stream().map(String::valueOf).toList());
    }

    private static CartLine findLine(Customer c, long productId, String specKey) {
        String key = specKey == null ? "" : specKey;
        return c.cart.stream().filter(l -> l.productId == productId && l.specKey.equals(key))
                .findFirst().orElse(null);
    }

    private static CartLine requireLine(Customer c, long productId, String specKey) {
        CartLine line = findLine(c, productId, specKey);
        if (line == null) throw new ApiError(404, "المنتج غير موجود في السلة", null);
        return line;
    }

    private JsonObject requireProduct(long id) {
        JsonObject product = products.get(id);
        if (product == null) throw new ApiError(404, "المنتج غير موجود", null);
        return product;
    }

    private String categoryName(JsonObject product) {
        for (JsonElement e : categories) {
            if (e.getAsJsonObject().get("id").getAsLong() == product.get("category_id").getAsLong()) {
                return text(e.getAsJsonObject(), "name");
            }
        }
        return null;
    }

    private JsonObject orderView(JsonObject order) {
        JsonObject view = (JsonObject) absolute(order);
        view.remove("customer_id");
        return view;
    }

    /** A copy where every relative "*_url" string becomes an absolute URL on this server. */
    JsonElement absolute(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray out = new JsonArray();
            element.getAsJsonArray().forEach(e -> out.add(absolute(e)));
            return out;
        }
        if (!element.isJsonObject()) {
            return element.deepCopy();
        }
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            if (entry.getKey().endsWith("_url") && value.isJsonPrimitive()) {
                String url = value.getAsString();
                boolean relative = !url.isEmpty() && !url.startsWith("http://") && !url.startsWith("https://");
                out.addProperty(entry.getKey(), relative ? host + url : url);
            } else {
                out.add(entry.getKey(), absolute(value));
            }
        }
        return out;
    }

    /** A trimmed string, or null when missing, JSON null or blank (Laravel trims and nulls empty input). */
    static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) return null;
        String value = e.getAsString().trim();
        return value.isEmpty() ? null : value;
    }

    /** Passwords are not trimmed; only an empty one counts as missing. */
    private static String password(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive() || e.getAsString().isEmpty()) return null;
        return e.getAsString();
    }

    /** A whole number sent as a number or numeric string, or null. */
    static Long number(JsonObject o, String key) {
        String value = text(o, key);
        try {
            return value == null ? null : Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
