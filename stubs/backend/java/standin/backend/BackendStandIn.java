// Stand-in for the app's REST backend (every tools.WS_* path), for development and tests.
// A small working replacement: users, uuid bindings, FCM tokens, sent messages, photos and read
// marks live in memory; groups, products, chats, news, FAQ, rules and version come from
// data.json beside it on the classpath. Plain JDK HTTP server on http://localhost:18642 + org.json.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public final class BackendStandIn {

    public static final int PORT = 18642;

    private static final String[] GROUP_KEYS = {"product_group_id", "product_group_name",
            "product_group_img", "product_chat_img", "product_group_telephone",
            "product_group_message_first_come_in", "product_group_how_to_payment",
            "product_group_chat_off"};
    private static final String[] CATEGORY_KEYS = {"product_category_id", "product_category_name",
            "product_category_img", "product_category_can_view"};
    private static final String[] TYPE_KEYS = {"product_type_id", "product_type_name",
            "product_type_img", "product_type_can_view"};
    private static final String[] CHAT_KEYS = {"chatID", "groupID", "datetime", "come_from", "type",
            "emp_name", "message", "url", "image"};

    // The paths that need a known uuid (all but version, rule, register and login).
    private static final Set<String> USER_PATHS = new HashSet<>(Arrays.asList(
            "/api_app/user/uuid_token_update", "/api_app/feeds/news", "/api_app/product/group",
            "/api_app/product/categories", "/api_app/product/type", "/api_app/product/list",
            "/api_app/product/list_details", "/api_app/user/profile_base64",
            "/api_app/fcm/sent_to_admin", "/api_app/faq/list", "/api_app/admin/list",
            "/api_app/broadcast/ios", "/api_app/chat/messages_uuid",
            "/api_app/chat/messages_user_read"));

    private static BackendStandIn running;

    // Data file content, "{base}" already replaced by the base URL. Never changed after loading.
    private final JSONObject data;
    private final Map<String, JSONObject> groups = new LinkedHashMap<>();
    private final Map<String, JSONObject> categories = new LinkedHashMap<>();
    private final Map<String, JSONObject> types = new LinkedHashMap<>();
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Map<String, String> groupOfProduct = new HashMap<>();

    // State changed by the app's calls; reset() empties it.
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, JSONObject> userByUuid = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final List<JSONObject> sent = new ArrayList<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Set<String> reads = new HashSet<>();
    private final Set<String> unreachable = new HashSet<>();
    private int nextUserId, nextChatId, nextUploadId;

    private BackendStandIn() throws IOException, JSONException {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/standin/backend/data.json")) {
            if (in == null) throw new IOException("standin/backend/data.json is not on the classpath");
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("{base}", baseUrl()));
        }
        JSONArray gs = data.getJSONArray("groups");
        for (int g = 0; g < gs.length(); g++) {
            JSONObject group = gs.getJSONObject(g);
            String groupId = group.getString("product_group_id");
            groups.put(groupId, group);
            JSONArray cs = group.getJSONArray("categories");
            for (int c = 0; c < cs.length(); c++) {
                JSONObject category = cs.getJSONObject(c);
                categories.put(category.getString("product_category_id"), category);
                JSONArray ts = category.getJSONArray("types");
                for (int t = 0; t < ts.length(); t++) {
                    JSONObject type = ts.getJSONObject(t);
                    types.put(type.getString("product_type_id"), type);
                    JSONArray ps = type.getJSONArray("products");
                    for (int p = 0; p < ps.length(); p++) {
                        JSONObject product = ps.getJSONObject(p);
                        products.put(product.getString("product_id"), product);
                        groupOfProduct.put(product.getString("product_id"), groupId);
                    }
                }
            }
        }
        reset();
    }

    public static String baseUrl() {
        return "http://localhost:" + PORT;
    }

    /** Starts the server once (per class loader) on localhost:18642 and returns it. */
    public static synchronized BackendStandIn start() {
        if (running != null) return running;
        try {
            BackendStandIn standIn = new BackendStandIn();
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", standIn::handle);
            server.setExecutor(Executors.newFixedThreadPool(4));
            server.start();
            running = standIn;
            return standIn;
        } catch (BindException e) {
            throw new IllegalStateException("port " + PORT + " is taken (another stand-in, perhaps"
                    + " started from another class loader?)", e);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend stand-in failed to start", e);
        }
    }

    /** Back to the data file's state: no users, uuids, tokens, sent messages, uploads or read marks. */
    public synchronized void reset() {
        users.clear();
        userByUuid.clear();
        tokens.clear();
        sent.clear();
        uploads.clear();
        reads.clear();
        unreachable.clear();
        nextUserId = 1;
        nextUploadId = 1;
        nextChatId = 1;
        for (JSONObject group : groups.values()) {
            for (String list : new String[]{"messages", "broadcasts"}) {
                JSONArray chats = group.optJSONArray(list);
                for (int i = 0; chats != null && i < chats.length(); i++) {
                    String id = chats.optJSONObject(i).optString("chatID");
                    if (id.matches("\\d{1,9}")) nextChatId = Math.max(nextChatId, Integer.parseInt(id) + 1);
                }
            }
        }
    }

    // ---- read methods for tests ----

    /** The FCM token last stored for this uuid (uuid_token_update, or fcmtoken on login/register). */
    public synchronized String tokenOf(String uuid) {
        return tokens.get(uuid);
    }

    /** The user bound to this uuid: {id, username, password, name, tel, image}, or null. */
    public synchronized JSONObject userOf(String uuid) {
        JSONObject user = userByUuid.get(uuid);
        return user == null ? null : copy(user);
    }

    /** Messages users sent to the group (chatID, groupID, datetime, type, message, user_id, user_name, admin_id...). */
    public synchronized List<JSONObject> messagesOf(String groupId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject message : sent) {
            if (message.optString("groupID").equals(groupId)) out.add(copy(message));
        }
        return out;
    }

    /** The bytes of the user's current profile photo, or null. */
    public synchronized byte[] photoOf(String username) {
        JSONObject user = findUser(username);
        if (user == null || user.optString("image").isEmpty()) return null;
        return uploads.get(lastSegment(user.optString("image")));
    }

    /** Whether the user bound to this uuid has marked the group's messages read. */
    public synchronized boolean readBy(String uuid, String groupId) {
        JSONObject user = userByUuid.get(uuid);
        return user != null && reads.contains(user.optString("id") + "/" + groupId);
    }

    /** Until reset(), requests to this path (a tools.WS_* path) get no answer: the connection closes. */
    public synchronized void cutOff(String path) {
        unreachable.add(path);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (unreachable.contains(path)) return;
            }
            if (path.startsWith("/images/") || path.startsWith("/uploads/")) {
                byte[] file = file(path);
                if (file == null) {
                    send(exchange, 404, "application/json; charset=utf-8", fail("not found").toString());
                } else {
                    exchange.getResponseHeaders().set("Content-Type",
                            path.endsWith(".png") ? "image/png" : "image/jpeg");
                    exchange.sendResponseHeaders(200, file.length);
                    exchange.getResponseBody().write(file);
                }
                return;
            }
            JSONObject in;
            try {
                in = body.length == 0 ? new JSONObject()
                        : new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                send(exchange, 200, "application/json; charset=utf-8", fail("ข้อมูลไม่ถูกต้อง").toString());
                return;
            }
            addQuery(in, exchange.getRequestURI().getRawQuery());
            if (blank(in.optString("uuid"))) {
                String header = exchange.getRequestHeaders().getFirst("uuid");
                in.put("uuid", header == null ? "" : header);
            }
            JSONObject out = answer(path, in);
            send(exchange, out == null ? 404 : 200, "application/json; charset=utf-8",
                    (out == null ? fail("not found") : out).toString());
        } catch (Exception e) { // org.json's JSONException is checked on Android, unchecked elsewhere
            e.printStackTrace();
            send(exchange, 500, "application/json; charset=utf-8", fail("server error").toString());
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Query parameters go into the request object; keys already in the JSON body win. */
    private static void addQuery(JSONObject in, String rawQuery) throws JSONException {
        if (rawQuery == null) return;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!key.isEmpty() && !in.has(key)) in.put(key, value);
        }
    }

    private synchronized byte[] file(String path) throws IOException {
        String name = lastSegment(path);
        if (path.startsWith("/uploads/")) return uploads.get(name);
        String colour = name.endsWith(".png")
                ? data.optJSONObject("images").optString(name.substring(0, name.length() - 4)) : "";
        if (colour.isEmpty()) return null;
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(colour.substring(1), 16);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---- endpoints ----

    private synchronized JSONObject answer(String path, JSONObject in) throws JSONException {
        switch (path) {
            case "/api_app/app/version":
                return ok(data.getString("version"));
            case "/api_app/condition/rule":
                return ok(data.getString("rule"));
            case "/api_app/user/register":
                return register(in);
            case "/api_app/user/login":
                return login(in);
            default:
                break;
        }
        if (!USER_PATHS.contains(path)) return null;
        JSONObject user = userByUuid.get(in.optString("uuid"));
        if (user == null) return fail("ไม่พบผู้ใช้งาน กรุณาเข้าสู่ระบบใหม่");
        String groupId = in.optString("group_id");
        JSONArray res = new JSONArray();
        switch (path) {
            case "/api_app/user/uuid_token_update":
                if (blank(in.optString("fcmtoken"))) return missing("fcmtoken");
                tokens.put(in.optString("uuid"), in.optString("fcmtoken"));
                return ok(res);
            case "/api_app/feeds/news":
                return ok(data.getJSONArray("news"));
            case "/api_app/product/group":
                for (JSONObject group : groups.values()) res.put(pick(group, GROUP_KEYS));
                return ok(res);
            case "/api_app/product/categories":
                if (blank(groupId)) return missing("group_id");
                return ok(picked(groups.get(groupId), "categories", CATEGORY_KEYS));
            case "/api_app/product/type":
                if (blank(in.optString("category_id"))) return missing("category_id");
                return ok(picked(categories.get(in.optString("category_id")), "types", TYPE_KEYS));
            case "/api_app/product/list":
                if (blank(in.optString("type_id"))) return missing("type_id");
                return ok(picked(types.get(in.optString("type_id")), "products", "product_id", "product_name"));
            case "/api_app/product/list_details": {
                if (blank(in.optString("product_id"))) return missing("product_id");
                JSONObject product = products.get(in.optString("product_id"));
                if (product == null) return fail("ไม่พบสินค้า");
                return ok(new JSONObject().put("product_details", product.getString("product_details")));
            }
            case "/api_app/user/profile_base64":
                return profilePhoto(user, in);
            case "/api_app/fcm/sent_to_admin":
                return sendToAdmin(user, in);
            case "/api_app/faq/list":
                return ok(data.getJSONArray("faq"));
            default:
                break;
        }
        // The rest are chat calls about one group.
        if (blank(groupId)) return missing("group_id");
        JSONObject group = groups.get(groupId);
        if (group == null) return fail("ไม่พบกลุ่มนี้");
        switch (path) {
            case "/api_app/admin/list":
                return ok(picked(group, "admins", "id", "first_name"));
            case "/api_app/broadcast/ios":
                return ok(chats(group.getJSONArray("broadcasts"), groupId));
            case "/api_app/chat/messages_uuid":
                res = chats(group.getJSONArray("messages"), groupId);
                for (JSONObject message : sent) {
                    if (message.optString("groupID").equals(groupId)
                            && message.optString("user_id").equals(user.optString("id"))) {
                        res.put(pick(message, CHAT_KEYS));
                    }
                }
                return ok(res);
            case "/api_app/chat/messages_user_read":
                reads.add(user.optString("id") + "/" + groupId);
                return ok(new JSONArray());
            default:
                return null;
        }
    }

    private JSONObject register(JSONObject in) throws JSONException {
        for (String key : new String[]{"username", "password", "name", "tel", "uuid"}) {
            if (blank(in.optString(key))) return missing(key);
        }
        for (JSONObject user : users) {
            if (user.optString("username").equalsIgnoreCase(in.optString("username"))
                    || user.optString("tel").equals(in.optString("tel"))) {
                return fail("เบอร์โทรศัพท์นี้ลงทะเบียนแล้ว กรุณาเข้าสู่ระบบ");
            }
        }
        JSONObject user = new JSONObject()
                .put("id", String.valueOf(nextUserId++))
                .put("username", in.optString("username"))
                .put("password", in.optString("password"))
                .put("name", in.optString("name"))
                .put("tel", in.optString("tel"))
                .put("image", "");
        users.add(user);
        bind(user, in);
        return ok(new JSONObject().put("id", user.getString("id")));
    }

    private JSONObject login(JSONObject in) throws JSONException {
        for (String key : new String[]{"username", "password", "uuid"}) {
            if (blank(in.optString(key))) return missing(key);
        }
        JSONObject user = findUser(in.optString("username"));
        if (user == null || !user.optString("password").equals(in.optString("password"))) {
            return fail("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง");
        }
        bind(user, in);
        return ok(new JSONObject()
                .put("id", user.getString("id"))
                .put("fullname", user.optString("name"))
                .put("telephone", user.optString("tel"))
                .put("image", user.optString("image")));
    }

    private void bind(JSONObject user, JSONObject in) {
        userByUuid.put(in.optString("uuid"), user);
        if (!blank(in.optString("fcmtoken"))) tokens.put(in.optString("uuid"), in.optString("fcmtoken"));
    }

    private JSONObject profilePhoto(JSONObject user, JSONObject in) throws JSONException {
        if (blank(in.optString("do_upload"))) return missing("do_upload");
        byte[] photo = decode(in.optString("do_upload"));
        if (photo == null) return fail("รูปภาพไม่ถูกต้อง");
        user.put("image", upload(photo));
        return ok(new JSONObject().put("image", user.getString("image")));
    }

    private JSONObject sendToAdmin(JSONObject user, JSONObject in) throws JSONException {
        for (String key : new String[]{"chat_group_id", "chat_date", "type", "message"}) {
            if (blank(in.optString(key))) return missing(key);
        }
        String groupId = in.optString("chat_group_id");
        String type = in.optString("type");
        if (!groups.containsKey(groupId)) return fail("ไม่พบกลุ่มนี้");
        if (!in.optString("chat_date").matches("\\d{1,10}")) return fail("วันที่ไม่ถูกต้อง");
        if (!type.equals("text") && !type.equals("image")) return fail("ไม่รองรับข้อความประเภทนี้");
        String message = in.optString("message");
        if (type.equals("image")) {
            byte[] image = decode(message);
            if (image == null) return fail("รูปภาพไม่ถูกต้อง");
            message = upload(image);
        }
        String chatId = String.valueOf(nextChatId++);
        sent.add(new JSONObject()
                .put("chatID", chatId)
                .put("groupID", groupId)
                .put("datetime", in.optString("chat_date"))
                .put("come_from", "user")
                .put("type", type)
                .put("emp_name", "")
                .put("message", message)
                .put("url", "")
                .put("image", "")
                .put("user_id", user.optString("id"))
                .put("user_name", blank(in.optString("user_name")) ? user.optString("name") : in.optString("user_name"))
                .put("admin_id", blank(in.optString("admin_id")) ? "Auto" : in.optString("admin_id")));
        if (!message.equals(data.getString("my_product_text"))) {
            return ok(new JSONObject().put("chat_id", chatId));
        }
        // "My products": answer with the group's products as productDetail bubbles.
        JSONArray res = new JSONArray();
        for (JSONObject product : products.values()) {
            if (!groupOfProduct.get(product.getString("product_id")).equals(groupId)) continue;
            res.put(new JSONObject()
                    .put("chatID", String.valueOf(nextChatId++))
                    .put("type", "productDetail")
                    .put("come_from", "emp")
                    .put("emp_name", data.getString("emp_name"))
                    .put("message", product.getString("product_name"))
                    .put("groupID", groupId)
                    .put("product_id", product.getString("product_id")));
        }
        return ok(res);
    }

    // ---- helpers ----

    private JSONObject findUser(String username) {
        for (JSONObject user : users) {
            if (user.optString("username").equalsIgnoreCase(username)) return user;
        }
        return null;
    }

    private String upload(byte[] bytes) {
        String name = (nextUploadId++) + ".jpg";
        uploads.put(name, bytes);
        return baseUrl() + "/uploads/" + name;
    }

    /** Base64 with line breaks (Android Base64.DEFAULT); null if it is not Base64. */
    private static byte[] decode(String base64) {
        try {
            byte[] bytes = Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
            return bytes.length == 0 ? null : bytes;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The parent's child list (e.g. a group's "categories"), each reduced to the app's keys; [] if no parent. */
    private static JSONArray picked(JSONObject parent, String list, String... keys) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray items = parent == null ? null : parent.optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) out.put(pick(items.getJSONObject(i), keys));
        return out;
    }

    private static JSONArray chats(JSONArray items, String groupId) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) out.put(pick(items.getJSONObject(i), CHAT_KEYS).put("groupID", groupId));
        return out;
    }

    /** Only the given keys; a missing one becomes "" (never null). */
    private static JSONObject pick(JSONObject source, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            Object value = source.opt(key);
            out.put(key, value == null || value == JSONObject.NULL ? "" : value);
        }
        return out;
    }

    private static JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Missing, as the app sends it: absent, empty, or the text "null" (a null query value). */
    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty() || value.equals("null");
    }

    private static JSONObject ok(Object res) throws JSONException {
        return new JSONObject().put("status", true).put("res", res);
    }

    private static JSONObject missing(String key) {
        return fail("ข้อมูลไม่ครบ (" + key + ")");
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("status", false).put("message", message).put("res", new JSONArray());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
