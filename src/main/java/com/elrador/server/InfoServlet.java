/*
 * Answers local HTTP requests whose "action" parameter picks an operation on the sync client: file
 * context-menu queries and actions, icon overlay lookups, notification callbacks, sync triggers, a
 * proxy auto-config file, and diagnostic queries that are honoured only in debug mode. doPost
 * forwards to doGet, which switches on the action string and writes plain text or JSON through the
 * response writer; an unknown action or a failed check usually returns with an empty body. Paths
 * are resolved to RemoteFile records first by physical path and then by watched-folder lookup.
 * File actions are queued on one background executor, which shutdown stops.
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
import com.elrador.folderwatcher.CloudFolderWatcher;
import com.elrador.local.server.LocalServer;
import com.elrador.os.NativeHelper;
import com.elrador.sync.SyncInfo;
import com.elrador.sync.SyncManager;
import com.elrador.util.FileUtility;
import com.elrador.util.JSONWriter;
import com.elrador.util.RemoteTreeWalker;
import com.elrador.util.SafeRunnable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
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

    private static Log log = LogFactory.getLog(InfoServlet.class.getName());

    /**
     * A single thread means queued executeAction tasks run one at a time, in the order they were
     * submitted, and never on the request thread. The executor lives until shutdown calls
     * shutdownNow.
     */
    private ExecutorService _actionThreadExecutor =
            Executors.newSingleThreadExecutor();

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // POST is answered exactly like GET, so parameters may arrive in the query string or in a
        // form body.
        doGet(req, resp);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest ,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // Check for the action
        String action = req.getParameter("action");
        // A request without an action gets an empty response.
        if (action == null) {
            return;
        } else if (action.equals("pac")) {
            // The pac branch writes raw bytes through the output stream, so it is handled before
            // getWriter is called below; the servlet API does not allow both the writer and the
            // output stream on one response.
            streamPacFile(resp);
        } else {
            String[] paths = req.getParameterValues("path");
            // Only the first path decides how the whole set is resolved; an empty array is treated
            // like a missing parameter.
            String path = (paths != null && paths.length > 0) ? paths[0]
                    : null;
            String data = req.getParameter("data");

            Writer writer = resp.getWriter();
            JSONWriter jsonWriter = new JSONWriter();

            if (action.equals("desktop")) {
                Application.getInstance().open();
            } else if (action.equals("menuItems") ||
                    action.equals("executeAction")) {
                // Without any path parameter the menu and action requests get an empty body.
                if (paths == null) {
                    // Did not contain a path field.
                    return;
                }

                // We need to check if all or none of the files are under the
                // external filesystem.
                RemoteFile rFile = null;
                ArrayList<RemoteFile> rFiles = new ArrayList<RemoteFile>();
                ArrayList<File> files = new ArrayList<File>();
                boolean underExternal = false;

                if (path != null) {
                    // The lookup tries a file inside the synced tree first, then a file inside a
                    // watched external folder; underExternal is true only when the second lookup
                    // found it.
                    rFile = RemoteFile.getByPhysicalPath(path);
                    if (rFile == null) {
                        rFile = RemoteFile.getFileUnderWatch(new File(path),
                                false);
                        underExternal = (rFile != null);
                    }
                }

                boolean allRemoteFiles = (rFile != null);
                // If the first path maps to no RemoteFile, the request falls back to plain local
                // files, and that first file must be readable or the text "Unexpected action" is
                // returned.
                if (!allRemoteFiles && !(new File(path).canRead())) {
                    writer.write("Unexpected action");
                    return;
                }

                // Loop through all the paths to ensure they are all either
                // in filesystem or none are
                for (String loopPath : paths) {
                    // Every path must resolve the same way as the first: remote ones through the
                    // same lookup (external or physical), local ones must map to no RemoteFile and
                    // be readable. Any mismatch ends the request with an empty body, so a
                    // selection of one synced file plus one plain desktop file gets no menu and
                    // runs no action.
                    if (allRemoteFiles) {
                        RemoteFile loopFile = null;
                        if (underExternal) {
                            loopFile = RemoteFile.getFileUnderWatch(
                                    new File(loopPath), false);
                        } else {
                            loopFile =
                                    RemoteFile.getByPhysicalPath(loopPath);
                        }
                        if (loopFile == null) {
                            return;
                        }
                        rFiles.add(loopFile);
                    } else {
                        if (RemoteFile.getByPhysicalPath(loopPath) != null) {
                            return;
                        }

                        File file = new File(loopPath);
                        if (!file.canRead()) {
                            return;
                        }
                        files.add(file);
                    }
                }

                // The reply is a JSON object of the form {"menuItems": [...]}, built from
                // whichever list the loop filled.
                if (action.equals("menuItems")) {
                    Map<String, Object> menuItemsMap;

                    if (allRemoteFiles) {
                        menuItemsMap = generateMenuItems(rFiles, underExternal);
                    } else {
                        menuItemsMap = generateMenuItemsForFiles(files);
                    }

                    writer.write(jsonWriter.write(menuItemsMap));
                } else if (action.equals("executeAction")) {
                    // The action runs on a separate thread so the response
                    // is sent back right away.
                    _actionThreadExecutor.submit(new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            try {
                                if (allRemoteFiles) {
                                    ServletHelper.executeAction(rFiles,
                                            Integer.parseInt(data));
                                } else {
                                    ServletHelper.executeActionForFiles(files,
                                            Integer.parseInt(data));
                                }
                            } catch (NumberFormatException nfe) {
                                log.error("Cannot parse integer data.", nfe);
                            }
                        }
                    });
                }
            } else if (action.equals("getIconOverlayIndex")) {
                // The overlay lookup uses the same two-step resolution but has no local-file
                // fallback; unresolved paths get "Unexpected action".
                RemoteFile rFile = null;

                if (path != null) {
                    rFile = RemoteFile.getByPhysicalPath(path);
                    if (rFile == null) {
                        rFile = RemoteFile.getFileUnderWatch(new File(path),
                                false);
                    }
                }
                if (rFile == null) {
                    writer.write("Unexpected action");
                    return;
                }
                writer.write(ServletHelper.getIconOverlayIndex(rFile));
            } else if (action.equals("executeRemoteAction")) {
                RemoteFile rFile = null;

                if (path != null) {
                    // Here the path is looked up as a remote path with getByPath rather than a
                    // physical one, and the action runs on the request thread instead of the
                    // executor.
                    rFile = RemoteFile.getByPath(null, path);
                }
                if (rFile == null) {
                    writer.write("Unexpected Action");
                } else {
                    try {
                        ServletHelper.executeRemoteAction(rFile, Integer.parseInt(data));
                    } catch (NumberFormatException nfe) {
                        log.error("Cannot parse integer data.", nfe);
                    }
                }
            } else if (action.equals("notificationCallback")) {
                String callbackTypeStr = req.getParameter("callbackType");
                if (callbackTypeStr == null) {
                    log.error("No callback type specified.");
                    return;
                }

                // Every request parameter, including action and callbackType, is copied into the
                // map handed to the callback factory.
                Map<String, String> paramsMap = new HashMap<String, String>();
                @SuppressWarnings("unchecked")
                Enumeration<String> params = req.getParameterNames();
                while (params.hasMoreElements()) {
                    String parameterName = params.nextElement();
                    paramsMap.put(parameterName, req.getParameter(parameterName));
                }

                NotificationCallback.CallbackType callbackType =
                        NotificationCallback.CallbackType.getCallback(Integer.parseInt(callbackTypeStr));
                // An unknown numeric type gives a null CallbackType, which is logged the same way
                // as a factory that returns no callback.
                NotificationCallback callback = callbackType == null ? null :
                        NotificationCallback.getCallback(callbackType, paramsMap);
                if (callback == null) {
                    log.error("Callback type does not exist.");
                    return;
                }

                callback.execute();
            } else if (action.equals("startSync")) {
                // A download sync is requested before an upload.
                SyncManager.getInstance().forceSync();
                SyncManager.getInstance().forceUpload();
            } else if (AppSettings.isDebugMode()) {
                if (action.equals("destroyAndReset")) {
                    log.info("Deleting local and db");
                    RemoteFile.getRemoteRoot(null).deleteLocalAndDb();
                    RemoteFile.getRemoteRoot(null);

                    SyncInfo info = SyncInfo.getInstance();
                    // The last-synced time is reset to zero and saved before forceSync, so the
                    // sync that follows does not start from the old timestamp.
                    info.setLastSynced(0L);
                    info.save();

                    SyncManager.getInstance().forceSync();
                } else if (action.equals("getStorageLimit")) {
                    writer.write(String.valueOf(
                            Quota.getQuota().getStorageLimit()));
                } else if (action.equals("hasFilesToUpload")) {
                    // The cutoff is set five minutes past the current time, so changes stamped up
                    // to now, and slightly ahead of it, are counted.
                    long maxChangedTime =
                            System.currentTimeMillis() + 300000L;

                    boolean hasFilesToUpload = RemoteFile.getLocalChangeCount(
                            maxChangedTime) > 0;
                    // The count can include ignored files, so up to 100 entries from each of two
                    // getLocalChanged queries are checked, and the answer stays true only if one
                    // of them is not ignored recursively; for example, three changes that are all
                    // ignored give "false".
                    if (hasFilesToUpload) {
                        // Only changes that are not ignored count
                        List<RemoteFile> changed = RemoteFile.getLocalChanged(
                                true, maxChangedTime, 0L, 100);
                        changed.addAll(RemoteFile.getLocalChanged(
                                false, maxChangedTime, 0L, 100));
                        hasFilesToUpload = false;
                        for (RemoteFile file : changed) {
                            if (!file.shouldIgnoreRecursive()) {
                                hasFilesToUpload = true;
                                break;
                            }
                        }
                    }
                    writer.write(String.valueOf(hasFilesToUpload));
                } else if (action.equals("hasFilesToDownload")) {
                    writer.write(Boolean.toString(
                            RemoteFile.getNumFilesToSync() > 0));
                } else if (action.equals("isDeflated")) {
                    RemoteFile rFile = RemoteFile.getByPath(null, path);
                    if (rFile == null) {
                        return;
                    }
                    // A file is reported as deflated when it has no cached local copy.
                    writer.write(Boolean.toString(!rFile.isCached()));
                } else if (action.equals("chunk")) {
                    // Boolean.parseBoolean gives true only for "true" in any case, so a missing or
                    // other value turns chunking off.
                    MiscSettings.setAlwaysChunk(Boolean.parseBoolean(data));
                } else if (action.equals("testFwPath")) {
                    File elradorDir =
                            AppSettings.getConfigDirectory();
                    // The folder is created beside the configuration directory, in its parent,
                    // under a fixed name; the mkdir result is not checked, so an existing folder
                    // gives the same reply.
                    File fwTestNoExistFolder = new File(elradorDir.getParentFile(),
                            "__Zumo__Fw__Test__");
                    fwTestNoExistFolder.mkdir();
                    writer.write(fwTestNoExistFolder.getAbsolutePath());
                } else if (action.equals("forceUpload")) {
                    SyncManager.getInstance().forceUpload();
                } else if (action.equals("forceDeflate")) {
                    RemoteFile rFile = RemoteFile.getByPath(null, path);
                    if (rFile == null) {
                        return;
                    }

                    // A one-element array lets the anonymous walker set the result, which becomes
                    // true once any non-directory file deflates successfully; an IOException on
                    // one file is logged and the walk goes on.
                    final boolean[] success = new boolean[] { false };
                    new RemoteTreeWalker() {
                        @Override
                        public void processFile(RemoteFile file) {
                            try {
                                if (!file.getIsDir()) {
                                    log.info("Deflating file: " +
                                            file.getName());
                                    success[0] |= file.deflate(true);
                                }
                            } catch (IOException e) {
                                log.error("Failed to deflate file: " +
                                        file.getName(), e);
                            }
                        }
                    }.walk(rFile, true, false);
                    writer.write(Boolean.toString(success[0]));
                } else if (action.equals("getZumoPath")) {
                    if (path != null) {
                        RemoteFile rFile =
                                RemoteFile.getFileUnderWatch(new File(path),
                                        false);
                        // The literal text "null" is sent when the path is not inside a watched
                        // folder, and nothing is written when no path was given.
                        String zumoPath = (rFile == null) ? "null"
                                : rFile.getRemotePath();
                        log.info("linked folder path for: " + path + " is " + zumoPath);
                        writer.write(zumoPath);
                    }
                } else if (action.equals("isScanning")) {
                    writer.write(String.valueOf(
                            CloudFolderWatcher.getWatcher().hasFilesToScan()));
                } else if (action.equals("refreshPath")) {
                    log.debug("************Path is "+path);
                    // The path is cleaned before lookup, and a matching file is reported as
                    // modified externally so it gets picked up again.
                    RemoteFile rFile = RemoteFile.getByPath(null,
                            FileUtility.getCleanPath(path));
                    if (rFile != null) {
                        log.debug("Refreshing file "+rFile);
                        NativeHelper.reportExternalChanges(rFile, Constants.ExternalFsAction.MODIFIED);
                    }
                } else if (action.equals("getUserEmail")) {
                    writer.write(UserSettings.getEmail());
                } else if (action.equals("getServerId")) {
                    writer.write(LocalServer.getServerId());
                } else if (action.equals("getLocalServerPort")) {
                    writer.write(Integer.toString(LocalServer.getInstance()
                        .getHttpPort()));
                }
            }
        }
    }

    /**
     * The helper's array is wrapped under the "menuItems" key, the same shape that
     * generateMenuItems produces for remote files.
     */
    protected Map<String, Object> generateMenuItemsForFiles(
            ArrayList<File> files) {
        Map<String, Object> menuItemsJSON =
                new Hashtable<String, Object>();
        Object[] menuItems = ServletHelper.generateMenuItemsForFiles(files);
        menuItemsJSON.put("menuItems", menuItems);
        return menuItemsJSON;
    }

    /**
     * Generates a JSON object for menu items for remote files.
     * @param rFiles The files under the remote directory.
     * @param underExternal Whether they are all external.
     * @return A string-object map representing the menu item data.
     */
    protected Map<String, Object> generateMenuItems(
            ArrayList<RemoteFile> rFiles, boolean underExternal) {
        Map<String, Object> menuItemsJSON =
                new Hashtable<String, Object>();
        // The underExternal flag is passed through so the helper can build items for files in
        // watched folders rather than in the synced tree.
        Object[] menuItems = ServletHelper.generateMenuItems(rFiles,
                underExternal);
        menuItemsJSON.put("menuItems", menuItems);
        return menuItemsJSON;
    }

    public boolean shutdown() {
        // shutdownNow interrupts a running action and drops queued ones; the method reports
        // success in every case.
        _actionThreadExecutor.shutdownNow();
        return true;
    }

    public void reset() {
    }

    public void onStartup() {
    }

    /**
     * Streams the PAC file only when the system auto-proxy URL is a file URL naming an existing
     * file; a malformed URL, another protocol or a missing file leaves the response empty.
     */
    public void streamPacFile(HttpServletResponse resp)
            throws IOException {
        String itemURL = NativeHelper.getAutoProxyURL();
        URL url;

        try {
            url = new URL(itemURL);
        } catch (MalformedURLException e) {
            return;
        }

        if (url.getProtocol().equals("file")) {
            File file = new File(url.getPath());
            if (!file.exists()) {
                return;
            }

            resp.setContentType("application/x-ns-proxy-autoconfig");
            // The file length is cast to int for the header, so a file over 2 GB would report a
            // wrong length.
            resp.setContentLength((int) file.length());

            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                out = new BufferedOutputStream(resp.getOutputStream());
                byte[] buf = new byte[1024];
                int read;

                // read returns -1 at end of stream, so the loop stops there; the bytes are copied
                // in 1024-byte blocks.
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                }
            }
        }
    }
}
