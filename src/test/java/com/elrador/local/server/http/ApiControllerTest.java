/*
 * Starts one local server for the whole class over a temporary folder named Music, which holds a
 * text file and a small JPEG, then calls the server's API over plain HTTP. Signed URLs come from
 * LocalServerFixture.url. The get helper checks the status code and returns the body text, json
 * parses that text with Gson, and names reduces a file list to a sortable string. The ping test
 * builds its URL by hand.
 */
package com.elrador.local.server.http;

import static com.elrador.TestSupport.await;
import static org.junit.Assert.assertEquals;

import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFixture;
import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The API of a running local server over HTTP, with signed requests. */
public class ApiControllerTest {

    @BeforeClass
    public static void start() throws Exception {
        File music = new File(Files.createTempDirectory("media").toFile(), "Music");
        music.mkdir();
        Files.write(new File(music, "a.txt").toPath(), "hello world".getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(music, "pic.jpg"));
        LocalServerFixture.start(music);
    }

    @AfterClass
    public static void stop() throws Exception {
        LocalServerFixture.stop();
    }

    @Test
    public void listShowsTheSharedFolder() throws Exception {
        Map<?, ?> folder = json(get(LocalServerFixture.url("list", "path", "/Music"), null, 200));
        assertEquals("Music", folder.get("name"));
        assertEquals("[a.txt, pic.jpg]", names((List<?>) folder.get("files")));
    }

    @Test
    public void downloadSendsTheRange() throws Exception {
        // "hello world" has "w" at index 6 and "d" at index 10, and a Range end is inclusive, so
        // bytes=6-10 yields exactly "world" with status 206.
        assertEquals("world", get(LocalServerFixture.url("download", "path", "/Music/a.txt"), "bytes=6-10", 206));
    }

    @Test
    public void changedPhotosListTheScannedPicture() throws Exception {
        String url = LocalServerFixture.url("get_changed_metadata", "category", "2");
        // Indexing runs in the background, so this polls for up to 30 s until the list is
        // non-empty, then fetches again for the assertions.
        await(30000, () -> !((List<?>) json(get(url, null, 200)).get("metadata")).isEmpty());
        List<?> photos = (List<?>) json(get(url, null, 200)).get("metadata");
        assertEquals(1, photos.size());
        Map<?, ?> photo = (Map<?, ?>) photos.get(0);
        assertEquals("pic.jpg", ((Map<?, ?>) photo.get("file_info")).get("name"));
        assertEquals(64.0, photo.get("width"));
    }

    @Test
    public void aBadSignatureIsRefused() throws Exception {
        String url = LocalServerFixture.url("list", "path", "/Music");
        // Replaces only the first character after "signature=": a 0 becomes 1, and anything else
        // becomes 0, so the forged value always differs from the signed one.
        String forged = url.replaceFirst("signature=.", "signature=" + (url.contains("signature=0") ? "1" : "0"));
        assertEquals(401.0, json(get(forged, null, 401)).get("status"));
    }

    @Test
    public void pingNamingAnotherServerIsNotFound() throws Exception {
        String base = "http://127.0.0.1:" + LocalServer.getInstance().getHttpPort() + "/api/ping?server_id=";
        // The ping URL carries no signature; a server_id equal to this server's own id is echoed
        // with 200, and any other id gets 404.
        assertEquals(LocalServer.getServerId(), json(get(base + LocalServer.getServerId(), null, 200)).get("server_id"));
        get(base + "another", null, 404);
    }

    static String get(String url, String range, int status) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setReadTimeout(20000);
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        assertEquals(url, status, c.getResponseCode());
        // HttpURLConnection throws from getInputStream on error codes, so bodies of 4xx answers
        // are read from the error stream.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Map<?, ?> json(String text) {
        // Into a raw Map, Gson reads every JSON number as a Double, which is why the tests compare
        // 64.0 and 401.0.
        return new Gson().fromJson(text, Map.class);
    }

    static String names(List<?> files) {
        // Sorting makes the result independent of the server's file order, e.g. "[a.txt,
        // pic.jpg]".
        return files.stream().map(f -> String.valueOf(((Map<?, ?>) f).get("name"))).sorted().collect(Collectors.toList()).toString();
    }
}
