package com.elrador.local.server.http;

import com.elrador.util.FileUtility;
import com.elrador.util.ResourceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VideoController extends Controller {

  public void view(HttpServletRequest request, HttpServletResponse response) throws IOException {
    File file = ResourceHelper.findResource("video/video_player.html");
    if (file != null && file.exists()) {
      String videoUrl = request.getParameter("video_url");
      // A missing video_url gives a bare 400 with no body, and the template is never read.
      if (videoUrl == null) {
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }

      FileReader reader = new FileReader(file);
      char[] buffer = new char[1024];
      int num_chars = 0;
      StringBuffer contents = new StringBuffer();
      // The loop ends when read returns -1 at end of file, and also on a zero-length read.
      while ((num_chars = reader.read(buffer)) > 0) {
        contents.append(buffer, 0, num_chars);
      }
      reader.close();

      // Manually substitute placeholders. The $ is escaped since it is
      // special in regexes.
      contents.replace(0, contents.length(), contents.toString().replaceAll(
          "\\$VIDEO_LOCATION_ENCODED", URLEncoder.encode(videoUrl, "UTF-8")));

      response.setContentType("text/html");
      response.setStatus(HttpServletResponse.SC_OK);
      response.setCharacterEncoding("UTF-8");
      // The length is the byte count in the encoding just set, not the char count, so it matches
      // what the writer below emits.
      response.setContentLength(contents.toString().getBytes(
          response.getCharacterEncoding()).length);

      Writer writer = new OutputStreamWriter(response.getOutputStream(),
          response.getCharacterEncoding());
      writer.write(contents.toString());
      // The writer is never closed, so this flush is what pushes its buffered characters into the
      // response.
      writer.flush();
    } else {
      sendNotFound(request, response);
    }
  }

  public void player(HttpServletRequest request, HttpServletResponse response) throws IOException {
    File file = ResourceHelper.findResource("video/video_player.swf");
    if (file != null && file.exists()) {
      // The length comes from the file size and is set before any bytes are copied.
      response.setContentLength((int) file.length());
      response.setStatus(HttpServletResponse.SC_OK);
      response.setContentType("application/x-shockwave-flash");
      ServletOutputStream outputStream = response.getOutputStream();
      FileInputStream in = new FileInputStream(file);
      try {
        FileUtility.copyStream(in, outputStream);
      } finally {
        in.close();
      }
    } else {
      sendNotFound(request, response);
    }
  }
}
