package com.elrador.local.server.metadata;

import com.elrador.local.server.LocalServerFixture;

import com.google.gson.Gson;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Small media files for the metadata tests, made when the tests run, and the local server's JSON API.
 */
final class MediaFiles {

    private MediaFiles() {
    }

    /** Runs ffmpeg with the given arguments; the last one is the output file. */
    static File ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) {
            p.destroyForcibly();
            throw new IOException("ffmpeg failed: " + cmd + ": " + new String(p.getInputStream().readAllBytes()));
        }
        return new File(args[args.length - 1]);
    }

    /** A 320x240 JPEG whose EXIF holds DateTimeOriginal ("yyyy:MM:dd HH:mm:ss"). */
    static File jpegWithExif(File out, String dateTaken) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        byte[] image = jpeg.toByteArray();
        byte[] date = (dateTaken + "\0").getBytes(StandardCharsets.US_ASCII);
        // TIFF header; IFD0 at 8 with one entry, the Exif IFD pointer (26); the Exif IFD with
        // DateTimeOriginal, its value at 44
        ByteBuffer app1 = ByteBuffer.allocate(4 + 6 + 44 + date.length);
        app1.putShort((short) 0xFFE1).putShort((short) (app1.capacity() - 2)).put("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        app1.put("MM".getBytes(StandardCharsets.US_ASCII)).putShort((short) 42).putInt(8);
        app1.putShort((short) 1).putShort((short) 0x8769).putShort((short) 4).putInt(1).putInt(26).putInt(0);
        app1.putShort((short) 1).putShort((short) 0x9003).putShort((short) 2).putInt(date.length).putInt(44).putInt(0);
        app1.put(date);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(image, 0, 2);
        file.write(app1.array());
        file.write(image, 2, image.length - 2);
        Files.write(out.toPath(), file.toByteArray());
        return out;
    }

    /** GET of a signed local-server API call, its JSON answer. params: name, value, ... */
    @SuppressWarnings("unchecked")
    static Map<String, Object> api(String action, String... params) throws IOException {
        try (InputStream in = new URL(LocalServerFixture.url(action, params)).openStream()) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class);
        }
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(Map<String, Object> answer, String key) {
        return (List<Map<String, Object>>) answer.get(key);
    }

    /** The item of list whose "name" (or file_info's "name") is name, or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> named(List<Map<String, Object>> list, String name) {
        for (Map<String, Object> item : list) {
            Object info = item.get("file_info");
            Object n = info == null ? item.get("name") : ((Map<String, Object>) info).get("name");
            if (name.equals(n)) {
                return item;
            }
        }
        return null;
    }

    /** The local server file id of a metadata item. */
    @SuppressWarnings("unchecked")
    static long fileId(Map<String, Object> item) {
        return ((Number) ((Map<String, Object>) item.get("file_info")).get("local_server_file_id")).longValue();
    }

    /** The categories the service stand-in was sent in "metadata updated" pushes. */
    static String pushedCategories() {
        StringBuilder all = new StringBuilder();
        for (Map<String, String> r : LocalServerFixture.service.records("push_metadata_updates")) {
            all.append(r.get("category")).append(',');
        }
        return all.toString();
    }
}
