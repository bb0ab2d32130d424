package com.elrador.util;

import com.elrador.remote.StandInServer;

import example.drive.ApiServer;

import java.util.logging.Level;

import org.junit.Test;

/** The started program does what the server asks in its change feed: send its logs, change its log level. */
public class ServerLogRequestTest {
    @Test
    public void serverAsksForLogsAndALogLevel() throws Exception {
        // This program is started for this test alone.
        ApiServer server = StandInServer.startProgram(1000000);
        server.requestLogs(3600);
        // A log of type server_pull is the answer to the request.
        StandInServer.await("no log came",
            () -> server.logs.stream().anyMatch(log -> "server_pull".equals(log.get("log_type"))), 30000);

        server.requestLogLevel("FINE");
        // The requested level must reach the file log level.
        StandInServer.await("the level did not change",
            () -> LogUtil.getInstance().getFSLogLevel() == Level.FINE, 30000);
    }
}
