/*
 * Answers local HTTP requests by dispatching on the "action" parameter, using the "path" values
 * and an optional "data" parameter, and writing plain text or JSON back. Context-menu requests
 * resolve every path either to a RemoteFile (by physical path, or inside a watched folder) or to a
 * readable local File. They then return menu items as JSON or queue the chosen action on one
 * background thread. Other actions report icon overlays, run remote actions, hand notification
 * callbacks to ZumoUI.asyncExec and force a sync. A further group runs only in debug mode.
 */
package com.elrador.server;

import com.elrador.app.Application;
import com.elrador.callbacks.NotificationCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.os.NativeHelper;
import com.elrador.sync.SyncInfo;
import com.elrador.sync.SyncManager;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.JSONWriter;
import com.elrador.util.RemoteTreeWalker;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfoServlet extends HttpServlet {

  private static final long serialVersionUID = 4357819163472773636L;

  private static Log log = LogFactory.getLog(InfoServlet.class);

  /**
   * A single worker runs submitted executeAction tasks one at a time, in submission order, off the
   * request thread. It lives until shutdown stops it.
   */
  private ExecutorService _actionThreadExecutor =
    Executors.newSingleThreadExecutor();

  /**
   * POST is handled exactly like GET, so parameters may arrive in the query string or in a form
   * body.
   */
  @Override
  public void doPost(final HttpServletRequest req, final HttpServletResponse resp)
  throws ServletException, IOException {
    doGet(req, resp);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void doGet(final HttpServletRequest req, final HttpServletResponse resp)
  throws ServletException, IOException {
    String action = req.getParameter("action");
    String[] paths = req.getParameterValues("path");
    // Only the first path decides how the whole list is resolved; the other values are read in the
    // loop below.
    String path = paths != null && paths.length > 0 ? paths[0] : null;
    String data = req.getParameter("data");

    // The writer is taken before the action check, so a request with no action gets an empty body.
    Writer writer = resp.getWriter();

    JSONWriter jsonWriter = new JSONWriter();

    if (action == null) {
      return;
    }

    if (action.equals("desktop")) {
      Application.getInstance().open();
    }
    else if (action.equals("menuItems") ||
        action.equals("executeAction")) {

      // Without any path parameter the menu actions write nothing.
      if (paths == null) {
        return;
      }

      final ArrayList<RemoteFile> rFiles = new ArrayList<RemoteFile>();
      final ArrayList<File> files = new ArrayList<File>();

      RemoteFile root = null;
      boolean underWatch = false;
      // The physical-path lookup is tried before the watched-folder lookup. underWatch records
      // which one matched the first path, so every later path is resolved the same way.
      if (path != null) {
        root = RemoteFile.getByPhysicalPath(path);
        if (root == null) {
          root = RemoteFile.getFileUnderWatch(new File(path), false);
          underWatch = root != null;
        }
      }

      final boolean allRemoteFiles;

      // The first path picks the mode: remote files when it resolved, plain local files when it is
      // readable outside the remote tree, otherwise an error reply.
      if (root != null) {
        allRemoteFiles = true;
      }
      else if (new File(path).canRead()) {
        // Readable file outside the remote tree
        allRemoteFiles = false;
      }
      else {
        writer.write("Unexpected action");
        return;
      }

      // Modes cannot be mixed. In remote mode any path that fails to resolve ends the request with
      // an empty body. In local mode any path that is a RemoteFile, or cannot be read, does the
      // same. Example: paths [remote a, local b] give remote mode, b does not resolve, and nothing
      // is written.
      for (String filePath : paths) {
        if (allRemoteFiles) {
          RemoteFile rFile = underWatch ?
            RemoteFile.getFileUnderWatch(new File(filePath), false) :
            RemoteFile.getByPhysicalPath(filePath);

          if (rFile == null) {
            return;
          }

          rFiles.add(rFile);
        }
        else {
          RemoteFile rFile = RemoteFile.getByPhysicalPath(filePath);
          if (rFile != null) {
            return;
          }

          File file = new File(filePath);
          if (!file.canRead()) {
            return;
          }

          files.add(file);
        }
      }

      if (action.equals("menuItems")) {
        // The reply is a JSON object whose single key "menuItems" holds the list built by
        // ServletHelper.
        final Map jsonData =
          allRemoteFiles ?
            generateMenuItems(rFiles, underWatch) :
            generateMenuItemsForFiles(files);
        final String jsonString = jsonWriter.write(jsonData);
        writer.write(jsonString);
      }
      else if (action.equals("executeAction")) {
        // Run the action off the request thread
        _actionThreadExecutor.submit(
          new SafeRunnable() {
            @Override
            public void safeRun() {
              try {
                if (allRemoteFiles) {
                  // data is parsed inside the task, so a missing or non-numeric value
                  // (Integer.parseInt throws NumberFormatException for both) is only logged.
                  ServletHelper.executeAction(rFiles, Integer.parseInt(data));
                }
                else {
                  ServletHelper.executeActionForFiles(
                    files, Integer.parseInt(data));
                }
              }
              catch (NumberFormatException e) {
                log.error("Cannot parse integer data.", e);
              }
            }
          });
      }
    }
    else if (action.equals("getIconOverlayIndex")) {
      // This uses the same two-step lookup as the menu actions, but for one path only.
      RemoteFile file = null;
      if (path != null) {
        file = RemoteFile.getByPhysicalPath(path);

        if (file == null) {
          file = RemoteFile.getFileUnderWatch(new File(path), false);
        }
      }

      if (file == null) {
        writer.write("Unexpected action");
      } else {
        writer.write(ServletHelper.getIconOverlayIndex(file));
      }
    }
    else if (action.equals("executeRemoteAction")) {
      RemoteFile root = null;
      if (path != null) {
        // Unlike the menu actions, this looks up the remote path, not a physical path, and runs
        // the action on the request thread.
        root = RemoteFile.getByPath(path);
      }

      if (root == null) {
        writer.write("Unexpected Action");
      } else {
        try {
          ServletHelper.executeRemoteAction(root, Integer.parseInt(data));
        } catch (NumberFormatException e) {
          log.error("Cannot parse integer data.", e);
        }
      }
    }
    else if (action.equals("notificationCallback")) {
      // Notification callback
      final String callbackTypeId =
        req.getParameter("callbackType");
      if (callbackTypeId == null) {
        log.error("No callback type specified.");
        return;
      }

      // Build callback data map
      final Map<String, String> callbackData = new HashMap<String, String>();
      // Every request parameter, including action and callbackType, is copied into the map given
      // to the callback.
      for (final Enumeration<String> paramNames = req.getParameterNames();
          paramNames.hasMoreElements(); ) {
        final String name = paramNames.nextElement();
        final String value = req.getParameter(name);
        callbackData.put(name, value);
      }

      final NotificationCallback callback = NotificationCallback.getCallback(
        NotificationCallback.CallbackType.getCallback(Integer.parseInt(callbackTypeId)), callbackData);
      // A null callback means the numeric type has no handler, so nothing is queued.
      if (callback == null) {
        log.error("Callback type does not exist.");
        return;
      }

      ZumoUI.asyncExec(callback);
    }
    else if (action.equals("startSync")) {
      // A download sync is forced first, then an upload.
      SyncManager.getInstance().forceSync();
      SyncManager.getInstance().forceUpload();
    }
    else if (AppSettings.isDebugMode()) {
      if (action.equals("destroyAndReset")) {
        log.info("Deleting local and db");
        RemoteFile.getRemoteRoot().deleteLocalAndDb();

        // Reset sync
        RemoteFile.getRemoteRoot();
        SyncInfo syncInfo = SyncInfo.getInstance();
        // Zeroing and saving the last-synced time means the sync forced next sees no earlier sync.
        syncInfo.setLastSynced(0);
        syncInfo.save();

        SyncManager.getInstance().forceSync();
      }
      else if (action.equals("getStorageLimit")) {
        Quota quota = Quota.getQuota();
        writer.write(String.valueOf(quota.getStorageLimit()));
      }
      else if (action.equals("hasFilesToUpload")) {
        // The end time passed to both queries is five minutes (300000 ms) after now.
        long end = System.currentTimeMillis() + 300000L;
        boolean hasFiles = RemoteFile.getLocalChangeCount(end) > 0;
        if (hasFiles) {
          // The two lists, fetched with true and with false and the same other arguments, are
          // merged into one before filtering.
          List<RemoteFile> changed =
            RemoteFile.getLocalChanged(true, end, 0, 100);
          changed.addAll(RemoteFile.getLocalChanged(false, end, 0, 100));

          // The count alone does not decide the reply; at least one fetched entry must not be
          // ignored. Example: count 3 with all three ignored replies false.
          hasFiles = false;
          for (Iterator<RemoteFile> iter = changed.iterator(); iter.hasNext(); ) {
            RemoteFile remoteFile = iter.next();
            if (!remoteFile.shouldIgnoreRecursive()) {
              hasFiles = true;
              break;
            }
          }
        }
        writer.write(String.valueOf(hasFiles));
      }
      else if (action.equals("hasFilesToDownload")) {
        writer.write(Boolean.toString(RemoteFile.getNumFilesToSync() > 0));
      }
      else if (action.equals("isDeflated")) {
        final RemoteFile f = RemoteFile.getByPath(path);
        if (f == null) {
          // file not found
          return;
        }
        writer.write(Boolean.toString(!f.isCached()));
      }
      else if (action.equals("chunk")) {
        // Boolean.parseBoolean yields false for anything but "true" in any case, including a
        // missing parameter.
        MiscSettings.setAlwaysChunk(Boolean.parseBoolean(data));
      }
      else if (action.equals("testFwPath")) {
        final File configDir = AppSettings.getConfigDirectory();
        final File watchFolder =
          new File(configDir.getParentFile(), "__Zumo__Fw__Test__");
        // The result of mkdir is not checked, so the path is written whether the folder was
        // created or already existed.
        watchFolder.mkdir();
        writer.write(watchFolder.getAbsolutePath());
      }
      else if (action.equals("forceUpload")) {
        SyncManager.getInstance().forceUpload();
      }
      else if (action.equals("forceDeflate")) {
        final RemoteFile f = RemoteFile.getByPath(path);
        if (f == null) {
          // file not found
          return;
        }

        // The one-element array lets the anonymous walker change the flag. OR-ing makes the reply
        // true if any single file deflated.
        final boolean[] success = {false};
        new RemoteTreeWalker() {
          @Override
          public void processFile(RemoteFile remoteFile) {
            try {
              // Skip directories
              if (!remoteFile.getIsDir()) {
                log.info("Deflating file: " + remoteFile.getName());
                success[0] |= remoteFile.deflate(true);
              }
            }
            catch (IOException ioe) {
              // Nothing to do
            }
          }
        }.walk(f, true, false);
        writer.write(Boolean.toString(success[0]));
      }
      else if (action.equals("getZumoPath")) {
        if (path != null) {
          final RemoteFile linkedFile =
            RemoteFile.getFileUnderWatch(new File(path), false);
          // The literal text "null" is written when the path is not inside a watched folder.
          final String linkPath = linkedFile == null ? "null" :
            linkedFile.getRemotePath();
          log.info("linked folder path for: " + path + " is " + linkPath);
          writer.write(linkPath);
        }
      }
      else if (action.equals("isScanning")) {
        writer.write(
          String.valueOf(FolderWatcher.getWatcher().hasFilesToScan()));
      }
      else if (action.equals("refreshPath")) {
        log.debug("************Path is " + path);
        // The path is cleaned before lookup, and an unknown path is ignored with no reply.
        final RemoteFile f = RemoteFile.getByPath(FileUtility.getCleanPath(path));
        if (f != null) {
          log.debug("Refreshing file " + f);
          NativeHelper.reportExternalChanges(f, Constants.ExternalFsAction.MODIFIED);
        }
      }
      else if (action.equals("getUserEmail")) {
        writer.write(UserSettings.getEmail());
      }
    }
  }

  protected Map generateMenuItemsForFiles(ArrayList<File> files) {
    // A Hashtable rejects null values, so a null list from ServletHelper would throw
    // NullPointerException here.
    final Map data = new Hashtable();
    data.put("menuItems",
      ServletHelper.generateMenuItemsForFiles(files));
    return data;
  }

  protected Map generateMenuItems(ArrayList<RemoteFile> rFiles,
                                  boolean underWatch) {
    final Map data = new Hashtable();
    data.put("menuItems",
      ServletHelper.generateMenuItems(rFiles, underWatch));
    return data;
  }

  /**
   * shutdownNow interrupts a running action and drops queued ones. Later executeAction submissions
   * are rejected by the stopped executor.
   */
  public boolean shutdown() {
    _actionThreadExecutor.shutdownNow();
    return true;
  }

  public void onStartup() {
  }

  public void reset() {
  }
}
