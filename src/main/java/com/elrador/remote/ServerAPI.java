package com.elrador.remote;

import com.mellavel.BDiff;
import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.callbacks.OpenWebPageCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.NetworkSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.SpeedSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.FileNotAvailableException;
import com.elrador.exceptions.InvalidTokenException;
import com.elrador.exceptions.OperationCanceledException;
import com.elrador.exceptions.QuotaException;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Chunk;
import com.elrador.filesystem.Constants;
import com.elrador.filesystem.FileLock;
import com.elrador.filesystem.RemoteDataChunk;
import com.elrador.filesystem.StreamerThread;
import com.elrador.filesystem.StreamingRandomAccessFile;
import com.elrador.io.ProgressDispatcher;
import com.elrador.io.RemoteFileBody;
import com.elrador.io.SpeedProgressDispatcher;
import com.elrador.io.ThrottleManager;
import com.elrador.media.itunes.ItunesImportFileOp;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.sync.MetadataRequest;
import com.elrador.sync.SyncManager;
import com.elrador.ui.ConflictResolutionDialog;
import com.elrador.ui.UIHelper;
import com.elrador.ui.ZumoUI;
import com.elrador.util.APIHelper;
import com.elrador.util.FileUtility;
import com.elrador.util.JSONWriter;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Requests to the ZumoDrive API
 * 
 * This class has a simple API to map easily to the API provided by ZumoDrive servers. All methods here aim to cover a
 * whole action for desktop client and define all parameters associated with that request.
 * 
 *@see RemoteFile
 *@see Chunk
 * 
 */
public class ServerAPI {

    protected static I18n i18n = I18nFactory.getI18n(ServerAPI.class, "com.elrador.i18n.Messages");

    protected static ServerAPI instance;
    protected static final String REMOTE_ID = "remote_id";
    protected static final String PATH = "path";
    protected static final String SHARD_KEY = "shard_key";
    /**
     * Returned by should_update_file when the server does not need the file content.
     */
    public static final int NO_UPLOAD_NECESSARY = 304;
    /**
     * Returned by should_update_file when the user may not write into the parent folder.
     */
    public static final int NO_PERMS_OTHER = 403;
    /**
     * Key set in ancestor state maps and in results when an ancestor folder blocks the upload.
     */
    public static String NOT_READY = "not_ready";
    /**
     * Key for how many levels up the farthest missing ancestor is; 1 is the direct parent.
     */
    public static String LEVEL = "level";
    /**
     * 10 * 60 * 1000 = 600,000 ms, ten minutes.
     */
    protected static long PARENT_CREATION_INTERVAL = 10 * 60 * 1000;
    /**
     * Used both as the default socket read timeout and as the wait for a free pooled connection.
     */
    protected static int DEFAULT_HTTP_TIMEOUT = 15000;
    /**
     * Applied to every request as the connect timeout, whatever read timeout the caller picks.
     */
    protected static int DEFAULT_CONNECTION_TIMEOUT = 10000;
    /**
     * Pings use a shorter read timeout so offline detection does not wait the full 15 s.
     */
    protected static int PING_TIMEOUT = 5000;
    protected static long DIFF_LIMIT = 20 * 1024 * 1024;
    /**
     * 64 * 1024 = 65,536 bytes, the block size for every streaming copy in this class.
     */
    public static int BUFFER_SIZE = 64 * 1024;
    /**
     * Static, so it outlives reset() and every upload of every instance reports through it.
     */
    protected static SpeedProgressDispatcher uploadDispatcher = new SpeedProgressDispatcher(false);

    /**
     * Bound to the domain current at construction; a domain change only takes effect after reset()
     * and a new getInstance().
     */
    protected Authentication auth = Authentication.getAuthentication(AppSettings.getCurrentDomain());
    protected boolean offlineMode = false;
    protected ClientConnectionManager connectionManager;
    protected DefaultHttpClient client;
    /**
     * -1 means no cleaner task is registered yet.
     */
    protected long connectionCleanerRunnableId;

    private long lastNetworkNotification;
    private long networkErrorCount;

    /**
     * At most one in-flight request per file; a second put for the same file replaces the first.
     * Replaced by a new empty map whenever the client is rebuilt.
     */
    protected Map<RemoteFile, HttpRequestBase> activeMethods;

    private static Log log = LogFactory.getLog(ServerAPI.class);

    /**
     * For singleton
     * 
     * @return The ServerAPI instance allowing to send requests to the cloud
     */
    public static ServerAPI getInstance() {
        // Lazily built on first use; after reset() the next call creates a new pool and reads the
        // authentication again.
        if (instance == null) {
            instance = new ServerAPI();
        }
        return instance;
    }

    /**
     * Resets the ServerAPI instance
     */
    public static void reset() {
        // The next getInstance() builds a fresh instance; the static upload dispatcher is kept.
        instance = null;
    }

    /**
     * With false for every file, getFile always takes the ranged chunk download path.
     */
    public static boolean canDownloadDiff(RemoteFile file) {
        return false;
    }

    /**
     * Constructor
     */
    private ServerAPI() {
        // Set on each construction because the dispatcher is static and shared across instances.
        uploadDispatcher.setProgressFrequency(500);
        connectionCleanerRunnableId = -1;
        lastNetworkNotification = 0;
        networkErrorCount = 0;
        initializeClient();
    }

    /**
     * Synchronized together with getClient, so no caller can pick up the client while it is being
     * rebuilt. Runs from the constructor and from the cleaner's offline thread.
     */
    private synchronized void initializeClient() {
        BasicHttpParams httpParams = new BasicHttpParams();
        // At most 5 connections per host; a sixth request waits up to DEFAULT_HTTP_TIMEOUT for a
        // free one and then fails with an IOException.
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(5));
        ConnManagerParams.setTimeout(httpParams, DEFAULT_HTTP_TIMEOUT);
        
