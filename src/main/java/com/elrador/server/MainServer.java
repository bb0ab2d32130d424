package com.elrador.server;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.util.HelperFileWriter;

import java.net.BindException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.BoundedThreadPool;

public class MainServer implements StartupComponent, ShutdownComponent {
  private static final String PORT_FILE_NAME = "port";

  protected Server server;
  protected Log log = LogFactory.getLog("com.elrador.server.MainServer");
  protected InfoServlet infoServlet;
  
  protected static MainServer instance = null;

  /**
   * The instance is created lazily on the first call.
   */
  public static MainServer getInstance() {
    if (instance == null) {
      instance = new MainServer();
    }
    
    return instance;
  }

  public void startup() throws ComponentException {
    // First check if instance is already running
    if (server != null && server.isRunning()) {
      return;
    }

    int port = 7660;

    while (port < 7680) {
      try {
        // Each attempt builds a fresh server, pool, connector, context and servlet rather than
        // reusing a failed one.
        server = new Server();
        BoundedThreadPool btp = new BoundedThreadPool();
        btp.setMaxThreads(20);
        server.setThreadPool(btp);
        Connector connector = new SocketConnector();
        connector.setPort(port);
        connector.setMaxIdleTime(30 * 1000);
        connector.setHost("127.0.0.1");
        server.setConnectors(new Connector[]{connector});

        Context context = new Context(server, "/", Context.NO_SESSIONS);
        infoServlet = new InfoServlet();
        ServletHolder holder = new ServletHolder(infoServlet);
        // A positive init order makes the container initialize the servlet when the context
        // starts, not on the first request.
        holder.setInitOrder(5);
        context.addServlet(holder, "/actions/*");
        context.start();
        server.start();
      }
      catch (BindException be) {
        log.info("Port " + port + " is taken, trying: " + (port + 1));
        port++;

        continue;
      }
      catch (Exception e) {
        throw new ComponentException(e);
      }

      // We are up and running
      break;
    }

    // port holds the bound port, or 7680 when every port from 7660 to 7679 raised BindException.
    AppSettings.setServerPort("http", port);
    HelperFileWriter.register(PORT_FILE_NAME, Integer.toString(port));
    AppSettings.setInitialized();
    AppSettings.save();
  }

  public void shutdown() throws ComponentException {
    // The published port is withdrawn before the servlet and server are stopped.
    HelperFileWriter.unregister(PORT_FILE_NAME);
    if (infoServlet != null) {
      infoServlet.shutdown();
    }
    infoServlet = null;

    if (server != null) {
      try {
        server.stop();
      }
      catch (Exception e) {
        throw new ComponentException(e);
      }
    }
    // Clearing the reference makes the next startup build a new server instead of returning early.
    server = null;
  }
  
  public static synchronized void startServer() throws Exception {
  }

  public static void shutdownServer() throws Exception {
  }
}
