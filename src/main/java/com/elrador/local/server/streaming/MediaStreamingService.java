/*
 * Base class for services that stream a local media file into an HTTP response. Each service
 * declares which requested formats it can write for a file. A static counter shared by all
 * services tracks active transcodes, so the first start and the last finish each fire an app event
 * and toggle a native sleep setting. For that reason startedTranscoding and finishedTranscoding
 * must be called in matched pairs. Subclasses can also send a header with an output length
 * estimated from the media duration and the requested bitrate.
 */
package com.elrador.local.server.streaming;

import com.elrador.app.AppEventManager;
import com.elrador.exceptions.TranscodeException;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.local.server.metadata.music.LocalServerMusicMetadata;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.os.NativeHelper;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MediaStreamingService {

    private static final String ESTIMATED_LENGTH_HEADER = "X-ESTIMATED-CONTENT-LENGTH";
    private static int transcodeCount = 0;
    protected static Log log = LogFactory.getLog("com.elrador.local.server.streaming.MediaStreamingServiceBase");

    public abstract void service(LocalServerFile file, HttpServletRequest request, HttpServletResponse response) throws IOException;

    public abstract boolean canWriteFormat(LocalServerFile file, Collection<String> collection);

    /**
     * Only the step from zero to one fires the start event and sets the sleep flag; further
     * transcodes that overlap only raise the count.
     */
    public static synchronized void startedTranscoding() {
        transcodeCount++;
        if (transcodeCount == 1) {
            AppEventManager.getManager().dispatchEvent(AppEventManager.Event.TRANSCODING_STARTED);
            NativeHelper.setSleep("LocalServerTranscoding", true);
        }
    }

    /**
     * Mirrors startedTranscoding: only the call that brings the count back to zero fires the
     * completion event and clears the sleep flag.
     */
    public static synchronized void finishedTranscoding() {
        transcodeCount--;

        if (transcodeCount == 0) {
            AppEventManager.getManager().dispatchEvent(AppEventManager.Event.TRANSCODING_COMPLETED);
            NativeHelper.setSleep("LocalServerTranscoding", false);

        }
    }

    protected void setEstimatedContentLengthHeader(HttpServletResponse response, LocalServerFile file, MediaRequest mediaRequest) {
        response.setHeader(ESTIMATED_LENGTH_HEADER, Long.toString(getEstimatedContentLength(file, mediaRequest)));
    }

    protected long getEstimatedContentLength(LocalServerFile file, MediaRequest mediaRequest) {

        long length = file.getFile().length();

        try {
            LocalServerMetadata meta = LocalServerMetadataService.getInstance().getMetadata(file, true);
            // Without metadata, the size of the file on disk is the estimate.
            if (meta == null) {
                return length;
            }
            long duration = 0;
            // Categories other than Music and Video leave duration at 0, so the file size is
            // returned.
            switch (meta.getCategory()) {
                case Music:
                    duration = ((LocalServerMusicMetadata) meta).getSongLength();
                    break;
                case Video:
                    // The video length is narrowed to int before being widened back to long.
                    duration = (int) ((LocalServerVideoMetadata) meta).getLength();
                    break;
            }
            if (duration > 0) {
                // Evaluated left to right in long arithmetic. Duration 200 and bitrate 128 give
                // 200*128=25600, then /8=3200, then *1024=3276800; dividing before multiplying
                // drops any remainder.
                length = duration * mediaRequest.getTranscodeParams().getBitrate() / 8 * 1024;
                log.info("Estimated length: " + length + ", duration: " + duration + ", bitrate: " + mediaRequest.getTranscodeParams().getBitrate());
            }
        } catch (TranscodeException e) {
            // fall back to the file size
        }
        return length;
    }
}
