// Stand-in for the app's own server (every POST /xz/<call> of ../shared/API.md), which can't be had:
// a small HTTP server on 127.0.0.1 that answers each call from backend/seed.json and from what it is
// sent, keeps its state in memory for the life of the process, serves backend/files/ at /files/ and
// a news item's page at /xz/news.html?id=N.
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Backend implements HttpHandler {

    private static final int PAGE = 10;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, List<Map<String, String>>> calls = new HashMap<>();

    private Backend(int port) throws IOException {
        InputStream in = Backend.class.getClassLoader().getResourceAsStream("backend/seed.json");
        data = GSON.fromJson(new InputStreamReader(in, "UTF-8"), JsonObject.class);
        in.close();
        long now = System.currentTimeMillis();
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (JsonObject m : rows("meetings")) {// offsets in minutes from now
            m.addProperty("startTime", time.format(new Date(now + m.remove("start").getAsLong() * 60000)));
            m.addProperty("endTime", time.format(new Date(now + m.remove("end").getAsLong() * 60000)));
        }
        for (JsonObject v : rows("votes")) {// offset in days from today
            v.addProperty("datetime", new SimpleDateFormat("yyyy-MM-dd").format(new Date(now + v.remove("days").getAsLong() * 86400000)));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts on the port (0: a free one) and returns the running backend. */
    public static Backend start(int port) {
        try {
            return new Backend(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(backend.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The form fields of every call of that name received so far, in order. */
    public synchronized List<Map<String, String>> received(String name) {
        List<Map<String, String>> list = calls.get(name);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            String name = path.substring(7);
            InputStream in = name.matches("[\\w-]+\\.\\w+") ? Backend.class.getClassLoader().getResourceAsStream("backend/files/" + name) : null;
            if (in == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                byte[] bytes = bytes(in);
                in.close();
                String type = URLConnection.guessContentTypeFromName(name);
                send(exchange, 200, type == null ? "application/octet-stream" : type, bytes);
            }
            return;
        }
        if (path.equals("/xz/news.html")) {// the page a shared link opens: the news item of ?id=N
            JsonObject news = null;
            synchronized (this) {
                for (JsonObject n : rows("news"))
                    if (("id=" + n.get("id").getAsString()).equals(exchange.getRequestURI().getQuery())) news = n;
            }
            if (news == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                String title = news.get("title").getAsString();
                String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                        + title + "</h1>" + news.get("content").getAsString() + "</body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
            }
            return;
        }
        if (!path.startsWith("/xz/")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String body = new String(bytes(exchange.getRequestBody()), "UTF-8");
        JsonObject reply = new JsonObject();
        synchronized (this) {
            try {
                Map<String, String> form = new LinkedHashMap<>();
                for (String pair : body.split("&")) {
                    if (pair.isEmpty()) continue;
                    int i = pair.indexOf('=');
                    form.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
                String name = path.substring(4);
                if (!calls.containsKey(name)) calls.put(name, new ArrayList<Map<String, String>>());
                calls.get(name).add(form);
                JsonObject result = call(name, form);
                reply.addProperty("error", 0);
                for (Map.Entry<String, JsonElement> e : result.entrySet()) reply.add(e.getKey(), out(e.getKey(), e.getValue()));
            } catch (Exception e) {
                reply = new JsonObject();
                reply.addProperty("error", 1);
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes("UTF-8"));
    }

    private JsonObject call(String name, Map<String, String> f) throws Exception {
        JsonObject r = new JsonObject();
        switch (name) {
            case "user_login":
                r.add("user", match("users", "identity", need(f, "identity"), "password", need(f, "password")).get(0));
                break;
            case "get_tim_sign": {
                byte[] hash = MessageDigest.getInstance("SHA-256").digest(("tibet-sign:" + one("users", num(f, "id")).get("id")).getBytes("UTF-8"));
                StringBuilder sign = new StringBuilder();
                for (byte b : hash) sign.append(String.format("%02x", b));
                r.addProperty("sign", sign.toString());
                break;
            }
            case "get_userbyid":
                r.add("user", one("users", num(f, "id")));
                break;
            case "modify_password": {
                JsonObject user = one("users", num(f, "id"));
                if (!user.get("password").getAsString().equals(need(f, "oldPassword"))) throw new IllegalArgumentException();
                user.addProperty("password", need(f, "newPassword"));
                break;
            }
            case "get_root":
                r.add("branch", one("branches", num(f, "id")));
                break;
            case "find_branch":
                r.add("branchList", data.get("branches"));
                break;
            case "find_main_news": {
                int type = num(f, "type");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject n : match("news", "classify", "" + num(f, "classify"), "publisher", "" + num(f, "publisher"), "language", "" + num(f, "language")))
                    if (type == -1 || n.get("type").getAsInt() == type) list.add(n);
                page(r, "newsList", list, f);
                break;
            }
            case "search_news": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject n : rows("news"))
                    if (n.get("title").getAsString().contains(need(f, "keyword"))) list.add(n);
                page(r, "newsList", list, f);
                break;
            }
            case "get_newsbyid":
                r.add("news", one("news", num(f, "id")));
                break;
            case "add_count": {
                JsonObject news = one("news", num(f, "id"));
                news.addProperty("count", news.get("count").getAsInt() + 1);
                break;
            }
            case "check_collection":
                r.addProperty("collection", !match("collections", "userId", user(f, "userId"), "newsId", news(f)).isEmpty());
                break;
            case "add_collection":
                if (match("collections", "userId", user(f, "userId"), "newsId", news(f)).isEmpty())
                    add("collections", "userId", num(f, "userId"), "newsId", num(f, "newsId"));
                break;
            case "remove_collection":
                for (JsonObject c : match("collections", "userId", user(f, "userId"), "newsId", news(f))) data.getAsJsonArray("collections").remove(c);
                break;
            case "find_collection": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject c : match("collections", "userId", user(f, "id"))) list.add(one("news", c.get("newsId").getAsInt()));
                page(r, "newsList", list, f);
                break;
            }
            case "find_push":
                page(r, "push", rows("push"), f);
                break;
            case "get_status": {
                List<JsonObject> fees = match("fees", "userId", user(f, "userId"), "years", need(f, "years"));
                r.addProperty("pay", !fees.isEmpty());
                r.add("money", fees.isEmpty() ? new JsonPrimitive(0) : fees.get(0).get("money"));
                break;
            }
            case "pay_fee": {
                float money = Float.parseFloat(need(f, "money"));
                for (JsonObject fee : match("fees", "userId", user(f, "userId"), "years", need(f, "years"))) data.getAsJsonArray("fees").remove(fee);
                JsonObject fee = add("fees", "userId", num(f, "userId"), "money", money);
                fee.addProperty("years", need(f, "years"));
                break;
            }
            case "find_study":
                page(r, "study", rows("study"), f);
                break;
            case "get_meeting":
                page(r, "meetingList", match("meetings", "publisher", "" + num(f, "publisher")), f);
                break;
            case "get_meetingbyid":
                r.add("meeting", one("meetings", num(f, "id")));
                break;
            case "check_sign":
                r.addProperty("sign", !match("signs", "userId", user(f, "userId"), "meetingId", meeting(f)).isEmpty());
                break;
            case "sign_add":
                if (!match("signs", "userId", user(f, "userId"), "meetingId", meeting(f)).isEmpty()) throw new IllegalArgumentException();
                add("signs", "userId", num(f, "userId"), "meetingId", num(f, "meetingId"));
                break;
            case "get_vote":
                r.add("vote", vote(one("votes", num(f, "id"))));
                break;
            case "find_vote": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject v : match("votes", "publisher", "" + num(f, "publisher"))) list.add(vote(v));
                page(r, "voteList", list, f);
                break;
            }
            case "add_number": {
                int userId = Integer.parseInt(user(f, "userId"));
                JsonObject option = null;
                boolean voted = false;
                for (JsonObject v : rows("votes")) {
                    JsonObject chosen = null;
                    boolean mine = false;
                    for (JsonElement o : v.getAsJsonArray("optionList")) {
                        if (o.getAsJsonObject().get("id").getAsInt() == num(f, "optionId")) chosen = o.getAsJsonObject();
                        for (JsonElement id : o.getAsJsonObject().getAsJsonArray("users")) mine |= id.getAsInt() == userId;
                    }
                    if (chosen != null) {
                        option = chosen;
                        voted = mine;
                    }
                }
                if (option == null || voted) throw new IllegalArgumentException();// a user votes once a vote
                option.getAsJsonArray("users").add(userId);
                break;
            }
            case "app_leave": {
                String date = need(f, "date");
                String reason = need(f, "reason");
                JsonObject leave = add("leaves", "userId", Integer.parseInt(user(f, "id")), "day", num(f, "day"));
                leave.addProperty("date", date);
                leave.addProperty("reason", reason);
                break;
            }
            case "find_comment": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject c : match("comments", "newsId", news(f))) {
                    JsonObject user = one("users", c.get("userId").getAsInt());
                    JsonObject comment = c.deepCopy();
                    comment.add("name", user.get("name"));
                    comment.add("avatar", user.get("avatar"));
                    list.add(comment);
                }
                page(r, "commentList", list, f);
                break;
            }
            case "add_comment": {
                String content = need(f, "content");
                JsonObject comment = add("comments", "userId", Integer.parseInt(user(f, "userId")), "newsId", Integer.parseInt(news(f)));
                comment.addProperty("id", data.getAsJsonArray("comments").size());
                comment.addProperty("content", content);
                comment.addProperty("datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                break;
            }
            case "find_follow": {
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject follow : match("follows", "userId", user(f, "id"))) list.add(one("users", follow.get("followId").getAsInt()));
                page(r, "userList", list, f);
                break;
            }
            default:
                throw new IllegalArgumentException(name);
        }
        return r;
    }

    /** A vote as the app reads it: each option with its count and the users who chose it. */
    private JsonObject vote(JsonObject v) {
        JsonObject vote = v.deepCopy();
        for (JsonElement o : vote.getAsJsonArray("optionList")) {
            JsonArray users = o.getAsJsonObject().remove("users").getAsJsonArray();
            JsonArray userList = new JsonArray();
            for (JsonElement id : users) userList.add(one("users", id.getAsInt()));
            o.getAsJsonObject().addProperty("count", users.size());
            o.getAsJsonObject().add("userList", userList);
        }
        return vote;
    }

    private void page(JsonObject r, String key, List<JsonObject> list, Map<String, String> f) {
        int from = num(f, "page") * PAGE;
        JsonArray rows = new JsonArray();
        int to = Math.min(from + PAGE, list.size());
        for (JsonObject row : list.subList(Math.min(from, to), to)) rows.add(row);
        r.addProperty("total", list.size());
        r.add(key, rows);
    }

    private List<JsonObject> rows(String table) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(table)) list.add(e.getAsJsonObject());
        return list;
    }

    /** The rows whose fields (name, value, name, value, ...) all have those values. */
    private List<JsonObject> match(String table, String... pairs) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject row : rows(table)) {
            boolean all = true;
            for (int i = 0; i < pairs.length; i += 2)
                all &= row.get(pairs[i]).getAsString().equals(pairs[i + 1]);
            if (all) list.add(row);
        }
        return list;
    }

    private JsonObject one(String table, int id) {
        return match(table, "id", "" + id).get(0);
    }

    private JsonObject add(String table, String key1, Number value1, String key2, Number value2) {
        JsonObject row = new JsonObject();
        row.addProperty(key1, value1);
        row.addProperty(key2, value2);
        data.getAsJsonArray(table).add(row);
        return row;
    }

    /** The id in that field, after checking the user exists. */
    private String user(Map<String, String> f, String key) {
        return one("users", num(f, key)).get("id").getAsString();
    }

    private String news(Map<String, String> f) {
        return one("news", num(f, "newsId")).get("id").getAsString();
    }

    private String meeting(Map<String, String> f) {
        return one("meetings", num(f, "meetingId")).get("id").getAsString();
    }

    private static String need(Map<String, String> f, String key) {
        if (f.get(key) == null) throw new IllegalArgumentException(key);
        return f.get(key);
    }

    private static int num(Map<String, String> f, String key) {
        return Integer.parseInt(need(f, key));
    }

    /** A copy of what is sent, the paths of avatars, pictures and study files made full URLs. */
    private JsonElement out(String key, JsonElement e) {
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(out(null, x));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), out(x.getKey(), x.getValue()));
            return o;
        }
        if (e.isJsonPrimitive() && ("avatar".equals(key) || "picture".equals(key) || "url".equals(key)) && e.getAsString().startsWith("/"))
            return new JsonPrimitive(url() + e.getAsString());
        return e;
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
