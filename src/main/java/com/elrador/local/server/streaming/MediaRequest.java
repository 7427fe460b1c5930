/*
 * Turns the query parameters of one stream request into transcode settings. The constructor reads
 * each parameter with a fallback, getTranscodeParams narrows a quality preset to the requested
 * size, and needsTranscode decides whether the file can be sent unchanged. transcodeProfileMatches
 * compares only the settings that shape transcoder output, and equals and hashCode add the file id
 * and seek position to those. The setters change fields that equals and hashCode read, so changing
 * a request that already keys a map changes its hash.
 */
package com.elrador.local.server.streaming;

import com.elrador.cache.FileCategory;
import com.elrador.exceptions.TranscodeException;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.music.LocalServerMusicMetadata;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.local.server.streaming.TranscodeParams.QualityPreset;
import com.elrador.local.server.streaming.video.hls.M3U8TranscodingSession;
import com.elrador.media.VideoData;
import com.elrador.util.APIHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * The parameters of one /api/stream request for one file. Equal requests describe the same
 * transcode, so a MediaRequest can key a cache of transcodes.
 */
public class MediaRequest implements Cloneable {

    /**
     * Used when the request has no bitrate parameter or one that does not parse as a number.
     */
    private static final int DEFAULT_BITRATE = 128;

    private LocalServerFile file;
    private boolean isVideoFile;
    private TranscodeCore.OutputFormat outputFormat;
    private int bitrate;
    private int width;
    private int height;
    private int maxWidth;
    private int maxHeight;
    private int segment;
    private int segmentLength;
    private int seekPosition;
    private boolean download;
    private int audioIndex;
    private int subtitleIndex;
    private VideoData.Profile h264Profile;
    private int videoDelay;

    public MediaRequest(LocalServerFile file, HttpServletRequest request) throws IOException {
        this.file = file;
        this.isVideoFile = file.getCategory() == FileCategory.Video;
        // setFormats passes isVideoFile to getSuitableFormat, so it must run after isVideoFile is
        // set.
        setFormats(request.getParameter("format"));
        // A video's own size is the default, so a smaller source is not scaled up.
        LocalServerMetadata metadata = isVideoFile ? file.getMetadata() : null;
        int sourceWidth = 0, sourceHeight = 0;
        if (metadata instanceof LocalServerVideoMetadata) {
            // Math.max turns a negative stored size into 0, and getTranscodeParams treats 0 as no
            // size request, so the preset's size is kept.
            sourceWidth = Math.max(0, ((LocalServerVideoMetadata) metadata).getWidth());
            sourceHeight = Math.max(0, ((LocalServerVideoMetadata) metadata).getHeight());
        }
        bitrate = intParam(request, "bitrate", DEFAULT_BITRATE);
        width = intParam(request, "width", sourceWidth);
        height = intParam(request, "height", sourceHeight);
        // The maxima fall back to the width and height just read, which may themselves be the
        // source size: a 1280x720 video with no size parameters gets maxWidth 1280 and maxHeight
        // 720.
        maxWidth = intParam(request, "max_width", width);
        maxHeight = intParam(request, "max_height", height);
        download = APIHelper.getBooleanParam(request, "download", false);
        segment = intParam(request, "segment", 0);
        // The default segment length depends on the download flag, so download is read first.
        segmentLength = intParam(request, "segment_size", download
                ? M3U8TranscodingSession.DOWNLOAD_SEGMENT_LENGTH : M3U8TranscodingSession.PLAY_SEGMENT_LENGTH);
        seekPosition = intParam(request, "seek", 0);
        audioIndex = intParam(request, "audio_stream_index", 0);
        subtitleIndex = intParam(request, "subtitle_stream_index", -1);
        // base, main or high
        h264Profile = VideoData.Profile.fromString(request.getParameter("profile"));
        if (h264Profile == null) {
            h264Profile = VideoData.Profile.BASE;
        }
        // in milliseconds
        videoDelay = intParam(request, "video_delay", 0);
    }

    /**
     * NumberUtils.toInt returns the default for a missing or non-numeric value, such as "abc", so
     * a malformed parameter never throws here.
     */
    private static int intParam(HttpServletRequest request, String name, int defaultValue) {
        return NumberUtils.toInt(request.getParameter(name), defaultValue);
    }

    public LocalServerFile getFile() {
        return file;
    }

    /**
     * Replaces the requested formats with a comma-separated list, e.g. "m3u8" or "mp3,ogg".
     */
    public void setFormats(String formatList) {
        // defaultString turns a null list into "", which splits into no names. Commas and spaces
        // both separate, and runs of them count as one, so "MP3, ogg" gives "mp3" and "ogg".
        String[] names = StringUtils.split(StringUtils.defaultString(formatList).toLowerCase(), ", ");
        outputFormat = TranscodeCore.OutputFormat.getSuitableFormat(Arrays.asList(names), isVideoFile);
    }