        // create a registry for the http and https schemes
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        SSLContext sslContext = null;
        try {
            // Null managers and random source make the context use the platform's default key
            // store, trust store and SecureRandom.
            sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, null);
            SSLSocketFactory sf = new SSLSocketFactory(sslContext);
            // The browser-compatible verifier lets a wildcard certificate match subdomains at any
            // depth.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            registry.register(new Scheme("https", sf, 443));
        } catch (NoSuchAlgorithmException e) {
            log.error("Could not handle SSL connection, no SSL algorithm found", e);
            Quota.getQuota().setUseSSL(false);
        } catch (KeyManagementException e) {
            log.error("Could not handle SSL connection, cannot initialize SSLContext", e);
            Quota.getQuota().setUseSSL(false);
        }

        // Shutdown client for resets
        if (connectionManager != null) {
            // Shutting down the old pool closes its connections, so requests still running on it
            // fail with an IOException.
            connectionManager.shutdown();
            log.info("shutting down connectionManager");
        }
        connectionManager = new ThreadSafeClientConnManager(httpParams, registry);
        // These params are replaced below by setParams.
        client = new DefaultHttpClient(connectionManager, new BasicHttpParams());
        HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
            public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                // No request is ever retried by HttpClient; a dropped connection surfaces at once
                // and reaches the offline checks in the callers.
                return false;
            }
        };
        client.setHttpRequestRetryHandler(retryHandler);
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, "ZumoDrive Desktop");
        // Redirects are followed by HttpClient without reaching the callers.
        HttpClientParams.setAuthenticating(params, true);
        HttpClientParams.setRedirecting(params, true);
        client.setParams(params);
        // Must follow setParams, which replaces the whole params object and would drop a proxy set
        // earlier.
        configureProxy();

        // Synchronized because transfer threads and the cleaner task all read and write it.
        activeMethods = Collections.synchronizedMap(new HashMap<RemoteFile, HttpRequestBase>());

        // Register a task that periodically closes idle connections.
        if (connectionCleanerRunnableId != -1) {
            // Only one cleaner task per instance; the old one is removed before a rebuild
            // registers another.
            RunnableManager.getInstance().unregisterRunnable(connectionCleanerRunnableId);
        }
        // Runs every 10 * 1000 on the RunnableManager schedule.
        connectionCleanerRunnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
            @Override
            public void safeRun() {
                connectionManager.closeExpiredConnections();
                // Close connections that have been idle for 30s
                connectionManager.closeIdleConnections(30, TimeUnit.SECONDS);
                // Close active connections if we suddenly find ourselves offline
                if (getActiveMethods().size() > 0 && ConnectionHandler.isOffline()) {
                    log.info("No longer connected to server, terminating all connections");
                    // The rebuild runs on its own thread so the periodic task does not block on
                    // the ServerAPI lock or the pool shutdown. The rebuild clears activeMethods,
                    // so the next tick does not trigger another one unless new requests have
                    // started.
                    new Thread() {
                        @Override
                        public void run() {
                            initializeClient();
                        }
                    }.start();
                }
            }
        }, 10 * 1000, false);

    }

    /**
     * Get the HttpClient used to send requests to the Web
     * 
     * @return the HttpClient
     */
    private synchronized DefaultHttpClient getClient() {
        // Synchronized so a caller waits for an ongoing rebuild instead of getting the old client.
        return client;
    }

    /**
     * Fill POST parameters with client file information (path, remote id and shard key)
     * 
     * @param file
     *            the local representation of the file
     * @param params
     *            the parameters available fo the REST POST API
     */
    private void addCommonParameters(RemoteFile file, Map<String, Object> params) {
        addCommonParameters(file.getRemotePath(true), file.getRemoteId(), file.getShardKey(), params);
    }

    /**
     * Fill POST parameters with client file information (path, remoteId and shard key)
     * 
     * @param pathValue
     *            path of the file
     * @param remoteIdValue
     *            remote_id
     * @param shardKeyValue
     *            shard key
     * @param params
     *            the parameters available fo the REST POST API
     */
    private void addCommonParameters(String pathValue, Long remoteIdValue, String shardKeyValue, Map<String, Object> params) {
        // Null values are left out, so the server only receives identifiers that are known.
        if (pathValue != null) {
            params.put(PATH, pathValue);
        }
        if (remoteIdValue != null) {
            // Remote id is sent as a decimal string.
            params.put(REMOTE_ID, Long.toString(remoteIdValue));
        }
        if (shardKeyValue != null) {
            params.put(SHARD_KEY, shardKeyValue);
        }
    }

    /**
     * Copy the common file parameters (path, remote id and shard key) from one parameter map to another
     * 
     * @param in
     *            the source parameters
     * @param out
     *            the parameters to be sent to the server
     */
    private void addCommonParameters(Map<String, Object> in, Map<String, Object> out) {
        if (in == null) {
            return;
        }
        String pathVal = APIHelper.getValue(in, PATH, null);
        if (pathVal != null) {
            out.put(PATH, pathVal);
        }
        // -1 stands for "absent", so a stored remote id of -1 is never copied.
        long remoteIdVal = APIHelper.getLongValue(in, REMOTE_ID, -1);
        if (remoteIdVal != -1) {
            out.put(REMOTE_ID, Long.toString(remoteIdVal));
        }
        String shardKey = APIHelper.getValue(in, SHARD_KEY, null);
        if (shardKey != null) {
            out.put(SHARD_KEY, shardKey);
        }
    }

    /**
     * Gets the upload progress
     * 
     * @return the upload progress dispatcher
     */
    public SpeedProgressDispatcher getUploadProgress() {
        return uploadDispatcher;
    }

    /**
     * Gets the list of ongoing requests
     * 
     * @return the list of the HTTP requests
     */
    public Map<RemoteFile, HttpRequestBase> getActiveMethods() {
        // Live synchronized map; iterating it needs a lock on the map itself.
        return activeMethods;
    }

    /**
     * @see ServerAPI#ping(String)
     */
    public boolean pingNoThrow() {
        return pingNoThrow(null);
    }

    /**
     * Same as Ping except that no exception is thrown
     * 
     * @see ServerAPI#ping(String)
     */
    public boolean pingNoThrow(String server) {
        // ping turns every failure into ServerOfflineException, so this catch covers all cases.
        boolean result = false;
        try {
            ping(server);
            result = true;
        } catch (ServerOfflineException e) {
            // safe to ignore
        }
        return result;
    }

    /**
     * @return ping response time in milliseconds
     * 
     * @see ServerAPI#ping(String)
     */
    public long ping() throws ServerOfflineException {
        return ping(null);
    }

    /**
     * @param server
     *            either full domain name or an IP address
     * @return ping response time in milliseconds from the given server
     * @throws ServerOfflineException
     */
    public long ping(String server) throws ServerOfflineException {
        // Returns the round trip in ms; a start at 1,000 and a response at 1,120 give 120. Any
        // other outcome throws ServerOfflineException.
        HttpResponse httpResponse = null;
        try {
            long startTime = System.currentTimeMillis();
            // A null server sends the ping to the default API host, with a 5 s read timeout.
            httpResponse = executeRequest(new HttpGet(), server, "ping", null, PING_TIMEOUT);
            long responseTime = System.currentTimeMillis();

            // Only a 200 counts as reachable; executeRequest has already marked the client online
            // for any response.
            if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                return responseTime - startTime;
            }
        } catch (UnknownHostException e) {
            // an unknown host just means the server is unreachable
        } catch (IOException e) {
            log.error("Ping failure ", e);
        } catch (Exception e) {
            log.error("Ping failure", e);
        } finally {
            // Consumes the body even on the successful return, so the pooled connection is
            // released.
            finishResponse(httpResponse);
        }

        // Reached for unknown hosts, I/O errors, other exceptions and non-200 statuses alike.
        throw new ServerOfflineException(i18n.tr("Cannot connect to server."));
    }

    /**
     * Synchronizes all proxy settings between native code and the web client
     */
    public void configureProxy() {
        // Automatic mode lets the native layer resolve the proxy separately for the http and https
        // URL of the current domain.
        if (NetworkSettings.getProxySetting() == NetworkSettings.ProxySetting.Automatic) {
            NativeHelper.setProxy(client, "http://" + AppSettings.getCurrentDomain(), 80);
            NativeHelper.setProxy(client, "https://" + AppSettings.getCurrentDomain(), 443);
        } else if (NetworkSettings.getProxySetting() == NetworkSettings.ProxySetting.Manual) {
            // The manual proxy is always contacted over plain http.
            HttpHost proxy = new HttpHost(NetworkSettings.getProxyHost(), NetworkSettings.getProxyPort(), "http");
            HttpParams params = client.getParams();
            params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            client.setParams(params);
            // Credentials are set only when a proxy username is configured; they apply only to
            // that proxy host and port.
            if (!(NetworkSettings.getUsername().equals(""))) {
                CredentialsProvider credProvider = new BasicCredentialsProvider();
                credProvider.setCredentials(new AuthScope(NetworkSettings.getProxyHost(), NetworkSettings.getProxyPort()),
                        new UsernamePasswordCredentials(NetworkSettings.getUsername(), NetworkSettings.getPassword()));
                client.setCredentialsProvider(credProvider);
            }
        }
    }

    /**
     * Download a file from the server
     * 
     * @param file
     *            remote file to be synchronized on local device
     * @throws IOException
     *             that occurred on disk
     * @throws RemoteServerException
     *             on the server side
     */
    public void getFile(RemoteFile file) throws IOException, RemoteServerException {
        getFile(file, null, null);
    }

    /**
     * @param file
     *            the file to download
     * @param chunkInfo
     *            chunk descriptor to start download
     * @param streamer
     *            the file streamer used to download and write the file
     * @throws IOException
     * @throws RemoteServerException
     */
    public void getFile(RemoteFile file, RemoteDataChunk chunkInfo, StreamerThread streamer) throws IOException,
            RemoteServerException {
        log.info("Trying to fetch " + file);
        // Files above the account's size limit are never fetched; the user is notified with a link
        // to the support page and QuotaException is thrown.
        if (!Quota.allowFileSize(file.getLatestSize())) {
            OpenWebPageCallback cb = new OpenWebPageCallback();
            cb.setLaunchUrl(URLHelper.getPageWithLogin("/support"));

            NotificationManager.notifyUser(i18n.tr("{0} is too large", file.getName()), i18n.tr(
                    "Sorry for the inconvenience. {0} is not accessible on our server since it is larger than {1}. Please contact support@files.example to retrieve your file.", file.getName(),
                    UIHelper.readableBytes(Quota.getQuota().getMaxFileSize())), cb);

            throw new QuotaException(i18n.tr("Large files cannot be read from the server"));
        }

        // Create params
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("content_last_mod", file.getServerLastModified());
        HttpResponse httpResponse = null;

        // True means ranged GETs into the local file; false means a BDiff patch of the current
        // local content.
        boolean chunkedDownload = !ServerAPI.canDownloadDiff(file);

        File localVersion = null;
        File signatureFile = null, outputFile = null;
        File signature = null;

        log.debug("streaming for file " + file + " with streamer " + streamer);

        // A complete local copy means the server content changed; for a diff download it is copied
        // to a temp file as the base for the patch.
        if (file.getIsChunkComplete()) {
            log.warn("All the chunks were completely written. Fetching again because data is changed on the server");
            if (!chunkedDownload) {
                StreamingRandomAccessFile stream = new StreamingRandomAccessFile(file, "r", true);
                localVersion = File.createTempFile("localUpdate", null);
                stream.copy(localVersion);
                stream.close();
            }
        }

        // Lock localFile
        FileLock lock = new FileLock(file);
        try {
            if (chunkedDownload) {
                // Returns here; the finally block below still consumes the response and deletes
                // temp files.
                getChunkedFile(file, chunkInfo, params, streamer);
                return;
            }

            signatureFile = File.createTempFile("updateSigFile", null);

            // Generate signature file
            BDiff.generateSignature(localVersion, signatureFile);

            signature = File.createTempFile("deltaFile", null);
            // Only 300–307 consumes another attempt. If all three attempts redirect, status is
            // still 3xx and the else branch below throws.
            int maxRetries = 3;
            int status = HttpStatus.SC_OK;
            outputFile = signature;
            auth.addSignature(params);

            HttpPost method = new HttpPost();
            while (maxRetries-- > 0) {
                MultipartEntity body = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                body.addPart("sig_file", new FileBody(signatureFile));
                method.setEntity(body);

                httpResponse = executeRequest(method, "download", params);
                status = httpResponse.getStatusLine().getStatusCode();
                if (status >= 300 && status <= 307) {
                    Header locationHeader = httpResponse.getFirstHeader("location");
                    finishResponse(httpResponse);
                    if (locationHeader != null) {
                        method = new HttpPost(locationHeader.getValue());
                    }
                    continue;
                }

                // Status 604: the server has no versions, so the local copy and database entry are
                // removed under the lock before failing.
                if (status == AdditionalHttpStatus.FAIL_FILE_NOT_ON_SERVER.getValue()) {
                    lock.acquire();
                    try {
                        log.info("Deleting from server since we tried to download the file but the file was not on the server" + file.getName());
                        file.deleteLocalAndDb();
                        file.save();
                    } finally {
                        lock.release();
                    }
                    throw new FileNotAvailableException(i18n.tr("Server does not have versions for this file"));
                }
                if (status != HttpStatus.SC_OK) {
                    throw new RemoteServerException(i18n.tr("Cannot connect to {0} for download", GeneralConfig.getBrandName()));
                }
                break;
            }

            // Only 200 reaches the patch step.
            if (status == HttpStatus.SC_OK) {

                HttpEntity responseEntity = httpResponse.getEntity();

                BufferedInputStream inStream = new BufferedInputStream(responseEntity.getContent(), BUFFER_SIZE);

                // Download bdiff delta
                FileOutputStream outputStream = new FileOutputStream(outputFile);
                int len = 0, totalSize = 0;
                byte[] byteBuffer = new byte[BUFFER_SIZE];
                // Stops reading on application shutdown; every block read is charged against the
                // download bandwidth limit.
                while ((!Application.getInstance().isShuttingDown())
                        && (len = inStream.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                    outputStream.write(byteBuffer, 0, len);
                    totalSize += len;
                    ThrottleManager.requestBandwidth(len, true);
                }
                if (Application.getInstance().isShuttingDown()) {
                    throw new RemoteServerException("Canceling download because of App shutdown");
                }
                outputStream.flush();
                // Held from here until the finally block, so nothing changes the entry while the
                // patch is applied.
                lock.acquire();
                RemoteFile fileToPatch = file.reload();
                // If the entry was deleted or changed locally during the download, the patch is
                // dropped and local edits win.
                if (fileToPatch == null || fileToPatch.getIsLocalContentOrMetadataChanged()) {
                    return;
                }
                // The content behind this stream is deleted before the patch writes the new
                // content.
                StreamingRandomAccessFile streamFile = new StreamingRandomAccessFile(fileToPatch, "rw", true);
                // We don't really want to use this content
                streamFile.delete();
                streamFile.close();
                // Watched children are patched into their temp file, others straight into the
                // local file.
                File output = fileToPatch.isWatchedChild() ? fileToPatch.getTempFile() : fileToPatch.getLocalFile();
                BDiff.applyPatch(localVersion, signature, output);

                fileToPatch.setLocalSize(output.length());
                fileToPatch.finishServerDownload();
                fileToPatch.save();
                NativeHelper.reportExternalChanges(fileToPatch, Constants.ExternalFsAction.MODIFIED);
                NativeHelper.refreshFile(fileToPatch);
                NativeHelper.removeIcon(fileToPatch);
            } else {
                throw new RemoteServerException("Could not download file, status code: " + status, status);
            }
        } catch (IOException e) {
            // If the ping fails, ServerOfflineException escapes instead of the original error and
            // the client is marked offline.
            checkOffline();
            throw e;
        } finally {
            finishResponse(httpResponse);
            lock.release();
            if (localVersion != null) {
                localVersion.delete();
            }
            if (signature != null) {
                signature.delete();
            }

            if (signatureFile != null) {
                signatureFile.delete();
            }
        }
    }

    /**
     * Download part of a file
     * 
     * @param file
     *            the client entry representation
     * @param chunkLen
     *            the size of the chunk
     * @param position
     *            the current offset in the file
     * @param params
     *            defined REST parameters
     * @param streamer
     *            the file streamer used to download and write the file
     * @throws IOException
     */
    protected void getChunk(RemoteFile file, long chunkLen, long position, Map<String, Object> params, StreamerThread streamer)
            throws IOException {
        // Copied so the signature and anything else added here never reach the caller's map, which
        // is reused for later chunks.
        Hashtable<String, Object> newParams = new Hashtable<String, Object>(params);
        auth.addSignature(newParams);

        if (streamer != null) {
            // Progress for this chunk starts at its byte offset, not at 0.
            streamer.setStartSize(position);
        }
        // Writes go to the file's virtual position, not to a separate buffer.
        StreamingRandomAccessFile streamFile = new StreamingRandomAccessFile(file, "rw");

        // We want to write to a temp file since this file
        // is only visible to us
        streamFile.setWriteToTemp(file.isWatchedChild());

        HttpResponse httpResponse = null;
        long contentLength = -1;
        long bytesWritten = 0;
        try {
            HttpGet method = new HttpGet();
            // HTTP ranges are inclusive; position 0 and chunkLen 1,048,576 give bytes=0-1048575.
            method.setHeader("Range", "bytes=" + position + "-" + (position + chunkLen - 1));
            long t1 = System.currentTimeMillis();
            // Registered before executing, so the request can be found and aborted while it runs.
            activeMethods.put(file, method);
            httpResponse = executeRequest(method, "download", newParams);
            long t2 = System.currentTimeMillis();
            log.debug("Time taken to get chunk: " + (t2 - t1) + "ms");
            int status = httpResponse.getStatusLine().getStatusCode();

            // 206 is the normal answer to a Range request; a 200 is accepted too.
            if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) {
                log.error("There was an error getting the chunk position " + position + " size " + chunkLen
                        + " for file " + file + " errorCode: " + status);
                if (status == AdditionalHttpStatus.FAIL_FILE_NOT_ON_SERVER.getValue()) {
                    FileLock lock = new FileLock(file);
                    lock.acquire();
                    try {
                        log.info("Deleting from server since we tried to download the file but the file was not on the server" + file.getName());
                        file.deleteLocalAndDb();
                        file.save();
                    } finally {
                        lock.release();
                    }
                    throw new FileNotAvailableException(i18n.tr("Server does not have versions for this file"));
                } else {
                    throw new RemoteServerException(i18n.tr("Error getting chunk"), status);
                }
            }

            HttpEntity responseEntity = httpResponse.getEntity();
            // -1 when the server sends no length; progress is then not reported.
            contentLength = responseEntity.getContentLength();

            InputStream inStream = null;
            Header header = httpResponse.getFirstHeader("Content-Encoding");
            // Only the exact header value "gzip" is unpacked; anything else is read as raw bytes.
            if (header != null && header.getValue().equals("gzip")) {
                inStream = new GZIPInputStream(responseEntity.getContent(), BUFFER_SIZE);
            } else {
                inStream = new BufferedInputStream(responseEntity.getContent());
            }

            int len = 0;
            byte[] byteBuffer = new byte[BUFFER_SIZE];
            // Cancelling the streamer, or pausing sync for a sync-driven streamer, ends the loop
            // before the next read as if the stream had ended.
            while ((len = streamer != null && (streamer.isCanceled()
                            || (SyncManager.getInstance().isTransferPausedOrFinished() && streamer.getSource() == StreamerThread.Source.SYNC))
                    ? -1
                    : inStream.read(byteBuffer, 0, byteBuffer.length)) != -1) {
                long t3 = System.currentTimeMillis();
                t3 = System.currentTimeMillis();

                // Each block is written at the current offset, which then advances by the bytes
                // just written.
                streamFile.write(byteBuffer, len, position);
                position += len;
                bytesWritten += len;
                // Progress is reported only with a known content length and a streamer.
                if (contentLength > 0 && streamer != null) {
                    // Save in the streamer the position on disk
                    if (streamer.needToNotify() && position >= streamer.getPositionToNotify()) {
                        // We need for the file to be committed to disk
                        streamFile.commit();
                        // The data is committed before readers are told, so a waiting reader finds
                        // the bytes on disk.
                        streamer.setCanNotify(true);
                    }
                    streamer.dispatchProgress(bytesWritten, contentLength);
                }
                ThrottleManager.requestBandwidth(len, true);
            }
            // After a cancel or pause the bytes received so far are committed before throwing, so
            // a later request can resume from them.
            if (streamer != null && (streamer.isCanceled() || (SyncManager.getInstance().isTransferPausedOrFinished() && streamer.getSource() == StreamerThread.Source.SYNC))) {
                streamFile.commit();
                throw new OperationCanceledException(i18n.tr("Another operation requested for this to stop"));
            }
        } finally {
            // Everything below runs even when the download failed or was cancelled.
            finishResponse(httpResponse);
            if (streamFile != null) {
                streamFile.close();
            }
            if (streamer != null) {
                // Readers are released here whatever happened, so none of them waits forever.
                streamer.setCanNotify(true);
            }
            FileLock lock = new FileLock(file);
            lock.acquire();
            try {
                // Reloaded under the lock so the update below works on the latest stored entry.
                RemoteFile downloadedFile = file.reload();
                if (downloadedFile == null) {
                    log.error("File has been deleted");
                } else {
                    file = downloadedFile;
                }
                if (downloadedFile != null) {
                    // An empty answer without local changes makes the local size authoritative and
                    // queues a metadata upload so the server learns it.
                    if (contentLength == 0) {
                        log.warn("There was nothing returned from the server for: " + file);
                        if (!file.getIsLocalChanged()) {
                            // We can update the localSize
                            file.refreshLocalSize();
                            // We can remove the FS_DEFLATED_SIZE since the server has no data
                            file.removeExtendedAttribute(RemoteFile.ExtAttrKeys.FS_DEFLATED_SIZE.toString());
                            file.save();
                            // We need to enqueue this to be synced up to the server
                            SyncManager.getInstance().addMetadataRequest(
                                    new MetadataRequest(file, MetadataRequest.Type.SELF));
                        }
                    }
                    // Saved only when finishServerDownload reports a change.
                    if (downloadedFile.finishServerDownload()) {
                        downloadedFile.save();
                    }
                }
            } finally {
                lock.release();
            }
            // Shell and icon updates only for files that have cached content.
            if (file.isCached()) {
                NativeHelper.reportExternalChanges(file, Constants.ExternalFsAction.MODIFIED);
                NativeHelper.refreshFile(file);
                NativeHelper.removeIcon(file);
            }
            if (streamer != null) {
                streamer.setCurrentFile(file);
            }
            activeMethods.remove(file);
        }
    }

    /**
     * Creates a GET for the chunk while downloading and prepares params for it
     * 
     * @param file
     *            the RemoteFile representation to get
     * @param chunk
     *            the info about the data to be get
     * @param params
     *            the base parameters of the REST request
     * @param streamer
     *            the file streamer used to download and write the file
     * @throws IOException
     */
    protected void getChunkedFile(RemoteFile file, RemoteDataChunk chunk, Map<String, Object> params,
            StreamerThread streamer) throws IOException {

        // Adds compress to the caller's map itself, not to a copy.
        if (file.canCompress()) {
            params.put("compress", "true");
        }

        // Setup parameters for the chunk GET call
        long position = chunk == null ? 0 : chunk.getVirtualPosition();
        // Offset equal to the server size passes the check; only larger ones are refused.
        if (position > file.getServerSize()) {
            throw new IllegalArgumentException("the position cannot be greater than server size");
        }

        // Get the max length that we can ask for this file.
        long maxLen = file.getServerSize() - position;
        // A metadata chunk later in the file caps the request so this download stops where that
        // chunk begins; with size 10 MB, position 2 MB and the next chunk at 3 MB, at most 1 MB is
        // asked for.
        Chunk metaChunk = Chunk.getNextChunk(file.getId(), position);
        if (metaChunk != null) {
            // Stop before the next metadata chunk
            maxLen = metaChunk.getPositionStart() - position;
        }

        // No chunk descriptor means the whole file from offset 0.
        long chunkLen = chunk == null ? file.getServerSize() : chunk.getSize();

        long size = streamer != null ? streamer.getChunkSize() : 0;

        // Raised to the streamer's chunk size first, then capped to maxLen, so the cap wins; 256
        // KB wanted, 1 MB streamer size and 600 KB left give 600 KB.
        if (chunkLen < size) {
            // Don't do less than what we want
            chunkLen = size;
        }
        if (chunkLen > maxLen) {
            // Dont' do more than what the chunk can handle
            chunkLen = maxLen;
        }

        // Notify end of previous session
        if (streamer != null) {
            streamer.setCurrentFile(file);
        }

        long t1 = System.currentTimeMillis();
        getChunk(file, chunkLen, position, params, streamer);
        long t2 = System.currentTimeMillis();
        // Only full-size chunks feed the speed tuning; the time is whole seconds, so 2,500 ms is
        // stored as 2.
        if (chunkLen == SpeedSettings.getDownloadChunkSize()) {
            SpeedSettings.setLastFullChunkDownloadTime((t2 - t1) / 1000);
        }
    }

    /**
     * Upload multiple files by sending the file and metadata blocks in one request and a multipart entity to the Web
     * 
     * @param remoteFiles
     *            the list of files to upload
     * @return the metadata of the uploaded files (version_id and so on)
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> updateMulti(List<RemoteFile> remoteFiles) throws IOException {
        // Files that need no upload are dropped before any part is built.
        List<RemoteFile> files = new ArrayList<RemoteFile>();

        for (RemoteFile file : remoteFiles) {
            if (!prepareFileForUpdate(file)) {
                continue;
            }
            files.add(file);
        }

        // Upload of multiple files is done using the update_multi API call
        // which supports multipart POST.
        Map<String, Object> buffer = new HashMap<String, Object>();
        Map<String, Object> metaDataChanges = new HashMap<String, Object>();
        MultipartEntity multiPartEntity = new MultipartEntity();
        List<AbstractContentBody> multiParts = new ArrayList<AbstractContentBody>();
        JSONWriter json = new JSONWriter();

        // These are files copied or compressed to disk for the upload.
        // They need to be deleted after upload
        List<File> diskFiles = new ArrayList<File>();
        List<File> emptyFiles = new ArrayList<File>();
        HttpResponse httpResponse = null;
        try {
            List<RemoteFile> notReadyFiles = new ArrayList<RemoteFile>();
            for (int i = 0; i < files.size(); i++) {
                RemoteFile file = files.get(i);

                // Parts are numbered from 1 and paired by name: file1 goes with data1.
                int partNumber = i + 1;
                File uploadFile = null;

                // Generate metaData
                Map<String, Object> metaData = getUpdateParams(file);

                Map<String, Object> ancestorsUploadState = new HashMap<String, Object>();
                // Starts at level 1, the direct parent.
                getAncestorUploadState(file.getParentFile(), 1, ancestorsUploadState);
                if (APIHelper.getBooleanValue(ancestorsUploadState, NOT_READY, false)) {
                    notReadyFiles.add(file);
                    continue;
                } else {
                    // The local id comes back in the response so each result can be matched to its
                    // file.
                    metaData.put("context", file.getId());
                    metaData.put("complete", true);
                    if (ancestorsUploadState.containsKey(LEVEL)) {
                        metaData.put(LEVEL, APIHelper.getIntValue(ancestorsUploadState, LEVEL, 0));
                    }
                }

                // If the file has content, get it added
                if (file.getLocalSize() > 0 && file.getIsLocalContentChanged() && !file.getIsSymlink()) {
                    if (SyncManager.getInstance().shouldStopOperation(file)) {
                        return null;
                    }

                    try {
                        // The content is copied to a temp file so the request reads a fixed
                        // snapshot; when compressed, the gzip copy replaces it.
                        uploadFile = File.createTempFile("chunk", ".chk");
                        FileUtility.copyStreamToFile(new StreamingRandomAccessFile(file, "r", true), 0,
                                file.getLocalSize(), uploadFile);
                        if (file.canCompress()) {
                            File compressedFile = createCompressedFile(file, uploadFile);
                            uploadFile.delete();
                            uploadFile = compressedFile;
                            metaData.put("compress", "true");
                        }
                    } catch (IOException e) {
                        if (uploadFile != null) {
                            uploadFile.delete();
                        }
                        throw e;
                    }
                    // Kept for deletion in the finally block, whether the upload succeeds or not.
                    diskFiles.add(uploadFile);

                    RemoteFileBody uploadFileBody = new RemoteFileBody(uploadDispatcher, file, uploadFile);
                    uploadFileBody.setVerboseDispatch(true);
                    // Progress is measured against the uncompressed local size, even for a
                    // compressed part.
                    uploadFileBody.setTotalSize(file.getLocalSize());
                    multiPartEntity.addPart("file" + partNumber, uploadFileBody);
                    multiParts.add(uploadFileBody);
                } else {
                    // Empty, symlink or metadata-only files still send an empty fileN part, so
                    // every dataN has a matching file part.
                    File emptyFile = File.createTempFile("empty", null);
                    emptyFiles.add(emptyFile);
                    FileBody partBody = new FileBody(emptyFile);
                    multiParts.add(partBody);
                    multiPartEntity.addPart("file" + partNumber, partBody);
                }
                // The same JSON string goes into the signed buffer and into the multipart body.
                String dataStr = json.write(metaData);
                buffer.put("data" + partNumber, dataStr);
                multiPartEntity.addPart("data" + partNumber, new StringBody(dataStr));
            }
            // Removed after the indexed loop, since removing inside it would shift the indexes.
            for (RemoteFile file : notReadyFiles) {
                files.remove(file);
            }
            // num_files counts only the files that were sent, not the ones held back.
            metaDataChanges.put("num_files", files.size());
            buffer.put("num_files", files.size());
            // The signature is computed over buffer, which holds every dataN string and num_files,
            // and then copied into the query parameters.
            auth.addSignature(buffer);
            APIHelper.copySignature(buffer, metaDataChanges);

            URL apiURL = auth.getAPIURL("update_multi");
            // The multipart body carries the data, the query string only the count and signature.
            HttpPost method = new HttpPost(APIHelper.createURI(apiURL, metaDataChanges));
            method.setEntity(multiPartEntity);
            for (RemoteFile file : files) {
                if (SyncManager.getInstance().shouldStopOperation(file)) {
                    return null;
                }
                activeMethods.put(file, method);
                // All files share one request, so aborting it through any of them stops the whole
                // batch.
                if (!file.isOnServer()) {
                    // A temporary remote id used just for UI display
                    file.setRemoteId(-3);
                    file.save();
                }
            }

            // We will be blocking here until we finish uploading
            Map<String, Object> result = null;
            if (files.size() > 0) {
                // One request for the whole batch, with a 50 s read timeout.
                httpResponse = executeRequest(method, null, null, null, 50 * 1000);
                int code = httpResponse.getStatusLine().getStatusCode();
                if (code != HttpStatus.SC_OK) {
                    throw new RemoteServerException("Server didn't accept upload", code);
                }
                result = APIHelper.getResponseMap(httpResponse.getEntity().getContent());
            } else if (notReadyFiles.size() > 0) {
                // Only held-back files: an empty file_data list is built so they can still be
                // reported.
                result = new HashMap<String, Object>();
                result.put("file_data", new ArrayList<Object>());
            }
            if (result != null) {
                List<Map<String, Object>> fileData = (List<Map<String, Object>>) result.get("file_data");
                if (fileData != null) {
                    // Held-back files are reported with their local id and not_ready true, like
                    // the server entries.
                    for (RemoteFile remoteFile : notReadyFiles) {
                        Map<String, Object> fileInfo = new HashMap<String, Object>();
                        fileInfo.put("context", remoteFile.getId());
                        fileInfo.put(NOT_READY, true);
                        fileData.add(fileInfo);
                    }
                }
            }
            // Null when the input was empty or every file was filtered out, or when an operation
            // was stopped.
            return result;
        } finally {
            // Runs on success, failure and early return; bodies are disposed before the temp files
            // behind them are deleted.
            for (AbstractContentBody body : multiParts) {
                body.dispose();
            }
            for (File file : emptyFiles) {
                file.delete();
            }
            finishResponse(httpResponse);
            uploadDispatcher.dispatchComplete();

            // Unregister the active requests
            for (RemoteFile file : files) {
                activeMethods.remove(file);
            }
            for (File file : diskFiles) {
                file.delete();
            }
        }
    }

    /**
     * Computes the local digest if necessary and decides whether the file needs to be uploaded
     * 
     * @param file
     *            the client entry representation
     * @return true if the file should be uploaded
     */
    protected boolean prepareFileForUpdate(RemoteFile file) {
        // A complete local copy whose digest differs from the server's is treated as changed
        // content.
        if (file.getIsLocalChanged() && !file.getIsServerChanged() && file.getIsChunkComplete() 
            && !file.getLocalDigest().equals(file.getServerDigest())) {
            file.setIsLocalContentChanged(true);
        }

        // If the user changed metadata bits, then only metadata
        // is changed. Symlinks are always uploaded as metadata only
        boolean metadataChanged = file.getIsLocalChanged() && !file.getIsLocalContentChanged()
                || file.getIsLocalContentChanged() && file.getLocalSize() == 0 || file.getIsSymlink();

        // Ensure that the file has a digest if it needs it
        if ((file.getLatestSize() == 0 || file.getIsLocalContentChanged())
                && (file.getLocalDigest() == null || file.getLocalDigest().length() == 0)) {
            // Empty files and content changes get a digest if they have none, because the
            // comparison below needs one.
            file.computeDigest();
        }
        // Nothing is sent when digests match, no metadata changed, the file is not deleted and it
        // already exists on the server.
        if (file.getLocalDigest().equals(file.getServerDigest()) && !metadataChanged && !file.getIsDeleted() && 
            file.isOnServer()) {
            // In this case, we discovered the local digest matches
            // the remote digest.
            log.info("Tried to upload " + file + " but the digests match. So no need");
            return false;
        }

        // Diagnostic only; the file is still uploaded.
        if (!file.isOnServer() && file.getServerDigest() != null && !file.getServerDigest().equals("")) {
            log.info(file + "with path: " + file.getRemotePath(true)
                    + " is not on the server. However it has a serverDigest & size");
            log.info("server size is " + file.getServerSize());
            log.info("Server digest is " + file.getServerDigest());
            log.info("server id is " + file.getRemoteId());
        }
        return true;
    }

    protected Map<String, Object> getUpdateParams(RemoteFile file) {
        // Same rule as in prepareFileForUpdate: metadata-only when only metadata changed, when
        // changed content is empty, or for any symlink.
        boolean metadataChanged = file.getIsLocalChanged() && !file.getIsLocalContentChanged()
                || file.getIsLocalContentChanged() && file.getLocalSize() == 0 || file.getIsSymlink();
        Map<String, Object> params = new HashMap<String, Object>();
        addCommonParameters(file, params);
        params.put("size", file.getLatestSize());
        params.put("digest", file.getLocalDigest());
        // Milliseconds are sent as whole seconds; 1,700,000,123,456 ms becomes 1,700,000,123.
        params.put("content_last_mod", file.getServerLastModified() / 1000);
        // Sent as the string "true" or "false".
        params.put("metadata_only", String.valueOf(metadataChanged));
        params.put("creation_time", file.getCreationTime() / 1000);
        params.put("last_modified", file.getLocalLastModified() / 1000);
        Map<String, Object> extAttrs = file.getExtendedAttributes(true);
        if (extAttrs != null) {
            // Extended attributes travel as one YAML string.
            String extAttrsStr = new Yaml().dump(extAttrs);
            params.put("ext_attrs", extAttrsStr);
        }

        // True when the file was modified within 10 minutes after the parent's creation; 5 minutes
        // gives 300,000 < 600,000. A modification before the parent's creation is negative and
        // counts too.
        if (file.getLocalLastModified() - file.getParentFile().getCreationTime() < PARENT_CREATION_INTERVAL) {
            params.put("source_parent", "true");
        }
        return params;
    }

    /**
     * Upload a file to the Web
     * 
     * @param file
     *            remote file to be synchronized from local device
     * @return The response map obtained on the server after the logic is processed. Basically one of this:
     * 
     *         <ul>
     *         <li>A nothing-to-do response (when metadata has been sent and no file upload requested)</li>
     *         <li>A client should_update_file request response</li>
     *         <li>The full update_file response when (at least) one block of the file is sent</li>
     *         </ul>
     *         plus the ancestors hash if a part of folders were created in the used path
     * @throws RemoteServerException
     *             on the server side
     * @throws IOException
     *             generated on disk
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> putFile(RemoteFile file) throws RemoteServerException, IOException {
        // An empty map means there was nothing to upload.
        if (!prepareFileForUpdate(file)) {
            return new HashMap<String, Object>();
        }

        // Now send the digest info and the file metadata
        Map<String, Object> params = new HashMap<String, Object>();
        // These common fields are copied again later into the parameters of the second phase.
        addCommonParameters(file, params);

        // Ask about the uploader attributes
        Map<String, Object> ancestors = new HashMap<String, Object>();
        getAncestorUploadState(file.getParentFile(), 1, ancestors);
        // A blocked ancestor stops the upload; the caller only gets not_ready true.
        if (APIHelper.getBooleanValue(ancestors, NOT_READY, false)) {
            Map<String, Object> value = new HashMap<String, Object>();
            value.put(ServerAPI.NOT_READY, true);
            return value;
        }

        params.put("content_last_mod", file.getServerLastModified() / 1000);
        params.put("digest", file.getLocalDigest());

        // If the user changed metadata bits, then only metadata
        // is changed
        boolean metadataChanged = file.getIsLocalChanged() && !file.getIsLocalContentChanged()
                || file.getIsLocalContentChanged() && file.getLocalSize() == 0;
        // Sent as the string "true" or "false".
        params.put("metadataOnly", String.valueOf(metadataChanged));
        params.put("size", file.getLatestSize());

        if (ancestors.containsKey(ServerAPI.LEVEL)) {
            params.put(ServerAPI.LEVEL, APIHelper.getIntValue(ancestors, ServerAPI.LEVEL, 0));
        }
        Map<String, Object> extAttrs = file.getExtendedAttributes(true);
        if (extAttrs != null) {
            String extAttrsStr = new Yaml().dump(extAttrs);
            params.put("ext_attrs", extAttrsStr);
        }

        // Signs the should_update_file request; each update_file request is signed again in
        // uploadChunk.
        auth.addSignature(params);
        long resumableOffset = 0;
        boolean chunkDiff = true;

        if (SyncManager.getInstance().shouldStopOperation(file)) {
            return null;
        }

        uploadDispatcher.setCurrentFile(file);
        // Progress restarts at 0 of the local size for this file.
        uploadDispatcher.setStartSize(0);
        uploadDispatcher.dispatchProgress(0, file.getLocalSize());

        HttpResponse httpResponse = null;
        File copy = null;
        File signatureFile = null;

        // The file to use for writing the computed delta
        File deltaFile = null;
        File fileCopy = null;
        List<String> tempAncestors = null;
        int level = -1;

        try {
            HttpPost method = new HttpPost();
            // Set the upload status to failure and reset in any non-exception case
            int uploadStatus = 500;
            // uploadStatus starts as 500, so a failed request counts as a server error.
            try {
                activeMethods.put(file, method);
                httpResponse = executeRequest(method, "should_update_file", params);
                uploadStatus = httpResponse.getStatusLine().getStatusCode();
            } finally {
                // Registered only for the probe; each chunk upload registers again. Files not on
                // the server get the temporary id -3 for display.
                activeMethods.remove(file);
                if (!file.isOnServer()) {
                    // A temporary remote id used just for UI display
                    file.setRemoteId(-3);
                    file.save();
                }
            }

            // For metadata-only changes the probe is the whole upload: 200 finishes it, any other
            // status fails it.
            if (metadataChanged) {
                if (uploadStatus == HttpStatus.SC_OK) {
                    // We are done sending metaData
                    Map<String, Object> result = APIHelper.getResponseMap(new BufferedInputStream(httpResponse.getEntity().getContent()));
                    uploadDispatcher.dispatchComplete();
                    return result;
                } else {
                    throw new RemoteServerException(i18n.tr("Error saving your file metadata to {0}.",
                            GeneralConfig.getBrandName()));
                }
            }

            // A 200 carries the server's BDiff signature; a delta against a local snapshot is
            // built and uploaded as a diff.
            if (uploadStatus == HttpStatus.SC_OK) {
                signatureFile = File.createTempFile("bdiffsig", null);
                final InputStream responseStream = httpResponse.getEntity().getContent();

                if (responseStream == null) {
                    throw new IOException("No stream available to read");
                }

                BufferedInputStream inputStream = new BufferedInputStream(responseStream);
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(signatureFile));
                try {
                    int len = 0;
                    byte[] byteBuffer = new byte[BUFFER_SIZE];
                    // The signature is saved to a temp file and the cancel check runs after every
                    // block.
                    while ((len = inputStream.read(byteBuffer, 0, BUFFER_SIZE)) > 0) {
                        outputStream.write(byteBuffer, 0, len);
                        if (SyncManager.getInstance().shouldStopOperation(file)) {
                            uploadDispatcher.dispatchComplete();
                            return null;
                        }
                    }
                } finally {
                    if (outputStream != null) {
                        outputStream.flush();
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                deltaFile = File.createTempFile("bdiffdelta", null);
                fileCopy = File.createTempFile("filecopy", null);

                if (SyncManager.getInstance().shouldStopOperation(file)) {
                    uploadDispatcher.dispatchComplete();
                    return null;
                }
                log.debug("Since we weren't cancelled, we should try to apply bdiff");
                // The delta is computed from a copy, so edits during the diff cannot change what
                // is sent.
                StreamingRandomAccessFile fileForBDiff = new StreamingRandomAccessFile(file, "r", true);
                fileForBDiff.copy(fileCopy);
                fileForBDiff.close();

                // deltaFile is deliberately left on disk for the upload phase; it is deleted in
                // the last finally block.
                BDiff.generateDelta(fileCopy, signatureFile, deltaFile);

                copy = deltaFile;
                chunkDiff = false;
            } else if (uploadStatus == 507) {
                // 507 means the account has no space left.
                throw new QuotaException("Insufficient quota");
            } else if (uploadStatus == AdditionalHttpStatus.SUCCESS_FILE_NOT_ON_SERVER.getValue()) {
                // Status 602: the server has no copy, so the full local file is uploaded, resuming
                // at the offset the server reports.
                chunkDiff = true;
                copy = file.getLocalFile();
                Map<String, Object> responseaMap = APIHelper.getResponseMap(httpResponse.getEntity().getContent());
                if (responseaMap != null) {
                    // The offset, ancestors and level in the body are applied to the upload and
                    // its result.
                    if (responseaMap.containsKey("offset")) {
                        resumableOffset = APIHelper.getLongValue(responseaMap, "offset", 0);
                    }
                    if (responseaMap.containsKey("ancestors")) {
                        tempAncestors = (List<String>) responseaMap.get("ancestors");
                    }
                    if (responseaMap.containsKey(ServerAPI.LEVEL)) {
                        level = APIHelper.getIntValue(responseaMap, ServerAPI.LEVEL, -1);
                    }
                }
            } else if (uploadStatus == HttpStatus.SC_CONFLICT || uploadStatus == 423) {
                // 409 or 423 means the server copy changed too, so the user is asked what to do.
                if (SyncManager.getInstance().shouldStopOperation(file)) {
                    uploadDispatcher.dispatchComplete();
                    return null;
                }

                final Map<String, Object> props = getInfo(file, 0);

                // Ask the user how to resolve the conflict
                final ConflictResolutionDialog.ConflictResolutionOption[] results = new ConflictResolutionDialog.ConflictResolutionOption[1];
                // The free path is found before the dialog opens, so the dialog can show the new
                // name.
                String temporaryPath = renameConflictedFile(file);

                // syncExec blocks until the dialog closes, so results[0] is read only after the
                // user has chosen.
                ZumoUI.syncExec(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        if (ZumoUI.getInstance().getDisplay().isDisposed()) {
                            return;
                        }
                        ConflictResolutionDialog dialog = new ConflictResolutionDialog(ZumoUI.getInstance());
                        dialog.setFile(file);
                        dialog.setLastContributor(APIHelper.getValue(props, "last_contributor", null));
                        dialog.setServerLastModified(APIHelper.getLongValue(props, "content_last_mod", 0) * 1000);
                        dialog.setLastContributorIsMe(APIHelper.getBooleanValue(props, "last_contributor_is_me", false));
                        dialog.setMachineName(APIHelper.getValue(props, "machine_name", null));

                        String[] tempPathArr = temporaryPath.split("/");
                        dialog.setFileRename(tempPathArr[tempPathArr.length - 1]);

                        results[0] = dialog.open();
                    }
                });

                // Every branch but OVERWRITE returns null, marking the file as server-changed so
                // the server copy is fetched.
                switch (results[0]) {
                    case OVERWRITE:
                        // Deleting the server_last_mod will mean that we will
                        // try to write over the server copy.
                        file.setServerLastModified(0);
                        file.save();

                        // A last-modified of 0 makes the retried upload overwrite the server copy;
                        // the outer finally still runs after this nested call returns.
                        return putFile(file);
                    case RENAME:
                        // Copy the local file to the renamed location; the original is not deleted
                        File oldFileLocation = new File(file.getPhysicalPath());
                        // The local content is copied under the conflict name; the original file
                        // stays in place.
                        File newFileLocation = new File(RemoteFile.getByPath(temporaryPath, true).getPhysicalPath());
                        if (oldFileLocation.exists()) {
                            FileUtility.copy(oldFileLocation, newFileLocation);
                        }
                        // The local flags are cleared so the next sync downloads the server copy
                        // over the original.
                        file.setIsLocalChanged(false);
                        file.setIsLocalContentChanged(false);
                        file.setIsServerChanged(true);
                        file.save();

                        break;
                    case DISCARD:
                        // We just abandon the user changes and overwrite with server changes. Basically
                        // let the server changes take over.
                        file.setIsLocalChanged(false);
                        // Same flags as RENAME, but without keeping a copy of the local content.
                        file.setIsLocalContentChanged(false);
                        file.setIsServerChanged(true);
                        file.save();
                        break;
                    default:
                        file.setIsLocalChanged(false);
                        file.setIsLocalContentChanged(false);
                        file.setIsServerChanged(true);
                        file.save();
                        break;
                }

                // Null means the conflict was handled and nothing was uploaded.
                return null;
            } else if (uploadStatus == NO_UPLOAD_NECESSARY) {
                // 304: the server needs no content.
                uploadDispatcher.dispatchComplete();

                // The file already exists. No need to upload content.
                // However if the file doesn't exist on the server, we should tell the server to
                // start this thing
                if (file.isOnServer() && file.getServerSize() != 0) {
                    // Already on the server with content: nothing more to do.
                    return new HashMap<String, Object>();
                } else {
                    if (SyncManager.getInstance().shouldStopOperation(file)) {
                        return null;
                    }
                    // Otherwise the server's info is returned so the caller can record the entry.
                    Map<String, Object> result = new HashMap<String, Object>();
                    result.put("file_info", getInfo(file, 0));
                    return result;
                }
            } else if (uploadStatus == NO_PERMS_OTHER) {
                // 403: the user is told and an empty map returned, so the upload is not retried as
                // a failure.
                uploadDispatcher.dispatchComplete();
                String message = i18n.tr("You do not have permission to save {0} in {1}", file.getName(),
                        file.getParentFile().getName());
                NotificationManager.notifyUser(i18n.tr("Could not save file"), message);

                return new HashMap<String, Object>();

            } else {
                throw new RemoteServerException(i18n.tr("Error preparing the file for update"));
            }
        } catch (IOException e) {
            // Failures in this phase complete the progress and rethrow without an offline check.
            uploadDispatcher.dispatchComplete();
            throw e;
        } finally {
            // The signature and the snapshot are deleted here; the delta is still needed below.
            finishResponse(httpResponse);
            if (signatureFile != null) {
                signatureFile.delete();
            }
            if (fileCopy != null) {
                fileCopy.delete();
            }
        }

        // Only path, remote id and shard key are copied; the probe's signature and other fields
        // are not.
        Map<String, Object> postParams = new Hashtable<String, Object>();

        // Copy the common parameters
        addCommonParameters(params, postParams);

        if (ancestors.containsKey(ServerAPI.LEVEL)) {
            postParams.put(ServerAPI.LEVEL, APIHelper.getIntValue(ancestors, ServerAPI.LEVEL, 0));
        }
        // Times are sent in whole seconds, as in the probe.
        postParams.put("digest", file.getLocalDigest());
        postParams.put("creation_time", file.getCreationTime() / 1000);
        postParams.put("last_modified", file.getLocalLastModified() / 1000);
        if (file.getLocalLastModified() - file.getParentFile().getCreationTime() < PARENT_CREATION_INTERVAL) {
            postParams.put("source_parent", "true");
        }

        // Tells update_file that the body is a delta, not file content.
        if (!chunkDiff) {
            // The delta is uploaded as a diff
            postParams.put("diff", "1");
        }

        try {
            Map<String, Object> result = null;
            if (chunkDiff) {
                // Continue from the offset the server already has
                long leftOver = copy.length() - resumableOffset;

                // Each chunk is gzipped on its own when compression applies.
                if (file.canCompress()) {
                    postParams.put("compress", "true");
                }

                // Runs at least once, so a file the server already fully holds still sends one
                // empty chunk flagged complete.
                do {
                    // Chunks are uploaded using the update_file API
                    // This is where we setup that chunk
                    long chunkSize = SpeedSettings.getUploadChunkSize();
                    // A 10 MB file resumed at 4 MB with 2 MB chunks sends 4–6, 6–8 and 8–10 MB;
                    // the last one is flagged complete.
                    long len = chunkSize;

                    // Are we uploading the last chunk, if so, let the server know
                    boolean isLastChunk = (len >= leftOver);

                    // For the last chunk, we may not be exactly the size for it
                    if (len >= leftOver) {
                        // The last chunk is cut to what is left.
                        len = leftOver;
                    }

                    File chunkFile = null;
                    File tempFile = null;
                    try {
                        // Create chunk file
                        chunkFile = File.createTempFile("chunk", ".chk");

                        // Copy the range from original file to the chunk file
                        FileUtility.copyStreamToFile(new StreamingRandomAccessFile(file, "r", true), resumableOffset, len, chunkFile);
                        // Offsets count uncompressed bytes; the request length is the size of the
                        // file actually sent.
                        File operatingFile = chunkFile;
                        boolean deflated = false;
                        if (file.canCompress()) {
                            tempFile = createCompressedFile(file, operatingFile);
                            operatingFile = tempFile;
                        }
                        long t1 = System.currentTimeMillis();
                        // Only the last chunk returns a response map; earlier ones return null.
                        result = uploadChunk(file, postParams, operatingFile, deflated, resumableOffset, operatingFile.length(), isLastChunk);
                        long t2 = System.currentTimeMillis();
                        // Only full-size chunks feed the upload speed tuning, in whole seconds.
                        if (len == chunkSize) {
                            // We can tune calculation for times when the chunk size is the max size during upload
                            SpeedSettings.setLastFullChunkUploadTime((t2 - t1) / 1000);
                        }
                        // The offset advances by uncompressed bytes, whatever size was sent.
                        resumableOffset += len;
                        leftOver -= len;
                    } finally {
                        if (chunkFile != null) {
                            chunkFile.delete();
                        }
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                    }
                } while (leftOver > 0);

            } else {
                // In this case, we just want to do a single copy of the delta
                result = uploadChunk(file, postParams, copy, chunkDiff, 0, copy.length(), true);
            }

            // Ancestors and level from the probe are added to the final result.
            if (result != null && tempAncestors != null && !tempAncestors.isEmpty()) {
                result.put("ancestors", tempAncestors);
            }
            if (result != null && level > 0) {
                result.put(ServerAPI.LEVEL, level);
            }
            return result;
        } catch (RemoteServerException rex) {
            // Cancel the entire update if at least one chunk fails to upload
            throw rex;
        } catch (IOException e) {
            // Must come after the RemoteServerException catch, which is a subclass of IOException.
            // If the ping fails, ServerOfflineException escapes instead of this wrapper.
            checkOffline();
            log.error("IOException in putFile", e);
            throw new RemoteServerException("Error uploading file: " + file);
        } catch (Exception e) {
            // Anything else, such as a BDiff failure, is wrapped in a RemoteServerException.
            log.error("Error while generating diff", e);
            throw new RemoteServerException("Unknown exception");
        } finally {
            // Runs on every path and deletes the delta after its single upload.
            uploadDispatcher.dispatchComplete();

            if (deltaFile != null) {
                deltaFile.delete();
            }
        }
    }

    protected File createCompressedFile(RemoteFile file, File operatingFile) throws IOException {
        // The caller owns the returned file and must delete it.
        File tempFile = File.createTempFile("compressed", ".gz");
        byte[] byteBuffer = new byte[BUFFER_SIZE];
        GZIPOutputStream gzipStream =
            new GZIPOutputStream(new FileOutputStream(tempFile), byteBuffer.length);
        RandomAccessFile inputRAFFile = new RandomAccessFile(operatingFile, "r");
        try {
            int len = 0;

            long totalLength = 0;
            long dataLeft = operatingFile.length();

            while (dataLeft > 0) {
                // Reads at most one buffer or what is left; a 150 KB file is read as 64, 64 and 22
                // KB.
                int bytesToCopy = byteBuffer.length > dataLeft ? (int) dataLeft : byteBuffer.length;
                len = inputRAFFile.read(byteBuffer, 0, bytesToCopy);
                // A short file ends the copy early instead of looping.
                if (len <= 0) {
                    break;
                }
                gzipStream.write(byteBuffer, 0, len);
                dataLeft -= len;
                // Checked after every block; the partial gzip file is closed and deleted before
                // the cancel propagates.
                if (SyncManager.getInstance().shouldStopOperation(file)) {
                    gzipStream.close();
                    tempFile.delete();
                    throw new OperationCanceledException(i18n.tr("Another operation requested for this to stop"));
                }
            }
        } finally {
            if (inputRAFFile != null) {
                inputRAFFile.close();
            }
            // The gzip trailer is written on close, so the file is only complete once this has
            // run.
            if (gzipStream != null) {
                gzipStream.close();
            }
        }
        // Returned only after the finally block has closed the stream.
        return tempFile;
    }

    protected Map<String, Object> uploadChunk(RemoteFile file, Map<String, Object> params, File copy, boolean deflated,
            long offset, long length, boolean isLastChunk) throws IOException {
        // Progress for this request starts at its byte offset within the file.
        uploadDispatcher.setStartSize(offset);
        uploadDispatcher.dispatchProgress(0, file.getLocalSize());

        // A fresh copy per chunk keeps offset, complete and the signature out of the shared
        // postParams.
        Map<String, Object> newParams = new Hashtable<String, Object>(params);
        // Last chunk of the upload
        if (isLastChunk) {
            // complete is only ever sent with the last chunk.
            newParams.put("complete", "true");
        }

        // Update the offset
        newParams.put("offset", Long.toString(offset));

        // Signed last, after offset and complete are in the map.
        auth.addSignature(newParams);
        HttpPost method = new HttpPost();

        RemoteFileBody body;
        if (deflated) {
            body = new RemoteFileBody(uploadDispatcher, file, 0, length);
        } else {
            body = new RemoteFileBody(uploadDispatcher, file, copy, 0, length);
        }
        // Diff uploads count against the delta's size, full uploads against the file's size.
        body.setTotalSize(newParams.containsKey("diff") ? copy.length() : file.getLatestSize());

        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart("file", body);
        method.setEntity(entity);
        int statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        HttpResponse httpResponse = null;
        try {
            activeMethods.put(file, method);
            // Checked after registering, so the finally block always unregisters it; null means
            // stopped.
            if (SyncManager.getInstance().shouldStopOperation(file)) {
                return null;
            }
            httpResponse = executeRequest(method, "update_file", newParams);
            statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                log.error("There was an error saving your file back to ZumoDrive: " + file
                        + ", errorCode: " + statusCode);
                log.error("URL used: " + method.getURI().getPath());
                throw new RemoteServerException("Error saving file", statusCode);
            }
            // Only the last chunk's response is parsed; earlier chunks return null.
            if (isLastChunk) {
                return APIHelper.getResponseMap(new BufferedInputStream(httpResponse.getEntity().getContent()));
            }
            return null;
        } finally {
            if (body != null) {
                body.dispose();
            }
            finishResponse(httpResponse);
            activeMethods.remove(file);
        }
    }

    /**
     * Query server to get the metadata of a version corresponding to the client entry representation of a file
     * 
     * @param file
     *            the local representation of the file
     * @param mtime
     *            modified time of the file
     * @return The server map response
     * @throws RemoteServerException
     *             on the server side
     */
    public Map<String, Object> getInfo(RemoteFile file, long mtime) throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        addCommonParameters(file, params);
        // Milliseconds are sent as whole seconds.
        params.put("mtime", Long.toString(mtime / 1000));
        HttpResponse httpResponse = null;
        RemoteServerException ex = new RemoteServerException("Cannot get file info");

        try {
            httpResponse = callAPI("info", params);
            int code = httpResponse.getStatusLine().getStatusCode();
            // Null means the entry is unchanged since mtime.
            if (code == HttpStatus.SC_NOT_MODIFIED) {
                return null;
            } else if (code == HttpStatus.SC_OK) {
                return APIHelper.getResponseMap(httpResponse.getEntity().getContent());
            } else {
                throw ex;
            }
        } catch (IOException ioe) {
            // Any I/O failure becomes the same generic exception.
            throw ex;
        } finally {
            finishResponse(httpResponse);
        }

    }

    /**
     * Query server to list the files and folders at a path corresponding to the local entry representation of a
     * folder
     * 
     * @param file
     *            the local representation of the folder
     * @param mtime
     *            modified time of the folder
     * @return The server map response
     * @throws RemoteServerException
     *             on the server side
     */
    public Map<String, Object> list(RemoteFile file, long mtime) throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        addCommonParameters(file, params);
        // Milliseconds are sent as whole seconds.
        params.put("mtime", Long.toString(mtime / 1000));
        HttpResponse httpResponse = null;

        try {
            httpResponse = callAPI("list", params);
            int code = httpResponse.getStatusLine().getStatusCode();
            // Null means the folder is unchanged since mtime.
            if (code == HttpStatus.SC_NOT_MODIFIED) {
                return null;
            }
            if (code != HttpStatus.SC_OK) {
                throw new RemoteServerException("Cannot get file info");
            } else {
                return APIHelper.getResponseMap(httpResponse.getEntity().getContent());
            }
        } catch (IOException e) {
            throw new RemoteServerException("Cannot get file info");
        } finally {
            finishResponse(httpResponse);
        }
    }

    /**
     * Get the server farms
     * 
     * @return The response map of the server farms
     * @throws RemoteServerException
     *             on the server side
     */
    public Map<String, Object> getServerFarms() throws RemoteServerException {
        return getAPIResponse("get_server_farms", null);
    }

    /**
     * Get servers corresponding to the given usages
     * 
     * @param serverUsages
     *            the required server usages
     * @return The response map of the server info
     * @throws RemoteServerException
     *             on the server side
     */
    public Map<String, Object> getServerInfo(String serverUsages) throws RemoteServerException {
        // The API method name is built from the usages; callAPI skips the offline check for these
        // calls.
        return getAPIResponse("get_server_info_" + serverUsages, null);
    }

    /**
     * Get all changes made since a given modified time, using pagination
     * 
     * @param mtime
     *            modified time
     * @param startId
     *            the start id of the next page
     * @param sharePaging
     *            a string which represents the current status of the share paging function
     * @param maxRecords
     *            the page size
     */
    public Map<String, Object> getChanged(long mtime, long startId, String sharePaging, int maxRecords) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("mtime", mtime);
        params.put("start_id", startId);
        params.put("page_size", maxRecords);
        params.put("flavor", GeneralConfig.getFlavor());

        if (sharePaging != null) {
            params.put("share_paging", sharePaging);
        }

        RemoteServerException ex = new RemoteServerException("Cannot get file changes");
        // Longer 60 s read timeout for change lists; this call sits outside the try, so its
        // failures are not caught below.
        HttpResponse httpResponse = callAPI("get_changed", params, null, true, 60 * 1000);
        try {
            int code = httpResponse.getStatusLine().getStatusCode();
            log.info("get_changed status=" + code);
            if (code == HttpStatus.SC_OK) {
                return APIHelper.getResponseMap(httpResponse.getEntity().getContent());
            } else if (code == HttpStatus.SC_NOT_MODIFIED) {
                return null;
            } else if (code == HttpStatus.SC_FORBIDDEN) {
                // 403 here means the token is no longer valid.
                throw new InvalidTokenException("Client not authorized");
            } else {
                throw ex;
            }
        } catch (IOException ioe) {
            log.error("error while getting file changes", ioe);
            throw ex;
        } finally {
            finishResponse(httpResponse);
        }
    }

    /**
     * Get quota for a user client
     * 
     * @return The response map of the quota
     * @throws RemoteServerException
     *             on the server side
     */
    public Map<String, Object> getQuota() throws RemoteServerException {
        return getAPIResponse("get_quota", null);
    }

    /**
     * Refresh the quota manually
     * 
     * @throws RemoteServerException
     *             on the server side
     */
    public void refreshQuota() throws RemoteServerException {
        getAPIResponse("refresh_quota", null);
    }

    /**
     * Get the user settings from the server
     * 
     * @return The response map of the user settings
     * @throws RemoteServerException
     *             on the server side
     */
    public Map<String, Object> getSettings() throws RemoteServerException {
        return getAPIResponse("get_settings", null);
    }

    /**
     * Get the available plans
     * 
     * @return The response map of the plans
     * @throws RemoteServerException
     *             on the server side
     */
    public Map<String, Object> getPlans() throws RemoteServerException {
        return getAPIResponse("get_plans", null);
    }

    /**
     * Send invitation emails to recipients
     * 
     * @param file
     *            the file shared with them
     * @param subject
     *            custom subject for sent emails
     * @param message
     *            custom message for sent emails
     * @param emails
     *            the list of recipients
     * @throws RemoteServerException
     *             on the server side
     */
    public void sendNotificationAndComment(RemoteFile file, String subject, String message, String emails)
            throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("subject", subject);
        params.put("message", message);
        params.put("emails", emails);
        getAPIResponse("send_notification_and_comment", params);
    }

    /**
     * Create a folder at the path corresponding to the local entry representation of a folder
     * 
     * @param file
     *            the RemoteFile representation of the folder to create
     * @return The result map folder creation
     * @throws RemoteServerException
     *             on the server side
     */
    public Map<String, Object> putFolder(RemoteFile file) throws RemoteServerException {
        // Create params
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("creation_time", file.getCreationTime() / 1000);
        params.put("last_modified", file.getLocalLastModified() / 1000);
        Map<String, Object> extAttrs = file.getExtendedAttributes(true);
        if (extAttrs != null) {
            String extAttrsStr = new Yaml().dump(extAttrs);
            params.put("ext_attrs", extAttrsStr);
        }

        if (file.getLocalLastModified() - file.getParentFile().getLocalLastModified() < 60 * 1000) {
            params.put("source_parent", "true");
        }

        if (SyncManager.getInstance().shouldStopOperation(file)) {
            return null;
        }
        int status = HttpStatus.SC_OK;
        HttpResponse httpResponse = null;
        try {
            httpResponse = callAPI("update_folder", params);
            status = httpResponse.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                return APIHelper.getResponseMap(httpResponse.getEntity().getContent());
            } else if (status == HttpStatus.SC_FORBIDDEN) {
                return new HashMap<String, Object>();
            } else {
                throw new RemoteServerException("Server returned failure for: putFile, status:" + status);
            }
        } catch (IOException e) {
            throw new RemoteServerException("Could not get entity " + e.getMessage());
        } finally {
            finishResponse(httpResponse);
        }
    }

    /**
     * @param path
     *            path for the file that is asked
     * @param remoteId
     *            remote_id for the file that is asked
     * @param shardKey
     *            shard_key for the file that is asked
     * @return true if the file exists on the server
     * @throws RemoteServerException
     *             on the server side
     */
    public boolean exists(String path, Long remoteId, String shardKey) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(path, remoteId, shardKey, params);
        Map<String, Object> values = getAPIResponse("exists", params);
        // The boolean from the response is returned as is.
        return (Boolean) values.get("exists");
    }

    /**
     * Delete a file from the remote cloud storage
     * 
     * @param file
     *            the RemoteFile to be deleted
     * @return true if the request is successfully handled, false otherwise
     * @throws RemoteServerException
     *             on the server side
     */
    public boolean delete(RemoteFile file) throws RemoteServerException {
        boolean result = false;
        HttpResponse httpResponse = null;
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            // The remote id is deliberately left out; only path and shard key identify the file.
            addCommonParameters(file.getRemotePath(true), null, file.getShardKey(), params);
            long uaTime = APIHelper.getLongValueOf(file.getExtendedAttribute(RemoteFile.ExtAttrKeys.UA_TIME.toString()), -1);
            // ua_time is sent only when the file has that attribute.
            if (uaTime != -1) {
                params.put("ua_time", uaTime);
            }
            auth.addSignature(params);
            HttpPost method = new HttpPost();
            activeMethods.put(file, method);

            if (SyncManager.getInstance().shouldStopOperation(file)) {
                return result;
            }

            httpResponse = executeRequest(method, "delete", params);
            // Any status other than 200 returns false without an exception.
            result = (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
        } catch (IOException e) {
            checkOffline();
            log.error("Error deleting file on remote server", e);
            throw new RemoteServerException(e.getMessage());
        } finally {
            finishResponse(httpResponse);
            activeMethods.remove(file);
        }
        return result;
    }

    /**
     * Share file to a list of user emails
     *
     * @param file
     *            the local representation of the file to share
     * @param emails
     *            comma separated list of the emails to share with
     * @param level
     *            permission level
     * @param requireSignin
     *            whether recipients need to sign in
     * @param allowShare
     *            whether recipients can share further
     * @param subject
     *            custom subject, may be null
     * @param message
     *            custom message, may be null
     * @throws RemoteServerException
     *             on the server side
     */
    public void createUserShare(RemoteFile file, String emails, int level, boolean requireSignin, boolean allowShare,
            String subject, String message) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("type", "user");
        params.put("emails", emails);
        params.put("require_signin", Boolean.toString(requireSignin));
        params.put("allow_share", Boolean.toString(allowShare));
        params.put("level", Integer.toString(level));

        if (subject != null) {
            params.put("subject", subject);
        }

        if (message != null) {
            params.put("message", message);
        }

        HttpResponse response = null;
        try {
            response = callAPI("create_share", params);
            // Only a 200 updates the file; any other status returns without error.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                file.updateAttributesAndSave(APIHelper.getResponseMap(response.getEntity().getContent()), false );
            }
        } catch (IOException e) {
            throw new RemoteServerException(e.getMessage());
        } finally {
            finishResponse(response);
        }
    }

    public void createPublicShare(RemoteFile file) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("type", "public");
        Map<String, Object> fileAttrs = getAPIResponse("create_share", params);
        file.updateAttributesAndSave(fileAttrs, false);
    }

    public void removeUserShare(RemoteFile file, String emails) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("type", "user");
        params.put("emails", emails);

        Map<String, Object> fileAttrs = getAPIResponse("remove_share", params);
        try {
            file.updateAttributesAndSave(fileAttrs, false);
        } catch (Exception e) {
            log.error("Cannot update info", e);
        }
    }

    public void removePublicShare(RemoteFile file) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        addCommonParameters(file, params);
        params.put("type", "public");
        Map<String, Object> fileAttrs = getAPIResponse("remove_share", params);
        file.updateAttributesAndSave(fileAttrs, false);
    }

    public Map<String, Object> claimFile(int emailId) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("id", String.valueOf(emailId));
        Map<String, Object> response = getAPIResponse("claim_file", params);
        // A full sync follows so the claimed file shows up locally.
        SyncManager.getInstance().forceSync();
        return response;
    }

    public void autoAccept(String fromEmail) throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("from_email", fromEmail);
        // The response is only consumed; its status is ignored.
        HttpResponse response = callAPI("auto_claim", params, null, true);
        finishResponse(response);
    }

    public void hideAutoAccept() {
        HttpResponse response = null;
        try {
            response = callAPI("hide_auto_claim", null);
        } catch (IOException e) {
            log.error("callAPI on hide_auto_claim", e);
        } finally {
            finishResponse(response);
        }
    }

    public boolean acceptShare(String key) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("key", key);

        getAPIResponse("accept_share", params);
        return true;
    }


    /**
     * Get contacts from the remote cloud storage
     * 
     * @param lastModified
     *            modified time of the contacts
     * @return the response map of the contacts
     * @throws RemoteServerException
     *             on the server side
     */
    public Map getContacts(long lastModified) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("last_modified", lastModified);
        HttpResponse httpResponse = null;
        try {
            httpResponse = callAPI("get_contacts", params);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                return null;
            }
            HttpEntity httpEntity = httpResponse.getEntity();
            try {
                return APIHelper.getResponseMap(httpEntity.getContent());
            } catch (Exception e) {
                throw new RemoteServerException("Could not get contacts" + e.getMessage());
            }
        } finally {
            finishResponse(httpResponse);
        }
    }

    public void skipImport() {
        safeCallAPI("skip_import", null);
    }

    /**
     * Request a client update from the remote server
     * 
     * @param currentVersion
     *            current client version
     * @param downloadZip
     *            true if required
     * @return the client update response
     * @throws RemoteServerException
     *             on the server side
     */
    public HttpResponse getClientUpdate(String currentVersion, boolean downloadZip) throws RemoteServerException {
        // The caller gets the raw response and must call finishResponse to release its connection.
        try {
            Hashtable<String, Object> params = new Hashtable<String, Object>();
            params.put("platform", Platform.isLinux() ? NativeHelper.getOSVersion() : NativeHelper.platform());
            params.put("flavor", GeneralConfig.getFlavor());
            params.put("version", currentVersion);
            params.put("os_version", NativeHelper.getOSVersion());
            params.put("include_zip", downloadZip);

            // GET, so the params go into the query string.
            return executeRequest(new HttpGet(), "get_client_update", params);

        } catch (IOException e) {
            checkOffline();
            throw new RemoteServerException("Could not download client update from ZumoDrive server.");
        }
    }

    /**
     * Send the machine updated information system and network wise
     * 
     * @param params
     *            machine information to be sent
     * @throws RemoteServerException
     *             on the server side
     */
    public void updateMachineInfo(Map<String, Object> params) throws RemoteServerException {
        safeCallAPI("update_machine", params);
    }

    /**
     * @throws ServerOfflineException
     *             in case the server is unable to handle requests
     */
    public void checkOffline() throws ServerOfflineException {
        try {
            // offlineMode skips the ping and reports offline at once.
            if (offlineMode) {
                throw new ServerOfflineException("Cannot connect to server");
            }
            ping();
        } catch (ServerOfflineException e) {
            // A failed check marks the client offline, which starts the periodic ping until the
            // server answers.
            ConnectionHandler.setOffline(true);
            throw e;
        }
    }

    /**
     * Upload a changeset of the playlist changes since the last upload
     * 
     * @param playlistChanges
     *            the changes as a serialized JSON hash
     * @return The response map of the upload to the server
     * @throws RemoteServerException
     *             on the server side
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> uploadPlaylistChangeset(String playlistChanges) throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("playlist_changes", playlistChanges);
        auth.addSignature(params);

        int statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
        HttpResponse httpResponse = null;
        try {
            HttpPost post = new HttpPost();
            httpResponse = executeRequest(post, "upload_playlist_changes", params);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new RemoteServerException("Couldn't connect to server");
            }
            return APIHelper.getResponseMap(new BufferedInputStream(httpResponse.getEntity().getContent()));
        } catch (IOException e) {
            checkOffline();
            throw new RemoteServerException("Could not upload playlists to server.");
        } finally {
            finishResponse(httpResponse);
        }
    }

    /**
     * Get metaData of files located in an iTunes playlist
     * 
     * @param chunks
     *            the set of metaData chunks that need to be downloaded
     * @param progressDispatcher
     *            dispatcher to let the progress bar running
     * @param progressDispatcherOffset
     *            offset in the progress bar
     * @return true if any metaData chunk was acquired
     * @throws RemoteServerException
     *             on the server side
     */
    public boolean getMetadataChunks(List<Chunk> chunks, ProgressDispatcher progressDispatcher, long progressDispatcherOffset)
            throws RemoteServerException {
        // Get the remote files related to these chunks
        int numberOfFilesInBatch = 50;
        List<RemoteFile> files = new ArrayList<RemoteFile>();
        List<Chunk> batchChunks = new ArrayList<Chunk>();
        Set<Long> checkedFiles = new HashSet<Long>();
        boolean result = false;
        long offset = 0L;
        try {
            long currentFileId = 0L;
            for (int i = 0; i < chunks.size(); i++) {
                Chunk chunk = chunks.get(i);
                // A batch closes only when a new file id starts, so one file's chunks never span
                // two batches; 120 files give batches of 50, 50 and 20.
                if (chunk.getFileId() != currentFileId && checkedFiles.size() % numberOfFilesInBatch == 0
                        && checkedFiles.size() > 0) {
                    result |= getMetadataChunk(files, batchChunks, progressDispatcher, offset, progressDispatcherOffset);
                    // files holds one entry per chunk, so the progress offset counts chunks, not
                    // distinct files.
                    offset += files.size();
                    for (Long checkedFile : checkedFiles) {
                        new ItunesImportFileOp(checkedFile).save();
                    }
                    checkedFiles.clear();
                    files.clear();
                    batchChunks.clear();
                }

                currentFileId = chunk.getFileId();
                RemoteFile file = RemoteFile.getById(currentFileId);

                if (file != null) {
                    // Watched children are marked acquired without being downloaded.
                    if (file.isWatchedChild()) {
                        chunk.setAcquired(true);
                        chunk.save();
                    } else {
                        // files and batchChunks grow together and stay index-aligned, one entry
                        // per chunk.
                        files.add(file);
                        batchChunks.add(chunk);
                        checkedFiles.add(currentFileId);
                    }
                } else {
                    log.warn("Trying to retrieve metadata for deleted fileId: " + currentFileId
                            + ", deleting metadata chunks");
                    // Chunks of deleted files are dropped so they are not requested again.
                    Chunk.deleteMetadataChunksForFile(currentFileId);
                }
            }
            // Process the remaining batch
            if (checkedFiles.size() > 0) {
                // The last partial batch, if any.
                result |= getMetadataChunk(files, batchChunks, progressDispatcher, offset, progressDispatcherOffset);
                for (Long checkedFile : checkedFiles) {
                    new ItunesImportFileOp(checkedFile).save();
                }
            }
            return result;
        } catch (IOException e) {
            log.error("Error occured while reading metadata chunks", e);
            throw new RemoteServerException("cannot get metadata chunks");
        }
    }

    /**
     * Post client logs to the remote server
     * 
     * @param logFile
     *            the log file to send (error log file, performance log file, etc.)
     * @param type
     *            type of log file to upload
     * @throws IOException
     *             generated on disk
     */
    public void pushLog(File logFile, String type) throws IOException {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("log_type", type);
        params.put("last_modified", logFile.lastModified() / 1000);
        auth.addSignature(params);

        HttpPost method = new HttpPost();
        MultipartEntity logEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        FileBody body = new FileBody(logFile);
        logEntity.addPart("file", body);
        method.setEntity(logEntity);
        HttpResponse httpResponse = null;
        try {
            httpResponse = executeRequest(method, "push_log", params);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new RemoteServerException("Couldn't connect to server");
            }
        } finally {
            body.dispose();
            finishResponse(httpResponse);
        }
    }

    public void reportInstall() throws RemoteServerException {
        HashMap<String, Object> uuidParam = new HashMap<String, Object>();
        auth.addUUID(uuidParam);
        safeCallAPI("report_install", uuidParam);
    }

    public void reportUninstall() throws RemoteServerException {
        HashMap<String, Object> uuidParam = new HashMap<String, Object>();
        auth.addUUID(uuidParam);
        safeCallAPI("report_uninstall", uuidParam);
    }

    public void reportActivity(long timeSpendOnServer, int activities) throws RemoteServerException {
        Map<String, Object> metaData = new HashMap<String, Object>();
        metaData.put("last_activity", timeSpendOnServer);
        metaData.put("num_activity", activities);
        auth.addUUID(metaData);
        safeCallAPI("report_activity", metaData);
    }

    public Map<String, Object> getConfiguration(String flavor) throws RemoteServerException {
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("version", Application.getVersion());
        params.put("flavor", flavor);
        params.put("platform", NativeHelper.platform());
        params.put("os_version", NativeHelper.getOSVersion());
        Authentication.getInstance().addUUID(params);
        return getAPIResponse("get_configuration", params);
    }

    /**
      * Get metaData of a collection of files (playlist) as an atomic request to the remote server
      * 
      * @param files
      *            files that belong to the iTunes playlist
      * @param chunks
      *            the metaData chunks of the playlist
      * @param progressDispatcher
      *            dispatcher for the progress bar
      * @param offset
      *            offset in the progress bar
      * @param progressDispatcherOffset
      *            base offset in the progress bar
      * @return true if any of the requested metaData chunks is downloaded
      * @throws IOException
      *             generated on disk
      */
    protected boolean getMetadataChunk(List<RemoteFile> files, List<Chunk> chunks,
            ProgressDispatcher progressDispatcher, long offset, long progressDispatcherOffset) throws IOException {

        List<Long> remoteIds = new ArrayList<Long>();
        List<Long> offsets = new ArrayList<Long>();
        List<Long> sizes = new ArrayList<Long>();
        List<String> digests = new ArrayList<String>();

        for (int i = 0; i < files.size(); i++) {
            RemoteFile file = files.get(i);
            Chunk chunk = chunks.get(i);
            remoteIds.add(file.getRemoteId());
            offsets.add(chunk.getPositionStart());
            sizes.add(chunk.getSize());
            digests.add(file.getServerDigest());
        }
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("ids", remoteIds);
        params.put("offsets", offsets);
        params.put("sizes", sizes);
        params.put("digests", digests);

        boolean result = false;

        HttpResponse httpResponse = null;
        try {
            // Request lists are parallel: entry i of ids, offsets, sizes and digests describe the
            // same chunk.
            httpResponse = callAPI("download_multi", params, null, true, 60 * 1000);
            log.debug("GET_CHUNK:: Fetching metatachunks for " + remoteIds.size() + " files");

            int status = httpResponse.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new RemoteServerException("Error getting chunk", status);
            }

            InputStream inStream = httpResponse.getEntity().getContent();
            byte[] buffer = new byte[BUFFER_SIZE];
            // Reads sizes[i] bytes per entry in request order, so the body must be the ranges back
            // to back in that order.
            for (int i = 0; i < files.size(); i++) {
                RemoteFile file = files.get(i);
                log.debug("Fetching metadata for " + file.toString());
                StreamingRandomAccessFile streamFile = null;
                FileLock lock = new FileLock(file);
                // One file at a time is locked while its bytes are written.
                lock.acquire();
                RemoteFile remoteFile = file.reload();
                try {
                    if (remoteFile == null) {
                        // A deleted file's bytes are still read and dropped, so the next entry
                        // starts at the right place.
                        skipBytes(inStream, sizes.get(i));
                        continue;
                    }
                    String digest = digests.get(i);
                    // Written only when the server digest is unchanged and there are no local
                    // content changes; otherwise the bytes are skipped.
                    if (!remoteFile.getIsLocalContentChanged() && remoteFile.getServerDigest().equals(digest)) {
                        streamFile = new StreamingRandomAccessFile(remoteFile, "rw");
                        long lenToRead = sizes.get(i), totalRead = 0;
                        long metaDataOffset = offsets.get(i);
                        int len = 0;
                        // Reads at most one buffer or what is left of this entry.
                        while (lenToRead != 0
                                && (len = inStream.read(buffer, 0, (int) (lenToRead > buffer.length ? buffer.length
                                                        : lenToRead))) != -1) {
                            streamFile.write(buffer, len, metaDataOffset);
                            metaDataOffset += len;
                            lenToRead -= len;
                            totalRead += len;
                            ThrottleManager.requestBandwidth(len, true);
                            // A pause stops the whole response, and chunks already finished keep
                            // their acquired flag.
                            if (SyncManager.getInstance().isTransferPausedOrFinished()) {
                                throw new OperationCanceledException(
                                        "Another operation requested for this to stop");
                            }
                        }

                        // A chunk counts as acquired only when all its bytes arrived; a short
                        // stream leaves it pending.
                        if (lenToRead == 0) {
                            Chunk chunk = chunks.get(i);
                            chunk.setAcquired(true);
                            chunk.save();
                            result = true;
                        }
                    } else {
                        skipBytes(inStream, sizes.get(i));
                    }
                } finally {
                    if (streamFile != null) {
                        streamFile.close();
                    }
                    log.debug("Finished writing " + remoteFile);
                    lock.release();
                }
            }
            inStream.close();
        } finally {
            finishResponse(httpResponse);
        }
        return result;
    }

    private void skipBytes(InputStream inStream, long toSkip) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        // Reads and discards; stops early if the stream ends.
        while (toSkip > 0 && (len = inStream.read(buffer, 0, (int) Math.min(toSkip, buffer.length))) != -1) {
            toSkip -= len;
        }
    }

    protected HttpResponse callAPI(String method, Map<String, Object> params) throws RemoteServerException {
        return callAPI(method, params, null);
    }

    protected HttpResponse callAPI(String method, Map<String, Object> params, RemoteFile file)
            throws RemoteServerException {
        // Signed by default.
        return callAPI(method, params, file, true);
    }

    protected HttpResponse callAPI(String method, Map<String, Object> params, RemoteFile file, boolean doAuth)
            throws RemoteServerException {
        // Uses the default 15 s read timeout.
        return callAPI(method, params, file, doAuth, DEFAULT_HTTP_TIMEOUT);
    }

    /**
     * Call API with a map of requested params to some method
     * 
     * @param method
     *            request method
     * @param params
     *            map of request params to name
     * @param file
     *            context RemoteFile
     * @return HttpResponse
     * @throws RemoteServerException
     *             on the server side
     */
    protected HttpResponse callAPI(String method, Map<String, Object> params, RemoteFile file, boolean doAuth, int timeout)
            throws RemoteServerException {
        // A null map is replaced when signing, so the signature always has a map to go into.
        if (doAuth) {
            if (params == null) {
                params = new HashMap<String, Object>();
            }
            auth.addSignature(params);
        }
        HttpPost post = new HttpPost();
        // Only file-bound calls are registered for cancellation.
        if (file != null) {
            activeMethods.put(file, post);
        }
        try {
            return executeRequest(post, null, method, params, timeout);
        } catch (IOException e) {
            // catching IO exception here be cause executeReq can
            // throw IO and we need to check online/offline status
            if (!(method.startsWith("get_server_info_") || method.equals("get_server_farms"))) {
                // Server discovery calls do not trigger the ping check. For others, a failed ping
                // lets ServerOfflineException escape instead of the wrapper.
                checkOffline();
            }
            throw new RemoteServerException(e.getMessage());
        } finally {
            if (file != null) {
                activeMethods.remove(file);
            }
        }
    }

    /**
     * Call an API and parse its response map
     * 
     * @param method
     *            the API method to be called
     * @param params
     *            the params sent with the request
     * @return the response map received the remote server
     * @throws RemoteServerException
     *             on the server side
     */
    protected Map<String, Object> getAPIResponse(String method, Map<String, Object> params) throws RemoteServerException {
        HttpResponse httpResponse = null;
        try {
            httpResponse = callAPI(method, params);
            int code = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            // Any status but 200 throws; the body is always consumed in finally.
            if (code == HttpStatus.SC_OK) {
                return APIHelper.getResponseMap(entity.getContent());
            }
            throw new RemoteServerException("Server returned failure for: " + method + ", statusCode: " + code);
        } catch (IOException e) {
            // RemoteServerException is itself an IOException and is rethrown unchanged.
            if (e instanceof RemoteServerException) {
                throw (RemoteServerException) e;
            }
            throw new RemoteServerException("Couldn't get inputstream for: " + method);
        } finally {
            finishResponse(httpResponse);
        }
    }

    /**
     * Execute an HTTP request with operational specific parameters
     * 
     * @param request
     *            the HTTP request to execute
     * @param servername
     *            the server name if any
     * @param method
     *            remote API method, if any
     * @param params
     *            map of request params to name
     * @param timeout
     *            the time period to wait the response of the request
     * @return HttpResponse
     * @throws IOException
     * @throws RemoteServerException
     *             on the server side
     */
    public HttpResponse executeRequest(HttpRequestBase request, String servername, String method, Map<String, Object> params, int timeout)
            throws IOException {

        HttpParams methodParams = request.getParams();

        // The socket read timeout is per request; the connect timeout is always 10 s.
        methodParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
        methodParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, DEFAULT_CONNECTION_TIMEOUT);

        // Pooled connections are checked before reuse, so a dead kept-alive one is not used.
        HttpConnectionParams.setStaleCheckingEnabled(methodParams, true);
        request.setParams(methodParams);
        HttpResponse httpResponse = null;
        try {
            // A null method means the request's URI must already be set.
            if (method != null) {
                setURLAndParams(request, servername, method, params);
            }

            httpResponse = getClient().execute(request);
            // Any HTTP response, whatever its status, counts as being online.
            ConnectionHandler.setOffline(false);
            networkErrorCount = 0;

            return httpResponse;
        } catch (IOException e) {
            // If a server other than the main domain failed, resync the server settings and try again
            finishResponse(httpResponse);
            // Only when no server was named and the request went to a host other than the main
            // domain: server settings are synced and the request is sent once more. A second
            // failure propagates.
            if (servername == null && !(request.getURI().getAuthority().equals(Authentication.getInstance().domain))) {
                log.debug("this particular server appears offline, resyncing ServerSettings (" + method + ")");
                ServerSettings.syncFromServer();
                if (method != null) {
                    setURLAndParams(request, servername, method, params);
                }
                // The online flag is set again after a successful retry, but the error counter is
                // left alone.
                httpResponse = getClient().execute(request);
                ConnectionHandler.setOffline(false);
                return httpResponse;
            }
            throw e;
        }
    }

    /**
     * Convenient method for executeRequest using default HTTP timeout
     * 
     * @param method
     *            the request to execute
     * @return HttpResponse
     * @throws IOException
     * @throws RemoteServerException
     *             on the server side
     */
    public HttpResponse executeRequest(HttpRequestBase method) throws IOException {
        return executeRequest(method, null, null, null, DEFAULT_HTTP_TIMEOUT);
    }

    /**
     * Execute an HTTP request for a remote API method with the given parameters
     * 
     * @param method
     *            the request to execute
     * @param apiMethod
     *            the remote API method
     * @param params
     *            HTTP request parameters
     * @return HttpResponse
     * @throws IOException
     * @throws RemoteServerException
     *             on the server side
     */
    public HttpResponse executeRequest(HttpRequestBase method, String apiMethod, Map<String, Object> params)
            throws IOException {
        return executeRequest(method, null, apiMethod, params, DEFAULT_HTTP_TIMEOUT);
    }

    /**
     * Set an HTTP method for the API call and set parameters on the server to process the request
     * 
     * @param method
     *            method to call if any
     * @param servername
     *            server name if any
     * @param remoteMethod
     *            remote method to call on the remote server
     * @param params
     *            params to be used
     * @throws UnsupportedEncodingException
     * @throws RemoteServerException
     *             on the server side
     */
    protected void setURLAndParams(HttpRequestBase method, String servername, String remoteMethod,
            Map<String, Object> params) throws UnsupportedEncodingException, RemoteServerException {
        // Requests without a body carry the params in the entity,
        // others carry them in the URI
        boolean doAddParams = true;
        if (method instanceof HttpEntityEnclosingRequest) {
            HttpEntityEnclosingRequest req = (HttpEntityEnclosingRequest) method;
            // Only a POST with no body yet gets the params as its body; a POST that already has
            // one, and every GET, carries them in the query string.
            if (req.getEntity() == null) {
                doAddParams = false;
                HttpEntity entity = APIHelper.convertParamsToEntity(params);
                if (entity != null) {
                    req.setEntity(entity);
                }
            }
        }

        // If the params went into the entity, leave them out of the URI
        if (doAddParams) {
            // The host comes from auth, with servername choosing a specific server when given.
            method.setURI(APIHelper.createURI(auth.getAPIURL(remoteMethod, servername), params));
        } else {
            method.setURI(APIHelper.createURI(auth.getAPIURL(remoteMethod, servername), null));
        }
    }

    /**
     * Rename the conflicted files
     * 
     * @param file
     *            the file to safely replace the local version
     * @return the string path of the saved file
     * @throws RemoteServerException
     *             on the server side
     */
    protected String renameConflictedFile(RemoteFile file) throws RemoteServerException {
        // The conflict copy goes in the same folder as the original.
        String fullPath = file.getRemotePath(true);
        String parentPath = "";
        if (fullPath.lastIndexOf('/') != -1) {
            parentPath = fullPath.substring(0, fullPath.lastIndexOf('/'));
        }
        // A file at the root gets "/" as its folder, for both "a.txt" and "/a.txt".
        if (parentPath.length() == 0 || parentPath.charAt(parentPath.length() - 1) != '/') {
            parentPath += '/';
        }
        String fileName = fullPath.substring(fullPath.lastIndexOf('/') + 1);
        int index = fileName.lastIndexOf('.');
        // The suffix goes before the last dot: with user u, "/docs/report.pdf" becomes
        // "/docs/report(u local changes).pdf". A name with no dot gets it at the end, and
        // ".bashrc" becomes "(u local changes).bashrc".
        String postfix = i18n.tr("({0} local changes)", UserSettings.getUsername());
        // Insert the postfix before the extension, if any
        String newFileName = (index == -1) ? fileName + postfix : fileName.substring(0, index) + postfix
                + fileName.substring(index);
        String shardKey = file.getShardKey();

        // Each candidate costs one exists request to the server.
        boolean exists = exists(parentPath + newFileName, file.getRemoteId(), shardKey);
        int i = 2;
        // Continue incrementing i till we get a file name that doesn't exist
        while (exists) {
            postfix = i18n.tr("({0} local changes {1})", UserSettings.getUsername(), i);
            newFileName = (index == -1) ? fileName + postfix : fileName.substring(0, index) + postfix
                    + fileName.substring(index);
            // Later candidates add a counter starting at 2 and are checked with remote id -1.
            exists = exists(parentPath + newFileName, new Long(-1), shardKey);
            i++;
        }
        return parentPath + newFileName;
    }

    public void finishResponse(HttpResponse httpResponse) {
        // Safe to call with null or for responses without a body.
        if (httpResponse == null || httpResponse.getEntity() == null) {
            return;
        }

        try {
            // Consuming the body returns the connection to the pool; errors are only logged.
            httpResponse.getEntity().consumeContent();
        } catch (IOException e) {
            log.warn("Exception while consuming content", e);
        }
    }

    private void getAncestorUploadState(RemoteFile parentFile, int level, Map<String, Object> state) {
        if (parentFile == null) {
            return;
        }
        // A parent that has not been uploaded and is not ignored lets the walk go on upward; any
        // other parent marks the state not ready and stops it.
        if (!parentFile.hasUploadBefore() && !parentFile.shouldIgnore()) {
            if (!parentFile.isOnServer()) {
                // Overwritten at each higher missing parent, so it ends as the farthest missing
                // one; a missing parent at level 1 and one at level 2 leave 2.
                state.put(LEVEL, level);
            }
            getAncestorUploadState(parentFile.getParentFile(), level + 1, state);
        } else {
            // Reaching a null parent without such an ancestor leaves NOT_READY unset.
            state.put(NOT_READY, true);
        }
    }

    /**
     * Send a request to remote server by catching possible exceptions
     * 
     * @param method
     *            method to call if any
     * @param params
     *            params to be used
     */
    private void safeCallAPI(String method, Map<String, Object> params) {
        HttpResponse httpResponse = null;
        try {
            // RemoteServerException is an IOException too, so every failure is swallowed here.
            httpResponse = callAPI(method, params);
        } catch (IOException e) {
            log.error("error calling api: " + method, e);
        } finally {
            finishResponse(httpResponse);
        }
    }

    /**
     * Non-standard status codes used by the server's file API.
     */
    protected enum AdditionalHttpStatus {
        SUCCESS_FILE_NOT_ON_SERVER(602), // We want the client to create the file
        FAIL_FILE_NOT_ON_SERVER(604); // File not on the server. Download would fail
        int value;

        private AdditionalHttpStatus(int value) {
            this.value = value;
        }

        protected int getValue() {
            return this.value;
        }
    }
}
