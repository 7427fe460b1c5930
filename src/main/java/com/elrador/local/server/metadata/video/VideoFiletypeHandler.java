/*
 * Handles video files for the local metadata service and serves their thumbnails. process reads
 * metadata through TranscodeCore, deletes the stored record when the video is reported invalid,
 * and otherwise copies the values into the stored record, ensures an album for the folder and
 * saves it. Both getThumbnail overloads use generateThumbnail. It first checks an LRU cache of PNG
 * files keyed by file id and optional requested size. On a miss, GSTThumbnailer writes a frame to
 * a temporary file, which is then decoded and cached.
 */
package com.elrador.local.server.metadata.video;

import com.elrador.app.Application;
import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.metadata.FiletypeHandlerInterface;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.LocalServerMetadataService;
import com.elrador.local.server.metadata.photo.LocalServerPhotoAlbum;
import com.elrador.local.server.streaming.TranscodeCore;
import com.elrador.local.server.streaming.video.BasicVideoMetadata;
import com.elrador.util.Dimensions;
import com.elrador.util.LRUCache;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VideoFiletypeHandler implements FiletypeHandlerInterface {

    private static final Log log = LogFactory.getLog("com.elrador.local.server.metadata.video.VideoFiletypeHandler");

    private static final int DIRECTORY_CRITERIA = 1;

    private static VideoFiletypeHandler instance;

    /**
     * Maps cache keys to thumbnail files on disk, with 1000 passed to the LRUCache constructor.
     * When the cache hands back a removed file, objectRemoved deletes it if it still exists, so
     * files that leave the cache do not stay in the temp directory.
     */
    private final LRUCache<String, File> thumbnails = new LRUCache<String, File>(1000) {
        @Override
        public void objectRemoved(File file) {
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    };
    private final Set<Long> thumbnailPregeneratingParentIds = new HashSet<Long>();

    private VideoFiletypeHandler() {
        if (instance == null) {
            Application.getInstance().addShutdownRunnable(new Runnable() {
                @Override
                public void run() {
                    if (thumbnails != null) {
                        // The keys are copied first because invalidating entries while iterating
                        // the live key set would change that set under its iterator.
                        List<String> keys = new ArrayList<String>(thumbnails.keySet());
                        for (String key : keys) {
                            thumbnails.invalidate(key);
                        }
                    }
                }
            });
        }
    }

    public static FiletypeHandlerInterface getInstance() {
        if (instance == null) {
            instance = new VideoFiletypeHandler();
        }
        return instance;
    }

    /* (non-Javadoc)
     * @see com.elrador.local.server.metadata.FiletypeHandlerInterface#getDirectoryCriteria()
     */
    @Override
    public int getDirectoryCriteria() {
        return DIRECTORY_CRITERIA;
    }

    /* (non-Javadoc)
     * @see com.elrador.local.server.metadata.FiletypeHandlerInterface#canAggregate()
     */
    @Override
    public boolean canAggregate() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.elrador.local.server.metadata.FiletypeHandlerInterface#shouldRefreshOnRename()
     */
    @Override
    public boolean shouldRefreshOnRename() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.elrador.local.server.metadata.FiletypeHandlerInterface#shouldIgnore(java.io.File)
     */
    @Override
    public boolean shouldIgnore(File file) {
        return false;
    }

    /* (non-Javadoc)
     * @see com.elrador.local.server.metadata.FiletypeHandlerInterface#process(com.elrador.local.server.LocalServerFile)
     */
    @Override
    public boolean process(LocalServerFile file) {
        // Returns true only when the stored metadata is a video record, extraction succeeds and is
        // valid, and updateMetadata reports success. A null result from getVideoMetadata, meaning
        // there is no underlying File or an IOException was thrown, returns false and leaves any
        // stored record untouched.
        LocalServerMetadataService manager = LocalServerMetadataService.getInstance();
        LocalServerMetadata metadata = manager.getMetadata(file, true);
        if (metadata != null && metadata.getCategory() == FileCategory.Video) {
            LocalServerVideoMetadata videoMetadata = (LocalServerVideoMetadata)metadata;
            BasicVideoMetadata extractedMetadata = getVideoMetadata(file);
            if (extractedMetadata == null) {
                return false;
            }
            if (extractedMetadata.isInvalid()) {
                // invalid videos are ignored; drop any metadata stored for them earlier
                if (!videoMetadata.isNewEntry()) {
                    manager.deleteMetadata(file, FileCategory.Video);
                }
                return false;
            }
            log.debug("Processing metadata:" + videoMetadata);
            videoMetadata.copyVideoMetadata(extractedMetadata);

            // We have successfully extracted other metadata from the movie file. Make sure a Local
            // Server album exists for the folder it belongs.
            LocalServerPhotoAlbum.getAlbumForFile(file, false, true);

            return manager.updateMetadata(videoMetadata);
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.elrador.local.server.metadata.FiletypeHandlerInterface#getThumbnail(com.elrador.local.server.LocalServerFile, com.elrador.util.Dimensions)
     */
    @Override
    public RenderedImage getThumbnail(LocalServerFile file, Dimensions iconDimensions)
            throws IOException, TimeoutException {
        // Sized requests are scaled by scaleToAspect and cached per requested width and height.
        // The one-argument overload passes null, which gives the video's own dimensions under the
        // bare file id.
        return generateThumbnail(file, iconDimensions);
    }

    /* (non-Javadoc)
     * @see com.elrador.local.server.metadata.FiletypeHandlerInterface#getThumbnail(com.elrador.local.server.LocalServerFile)
     */
    @Override
    public BufferedImage getThumbnail(LocalServerFile file) throws IOException, TimeoutException {
        return generateThumbnail(file, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canResizeThumbnail() {
        return true;
    }

    /**
     * Shrinks currentDimensions to fit inside referenceDimensions, keeping its aspect ratio. It
     * never enlarges: a size that already fits on both axes is returned unchanged. For 1920x1080
     * into 320x240, the aspect is about 1.778, and 1.778*240 is about 427, over 320. So width is
     * fixed at 320 and height becomes round(320/1.778)=180. For 1080x1920 into the same box,
     * 0.5625*240=135 is not over 320, so height is fixed at 240 and width becomes 135.
     */
    public static Dimensions scaleToAspect(Dimensions currentDimensions, Dimensions referenceDimensions) {
        int newWidth;
        int newHeight;
        int currentWidth = currentDimensions.getWidth();
        int currentHeight = currentDimensions.getHeight();
        int referenceWidth = referenceDimensions.getWidth();
        int referenceHeight = referenceDimensions.getHeight();
        if (currentWidth <= referenceWidth && currentHeight <= referenceHeight) {
            newWidth = currentWidth;
            newHeight = currentHeight;
        } else {
            final double aspect = (double)currentWidth / (double)currentHeight;
            if (aspect * referenceHeight > referenceWidth) {
                newHeight = (int) Math.round((double)referenceWidth / aspect);
                newWidth = referenceWidth;
            } else {
                newWidth = (int) Math.round((double)referenceHeight * aspect);
                newHeight = referenceHeight;
            }
        }
        return new Dimensions(newWidth, newHeight);
    }

    /**
     * Works from the metadata already stored on the file rather than extracting it again. Returns
     * null when that metadata is missing or not a video, or when no usable image file is produced.
     */
    private BufferedImage generateThumbnail(LocalServerFile file, Dimensions size)
            throws IOException, TimeoutException {
        LocalServerMetadata metadata = file.getMetadata();
        if (metadata != null && metadata.getCategory() == FileCategory.Video) {
            LocalServerVideoMetadata videoMetadata = (LocalServerVideoMetadata)metadata;

            String cacheKey = getCacheKey(file.getId(), size);
            // Only the lookup and the later put hold the cache lock; the thumbnailer call between
            // them runs without it, so other requests can still reach the cache meanwhile.
            synchronized (thumbnails) {
                // try to serve the file from cache if available
                File thumbnailFile = thumbnails.get(cacheKey);
                if (thumbnailFile != null && thumbnailFile.exists()) {
                    BufferedImage img = ImageIO.read(thumbnailFile);
                    if (img != null) {
                        img.flush();
                        return img;
                    }
                    // Somehow we could not serve the thumbnail from the file cache, clear that
                    // entry so that we will re-generate it.
                    thumbnails.invalidate(cacheKey);
                }
            }

            // We did not have a thumbnail generated for this file, create one
            log.info("** Generating thumbnails for " + file.getName());
            File generatedFile = generateWithTimedRetry(file, videoMetadata, size);
            if (generatedFile != null && generatedFile.exists()) {
                // createTempFile leaves an empty file when the thumbnailer writes nothing, so zero
                // length counts as a failed generation. The file is removed and nothing is cached,
                // letting the next request try again.
                if (generatedFile.length() <= 0) {
                    generatedFile.delete();
                    return null;
                }
                // A file ImageIO cannot decode is still cached and null is returned. The next
                // request then finds it undecodable, invalidates the entry and regenerates.
                BufferedImage img = ImageIO.read(generatedFile);
                if (img != null) {
                    img.flush();
                }

                synchronized (thumbnails) {
                    thumbnails.put(cacheKey, generatedFile);
                }
                return img;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null unless the video has an existing File and a positive length. Otherwise, if no
     * exception escapes, it returns the temporary file whether or not the thumbnailer filled it,
     * and generateThumbnail checks its length.
     */
    private File generateWithTimedRetry(LocalServerFile file, LocalServerVideoMetadata videoMetadata,
            Dimensions size) throws IOException {
        File afile = file.getFile();
        if (afile != null && afile.exists() && !(videoMetadata.getLength() <= 0)) {
            Dimensions thumbSize;
            if (size == null) {
                thumbSize = new Dimensions(videoMetadata.getWidth(), videoMetadata.getHeight());
            } else {
                thumbSize = VideoFiletypeHandler.scaleToAspect(
                        new Dimensions(videoMetadata.getWidth(), videoMetadata.getHeight()), size);
            }

            File tempThumbnailFile = new File(File.createTempFile("zumo-video-thumbnail-", ".png").getAbsolutePath());
            // The snapshot point is 15% of the rounded length, truncated and capped at 30, in
            // whatever units getLength uses. A length of 100 gives 15; 600 gives 90, capped to 30;
            // 3 gives 0.45, truncated to 0.
            long snapshotPointInVideo = Math.min(30, (long) (Math.round(videoMetadata.getLength()) * 0.15));

            GSTThumbnailer gsThumbnailer = GSTThumbnailer.getInstance();
            log.info("*****Querying thumbnailer for: " + file.getName());
            gsThumbnailer.callDaemonForThumbnail(file, tempThumbnailFile, thumbSize, snapshotPointInVideo,
                    4000L);
            log.info("*****Returned thumbnailer for: " + file.getName());

            return tempThumbnailFile;
        } else {
            return null;
        }
    }

    /**
     * Returns null when there is no File or when TranscodeCore throws IOException; other
     * exceptions propagate to process.
     */
    private BasicVideoMetadata getVideoMetadata(LocalServerFile afile) {
        File file = afile.getFile();
        try {
            if (file == null) {
                return null;
            }
            return TranscodeCore.getMetadata(file);
        } catch (IOException e) {
            log.warn("Failed to read video metadata for file " + file);
            return null;
        }
    }

    /**
     * Keys are the bare id for native-size thumbnails, such as 42, and id_width_height for sized
     * ones, such as 42_320_180. The key uses the requested size, not the scaled result, so two
     * requests that scale to the same dimensions are cached separately.
     */
    private String getCacheKey(long id, Dimensions size) {
        String cacheKey = String.valueOf(id);
        if (size != null) {
            cacheKey = String.format("%s_%s_%s", id, size.getWidth(), size.getHeight());
        }
        return cacheKey;
    }
}
