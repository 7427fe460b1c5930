/*
 * Builds a shared folder with a tagged two-second mp3, a 320x240 JPEG carrying an EXIF date, and a
 * 160x120 two-second clip that is also copied into a subfolder. It then starts the local server
 * and the thumbnailer over that folder. Each test first waits, through indexed, until the server's
 * metadata index lists the item it needs, then checks the values, albums, thumbnails or folder
 * rows returned by the signed API. All tests share the same server and files, and
 * foldersAggregateVideos deletes extra.mp4, a file no other test reads.
 */
package com.elrador.local.server.metadata;

import static com.elrador.TestSupport.await;
import static com.elrador.local.server.metadata.MediaFiles.api;
import static com.elrador.local.server.metadata.MediaFiles.fileId;
import static com.elrador.local.server.metadata.MediaFiles.list;
import static com.elrador.local.server.metadata.MediaFiles.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFixture;
import com.elrador.local.server.metadata.video.GSTThumbnailer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A shared folder with a tagged mp3, a JPEG with EXIF and short videos, indexed by a running local
 * server and read back through its API.
 */
public class MediaIndexTest {

    private static File folder;

    @BeforeClass
    public static void setUp() throws Exception {
        folder = Files.createTempDirectory("shared").toFile();
        new File(folder, "Music").mkdir();
        new File(folder, "Photos").mkdir();
        new File(folder, "Video/Extra").mkdirs();
        MediaFiles.ffmpeg("-f", "lavfi", "-i", "sine=duration=2", "-metadata", "title=Test Song", "-metadata",
                "artist=Test Artist", folder + "/Music/song.mp3");
        MediaFiles.jpegWithExif(new File(folder, "Photos/photo.jpg"), "2010:06:15 12:30:45");
        MediaFiles.ffmpeg("-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10", "-pix_fmt", "yuv420p",
                folder + "/Video/clip.mp4");
        // The copy gives Video/Extra exactly one video file, the case foldersAggregateVideos
        // relies on to get a folder row.
        Files.copy(new File(folder, "Video/clip.mp4").toPath(), new File(folder, "Video/Extra/extra.mp4").toPath());
        LocalServerFixture.start(folder);
        // a base component of the program
        GSTThumbnailer.getInstance().startup();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        try {
            GSTThumbnailer.getInstance().shutdown();
        } finally {
            // The server is stopped in finally, so it still shuts down if the thumbnailer's
            // shutdown throws.
            LocalServerFixture.stop();
        }
    }

