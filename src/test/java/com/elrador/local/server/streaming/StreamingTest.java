/*
 * Starts a local server over a temporary folder holding a one-second WAV tone and a five-second
 * 96x64 H.264 clip, both made with ffmpeg, then drives the stream action over HTTP in several
 * formats. stream builds each signed URL with the file's path appended, and get returns a Response
 * carrying the open connection for headers, the status and the whole body. The tests check output
 * bytes directly: MPEG audio frame headers, the HLS playlist and its transport-stream packets,
 * byte ranges of an MP4 download and its rewritten header and footer, and the H.264 profile that
 * ffprobe reports.
 */
package com.elrador.local.server.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFixture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stream action of a running local server, with gst-launch (the stand-in over ffmpeg) doing the transcodes.
 */
public class StreamingTest {

    private static File folder;

    @BeforeClass
    public static void setUp() throws Exception {
        folder = Files.createTempDirectory("shared").toFile();
        // Output names are bare; the ffmpeg helper places them inside folder.
        ffmpeg("-f", "lavfi", "-i", "sine=duration=1", "tone.wav");
        // video only and exactly 5 s long: one whole 5 s HLS segment
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=5:size=96x64:rate=10", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "clip.mp4");
        LocalServerFixture.start(folder);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        LocalServerFixture.stop();
    }

    @Test
    public void mp3TranscodesWav() throws Exception {
        Response r = get(stream("tone.wav", "format", "mp3"));
        assertEquals(200, r.status);
        assertEquals("audio/mpeg", r.connection.getContentType());
        assertTrue(r.body.length > 1000);
        // MPEG audio frame sync, layer III
        assertEquals(0xFF, r.body[0] & 0xFF);
        // The mask 0xE6 keeps the top three sync bits and the two layer bits; 0xE2 means the sync
        // bits are set and the layer bits are 01, Layer III, whatever the version and protection
        // bits are.
        assertEquals(0xE2, r.body[1] & 0xE6);
    }

    @Test
    public void m3u8PlaylistSegmentsAreMpegTs() throws Exception {
        Response r = get(stream("clip.mp4", "format", "m3u8"));
        assertEquals(200, r.status);
        assertTrue(r.connection.getContentType().startsWith("application/vnd.apple.mpegurl"));
        // target stays 0 if the tag never appears, so any EXTINF line would then fail its check.
        int target = 0;
        List<String> segments = new ArrayList<String>();
        for (String line : new String(r.body, StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                // 22 is the length of "#EXT-X-TARGETDURATION:", which leaves the integer seconds.
                target = Integer.parseInt(line.substring(22));
            } else if (line.startsWith("#EXTINF:")) {
                // Parses the text between "#EXTINF:" (8 characters) and the comma with parseInt,
                // so "#EXTINF:5," gives 5, while a fractional value such as "5.000," throws.
                int duration = Integer.parseInt(line.substring(8, line.indexOf(',')));
                assertTrue(line + " over the target duration " + target, duration > 0 && duration <= target);
            } else if (line.startsWith("stream?")) {
                segments.add(line);
            }
        }
        assertFalse(segments.isEmpty());
        for (String segment : segments) {
            Response ts = get("http://127.0.0.1:" + LocalServer.getInstance().getHttpPort() + "/api/" + segment);
            assertEquals(200, ts.status);
            assertEquals("video/MP2T", ts.connection.getContentType());
            // TS packets are 188 bytes, each starting with the sync byte 0x47, so the body must be
            // a whole number of packets.
            assertTrue(ts.body.length > 0 && ts.body.length % 188 == 0);
            for (int i = 0; i < ts.body.length; i += 188) {
                assertEquals(0x47, ts.body[i]);
            }
        }
    }

    @Test
    public void mp4downloadRangeResumes() throws Exception {
        String url = stream("clip.mp4", "format", "mp4download", "bitrate", "200");
        // the first request starts the transcode and waits for the output to pass the offset
        Response part = get(url, "Range", "bytes=1000-");
        assertEquals(206, part.status);
        assertTrue(part.connection.getHeaderField("Content-Range").startsWith("bytes 1000-"));
        Response whole = get(url);
        assertEquals(200, whole.status);
        // This holds only if both requests get the same bytes: the partial body must equal the
        // whole download from offset 1000 to its end.
        assertArrayEquals(Arrays.copyOfRange(whole.body, 1000, whole.body.length), part.body);
    }

