/*
 * Serves one socket connection per instance, pushing JSON cache updates to the peer as
 * CRLF-terminated lines. run registers the handler in a shared static set and sends the paths from
 * WatchedFolderInfo.getCachePaths as a reset. It then reads lines until the peer sends close or
 * disconnects, and finally closes the connection and deregisters. The static update methods build
 * one JSON message and write it to every registered handler. Writes are serialized on each
 * handler's writer, so broadcasts from other threads cannot interleave with a handler's own
 * output.
 */
package com.elrador.server;

import com.elrador.file.RemoteFile;
import com.elrador.folderwatcher.WatchedFolderInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.elrador.util.JSONWriter;

public class ShellExtCacheHandler implements Runnable
{
    private Socket socket;
    /**
     * Registry of live connections. Iterating a synchronizedSet requires holding the set's lock,
     * which is why the broadcasts synchronize on it.
     */
    private static Set<ShellExtCacheHandler> handlers =
        Collections.synchronizedSet(new HashSet<ShellExtCacheHandler>());

    private final PrintWriter out;
    private BufferedReader in;

    private static Log log = LogFactory.getLog(ShellExtCacheHandler.class);

    ShellExtCacheHandler(Socket socket) throws IOException
    {
        this.socket = socket;
        out = new PrintWriter(socket.getOutputStream());
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    public void run()
    {
        handlers.add(this);

        sendFWList();

        try
        {
            String str;

            // Incoming lines are otherwise ignored. Any line containing the text "close" ends the
            // loop, as does end of stream.
            while ((str = in.readLine()) != null)
            {
                String request = new String(str.getBytes(), "UTF8");

                if (request.contains(COMMAND.CLOSE.jsonName()))
                    break;
            }
        }
        catch (IOException e)
        {
            log.error("socket shutdown improperly", e);
        }
        finally
        {
            // This is reached after close, after end of stream and after a read error alike. No
            // close message is sent, because the peer ended the session.
            closeConnection(false);
            handlers.remove(this);
        }
    }

    // send initial fw list
    private void sendFWList()
    {
        // Holds the lock on out for the whole build-and-send, so no broadcast can reach this
        // client before its initial reset list. sendClientOutput re-enters the same lock, which
        // Java monitors allow. Nothing is sent when there are no paths.
        synchronized (out)
        {
            List paths = WatchedFolderInfo.getCachePaths();

            if (paths != null && paths.size() > 0)
            {
                String json = getCacheJSON(paths, true, true);

                sendClientOutput(json);
            }
        }
    }

    public void sendClientOutput(String response)
    {
        response = response + "\r\n";

        synchronized(out)
        {
            out.write(response);
            out.flush();
        }
    }

    /*
     * public method to broadcast to all currently attached shell extensions 
     */
    public static void updateFWCaches(String fwPath, boolean isAdd)
    {
        List fwPaths = new ArrayList();
        fwPaths.add(fwPath);

        // Builds a single-path message with reset false, listing the path under "add", or under
        // "remove" when isAdd is false.
        String jsonData = getCacheJSON(fwPaths, false, isAdd);

        synchronized(handlers)
        {
            for (ShellExtCacheHandler out : handlers)
                out.sendClientOutput(jsonData);
        }
    }

    public static void updateIconOverlayCaches(String path)
    {    
        RemoteFile file = null;
        Map iconInfo = new HashMap();

        file = RemoteFile.getByPhysicalPath(path);

        // A path with no RemoteFile is reported with index -1.
        int index = -1;
        if (file != null) 
            index = file.getIconIndex();

        iconInfo.put(path, Integer.toString(index));

        String jsonData = getIconOverlayJSON(iconInfo, false);

        synchronized(handlers)
        {
            for (ShellExtCacheHandler out : handlers)
                out.sendClientOutput(jsonData);
        }
    }

    /**
     * Tells each client to close, closes its streams, then empties the registry.
     */
    public static void closeConnections()
    {
        synchronized(handlers)
        {
            for (ShellExtCacheHandler handler : handlers)
                handler.closeConnection(true);
        }
        handlers.clear();
    }

    // ----------------------------------------------------------------------
    // JSON handling
    private enum COMMAND
    {
        UPDATE_ICON,
        UPDATE_FW,
        CLOSE;

        public String jsonName()
        {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    private enum CACHE_KEY
    {
        UPDATE,
        ADD,
        REMOVE,
        RESET;

        public String jsonName()
        {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    private enum KEY
    {
        COMMAND,
        CACHE_INFO;

        public String jsonName()
        {
            return name().toLowerCase(Locale.ENGLISH);
        }
    }

    private static String getIconOverlayJSON(Map cacheInfo, boolean isReset)
    {
        Map keyMap = new HashMap();
        keyMap.put(KEY.COMMAND.jsonName(), COMMAND.UPDATE_ICON.jsonName());

        Map dataMap = new HashMap();
        dataMap.put(CACHE_KEY.RESET.jsonName(), isReset);
        dataMap.put(CACHE_KEY.UPDATE.jsonName(), cacheInfo);

        keyMap.put(KEY.CACHE_INFO.jsonName(), dataMap);

        return new JSONWriter().write(keyMap);
    }

    private static String getCacheJSON(List cacheInfo, boolean isReset, boolean isAdd)
    {
        Map keyMap = new HashMap();
        keyMap.put(KEY.COMMAND.jsonName(), COMMAND.UPDATE_FW.jsonName());

        Map dataMap = new HashMap();
        dataMap.put(CACHE_KEY.RESET.jsonName(), isReset);
        CACHE_KEY key = isAdd ? CACHE_KEY.ADD : CACHE_KEY.REMOVE;
        dataMap.put(key.jsonName(), cacheInfo);

        keyMap.put(KEY.CACHE_INFO.jsonName(), dataMap);

        return new JSONWriter().write(keyMap);
    }

    /**
     * sendClose is true only for server-initiated shutdown through closeConnections. An
     * IOException while closing is logged, not thrown.
     */
    private void closeConnection(boolean sendClose) 
    {
        try
        {
            if (sendClose)
            {
                Map closeMap = new HashMap();
                closeMap.put(KEY.COMMAND.jsonName(), COMMAND.CLOSE.jsonName());
                sendClientOutput(new JSONWriter().write(closeMap));
            }
            in.close();
            out.close();
            socket.close();

        }
        catch (IOException e) 
        {
            log.error("error closing socket ", e);
        }
    }
}
