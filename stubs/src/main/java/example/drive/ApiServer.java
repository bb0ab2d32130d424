/*
 * Stand-in for the cloud drive's web API server and push server, which cannot be had. A small working server for the
 * desktop client: it stores files for real in a data folder (upload in chunks, gzip and resume, bulk upload, binary
 * deltas, download with Range, list, info, the change feed with tombstones and songs' ID3 tag ranges, delete, move,
 * shares, quota accounting against a storage limit) and pushes "pull" to its subscribers after every change.
 * Sign-in is a plain stand-in: it accepts only the account given on its command line. Plans and billing answer
 * unpaid; reporting calls are accepted without a token and printed; a client update is offered only when the server
 * is started with one.
 *
 * java example.drive.ApiServer --port 3000 --data DIR --account EMAIL PASSWORD
 *      [--limit BYTES] [--push-port PORT] [--update VERSION FILE] [--shared-by OWNER FOLDER LEVEL ALLOW_SHARE]
 * then, on standard input: logs SECONDS | level LEVEL
 */
package example.drive;

import com.google.gson.Gson;
import com.elrador.filesystem.Chunk;
import com.elrador.util.Digest;
import com.mellavel.BDiff;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class ApiServer {
    static final String EMPTY_DIGEST = "d41d8cd98f00b204e9800998ecf8427e";
    static final int FILE_NOT_ON_SERVER = 602;
    static final int FAIL_FILE_NOT_ON_SERVER = 604;

    /** A file or folder, as the server keeps it. */
    static class Node implements Serializable {
        private static final long serialVersionUID = 1L;
        long id;
        long parentId;
        String name;
        boolean dir;
        long size;
        String digest = EMPTY_DIGEST;
        long contentLastMod;
        long creationTime;
        long lastModified;
        String extAttrs;
        List<Map<String, Object>> shares = new ArrayList<Map<String, Object>>();
        long seq;
        boolean deleted;
        /** Who shared this folder with the account; null when it is the account's own. */
        String owner;
    }

    /** What is kept in the data folder between runs. */
    static class State implements Serializable {
        private static final long serialVersionUID = 1L;
        Map<Long, Node> nodes = new TreeMap<Long, Node>();
        long nextId = 1;
        long seq = 0;
        long contentClock = 0;
        /** The computer name the client last gave with update_machine. */
        String machineName;
    }

    int port;
    final File data;
    final String email;
    final String password;
    final long storageLimit;
    final int pushPort;
    final String updateVersion;
    final File updateFile;

    /** The notes sent through send_notification_and_comment, and the logs received, newest last. */
    public final List<Map<String, Object>> notes = new CopyOnWriteArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> logs = new CopyOnWriteArrayList<Map<String, Object>>();
    /** What the server asks of the client at its next change feed: to send its logs, to change its log level. */
    private volatile Long logRequest;
    private volatile String logLevelRequest;

    /** Asks the client, at its next sync, to send the logs of the last seconds. */
    public void requestLogs(long seconds) {
        logRequest = seconds;
        state.seq++;
        pushPull();
    }

    /** Asks the client, at its next sync, to log at that level (a java.util.logging level name). */
    public void requestLogLevel(String level) {
        logLevelRequest = level;
        state.seq++;
        pushPull();
    }

    /** The iTunes playlists uploaded, by name: their server_id, tracks (file ids), deleted flag and change seq. */
    public final Map<String, Map<String, Object>> playlists = new java.util.concurrent.ConcurrentHashMap<String, Map<String, Object>>();
    /** How many times each method was called, with how many parts it carried in total ("update_file.compressed"). */
    public final Map<String, Integer> calls = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

    /** Whether to print each call, as the command line's server does. */
    boolean printCalls;
    private State state;
    private HttpServer http;
    private ServerSocket push;
    private final List<Socket> subscribers = new CopyOnWriteArrayList<Socket>();
    private final Gson gson = new Gson();

    public ApiServer(int port, File data, String email, String password, long storageLimit, int pushPort,
            String updateVersion, File updateFile) {
        this.port = port;
        this.data = data;
        this.email = email;
        this.password = password;
        this.storageLimit = storageLimit;
        this.pushPort = pushPort;
        this.updateVersion = updateVersion;
        this.updateFile = updateFile;
    }

    public static void main(String[] args) throws Exception {
        int port = 3000;
        int pushPort = 0;
        File data = new File("drive-data");
        String email = null;
        String password = null;
        long limit = 2L * 1024 * 1024 * 1024;
        String updateVersion = null;
        File updateFile = null;
        List<String[]> sharedByOthers = new ArrayList<String[]>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--push-port")) {
                pushPort = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--data")) {
                data = new File(args[++i]);
            } else if (args[i].equals("--account")) {
                email = args[++i];
                password = args[++i];
            } else if (args[i].equals("--limit")) {
                limit = Long.parseLong(args[++i]);
            } else if (args[i].equals("--update")) {
                updateVersion = args[++i];
                updateFile = new File(args[++i]);
            } else if (args[i].equals("--shared-by")) {
                sharedByOthers.add(new String[] { args[++i], args[++i], args[++i], args[++i] });
            }
        }
        if (email == null) {
            System.err.println("usage: ApiServer --port PORT --data DIR --account EMAIL PASSWORD [--limit BYTES] "
                + "[--push-port PORT] [--update VERSION FILE] [--shared-by OWNER FOLDER LEVEL ALLOW_SHARE]");
            System.exit(2);
        }
        ApiServer server = new ApiServer(port, data, email, password, limit, pushPort, updateVersion, updateFile);
        server.printCalls = true;
        server.start();
        for (String[] shared : sharedByOthers) {
            server.shareWithMe(shared[1], shared[0], Long.parseLong(shared[2]), Boolean.parseBoolean(shared[3]));
        }
        System.out.println("API server on http://localhost:" + server.port + "/api/, push server on port "
            + server.getPushPort() + ", data in " + data.getAbsolutePath());
        // commands on standard input: "logs SECONDS" asks the client for its logs, "level LEVEL" for a log level
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
        for (String line = commands.readLine(); line != null; line = commands.readLine()) {
            String[] command = line.trim().split("\\s+");
            if (command.length == 2 && command[0].equals("logs")) {
                server.requestLogs(Long.parseLong(command[1]));
            } else if (command.length == 2 && command[0].equals("level")) {
                server.requestLogLevel(command[1]);
            }
        }
    }

    public synchronized void start() throws IOException {
        new File(data, "blobs").mkdirs();
        load();
        push = new ServerSocket(pushPort);
        Thread acceptor = new Thread(this::acceptSubscribers, "push-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        http = HttpServer.create(new InetSocketAddress(port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        port = http.getAddress().getPort();
    }

    public synchronized void stop() {
        http.stop(0);
        try {
            push.close();
            for (Socket s : subscribers) {
                s.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        subscribers.clear();
    }

    /** Puts a top-level folder that the owner shares with the account at that level, allowing re-share or not. */
    public synchronized void shareWithMe(String folder, String owner, long level, boolean allowShare) {
        Node node = byPath("/" + folder);
        if (node == null) {
            node = newNode(root().id, folder, true);
        }
        node.owner = owner;
        node.shares.removeIf(acl -> email.equalsIgnoreCase((String) acl.get("email")));
        Map<String, Object> acl = new LinkedHashMap<String, Object>();
        acl.put("name", email.split("@")[0]);
        acl.put("email", email);
        acl.put("level", level);
        acl.put("require_signin", true);
        acl.put("allow_share", allowShare);
        acl.put("can_change", false);
        node.shares.add(acl);
        touch(node);
        save();
        pushPull();
    }

    public File getData() {
        return data;
    }

    public int getPort() {
        return port;
    }

    public int getPushPort() {
        return push.getLocalPort();
    }

    public String getToken() {
        return "token-" + md5((email + ":" + password).getBytes(StandardCharsets.UTF_8)).substring(0, 16);
    }

    /* ==== state ==== */

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        File index = new File(data, "index");
        if (index.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(index.toPath()))) {
                state = (State) in.readObject();
                return;
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        state = new State();
        Node root = newNode(0, "", true);
        root.parentId = -1;
        touch(root);
        save();
    }

    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(new File(data, "index").toPath()))) {
            out.writeObject(state);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private Node newNode(long parentId, String name, boolean dir) {
        Node node = new Node();
        node.id = state.nextId++;
        node.parentId = parentId;
        node.name = name;
        node.dir = dir;
        node.creationTime = node.lastModified = System.currentTimeMillis() / 1000;
        state.nodes.put(node.id, node);
        return node;
    }

    private void touch(Node node) {
        node.seq = ++state.seq;
    }

    private File blob(Node node) {
        return new File(new File(data, "blobs"), Long.toString(node.id));
    }

    private File partial(String path) {
        return new File(new File(data, "blobs"), "partial-" + md5(path.toLowerCase(Locale.ENGLISH).getBytes(
            StandardCharsets.UTF_8)));
    }

    private Node root() {
        return state.nodes.get(1L);
    }

    private Node child(Node parent, String name) {
        for (Node n : state.nodes.values()) {
            if (!n.deleted && n.parentId == parent.id && n.name.equalsIgnoreCase(name)) {
                return n;
            }
        }
        return null;
    }

    private Node byPath(String path) {
        Node node = root();
        for (String part : path.split("/")) {
            if (part.length() == 0) {
                continue;
            }
            node = child(node, part);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private String pathOf(Node node) {
        if (node.parentId <= 0) {
            return "/";
        }
        String parent = pathOf(state.nodes.get(node.parentId));
        return (parent.endsWith("/") ? parent : parent + "/") + node.name;
    }

    /** The node a call names: its remote_id when the server has it, else its path. */
    private Node target(Map<String, String> p) {
        long remoteId = parseLong(p.get("remote_id"), -1);
        Node node = remoteId > 0 ? state.nodes.get(remoteId) : null;
        if (node != null && !node.deleted) {
            return node;
        }
        return p.get("path") == null ? null : byPath(p.get("path"));
    }

    private static String parentPath(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "/" : path.substring(0, slash);
    }

    private static String baseName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Creates the missing folders above the path; returns them nearest first, as the client's "ancestors". */
    private List<Map<String, Object>> ensureParents(String path, List<Node> created) {
        String parent = parentPath(path);
        Node node = byPath(parent);
        if (node == null) {
            ensureParents(parent, created);
            node = newNode(byPath(parentPath(parent)).id, baseName(parent), true);
            touch(node);
            created.add(0, node);
        }
        List<Map<String, Object>> ancestors = new ArrayList<Map<String, Object>>();
        for (Node n : created) {
            ancestors.add(fa(n));
        }
        return ancestors;
    }

    /**
     * Puts a file or folder at the path: the node with the remote id moves there if it is elsewhere, an existing node
     * at the path is reused, or a new one is made.
     */
    private Node place(Map<String, String> p, boolean dir, Map<String, Object> response) {
        String path = p.get("path");
        List<Node> created = new ArrayList<Node>();
        List<Map<String, Object>> ancestors = ensureParents(path, created);
        int level = (int) parseLong(p.get("level"), 0);
        if (level > 0 || !created.isEmpty()) {
            response.put("ancestors", ancestors);
            response.put("level", (long) ancestors.size());
        }
        Node parent = byPath(parentPath(path));
        Node node = byPath(path);
        long remoteId = parseLong(p.get("remote_id"), -1);
        Node moving = remoteId > 0 ? state.nodes.get(remoteId) : null;
        if (moving != null && !moving.deleted && moving != node) {
            if (node != null) {
                delete(node);
            }
            moving.parentId = parent.id;
            moving.name = baseName(path);
            node = moving;
        } else if (node == null) {
            node = newNode(parent.id, baseName(path), dir);
        }
        if (p.get("creation_time") != null) {
            node.creationTime = parseLong(p.get("creation_time"), node.creationTime);
        }
        if (p.get("last_modified") != null) {
            node.lastModified = parseLong(p.get("last_modified"), node.lastModified);
        }
        if (p.get("ext_attrs") != null) {
            node.extAttrs = p.get("ext_attrs");
        }
        touch(node);
        return node;
    }

    private void delete(Node node) {
        for (Node n : new ArrayList<Node>(state.nodes.values())) {
            if (!n.deleted && n.parentId == node.id) {
                delete(n);
            }
        }
        node.deleted = true;
        blob(node).delete();
        touch(node);
    }

    private long used() {
        long used = 0;
        for (Node n : state.nodes.values()) {
            if (!n.deleted && !n.dir) {
                used += n.size;
            }
        }
        return used;
    }

    /** Stores new content for a file, if its digest matches. */
    private boolean commitContent(Node node, File content, String digest) throws IOException {
        String actual = md5(Files.readAllBytes(content.toPath()));
        if (digest != null && !digest.equalsIgnoreCase(actual)) {
            return false;
        }
        Files.move(content.toPath(), blob(node).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        node.size = blob(node).length();
        node.digest = actual;
        node.contentLastMod = Math.max(++state.contentClock, System.currentTimeMillis() / 1000);
        state.contentClock = node.contentLastMod;
        touch(node);
        return true;
    }

    /** The file-attribute map the client reads. */
    private Map<String, Object> fa(Node n) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", n.id);
        m.put("real_id", n.id);
        m.put("name", n.name);
        if (n.parentId > 0) {
            m.put("parent_id", n.parentId);
        }
        m.put("type", n.dir ? "folder" : "file");
        if (!n.dir) {
            m.put("category", category(n.name));
        }
        m.put("size", n.size);
        m.put("digest", n.digest);
        m.put("content_last_mod", n.contentLastMod);
        m.put("creation_time", n.creationTime);
        m.put("local_modified", n.lastModified);
        Node shared = n;
        while (shared.owner == null && shared.parentId > 0) {
            shared = state.nodes.get(shared.parentId);
        }
        m.put("owner", shared.owner == null ? email : shared.owner);
        m.put("last_contributor", email);
        m.put("is_linked", shared.owner != null);
        // music, photos and videos can be embedded in a web page
        m.put("embeddable", !n.dir && java.util.Arrays.asList(0L, 2L, 4L).contains(category(n.name)));
        if (n.extAttrs != null) {
            m.put("ext_attrs", n.extAttrs);
        }
        m.put("shares", n.shares);
        if (n.deleted) {
            m.put("deleted", true);
        }
        return m;
    }

    /** The kind of a file by its extension: 0 music, 1 other, 2 photo, 3 document, 4 video. */
    static long category(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH);
        String[][] kinds = { { "mp3", "m4a", "aac", "wav", "wma", "ogg", "flac" }, {},
            { "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff" },
            { "doc", "docx", "pdf", "txt", "rtf", "xls", "xlsx", "ppt", "pptx", "odt" },
            { "mp4", "m4v", "avi", "mov", "wmv", "mkv" } };
        for (int kind = 0; kind < kinds.length; kind++) {
            if (java.util.Arrays.asList(kinds[kind]).contains(ext)) {
                return kind;
            }
        }
        return 1;
    }

    private Map<String, Object> quota() {
        Map<String, Object> q = new LinkedHashMap<String, Object>();
        q.put("storage_limit", storageLimit);
        q.put("storage_left", storageLimit - used());
        q.put("max_shared_folders", 0L);
        q.put("shared_folders", 0L);
        q.put("max_file_size", 0L);
        q.put("activity_tracking", 0L);
        q.put("use_ssl", false);
        return q;
    }

    /* ==== HTTP ==== */

    /** A reply: its status, and a JSON map or raw bytes. */
    static class Reply {
        int status = 200;
        Object json = new LinkedHashMap<String, Object>();
        byte[] bytes;
        Map<String, String> headers = new HashMap<String, String>();

        static Reply status(int status) {
            Reply r = new Reply();
            r.status = status;
            return r;
        }

        static Reply json(Object json) {
            Reply r = new Reply();
            r.json = json;
            return r;
        }

        static Reply json(int status, Object json) {
            Reply r = json(json);
            r.status = status;
            return r;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            String method = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> params = new HashMap<String, String>();
            Map<String, List<String>> lists = new HashMap<String, List<String>>();
            parseForm(ex.getRequestURI().getRawQuery(), params, lists);
            Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type, parts);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), params, lists);
            }
            calls.merge(method, 1, Integer::sum);
            if ("true".equals(params.get("compress"))) {
                calls.merge(method + ".compressed", 1, Integer::sum);
            }
            reply = dispatch(method, params, lists, parts, ex.getRequestHeaders().getFirst("Range"));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Map.of("error", String.valueOf(e)));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        byte[] out = reply.bytes;
        if (out == null && reply.status != 304) {
            out = gson.toJson(reply.json).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        if (printCalls) {
            System.out.println(new java.util.Date() + " " + ex.getRequestURI().getPath() + " " + reply.status);
        }
        ex.sendResponseHeaders(reply.status, out == null ? -1 : out.length);
        if (out != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private Reply dispatch(String method, Map<String, String> p, Map<String, List<String>> lists,
            Map<String, byte[]> parts, String range) throws IOException {
        switch (method) {
            case "ping":
                return Reply.json(new LinkedHashMap<String, Object>());
            case "login":
                if (email.equalsIgnoreCase(p.get("email")) && password.equals(p.get("password"))) {
                    return Reply.json(Map.of("token", getToken(), "email", email, "name", email.split("@")[0]));
                }
                return Reply.status(401);
            case "wizard":
                Reply page = new Reply();
                page.bytes = WIZARD_PAGE.getBytes(StandardCharsets.UTF_8);
                page.headers.put("Content-Type", "text/html; charset=utf-8");
                return page;
            case "get_client_update":
                if (updateFile == null) {
                    return Reply.status(404);
                }
                Reply update = new Reply();
                update.bytes = Files.readAllBytes(updateFile.toPath());
                return update;
            default:
                break;
        }
        if (method.startsWith("report_")) {
            // reports are accepted without a token, as report_install comes before the sign-in
            if (printCalls) {
                System.out.println(method + " " + p);
            }
            return Reply.json(new LinkedHashMap<String, Object>());
        }
        if (!getToken().equals(p.get("token"))) {
            return Reply.status(401);
        }
        synchronized (this) {
            Reply reply = call(method, p, lists, parts, range);
            if (reply.status == 200 && CHANGES.contains(method)) {
                save();
                pushPull();
            }
            return reply;
        }
    }

    /**
     * The setup wizard's page: a sign-in form that hands the token to the client through the page title, then the
     * steps the client walks with next(): set up the drive, the client's two media pages, done.
     */
    static final String WIZARD_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>TITLE:Sign in to your drive</title>"
        + "<script>\n"
        + "var steps = ['SETUP:Setting up your drive;Your drive could not be set up', 'CLIENT:premedia', 'CLIENT:media', 'DONE'];\n"
        + "var step = location.hash == '#signed-in' ? -1 : -2;\n"
        + "var params = {};\n"
        + "function focusFirstField() { var e = document.getElementById('email'); if (e) e.focus(); }\n"
        + "function setParam(key, value) { params[key] = value; }\n"
        + "function next() { step++; if (step >= 0 && step < steps.length) document.title = steps[step]; }\n"
        + "function back() { show('The sign-in could not be checked, please try again'); }\n"
        + "function show(message) { document.getElementById('error').textContent = message; }\n"
        + "function signin() {\n"
        + "  var body = 'email=' + encodeURIComponent(document.getElementById('email').value)\n"
        + "    + '&password=' + encodeURIComponent(document.getElementById('password').value);\n"
        + "  fetch('/api/login', {method: 'POST', body: body,\n"
        + "      headers: {'Content-Type': 'application/x-www-form-urlencoded'}})\n"
        + "    .then(function(r) { if (r.status != 200) throw r.status; return r.json(); })\n"
        + "    .then(function(d) { document.title = 'TOKEN:' + d.token; location.hash = 'signed-in'; location.reload(); })\n"
        + "    .catch(function() { show('Wrong e-mail or password'); document.title = 'ERROR:Wrong e-mail or password'; });\n"
        + "  return false;\n"
        + "}\n"
        + "</script></head><body><h3>Sign in to your drive</h3>"
        + "<form onsubmit=\"return signin()\"><p>E-mail <input id=\"email\" type=\"text\"></p>"
        + "<p>Password <input id=\"password\" type=\"password\"></p><p><input type=\"submit\" value=\"Sign in\"></p>"
        + "<p id=\"error\" style=\"color: red\"></p></form></body></html>";

    private static final List<String> CHANGES = List.of("update_file", "update_multi", "update_folder", "delete",
        "create_share", "remove_share", "should_update_file", "upload_playlist_changes");

    private Reply call(String method, Map<String, String> p, Map<String, List<String>> lists,
            Map<String, byte[]> parts, String range) throws IOException {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        switch (method) {
            case "get_settings":
                if (state.machineName != null) {
                    r.put("computer_name", state.machineName);
                }
                r.put("email", email);
                r.put("import_itunes", false);
                r.put("show_dojo", false);
                r.put("quota", quota());
                return Reply.json(r);
            case "get_quota":
                return Reply.json(quota());
            case "get_server_farms":
                return Reply.json(Map.of("farms", List.of("local")));
            case "get_server_info_local":
                r.put("actions", new ArrayList<Object>());
                r.put("host", "127.0.0.1");
                r.put("port", (long) getPushPort());
                r.put("secret_key", "s");
                return Reply.json(r);
            case "get_plans":
                r.put("user_bonus", 0L);
                r.put("trial", 0L);
                r.put("max_trial_size", 0L);
                // plan sizes in MB, as the wizard's media page reads them; the free plan first
                r.put("plans", Map.of("2048", 0.0, "10240", 4.99, "51200", 9.99, "102400", 19.99));
                return Reply.json(r);
            case "get_changed":
                return changed(p);
            case "info": {
                Node node = target(p);
                return node == null ? Reply.status(404) : Reply.json(fa(node));
            }
            case "exists":
                return Reply.json(Map.of("exists", byPath(p.get("path")) != null));
            case "list": {
                Node node = target(p);
                if (node == null) {
                    return Reply.status(404);
                }
                List<Object> files = new ArrayList<Object>();
                for (Node n : state.nodes.values()) {
                    if (!n.deleted && n.parentId == node.id) {
                        files.add(fa(n));
                    }
                }
                r.put("files", files);
                return Reply.json(r);
            }
            case "should_update_file":
                return shouldUpdate(p);
            case "update_file":
                return updateFile(p, parts.get("file"));
            case "update_multi":
                return updateMulti(parts);
            case "update_folder": {
                Node folder = place(p, true, r);
                r.putAll(fa(folder));
                return Reply.json(r);
            }
            case "delete": {
                Node node = byPath(p.get("path"));
                if (node != null && node != root()) {
                    delete(node);
                }
                return Reply.json(r);
            }
            case "download":
                return download(p, parts.get("sig_file"), range);
            case "download_multi":
                return downloadMulti(lists);
            case "create_share":
            case "remove_share":
                return share(method.equals("create_share"), p);
            case "send_notification_and_comment": {
                Map<String, Object> note = new LinkedHashMap<String, Object>();
                note.put("path", p.get("path"));
                note.put("subject", p.get("subject"));
                note.put("message", p.get("message"));
                note.put("emails", p.get("emails"));
                notes.add(note);
                return Reply.json(r);
            }
            case "push_log": {
                Map<String, Object> log = new LinkedHashMap<String, Object>();
                log.put("log_type", p.get("log_type"));
                log.put("content", new String(parts.getOrDefault("file", new byte[0]), StandardCharsets.UTF_8));
                logs.add(log);
                return Reply.json(r);
            }
            case "update_machine":
                state.machineName = p.get("name");
                save();
                return Reply.json(r);
            case "upload_playlist_changes":
                return playlists(p.get("playlist_changes"));
            default:
                // reporting, contacts, claims and the like are accepted and ignored
                return Reply.json(r);
        }
    }

    /** Keeps the iTunes playlists a client uploads, giving each new one a server id. */
    @SuppressWarnings("unchecked")
    private Reply playlists(String changes) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        for (Map<String, Object> change : (List<Map<String, Object>>) gson.fromJson(changes, List.class)) {
            String name = (String) change.get("name");
            Map<String, Object> playlist = playlists.get(name);
            if ("delete".equals(change.get("operation_type"))) {
                if (playlist != null) {
                    playlist.put("deleted", true);
                    playlist.put("seq", ++state.seq);
                }
                continue;
            }
            if (playlist == null || Boolean.TRUE.equals(playlist.get("deleted"))) {
                playlist = new LinkedHashMap<String, Object>();
                playlist.put("server_id", (long) playlists.size() + 1);
                playlists.put(name, playlist);
            }
            List<Long> tracks = new ArrayList<Long>();
            for (Object track : (List<Object>) change.get("tracks")) {
                tracks.add(((Number) track).longValue());
            }
            playlist.put("tracks", tracks);
            playlist.put("deleted", false);
            playlist.put("seq", ++state.seq);
            info.put(name, Map.of("server_id", playlist.get("server_id")));
        }
        return Reply.json(Map.of("playlist_info", info));
    }

    /** Where a song's ID3 tags lie (an ID3v2 header at the start, an ID3v1 tag in the last 128 bytes). */
    private List<Map<String, Object>> tagChunks(Node n) {
        List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
        if (n.dir || n.deleted || category(n.name) != 0 || !blob(n).isFile()) {
            return tags;
        }
        try (RandomAccessFile in = new RandomAccessFile(blob(n), "r")) {
            byte[] head = new byte[10];
            if (in.length() >= 10) {
                in.readFully(head);
            }
            if (head[0] == 'I' && head[1] == 'D' && head[2] == '3') {
                long size = (head[6] & 0x7f) << 21 | (head[7] & 0x7f) << 14 | (head[8] & 0x7f) << 7 | head[9] & 0x7f;
                tags.add(Map.of("start_position", 0L, "end_position", Math.min(10 + size, in.length()),
                    "type", Chunk.META_ID3V2));
            }
            byte[] tail = new byte[3];
            if (in.length() >= 128) {
                in.seek(in.length() - 128);
                in.readFully(tail);
            }
            if (tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G') {
                tags.add(Map.of("start_position", in.length() - 128, "end_position", in.length(), "type", Chunk.META_ID3V1));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return tags;
    }

    private Reply changed(Map<String, String> p) {
        long mtime = parseLong(p.get("mtime"), -1);
        long startId = parseLong(p.get("start_id"), 0);
        int pageSize = (int) parseLong(p.get("page_size"), 300);
        if (startId == 0 && mtime >= state.seq) {
            return Reply.status(304);
        }
        List<Node> changed = new ArrayList<Node>();
        for (Node n : state.nodes.values()) {
            if (n.seq > mtime && n.id > startId) {
                changed.add(n);
            }
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        List<Object> files = new ArrayList<Object>();
        Map<String, Object> chunks = new LinkedHashMap<String, Object>();
        for (Node n : changed.subList(0, Math.min(pageSize, changed.size()))) {
            files.add(fa(n));
            List<Map<String, Object>> tags = tagChunks(n);
            if (!tags.isEmpty()) {
                chunks.put(Long.toString(n.id), tags);
            }
        }
        r.put("files", files);
        if (!chunks.isEmpty()) {
            r.put("chunks", chunks);
        }
        r.put("last_id", changed.size() > pageSize ? changed.get(pageSize - 1).id : 0L);
        if (startId == 0) {
            List<Object> changedPlaylists = new ArrayList<Object>();
            for (Map.Entry<String, Map<String, Object>> playlist : playlists.entrySet()) {
                if ((Long) playlist.getValue().get("seq") > mtime) {
                    Map<String, Object> feed = new LinkedHashMap<String, Object>();
                    feed.put("name", playlist.getKey());
                    feed.put("server_id", playlist.getValue().get("server_id"));
                    feed.put("deleted", playlist.getValue().get("deleted"));
                    feed.put("tracks", playlist.getValue().get("tracks"));
                    feed.put("rawTracks", new ArrayList<Object>());
                    changedPlaylists.add(feed);
                }
            }
            if (!changedPlaylists.isEmpty()) {
                r.put("playlists", changedPlaylists);
            }
            r.put("quota", quota());
            r.put("last_sync", state.seq);
            if (logRequest != null) {
                r.put("send_last_logs", logRequest);
                logRequest = null;
            }
            if (logLevelRequest != null) {
                r.put("change_log_level", logLevelRequest);
                logLevelRequest = null;
            }
            if (updateVersion != null) {
                r.put("update_version", updateVersion);
                r.put("update_from_zip", false);
                r.put("update_with_reboot", false);
                try {
                    r.put("update_digest", md5(Files.readAllBytes(updateFile.toPath())));
                    r.put("update_exe_digest", r.get("update_digest"));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return Reply.json(r);
    }

    private Reply shouldUpdate(Map<String, String> p) throws IOException {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        Node node = target(p);
        if ("true".equals(p.get("metadataOnly"))) {
            node = place(p, false, r);
            if (node.size == 0 && parseLong(p.get("size"), 0) == 0) {
                blob(node).delete();
                node.digest = EMPTY_DIGEST;
            }
            r.put("file_info", fa(node));
            return Reply.json(r);
        }
        long size = parseLong(p.get("size"), 0);
        if (node != null && !node.dir && node.digest.equalsIgnoreCase(p.get("digest")) && node.size == size
                && pathOf(node).equalsIgnoreCase(p.get("path"))) {
            return Reply.status(304);
        }
        long sentLastMod = parseLong(p.get("content_last_mod"), 0);
        if (node != null && sentLastMod != 0 && node.contentLastMod > sentLastMod) {
            return Reply.status(409);
        }
        if (used() - (node == null ? 0 : node.size) + size > storageLimit) {
            return Reply.status(507);
        }
        if (node != null && !node.dir && node.size > 0 && blob(node).exists()) {
            // the server has an earlier version: ask for a delta against it
            File signature = File.createTempFile("signature", null);
            try {
                BDiff.generateSignature(blob(node), signature);
                Reply reply = new Reply();
                reply.bytes = Files.readAllBytes(signature.toPath());
                return reply;
            } finally {
                signature.delete();
            }
        }
        File partial = partial(p.get("path"));
        if (partial.exists()) {
            r.put("offset", partial.length());
        }
        List<Node> created = new ArrayList<Node>();
        if (parseLong(p.get("level"), 0) > 0) {
            r.put("ancestors", ensureParents(p.get("path"), created));
            r.put("level", (long) created.size());
        }
        return Reply.json(FILE_NOT_ON_SERVER, r);
    }

    private Reply updateFile(Map<String, String> p, byte[] chunk) throws IOException {
        if (chunk == null) {
            return Reply.status(400);
        }
        if ("true".equals(p.get("compress"))) {
            chunk = new GZIPInputStream(new ByteArrayInputStream(chunk)).readAllBytes();
        }
        File partial = partial(p.get("path"));
        long offset = parseLong(p.get("offset"), 0);
        try (RandomAccessFile out = new RandomAccessFile(partial, "rw")) {
            out.setLength(offset);
            out.seek(offset);
            out.write(chunk);
        }
        if (!"true".equals(p.get("complete"))) {
            return Reply.json(new LinkedHashMap<String, Object>());
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        Node existing = target(p);
        File content = partial;
        if ("1".equals(p.get("diff"))) {
            if (existing == null) {
                partial.delete();
                return Reply.status(400);
            }
            content = File.createTempFile("patched", null, new File(data, "blobs"));
            BDiff.applyPatch(blob(existing), partial, content);
            partial.delete();
        }
        if (!md5(Files.readAllBytes(content.toPath())).equalsIgnoreCase(p.get("digest"))) {
            content.delete();
            return Reply.status(400);
        }
        Node node = place(p, false, r);
        commitContent(node, content, p.get("digest"));
        r.put("file_info", fa(node));
        return Reply.json(r);
    }

    @SuppressWarnings("unchecked")
    private Reply updateMulti(Map<String, byte[]> parts) throws IOException {
        List<Object> results = new ArrayList<Object>();
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            if (!part.getKey().startsWith("data")) {
                continue;
            }
            String k = part.getKey().substring(4);
            Map<String, Object> d = gson.fromJson(new String(part.getValue(), StandardCharsets.UTF_8), Map.class);
            Map<String, String> p = new HashMap<String, String>();
            for (Map.Entry<String, Object> e : d.entrySet()) {
                Object v = e.getValue();
                p.put(e.getKey(), v instanceof Double && ((Double) v) == Math.rint((Double) v)
                    ? Long.toString(((Double) v).longValue()) : String.valueOf(v));
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("context", parseLong(p.get("context"), 0));
            byte[] content = parts.getOrDefault("file" + k, new byte[0]);
            if ("true".equals(p.get("compress")) && content.length > 0) {
                content = new GZIPInputStream(new ByteArrayInputStream(content)).readAllBytes();
            }
            boolean metadataOnly = "true".equals(p.get("metadata_only"));
            if (!metadataOnly && !md5(content).equalsIgnoreCase(p.get("digest"))) {
                result.put("status", 400L);
            } else if (!metadataOnly && used() + content.length > storageLimit) {
                result.put("status", 507L);
            } else {
                Node node = place(p, false, result);
                if (!metadataOnly) {
                    File tmp = File.createTempFile("upload", null, new File(data, "blobs"));
                    Files.write(tmp.toPath(), content);
                    commitContent(node, tmp, p.get("digest"));
                }
                result.put("status", 200L);
                result.put("file_info", fa(node));
            }
            results.add(result);
        }
        return Reply.json(Map.of("file_data", results));
    }

    private Reply download(Map<String, String> p, byte[] signature, String range) throws IOException {
        Node node = target(p);
        if (node == null || node.dir || !blob(node).exists() && node.size > 0) {
            return Reply.status(FAIL_FILE_NOT_ON_SERVER);
        }
        byte[] content = node.size == 0 ? new byte[0] : Files.readAllBytes(blob(node).toPath());
        Reply reply = new Reply();
        if (signature != null) {
            // the client has an earlier version: send the delta from it
            File sig = File.createTempFile("sig", null);
            File delta = File.createTempFile("delta", null);
            try {
                Files.write(sig.toPath(), signature);
                BDiff.generateDelta(blob(node), sig, delta);
                reply.bytes = Files.readAllBytes(delta.toPath());
            } finally {
                sig.delete();
                delta.delete();
            }
            return reply;
        }
        // HTTP defines "bytes=-N" as the last N bytes, but this stub reads it as bytes 0 to N.
        // HTTP answers a start past the end with 416, but this stub answers 206 with no bytes.
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-");
            int from = (int) Math.min(parseLong(ab[0], 0), content.length);
            int to = (int) Math.min(ab.length > 1 ? parseLong(ab[1], content.length - 1) : content.length - 1,
                content.length - 1);
            reply.bytes = java.util.Arrays.copyOfRange(content, from, Math.max(from, to + 1));
            reply.status = 206;
            reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
        } else {
            reply.bytes = content;
        }
        return reply;
    }

    private Reply downloadMulti(Map<String, List<String>> lists) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> ids = lists.getOrDefault("ids[]", List.of());
        for (int i = 0; i < ids.size(); i++) {
            Node node = state.nodes.get(parseLong(ids.get(i), -1));
            byte[] content = node == null || !blob(node).exists() ? new byte[0]
                : Files.readAllBytes(blob(node).toPath());
            int from = (int) Math.min(parseLong(lists.get("offsets[]").get(i), 0), content.length);
            int to = (int) Math.min(from + parseLong(lists.get("sizes[]").get(i), 0), content.length);
            out.write(content, from, to - from);
        }
        Reply reply = new Reply();
        reply.bytes = out.toByteArray();
        return reply;
    }

    private Reply share(boolean create, Map<String, String> p) {
        Node node = target(p);
        if (node == null) {
            return Reply.status(404);
        }
        boolean isPublic = "public".equals(p.get("type"));
        if (isPublic) {
            node.shares.removeIf(acl -> acl.containsKey("url"));
            if (create) {
                String url = "http://localhost:" + port + "/public/" + node.id;
                Map<String, Object> acl = new LinkedHashMap<String, Object>();
                acl.put("url", url);
                acl.put("embed", "<a href=\"" + url + "\">" + node.name + "</a>");
                acl.put("photo_url", url + "/photo");
                node.shares.add(acl);
            }
        } else {
            for (String address : p.getOrDefault("emails", "").split(",")) {
                String mail = address.trim();
                if (mail.length() == 0) {
                    continue;
                }
                node.shares.removeIf(acl -> mail.equalsIgnoreCase((String) acl.get("email")));
                if (create) {
                    Map<String, Object> acl = new LinkedHashMap<String, Object>();
                    acl.put("name", mail.split("@")[0]);
                    acl.put("email", mail);
                    acl.put("level", parseLong(p.get("level"), 0));
                    acl.put("require_signin", "true".equals(p.get("require_signin")));
                    acl.put("allow_share", "true".equals(p.get("allow_share")));
                    acl.put("can_change", true);
                    node.shares.add(acl);
                }
            }
        }
        touch(node);
        return Reply.json(fa(node));
    }

    /* ==== push ==== */

    private void acceptSubscribers() {
        while (!push.isClosed()) {
            try {
                Socket socket = push.accept();
                Thread reader = new Thread(() -> readSubscriber(socket), "push-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void readSubscriber(Socket socket) {
        try (InputStream in = socket.getInputStream()) {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b != 0) {
                    message.write(b);
                    continue;
                }
                Map<String, Object> m = gson.fromJson(message.toString(StandardCharsets.UTF_8), Map.class);
                message.reset();
                if ("subscribe".equals(m.get("command")) && getToken().equals(m.get("client_id"))) {
                    subscribers.add(socket);
                }
            }
        } catch (Exception e) {
            // the client went away
        }
        subscribers.remove(socket);
    }

    /** Tells every subscriber to fetch the changes. */
    public void pushPull() {
        byte[] message = ("{\"body\":\"{\\\"command\\\":\\\"pull\\\"}\"}\0").getBytes(StandardCharsets.UTF_8);
        for (Socket s : subscribers) {
            try {
                s.getOutputStream().write(message);
                s.getOutputStream().flush();
            } catch (IOException e) {
                subscribers.remove(s);
            }
        }
    }

    public int getSubscriberCount() {
        return subscribers.size();
    }

    /* ==== parsing ==== */

    private static void parseForm(String form, Map<String, String> params, Map<String, List<String>> lists) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.put(key, value);
            lists.computeIfAbsent(key, x -> new ArrayList<String>()).add(value);
        }
    }

    /** Splits a multipart/form-data body into its parts by name. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, byte[]> parts) {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                parts.put(name, java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static long parseLong(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String md5(byte[] data) {
        Digest digest = new Digest();
        digest.update(data);
        return digest.toHexString();
    }
}
