/*
 * Starts a local server over a folder with one mp3 and two EXIF-dated JPEGs, and points the
 * iTunes, iPhoto and Picasa library settings into a separate temporary folder. Each test writes a
 * library file there and calls the matching refresh method of LocalServerMetadataService directly,
 * asserting that it returns true. It then reads the resulting playlists or albums through the API.
 * The libraries refer to the shared files by path, and the expected ids come from
 * LocalServerFileService, so ids in the answers must match the server's own file records.
 */
package com.elrador.local.server.metadata;

import static com.elrador.TestSupport.await;
import static com.elrador.local.server.metadata.MediaFiles.api;
import static com.elrador.local.server.metadata.MediaFiles.list;
import static com.elrador.local.server.metadata.MediaFiles.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrador.configuration.AppSettings;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.LocalServerFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Playlists from an iTunes library XML and albums from iPhoto's AlbumData.xml and Picasa's .pal files, read by the
 * jobs the local server runs and served through its API.
 */
public class MediaLibrariesTest {

    /**
     * This opening is shared by every library document; each test appends its keys and closes the
     * document with "</dict></plist>".
     */
    private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC "
            + "\"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\"><dict>";

    private static File folder;
    /**
     * Holds the library folders; it is a separate temporary directory, not inside the shared
     * folder.
     */
    private static File libraries;
    private static File song;
    private static File photo;
    private static File photo2;
    private static LocalServerMetadataService metadata;

    @BeforeClass
    public static void setUp() throws Exception {
        folder = Files.createTempDirectory("shared").toFile();
        song = MediaFiles.ffmpeg("-f", "lavfi", "-i", "sine=duration=1", folder + "/song.mp3");
        photo = MediaFiles.jpegWithExif(new File(folder, "photo.jpg"), "2010:06:15 12:30:45");
        photo2 = MediaFiles.jpegWithExif(new File(folder, "photo2.jpg"), "2011:01:02 03:04:05");
        libraries = Files.createTempDirectory("libraries").toFile();
        LocalServerFixture.start(folder);
        // The library settings are set only after the server starts; the tests do not wait for any
        // scan and call the refresh methods themselves.
        AppSettings.setITunesFolder(new File(libraries, "iTunes"));
        AppSettings.setIPhotoFolder(new File(libraries, "iPhoto Library"));
        AppSettings.setPicasaFolder(new File(libraries, "Picasa2"));
        // Only the Picasa folder is created here; the iTunes and iPhoto folders are created by the
        // tests that write into them.
        new File(libraries, "Picasa2").mkdir();
        metadata = LocalServerMetadataService.getInstance();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        LocalServerFixture.stop();
    }

    private static long fileId(File file) {
        // The id of the server's record for file, used as the expected id in playlists and albums.
        return LocalServerFileService.getInstance().findByFile(file, true, false, true).getId();
    }

    private static List<Number> ids(Map<String, Object> item, String key) {
        @SuppressWarnings("unchecked")
        List<Number> ids = (List<Number>) item.get(key);
        return ids;
    }

    /** An iTunes library whose first track is a stream without a Location, and the named playlists of song. */
    private static void writeITunesLibrary(String... playlists) throws Exception {
        StringBuilder xml = new StringBuilder(PLIST);
        xml.append("<key>Library Persistent ID</key><string>0123456789ABCDEF</string><key>Tracks</key><dict>");
        // Track 7 is a stream with no Location and belongs to no playlist, so the read has to pass
        // over it.
        xml.append("<key>7</key><dict><key>Track ID</key><integer>7</integer><key>Kind</key>"
                + "<string>Internet audio stream</string><key>Persistent ID</key><string>AAAA</string></dict>");
        xml.append("<key>8</key><dict><key>Track ID</key><integer>8</integer><key>Kind</key>"
                + "<string>MPEG audio file</string><key>Total Time</key><integer>1000</integer><key>Persistent ID</key>"
                + "<string>BBBB</string><key>Location</key><string>" + song.toURI().toString().replace("file:/",
                "file://localhost/") + "</string></dict></dict><key>Playlists</key><array>");
        for (String name : playlists) {
            // The persistent id is name.hashCode(), so rewriting the same name gives the same id
            // and lets a removed playlist return as the same one; each playlist holds only track
            // 8.
            xml.append("<dict><key>Name</key><string>" + name + "</string><key>Playlist Persistent ID</key><string>"
                    + name.hashCode() + "</string><key>Playlist Items</key><array><dict><key>Track ID</key>"
                    + "<integer>8</integer></dict></array></dict>");
        }
        xml.append("</array></dict></plist>");
        File dir = new File(libraries, "iTunes");
        dir.mkdir();
        File file = new File(dir, "iTunes Music Library.xml");
        Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        // newer than the library read before, even within one tick of the file system's clock
        file.setLastModified(System.currentTimeMillis() + 1000);
    }

