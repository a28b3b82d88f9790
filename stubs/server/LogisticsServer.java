// LogisticsServer: the stand-in for the logistics backend that the app talks to (own code, JDK only).
// Run: java stubs/server/LogisticsServer.java [port]   (port 0 = a free one; the seed data is seed.txt
// beside this source). The first line printed is "LogisticsServer <port>"; the SMS
// gateway's stand-in prints "SMS <phone> <code>" for every code it would send. State lives in memory,
// seeded at start. API: POST /index.php?s=/api/<Controller>/<action> with url-encoded or multipart form
// fields, answering {"status":1|0,"message":...,"data":...}. Uploads are served from /uploads/<name>,
// the WebView pages from /page/<kind>/<id>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogisticsServer {

    static final int PAGE = 5; // rows per page of every paged list
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();
    static Path uploads;
    static int port;
    static int nextId = 1000;

    // ---- state ----
    static String servicePhone = "";
    static final Map<String, String> articleTitles = new LinkedHashMap<>();
    static final Map<String, List<String>> articles = new LinkedHashMap<>();
    static final Map<String, List<String>> regions = new LinkedHashMap<>(); // province -> cities
    static final Map<String, List<Option>> options = new LinkedHashMap<>(); // type / weight / bulk
    static final List<String> broadcasts = new ArrayList<>();
    static final Map<String, List<String>> brands = new LinkedHashMap<>(); // brand -> series
    static final List<String> boxTypes = new ArrayList<>();
    static final Map<Integer, Company> companies = new LinkedHashMap<>();
    static final Map<String, Integer> tokens = new HashMap<>();
    static final Map<Integer, Shipper> shippers = new HashMap<>();
    static final Map<Integer, Order> orders = new TreeMap<>();
    static final List<Comment> comments = new ArrayList<>();
    static final Map<Integer, Message> messages = new TreeMap<>();
    static final Map<Integer, Car> cars = new TreeMap<>();
    static final Map<Integer, Listing> listings = new TreeMap<>();
    static final Map<String, String> smsCodes = new HashMap<>(); // "reg:phone" / "forget:phone" -> code
    static final Set<String> verifiedPhones = new HashSet<>();
    static final List<String[]> suggestions = new ArrayList<>();

    static class Option { int id; String name; double min, max; }
    static class Wire { int id; String start, end, time, gently, price; }
    static class Shipper { int id; String name, phone, img; }
    static class Track { String time, site, content; Track(String t, String s, String c) { time = t; site = s; content = c; } }
    static class Comment { int company, shipper; String time, content; }
    static class Message { int id, company, read; String time, title, body; }

    static class Company {
        int id;
        String phone, pass, name = "", perName = "", address = "", tel = "", brief = "", status = "0", jpush = "";
        String head = "", personImg = "", openImg = "", checkImg = "", wayImg = "", img = "";
        String[] arrive = {"", "", "", "", "", ""};
        List<Wire> wires = new ArrayList<>();
    }

    static class Order {
        int id, shipper, kind, cargoType, company;
        String sn, fromProv, fromCity, fromAddr, toProv, toCity, toAddr, goods, weight, bulk, time, remark, money = "";
        List<String> cash = new ArrayList<>();
        Set<Integer> invited = new LinkedHashSet<>();
        Map<Integer, String> quotes = new LinkedHashMap<>();
        boolean loaded, done, commented;
        List<Track> tracks = new ArrayList<>();

        boolean open() { return company == 0; }
        boolean mine(Company c) { return company == c.id; }
        boolean asked(Company c) { return open() && (invited.contains(c.id) || quotes.containsKey(c.id)); }
    }

    static class Car {
        int id, company;
        Map<String, String> f = new LinkedHashMap<>();
        Map<String, String> img = new LinkedHashMap<>();
    }

    static class Listing {
        int id, owner;
        String type, name, platenum = "", phone, address, remark, img = "";
        List<String[]> routes = new ArrayList<>();
    }

    /** A rejected request: answered as status 0 with this message (and data, where the app reads it). */
    static class Fail extends RuntimeException {
        final Object data;
        Fail(String msg) { this(msg, null); }
        Fail(String msg, Object data) { super(msg); this.data = data; }
    }

    /** One API request: its form fields, uploaded files (stored paths under /uploads/) and Host. */
    static class Req {
        final Map<String, String> f = new HashMap<>();
        final Map<String, String> files = new HashMap<>();
        String host;
        String s(String k) { String v = f.get(k); return v == null ? "" : v.trim(); }
        int i(String k) { try { return Integer.parseInt(s(k)); } catch (NumberFormatException e) { return 0; } }
        boolean has(String k) { return f.containsKey(k); }
        String url(String stored) { return stored == null || stored.isEmpty() ? "" : "http://" + host + stored; }
        String page(String kind, Object id) { return host + "/page/" + kind + "/" + id; }
    }

    // ---- start ----

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int wanted = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String src = System.getProperty("jdk.launcher.sourcefile");
        Path seed = src != null ? Path.of(src).toAbsolutePath().resolveSibling("seed.txt") : Path.of("stubs/server/seed.txt");
        loadSeed(Files.readAllLines(seed, StandardCharsets.UTF_8));
        uploads = Files.createTempDirectory("logistics-uploads");
        registerHandlers();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wanted), 0);
        server.createContext("/", LogisticsServer::serve);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        port = server.getAddress().getPort();
        System.out.println("LogisticsServer " + port);
        System.out.flush();
    }

    static void loadSeed(List<String> lines) {
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] a = line.split("\\s*\\|\\s*", -1);
            switch (a[0]) {
                case "service": servicePhone = a[1]; break;
                case "article":
                    articleTitles.putIfAbsent(a[1], a[2]);
                    articles.computeIfAbsent(a[1], k -> new ArrayList<>()).add(a[3]);
                    break;
                case "region": regions.put(a[1], list(a[2])); break;
                case "option": {
                    Option o = new Option();
                    o.id = Integer.parseInt(a[2]);
                    o.name = a[3];
                    if (a.length > 5) { o.min = Double.parseDouble(a[4]); o.max = Double.parseDouble(a[5]); }
                    options.computeIfAbsent(a[1], k -> new ArrayList<>()).add(o);
                    break;
                }
                case "broadcast": broadcasts.add(a[1]); break;
                case "brand": brands.put(a[1], list(a[2])); break;
                case "box": boxTypes.addAll(list(a[1])); break;
                case "company": {
                    Company c = new Company();
                    c.id = Integer.parseInt(a[1]);
                    c.phone = a[2]; c.pass = a[3]; c.name = a[4]; c.perName = a[5]; c.address = a[6];
                    c.tel = a[7]; c.brief = a[8]; c.status = a[9];
                    String[] arr = a[10].split(",", -1);
                    for (int i = 0; i < 6 && i < arr.length; i++) c.arrive[i] = arr[i].trim();
                    String p = "/uploads/seed-company-" + c.id;
                    c.head = p + "-head.png"; c.personImg = p + "-person.png"; c.openImg = p + "-open.png";
                    c.checkImg = p + "-check.png"; c.wayImg = p + "-way.png"; c.img = p + "-img.png";
                    companies.put(c.id, c);
                    break;
                }
                case "wire": {
                    Wire w = new Wire();
                    w.id = ++nextId; w.start = a[2]; w.end = a[3]; w.time = a[4]; w.gently = a[5]; w.price = a[6];
                    companies.get(Integer.parseInt(a[1])).wires.add(w);
                    break;
                }
                case "shipper": {
                    Shipper s = new Shipper();
                    s.id = Integer.parseInt(a[1]); s.name = a[2]; s.phone = a[3];
                    s.img = "/uploads/seed-shipper-" + s.id + ".png";
                    shippers.put(s.id, s);
                    break;
                }
                case "order": orders.put(Integer.parseInt(a[1]), seedOrder(a)); break;
                case "track": orders.get(Integer.parseInt(a[1])).tracks.add(new Track(a[2], a[3], a[4])); break;
                case "comment": {
                    Comment c = new Comment();
                    c.company = Integer.parseInt(a[1]); c.shipper = Integer.parseInt(a[2]); c.time = a[3]; c.content = a[4];
                    comments.add(c);
                    break;
                }
                case "message": {
                    Message m = new Message();
                    m.id = ++nextId; m.company = Integer.parseInt(a[1]); m.time = a[2]; m.title = a[3]; m.body = a[4];
                    m.read = Integer.parseInt(a[5]);
                    messages.put(m.id, m);
                    break;
                }
                case "car": {
                    Car c = new Car();
                    c.id = ++nextId; c.company = Integer.parseInt(a[1]);
                    for (int i = 0; i < CAR_FIELDS.length; i++) c.f.put(CAR_FIELDS[i], a[i + 2]);
                    for (String k : CAR_IMAGES) c.img.put(k, "/uploads/seed-car-" + c.id + "-" + k + ".png");
                    cars.put(c.id, c);
                    break;
                }
                case "listing": {
                    Listing l = new Listing();
                    l.id = ++nextId; l.type = a[1]; l.name = a[2]; l.platenum = a[3]; l.phone = a[4];
                    l.address = a[5]; l.remark = a[6]; l.img = "/uploads/seed-listing-" + l.id + ".png";
                    for (String r : list(a[7])) l.routes.add(r.split("-", 2));
                    listings.put(l.id, l);
                    break;
                }
                default: throw new IllegalArgumentException("unknown seed line: " + line);
            }
        }
    }

    static Order seedOrder(String[] a) {
        Order o = new Order();
        o.id = Integer.parseInt(a[1]); o.sn = a[2]; o.shipper = Integer.parseInt(a[3]); o.kind = Integer.parseInt(a[4]);
        String[] from = a[5].split("/", 3), to = a[6].split("/", 3);
        o.fromProv = from[0]; o.fromCity = from[1]; o.fromAddr = from[2];
        o.toProv = to[0]; o.toCity = to[1]; o.toAddr = to[2];
        o.cargoType = Integer.parseInt(a[7]); o.goods = a[8]; o.weight = a[9]; o.bulk = a[10];
        o.time = a[11]; o.remark = a[12]; o.cash = list(a[13]);
        for (String w : a[14].split("\\s+")) {
            String[] kv = w.split("=", 2);
            switch (kv[0]) {
                case "invite": o.invited.add(Integer.parseInt(kv[1])); break;
                case "quote": { String[] q = kv[1].split(":"); o.quotes.put(Integer.parseInt(q[0]), q[1]); break; }
                case "company": o.company = Integer.parseInt(kv[1]); break;
                case "money": o.money = kv[1]; break;
                case "goods": o.loaded = "1".equals(kv[1]); break;
                case "done": o.done = "1".equals(kv[1]); break;
                case "comment": o.commented = "1".equals(kv[1]); break;
                default: break; // "open"
            }
        }
        return o;
    }

    static List<String> list(String s) {
        List<String> out = new ArrayList<>();
        for (String x : s.split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
        return out;
    }

    // ---- HTTP ----

    static void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/index.php")) {
                api(ex);
            } else if (path.startsWith("/uploads/")) {
                upload(ex, path.substring("/uploads/".length()));
            } else if (path.startsWith("/page/")) {
                String host = host(ex);
                String html;
                synchronized (LOCK) { html = page(host, path.substring("/page/".length()).split("/")); }
                if (html == null) send(ex, 404, "text/html; charset=utf-8", htmlPage("未找到", "<p>页面不存在</p>"));
                else send(ex, 200, "text/html; charset=utf-8", html);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try { send(ex, 500, "application/json; charset=utf-8", json(result(0, "服务器错误", null))); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null || h.isEmpty() ? "127.0.0.1:" + port : h;
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static void api(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.host = host(ex);
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), r.f);
        String s = r.f.remove("s");
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) parseMultipart(body, m.group(1), r);
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), r.f);
        }
        String key = s == null ? "" : s.replaceFirst("^/?api/", "").replaceFirst("\\.html$", "").toLowerCase();
        Function<Req, Map<String, Object>> h = HANDLERS.get(key);
        Map<String, Object> out;
        if (h == null) {
            out = result(0, "接口不存在", null);
        } else {
            try {
                synchronized (LOCK) { out = h.apply(r); }
            } catch (Fail f) {
                out = result(0, f.getMessage(), f.data);
            }
        }
        send(ex, h == null ? 404 : 200, "application/json; charset=utf-8", json(out));
    }

    static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static final Pattern PART_NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    static final Pattern PART_FILE = Pattern.compile(";\\s*filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    static void parseMultipart(byte[] body, String boundary, Req r) throws IOException {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            if (body[start] == '\r') start++;
            if (body[start] == '\n') start++; // the line break after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end > start && body[end - 1] == '\n') end--;
            if (end > start && body[end - 1] == '\r') end--; // the line break before the next delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start), skip = 4;
            if (headEnd >= 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                Matcher name = PART_NAME.matcher(head), file = PART_FILE.matcher(head);
                int from = headEnd + skip;
                if (name.find()) {
                    if (!file.find()) {
                        r.f.put(name.group(1), new String(body, from, Math.max(0, end - from), StandardCharsets.UTF_8));
                    } else if (end > from) {
                        r.files.put(name.group(1), store(name.group(1), file.group(1), Arrays.copyOfRange(body, from, end)));
                    }
                }
            }
            pos = next;
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Keeps an uploaded file in the temp folder and answers its path under /uploads/. */
    static String store(String field, String filename, byte[] data) throws IOException {
        String ext = ".jpg";
        int dot = filename.lastIndexOf('.');
        if (dot >= 0 && filename.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) ext = filename.substring(dot).toLowerCase();
        String name;
        synchronized (LOCK) { name = (++nextId) + "-" + field.replaceAll("[^A-Za-z0-9_]", "") + ext; }
        Files.write(uploads.resolve(name), data);
        return "/uploads/" + name;
    }

    static void upload(HttpExchange ex, String name) throws IOException {
        Path p = uploads.resolve(name);
        if (!Files.exists(p) && name.startsWith("seed-") && name.endsWith(".png")) placeholder(p, name);
        if (!Files.exists(p)) { send(ex, 404, "text/plain", "not found"); return; }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(p));
    }

    /** A seeded picture: a plain square in a colour of its own, with a darker frame. */
    static synchronized void placeholder(Path p, String name) throws IOException {
        if (Files.exists(p)) return;
        int size = 120, h = name.hashCode();
        int rgb = 0x404040 | (h & 0xBFBFBF), dark = (rgb >> 1) & 0x7F7F7F;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                img.setRGB(x, y, x < 8 || y < 8 || x >= size - 8 || y >= size - 8 ? dark : rgb);
        ImageIO.write(img, "png", p.toFile());
    }

    // ---- JSON ----

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> result(int status, String message, Object data) {
        return map("status", status, "message", message, "data", data);
    }

    static Map<String, Object> ok(String message, Object data) { return result(1, message, data); }

    static String json(Object o) { StringBuilder sb = new StringBuilder(); writeJson(sb, o); return sb.toString(); }

    static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object x : (Collection<?>) o) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, x);
            }
            sb.append(']');
        } else {
            quote(sb, o.toString());
        }
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    // ---- helpers ----

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

    static String newToken(Company c) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        tokens.put(sb.toString(), c.id);
        return sb.toString();
    }

    /** The company that the request's token belongs to; a bad or missing token is rejected. */
    static Company me(Req r) {
        Integer id = tokens.get(r.s("token"));
        if (id == null || !companies.containsKey(id)) throw new Fail("登录已失效，请重新登录");
        return companies.get(id);
    }

    static Company byPhone(String phone) {
        for (Company c : companies.values()) if (c.phone.equals(phone)) return c;
        return null;
    }

    static void need(boolean ok, String message) { if (!ok) throw new Fail(message); }

    static boolean isPhone(String s) { return s.matches("1\\d{10}"); }

    static String sms(String key, String phone) {
        String code = String.valueOf(100000 + RANDOM.nextInt(900000));
        smsCodes.put(key + phone, code);
        System.out.println("SMS " + phone + " " + code);
        System.out.flush();
        return code;
    }

    /** Answers the given page of rows and the top-level "also" flag (true when more pages follow). */
    static Map<String, Object> paged(Req r, List<?> rows, String emptyMessage) {
        int p = Math.max(1, r.i("p")), from = (p - 1) * PAGE;
        List<?> part = from >= rows.size() ? List.of() : rows.subList(from, Math.min(rows.size(), from + PAGE));
        boolean more = from + PAGE < rows.size();
        Map<String, Object> out = ok(part.isEmpty() ? emptyMessage : "获取成功", new ArrayList<>(part));
        out.put("also", more ? 1 : 0);
        return out;
    }

    static Map<String, Object> companyData(Req r, Company c, String token) {
        Map<String, Object> m = map("logistics_id", c.id, "logistics_name", c.name, "logistics_per_name", c.perName,
                "logistics_head_img", r.url(c.head), "logistics_address", c.address, "logistics_phone", c.phone,
                "logistics_tel", c.tel, "logistics_brief", c.brief, "logistics_person_img", r.url(c.personImg),
                "logistics_open_img", r.url(c.openImg), "logistics_check_img", r.url(c.checkImg),
                "logistics_way_img", r.url(c.wayImg), "logistics_img", r.url(c.img));
        for (int i = 0; i < 6; i++) m.put(ARRIVE[i], c.arrive[i]);
        m.put("logistics_status", c.status);
        m.put("token", token);
        return m;
    }

    static final String[] ARRIVE = {"arrive_one", "arrive_two", "arrive_three", "arrive_four", "arrive_five", "arrive_six"};
    static final String[] CAR_FIELDS = {"series", "type", "licence", "car_weight", "weight", "long", "height", "age",
            "cargo_long", "cargo_weight", "cargo_height", "cargo_type", "intro"};
    static final String[] CAR_LABELS = {"品牌", "车系", "车牌号", "车重(吨)", "载重(吨)", "车长(米)", "车高(米)", "车龄(年)",
            "货箱长(米)", "货箱宽(米)", "货箱高(米)", "货箱类型", "车辆描述"};
    static final String[] CAR_IMAGES = {"car_img", "licence_img", "year_img", "way_img"};
    static final String[] CAR_IMAGE_LABELS = {"车身照片", "行驶证", "年检合格证", "营运证"};

    static Order order(Req r) {
        Order o = orders.get(r.i("id"));
        if (o == null) throw new Fail("订单不存在");
        return o;
    }

    static String cargoName(Order o) {
        for (Option op : options.getOrDefault("type", List.of())) if (op.id == o.cargoType) return op.name;
        return "";
    }

    static Shipper shipperOf(Order o) {
        Shipper s = shippers.get(o.shipper);
        if (s != null) return s;
        Shipper none = new Shipper();
        none.name = ""; none.phone = ""; none.img = "";
        return none;
    }

    static Map<String, Object> orderData(Req r, Order o) {
        Shipper s = shipperOf(o);
        return map("order_id", o.id, "order_sn", o.sn, "order_type", o.kind, "user_name", s.name, "user_img", r.url(s.img),
                "order_user_phone", s.phone, "order_remake", o.remark, "order_remark", o.remark,
                "order_depart_city", o.fromCity, "order_depart_details", o.fromAddr,
                "order_des_city", o.toCity, "order_des_details", o.toAddr,
                "order_depart", o.fromCity + o.fromAddr, "order_des", o.toCity + o.toAddr,
                "order_cargo_type", cargoName(o), "order_cargo_name", o.goods, "order_weight", o.weight,
                "order_bulk", o.bulk, "order_time", o.time, "cash", o.cash, "money_data", o.cash,
                "order_cash", o.cash.isEmpty() ? "0" : o.cash.get(0), "order_is_goods", o.loaded ? 1 : 0,
                "is_comment", o.commented ? 1 : 0);
    }

    static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    /** A place filter matches a city or province by name; an empty filter matches all. */
    static boolean place(String filter, String city, String province) {
        return filter.isEmpty() || filter.equals(city) || filter.equals(province) || filter.equals(provinceOf(city));
    }

    static String provinceOf(String city) {
        for (Map.Entry<String, List<String>> e : regions.entrySet()) if (e.getValue().contains(city)) return e.getKey();
        return city;
    }

    static boolean inRange(String kind, String idText, String value) {
        if (idText.isEmpty() || idText.equals("all") || idText.equals("0")) return true;
        for (Option op : options.getOrDefault(kind, List.of())) {
            if (String.valueOf(op.id).equals(idText)) {
                double v = num(value);
                return v >= op.min && v < op.max;
            }
        }
        return true;
    }

    static boolean contains(String needle, String... hay) {
        for (String h : hay) if (h != null && h.contains(needle)) return true;
        return false;
    }

    static String money(String s) {
        double v = num(s);
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    // ---- API handlers ----

    static final Map<String, Function<Req, Map<String, Object>>> HANDLERS = new HashMap<>();

    static void on(String path, Function<Req, Map<String, Object>> h) { HANDLERS.put(path.toLowerCase(), h); }

    static void registerHandlers() {
        // -- account --
        on("Adminlogistics/logiLogin", r -> {
            need(!r.s("phone").isEmpty(), "请输入手机号");
            need(!r.s("password").isEmpty(), "请输入密码");
            Company c = byPhone(r.s("phone"));
            need(c != null, "该手机号未注册");
            need(c.pass.equalsIgnoreCase(r.s("password")), "密码错误");
            c.jpush = r.s("jpush_id");
            return ok("登录成功", companyData(r, c, newToken(c)));
        });
        on("Adminlogistics/noteVerify", r -> {
            need(isPhone(r.s("phone")), "手机号格式不正确");
            need(byPhone(r.s("phone")) == null, "该手机号已注册");
            sms("reg:", r.s("phone"));
            return ok("验证码已发送", null);
        });
        on("Adminlogistics/register", r -> {
            String phone = r.s("phone");
            Map<String, Object> service = map("phone", servicePhone);
            if (!isPhone(phone)) throw new Fail("手机号格式不正确", service);
            if (byPhone(phone) != null) throw new Fail("该手机号已注册", service);
            String code = smsCodes.get("reg:" + phone);
            if (code == null || !code.equals(r.s("input_verify"))) throw new Fail("验证码错误", service);
            if (r.s("password").isEmpty()) throw new Fail("请输入密码", service);
            if (!r.s("password").equals(r.s("againpass"))) throw new Fail("两次密码不一致", service);
            smsCodes.remove("reg:" + phone);
            Company c = new Company();
            c.id = ++nextId; c.phone = phone; c.pass = r.s("password"); c.jpush = r.s("jpush_id");
            companies.put(c.id, c);
            return ok("注册成功，请完善公司资料", companyData(r, c, newToken(c)));
        });
        on("Adminlogistics/writeInfo", r -> {
            Company c = me(r);
            need(!r.s("per_name").isEmpty() && !r.s("name").isEmpty() && !r.s("tel").isEmpty()
                    && !r.s("address").isEmpty(), "请完善公司资料");
            need(r.s("name").length() <= 13, "公司名称不能超过13个字");
            for (String k : new String[]{"person_img", "open_img", "check_img", "way_img", "img"})
                need(r.files.containsKey(k), "请上传全部证件照片");
            c.perName = r.s("per_name"); c.name = r.s("name"); c.tel = r.s("tel"); c.address = r.s("address");
            c.personImg = r.files.get("person_img"); c.openImg = r.files.get("open_img");
            c.checkImg = r.files.get("check_img"); c.wayImg = r.files.get("way_img"); c.img = r.files.get("img");
            c.status = "1";
            Map<String, Object> d = companyData(r, c, r.s("token"));
            d.putAll(map("name", c.name, "per_name", c.perName, "address", c.address, "tel", c.tel));
            return ok("资料已提交，请等待审核", d);
        });
        on("Adminlogistics/forgetVerify", r -> {
            need(isPhone(r.s("phone")), "手机号格式不正确");
            need(byPhone(r.s("phone")) != null, "该手机号未注册");
            sms("forget:", r.s("phone"));
            return ok("验证码已发送", null);
        });
        on("Adminlogistics/judgeVerify", r -> {
            String code = smsCodes.get("forget:" + r.s("phone"));
            need(code != null && code.equals(r.s("verify")), "验证码错误");
            smsCodes.remove("forget:" + r.s("phone"));
            verifiedPhones.add(r.s("phone"));
            return ok("验证成功", null);
        });
        on("Adminlogistics/modifyPass", r -> {
            Company c = byPhone(r.s("phone"));
            need(c != null && verifiedPhones.contains(c.phone), "请先验证手机号");
            need(!r.s("password").isEmpty(), "请输入新密码");
            c.pass = r.s("password");
            verifiedPhones.remove(c.phone);
            return ok("密码修改成功", null);
        });
        on("Adminlogistics/oldPass", r -> {
            Company c = me(r);
            need(c.pass.equalsIgnoreCase(r.s("oldpass")), "原密码错误");
            need(!r.s("newpass").isEmpty(), "请输入新密码");
            c.pass = r.s("newpass");
            return ok("密码修改成功", null);
        });
        on("Adminextend/exitregi", r -> {
            tokens.remove(r.s("token"));
            return ok("退出成功", null);
        });
        on("Else/getArticlePath", r -> {
            need(articles.containsKey(r.s("key")), "文章不存在");
            return ok("获取成功", map("url", r.page("article", r.s("key")), "title", articleTitles.get(r.s("key"))));
        });

        // -- home --
        on("Indexlogistics/searchInfo", r -> {
            List<Object> data = new ArrayList<>();
            String[][] kinds = {{"type", "货物类型"}, {"weight", "重量"}, {"bulk", "体积"}};
            for (String[] k : kinds) {
                List<Object> sel = new ArrayList<>();
                for (Option op : options.getOrDefault(k[0], List.of())) sel.add(map("ID", op.id, "value", op.name));
                data.add(map("name", k[1], "select", sel));
            }
            return ok("获取成功", data);
        });
        on("Indexlogistics/index", r -> {
            List<Object> rows = new ArrayList<>();
            List<Order> all = new ArrayList<>(orders.values());
            Collections.reverse(all);
            for (Order o : all) {
                if (!o.open() || !inRange("weight", r.s("weight"), o.weight) || !inRange("bulk", r.s("bulk"), o.bulk)) continue;
                String type = r.s("type");
                if (!(type.isEmpty() || type.equals("all") || type.equals("0") || type.equals(String.valueOf(o.cargoType)))) continue;
                if (!place(r.s("start"), o.fromCity, o.fromProv) || !place(r.s("end"), o.toCity, o.toProv)) continue;
                rows.add(orderData(r, o));
            }
            return paged(r, rows, "暂无货源信息");
        });
        on("Indexlogistics/getOfferList", r -> {
            Company c = me(r);
            List<String> ids = new ArrayList<>();
            for (Order o : orders.values()) if (o.open() && o.quotes.containsKey(c.id)) ids.add(String.valueOf(o.id));
            return ok("获取成功", map("order_id", ids));
        });
        on("Indexlogistics/orderInside", r -> ok("获取成功", orderData(r, order(r))));
        on("Indexlogistics/logiOffer", r -> {
            Company c = me(r);
            Order o = order(r);
            need(o.open(), "该订单已确认承运方，无法报价");
            need(num(r.s("money")) > 0, "请输入正确的报价");
            o.quotes.put(c.id, money(r.s("money")));
            return ok("报价成功", null);
        });
        on("Else/broadcast", r -> {
            List<Object> data = new ArrayList<>();
            for (String b : broadcasts) data.add(map("content", b));
            return ok("获取成功", data);
        });
        on("Else/region", r -> {
            List<Object> data = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : regions.entrySet()) {
                List<Object> cities = new ArrayList<>();
                for (String city : e.getValue()) cities.add(map("region_name", city));
                data.add(map("region_name", e.getKey(), "data", cities));
            }
            return ok("获取成功", data);
        });

        // -- my orders --
        on("Orderlogistics/uncerOrder", r -> {
            Company c = me(r);
            int status = r.i("status");
            need(status >= 1 && status <= 3, "参数错误");
            String search = r.s("search");
            List<Object> rows = new ArrayList<>();
            List<Order> all = new ArrayList<>(orders.values());
            Collections.reverse(all);
            for (Order o : all) {
                boolean in = status == 1 ? o.asked(c) : status == 2 ? o.mine(c) && !o.done : o.mine(c) && o.done;
                if (!in) continue;
                if (!search.isEmpty() && !contains(search, o.sn, shipperOf(o).name, o.fromCity, o.toCity, o.goods, cargoName(o))) continue;
                Map<String, Object> row = orderData(r, o);
                String quote = o.quotes.get(c.id);
                row.put("offer_if", status == 1 ? (quote != null ? 1 : 0) : 1);
                row.put("offer_money", status == 1 ? (quote != null ? quote : "") : o.money);
                rows.add(row);
            }
            return paged(r, rows, "暂无订单");
        });
        on("Orderlogistics/OrderDetails", r -> {
            Company c = me(r);
            Order o = order(r);
            need(o.asked(c) || o.mine(c), "订单不存在");
            Map<String, Object> d = orderData(r, o);
            d.put("money", o.mine(c) ? o.money : o.quotes.getOrDefault(c.id, ""));
            return ok("获取成功", d);
        });
        on("Orderlogistics/orderCancel", r -> {
            Company c = me(r);
            Order o = order(r);
            if (o.asked(c)) {
                o.invited.remove(c.id);
                o.quotes.remove(c.id);
            } else {
                need(o.mine(c) && !o.done, "订单不存在");
                need(!o.loaded, "货物已上货，无法取消订单");
                o.company = 0;
                o.money = "";
                o.quotes.remove(c.id);
                o.invited.remove(c.id);
            }
            return ok("订单已取消", null);
        });
        on("Orderlogistics/affirmGoods", r -> {
            Company c = me(r);
            Order o = order(r);
            need(o.mine(c) && !o.done, "订单不存在");
            need(!o.loaded, "已确认上货，请勿重复操作");
            o.loaded = true;
            o.tracks.add(new Track(now(), o.fromCity, "货物已上货，开始运输"));
            return ok("已确认上货", null);
        });
        on("Orderlogistics/addTrack", r -> {
            Company c = me(r);
            Order o = order(r);
            need(o.mine(c) && !o.done, "订单不存在");
            need(o.loaded, "请先确认上货");
            need(!r.s("site").isEmpty(), "请选择所在城市");
            need(!r.s("content").isEmpty(), "请填写物流信息");
            o.tracks.add(new Track(now(), r.s("site"), r.s("content")));
            return ok("添加成功", null);
        });
        on("Orderlogistics/orderAttain", r -> {
            Company c = me(r);
            Order o = order(r);
            need(o.mine(c) && !o.done, "订单不存在");
            need(o.loaded, "货物尚未上货");
            o.done = true;
            o.tracks.add(new Track(now(), o.toCity, "货物已送达"));
            return ok("已确认送达", null);
        });
        on("Weblogistics/trackGoods", r -> {
            Company c = me(r);
            Order o = order(r);
            need(o.mine(c) && !o.done, "订单不存在或已完成");
            return ok("获取成功", map("url", r.page("track", o.id), "phone", shipperOf(o).phone, "is_goods", o.loaded ? 1 : 0));
        });
        on("Weblogistics/trackDone", r -> {
            Company c = me(r);
            Order o = order(r);
            need(o.mine(c) && o.done, "订单不存在或未完成");
            return ok("获取成功", map("url", r.page("done", o.id), "phone", shipperOf(o).phone));
        });

        // -- company --
        on("Adminlogistics/logiInfo", r -> {
            Company c = me(r);
            Map<String, Object> out = ok("获取成功", companyData(r, c, r.s("token")));
            List<Object> wires = new ArrayList<>();
            for (Wire w : c.wires)
                wires.add(map("rela_id", w.id, "start", w.start, "end", w.end, "predict_time", w.time, "price", w.price, "gently", w.gently));
            out.put("wire", wires);
            return out;
        });
        on("Adminlogistics/addWire", r -> {
            Company c = me(r);
            need(!r.s("depart_city").isEmpty() && !r.s("des_city").isEmpty(), "请选择路线");
            need(!r.s("time").isEmpty() && !r.s("gently").isEmpty() && !r.s("price").isEmpty(), "请填写完整的路线信息");
            Wire w = new Wire();
            w.id = ++nextId; w.start = r.s("depart_city"); w.end = r.s("des_city");
            w.time = r.s("time"); w.gently = r.s("gently"); w.price = r.s("price");
            c.wires.add(w);
            return ok("添加成功", map("rela_id", w.id));
        });
        on("Deletelogistics/delWirerelation", r -> {
            Company c = me(r);
            need(c.wires.removeIf(w -> w.id == r.i("id")), "路线不存在");
            return ok("删除成功", null);
        });
        on("Adminlogistics/changeInfo", r -> {
            Company c = me(r);
            switch (r.s("key")) {
                case "img":
                    need(r.files.containsKey("value"), "请选择图片");
                    c.head = r.files.get("value");
                    return ok("头像修改成功", map("img", r.url(c.head)));
                case "brief":
                    need(!r.s("value").isEmpty(), "请填写公司简介");
                    c.brief = r.s("value");
                    return ok("修改成功", map("brief", c.brief));
                default:
                    throw new Fail("参数错误");
            }
        });
        on("Adminextend/changeArrive", r -> {
            Company c = me(r);
            Map<String, Object> d = new LinkedHashMap<>();
            for (int i = 0; i < 6; i++) {
                c.arrive[i] = r.s(ARRIVE[i]);
                d.put(ARRIVE[i], c.arrive[i]);
            }
            return ok("修改成功", d);
        });
        on("Indexlogistics/comment", r -> {
            Company c = me(r);
            List<Object> rows = new ArrayList<>();
            for (Comment m : comments) {
                if (m.company != c.id) continue;
                Shipper s = shippers.get(m.shipper);
                rows.add(map("user_name", s.name, "user_img", r.url(s.img), "comment_time", m.time, "comment_content", m.content));
            }
            return paged(r, rows, "暂无评价");
        });

        // -- cars --
        on("Adminlogistics/vehicleList", r -> {
            Company c = me(r);
            List<Object> rows = new ArrayList<>();
            List<Car> all = new ArrayList<>(cars.values());
            Collections.reverse(all);
            for (Car car : all) {
                if (car.company != c.id) continue;
                rows.add(map("vehicle_id", car.id, "logistics_id", car.company, "vehicle_name", car.f.get("type"),
                        "vehicle_series", car.f.get("series"), "vehicle_licence", car.f.get("licence"),
                        "vehicle_car_weight", car.f.get("car_weight"), "vehicle_weight", car.f.get("weight"),
                        "vehicle_car_img", r.url(car.img.get("car_img"))));
            }
            return paged(r, rows, "暂无车辆");
        });
        on("Webclient/carDetails", r -> {
            need(cars.containsKey(r.i("id")), "车辆不存在");
            return ok("获取成功", map("url", r.page("car", r.i("id"))));
        });
        on("Adminlogistics/addVehicleInfo", r -> {
            List<Object> parameter = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : brands.entrySet()) {
                List<Object> series = new ArrayList<>();
                for (String s : e.getValue()) series.add(map("name", s));
                parameter.add(map("name", e.getKey(), "data", series));
            }
            return ok("获取成功", map("parameter", parameter, "cargo", boxTypes));
        });
        on("Adminlogistics/addVehicle", r -> {
            Company c = me(r);
            for (String k : CAR_FIELDS) need(!r.s(k).isEmpty(), "请完善车辆信息");
            for (String k : CAR_IMAGES) need(r.files.containsKey(k), "请上传全部证件照片");
            Car car = new Car();
            car.id = ++nextId; car.company = c.id;
            for (String k : CAR_FIELDS) car.f.put(k, r.s(k));
            for (String k : CAR_IMAGES) car.img.put(k, r.files.get(k));
            cars.put(car.id, car);
            return ok("车辆添加成功", map("vehicle_id", car.id));
        });
        on("Deletelogistics/deleteVehicle", r -> {
            Company c = me(r);
            Car car = cars.get(r.i("id"));
            need(car != null && car.company == c.id, "车辆不存在");
            cars.remove(car.id);
            return ok("删除成功", null);
        });

        // -- settings, messages, dispatch --
        on("Adminlogistics/giveSugg", r -> {
            need(!r.s("content").isEmpty(), "请填写您的建议");
            Integer who = tokens.get(r.s("token"));
            suggestions.add(new String[]{String.valueOf(who == null ? 0 : who), now(), r.s("content")});
            return ok("感谢您的反馈", null);
        });
        on("Adminlogistics/messageCentre", r -> {
            Company c = me(r);
            List<Object> rows = new ArrayList<>();
            List<Message> all = new ArrayList<>(messages.values());
            all.sort((a, b) -> b.time.compareTo(a.time));
            for (Message m : all)
                if (m.company == c.id) rows.add(map("message_id", m.id, "time", m.time, "title", m.title, "read", m.read));
            return paged(r, rows, "暂无消息");
        });
        on("Adminextend/deleteMess", r -> {
            Company c = me(r);
            if (r.s("id").equals("all")) {
                messages.values().removeIf(m -> m.company == c.id);
                return ok("已清空全部消息", null);
            }
            Message m = messages.get(r.i("id"));
            need(m != null && m.company == c.id, "消息不存在");
            messages.remove(m.id);
            return ok("删除成功", null);
        });
        on("Weblogistics/messageDetails", r -> {
            Message m = messages.get(r.i("id"));
            need(m != null, "消息不存在");
            m.read = 1;
            return ok("获取成功", map("url", r.page("message", m.id)));
        });
        on("Userextends/cattle", r -> {
            String search = r.s("search"), start = r.s("start"), end = r.s("end");
            List<Object> rows = new ArrayList<>();
            List<Listing> all = new ArrayList<>(listings.values());
            Collections.reverse(all);
            for (Listing l : all) {
                List<String> wire = new ArrayList<>();
                boolean route = start.isEmpty() && end.isEmpty();
                for (String[] w : l.routes) {
                    wire.add(w[0] + "-" + w[1]);
                    if (routeMatches(start, w[0]) && routeMatches(end, w[1])) route = true;
                }
                if (!route) continue;
                if (!search.isEmpty() && !contains(search, l.name, l.platenum, l.phone, l.address, l.remark, String.join(",", wire))) continue;
                rows.add(map("id", String.valueOf(l.id), "type", l.type, "img", r.url(l.img), "name", l.name,
                        "platenum", l.platenum, "phone", l.phone, "address", l.address, "remark", l.remark, "wire", wire));
            }
            // 此列表的 also 按 ZhengCheDiaoDuActivity 的读法：1 = 已是最后一页
            Map<String, Object> out = paged(r, rows, "暂无相关信息");
            out.put("also", 1 - (Integer) out.get("also"));
            return out;
        });
        on("Adminextend/cattleSelect", r -> {
            Company c = me(r);
            Listing l = listingOf(c);
            if (l == null) {
                return ok("暂无入驻信息", map("id", "", "name", c.name, "phone", c.phone, "address", c.address,
                        "remark", "", "platenum", "", "wire", List.of()));
            }
            List<Object> wire = new ArrayList<>();
            for (String[] w : l.routes) wire.add(map("start", w[0], "end", w[1]));
            return ok("获取成功", map("id", String.valueOf(l.id), "name", l.name, "phone", l.phone, "address", l.address,
                    "remark", l.remark, "platenum", l.platenum, "wire", wire));
        });
        on("Adminextend/cattlePerfect", r -> {
            Company c = me(r);
            need(!r.s("name").isEmpty(), "请填写名称");
            need(!r.s("phone").isEmpty(), "请填写联系电话");
            boolean driver = r.has("platenum");
            need(!driver || !r.s("platenum").isEmpty(), "请填写车牌号");
            Listing l = listingOf(c);
            boolean created = l == null;
            if (created) {
                l = new Listing();
                l.id = ++nextId; l.owner = c.id; l.img = c.head;
                listings.put(l.id, l);
            }
            l.type = driver ? "2" : "1";
            l.name = r.s("name"); l.platenum = r.s("platenum"); l.phone = r.s("phone");
            l.address = r.s("address"); l.remark = r.s("remark");
            l.routes.clear();
            for (int k = 1; k <= 5; k++)
                if (!r.s("start" + k).isEmpty() && !r.s("end" + k).isEmpty()) l.routes.add(new String[]{r.s("start" + k), r.s("end" + k)});
            return ok(created ? "入驻成功" : "入驻信息已更新", map("id", String.valueOf(l.id)));
        });
    }

    static Listing listingOf(Company c) {
        for (Listing l : listings.values()) if (l.owner == c.id) return l;
        return null;
    }

    /** A route end (a city or a province) matches a filter given as a city or a province. */
    static boolean routeMatches(String filter, String place) {
        return filter.isEmpty() || filter.equals(place) || provinceOf(filter).equals(place) || provinceOf(place).equals(filter);
    }

    // ---- WebView pages ----

    static String page(String host, String[] p) {
        if (p.length < 2) return null;
        String kind = p[0], id = URLDecoder.decode(p[1], StandardCharsets.UTF_8);
        switch (kind) {
            case "article": {
                List<String> paras = articles.get(id);
                if (paras == null) return null;
                StringBuilder b = new StringBuilder();
                for (String s : paras) b.append("<p>").append(h(s)).append("</p>");
                return htmlPage(articleTitles.get(id), b.toString());
            }
            case "track":
            case "done": {
                Order o = orders.get(intOf(id));
                return o == null || o.open() ? null : trackPage(o, kind.equals("track"));
            }
            case "message": {
                Message m = messages.get(intOf(id));
                return m == null ? null : htmlPage(m.title, "<p class=\"t\">" + h(m.time) + "</p><p>" + h(m.body) + "</p>");
            }
            case "car": {
                Car c = cars.get(intOf(id));
                if (c == null) return null;
                StringBuilder b = new StringBuilder("<table>");
                for (int i = 0; i < CAR_FIELDS.length; i++)
                    b.append("<tr><th>").append(CAR_LABELS[i]).append("</th><td>").append(h(c.f.get(CAR_FIELDS[i]))).append("</td></tr>");
                b.append("</table>");
                for (int i = 0; i < CAR_IMAGES.length; i++)
                    b.append("<p>").append(CAR_IMAGE_LABELS[i]).append("</p><img src=\"http://").append(h(host))
                            .append(h(c.img.get(CAR_IMAGES[i]))).append("\" width=\"120\" height=\"120\">");
                return htmlPage(c.f.get("series") + " " + c.f.get("type"), b.toString());
            }
            default:
                return null;
        }
    }

    static int intOf(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }

    /** The order's tracking page; an unfinished order carries the in-page links that the app catches. */
    static String trackPage(Order o, boolean live) {
        Shipper s = shipperOf(o);
        String state = o.done ? (o.commented ? "已评价" : "已送达") : o.loaded ? "运输中" : "待上货";
        StringBuilder b = new StringBuilder();
        b.append("<p>订单编号：").append(h(o.sn)).append("</p>")
                .append("<p>路线：").append(h(o.fromCity)).append(" - ").append(h(o.toCity)).append("</p>")
                .append("<p>货物：").append(h(o.goods)).append("，").append(h(o.weight)).append("t，").append(h(o.bulk)).append("m3</p>")
                .append("<p>货主：").append(h(s.name)).append(" ").append(h(s.phone)).append("</p>")
                .append("<p>运费：￥").append(h(o.money)).append("</p>")
                .append("<p>状态：<b id=\"state\">").append(state).append("</b></p>");
        if (live && !o.done) {
            b.append("<div class=\"links\"><a href=\"http://192.168.1.30/\">联系货主</a>");
            if (!o.loaded) {
                b.append("<a href=\"http://192.168.1.32/\">确认上货</a>");
            } else {
                b.append("<a href=\"http://192.168.1.33/\">填写物流信息</a>");
                b.append("<a href=\"http://192.168.1.31/\">确认送达</a>");
            }
            b.append("</div>");
        }
        b.append("<h4>物流信息</h4>");
        if (o.tracks.isEmpty()) b.append("<p>暂无物流信息</p>");
        b.append("<ul>");
        for (int i = o.tracks.size() - 1; i >= 0; i--) {
            Track t = o.tracks.get(i);
            b.append("<li><span class=\"t\">").append(h(t.time)).append("</span> ").append(h(t.site)).append("：").append(h(t.content)).append("</li>");
        }
        b.append("</ul>");
        return htmlPage("订单跟踪", b.toString());
    }

    static String htmlPage(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + h(title) + "</title>"
                + "<style>body{font-family:sans-serif;margin:12px;color:#333}.t{color:#888}"
                + ".links a{display:inline-block;margin:6px 8px 6px 0;padding:6px 12px;background:#f08c00;color:#fff;"
                + "text-decoration:none;border-radius:4px}th{text-align:left;padding-right:12px}</style></head><body>"
                + "<h3>" + h(title) + "</h3>" + body + "</body></html>";
    }

    static String h(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
