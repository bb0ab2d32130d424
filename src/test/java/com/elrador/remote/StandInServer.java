package com.elrador.remote;

import com.elrador.app.TestApplication;
import com.elrador.db.DBServer;
import com.elrador.file.RemoteFile;
import com.elrador.ui.ZumoUI;
import com.elrador.util.AppUtil;

import example.drive.ApiServer;

import java.io.File;
import java.nio.file.Files;

/** Starts the server stand-in, and the client's parts as the program joins them, pointed at it with /debug. */
public class StandInServer {
    public static final String EMAIL = "me@example.com";
    public static final String PASSWORD = "secret";

    public static ApiServer start(long limit) throws Exception {
        File data = Files.createTempDirectory("drive").toFile();
        ApiServer server = new ApiServer(0, data, EMAIL, PASSWORD, limit, 0, null, null);
        server.start();
        TestApplication.create("/debug", "localhost:" + server.getPort());
        AppUtil.resetState();
        ZumoUI.getInstance().startup();
        DBServer.getInstance().startup();
        return server;
    }

    /** A file written into the client's cache, as the drive leaves it. */
    public static RemoteFile localFile(String path, byte[] bytes) throws Exception {
        RemoteFile file = RemoteFile.getByPath(path, true);
        file.getLocalFile().getParentFile().mkdirs();
        Files.write(file.getLocalFile().toPath(), bytes);
        file.setLocalSize(bytes.length);
        file.setLocalDigest(null);
        file.setIsLocalChanged(true);
        file.setIsLocalContentChanged(true);
        file.save();
        return file;
    }
}