    /** The indexed item named name in category, waiting for the index (bounded). */
    private static Map<String, Object> indexed(FileCategory category, String name) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Map<String, Object> item = named(list(api("get_changed_metadata", "category",
                    String.valueOf(category.getValue())), "metadata"), name);
            // The time is checked after each fetch, so there is one last look past the 30 s
            // deadline; after that, assertNotNull fails, naming the missing file.
            if (item != null || System.currentTimeMillis() > end) {
                assertNotNull(name + " was not indexed", item);
                return item;
            }
            Thread.sleep(200);
        }
    }

    private static List<Map<String, Object>> children(Map<String, Object> parent) throws Exception {
        // Without a parent this asks for the top-level rows; with a parent it adds the parent's
        // id, which arrives as a JSON Double and is sent as a long.
        String[] params = parent == null ? new String[] { "category", "4" }
                : new String[] { "category", "4", "id", String.valueOf(((Number) parent.get("id")).longValue()) };
        return list(api("get_metadata_children", params), "metadata");
    }

    @Test
    public void indexesTagsExifAndStreamInfo() throws Exception {
        Map<String, Object> song = indexed(FileCategory.Music, "song.mp3");
        assertEquals("Test Song", song.get("title"));
        assertEquals("Test Artist", song.get("artist"));
        assertEquals(2, ((Number) song.get("length")).intValue());

        Map<String, Object> photo = indexed(FileCategory.Photo, "photo.jpg");
        // The EXIF date carries no zone, so the expected date_taken is that wall-clock time in the
        // JVM's default zone, as epoch seconds compared as a string.
        long taken = LocalDateTime.of(2010, 6, 15, 12, 30, 45).atZone(ZoneId.systemDefault()).toEpochSecond();
        assertEquals(String.valueOf(taken), photo.get("date_taken"));
        assertEquals(320, ((Number) photo.get("width")).intValue());
        assertEquals(240, ((Number) photo.get("height")).intValue());

        Map<String, Object> clip = indexed(FileCategory.Video, "clip.mp4");
        assertEquals(160, ((Number) clip.get("width")).intValue());
        assertEquals(120, ((Number) clip.get("height")).intValue());
        assertEquals(2.0, ((Number) clip.get("length")).doubleValue(), 0.2);
        // The indexed size must equal the clip's byte length on disk exactly, with a delta of 0.
        assertEquals((double) new File(folder, "Video/clip.mp4").length(),
                ((Number) ((Map<?, ?>) clip.get("file_info")).get("size")).doubleValue(), 0);

        // each change reaches the service as a "metadata updated" push
        Callable<Boolean> allPushed = () -> {
            String pushed = MediaFiles.pushedCategories();
            return pushed.contains("Music") && pushed.contains("Photo") && pushed.contains("Video");
        };
        await(20000, allPushed);
        // Asserting the condition once more after the wait puts the pushed categories, e.g.
        // "Music,Photo,", into the failure message.
        assertTrue(MediaFiles.pushedCategories(), allPushed.call());
    }

    /** The photo's folder is its album, dated by its files' times in seconds. */
    @Test
    public void photoFolderIsAnAlbum() throws Exception {
        // Waiting for the photo first means the album query runs once the photo is indexed; it
        // also gives the id expected as the album's first photo.
        long photoId = fileId(indexed(FileCategory.Photo, "photo.jpg"));
        Map<String, Object> album = named(list(api("get_changed_photo_albums"), "albums"), "Photos");
        assertNotNull(album);
        assertEquals("Folder", album.get("album_application"));
        assertEquals(photoId, ((Number) ((List<?>) album.get("photos")).get(0)).longValue());
        // lastModified is in milliseconds, and dividing by 1000 truncates, e.g. 1276605045999
        // gives 1276605045.
        assertEquals(new File(folder, "Photos/photo.jpg").lastModified() / 1000,
                ((Number) album.get("earliest_timestamp")).longValue());
    }

    @Test
    public void photoAndVideoGiveThumbnails() throws Exception {
        // Both sources are 4:3, like the requested 80x60, and each answer must decode as an image
        // of exactly that size.
        for (Map<String, Object> item : new Map[] { indexed(FileCategory.Photo, "photo.jpg"),
                indexed(FileCategory.Video, "clip.mp4") }) {
            BufferedImage thumb;
            try (InputStream in = new URL(LocalServerFixture.url("get_thumbnail", "file_id",
                    String.valueOf(fileId(item)), "width", "80", "height", "60")).openStream()) {
                thumb = ImageIO.read(in);
            }
            assertNotNull(thumb);
            assertEquals(80, thumb.getWidth());
            assertEquals(60, thumb.getHeight());
        }
    }

    /**
     * A folder gets a video row when it holds more than one video child or exactly one video file;
     * when its last video goes, its row goes too.
     */
    @Test
    public void foldersAggregateVideos() throws Exception {
        // Waiting for extra.mp4 ensures Video/Extra already holds its one video before the rows
        // are read.
        indexed(FileCategory.Video, "extra.mp4");
        List<Map<String, Object>> roots = children(null);
        // Only Video holds videos, so Music and Photos get no row and the top level has exactly
        // one.
        assertEquals(1, roots.size());
        Map<String, Object> video = named(roots, "Video");
        assertNotNull(video);
        assertNotNull(named(children(video), "clip.mp4"));
        assertNotNull(named(children(video), "Extra"));

        Files.delete(new File(folder, "Video/Extra/extra.mp4").toPath());
        // The deletion is picked up in the background, so this polls for up to 20 s until the
        // Extra row is gone.
        await(20000, () -> named(children(video), "Extra") == null);
        assertNull(named(children(video), "Extra"));
        assertNotNull(named(children(video), "clip.mp4"));
        // Video still holds clip.mp4, so it keeps its row and the top level stays at one.
        assertEquals(1, children(null).size());
    }
}
