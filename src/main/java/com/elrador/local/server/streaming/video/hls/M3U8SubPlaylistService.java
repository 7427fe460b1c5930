/*
 * Builds and serves an HLS media playlist listing one signed .ts segment URL per segment of a
 * video. service takes segment length, bitrate and size from the request itself, while
 * M3U8PlaylistService calls the static generatePlaylist with values chosen per quality preset.
 * Each segment URL asks for format m3u8segment with its segment index.
 */
package com.elrador.local.server.streaming.video.hls;

import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.local.server.streaming.MediaRequest;
import com.elrador.local.server.streaming.MediaStreamingService;
import com.elrador.local.server.streaming.TranscodeCore;
import com.elrador.remote.Authentication;
import com.elrador.util.APIHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class M3U8SubPlaylistService extends MediaStreamingService {

    public boolean canWriteFormat(LocalServerFile lsf, Collection<String> formats) {
        return formats.contains("m3u8playlist");
    }

    public void service(LocalServerFile lsf, HttpServletRequest req,
            HttpServletResponse resp) throws IOException {
        MediaRequest mreq = new MediaRequest(lsf, req);

        // The request's own segment length, bitrate and size are used, unlike calls from
        // M3U8PlaylistService, which pass preset-capped values.
        String playlist = generatePlaylist(lsf, req,
                mreq.getSegmentLength(), mreq.getBitrate(), mreq.getWidth(), mreq.getHeight());

        resp.setContentType("application/vnd.apple.mpegurl");
        resp.setCharacterEncoding("utf-8");
        resp.setHeader("Content-Disposition", "inline;filename=" + lsf.getName() + ".m3u8");

        resp.setContentLength(playlist.getBytes(resp.getCharacterEncoding()).length);
        resp.getWriter().print(playlist);
    }

    public static String generatePlaylist(LocalServerFile lsf, HttpServletRequest req,
            int segmentLength, int videoBitrate, int videoWidth, int videoHeight) throws IOException {

        // The overridden MediaRequest is only read for max size, download flag and stream indexes;
        // the size and bitrate in each URL come from the arguments.
        MediaRequest mreq = new MediaRequest(lsf, req);

        // Override MediaRequest params based on passed in arguments
        mreq.setSegmentLength(segmentLength);
        mreq.setBitrate(videoBitrate);
        mreq.setWidth(videoWidth);
        mreq.setHeight(videoHeight);

        mreq.setFormats(TranscodeCore.OutputFormat.M3U8.getExtension());

        /*
         * Creates a playlist which is a list of .ts segment urls, one per
         * segment length of the video
         */
        StringBuffer playlist = new StringBuffer("#EXTM3U\n");        
        // Target duration equals the nominal segment length, which no segment exceeds except
        // possibly the last one after rounding.
        playlist.append(String.format("#EXT-X-TARGETDURATION:%d\n", segmentLength));
        // Sequence starts at 0 to match the segment indexes put in the URLs below.
        playlist.append("#EXT-X-MEDIA-SEQUENCE:0\n");
        
        LocalServerVideoMetadata videoMetadata = (LocalServerVideoMetadata)
                lsf.getMetadata();
        
        // The last segment covers what the earlier full-length segments leave over, e.g. a
        // 60-second video with 5-second segments gives 12 segments, the last one 60 - 55 = 5
        // seconds long.
        int numSegments = (int)Math.ceil(videoMetadata.getLength()/segmentLength);
        //Last segment length should be the length of the video
        //- (numSegments - 1) * segmentLength (length of all other segments)
        int lastSegmentLength = (int)Math.ceil(videoMetadata.getLength() - 
        		((numSegments - 1) * segmentLength));
        
        // Every segment except the last is listed with the full segment length.
        for (int segment = 0; segment < numSegments; segment++) {
        	playlist.append(String.format("#EXTINF:%d, Segment %d\n", 
        			segment < (numSegments - 1) ? segmentLength : lastSegmentLength, segment));
        	
        	Map<String,Object> params = new HashMap<String,Object>();
            params.put("server_id", LocalServer.getServerId());
            params.put("file_id", lsf.getId());
            // The segment index is the only parameter that differs between the URLs of one
            // playlist.
            params.put("segment", segment);
            params.put("segment_size", segmentLength);
            params.put("bitrate", videoBitrate);
            params.put("width", videoWidth);
            params.put("height", videoHeight);
            params.put("max_width", mreq.getMaxWidth());
            params.put("max_height", mreq.getMaxHeight());
            params.put("format", "m3u8segment");
            params.put("download", mreq.isDownload());
            // Unlike the master playlist, both stream indexes are always sent, including 0 and
            // negative values.
            params.put("audio_stream_index", mreq.getAudioIndex());
            params.put("subtitle_stream_index", mreq.getSubtitleIndex());
            // Each URL is signed on its own because its parameters differ by segment.
            Authentication.getInstance().addSignature(req.getParameter("api_key"),
                    req.getParameter("token"), LocalServer.getServerId(),
                    "stream", params);
            
	        playlist.append("stream?");
	        playlist.append(APIHelper.formatParams(params));
	        playlist.append("\n");
        }
        // Marks the list as complete, so players treat it as a whole video rather than a live
        // stream to reload.
        playlist.append("#EXT-X-ENDLIST\n");

        return playlist.toString();
    }
}
