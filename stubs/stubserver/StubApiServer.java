package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ir.zalredor.lookobook.lib.persian_date_picker.PersianDate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the app's API server, which can't be had: a small working replacement of the
 * {@code https://api.example/ws/v1/} API that {@code ApiClient2} calls, of the two upload URLs
 * ({@code up_avatar.php}, {@code up_post.php}) and of the media and EPUB files the app loads.
 *
 * <p>It runs on 127.0.0.1 with a free port, in process, on the JDK's HTTP server. Its data lives
 * in memory: genres, categories, books, novels (with chapters), a page and a few users come from
 * {@code seed.json}; everything else (users, codes, tokens, posts, comments, likes, shares,
 * friends, blocks, chats, reviews, favourites, follows, tickets, reports, notifications) is made
 * by the calls and read back by later calls. An SMS code that the real server would send is
 * written to System.out and can be read with {@link #lastSmsCode(String)}.
 *
 * <p>Replies follow what the app reads: JSON objects or bare arrays
 * where it parses JSON, plain text where it shows or ignores text. A refusal the user should read
 * (wrong password, wrong code...) is status 460 with plain text, which the app shows as
 * "460 : text". A private call without a known token in the Authorization header gets 401.
 */
public class StubApiServer {

    static final String API = "/ws/v1/";
    static final String PICS = "/public/uploads/pics/";
    static final String EPUBS = "/public/epub/";
    static final int PAGE_SIZE = 10;
    /** Status of a refusal whose text the app shows as it is (its 460-499 branch). */
    static final int REFUSED = 460;

    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_\\u200c]+)");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final List<Route> routes = new ArrayList<>();
    private final Random random = new Random();
    private HttpServer http;
    private ExecutorService workers;

    // catalogue
    private final Map<Integer, Genre> genres = new LinkedHashMap<>();
    private final Map<Integer, Category> bookCategories = new LinkedHashMap<>();
    private final Map<Integer, Category> novelCategories = new LinkedHashMap<>();
    private final Map<Integer, Book> books = new LinkedHashMap<>();
    private final Map<Integer, Novel> novels = new LinkedHashMap<>();
    private final Map<Integer, Page> pages = new LinkedHashMap<>();
    private Map<String, Integer> version = new LinkedHashMap<>();
    private JsonElement adminMessage;

    // users and sessions
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>();
    private final Map<Integer, String> pendingMobiles = new HashMap<>();

    // what users make
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final Map<Integer, Review> reviews = new LinkedHashMap<>();
    private final Map<Integer, FriendRequest> friendRequests = new LinkedHashMap<>();
    private final Set<String> friendships = new LinkedHashSet<>();
    private final Set<String> blocks = new LinkedHashSet<>();
    private final Map<Integer, Notice> notices = new LinkedHashMap<>();
    private final Map<Integer, Message> messages = new LinkedHashMap<>();
    private final Map<String, Integer> chatsClearedUpTo = new HashMap<>();
    private final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    private final List<Report> reports = new ArrayList<>();
    private final Map<Integer, String> authorRequests = new LinkedHashMap<>();

    /** Uploaded and seed pictures by "folder/name" (folders: avatar, post, book). */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private final List<String> calls = new ArrayList<>();

    // ------------------------------------------------------------------ stored things

    static final class User {
        int id;
        String name = "", username = "", mobile = "", password = "";
        int user_type, is_private;
        String avatar = "", cover = "";
        String birth = "0000-00-00", fk_city = "", city_name = "", education = "0", field = "", gender = "ns",
                marriage = "0", about_me = "", telegram_id = "", instagram_id = "", mail = "", job = "";
        List<Integer> genres = new ArrayList<>();
        boolean activated = true, active = true;
        String gcm;
        /** Highest notification id fetched so far, and the mark that splits "new" from older ones. */
        int noticesSeenUpTo, noticesNewAfter;
    }

    static final class Post {
        int id, type, userId, pageId, novelId, sharedId;
        String title = "", text = "", pic = "";
        Set<String> hashtags = new LinkedHashSet<>();
        Set<Integer> likes = new LinkedHashSet<>();
        long time;
    }

    static final class Comment {
        int id, postId, userId, parentId;
        String text;
        long time;
    }

    static final class Review {
        int rid, fk, userId;
        String kind, text;
        float rate;
        long time;
    }

    static final class Book {
        int id, pages_no;
        long price;
        String title = "", author = "", translator = "", pub_name = "", year = "", cover = "", intro = "";
        List<Integer> cats = new ArrayList<>(), genres = new ArrayList<>();
        Set<Integer> favs = new LinkedHashSet<>();
        List<StubFiles.Chapter> chapters = new ArrayList<>();
    }

    static final class Novel {
        int id, fk_user, is_typing;
        String title = "", intro = "", cover = "";
        List<Integer> cats = new ArrayList<>(), genres = new ArrayList<>();
        Set<Integer> followers = new LinkedHashSet<>();
        /** Seed only: the chapters become type 2 posts when the seed is loaded. */
        List<StubFiles.Chapter> chapters = new ArrayList<>();
        long time;
    }

    static final class Page {
        int pid, fk_user;
        String name = "", avatar = "", cover = "";
        Set<Integer> followers = new LinkedHashSet<>();
    }

    static final class Genre {
        int id;
        String text;
    }

    static final class Category {
        int id;
        String name;
    }

    static final class FriendRequest {
        int id, from, to;
    }

    static final class Notice {
        int id, userId, type, contentId, whoId;
        String text, sample;
        long time;
    }

    static final class Message {
        int id, from, to;
        String text;
        long time;
        boolean seen;
    }

    static final class Ticket {
        int id, userId;
        boolean fromUser, seen;
        String text;
        long time;
    }

    static final class Report {
        String kind, text;
        int reporter, target;
    }

    /** The shape of seed.json. */
    static final class Seed {
        Map<String, Integer> version;
        JsonElement admin_msg;
        List<Genre> genres = new ArrayList<>();
        List<Category> book_categories = new ArrayList<>(), novel_categories = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<int[]> friendships = new ArrayList<>(), friend_requests = new ArrayList<>();
        List<Page> pages = new ArrayList<>();
        List<Book> books = new ArrayList<>();
        List<Novel> novels = new ArrayList<>();
        List<SeedReview> reviews = new ArrayList<>();
        List<SeedPost> posts = new ArrayList<>();
    }

    static final class SeedReview {
        String kind, text;
        int fk, user;
        float rate;
    }

    static final class SeedPost {
        int user, page;
        String text = "";
    }

    /** A refusal: the status and the plain text the app receives. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String text) {
            super(text);
            this.status = status;
        }
    }

    // ------------------------------------------------------------------ set-up and public API

    /** Loads the seed from the class-path resource /stubserver/seed.json. */
    public StubApiServer() {
        try (Reader reader = openSeed()) {
            load(gson.fromJson(reader, Seed.class));
        } catch (IOException e) {
            throw new IllegalStateException("can't read seed.json", e);
        }
        registerRoutes();
    }

    /** City names by id, from the app's own provinces-and-cities file. */
    private final Map<String, String> cityNames = readCityNames();

    private static Map<String, String> readCityNames() {
        Map<String, String> names = new HashMap<>();
        Path file = Path.of("src", "main", "assets", "locations.json");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                for (JsonElement province : JsonParser.parseReader(reader).getAsJsonArray()) {
                    for (JsonElement city : province.getAsJsonObject().getAsJsonArray("cities")) {
                        names.put(city.getAsJsonObject().get("id").getAsString(), city.getAsJsonObject().get("name").getAsString());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("can't read " + file, e);
            }
        }
        return names;
    }

    private static Reader openSeed() throws IOException {
        InputStream in = StubApiServer.class.getResourceAsStream("/stubserver/seed.json");
        if (in == null) {
            // When stubs/ is only a source root, the seed is read from the project's folder.
            Path file = Path.of("stubs", "stubserver", "seed.json");
            if (!Files.exists(file)) {
                throw new IllegalStateException("seed.json is neither on the class path nor at " + file.toAbsolutePath());
            }
            in = Files.newInputStream(file);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /** Binds 127.0.0.1 on a free port and starts answering. */
    public synchronized void start() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("can't bind 127.0.0.1", e);
        }
        workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-api-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(workers);
        http.createContext("/", this::handle);
        // The server's dispatcher thread takes the daemon flag of the thread that starts it, so a
        // run that never calls stop() can still end.
        Thread starter = new Thread(http::start, "stub-api-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            workers.shutdownNow();
            http = null;
        }
    }

    public synchronized int getPort() {
        return http == null ? 0 : http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/"; the app's API base is this root + "ws/v1/". */
    public String getRoot() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** The last SMS code sent to the mobile number (activation, reset or mobile change), or null. */
    public synchronized String lastSmsCode(String mobile) {
        return lastSms.get(mobile);
    }

    /** The API paths called so far, in order (e.g. "book_category/1/2"). */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** The id of the user with this username, or -1. */
    public synchronized int userId(String username) {
        User user = userByUsername(username);
        return user == null ? -1 : user.id;
    }

    public static void main(String[] args) throws InterruptedException {
        StubApiServer server = new StubApiServer();
        server.start();
        System.out.println("Stand-in API server at " + server.getRoot() + " (API " + server.getRoot() + "ws/v1/)");
        Thread.currentThread().join();
    }

    private void load(Seed seed) {
        long now = System.currentTimeMillis();
        version = seed.version != null ? seed.version : Map.of("ess", 0, "not_ess", 0);
        adminMessage = seed.admin_msg;
        seed.genres.forEach(g -> genres.put(g.id, g));
        seed.book_categories.forEach(c -> bookCategories.put(c.id, c));
        seed.novel_categories.forEach(c -> novelCategories.put(c.id, c));
        for (User user : seed.users) {
            users.put(user.id, user);
            seedPicture("avatar", user.avatar, 96, 96);
            seedPicture("avatar", user.cover, 450, 200);
            takeId("user", user.id);
        }
        seed.friendships.forEach(pair -> friendships.add(pairKey(pair[0], pair[1])));
        for (int[] pair : seed.friend_requests) {
            FriendRequest request = new FriendRequest();
            request.id = newId("request");
            request.from = pair[0];
            request.to = pair[1];
            friendRequests.put(request.id, request);
        }
        for (Page page : seed.pages) {
            pages.put(page.pid, page);
            seedPicture("avatar", page.avatar, 96, 96);
            seedPicture("avatar", page.cover, 450, 200);
        }
        for (Book book : seed.books) {
            books.put(book.id, book);
            seedPicture("book", book.cover, 120, 180);
        }
        for (Novel novel : seed.novels) {
            novels.put(novel.id, novel);
            novel.time = now;
            seedPicture("book", novel.cover, 120, 180);
            for (StubFiles.Chapter chapter : novel.chapters) {
                Post post = newPost(2, novel.fk_user, chapter.text);
                post.novelId = novel.id;
                post.title = chapter.title;
                post.time = now;
            }
            novel.chapters = null;
        }
        for (SeedReview seedReview : seed.reviews) {
            Review review = new Review();
            review.rid = newId("review");
            review.kind = seedReview.kind;
            review.fk = seedReview.fk;
            review.userId = seedReview.user;
            review.rate = seedReview.rate;
            review.text = seedReview.text;
            review.time = now;
            reviews.put(review.rid, review);
        }
        for (SeedPost seedPost : seed.posts) {
            Post post = seedPost.page > 0
                    ? newPost(3, pages.get(seedPost.page).fk_user, seedPost.text)
                    : newPost(1, seedPost.user, seedPost.text);
            post.pageId = seedPost.page;
            post.time = now;
        }
    }

    private void seedPicture(String folder, String name, int width, int height) {
        if (name != null && !name.isEmpty()) {
            files.put(folder + "/" + name, StubFiles.solidPng(width, height, StubFiles.colourFor(name)));
        }
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private interface Handler {
        Object handle(Call call);
    }

    private static final class Route {
        final String[] parts;
        final boolean open;
        final Handler handler;

        Route(String pattern, boolean open, Handler handler) {
            this.parts = pattern.split("/");
            this.open = open;
            this.handler = handler;
        }

        /** The path's number arguments by name, or null when the path doesn't fit. */
        Map<String, Integer> match(String[] segments) {
            if (segments.length != parts.length) {
                return null;
            }
            Map<String, Integer> args = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    try {
                        args.put(parts[i].substring(1, parts[i].length() - 1), Integer.parseInt(segments[i]));
                    } catch (NumberFormatException e) {
                        return null;
                    }
                } else if (!parts[i].equals(segments[i])) {
                    return null;
                }
            }
            return args;
        }
    }

    /** One API call: the path's arguments, the JSON body and the caller. */
    private static final class Call {
        final Map<String, Integer> args;
        final JsonObject body;
        User me;
        String token;

        Call(Map<String, Integer> args, JsonObject body) {
            this.args = args;
            this.body = body;
        }

        int arg(String name) {
            return args.get(name);
        }

        boolean has(String key) {
            return body.has(key) && !body.get(key).isJsonNull();
        }

        String text(String key) {
            if (!has(key)) {
                return "";
            }
            JsonElement value = body.get(key);
            if (!value.isJsonPrimitive()) {
                throw new Refusal(400, "bad field " + key);
            }
            return value.getAsString();
        }

        int number(String key) {
            try {
                return has(key) ? body.get(key).getAsInt() : 0;
            } catch (RuntimeException e) {
                throw new Refusal(400, "bad field " + key);
            }
        }

        float decimal(String key) {
            try {
                return has(key) ? body.get(key).getAsFloat() : 0f;
            } catch (RuntimeException e) {
                throw new Refusal(400, "bad field " + key);
            }
        }

        List<String> strings(String key) {
            List<String> list = new ArrayList<>();
            if (has(key) && body.get(key).isJsonArray()) {
                body.getAsJsonArray(key).forEach(e -> list.add(e.isJsonPrimitive() ? e.getAsString() : ""));
            }
            return list;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith(PICS) || path.startsWith(EPUBS)) {
                serveFile(exchange, path);
                return;
            }
            Reply reply;
            synchronized (this) {
                if (path.startsWith(API)) {
                    reply = api(exchange, path.substring(API.length()), body);
                } else if (path.equals("/up_avatar.php")) {
                    reply = upload(exchange, body, "avatar");
                } else if (path.equals("/up_post.php")) {
                    reply = upload(exchange, body, "post");
                } else {
                    reply = text(404, "not found: " + path);
                }
            }
            send(exchange, reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, text(500, "server error: " + e));
        } finally {
            exchange.close();
        }
    }

    private Reply api(HttpExchange exchange, String path, byte[] body) {
        calls.add(path);
        String[] segments = path.split("/");
        for (Route route : routes) {
            Map<String, Integer> args = route.match(segments);
            if (args == null) {
                continue;
            }
            try {
                Call call = new Call(args, parseBody(body));
                if (!route.open) {
                    call.token = exchange.getRequestHeaders().getFirst("Authorization");
                    Integer userId = call.token == null ? null : tokens.get(call.token.trim());
                    call.me = userId == null ? null : users.get(userId);
                    if (call.me == null) {
                        return text(401, "ابتدا وارد حساب کاربری شوید.");
                    }
                }
                Object result = route.handler.handle(call);
                if (result instanceof String) {
                    return text(200, (String) result);
                }
                return new Reply(200, "application/json; charset=utf-8", gson.toJson(result).getBytes(StandardCharsets.UTF_8));
            } catch (Refusal refusal) {
                System.out.println("[stub-api] " + path + " -> " + refusal.status + " " + refusal.getMessage());
                return text(refusal.status, refusal.getMessage());
            }
        }
        return text(404, "unknown API path: " + path);
    }

    private static JsonObject parseBody(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(text);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // answered below
        }
        throw new Refusal(400, "the body is not a JSON object");
    }

    /** up_avatar.php / up_post.php: stores the "filedata" part and answers its new file name. */
    private Reply upload(HttpExchange exchange, byte[] body, String folder) {
        byte[] data = StubFiles.formPart(body, exchange.getRequestHeaders().getFirst("Content-Type"), "filedata");
        if (data == null || data.length == 0) {
            return text(400, "no filedata part");
        }
        String name = System.currentTimeMillis() + "_" + newId("file") + StubFiles.imageExtension(data);
        files.put(folder + "/" + name, data);
        return text(200, name);
    }

    /** Pictures under /public/uploads/pics/{avatar,post,book}/ and EPUBs under /public/epub/. */
    private void serveFile(HttpExchange exchange, String path) throws IOException {
        byte[] data;
        synchronized (this) {
            data = path.startsWith(PICS) ? files.get(path.substring(PICS.length())) : epubFile(path.substring(EPUBS.length()));
        }
        if (data == null) {
            send(exchange, text(404, "not found: " + path));
            return;
        }
        int from = 0;
        int to = data.length - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring(6).split("-", -1);
            try {
                from = ends[0].isEmpty() ? data.length - Integer.parseInt(ends[1]) : Integer.parseInt(ends[0]);
                to = ends[0].isEmpty() || ends[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(ends[1]), data.length - 1);
            } catch (NumberFormatException e) {
                from = 0;
                to = data.length - 1;
            }
            if (from < 0 || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(exchange, text(416, "bad range"));
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        exchange.getResponseHeaders().set("Content-Type", StubFiles.contentType(path));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = to - from + 1;
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, length);
        }
    }

    /** "book-1.epub" or "novel-1.epub", built from the current chapters. */
    private byte[] epubFile(String name) {
        Matcher matcher = Pattern.compile("(book|novel)-(\\d+)\\.epub").matcher(name);
        if (!matcher.matches()) {
            return null;
        }
        int id = Integer.parseInt(matcher.group(2));
        if (matcher.group(1).equals("book")) {
            Book book = books.get(id);
            return book == null ? null : StubFiles.epub("book-" + id, book.title, book.author, book.chapters);
        }
        Novel novel = novels.get(id);
        if (novel == null) {
            return null;
        }
        List<StubFiles.Chapter> chapters = chaptersOf(novel).stream()
                .map(p -> new StubFiles.Chapter(p.title, p.text)).collect(Collectors.toList());
        return StubFiles.epub("novel-" + id, novel.title, users.get(novel.fk_user).name, chapters);
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }

    // ------------------------------------------------------------------ routes

    private void open(String pattern, Handler handler) {
        routes.add(new Route(pattern, true, handler));
    }

    private void on(String pattern, Handler handler) {
        routes.add(new Route(pattern, false, handler));
    }

    private void registerRoutes() {
        accountRoutes();
        profileRoutes();
        friendRoutes();
        postRoutes();
        chatRoutes();
        libraryRoutes();
        pageRoutes();
    }

    private void accountRoutes() {
        open("register", c -> {
            String name = c.text("name").trim();
            String username = c.text("username").trim().toLowerCase(Locale.ROOT);
            String mobile = c.text("mobile").trim();
            String password = c.text("password");
            if (name.isEmpty() || !username.matches("[a-z0-9_]{4,}") || mobile.isEmpty() || password.length() < 5) {
                throw refuse("اطلاعات ثبت نام کامل نیست.");
            }
            User user = userByMobile(mobile);
            if (user != null && user.activated) {
                throw refuse("این شماره موبایل قبلا ثبت شده است.");
            }
            User sameName = userByUsername(username);
            if (sameName != null && sameName != user) {
                if (sameName.activated) {
                    throw refuse("این نام کاربری قبلا انتخاب شده است.");
                }
                users.remove(sameName.id); // a registration never activated gives way
            }
            if (user == null) {
                user = new User();
                user.id = newId("user");
                users.put(user.id, user);
            }
            user.name = name;
            user.username = username;
            user.mobile = mobile;
            user.password = password;
            user.gcm = c.text("gcm_id");
            user.activated = false;
            sendCode("activate", mobile);
            return "ثبت نام انجام شد. کد فعال‌سازی به شماره " + mobile + " پیامک شد.";
        });
        open("activate", c -> {
            String mobile = c.text("mobile").trim();
            User user = userByMobile(mobile);
            if (user == null) {
                throw refuse("کاربری با این شماره موبایل پیدا نشد.");
            }
            if (!takeCode("activate", mobile, c.text("code"))) {
                throw refuse("کد فعال‌سازی صحیح نیست.");
            }
            user.activated = true;
            user.active = true;
            return obj("api_key", newToken(user));
        });
        open("resend", c -> {
            String mobile = c.text("mobile").trim();
            User user = userByMobile(mobile);
            if (user == null || user.activated) {
                throw refuse("ثبت نامی در انتظار فعال‌سازی برای این شماره نیست.");
            }
            sendCode("activate", mobile);
            return "کد جدید به شماره " + mobile + " ارسال شد.";
        });
        open("login", c -> {
            String mobname = c.text("mobname").trim();
            User user = userByUsername(mobname.toLowerCase(Locale.ROOT));
            if (user == null) {
                user = userByMobile(mobname);
            }
            if (user == null || !user.password.equals(c.text("password"))) {
                throw refuse("نام کاربری یا رمز عبور اشتباه است.");
            }
            if (!user.activated) {
                throw refuse("حساب کاربری شما هنوز فعال نشده است.");
            }
            user.active = true;
            if (c.has("gcm_id")) {
                user.gcm = c.text("gcm_id");
            }
            return obj("api_key", newToken(user));
        });
        open("forget_password/s1", c -> {
            String mobile = c.text("mobile").trim();
            User user = userByMobile(mobile);
            if (user == null || !user.activated) {
                throw refuse("کاربری با این شماره موبایل پیدا نشد.");
            }
            sendCode("reset", mobile);
            return "کد بازیابی به شماره " + mobile + " پیامک شد.";
        });
        open("forget_password/s2", c -> {
            String mobile = c.text("mobile").trim();
            User user = userByMobile(mobile);
            if (user == null) {
                throw refuse("کاربری با این شماره موبایل پیدا نشد.");
            }
            if (c.text("password").length() < 5) {
                throw refuse("رمز عبور باید حداقل 5 کاراکتر باشد.");
            }
            if (!takeCode("reset", mobile, c.text("code"))) {
                throw refuse("کد بازیابی صحیح نیست.");
            }
            user.password = c.text("password");
            return "رمز عبور شما تغییر کرد. اکنون با رمز جدید وارد شوید.";
        });
        on("logout", c -> {
            tokens.remove(c.token.trim());
            return "خارج شدید.";
        });
        on("update_gcm", c -> {
            c.me.gcm = c.text("gcm");
            return "ok";
        });
        on("change_password", c -> {
            if (!c.me.password.equals(c.text("old_pass"))) {
                throw refuse("رمز عبور فعلی صحیح نیست.");
            }
            if (c.text("new_pass").length() < 5) {
                throw refuse("رمز عبور جدید باید حداقل 5 کاراکتر باشد.");
            }
            c.me.password = c.text("new_pass");
            return "رمزعبور تغییر یافت.";
        });
        on("change_mobile_s1", c -> {
            String mobile = c.text("mobile").trim();
            if (mobile.isEmpty()) {
                throw refuse("شماره موبایل را وارد کنید.");
            }
            User owner = userByMobile(mobile);
            if (owner != null && owner != c.me) {
                throw refuse("این شماره موبایل قبلا ثبت شده است.");
            }
            pendingMobiles.put(c.me.id, mobile);
            sendCode("mobile", mobile);
            return "کد تایید به شماره " + mobile + " پیامک شد.";
        });
        on("change_mobile_s2", c -> {
            String mobile = c.text("mobile").trim();
            if (!mobile.equals(pendingMobiles.get(c.me.id)) || !takeCode("mobile", mobile, c.text("code"))) {
                throw refuse("کد تایید صحیح نیست.");
            }
            pendingMobiles.remove(c.me.id);
            c.me.mobile = mobile;
            return "شماره موبایل شما به " + mobile + " تغییر کرد.";
        });
        on("change_private/{status}", c -> {
            c.me.is_private = c.arg("status") == 1 ? 1 : 0;
            return c.me.is_private == 1 ? "حساب شما خصوصی شد." : "حساب شما عمومی شد.";
        });
        on("deactive", c -> {
            c.me.active = false;
            tokens.values().removeIf(id -> id == c.me.id);
            return "حساب کاربری شما غیرفعال شد.";
        });
        on("request/author", c -> {
            if (c.text("text").trim().isEmpty()) {
                throw refuse("متن درخواست خالی است.");
            }
            if (c.me.user_type == 1) {
                throw refuse("شما نویسنده هستید.");
            }
            authorRequests.put(c.me.id, c.text("text"));
            return "درخواست شما ثبت شد و در حال بررسی است.";
        });
        on("ticket", c -> {
            if (c.text("text").trim().isEmpty()) {
                throw refuse("متن پیام خالی است.");
            }
            Ticket ticket = new Ticket();
            ticket.id = newId("ticket");
            ticket.userId = c.me.id;
            ticket.fromUser = true;
            ticket.text = c.text("text");
            ticket.time = System.currentTimeMillis();
            tickets.put(ticket.id, ticket);
            return "پیام شما برای پشتیبانی ارسال شد.";
        });
        on("tickets", c -> {
            List<Object> list = new ArrayList<>();
            for (Ticket ticket : tickets.values()) {
                if (ticket.userId == c.me.id) {
                    ticket.seen = true;
                    // Newest first, as SupportActivity's reversed list and TicketAdapter.addTicket read it.
                    list.add(0, obj("id", ticket.id, "text", ticket.text, "is_sender", ticket.fromUser ? 1 : 0,
                            "created_at", time(ticket.time)));
                }
            }
            return list;
        });
        on("init_info", c -> {
            User me = c.me;
            // A new session: what the last session fetched no longer counts as new.
            me.noticesNewAfter = me.noticesSeenUpTo;
            Page page = pageOwnedBy(me.id);
            long unseenNotices = notices.values().stream().filter(n -> n.userId == me.id && n.id > me.noticesSeenUpTo).count();
            long unseenSupport = tickets.values().stream().filter(t -> t.userId == me.id && !t.fromUser && !t.seen).count();
            return obj("id", me.id, "phone", me.mobile, "is_private", me.is_private, "name", me.name,
                    "username", me.username, "pic_url", picUrl("avatar", me.avatar), "cover_pic", picUrl("avatar", me.cover),
                    "genres", genreList(genres.keySet()), "unseen_notify", unseenNotices, "unseen_support", unseenSupport,
                    "has_page", page != null, "pid", page == null ? 0 : page.pid, "user_type", me.user_type,
                    "has_pending", authorRequests.containsKey(me.id), "ver", version, "admin_msg", adminMessage);
        });
        on("new/notifications", c -> {
            User me = c.me;
            List<Object> fresh = new ArrayList<>();
            List<Object> older = new ArrayList<>();
            List<Notice> mine = new ArrayList<>(notices.values());
            Collections.reverse(mine);
            for (Notice notice : mine) {
                if (notice.userId == me.id) {
                    (notice.id > me.noticesNewAfter ? fresh : older).add(noticeJson(notice));
                    me.noticesSeenUpTo = Math.max(me.noticesSeenUpTo, notice.id);
                }
            }
            long unseenMessages = messages.values().stream().filter(m -> m.to == me.id && !m.seen && visible(me.id, m)).count();
            long requests = friendRequests.values().stream().filter(r -> r.to == me.id).count();
            return obj("unseen_msg_count", unseenMessages, "follow_req_count", requests,
                    "notifications", older, "notifications_new", fresh);
        });
    }

    private void profileRoutes() {
        on("new/profile/{uid}", c -> profileJson(user(c.arg("uid")), c.me));
        on("scrollProfile/{uid}/{page}", c -> {
            User user = user(c.arg("uid"));
            return obj("posts", hasAccess(c.me, user) ? page(profilePosts(user), c.arg("page"), p -> postJson(p, c.me)) : List.of());
        });
        on("gallery/{uid}/{page}", c -> {
            User user = user(c.arg("uid"));
            return hasAccess(c.me, user) ? page(photos(user), c.arg("page"), p -> obj("pic", picUrl("post", p.pic))) : List.of();
        });
        on("edit_profile", c -> {
            User me = c.me;
            if (!c.text("name").trim().isEmpty()) {
                me.name = c.text("name").trim();
            }
            if (c.body.has("birth")) {
                me.birth = normalDate(c.text("birth"));
            }
            me.fk_city = keep(c, "fk_city", me.fk_city);
            me.city_name = keep(c, "city_name", me.city_name);
            me.education = keep(c, "education", me.education);
            me.field = keep(c, "field", me.field);
            me.gender = keep(c, "gender", me.gender);
            me.marriage = keep(c, "marriage", me.marriage);
            me.about_me = keep(c, "about_me", me.about_me);
            me.telegram_id = keep(c, "telegram_id", me.telegram_id);
            me.instagram_id = keep(c, "instagram_id", me.instagram_id);
            me.mail = keep(c, "mail", me.mail);
            me.job = keep(c, "job", me.job);
            me.cover = fileName(keep(c, "cover_pic", me.cover));
            me.avatar = fileName(keep(c, "avatar_pic", me.avatar));
            if (c.has("genre") && c.body.get("genre").isJsonArray()) {
                me.genres = new ArrayList<>();
                for (JsonElement genre : c.body.getAsJsonArray("genre")) {
                    if (genre.isJsonObject() && genre.getAsJsonObject().has("id")) {
                        me.genres.add(genre.getAsJsonObject().get("id").getAsInt());
                    }
                }
            }
            return "اطلاعات پروفایل شما ذخیره شد.";
        });
    }

    private void friendRoutes() {
        on("friends", c -> users.values().stream().filter(u -> areFriends(c.me.id, u.id))
                .map(u -> personJson(u, c.me)).collect(Collectors.toList()));
        on("blocked_friends", c -> users.values().stream().filter(u -> blocks.contains(blockKey(c.me.id, u.id)))
                .map(u -> personJson(u, c.me)).collect(Collectors.toList()));
        on("friend_requests", c -> {
            List<Object> list = new ArrayList<>();
            for (FriendRequest request : friendRequests.values()) {
                if (request.to == c.me.id) {
                    Map<String, Object> row = personJson(users.get(request.from), c.me);
                    row.put("id", request.id);
                    list.add(row);
                }
            }
            return list;
        });
        on("suggest_friends/{page}/{offset}", c -> {
            List<User> candidates = users.values().stream()
                    .filter(u -> u.id != c.me.id && u.activated && u.active && !areFriends(c.me.id, u.id) && !blockedEither(c.me.id, u.id))
                    .collect(Collectors.toList());
            if (!candidates.isEmpty()) {
                Collections.rotate(candidates, -Math.floorMod(c.arg("offset"), candidates.size()));
            }
            return page(candidates, c.arg("page"), u -> personJson(u, c.me));
        });
        on("add_req_friend/{uid}", c -> {
            User other = user(c.arg("uid"));
            if (other.id == c.me.id || blockedEither(c.me.id, other.id)) {
                throw refuse("امکان ارسال درخواست دوستی به این کاربر وجود ندارد.");
            }
            if (areFriends(c.me.id, other.id)) {
                return "شما با این کاربر دوست هستید.";
            }
            FriendRequest theirs = requestBetween(other.id, c.me.id);
            if (theirs != null) {
                acceptRequest(theirs);
                return "درخواست دوستی پذیرفته شد.";
            }
            if (requestBetween(c.me.id, other.id) == null) {
                FriendRequest request = new FriendRequest();
                request.id = newId("request");
                request.from = c.me.id;
                request.to = other.id;
                friendRequests.put(request.id, request);
            }
            return "درخواست دوستی ارسال شد.";
        });
        on("req_friend_update/sender_cancel/{uid}", c -> {
            friendRequests.values().removeIf(r -> r.from == c.me.id && r.to == c.arg("uid"));
            return "درخواست دوستی لغو شد.";
        });
        on("req_friend_update/approve/{id}", c -> {
            FriendRequest request = friendRequests.get(c.arg("id"));
            if (request == null || request.to != c.me.id) {
                throw new Refusal(404, "درخواست دوستی پیدا نشد.");
            }
            acceptRequest(request);
            return "درخواست دوستی پذیرفته شد.";
        });
        on("cancel_friendship/{uid}", c -> {
            int other = c.arg("uid");
            friendships.remove(pairKey(c.me.id, other));
            friendRequests.values().removeIf(r -> r.from == c.me.id && r.to == other || r.from == other && r.to == c.me.id);
            blocks.remove(blockKey(c.me.id, other));
            return "انجام شد.";
        });
        on("block_friend/{uid}", c -> {
            User other = user(c.arg("uid"));
            if (other.id == c.me.id) {
                throw refuse("نمی‌توانید خودتان را بلاک کنید.");
            }
            blocks.add(blockKey(c.me.id, other.id));
            friendships.remove(pairKey(c.me.id, other.id));
            friendRequests.values().removeIf(r -> r.from == c.me.id && r.to == other.id || r.from == other.id && r.to == c.me.id);
            return "کاربر بلاک شد.";
        });
        on("report/profile", c -> {
            User other = user(c.number("reported_user"));
            return report("profile", c, other.id);
        });
    }

    private void postRoutes() {
        on("wall/{page}", c -> {
            List<Post> feed = newestFirst(p -> onWall(c.me, p));
            List<Object> rows = page(feed, c.arg("page"), p -> postJson(p, c.me));
            if (c.arg("page") <= 1) {
                List<Object> suggested = pages.values().stream()
                        .filter(pg -> pg.fk_user != c.me.id && !pg.followers.contains(c.me.id))
                        .map(pg -> pageJson(pg, c.me)).collect(Collectors.toList());
                if (!suggested.isEmpty()) {
                    rows.add(Math.min(2, rows.size()), obj("id", 0, "type", 22, "sugg", suggested));
                }
            }
            return rows;
        });
        on("status", c -> postJson(createPost(c, 1, 0), c.me));
        on("page_post", c -> {
            Page page = pageOwnedBy(c.me.id);
            if (page == null) {
                throw refuse("شما صفحه‌ای ندارید.");
            }
            return postJson(createPost(c, 3, page.pid), c.me);
        });
        on("status/{id}", c -> postJson(visiblePost(c.me, c.arg("id")), c.me));
        on("edit_post", c -> {
            Post post = visiblePost(c.me, c.number("id"));
            if (post.userId != c.me.id || post.type == 4) {
                throw refuse("این پست را نمی‌توانید ویرایش کنید.");
            }
            if (c.body.has("text")) {
                post.text = c.text("text");
            }
            if (c.body.has("pic")) {
                post.pic = fileName(c.text("pic"));
            }
            if (post.text.trim().isEmpty() && post.pic.isEmpty()) {
                throw refuse("متن یا تصویر پست را وارد کنید.");
            }
            post.hashtags = hashtags(post.text, c.strings("hashtags"));
            return postJson(post, c.me);
        });
        on("delete_post/{id}", c -> {
            Post post = visiblePost(c.me, c.arg("id"));
            if (post.userId != c.me.id) {
                throw refuse("این پست را نمی‌توانید حذف کنید.");
            }
            deletePost(post);
            return "پست حذف شد.";
        });
        on("share", c -> {
            Post source = visiblePost(c.me, c.number("pid"));
            if (source.type == 4) {
                source = visiblePost(c.me, source.sharedId);
            }
            Post share = newPost(4, c.me.id, "");
            share.sharedId = source.id;
            notify(source.userId, 4, source.id, c.me, "پست شما را به اشتراک گذاشت.", source.text);
            return "پست در صفحه‌ی شما به اشتراک گذاشته شد.";
        });
        on("like/{pid}/{value}", c -> {
            Post post = visiblePost(c.me, c.arg("pid"));
            if (c.arg("value") == 1) {
                if (post.likes.add(c.me.id)) {
                    notify(post.userId, 1, post.id, c.me, "پست شما را پسندید.", post.text);
                }
                return "پسندیدید.";
            }
            post.likes.remove(c.me.id);
            notices.values().removeIf(n -> n.type == 1 && n.contentId == post.id && n.whoId == c.me.id);
            return "پسند برداشته شد.";
        });
        on("likes/{pid}", c -> visiblePost(c.me, c.arg("pid")).likes.stream()
                .map(id -> personJson(users.get(id), c.me)).collect(Collectors.toList()));
        on("comments/{pid}", c -> {
            Post post = visiblePost(c.me, c.arg("pid"));
            List<Object> list = new ArrayList<>();
            for (Comment comment : comments.values()) {
                if (comment.postId == post.id && comment.parentId == 0) {
                    list.add(commentJson(comment));
                    comments.values().stream().filter(r -> r.parentId == comment.id).forEach(r -> list.add(commentJson(r)));
                }
            }
            return list;
        });
        on("comment", c -> {
            Post post = visiblePost(c.me, c.number("pid"));
            Comment comment = addComment(c, post, 0);
            notify(post.userId, 2, post.id, c.me, "برای پست شما نظر گذاشت.", comment.text);
            return "نظر شما ثبت شد.";
        });
        on("reply", c -> {
            Post post = visiblePost(c.me, c.number("pid"));
            Comment parent = comments.get(c.number("cid"));
            if (parent == null || parent.postId != post.id) {
                throw new Refusal(404, "نظر پیدا نشد.");
            }
            if (parent.parentId != 0) {
                parent = comments.get(parent.parentId);
            }
            Comment reply = addComment(c, post, parent.id);
            notify(parent.userId, 3, post.id, c.me, "به نظر شما پاسخ داد.", reply.text);
            return "پاسخ شما ثبت شد.";
        });
        on("delete_comment/{id}", c -> {
            Comment comment = comments.get(c.arg("id"));
            if (comment == null) {
                throw new Refusal(404, "نظر پیدا نشد.");
            }
            Post post = posts.get(comment.postId);
            if (comment.userId != c.me.id && (post == null || post.userId != c.me.id)) {
                throw refuse("این نظر را نمی‌توانید حذف کنید.");
            }
            comments.values().removeIf(x -> x.id == comment.id || x.parentId == comment.id);
            return "نظر حذف شد.";
        });
        on("report/post", c -> report("post", c, visiblePost(c.me, c.number("pid")).id));
        on("search", c -> {
            String word = c.text("word").trim().replaceFirst("^#", "").toLowerCase(Locale.ROOT);
            if (word.isEmpty()) {
                throw refuse("عبارت جستجو را وارد کنید.");
            }
            Set<String> tags = new LinkedHashSet<>();
            for (Post post : newestFirst(p -> canSee(c.me, p))) {
                post.hashtags.stream().filter(t -> t.toLowerCase(Locale.ROOT).contains(word)).forEach(tags::add);
            }
            return obj("hashtags", tags.stream().map(t -> obj("word", t)).collect(Collectors.toList()),
                    "novels", novels.values().stream().filter(n -> contains(word, n.title, users.get(n.fk_user).name))
                            .map(this::novelCard).collect(Collectors.toList()),
                    "books", books.values().stream().filter(b -> contains(word, b.title, b.author))
                            .map(this::bookCard).collect(Collectors.toList()),
                    "people", users.values().stream().filter(u -> u.id != c.me.id && u.activated && u.active
                                    && !blockedEither(c.me.id, u.id) && contains(word, u.name, u.username))
                            .map(u -> personJson(u, c.me)).collect(Collectors.toList()),
                    "pages", pages.values().stream().filter(pg -> contains(word, pg.name))
                            .map(pg -> pageJson(pg, c.me)).collect(Collectors.toList()));
        });
        on("search/hashtag", c -> {
            String word = c.text("word").trim().replaceFirst("^#", "");
            return newestFirst(p -> canSee(c.me, p) && p.hashtags.stream().anyMatch(t -> t.equalsIgnoreCase(word)))
                    .stream().map(p -> postJson(p, c.me)).collect(Collectors.toList());
        });
    }

    private void chatRoutes() {
        on("chat/all", c -> {
            Map<Integer, Message> lastByUser = new LinkedHashMap<>();
            List<Message> all = new ArrayList<>(messages.values());
            Collections.reverse(all);
            for (Message message : all) {
                if ((message.from == c.me.id || message.to == c.me.id) && visible(c.me.id, message)) {
                    lastByUser.putIfAbsent(message.from == c.me.id ? message.to : message.from, message);
                }
            }
            List<Object> list = new ArrayList<>();
            lastByUser.forEach((otherId, last) -> {
                User other = users.get(otherId);
                long unseen = messages.values().stream()
                        .filter(m -> m.from == otherId && m.to == c.me.id && !m.seen && visible(c.me.id, m)).count();
                list.add(obj("id", other.id, "name", other.name, "username", other.username, "last_msg", last.text,
                        "unseen", unseen, "pic_url", picUrl("avatar", other.avatar)));
            });
            return list;
        });
        on("chat/{uid}", c -> {
            User other = user(c.arg("uid"));
            markSeen(c.me.id, other.id);
            List<Object> chat = new ArrayList<>();
            List<Message> all = new ArrayList<>(messages.values());
            Collections.reverse(all);
            for (Message message : all) {
                boolean mine = message.from == c.me.id && message.to == other.id;
                if ((mine || message.from == other.id && message.to == c.me.id) && visible(c.me.id, message)) {
                    chat.add(obj("id", message.id, "text", message.text, "is_sender", mine ? 1 : 0, "created_at", time(message.time)));
                }
            }
            return obj("user_info", obj("fk_user", other.id, "name", other.name, "username", other.username,
                            "pic_url", picUrl("avatar", other.avatar)),
                    "my_info", obj("fk_user", c.me.id, "name", c.me.name, "username", c.me.username,
                            "pic_url", picUrl("avatar", c.me.avatar)),
                    "chat", chat);
        });
        on("msg", c -> {
            User other = user(c.number("uid"));
            if (c.text("text").trim().isEmpty()) {
                throw refuse("متن پیام خالی است.");
            }
            if (other.id == c.me.id || blockedEither(c.me.id, other.id)) {
                throw refuse("امکان ارسال پیام به این کاربر وجود ندارد.");
            }
            Message message = new Message();
            message.id = newId("message");
            message.from = c.me.id;
            message.to = other.id;
            message.text = c.text("text");
            message.time = System.currentTimeMillis();
            messages.put(message.id, message);
            return "ارسال شد.";
        });
        on("remove_chat/{uid}", c -> {
            int upTo = messages.keySet().stream().mapToInt(Integer::intValue).max().orElse(0);
            chatsClearedUpTo.put(c.me.id + ":" + c.arg("uid"), upTo);
            return "گفتگو حذف شد.";
        });
        on("chat_seen/{uid}", c -> {
            markSeen(c.me.id, c.arg("uid"));
            return "ok";
        });
    }

    private void libraryRoutes() {
        on("book_category", c -> obj("cats", bookCategories.values().stream().map(cat -> obj("id", cat.id, "name", cat.name,
                        "books", page(booksWhere(b -> b.cats.contains(cat.id)), 1, this::bookCard))).collect(Collectors.toList()),
                "genres", genreList(genres.keySet())));
        on("book_category/{cat}/{page}", c -> {
            Category category = found(bookCategories.get(c.arg("cat")), "دسته");
            return obj("books", page(booksWhere(b -> b.cats.contains(category.id)), c.arg("page"), this::bookCard));
        });
        on("genre_books/{genre}/{page}", c -> {
            Genre genre = found(genres.get(c.arg("genre")), "ژانر");
            return obj("books", page(booksWhere(b -> b.genres.contains(genre.id)), c.arg("page"), this::bookCard));
        });
        on("book/{id}", c -> {
            Book book = found(books.get(c.arg("id")), "کتاب");
            Map<String, Object> json = bookCard(book);
            json.putAll(obj("pages_no", book.pages_no, "no_favs", book.favs.size(), "is_fav", book.favs.contains(c.me.id) ? 1 : 0,
                    "translator", book.translator, "price", book.price, "pub_name", book.pub_name, "year", book.year,
                    "intro", book.intro, "genres", genreList(book.genres)));
            putReviews(json, "book", book.id, c.me);
            return json;
        });
        on("book/favs/{id}", c -> found(books.get(c.arg("id")), "کتاب").favs.stream()
                .map(id -> personJson(users.get(id), c.me)).collect(Collectors.toList()));
        on("fav/{id}", c -> {
            found(books.get(c.arg("id")), "کتاب").favs.add(c.me.id);
            return "به علاقه‌مندی‌ها اضافه شد.";
        });
        on("unfav/{id}", c -> {
            found(books.get(c.arg("id")), "کتاب").favs.remove(c.me.id);
            return "از علاقه‌مندی‌ها حذف شد.";
        });
        on("review/book", c -> addReview(c, "book", found(books.get(c.number("fk")), "کتاب").id));
        on("delete/review/{rid}", c -> {
            Review review = reviews.get(c.arg("rid"));
            if (review == null || review.userId != c.me.id) {
                throw new Refusal(404, "نظر پیدا نشد.");
            }
            reviews.remove(review.rid);
            return "نظر شما حذف شد.";
        });

        on("novel_category", c -> obj("cats", novelCategories.values().stream().map(cat -> obj("id", cat.id, "name", cat.name,
                        "novels", page(novelsWhere(n -> n.cats.contains(cat.id)), 1, this::novelCard))).collect(Collectors.toList()),
                "genres", genreList(genres.keySet())));
        on("novel_category/{cat}/{page}", c -> {
            Category category = found(novelCategories.get(c.arg("cat")), "دسته");
            return obj("novels", page(novelsWhere(n -> n.cats.contains(category.id)), c.arg("page"), this::novelCard));
        });
        on("genre_novels/{genre}/{page}", c -> {
            Genre genre = found(genres.get(c.arg("genre")), "ژانر");
            return obj("novels", page(novelsWhere(n -> n.genres.contains(genre.id)), c.arg("page"), this::novelCard));
        });
        on("novel/{id}", c -> {
            Novel novel = found(novels.get(c.arg("id")), "داستان");
            List<Object> chapters = new ArrayList<>();
            for (Post chapter : chaptersOf(novel)) {
                Map<String, Object> row = postJson(chapter, c.me);
                row.put("type", 20);
                chapters.add(row);
            }
            Map<String, Object> json = novelCard(novel);
            json.putAll(obj("intro", novel.intro, "no_followers", novel.followers.size(), "no_posts", chapters.size(),
                    "is_following", novel.followers.contains(c.me.id) ? 1 : 0, "fk_user", novel.fk_user,
                    "created_at", time(novel.time), "genres", genreList(novel.genres), "posts", chapters));
            putReviews(json, "novel", novel.id, c.me);
            return json;
        });
        on("novel/followers/{id}", c -> found(novels.get(c.arg("id")), "داستان").followers.stream()
                .map(id -> personJson(users.get(id), c.me)).collect(Collectors.toList()));
        on("follow/novel/{id}", c -> {
            found(novels.get(c.arg("id")), "داستان").followers.add(c.me.id);
            return "داستان را دنبال می‌کنید.";
        });
        on("unfollow/novel/{id}", c -> {
            found(novels.get(c.arg("id")), "داستان").followers.remove(c.me.id);
            return "دنبال کردن داستان لغو شد.";
        });
        on("review/novel", c -> addReview(c, "novel", found(novels.get(c.number("fk")), "داستان").id));
    }

    private void pageRoutes() {
        on("page/{id}/{n}", c -> {
            Page page = found(pages.get(c.arg("id")), "صفحه");
            Map<String, Object> json = pageJson(page, c.me);
            json.put("posts", page(newestFirst(p -> p.type == 3 && p.pageId == page.pid), c.arg("n"), p -> postJson(p, c.me)));
            return json;
        });
        on("edit_page", c -> {
            Page page = found(pages.get(c.number("pid")), "صفحه");
            if (page.fk_user != c.me.id) {
                throw refuse("فقط مدیر صفحه می‌تواند آن را ویرایش کند.");
            }
            if (!c.text("name").trim().isEmpty()) {
                page.name = c.text("name").trim();
            }
            page.cover = fileName(keep(c, "cover_pic", page.cover));
            page.avatar = fileName(keep(c, "avatar_pic", page.avatar));
            return "اطلاعات صفحه ذخیره شد.";
        });
        on("follow/page/{pid}", c -> {
            found(pages.get(c.arg("pid")), "صفحه").followers.add(c.me.id);
            return "صفحه را دنبال می‌کنید.";
        });
        on("unfollow/page/{pid}", c -> {
            found(pages.get(c.arg("pid")), "صفحه").followers.remove(c.me.id);
            return "دنبال کردن صفحه لغو شد.";
        });
    }

    // ------------------------------------------------------------------ actions

    private Post newPost(int type, int userId, String text) {
        Post post = new Post();
        post.id = newId("post");
        post.type = type;
        post.userId = userId;
        post.text = text == null ? "" : text;
        post.hashtags = hashtags(post.text, List.of());
        post.time = System.currentTimeMillis();
        posts.put(post.id, post);
        return post;
    }

    private Post createPost(Call c, int type, int pageId) {
        String text = c.text("text");
        String pic = fileName(c.text("pic"));
        if (text.trim().isEmpty() && pic.isEmpty()) {
            throw refuse("متن یا تصویر پست را وارد کنید.");
        }
        Post post = newPost(type, c.me.id, text);
        post.pageId = pageId;
        post.pic = pic;
        post.hashtags = hashtags(text, c.strings("hashtags"));
        return post;
    }

    private void deletePost(Post post) {
        posts.remove(post.id);
        comments.values().removeIf(c -> c.postId == post.id);
        notices.values().removeIf(n -> n.contentId == post.id && n.type >= 1 && n.type <= 4);
        for (Post share : new ArrayList<>(posts.values())) {
            if (share.type == 4 && share.sharedId == post.id) {
                deletePost(share);
            }
        }
    }

    private Comment addComment(Call c, Post post, int parentId) {
        if (c.text("text").trim().isEmpty()) {
            throw refuse("متن نظر خالی است.");
        }
        Comment comment = new Comment();
        comment.id = newId("comment");
        comment.postId = post.id;
        comment.userId = c.me.id;
        comment.parentId = parentId;
        comment.text = c.text("text");
        comment.time = System.currentTimeMillis();
        comments.put(comment.id, comment);
        return comment;
    }

    private String addReview(Call c, String kind, int fk) {
        if (reviews.values().stream().anyMatch(r -> r.kind.equals(kind) && r.fk == fk && r.userId == c.me.id)) {
            throw refuse("شما قبلا نظر خود را ثبت کرده‌اید.");
        }
        Review review = new Review();
        review.rid = newId("review");
        review.kind = kind;
        review.fk = fk;
        review.userId = c.me.id;
        review.rate = Math.max(0f, Math.min(5f, c.decimal("rate")));
        review.text = c.text("text");
        review.time = System.currentTimeMillis();
        reviews.put(review.rid, review);
        return "نظر شما ثبت شد.";
    }

    private String report(String kind, Call c, int target) {
        if (c.text("text").trim().isEmpty()) {
            throw refuse("توضیح گزارش را وارد کنید.");
        }
        Report report = new Report();
        report.kind = kind;
        report.reporter = c.me.id;
        report.target = target;
        report.text = c.text("text");
        reports.add(report);
        return "گزارش شما ثبت شد و بررسی خواهد شد.";
    }

    private void acceptRequest(FriendRequest request) {
        friendRequests.remove(request.id);
        friendships.add(pairKey(request.from, request.to));
        notify(request.from, 6, request.to, users.get(request.to), "درخواست دوستی شما را پذیرفت.", "");
    }

    /** A notification for {@code userId} about something {@code who} did; none for one's own acts. */
    private void notify(int userId, int type, int contentId, User who, String text, String sample) {
        if (userId == who.id) {
            return;
        }
        Notice notice = new Notice();
        notice.id = newId("notice");
        notice.userId = userId;
        notice.type = type;
        notice.contentId = contentId;
        notice.whoId = who.id;
        notice.text = text;
        notice.sample = sample == null || sample.length() <= 60 ? sample : sample.substring(0, 60) + "…";
        notice.time = System.currentTimeMillis();
        notices.put(notice.id, notice);
    }

    private void markSeen(int me, int other) {
        messages.values().stream().filter(m -> m.from == other && m.to == me).forEach(m -> m.seen = true);
    }

    private void sendCode(String purpose, String mobile) {
        String code = String.valueOf(1000 + random.nextInt(9000));
        codes.put(purpose + ":" + mobile, code);
        lastSms.put(mobile, code);
        System.out.println("[stub-sms] to " + mobile + ": " + purpose + " code " + code);
    }

    private boolean takeCode(String purpose, String mobile, String code) {
        String key = purpose + ":" + mobile;
        if (code == null || !code.trim().equals(codes.get(key))) {
            return false;
        }
        codes.remove(key);
        return true;
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.id);
        return token;
    }

    // ------------------------------------------------------------------ JSON views

    private Map<String, Object> postJson(Post post, User viewer) {
        Map<String, Object> json = postFields(post, viewer);
        if (post.type == 4) {
            Post source = posts.get(post.sharedId);
            json.put("shared_post", source == null ? null : postFields(source, viewer));
        }
        return json;
    }

    private Map<String, Object> postFields(Post post, User viewer) {
        String name;
        String username;
        String avatar;
        if (post.type == 3) {
            Page page = pages.get(post.pageId);
            name = page.name;
            username = users.get(page.fk_user).username;
            avatar = picUrl("avatar", page.avatar);
        } else if (post.type == 2) {
            Novel novel = novels.get(post.novelId);
            name = novel.title;
            username = users.get(novel.fk_user).username;
            avatar = picUrl("book", novel.cover);
        } else {
            User author = users.get(post.userId);
            name = author.name;
            username = author.username;
            avatar = picUrl("avatar", author.avatar);
        }
        long shares = posts.values().stream().filter(p -> p.type == 4 && p.sharedId == post.id).count();
        long commentCount = comments.values().stream().filter(c -> c.postId == post.id).count();
        return obj("id", post.id, "type", post.type, "fk_user", post.userId, "fk_page", post.pageId,
                "fk_novel", post.novelId, "fk_post_share", post.sharedId, "title", post.title, "text", post.text,
                "pic", picUrl("post", post.pic), "epub_url", post.type == 2 ? epubUrl("novel", post.novelId) : "",
                "likes", post.likes.size(), "comments", commentCount, "shares", shares,
                "is_like", post.likes.contains(viewer.id) ? 1 : 0, "name", name, "username", username, "avatar", avatar,
                "created_at", time(post.time));
    }

    private Map<String, Object> commentJson(Comment comment) {
        User author = users.get(comment.userId);
        return obj("comment_id", comment.id, "is_reply", comment.parentId == 0 ? 0 : 1, "user_id", author.id,
                "name", author.name, "username", author.username, "text", comment.text,
                "timestamp", time(comment.time), "pic_url", picUrl("avatar", author.avatar));
    }

    /** A row of the people lists; status 0 none, 1 the viewer asked, 2 friends. */
    private Map<String, Object> personJson(User user, User viewer) {
        int status = areFriends(viewer.id, user.id) ? 2 : requestBetween(viewer.id, user.id) != null ? 1 : 0;
        return obj("id", user.id, "user_id", user.id, "name", user.name, "username", user.username,
                "pic_url", picUrl("avatar", user.avatar), "status", status);
    }

    private Map<String, Object> profileJson(User user, User viewer) {
        boolean access = hasAccess(viewer, user);
        int friendship = areFriends(viewer.id, user.id) ? 1 : requestBetween(viewer.id, user.id) != null ? 0 : -1;
        List<Object> friends = !access ? List.of() : users.values().stream().filter(u -> areFriends(user.id, u.id))
                .map(u -> personJson(u, viewer)).collect(Collectors.toList());
        return obj("user_id", user.id, "name", user.name, "username", user.username,
                "user_type", user.user_type == 1 ? "نویسنده" : "کاربر", "has_access", access, "is_private", user.is_private,
                "friendship_status", friendship, "avatar_pic", picUrl("avatar", user.avatar),
                "cover_pic", picUrl("avatar", user.cover), "about_me", user.about_me, "fk_city", user.fk_city,
                "fkcity_name", user.fk_city.isEmpty() ? null : cityNames.getOrDefault(user.fk_city, user.fk_city),
                "city_name", user.city_name,
                "birth", jalali(user.birth), "birth_no", user.birth, "education", user.education, "field", user.field,
                "gender", user.gender, "marriage", user.marriage, "telegram_id", user.telegram_id,
                "instagram_id", user.instagram_id, "mail", user.mail, "job", user.job, "genre", genreList(user.genres),
                "friends", friends,
                "posts", access ? page(profilePosts(user), 1, p -> postJson(p, viewer)) : List.of(),
                "photos", access ? page(photos(user), 1, p -> obj("pic", picUrl("post", p.pic))) : List.of(),
                "books", access ? booksWhere(b -> b.favs.contains(user.id)).stream().map(this::bookCard).collect(Collectors.toList()) : List.of(),
                "novels", access ? novelsWhere(n -> n.followers.contains(user.id)).stream().map(this::novelCard).collect(Collectors.toList()) : List.of());
    }

    private Map<String, Object> bookCard(Book book) {
        return obj("id", book.id, "title", book.title, "author", book.author, "rate", rate("book", book.id),
                "cover_pic", picUrl("book", book.cover), "url", epubUrl("book", book.id));
    }

    private Map<String, Object> novelCard(Novel novel) {
        return obj("id", novel.id, "title", novel.title, "author", users.get(novel.fk_user).name,
                "rate", rate("novel", novel.id), "cover_pic", picUrl("book", novel.cover),
                "book_url", epubUrl("novel", novel.id), "is_typing", novel.is_typing);
    }

    private Map<String, Object> pageJson(Page page, User viewer) {
        return obj("pid", page.pid, "name", page.name, "fk_user", page.fk_user, "avatar_pic", picUrl("avatar", page.avatar),
                "cover_pic", picUrl("avatar", page.cover), "no_followers", page.followers.size(),
                "is_fav", page.followers.contains(viewer.id) ? 1 : 0);
    }

    private void putReviews(Map<String, Object> json, String kind, int fk, User viewer) {
        List<Object> list = new ArrayList<>();
        Object mine = null;
        List<Review> all = new ArrayList<>(reviews.values());
        Collections.reverse(all);
        for (Review review : all) {
            if (review.kind.equals(kind) && review.fk == fk) {
                User author = users.get(review.userId);
                Map<String, Object> row = obj("rid", review.rid, "user_id", author.id, "text", review.text,
                        "rate", review.rate, "username", author.username, "name", author.name,
                        "user_pic", picUrl("avatar", author.avatar), "created_at", time(review.time));
                list.add(row);
                if (review.userId == viewer.id) {
                    mine = row;
                }
            }
        }
        json.put("reviews", list);
        json.put("user_review", mine);
    }

    private Map<String, Object> noticeJson(Notice notice) {
        User who = users.get(notice.whoId);
        return obj("id", notice.contentId, "type", notice.type, "who_id", who.id, "who_name", who.name,
                "text", notice.text, "time", time(notice.time), "sample_text", notice.sample,
                "pic", picUrl("avatar", who.avatar));
    }

    private List<Object> genreList(Iterable<Integer> ids) {
        List<Object> list = new ArrayList<>();
        for (Integer id : ids) {
            Genre genre = genres.get(id);
            if (genre != null) {
                list.add(obj("id", genre.id, "text", genre.text));
            }
        }
        return list;
    }

    /** A book's or novel's rate: the mean of its reviews, to one decimal, or 0 without reviews. */
    private float rate(String kind, int fk) {
        double mean = reviews.values().stream().filter(r -> r.kind.equals(kind) && r.fk == fk)
                .mapToDouble(r -> r.rate).average().orElse(0);
        return Math.round(mean * 10) / 10f;
    }

    // ------------------------------------------------------------------ queries and rules

    private User user(int id) {
        User user = users.get(id);
        if (user == null || !user.activated) {
            throw new Refusal(404, "کاربر پیدا نشد.");
        }
        return user;
    }

    private User userByUsername(String username) {
        return users.values().stream().filter(u -> u.username.equals(username)).findFirst().orElse(null);
    }

    private User userByMobile(String mobile) {
        return users.values().stream().filter(u -> u.mobile.equals(mobile)).findFirst().orElse(null);
    }

    private Page pageOwnedBy(int userId) {
        return pages.values().stream().filter(p -> p.fk_user == userId).findFirst().orElse(null);
    }

    private static <T> T found(T thing, String what) {
        if (thing == null) {
            throw new Refusal(404, what + " پیدا نشد.");
        }
        return thing;
    }

    private static String pairKey(int a, int b) {
        return Math.min(a, b) + ":" + Math.max(a, b);
    }

    private static String blockKey(int blocker, int blocked) {
        return blocker + ">" + blocked;
    }

    private boolean areFriends(int a, int b) {
        return friendships.contains(pairKey(a, b));
    }

    private boolean blockedEither(int a, int b) {
        return blocks.contains(blockKey(a, b)) || blocks.contains(blockKey(b, a));
    }

    private FriendRequest requestBetween(int from, int to) {
        return friendRequests.values().stream().filter(r -> r.from == from && r.to == to).findFirst().orElse(null);
    }

    private boolean hasAccess(User viewer, User user) {
        if (viewer.id == user.id) {
            return true;
        }
        return !blockedEither(viewer.id, user.id) && user.active && (user.is_private == 0 || areFriends(viewer.id, user.id));
    }

    /** Page posts and chapters are public; user posts follow the author's privacy. */
    private boolean canSee(User viewer, Post post) {
        if (post.type == 1 || post.type == 4) {
            return hasAccess(viewer, users.get(post.userId));
        }
        return !blockedEither(viewer.id, post.userId);
    }

    private Post visiblePost(User viewer, int id) {
        Post post = posts.get(id);
        if (post == null || !canSee(viewer, post)) {
            throw new Refusal(404, "پست پیدا نشد.");
        }
        return post;
    }

    /** Own and friends' posts and shares, posts of followed or own pages, chapters of followed or own novels. */
    private boolean onWall(User me, Post post) {
        if (!canSee(me, post)) {
            return false;
        }
        switch (post.type) {
            case 1:
            case 4:
                return post.userId == me.id || areFriends(me.id, post.userId);
            case 3:
                Page page = pages.get(post.pageId);
                return page.fk_user == me.id || page.followers.contains(me.id);
            case 2:
                Novel novel = novels.get(post.novelId);
                return novel.fk_user == me.id || novel.followers.contains(me.id);
            default:
                return false;
        }
    }

    private List<Post> newestFirst(Predicate<Post> filter) {
        List<Post> list = posts.values().stream().filter(filter).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    private List<Post> profilePosts(User user) {
        return newestFirst(p -> (p.type == 1 || p.type == 4) && p.userId == user.id);
    }

    private List<Post> photos(User user) {
        return newestFirst(p -> p.type == 1 && p.userId == user.id && !p.pic.isEmpty());
    }

    private List<Post> chaptersOf(Novel novel) {
        return posts.values().stream().filter(p -> p.type == 2 && p.novelId == novel.id).collect(Collectors.toList());
    }

    private List<Book> booksWhere(Predicate<Book> filter) {
        return books.values().stream().filter(filter).collect(Collectors.toList());
    }

    private List<Novel> novelsWhere(Predicate<Novel> filter) {
        return novels.values().stream().filter(filter).collect(Collectors.toList());
    }

    private boolean visible(int me, Message message) {
        int other = message.from == me ? message.to : message.from;
        return message.id > chatsClearedUpTo.getOrDefault(me + ":" + other, 0);
    }

    /** Page {@code number} (from 1) of PAGE_SIZE items, each mapped to its JSON. */
    private static <T> List<Object> page(List<T> items, int number, java.util.function.Function<T, Object> toJson) {
        int from = (Math.max(number, 1) - 1) * PAGE_SIZE;
        List<Object> rows = new ArrayList<>();
        for (int i = from; i < items.size() && i < from + PAGE_SIZE; i++) {
            rows.add(toJson.apply(items.get(i)));
        }
        return rows;
    }

    private static Set<String> hashtags(String text, List<String> given) {
        Set<String> tags = new LinkedHashSet<>();
        for (String tag : given) {
            String clean = tag.trim().replaceFirst("^#", "");
            if (!clean.isEmpty()) {
                tags.add(clean);
            }
        }
        Matcher matcher = HASHTAG.matcher(text == null ? "" : text);
        while (matcher.find()) {
            tags.add(matcher.group(1));
        }
        return tags;
    }

    private static boolean contains(String word, String... texts) {
        for (String text : texts) {
            if (text != null && text.toLowerCase(Locale.ROOT).contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** The value sent under {@code key}: kept as is when the key is absent, "" when it is null. */
    private static String keep(Call c, String key, String current) {
        return c.body.has(key) ? c.text(key) : current;
    }

    /** A picture as the app sends it back (a file name, or a full URL when unchanged) to a file name. */
    private static String fileName(String value) {
        return value == null ? "" : value.substring(value.lastIndexOf('/') + 1).trim();
    }

    /** "1990-7-5" to "1990-07-05"; anything unreadable or empty to "0000-00-00". */
    /** The stored Gregorian date as the app's PersianDate gives it in Jalali; unset stays unset. */
    private static String jalali(String date) {
        if (date.equals("0000-00-00")) {
            return date;
        }
        String[] parts = date.split("-");
        PersianDate persianDate = new PersianDate();
        persianDate.setDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        return persianDate.format();
    }

    private static String normalDate(String value) {
        String[] parts = value.trim().split("[-/]");
        try {
            if (parts.length == 3 && Integer.parseInt(parts[0]) > 0) {
                return String.format(Locale.ROOT, "%04d-%02d-%02d",
                        Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
        } catch (NumberFormatException e) {
            // unreadable: unset
        }
        return "0000-00-00";
    }

    private static Refusal refuse(String text) {
        return new Refusal(REFUSED, text);
    }

    private String picUrl(String folder, String name) {
        return name == null || name.isEmpty() ? "" : getRoot() + PICS.substring(1) + folder + "/" + name;
    }

    private String epubUrl(String kind, int id) {
        return getRoot() + EPUBS.substring(1) + kind + "-" + id + ".epub";
    }

    private static String time(long millis) {
        return TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private int newId(String kind) {
        int id = lastIds.getOrDefault(kind, 0) + 1;
        lastIds.put(kind, id);
        return id;
    }

    private void takeId(String kind, int id) {
        lastIds.put(kind, Math.max(lastIds.getOrDefault(kind, 0), id));
    }

    /** An ordered JSON object from key, value pairs. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
