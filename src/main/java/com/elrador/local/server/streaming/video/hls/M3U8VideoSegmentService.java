/*
 * Answers HTTP requests for a single HLS transport-stream segment. It accepts only the m3u8segment
 * format, obtains this file's transcoding session, and blocks until the session hands back a file
 * for the requested segment. That file is streamed to the response, while a missing file becomes
 * 410 for downloads or 404 otherwise. The session request is released in a finally block, keeping
 * the retain count balanced so transcoded files can be deleted once nothing holds them.
 */
package com.elrador.local.server.streaming.video.hls;

import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.streaming.MediaRequest;
import com.elrador.local.server.streaming.MediaStreamingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class M3U8VideoSegmentService extends MediaStreamingService {
    private static final Log log = LogFactory.getLog("com.elrador.local.server.streaming.M3U8VideoSegmentService");

    @Override
    public boolean canWriteFormat(LocalServerFile lsf,
                                  Collection<String> fmts)
    {
        return fmts.contains("m3u8segment");
    }

    @Override
    public void service(LocalServerFile lsf, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Capture the basic request parameters into an object we can pass around.
        MediaRequest mediaRequest = new MediaRequest(lsf, request);

        // Figure out who's running things for us.
        M3U8TranscodingSession session = M3U8TranscodingSession.getSession(lsf, false);

        log.debug(String.format("MXH- Requesting [%s]:[%d]", lsf.getName(), mediaRequest.getSegment()));

        // Do the transcode :)
        M3U8TranscodingSession.Request tr = session.getRequestForMediaRequest(mediaRequest);
        File file = null;
        try {
            // tr is null when the session is inactive; getFile blocks until served and returns
            // null for a request terminated without data.
            if (tr == null || (file = tr.getFile()) == null) {
                if (mediaRequest.isDownload()) {
                    response.sendError(HttpServletResponse.SC_GONE);
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
                return;
            }

            log.debug(String.format("MXH- Serving [%s]:[%d]", lsf.getName(), mediaRequest.getSegment()));

            response.setContentType("video/MP2T");
            response.setHeader("Content-Encoding", "identity"); // reset the content Encoding back to identity

            response.setContentLength((int) file.length());

            if (file.length() <= 0) {
                log.warn(String.format("Returning Content-Length of 0 for [%s]:[%d] from ", lsf.getName(), mediaRequest.getSegment())+file);
            }

            InputStream in = null;
            OutputStream out = response.getOutputStream();
            try {
                in = new FileInputStream(file);
                byte buf[] = new byte[65536];
                int n;
                // Copies in 64 KiB chunks until read returns -1.
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                }
            }
            finally {
                if (in != null)
                    in.close();
            }
        }
        finally {
            // Runs on every path, including the error responses; releaseRequest ignores a null
            // request.
            session.releaseRequest(tr);
        }
    }
}
