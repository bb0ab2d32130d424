package com.elrador.util;

import static org.junit.Assert.assertTrue;

import com.elrador.remote.StandInServer;

import example.drive.ApiServer;

import java.util.logging.Level;

import org.junit.Test;

/** The started program does what the server asks in its change feed: send its logs, change its log level. */
public class ServerLogRequestTest {
    @Test
    public void serverAsksForLogsAndALogLevel() throws Exception {
        ApiServer server = StandInServer.startProgram(1000000);
        server.requestLogs(3600);
        long deadline = System.currentTimeMillis() + 30000;
        while (server.logs.stream().noneMatch(log -> "server_pull".equals(log.get("log_type")))) {
            assertTrue("no log came", System.currentTimeMillis() < deadline);
            Thread.sleep(250);
        }

        server.requestLogLevel("FINE");
        while (LogUtil.getInstance().getFSLogLevel() != Level.FINE) {
            assertTrue("the level did not change", System.currentTimeMillis() < deadline + 30000);
            Thread.sleep(250);
        }
    }
}