    public TranscodeCore.OutputFormat getTranscodeOutputFormat() {
        return outputFormat;
    }

    public TranscodeParams getTranscodeParams() throws TranscodeException {
        TranscodeParams params = TranscodeParams.getParams(segmentLength, bitrate, containsVideo(), containsAudio());
        // a requested size only shrinks the preset's size
        if (width > 0 && width < params.getWidth()) {
            params.setWidth(width);
        }
        if (height > 0 && height < params.getHeight()) {
            params.setHeight(height);
        }
        return params;
    }

    /**
     * False only when the source can be served as it is: an mp3 no richer than the request, or an
     * h264 video already in the requested container. HLS always transcodes.
     */
    public boolean needsTranscode() {
        // Without a suitable format, or for HLS output, the source is never served as it is.
        if (outputFormat == null || outputFormat == TranscodeCore.OutputFormat.M3U8) {
            return true;
        }
        // A name without a dot gives an empty extension, and a name whose extension differs from
        // the output format's is transcoded.
        String extension = StringUtils.substringAfterLast(file.getName(), ".").toLowerCase();
        if (!extension.equals(outputFormat.getExtension())) {
            return true;
        }
        LocalServerMetadata metadata = file.getMetadata();
        if (!isVideoFile) {
            // Missing music metadata counts as the highest bitrate, so the file is transcoded. A
            // 320 source with a 128 request is transcoded, while a 128 source with a 192 request
            // is served as it is when its extension is an acceptable codec.
            int sourceBitrate = metadata instanceof LocalServerMusicMetadata
                    ? ((LocalServerMusicMetadata) metadata).getBitrate() : Integer.MAX_VALUE;
            return !TranscodeCore.ACCEPTABLE_AUDIO_CODECS.contains(extension) || sourceBitrate > bitrate;
        }
        if (metadata instanceof LocalServerVideoMetadata) {
            // One acceptable entry in the format list is enough to serve the video unchanged; a
            // video without video metadata is transcoded.
            for (String format : ((LocalServerVideoMetadata) metadata).getFormatList()) {
                if (TranscodeCore.ACCEPTABLE_VIDEO_CODECS.contains(format.toLowerCase())) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean containsVideo() {
        return isVideoFile;
    }

    public boolean containsAudio() {
        if (!isVideoFile) {
            return true;
        }
        LocalServerMetadata metadata = file.getMetadata();
        // A video without video metadata is assumed to carry audio; otherwise only the first audio
        // stream is checked.
        return !(metadata instanceof LocalServerVideoMetadata)
                || ((LocalServerVideoMetadata) metadata).getAudioStreamId(0) != null;
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    public void setSeekPosition(int seekPosition) {
        this.seekPosition = seekPosition;
    }

    public VideoData.Profile getH264Profile() {
        return h264Profile;
    }

    public int getVideoDelay() {
        return videoDelay;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getSegmentLength() {
        return segmentLength;
    }

    public void setSegmentLength(int segmentLength) {
        this.segmentLength = segmentLength;
    }

    public int getSegment() {
        return segment;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public boolean isDownload() {
        return download;
    }

    public int getAudioIndex() {
        return audioIndex;
    }

    public int getSubtitleIndex() {
        return subtitleIndex;
    }

    public QualityPreset getInitialQuality() {
        return QualityPreset.getForBitrate(bitrate);
    }

    public Collection<QualityPreset> getQualityRange() {
        // Every preset from 0 up to the requested bitrate.
        return QualityPreset.getQualityRange(0, bitrate);
    }

    /**
     * True when both requests make the same transcoder output, whatever the segment and seek.
     */
    public boolean transcodeProfileMatches(MediaRequest other) {
        // The file, segment, seek position, maxWidth, maxHeight and download flag are not
        // compared.
        return other != null && outputFormat == other.outputFormat && bitrate == other.bitrate
                && width == other.width && height == other.height && segmentLength == other.segmentLength
                && audioIndex == other.audioIndex && subtitleIndex == other.subtitleIndex
                && h264Profile == other.h264Profile && videoDelay == other.videoDelay;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MediaRequest)) {
            return false;
        }
        MediaRequest other = (MediaRequest) obj;
        // The segment number, maxima and download flag play no part here, so requests for
        // different segments of one transcode are equal.
        return file.getId() == other.file.getId() && seekPosition == other.seekPosition && transcodeProfileMatches(other);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal requests always get the same hash.
        return Arrays.hashCode(new Object[] { file.getId(), outputFormat, bitrate, width, height, segmentLength,
                seekPosition, audioIndex, subtitleIndex, h264Profile, videoDelay });
    }

    @Override
    public MediaRequest clone() {
        try {
            // Object.clone makes a shallow copy: the copy shares the same LocalServerFile, and the
            // numbers, flags and enums are copied by value. The exception cannot occur, because
            // the class implements Cloneable.
            return (MediaRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
