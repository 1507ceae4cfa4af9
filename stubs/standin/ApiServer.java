/*
 * Stand-in for the servers the app talks to, which cannot be had here: the API (version check,
 * login and session, channels, guide, live streams, media, legal text, VOD), the push server
 * (teams and subscriptions), the Youbora analytics servers and the SDK's HSS device service. One
 * small HTTP server on 127.0.0.1, serving the data files of stubs/standin/data. It does the work
 * for real: it checks accounts and passwords, issues and checks tokens, enforces each account's
 * device limit, records push subscriptions and analytics events, answers the Youbora balancer, and
 * serves the streams and images it names (each image a plain placeholder of its own colour).
 * Like a licence server, it refuses every DRM licence and every SDK device.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer implements HttpHandler {

    /** The port of the app's settings (res/values/settings.xml). */
    public static final int PORT = 18080;
    /** The port for HTTPS, with the certificate of standin.p12 (password "standin"). */
    public static final int SECURE_PORT = 18443;
    private static final File DATA = new File("stubs/standin/data");
    public static final File KEYSTORE = new File("stubs/standin/standin.p12");

    private static ApiServer running;

    private final HttpServer server;
    private final HttpsServer secureServer;
    private final JsonObject config;
    private final Map<String, JsonObject> accounts = new HashMap<>();
    /** Per account e-mail: device id to token, oldest first. */
    private final Map<String, LinkedHashMap<String, String>> devices = new HashMap<>();
    /** Token to account e-mail, for tokens still valid. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Tokens dropped for the device limit. */
    private final Map<String, String> evicted = new HashMap<>();
    /** Push token to the team ids it follows. */
    public final Map<String, List<Integer>> subscriptions = new HashMap<>();
    /** The Youbora events received, as "path?query", in order. */
    public final List<String> analytics = Collections.synchronizedList(new ArrayList<String>());
    /** The version the app must have; set by the data file. */
    public float minVersion;
    /** The player the version check names. */
    public String player;

    private ApiServer() throws IOException {
        config = read("accounts.json").getAsJsonObject();
        for (JsonElement account : config.getAsJsonArray("accounts"))
            accounts.put(account.getAsJsonObject().get("email").getAsString(), account.getAsJsonObject());
        minVersion = config.get("minVersion").getAsFloat();
        player = config.get("player").getAsString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this);
        server.start();
        secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", SECURE_PORT), 0);
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(KEYSTORE.toPath())) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "standin".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(factory.getKeyManagers(), null, null);
            secureServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (Exception e) {
            throw new IOException(e);
        }
        secureServer.createContext("/", this);
        secureServer.start();
    }

    /** Makes this JVM trust the stand-in's certificate, as a device would with its own CA installed. */
    public static void trust() {
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** Starts the server, or gives the one already running, with its state reset. */
    public static synchronized ApiServer start() throws IOException {
        stop();
        running = new ApiServer();
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.secureServer.stop(0);
        }
        running = null;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT);
    }

    private static JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8));
    }

    private static String base() {
        return "http://127.0.0.1:" + PORT;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            Map<String, String> params = query(uri.getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                    params.putAll(query(body));
            }
            route(exchange, uri.getPath(), params);
        } catch (Exception e) {
            e.printStackTrace();
            sendError(exchange, 500, e.toString());
        } finally {
            exchange.close();
        }
    }

    private synchronized void route(HttpExchange ex, String path, Map<String, String> p) throws Exception {
        if (path.equals("/version")) {
            JsonObject version = new JsonObject();
            version.addProperty("appVersion", minVersion);
            version.addProperty("castId", config.get("castId").getAsString());
            version.addProperty("player", player);
            version.addProperty("sessionTime", config.get("sessionTime").getAsInt());
            version.addProperty("hashTime", config.get("hashTime").getAsInt());
            version.addProperty("push", config.get("push").getAsBoolean());
            sendSuccess(ex, version);
        } else if (path.equals("/auth/login")) {
            login(ex, p.get("email"), p.get("password"), p.get("deviceId"));
        } else if (path.equals("/auth/check")) {
            if (checkToken(ex, p.get("token")) != null) {
                JsonObject session = new JsonObject();
                session.addProperty("token", p.get("token"));
                sendSuccess(ex, session);
            }
        } else if (path.equals("/channels/mobile")) {
            JsonObject entry = new JsonObject();
            entry.add("channels", channels(true));
            JsonArray reply = new JsonArray();
            reply.add(entry);
            send(ex, 200, reply.toString());
        } else if (path.equals("/broadcasts")) {
            JsonObject product = new JsonObject();
            product.add("channels", channels(false));
            JsonArray products = new JsonArray();
            products.add(product);
            JsonObject entry = new JsonObject();
            entry.add("products", products);
            JsonArray reply = new JsonArray();
            reply.add(entry);
            send(ex, 200, reply.toString());
        } else if (path.equals("/livestreams")) {
            if (checkToken(ex, p.get("token")) != null)
                send(ex, 200, lives().toString());
        } else if (path.equals("/media") || path.equals("/media/hls")) {
            media(ex, p.get("token"), p.get("media"), path.equals("/media/hls"));
        } else if (path.equals("/legal")) {
            JsonObject legal = new JsonObject();
            legal.addProperty("legal", new String(Files.readAllBytes(new File(DATA, "legal.html").toPath()), StandardCharsets.UTF_8));
            send(ex, 200, legal.toString());
        } else if (path.startsWith("/vods") || path.equals("/media/vod/service")) {
            vods(ex, path, p);
        } else if (path.startsWith("/push/api/")) {
            push(ex, path.substring("/push/api/".length()), p);
        } else if (path.equals("/balancer")) {
            balancer(ex, p);
        } else if (path.startsWith("/img/") || path.startsWith("/push/img/")) {
            image(ex, path.substring(path.indexOf("img/")));
        } else if (path.startsWith("/youbora/")) {
            youbora(ex, path.substring("/youbora/".length()), p);
        } else if (path.startsWith("/streams/")) {
            stream(ex, path.substring("/streams/".length()));
        } else if (path.equals("/license")) {
            if (!"POST".equals(ex.getRequestMethod()) || ex.getRequestHeaders().getFirst("SOAPAction") == null)
                sendError(ex, 400, "not a licence request");
            else
                send(ex, 500, "<s:Envelope><s:Body><s:Fault><faultstring>Licence refused</faultstring></s:Fault></s:Body></s:Envelope>");
        } else if (path.startsWith("/hss/")) {
            // X-Lgy-Hss-Status 8: the server refuses the app.
            ex.getResponseHeaders().add("X-Lgy-Hss-Status", "8");
            send(ex, 200, "");
        } else {
            send(ex, 404, "{\"code\":404,\"message\":{\"error\":\"not found\"}}");
        }
    }

    private void login(HttpExchange ex, String email, String password, String deviceId) throws IOException {
        JsonObject account = email == null ? null : accounts.get(email);
        if (account == null || !account.get("password").getAsString().equals(password)) {
            sendError(ex, 401, "wrong e-mail or password");
            return;
        }
        LinkedHashMap<String, String> known = devices.get(email);
        if (known == null) {
            known = new LinkedHashMap<>();
            devices.put(email, known);
        }
        String old = known.remove(deviceId);
        if (old != null)
            tokens.remove(old);
        String token = UUID.randomUUID().toString();
        known.put(deviceId, token);
        tokens.put(token, email);
        // Past the account's limit the oldest device loses its session.
        while (known.size() > account.get("maxDevices").getAsInt()) {
            Iterator<Map.Entry<String, String>> oldest = known.entrySet().iterator();
            String dropped = oldest.next().getValue();
            oldest.remove();
            tokens.remove(dropped);
            evicted.put(dropped, email);
        }
        JsonObject auth = new JsonObject();
        auth.addProperty("token", token);
        auth.addProperty("uuid", account.get("uuid").getAsString());
        auth.addProperty("email", email);
        auth.addProperty("hash", account.get("hash").getAsString());
        sendSuccess(ex, auth);
    }

    /** The account of a valid token; otherwise answers 403 past the device limit, else 401. */
    private String checkToken(HttpExchange ex, String token) throws IOException {
        String email = token == null ? null : tokens.get(token);
        if (email == null) {
            if (token != null && evicted.containsKey(token))
                sendError(ex, 403, "device limit reached");
            else
                sendError(ex, 401, "session not valid");
        }
        return email;
    }

    /** The channels with their events: all of four days from today, or from the current one on. */
    private JsonArray channels(boolean fromNow) throws IOException {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long start = day.getTimeInMillis() / 1000;
        long end = start + 4 * 24 * 3600;
        long now = System.currentTimeMillis() / 1000;
        JsonArray channels = new JsonArray();
        int eventId = 0;
        for (JsonElement element : read("channels.json").getAsJsonArray()) {
            JsonObject def = element.getAsJsonObject();
            JsonObject channel = new JsonObject();
            for (String key : new String[] { "uuid", "name", "media", "mediaType" })
                channel.add(key, def.get(key));
            channel.addProperty("logo", base() + def.get("logo").getAsString());
            JsonArray events = new JsonArray();
            JsonArray programmes = def.getAsJsonArray("programmes");
            long time = start;
            for (int i = 0; time < end; i++) {
                JsonArray programme = programmes.get(i % programmes.size()).getAsJsonArray();
                long next = time + programme.get(2).getAsLong() * 60;
                if (!fromNow || next > now) {
                    JsonObject event = new JsonObject();
                    event.addProperty("uuid", "ev-" + def.get("uuid").getAsString() + "-" + eventId++);
                    event.addProperty("title", programme.get(0).getAsString());
                    event.addProperty("subTitle", programme.get(1).getAsString());
                    event.add("media", def.get("media"));
                    event.add("emission", emission(def, time, next));
                    events.add(event);
                }
                time = next;
            }
            channel.add("events", events);
            channels.add(channel);
        }
        return channels;
    }

    private static JsonObject emission(JsonObject channel, long start, long end) {
        JsonObject emission = new JsonObject();
        emission.add("stream", channel.get("media"));
        emission.add("mediaType", channel.get("mediaType"));
        emission.addProperty("day", new SimpleDateFormat("yyyy-MM-dd").format(start * 1000));
        emission.add("start", timeInfo(start));
        emission.add("end", timeInfo(end));
        emission.addProperty("duration", (end - start) / 60);
        long now = System.currentTimeMillis() / 1000;
        emission.addProperty("live", start <= now && now < end);
        return emission;
    }

    private static JsonObject timeInfo(long seconds) {
        JsonObject info = new JsonObject();
        info.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(seconds * 1000));
        info.addProperty("ymd", Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(seconds * 1000)));
        info.addProperty("his", Integer.parseInt(new SimpleDateFormat("HHmmss").format(seconds * 1000)));
        info.addProperty("timestamp", seconds);
        return info;
    }

    private JsonArray lives() throws IOException {
        JsonArray streams = new JsonArray();
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement element : read("lives.json").getAsJsonArray()) {
            JsonObject def = element.getAsJsonObject();
            JsonObject stream = new JsonObject();
            for (String key : new String[] { "uuid", "title", "media", "channelUuid" })
                stream.add(key, def.get(key));
            JsonObject images = new JsonObject();
            images.addProperty("image", base() + def.get("image").getAsString());
            JsonObject extended = new JsonObject();
            extended.add("images", images);
            stream.add("extendedInfo", extended);
            long start = now + def.get("startMinutes").getAsLong() * 60;
            JsonObject channel = new JsonObject();
            channel.add("media", def.get("media"));
            channel.addProperty("mediaType", "playready");
            stream.add("emission", emission(channel, start, start + 2 * 3600));
            streams.add(stream);
        }
        return streams;
    }

    private void media(HttpExchange ex, String token, String media, boolean hls) throws IOException {
        if (checkToken(ex, token) == null)
            return;
        if (media == null || media.isEmpty()) {
            sendError(ex, 400, "no media");
            return;
        }
        List<String> held = new ArrayList<>();
        for (String file : new String[] { "channels.json", "lives.json" })
            for (JsonElement element : read(file).getAsJsonArray())
                held.add(element.getAsJsonObject().get("media").getAsString());
        if (!held.contains(media)) {
            sendError(ex, 404, "no such media");
            return;
        }
        JsonObject player = new JsonObject();
        player.addProperty("uuid", media);
        player.addProperty("license", base() + "/license");
        player.addProperty("manifest", base() + "/streams/" + media + "/playlist.m3u8");
        player.addProperty(hls ? "customData" : "customdata", "token=" + token + ";media=" + media);
        sendSuccess(ex, player);
    }

    private void vods(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        JsonArray categories = read("vods.json").getAsJsonObject().getAsJsonArray("categories");
        if (path.equals("/vods/categories") || path.equals("/vods/categories/events")) {
            boolean withVideos = path.endsWith("/events");
            for (JsonElement category : categories) {
                for (JsonElement sub : category.getAsJsonObject().getAsJsonArray("subcategories")) {
                    JsonObject subcategory = sub.getAsJsonObject();
                    subcategory.remove("rounds");
                    if (!withVideos) {
                        subcategory.remove("videos");
                        subcategory.remove("jornadas");
                        subcategory.remove("jactual");
                    }
                }
            }
            send(ex, 200, categories.toString().replace("\"/img/", "\"" + base() + "/img/"));
        } else if (path.equals("/vods")) {
            JsonObject sub = subcategory(categories, p.get("category"), p.get("subcategory"));
            if (sub == null) {
                sendError(ex, 404, "no such subcategory");
                return;
            }
            JsonObject reply = new JsonObject();
            JsonArray videos = sub.getAsJsonArray("videos");
            if (p.get("orden") != null && sub.has("rounds"))
                videos = sub.getAsJsonObject("rounds").getAsJsonArray(p.get("orden"));
            reply.add("videos", videos == null ? new JsonArray() : videos);
            reply.add("jornadas", sub.get("jornadas"));
            send(ex, 200, reply.toString().replace("\"/img/", "\"" + base() + "/img/"));
        } else {
            if (checkToken(ex, p.get("token")) == null)
                return;
            if (!read("vods.json").toString().contains("\"url\":\"" + p.get("vod") + "\"")) {
                sendError(ex, 404, "no such video");
                return;
            }
            JsonObject manifest = new JsonObject();
            manifest.addProperty("manifest", base() + "/streams/" + p.get("vod") + "/playlist.m3u8");
            sendSuccess(ex, manifest);
        }
    }

    private static JsonObject subcategory(JsonArray categories, String category, String subcategory) {
        for (JsonElement c : categories) {
            if (!c.getAsJsonObject().get("id").getAsString().equals(category))
                continue;
            for (JsonElement s : c.getAsJsonObject().getAsJsonArray("subcategories")) {
                if (s.getAsJsonObject().get("id").getAsString().equals(subcategory))
                    return s.getAsJsonObject();
            }
        }
        return null;
    }

    private void push(HttpExchange ex, String call, Map<String, String> p) throws IOException {
        if (call.equals("teams")) {
            List<Integer> followed = subscriptions.get(p.get("token"));
            JsonObject data = read("teams.json").getAsJsonObject();
            for (JsonElement competition : data.getAsJsonArray("competitions")) {
                for (JsonElement team : competition.getAsJsonObject().getAsJsonArray("equipos")) {
                    int id = team.getAsJsonObject().get("id").getAsInt();
                    team.getAsJsonObject().addProperty("suscrito", followed != null && followed.contains(id));
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("data", data);
            send(ex, 200, reply.toString());
        } else if (call.equals("subscribe")) {
            List<Integer> teams = new ArrayList<>();
            for (String id : p.getOrDefault("team", "").split(","))
                if (!id.trim().isEmpty())
                    teams.add(Integer.parseInt(id.trim()));
            subscriptions.put(p.get("user"), teams);
            send(ex, 200, "{\"status\":\"ok\"}");
        } else if (call.equals("register")) {
            send(ex, 200, "{\"registerResponse\":{\"token\":\"" + UUID.randomUUID() + "\"}}");
        } else if (call.equals("notification/read")) {
            send(ex, 200, "{\"status\":\"ok\"}");
        } else {
            sendError(ex, 404, "not found");
        }
    }

    private void youbora(HttpExchange ex, String call, Map<String, String> p) throws IOException {
        if (call.equals("data")) {
            JsonObject q = new JsonObject();
            q.addProperty("h", "127.0.0.1:" + (ex instanceof HttpsExchange ? SECURE_PORT : PORT) + "/youbora");
            q.addProperty("c", "L" + UUID.randomUUID().toString().substring(0, 8));
            q.addProperty("pt", "5");
            q.addProperty("b", "1");
            JsonObject reply = new JsonObject();
            reply.add("q", q);
            send(ex, 200, "fjsonp(" + reply + ");");
        } else {
            analytics.add(call + "?" + new Gson().toJson(p));
            send(ex, 200, "");
        }
    }

    /**
     * The balancer: the token must be the md5 of the codes and the resource as the app joins them;
     * the primary choice for the resource is the resource itself, served here.
     */
    private void balancer(HttpExchange ex, Map<String, String> p) throws Exception {
        StringBuilder joined = new StringBuilder();
        for (String key : new String[] { "systemcode", "zonecode", "origincode", "resource", "niceNva", "niceNvb" })
            joined.append(p.getOrDefault(key, ""));
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(StandardCharsets.UTF_8)))
            md5.append(String.format("%02x", b));
        if (p.get("resource") == null || !md5.toString().equals(p.get("token"))) {
            sendError(ex, 403, "wrong resource or token");
            return;
        }
        JsonObject primari = new JsonObject();
        primari.addProperty("url", p.get("resource"));
        JsonObject reply = new JsonObject();
        reply.add("primari", primari);
        send(ex, 200, reply.toString());
    }

    /**
     * An image that the data files name, as a plain placeholder: one solid rectangle, each image in
     * a colour of its own.
     */
    private void image(HttpExchange ex, String name) throws IOException {
        List<String> names = new ArrayList<>();
        for (String file : new String[] { "channels.json", "lives.json", "teams.json", "vods.json" }) {
            Matcher named = Pattern.compile("\"/?(img/[^\"]+)\"").matcher(read(file).toString());
            while (named.find())
                names.add(named.group(1));
        }
        int index = names.indexOf(name);
        if (index < 0) {
            sendError(ex, 404, "no such image");
            return;
        }
        BufferedImage image = new BufferedImage(128, 72, BufferedImage.TYPE_INT_RGB);
        Graphics2D canvas = image.createGraphics();
        canvas.setColor(Color.getHSBColor(index * 0.618f % 1, 0.7f, 0.85f));
        canvas.fillRect(0, 0, image.getWidth(), image.getHeight());
        canvas.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().add("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        png.writeTo(ex.getResponseBody());
    }

    /**
     * An HLS stream of three segments, each its own bytes, with audio in two languages and
     * subtitles; a video on demand ("vod-...") has an end, a live stream has none.
     */
    private void stream(HttpExchange ex, String path) throws IOException {
        int slash = path.indexOf('/');
        String file = slash < 0 ? "" : path.substring(slash + 1);
        if (file.equals("playlist.m3u8")) {
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n");
            playlist.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Español\",LANGUAGE=\"es\",DEFAULT=YES\n");
            playlist.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\"\n");
            playlist.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Español\",LANGUAGE=\"es\"\n");
            for (int i = 0; i < 3; i++)
                playlist.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
            if (path.startsWith("vod-"))
                playlist.append("#EXT-X-ENDLIST\n");
            ex.getResponseHeaders().add("Content-Type", "application/vnd.apple.mpegurl");
            send(ex, 200, playlist.toString());
        } else if (file.matches("seg[0-9]+\\.ts")) {
            // Sixteen 188-byte transport stream packets, each holding only the 0x47 sync byte and
            // the packet's index, with nothing after. Unlike a real stream's segments, they carry
            // no audio or video.
            byte[] segment = new byte[188 * 16];
            for (int i = 0; i < segment.length; i += 188) {
                segment[i] = 0x47;
                segment[i + 1] = (byte) (i / 188);
            }
            // A Range from an offset gets the rest of the segment.
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only the start of the range is read, so a request for bytes=100-199 gets bytes 100
            // to 3007 of the 3008-byte segment. A standard HTTP server would send only bytes 100
            // to 199.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (from >= segment.length) {
                ex.sendResponseHeaders(416, -1);
                return;
            }
            if (range != null)
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (segment.length - 1) + "/" + segment.length);
            ex.sendResponseHeaders(range == null ? 200 : 206, segment.length - from);
            ex.getResponseBody().write(segment, from, segment.length - from);
        } else {
            sendError(ex, 404, "not found");
        }
    }

    private static void sendSuccess(HttpExchange ex, JsonObject success) throws IOException {
        JsonObject message = new JsonObject();
        message.add("success", success);
        JsonObject reply = new JsonObject();
        reply.add("message", message);
        send(ex, 200, reply.toString());
    }

    private static void sendError(HttpExchange ex, int code, String error) throws IOException {
        JsonObject message = new JsonObject();
        message.addProperty("error", error);
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.add("message", message);
        send(ex, code, reply.toString());
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!ex.getResponseHeaders().containsKey("Content-Type"))
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty())
            return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }
}
