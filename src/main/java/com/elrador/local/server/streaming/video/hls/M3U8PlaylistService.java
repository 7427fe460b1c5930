/*
 * Serves the top-level HLS playlist for a video file. service picks a cache key, reuses a playlist
 * already stored under it or builds one with generatePlaylist, then writes it as Apple mpegurl.
 * generatePlaylist returns either a single segment list from M3U8SubPlaylistService or a master
 * playlist in which outputVariant adds one signed stream URL per quality preset.
 */
package com.elrador.local.server.streaming.video.hls;

import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.local.server.streaming.MediaRequest;
import com.elrador.local.server.streaming.MediaStreamingService;
import com.elrador.local.server.streaming.TranscodeCore;
import com.elrador.local.server.streaming.TranscodeCore.OutputFormat;
import com.elrador.local.server.streaming.TranscodeParams.QualityPreset;
import com.elrador.remote.Authentication;
import com.elrador.util.APIHelper;
import com.elrador.util.LRUCache;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class M3U8PlaylistService extends MediaStreamingService {

    /**
     * Videos this long in seconds or shorter get no extra variants, since the check is strictly
     * greater than.
     */
    private static final double MIN_LENGTH_FOR_VARIANTS = 60d;
    /**
     * Shared by all requests, so every access goes through the synchronized block in service.
     */
    private final LRUCache<String, String> cache = new LRUCache<String, String>(20);

    public boolean canWriteFormat(LocalServerFile lsf, Collection<String> formats) {
        return formats.contains(OutputFormat.M3U8.getName());
    }

    public void service(LocalServerFile lsf, HttpServletRequest req,
            HttpServletResponse resp) throws IOException {
        // the cache key is the request's nonce, or the file id and the
        // current time if no nonce was given
        String cacheKey = StringUtils.defaultIfEmpty(
                req.getParameter("nonce"),
                StringUtils.defaultIfEmpty(
                        req.getParameter("nounce"),
                        lsf.getId() + "-" + System.currentTimeMillis()));
        String playlist;
        // repeated requests with the same nonce get the same playlist
        synchronized (cache) {
            playlist = cache.get(cacheKey);
            // A null entry is a miss; without a nonce the key holds the current millisecond, so
            // such requests almost always miss and only add entries.
            if (StringUtils.isEmpty(playlist)) {
                playlist = generatePlaylist(lsf, req);
                cache.put(cacheKey, playlist);
            }
        }

        resp.setContentType("application/vnd.apple.mpegurl");
        resp.setCharacterEncoding("utf-8");
        resp.setHeader("Content-Disposition", "inline;filename=" + lsf.getName() + ".m3u8");
        // Uses the encoded byte count in the encoding just set, not the character count, so it
        // matches what the writer sends.
        resp.setContentLength(playlist.getBytes(resp.getCharacterEncoding()).length);
        resp.getWriter().print(playlist);
    }

    /**
     * Segments are 20 seconds for downloads and 5 otherwise; the initial quality always comes
     * first in the list.
     */
    private static String generatePlaylist(LocalServerFile lsf, HttpServletRequest req) throws IOException {
        MediaRequest mreq = new MediaRequest(lsf, req);
        List<QualityPreset> qualities = new LinkedList<QualityPreset>();
        QualityPreset initialQuality = mreq.getInitialQuality();
        qualities.add(initialQuality);
        int segmentSize = mreq.isDownload() ? 20 : 5;
        // we should only include the variant playlists only if we're not using
        // gstreamer and the user isn't specifically requesting downloads and
        // the video is long enough to warrant such complexity
        if (!TranscodeCore.useGstreamer() && !mreq.isDownload() && ((LocalServerVideoMetadata) lsf.getMetadata()).getLength() > MIN_LENGTH_FOR_VARIANTS) {
            Collection<QualityPreset> presets = mreq.getQualityRange();
            // The initial quality is already first in the list, so removing it here keeps it from
            // being listed twice.
            presets.remove(initialQuality);
            qualities.addAll(presets);
        }
        // if we don't have any variants return the sub playlist
        if (qualities.size() == 1) {
            QualityPreset preset = qualities.get(0);
            return M3U8SubPlaylistService.generatePlaylist(lsf, req, segmentSize,
                    preset.getBitrate(),
                    Math.min(mreq.getWidth(), preset.getMaxWidth()),
                    Math.min(mreq.getHeight(), preset.getMaxHeight()));
        }
        StringBuffer playlist = new StringBuffer("#EXTM3U\n");
        boolean audioOnly = false;
        // QUALITY_64 is appended after the loop so it is always the last variant, even when it was
        // the initial quality.
        if (qualities.contains(QualityPreset.QUALITY_64)) {
            qualities.remove(QualityPreset.QUALITY_64);
            audioOnly = true;
        }
        for (QualityPreset preset : qualities) {
            outputVariant(playlist, req, mreq, segmentSize, preset);
        }
        if (audioOnly) {
            outputVariant(playlist, req, mreq, segmentSize, QualityPreset.QUALITY_64);
        }
        return playlist.toString();
    }

    private static void outputVariant(StringBuffer playlist,
            HttpServletRequest req, MediaRequest mreq, int segmentSize, QualityPreset preset) {
        // BANDWIDTH is the preset bitrate times 1000, so a preset bitrate of 1500 gives
        // BANDWIDTH=1500000.
        playlist.append(String.format(
                "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=%d",
                preset.getBitrate() * 1000));
        // Only presets with a zero video bitrate get a CODECS attribute.
        if (preset.getMaxVideoBitrate() == 0) {
            // audio-only variant
            playlist.append(",CODECS=\"mp4a.40.34\"\n");
        } else {
            playlist.append("\n");
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("server_id", LocalServer.getServerId());
        params.put("file_id", mreq.getFile().getId());
        params.put("segment_size", segmentSize);
        params.put("bitrate", preset.getBitrate());
        params.put("width", Math.min(mreq.getWidth(),
                preset.getMaxWidth()));
        params.put("height", Math.min(mreq.getHeight(),
                preset.getMaxHeight()));
        params.put("max_width", mreq.getMaxWidth());
        params.put("max_height", mreq.getMaxHeight());
        params.put("format", "m3u8playlist");
        params.put("download", mreq.isDownload());
        // Audio index 0 is left out, while subtitle index 0 is sent; only negative subtitle
        // indexes are dropped.
        if (mreq.getAudioIndex() > 0) {
            params.put("audio_stream_index", mreq.getAudioIndex());
        }
        if (mreq.getSubtitleIndex() > -1) {
            params.put("subtitle_stream_index", mreq.getSubtitleIndex());
        }
        // Every parameter is set before signing, which uses the caller's api_key and token.
        Authentication.getInstance().addSignature(req.getParameter("api_key"),
                req.getParameter("token"), LocalServer.getServerId(),
                "stream", params);

        // A relative URL asking for format m3u8playlist, which
        // M3U8SubPlaylistService.canWriteFormat accepts.
        playlist.append("stream?");
        playlist.append(APIHelper.formatParams(params));
        playlist.append("\n");
    }
}
