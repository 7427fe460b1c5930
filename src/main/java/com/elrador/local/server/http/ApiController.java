package com.elrador.local.server.http;

import com.elrador.analytics.ConnectionMetrics;
import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.local.server.metadata.music.LocalServerMusicPlaylist;
import com.elrador.local.server.metadata.photo.ApplicationDirectory;
import com.elrador.local.server.metadata.photo.LocalServerPhotoAlbum;
import com.elrador.local.server.streaming.MediaStreamingService;
import com.elrador.local.server.streaming.audio.AudioTranscodingService;
import com.elrador.local.server.streaming.video.DownloadVideoTranscodingService;
import com.elrador.local.server.streaming.video.FLVVideoTranscodingService;
import com.elrador.local.server.streaming.video.hls.M3U8PlaylistService;
import com.elrador.local.server.streaming.video.hls.M3U8SubPlaylistService;
import com.elrador.local.server.streaming.video.hls.M3U8VideoSegmentService;
import com.elrador.remote.APIClient;
import com.elrador.remote.Authentication;
import com.elrador.util.APIHelper;
import com.elrador.util.Dimensions;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * The /api/* actions a phone or browser client calls. Every action but ping must carry the
 * api_key, token and signature that Authentication.addSignature makes.
 */
public class ApiController extends Controller {

    /**
     * Used for width or height when the request leaves it out; width=320 alone asks for 320 by
     * 160.
     */
    private static final int DEFAULT_THUMBNAIL_SIZE = 160;

    private final LocalServerFileService lsfService = LocalServerFileService.getInstance();
    private final LocalServerMetadataService metadataService = LocalServerMetadataService.getInstance();

    /** Streaming services for video files, tried in this order for each requested format. */
    private final MediaStreamingService[] videoServices = {
            new M3U8PlaylistService(), new M3U8SubPlaylistService(), new M3U8VideoSegmentService(),
            new FLVVideoTranscodingService(), new DownloadVideoTranscodingService() };

    /** Streaming services for all other files. */
    private final MediaStreamingService[] audioServices = { AudioTranscodingService.getInstance() };

    /**
     * Ranks each action: ping, list and get_info get 2, the actions that send file bytes
     * (get_thumbnail, stream, download) get 0, and every other name, unknown ones included, gets
     * 1.
     */
    @Override
    protected int getPriority(String action) {
        if ("ping".equals(action) || "list".equals(action) || "get_info".equals(action)) {
            return 2;
        }
        if ("get_thumbnail".equals(action) || "stream".equals(action) || "download".equals(action)) {
            return 0;
        }
        return 1;
    }