    /**
     * The header request finds the download's transcode by its MediaRequest, and its header and footer make the
     * streamed file a whole MP4.
     */
    @Test
    public void mp4downloadHeadersCompleteTheDownload() throws Exception {
        String url = stream("clip.mp4", "format", "mp4download");
        Response whole = get(url);
        assertEquals(200, whole.status);
        Response head = get(url, "X-REDOWNLOAD-HEADERS", "true");
        assertEquals(200, head.status);
        int headerSize = Integer.parseInt(head.connection.getHeaderField("X-REDOWNLOAD-HEADER-SIZE"));
        int footerStart = Integer.parseInt(head.connection.getHeaderField("X-REDOWNLOAD-FOOTER-START"));
        // The header answer is headerSize bytes of header followed by a footer that covers
        // footerStart to the end of the download, hence this length.
        assertEquals(headerSize + whole.body.length - footerStart, head.body.length);
        // A copy is patched: its first headerSize bytes are replaced by the header, and everything
        // from footerStart by the footer.
        ByteBuffer file = ByteBuffer.wrap(whole.body.clone());
        file.put(head.body, 0, headerSize);
        file.position(footerStart);
        file.put(head.body, headerSize, head.body.length - headerSize);
        // the top-level boxes now tile the file, with the media data before the movie box
        List<String> boxes = new ArrayList<String>();
        for (int offset = 0; offset < whole.body.length; ) {
            // Each box starts with a big-endian 32-bit size, ByteBuffer's default order, then a
            // four-character type; the mask reads the size as unsigned.
            long size = file.getInt(offset) & 0xFFFFFFFFL;
            boxes.add(new String(file.array(), offset + 4, 4, StandardCharsets.US_ASCII));
            // A size of 1 means a 64-bit size follows the type; a size of 0 or anything under 8
            // fails the check below, and the walk may not step past the file's end.
            if (size == 1) {
                size = file.getLong(offset + 8);
            }
            assertTrue("box size " + size + " at " + offset, size >= 8);
            offset += size;
            assertTrue(offset <= whole.body.length);
        }
        assertTrue(boxes.toString(), boxes.indexOf("mdat") >= 0 && boxes.indexOf("mdat") < boxes.indexOf("moov"));
    }

    /**
     * The transcoding thread fails on a segment past the end: the waiting request is answered, not left hanging,
     * and the session still serves.
     */
    @Test
    public void segmentPastTheEndIsNotFound() throws Exception {
        // The clip makes one 5 s segment, so segment 7 is past the end; the next request shows
        // that segment 0 is still served.
        assertEquals(404, get(stream("clip.mp4", "format", "m3u8segment", "segment", "7")).status);
        assertEquals(200, get(stream("clip.mp4", "format", "m3u8segment", "segment", "0")).status);
    }

    @Test
    public void profileHighMakesAnH264HighSegment() throws Exception {
        Response ts = get(stream("clip.mp4", "format", "m3u8segment", "segment", "0", "profile", "high"));
        assertEquals(200, ts.status);
        // Written beside the shared folder, not inside it, then read by ffprobe for the first
        // video stream's profile.
        File segment = new File(folder.getParentFile(), "high.ts");
        Files.write(segment.toPath(), ts.body);
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=profile", "-of", "csv=p=0", segment.getPath()).start();
        // the stream's line, and again under its program
        assertEquals("High", new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim()
                .split("\\s+")[0]);
    }

    @Test
    public void unknownFormatIsRefused() throws Exception {
        assertEquals(406, get(stream("tone.wav", "format", "xyz")).status);
    }

    private static String stream(String name, String... params) {
        // Copies params and appends path last, e.g. format, mp3, path, /<folder name>/tone.wav, so
        // the path's first segment is the shared folder's name.
        String[] all = Arrays.copyOf(params, params.length + 2);
        all[params.length] = "path";
        all[params.length + 1] = "/" + folder.getName() + "/" + name;
        return LocalServerFixture.url("stream", all);
    }

    private static void ffmpeg(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        // The last argument is a bare file name and is replaced by the same name inside folder.
        cmd.set(cmd.size() - 1, new File(folder, args[args.length - 1]).getPath());
        // inheritIO sends ffmpeg's output to the test's own stdout and stderr.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    /**
     * Keeps the connection so that tests can read response headers after the body has been read.
     */
    private static final class Response {
        HttpURLConnection connection;
        int status;
        byte[] body;
    }

    private static Response get(String url, String... header) throws IOException {
        Response r = new Response();
        r.connection = (HttpURLConnection) new URL(url).openConnection();
        r.connection.setConnectTimeout(10000);
        r.connection.setReadTimeout(30000);
        // Only one name-value pair is applied; any other number of strings is ignored.
        if (header.length == 2) {
            r.connection.setRequestProperty(header[0], header[1]);
        }
        r.status = r.connection.getResponseCode();
        // For error codes the body comes from the error stream, which may be null, leaving the
        // body empty.
        InputStream in = r.status < 400 ? r.connection.getInputStream() : r.connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                in.transferTo(out);
            } finally {
                in.close();
            }
        }
        r.body = out.toByteArray();
        return r;
    }
}
