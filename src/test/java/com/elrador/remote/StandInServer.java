package com.elrador.remote;

import static org.junit.Assert.assertTrue;

import com.elrador.app.Application;
import com.elrador.app.TestApplication;
import com.elrador.db.DBServer;
import com.elrador.file.RemoteFile;
import com.elrador.ui.ZumoUI;
import com.elrador.util.APIHelper;
import com.elrador.util.AppUtil;
import com.elrador.util.Digest;
import com.elrador.util.JSONReader;

import example.drive.ApiServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/** Starts the server stand-in, and the client's parts as the program joins them, pointed at it with /debug. */
public class StandInServer {
    public static final String EMAIL = "me@example.com";
    public static final String PASSWORD = "secret";

    public static ApiServer start(long limit) throws Exception {
        return start(limit, null, null);
    }

    /** The same, with the server offering a client update; signed in. */
    public static ApiServer start(long limit, String updateVersion, File updateFile) throws Exception {
        // A fresh data folder for each server, so no files carry over between classes.
        File data = Files.createTempDirectory("drive").toFile();
        // Port 0 lets the server pick a free port; getPort gives it once the server has started.
        ApiServer server = new ApiServer(0, data, EMAIL, PASSWORD, limit, 0, updateVersion, updateFile);
        server.start();
        // The client is made only after the server runs, since its address needs the port.
        TestApplication.create("/debug", "localhost:" + server.getPort());
        AppUtil.resetState();
        ZumoUI.getInstance().startup();
        DBServer.getInstance().startup();
        // Every test started here begins signed in.
        assertTrue(Authentication.getInstance().signin(EMAIL, PASSWORD));
        return server;
    }

    /** Starts the program from Application.main, signed in with /u /p against the server; waits for its push link. */
    public static ApiServer startProgram(long limit) throws Exception {
        File data = Files.createTempDirectory("drive").toFile();
        ApiServer server = new ApiServer(0, data, EMAIL, PASSWORD, limit, 0, null, null);
        server.start();
        // Application.main runs on its own thread and may never return; it is a daemon so it does
        // not keep the JVM alive.
        Thread main = new Thread(() -> Application.main(new String[] { "/debug", "localhost:" + server.getPort(),
            "/u", EMAIL, "/p", PASSWORD }), "main");
        main.setDaemon(true);
        main.start();
        // The push link shows the program is up; this waits up to 60 seconds for it.
        await("the program's link to the push server", () -> server.getSubscriberCount() > 0, 60000);
        return server;
    }

    /** A call to the server as another client of the same account makes it. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> serverCall(ApiServer server, String method, Map<String, String> params,
            File upload) throws Exception {
        // Authenticated by the server's token in the query, not by the client's sign-in.
        HttpPost post = new HttpPost("http://localhost:" + server.getPort() + "/api/" + method + "?token="
            + server.getToken());
        // With a file, the request is multipart with the parameters as text parts; without one,
        // the parameters are form-encoded.
        if (upload != null) {
            MultipartEntity entity = new MultipartEntity();
            for (Map.Entry<String, String> p : params.entrySet()) {
                entity.addPart(p.getKey(), new StringBody(p.getValue()));
            }
            entity.addPart("file1", new FileBody(upload));
            post.setEntity(entity);
        } else {
            post.setEntity(APIHelper.convertParamsToEntity(new HashMap<String, Object>(params)));
        }
        HttpResponse response = new DefaultHttpClient().execute(post);
        String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
        return (Map<String, Object>) new JSONReader().read(body);
    }

    /** Puts a file on the server as another client does, with update_multi. */
    public static void serverPut(ApiServer server, String path, byte[] content) throws Exception {
        File upload = File.createTempFile("upload", null);
        Files.write(upload.toPath(), content);
        Map<String, String> params = new HashMap<String, String>();
        // A remote_id of -1 asks for a new file; size and digest must describe the bytes written
        // above.
        params.put("data1", "{\"path\":\"" + path + "\",\"remote_id\":\"-1\",\"size\":" + content.length
            + ",\"digest\":\"" + md5(content) + "\",\"metadata_only\":\"false\",\"context\":1}");
        serverCall(server, "update_multi", params, upload);
    }

    /** The server's record of a path, as the change feed gives it, or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> serverFile(ApiServer server, String path) throws Exception {
        // The whole feed from mtime -1, read again on every call.
        Map<String, Object> changes = serverCall(server, "get_changed", Map.of("mtime", "-1"), null);
        Map<Long, Map<String, Object>> byId = new HashMap<Long, Map<String, Object>>();
        for (Map<String, Object> fa : (List<Map<String, Object>>) changes.get("files")) {
            // An id listed twice keeps its last entry.
            byId.put((Long) fa.get("id"), fa);
        }
        for (Map<String, Object> fa : byId.values()) {
            String p = "";
            // Walks up by parent_id. The entry without a parent adds no name, so a file under docs
            // reads "/docs/a.txt". A missing parent ends the walk with a partial path.
            for (Map<String, Object> n = fa; n != null && n.get("parent_id") != null; n = byId.get(n.get("parent_id"))) {
                p = "/" + n.get("name") + p;
            }
            // Deleted entries are skipped, so a path deleted on the server gives null.
            if (p.equals(path) && !Boolean.TRUE.equals(fa.get("deleted"))) {
                return fa;
            }
        }
        return null;
    }

    /** Waits up to 30 seconds for the server to hold the path with that digest (null: not to hold it). */
    public static Map<String, Object> awaitServerFile(ApiServer server, String path, String digest) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        Map<String, Object> fa = serverFile(server, path);
        while (System.currentTimeMillis() < deadline
                && (digest == null ? fa != null : fa == null || !digest.equals(fa.get("digest")))) {
            Thread.sleep(250);
            fa = serverFile(server, path);
        }
        // Returns the last record seen even when time runs out; the caller's assertion decides.
        return fa;
    }

    /** Waits until the condition holds, failing with what was awaited once the time is up. */
    public static void await(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        // Checked before the first sleep, so a condition already true returns at once; after that
        // it polls every 250 ms.
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < deadline);
            Thread.sleep(250);
        }
    }

    /** The program's record of a path, read again from its database; null when there is none or it is deleted. */
    public static RemoteFile local(String path) {
        // Cached records are dropped so the read reflects what the running program has saved
        // since.
        RemoteFile.resetCache();
        RemoteFile file = RemoteFile.getByPath(path);
        return file == null || file.getIsDeleted() ? null : file;
    }

    /** A file written into the client's cache, as the drive leaves it. */
    public static RemoteFile localFile(String path, byte[] bytes) throws Exception {
        RemoteFile file = RemoteFile.getByPath(path, true);
        file.getLocalFile().getParentFile().mkdirs();
        Files.write(file.getLocalFile().toPath(), bytes);
        file.setLocalSize(bytes.length);
        // The digest is cleared and the change flags set so that the next upload sends these bytes
        // as new content.
        file.setLocalDigest(null);
        file.setIsLocalChanged(true);
        file.setIsLocalContentChanged(true);
        file.save();
        return file;
    }

    public static String md5(byte[] content) {
        Digest digest = new Digest();
        digest.update(content);
        return digest.toHexString();
    }
}
