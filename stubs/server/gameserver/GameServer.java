// The stand-in game server: a plain replacement for the game's server, for tests and local runs.
// It keeps users, sessions, friends, gifts, rooms and seats in memory, answers the app's HTTP calls
// (POST mobilegw/mgw, the avatar upload, GET of stored files) and speaks the room socket (one
// "code#field#..." line per message). It does not referee a game: the lines a game server would
// decide are pushed into a room by whoever runs it (push(...) or the console).
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class GameServer {
    private final HttpServer http;
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "gameserver");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger fileCount = new AtomicInteger();
    private final Thread acceptor = new Thread(this::acceptLoop, "gameserver-accept");
    private final int httpPort, socketPort;
    private volatile boolean stopped;
    volatile Api api;
    private static GameServer shared;

    private GameServer(int httpPort, int socketPort) throws IOException {
        // Both the room socket and the HTTP server bind only to the loopback address, so unlike
        // the game's real server this stub answers only clients on the same machine.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(loopback, socketPort));
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        this.httpPort = http.getAddress().getPort();
        this.socketPort = socket.getLocalPort();
        reset();
        acceptor.setDaemon(true);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts the server on the given ports (0 = a free port). */
    public static GameServer start(int httpPort, int socketPort) throws IOException {
        GameServer server = new GameServer(httpPort, socketPort);
        server.http.start();
        server.acceptor.start();
        return server;
    }

    /**
     * One server for the whole test JVM (the app keeps the base URL it read first): started once on
     * a free HTTP port and socket port 30001 (the port the app connects to; a free one if taken),
     * with the setting gateway.url pointed at it. Once stopped, the next call starts it again on
     * the same HTTP port.
     */
    public static synchronized GameServer shared() throws IOException {
        if (shared == null || shared.stopped) {
            int port = shared == null ? 0 : shared.httpPort;
            try {
                shared = start(port, 30001);
            } catch (BindException e) {
                shared = start(port, 0);
            }
            System.setProperty("gateway.url", shared.baseUrl());
        }
        return shared;
    }

    public int httpPort() {
        return httpPort;
    }

    public int socketPort() {
        return socketPort;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + httpPort() + "/";
    }

    /** The SMS code that wolf.vCode last issued for this phone, or null. */
    public String lastCode(String phone) {
        return api.lastCode(phone);
    }

    /** Sends one socket line to every client in the room. */
    public void push(int roomId, String line) {
        api.push(roomId, 0, line);
    }

    /** Sends one socket line to one user's client in the room (e.g. its own role line). */
    public void push(int roomId, int uid, String line) {
        api.push(roomId, uid, line);
    }

    public void stop() {
        stopped = true;
        http.stop(0);
        try {
            socket.close();
            acceptor.join(2000); // the port is free once the accepting thread has left
        } catch (IOException | InterruptedException ignored) {
        }
        api.closeAll();
        pool.shutdownNow();
    }

    // ---- helpers for tests and the console: they act as the protocol would ----

    /** Forgets every user, session, code, room and gift record, and drops the socket clients. */
    public void reset() {
        if (api != null) api.closeAll();
        api = new Api(this);
        setVersion(32, 1, "1.4.6", "");
    }

    /** Adds a user with a finished profile; returns its uid. */
    public int addUser(String phone, String password, String nick) {
        return api.addUser(phone, password, nick);
    }

    /** Opens a new session for the user (as a login would); returns its session id (x-sid). */
    public String login(int uid) {
        return api.login(uid);
    }

    /** Sets a profile field: nick, img (= img_min), sign, region, balance, exp, popularity, win, lose, escape, sex. */
    public void setUserField(int uid, String key, Object value) {
        api.setUserField(uid, key, value);
    }

    /** Ends every session: the next call that needs one is answered with code 1006. */
    public void expireSessions() {
        api.expireSessions();
    }

    /** A day passes on the server's calendar (check-ins, the day's SMS codes). */
    public void nextDay() {
        api.nextDay();
    }

    /** The app version wolf.getVersion offers (force 0 = forced; 32 at start = the app's own). */
    public void setVersion(int version, int force, String viewName, String content) {
        setVersion(version, force, viewName, content, null);
    }

    /** As above, with the download's bytes (null: a small placeholder file). */
    public void setVersion(int version, int force, String viewName, String content, byte[] apk) {
        String path = "files/update-" + version + ".apk";
        files.put(path, apk != null ? apk : ("stand-in update " + version).getBytes(StandardCharsets.UTF_8));
        api.setVersion(version, force, viewName, content, baseUrl() + path);
    }

    /** Opens a room owned (and sat in) by the user; otherIn 2 = voice chat room. Returns its id. */
    public int openRoom(int ownerUid, int size, int otherIn, String name, String pwd) {
        return api.openRoom(ownerUid, size, otherIn, name, pwd);
    }

    /** Seats a user in a room as a join would (the others get the join line); returns the seat or -1. */
    public int enter(int roomId, int uid) {
        return api.enter(roomId, uid);
    }

    /** Takes a user out of a room as wolf.outRoom would. */
    public void leave(int roomId, int uid) {
        api.leave(roomId, uid);
    }

    /** The room as the socket join reply carries it, or null. */
    public String roomJson(int roomId) {
        return api.roomJson(roomId);
    }

    // ---- HTTP ----

    String storeFile(String fileName, byte[] data) {
        String ext = "";
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0 && fileName.length() - dot <= 6) {
            ext = fileName.substring(dot).replaceAll("[^.A-Za-z0-9]", "");
        }
        String path = "files/" + fileCount.incrementAndGet() + ext;
        files.put(path, data);
        return baseUrl() + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] body = readAll(ex.getRequestBody());
            if ("POST".equals(ex.getRequestMethod()) && path.endsWith("mobilegw/mgw")) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                String reply = api.call(form.get("api"), form.get("reqData"),
                        ex.getRequestHeaders().getFirst("x-sid"), ex.getRequestHeaders().getFirst("x-uid"));
                send(ex, 200, "application/json;charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(ex.getRequestMethod()) && path.endsWith("mobilegw/file/headUpload")) {
                String[] name = new String[1];
                byte[] data = filePart(ex.getRequestHeaders().getFirst("Content-Type"), body, name);
                String reply = data == null ? "{\"code\":1,\"msg\":\"no file\",\"imgs\":[]}"
                        : "{\"code\":0,\"msg\":\"success\",\"imgs\":[\"" + storeFile(name[0], data) + "\"]}";
                send(ex, 200, "application/json;charset=UTF-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(ex.getRequestMethod()) && files.containsKey(path.substring(1))) {
                send(ex, 200, contentType(path), files.get(path.substring(1)));
            } else if ("HEAD".equals(ex.getRequestMethod()) && files.containsKey(path.substring(1))) {
                send(ex, 200, contentType(path), new byte[0]);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** The bytes of the multipart part named "file"; its file name goes to name[0]. */
    private static byte[] filePart(String contentType, byte[] body, String[] name) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;
            int bodyStart = indexOf(body, headerEnd, headStart);
            int next = indexOf(body, delimiter, headStart);
            if (bodyStart < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headStart, bodyStart - headStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"file\"")) {
                int fn = headers.indexOf("filename=\"");
                name[0] = fn < 0 ? "" : headers.substring(fn + 10, headers.indexOf('"', fn + 10));
                int end = next - 2; // the CRLF before the delimiter
                byte[] data = new byte[Math.max(0, end - bodyStart - 4)];
                System.arraycopy(body, bodyStart + 4, data, 0, data.length);
                return data;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- the room socket ----

    /** One socket client: a line reader on its own thread, lines written whole. */
    static final class Conn {
        final Socket socket;
        final OutputStream out;
        int uid;
        int roomId;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                s.setTcpNoDelay(true);
                Conn conn = new Conn(s);
                api.connected(conn);
                pool.execute(() -> readLoop(conn));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            } catch (RuntimeException e) {
                return; // the pool was shut down
            }
        }
    }

    private void readLoop(Conn conn) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                api.line(conn, line.trim());
            }
        } catch (IOException ignored) {
        } finally {
            api.closed(conn);
            conn.close();
        }
    }

    // ---- runnable on its own ----

    /** Ports as arguments: [httpPort [socketPort]], default 8080 and 30001. Console: see help. */
    public static void main(String[] args) throws IOException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 30001;
        GameServer server = start(httpPort, socketPort);
        System.out.println("stand-in game server: " + server.baseUrl() + " socket port " + server.socketPort());
        System.out.println("app setting: -Dgateway.url=" + server.baseUrl());
        System.out.println(HELP);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "push":
                        server.push(Integer.parseInt(w[1]), w[2]);
                        break;
                    case "pushto":
                        String[] t = line.trim().split("\\s+", 4);
                        server.push(Integer.parseInt(t[1]), Integer.parseInt(t[2]), t[3]);
                        break;
                    case "user":
                        String[] fv = w[2].split("\\s+");
                        if (fv[0].equals("balance")) throw new IllegalArgumentException("coins come from a purchase or the check-in");
                        server.setUserField(Integer.parseInt(w[1]), fv[0], fv[1]);
                        break;
                    case "version":
                        String[] v = line.trim().split("\\s+", 4);
                        server.setVersion(Integer.parseInt(v[1]), 1, v[2], v.length > 3 ? v[3] : "");
                        break;
                    case "rooms":
                        System.out.println(server.api.describe());
                        break;
                    case "expire":
                        server.expireSessions();
                        break;
                    case "quit":
                        server.stop();
                        return;
                    case "":
                        break;
                    default:
                        System.out.println(HELP);
                }
            } catch (RuntimeException e) {
                System.out.println("? " + e + "\n" + HELP);
            }
        }
    }

    private static final String HELP = "commands: push <roomId> <line> | pushto <roomId> <uid> <line> | user <uid> <field> <value> | "
            + "version <code> <name> [text] | rooms | expire | quit";
}