    private static List<Map<String, Object>> changedPlaylists(long since) throws Exception {
        // since is sent as last_id; the tests pass 0, 1, or a time in epoch seconds.
        return list(api("get_changed_playlists", "last_id", String.valueOf(since)), "playlists");
    }

    @Test
    public void iTunesLibraryYieldsPlaylists() throws Exception {
        writeITunesLibrary("Library", "Road Trip");
        assertTrue(metadata.refreshITunesPlaylists(false));
        List<Map<String, Object>> playlists = changedPlaylists(0);
        // "Library" is written like any other playlist, and the refresh must leave it out.
        assertNull("generated playlists are left out", named(playlists, "Library"));
        Map<String, Object> trip = named(playlists, "Road Trip");
        assertNotNull(trip);
        // Only song's id is expected; the stream track contributes nothing.
        assertEquals(Arrays.asList(fileId(song)), longs(ids(trip, "tracks")));
        assertEquals("0123456789ABCDEF", metadata.getITunesLibraryID());
    }

    /** A playlist removed from the library and then back again is a change that clients are sent. */
    @Test
    public void playlistBackInTheLibraryIsChanged() throws Exception {
        writeITunesLibrary("Gone", "Kept");
        assertTrue(metadata.refreshITunesPlaylists(false));
        // Each write stamps the file one second ahead of the current time, so after sleeping 1.1 s
        // the next stamp is later than the last, e.g. t+1000 ms, then t+2100 ms.
        Thread.sleep(1100);
        writeITunesLibrary("Kept");
        assertTrue(metadata.refreshITunesPlaylists(false));
        // With last_id 1 the earlier changes are included, and Gone, now missing from the file, is
        // reported as deleted.
        assertEquals(Boolean.TRUE, named(changedPlaylists(1), "Gone").get("deleted"));
        Thread.sleep(1100);
        // Taken after the sleep, so the changes since back hold the revival but not the removal.
        long back = System.currentTimeMillis() / 1000;
        // The push count before the revival, so the await below waits for a new push rather than
        // matching an old one.
        int pushes = LocalServerFixture.service.records("push_metadata_updates").size();
        writeITunesLibrary("Gone", "Kept");
        assertTrue(metadata.refreshITunesPlaylists(false));
        // Gone keeps its persistent id, so it must come back among the changes with deleted false.
        Map<String, Object> gone = named(changedPlaylists(back), "Gone");
        assertNotNull("the revived playlist is not among the changes", gone);
        assertEquals(Boolean.FALSE, gone.get("deleted"));
        await(15000, () -> LocalServerFixture.service.records("push_metadata_updates").size() != pushes);
        assertTrue(MediaFiles.pushedCategories().contains("Music"));
    }