    /**
     * ping skips every check and is not reported to the connection metrics. Any other action with
     * an unknown api_key, an empty or missing token, or a failing signature gets a 401 answer and
     * false. Actions that pass are reported to ConnectionMetrics before true is returned.
     */
    @Override
    protected boolean beforeFilter(HttpServletRequest request, HttpServletResponse response, String action) throws IOException {
        if ("ping".equals(action)) {
            return true;
        }
        String apiKey = request.getParameter("api_key");
        String token = request.getParameter("token");
        Map<String, String> params = new HashMap<String, String>();
        // getParameter gives only the first value of a repeated name, so later values of that name
        // never reach the signature check.
        for (Object name : request.getParameterMap().keySet()) {
            params.put((String) name, request.getParameter((String) name));
        }
        if (APIClient.getClientForKey(apiKey) == null || StringUtils.isEmpty(token)
                || !Authentication.checkSignature(params)) {
            send(request, response, HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        ConnectionMetrics.getInstance().reportConnection(request);
        return true;
    }

    public void ping(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String serverId = request.getParameter("server_id");
        // With no server_id, or an empty one, the answer is always this server's id; a server_id
        // naming a different server gets 404.
        if (StringUtils.isNotEmpty(serverId) && !serverId.equals(LocalServer.getServerId())) {
            sendNotFound(request, response);
            return;
        }
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("server_id", LocalServer.getServerId());
        sendOk(request, response, content);
    }

    public void get_storage_info(HttpServletRequest request, HttpServletResponse response) throws IOException {
        sendOk(request, response, lsfService.getStorageInfo());
    }

    public void list(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LocalServerFile lsf = resolveLocalServerFile(request);
        if (lsf == null) {
            sendNotFound(request, response);
            return;
        }
        sendOk(request, response, lsf.getInfo(true, false));
    }

    public void get_info(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LocalServerFile lsf = resolveLocalServerFile(request);
        if (lsf == null) {
            sendNotFound(request, response);
            return;
        }
        sendOk(request, response, lsf.getInfo(false, true));
    }

    /**
     * The bytes of a file, with Range support, from the static file servlet.
     */
    public void download(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LocalServerFile lsf = resolveLocalServerFile(request);
        // Directories and paths that resolve to nothing get 404 before the request reaches the
        // static file servlet.
        if (lsf == null || lsf.isDir()) {
            sendNotFound(request, response);
            return;
        }
        HttpInterface.getInstance().forwardToStaticFileServlet(request, response, lsf);
    }

    /**
     * Hands the request to the first streaming service that writes one of the requested formats,
     * taken in the client's order; with none that fits, the request is refused with 406.
     */
    public void stream(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        LocalServerFile lsf = resolveLocalServerFile(request);
        if (lsf == null || lsf.isDir()) {
            sendNotFound(request, response);
            return;
        }
        // The format parameter may repeat, and each value may be comma separated:
        // format=x,y&format=z gives [x, y, z] in that order.
        List<String> formats = new ArrayList<String>();
        String[] values = request.getParameterValues("format");
        if (values != null) {
            for (String value : values) {
                Collections.addAll(formats, StringUtils.split(value, ","));
            }
        }
        // Video files use the five video services; files of any other category use the single
        // audio transcoder.
        MediaStreamingService[] services = lsf.getCategory() == FileCategory.Video ? videoServices : audioServices;
        // The client's order comes before the service order: the first format that any service
        // accepts is served, even if a later format would suit an earlier service. With no format
        // parameter the loop does nothing and the answer is 406.
        for (String format : formats) {
            for (MediaStreamingService service : services) {
                // Each format is offered alone, so a service is judged on that one format only.
                if (service.canWriteFormat(lsf, Collections.singletonList(format))) {
                    service.service(lsf, request, response);
                    return;
                }
            }
        }
        send(request, response, HttpServletResponse.SC_NOT_ACCEPTABLE);
    }

    public void get_thumbnail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LocalServerFile lsf = resolveLocalServerFile(request);
        if (lsf == null) {
            sendNotFound(request, response);
            return;
        }
        Dimensions size = new Dimensions(
                (int) APIHelper.getLongValueOf(request.getParameter("width"), DEFAULT_THUMBNAIL_SIZE),
                (int) APIHelper.getLongValueOf(request.getParameter("height"), DEFAULT_THUMBNAIL_SIZE));
        RenderedImage image;
        try {
            image = lsf.getThumbnail(size);
        } catch (TimeoutException e) {
            sendTimeout(request, response);
            return;
        }
        if (image == null) {
            sendNotFound(request, response);
            return;
        }
        // JPEG has no alpha channel, so images with transparency are written as PNG.
        String format = image.getColorModel().hasAlpha() ? "png" : "jpeg";
        response.setContentType("image/" + format);
        ImageIO.write(image, format, response.getOutputStream());
    }

    /**
     * Resumable upload into a file. Without a "file" part it only answers the offset to resume
     * at; with one it writes the part at "offset" and, when "complete" is true, puts the file in
     * place.
     */
    public void update_file(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LocalServerFile lsf = resolveLocalServerFile(request);
        if (lsf == null) {
            // A new file: its record is kept while it is being updated.
            lsf = lsfService.findByPathSafe(request.getParameter("path"), true, true);
        }
        // Directories cannot be written to, and a path that neither lookup finds gets 404.
        if (lsf == null || lsf.isDir()) {
            sendNotFound(request, response);
            return;
        }
        // Runs before any write. Its result is the offset answered when the request carries no
        // part, so a client can ask where to resume.
        long offset = lsfService.prepareUpdate(lsf);
        Object part = request.getAttribute("file");
        if (part instanceof File) {
            File data = (File) part;
            // An offset parameter overrides the prepared offset for this part only.
            offset = APIHelper.getLongValueOf(request.getParameter("offset"), offset);
            InputStream in = new FileInputStream(data);
            try {
                // The stream is closed even when update throws.
                lsfService.update(lsf, in, offset, Boolean.parseBoolean(request.getParameter("complete")));
            } finally {
                in.close();
            }
            // The answered offset is where the next part starts: a 1000-byte part written at
            // offset 4096 answers 5096.
            offset += data.length();
        }
        Map<String, Object> content = lsf.getInfo(false, false);
        content.put("offset", offset);
        sendOk(request, response, content);
    }

    public void get_changed_metadata(HttpServletRequest request, HttpServletResponse response) throws IOException {
        FileCategory cat = getCategory(request);
        if (cat == null) {
            sendNotFound(request, response);
            return;
        }
        // When a parameter is absent, last_id defaults to 0, change to -2 and limit to -1, and the
        // playlist and photo album actions below use the same defaults.
        long lastId = APIHelper.getLongValueOf(request.getParameter("last_id"), 0);
        long change = APIHelper.getLongValueOf(request.getParameter("change"), -2);
        long limit = APIHelper.getLongValueOf(request.getParameter("limit"), -1);
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("metadata", getInfos(metadataService.getChangedMetadata(cat, lastId, change, limit)));
        // Music requests from clients that BackwardsCompatibilityHacks marks also get the changed
        // playlists, read with the same last_id, change and limit.
        if (cat == FileCategory.Music && new BackwardsCompatibilityHacks(request).includePlaylistsInChangedSongs()) {
            content.put("playlists", getPlaylistInfos(metadataService.getChangedPlaylists(lastId, change, limit)));
        }
        sendOk(request, response, content);
    }

    public void get_changed_playlists(HttpServletRequest request, HttpServletResponse response) throws IOException {
        long lastId = APIHelper.getLongValueOf(request.getParameter("last_id"), 0);
        long change = APIHelper.getLongValueOf(request.getParameter("change"), -2);
        long limit = APIHelper.getLongValueOf(request.getParameter("limit"), -1);
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("playlists", getPlaylistInfos(metadataService.getChangedPlaylists(lastId, change, limit)));
        sendOk(request, response, content);
    }

    public void get_changed_photo_albums(HttpServletRequest request, HttpServletResponse response) throws IOException {
        long lastId = APIHelper.getLongValueOf(request.getParameter("last_id"), 0);
        long change = APIHelper.getLongValueOf(request.getParameter("change"), -2);
        long limit = APIHelper.getLongValueOf(request.getParameter("limit"), -1);
        // Read once and passed to every album's getInfo, not looked up again for each album.
        List<File> excludedPaths = ApplicationDirectory.getCachedExcludedPaths();
        List<Map<String, Object>> albums = new ArrayList<Map<String, Object>>();
        for (LocalServerPhotoAlbum album : metadataService.getChangedPhotoAlbums(lastId, change, limit)) {
            albums.add(album.getInfo(excludedPaths));
        }
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("albums", albums);
        sendOk(request, response, content);
    }

    /**
     * The children of the metadata node "id", or the top-level nodes without an id.
     */
    public void get_metadata_children(HttpServletRequest request, HttpServletResponse response) throws IOException {
        FileCategory cat = getCategory(request);
        long id = APIHelper.getLongValueOf(request.getParameter("id"), -1);
        // A missing or negative id skips the lookup and leaves meta null, which
        // getMetadataChildren receives for the top level. An unknown category, or a non-negative
        // id that finds nothing, gets 404.
        LocalServerMetadata meta = (cat == null || id < 0) ? null : metadataService.getMetadataByID(id, cat);
        if (cat == null || (id >= 0 && meta == null)) {
            sendNotFound(request, response);
            return;
        }
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("metadata", getInfos(metadataService.getMetadataChildren(meta, cat)));
        sendOk(request, response, content);
    }

    public void get_metadata_ancestors(HttpServletRequest request, HttpServletResponse response) throws IOException {
        FileCategory cat = getCategory(request);
        long id = APIHelper.getLongValueOf(request.getParameter("id"), -1);
        // Unlike get_metadata_children, an id is needed here: a missing id is looked up as -1, and
        // a null category or a lookup that finds nothing gets 404.
        LocalServerMetadata meta = cat == null ? null : metadataService.getMetadataByID(id, cat);
        if (meta == null) {
            sendNotFound(request, response);
            return;
        }
        Map<String, Object> content = new HashMap<String, Object>();
        content.put("metadata", getInfos(metadataService.getMetadataAncestors(meta)));
        sendOk(request, response, content);
    }

    public void get_metadata_counts(HttpServletRequest request, HttpServletResponse response) throws IOException {
        sendOk(request, response, new HashMap<String, Object>(metadataService.getMetadataCounts()));
    }

    public void find_music_album(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> content = new HashMap<String, Object>();
        // getParameter returns null for an absent name, so any of the three names may reach
        // findMusicAlbum as null.
        content.put("metadata", getInfos(metadataService.findMusicAlbum(request.getParameter("album_artist"),
                request.getParameter("artist"), request.getParameter("album"))));
        sendOk(request, response, content);
    }

    /**
     * The category named by its value in the "category" parameter, or null.
     */
    private FileCategory getCategory(HttpServletRequest request) {
        return FileCategory.getFileType((int) APIHelper.getLongValueOf(request.getParameter("category"), -1));
    }

    /**
     * Keeps the order of the input list; an empty list gives an empty result, not an error.
     */
    private List<Map<String, Object>> getInfos(List<? extends LocalServerMetadata> metadata) {
        List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
        for (LocalServerMetadata meta : metadata) {
            infos.add(meta.getInfo());
        }
        return infos;
    }

    private List<Map<String, Object>> getPlaylistInfos(List<LocalServerMusicPlaylist> playlists) {
        List<Map<String, Object>> infos = new ArrayList<Map<String, Object>>();
        for (LocalServerMusicPlaylist playlist : playlists) {
            // Every playlist goes through getInfo(true), both in get_changed_playlists and in the
            // music branch of get_changed_metadata.
            infos.add(playlist.getInfo(true));
        }
        return infos;
    }
}