    @Test
    public void iPhotoAlbumDataYieldsAlbums() throws Exception {
        File dir = new File(libraries, "iPhoto Library");
        dir.mkdir();
        // The placeholders are the album id, the name, and the KeyList of image keys.
        String album = "<dict><key>AlbumId</key><integer>%d</integer><key>AlbumName</key><string>%s</string>"
                + "<key>Album Type</key><string>Regular</string><key>KeyList</key><array>%s</array></dict>";
        // The placeholders are the image key, the ImagePath, and any date keys, which are empty
        // for photo2.
        String image = "<key>%d</key><dict><key>ImagePath</key><string>%s</string>%s</dict>";
        // Holiday holds images 11 and 12, Undated holds only 12, and the roll Summer holds 11 with
        // 11 as its key photo; only image 11 has a date.
        Files.write(new File(dir, "AlbumData.xml").toPath(), (PLIST
                + "<key>Major Version</key><integer>2</integer><key>Minor Version</key><integer>0</integer>"
                + "<key>List of Albums</key><array>"
                + String.format(album, 5, "Holiday", "<string>11</string><string>12</string>")
                + String.format(album, 6, "Undated", "<string>12</string>")
                + "</array><key>List of Rolls</key><array><dict><key>RollID</key><integer>3</integer><key>RollName</key>"
                + "<string>Summer</string><key>KeyPhotoKey</key><string>11</string><key>KeyList</key><array>"
                + "<string>11</string></array></dict></array><key>Master Image List</key><dict>"
                + String.format(image, 11, photo, "<key>DateAsTimerInterval</key><real>298297845.0</real>")
                + String.format(image, 12, photo2, "") + "</dict></dict></plist>").getBytes(StandardCharsets.UTF_8));
        assertTrue(metadata.refreshIPhotoAlbums(false));

        List<Map<String, Object>> albums = list(api("get_changed_photo_albums"), "albums");
        Map<String, Object> holiday = named(albums, "Holiday");
        assertEquals("iPhoto", holiday.get("album_application"));
        assertEquals("Album", holiday.get("album_type"));
        // Photos follow KeyList order; the expected earliest_timestamp below is 298297845 plus the
        // 978307200 s from 1970 to 2001, giving 1276605045, and comes from photo alone because
        // photo2 has no date.
        assertEquals(Arrays.asList(fileId(photo), fileId(photo2)), longs(ids(holiday, "photos")));
        // iPhoto counts from 2001
        assertEquals(1276605045L, ((Number) holiday.get("earliest_timestamp")).longValue());
        Map<String, Object> summer = named(albums, "Summer");
        // An album of type Regular is served as "Album", while a roll is served as "Event".
        assertEquals("Event", summer.get("album_type"));
        // The roll's KeyPhotoKey 11 becomes cover_file_id, which is photo's id.
        assertEquals(fileId(photo), ((Number) summer.get("cover_file_id")).longValue());
        // Undated holds only image 12, which has no date, so the key is absent rather than set to
        // zero.
        assertFalse("an album without dates has no time range", named(albums, "Undated").containsKey("earliest_timestamp"));
    }

    @Test
    public void picasaAlbumFileYieldsAlbum() throws Exception {
        // The .pal file sits under Picasa2Albums/<DBID>, beside the Picasa2 folder from setUp, and
        // its DBID element repeats that folder's name.
        File dir = new File(libraries, "Picasa2Albums/0123456789abcdef0123456789abcdef");
        dir.mkdirs();
        Files.write(new File(dir, "fedcba9876543210fedcba9876543210.pal").toPath(), ("<?xml version=\"1.0\"?>"
                + "<picasa2album><DBID>0123456789abcdef0123456789abcdef</DBID><AlbumID>fedcba9876543210</AlbumID>"
                + "<property name=\"name\" type=\"string\" value=\"Trip\"/>"
                + "<property name=\"date\" type=\"real64\" value=\"40344.5\"/>"
                + "<files><filename>" + photo2 + "</filename><filename>" + photo + "</filename></files>"
                + "</picasa2album>").getBytes(StandardCharsets.UTF_8));
        assertTrue(metadata.refreshPicasaAlbums(false));

        Map<String, Object> trip = named(list(api("get_changed_photo_albums"), "albums"), "Trip");
        assertEquals("Picasa", trip.get("album_application"));
        // Photos keep the order of the filename elements, photo2 first; in the date, 40344 whole
        // days after 1899-12-30 is 2010-06-15, and .5 is noon in the default zone.
        assertEquals(Arrays.asList(fileId(photo2), fileId(photo)), longs(ids(trip, "photos")));
        // days since 1899-12-30
        assertEquals(LocalDateTime.of(2010, 6, 15, 12, 0).atZone(ZoneId.systemDefault()).toEpochSecond(),
                ((Number) trip.get("earliest_timestamp")).longValue());
    }

    private static List<Long> longs(List<Number> numbers) {
        // Gson numbers arrive as Double, so they are converted to Long to equal lists of boxed
        // file ids, e.g. 12.0 becomes 12L.
        Long[] out = new Long[numbers.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = numbers.get(i).longValue();
        }
        return Arrays.asList(out);
    }
}
