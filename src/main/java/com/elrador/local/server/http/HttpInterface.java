package com.elrador.local.server.http;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.ZumoKeystore;
import com.elrador.local.server.LocalServer;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.streaming.audio.AudioTranscodingService;
import com.elrador.local.server.streaming.video.hls.M3U8TranscodingSession;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.MimeTypes;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.security.SslSelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.resource.FileResource;
import org.mortbay.resource.Resource;
import org.mortbay.servlet.GzipFilter;
import org.mortbay.servlet.MultiPartFilter;
import org.mortbay.servlet.ThrottlingFilter;
import org.mortbay.thread.concurrent.ThreadPool;
import org.mortbay.util.MultiException;

/**
 * An interface for communication with a local server via http.
 */
public class HttpInterface {

  private static final Log log = LogFactory.getLog(
      HttpInterface.class.getName());

  /** Source of randomness for download tokens. */
  private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

  /** Start of the range of ports that we choose randomly from. */
  public static final int PORT_RANGE_START = 7799;

  /** Range of random ports we choose. */
  public static final int PORT_RANGE = 3000;

  /** Max number of server threads allowed. */
  public static final int MAX_POOL_SIZE = 30;

  /** Jetty server. */
  private Server server;

  /** HTTP port for API calls. */
  private int httpPort;

  /** HTTPZ port for SSL API calls. */
  private int httpzPort;

  private LocalServerFileService lsfService =
      LocalServerFileService.getInstance();

  /** Map of download tokens to on-disk file paths. */
  private Map<String, String> authorizedDownloads =
      new ConcurrentHashMap<String, String>();

  /** Singleton for http interface. */
  private static HttpInterface instance = null;

  private HttpInterface() { }

  /**
   * Gets a singleton instance of the HttpInterface.
   */
  public static HttpInterface getInstance() {
    if (instance == null) {
      instance = new HttpInterface();
    }
    return instance;
  }

  /**
   * Forwards to the static file servlet, which serves the file's on-disk
   * copy under a token that is only valid during the forward.
   */
  public void forwardToStaticFileServlet(HttpServletRequest request,
      HttpServletResponse response, LocalServerFile file)
      throws IOException, ServletException {
    String token = DigestUtils.shaHex("token_" + file.getId() +
        System.currentTimeMillis() + TOKEN_RANDOM.nextInt());
    authorizedDownloads.put(token, lsfService.getPathOnDisk(file));
    try {
      request.getRequestDispatcher("/files/" + token).forward(request, response);
    } finally {
      authorizedDownloads.remove(token);
    }
  }

  private void init() {
    server = new Server(httpPort);

    server.setGracefulShutdown(1000);
    server.setStopAtShutdown(true);

    server.setThreadPool(new ThreadPool(2, MAX_POOL_SIZE, 30,
        TimeUnit.SECONDS, new SynchronousQueue(),
        new ThreadFactory() {
          public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpInterface Worker");
            t.setDaemon(true);
            return t;
          }
        }));

    final SslSelectChannelConnector httpzConnector =
        new SslSelectChannelConnector();

    httpzConnector.setPort(httpzPort);
    httpzConnector.setKeystore(
        ZumoKeystore.getKeystoreFile().getAbsolutePath());
    httpzConnector.setPassword(ZumoKeystore.getKeystorePassword());
    httpzConnector.setKeyPassword(
        LocalServer.getInstance().getHttpzPrivateKeyPassword());
    // TLS 1.3 sends a session ticket after the handshake, which Jetty would take for a renegotiation.
    // A renegotiation that the client starts is refused by the JDK instead.
    httpzConnector.setAllowRenegotiate(true);
    System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
    server.addConnector(httpzConnector);

    final Context context = new Context(server, "/");

    // Adds mime types on top of Jetty's defaults.
    MimeTypes mimeTypes = new MimeTypes();

    //add video mime types
    mimeTypes.addMimeMapping("mp4", "video/mp4");
    mimeTypes.addMimeMapping("m4v", "video/x-m4v");
    mimeTypes.addMimeMapping("mov", "video/quicktime");

    //add audio mime types
    mimeTypes.addMimeMapping("aac", "audio/x-aac");
    mimeTypes.addMimeMapping("m4a", "audio/mp4");
    mimeTypes.addMimeMapping("m4b", "audio/mp4");
    mimeTypes.addMimeMapping("m4p", "audio/mp4");

    //add mime types for ms deployments
    mimeTypes.addMimeMapping("manifest", "application/manifest");
    mimeTypes.addMimeMapping("xaml", "application/xaml+xml");
    mimeTypes.addMimeMapping("application", "application/x-ms-application");
    mimeTypes.addMimeMapping("deploy", "application/octet-stream");
    mimeTypes.addMimeMapping("xbap", "application/x-ms-xbap");

    //office
    mimeTypes.addMimeMapping("docm",
                             "application/vnd.ms-word.document.macroEnabled.12");
    mimeTypes.addMimeMapping("docx", "application/vnd.openxmlformats-" +
                             "officedocument.wordprocessingml.document");
    mimeTypes.addMimeMapping("dotm",
                             "application/vnd.ms-word.template.macroEnabled.12");
    mimeTypes.addMimeMapping("dotx", "application/vnd.openxmlformats-" +
                             "officedocument.wordprocessingml.template");
    mimeTypes.addMimeMapping("potm", "application/vnd.ms-powerpoint." +
                             "template.macroEnabled.12");
    mimeTypes.addMimeMapping("potx", "application/vnd.openxmlformats-" +
                             "officedocument.presentationml.template");
    mimeTypes.addMimeMapping("ppam", "application/vnd.ms-powerpoint." +
                             "addin.macroEnabled.12");
    mimeTypes.addMimeMapping("ppsm","application/vnd.ms-powerpoint." +
                             "slideshow.macroEnabled.12");
    mimeTypes.addMimeMapping("ppsx","application/vnd.openxmlformats-" +
                             "officedocument.presentationml.slideshow");
    mimeTypes.addMimeMapping("pptm", "application/vnd.ms-powerpoint." +
                             "presentation.macroEnabled.12");
    mimeTypes.addMimeMapping("pptx", "application/vnd.openxmlformats-" +
                             "officedocument.presentationml.presentation");
    mimeTypes.addMimeMapping("xlam",
                             "application/vnd.ms-excel.addin.macroEnabled.12");
    mimeTypes.addMimeMapping("xlsb", "application/vnd.ms-excel.sheet." +
                             "binary.macroEnabled.12");
    mimeTypes.addMimeMapping("xlsm","application/vnd.ms-excel." +
                             "sheet.macroEnabled.12");
    mimeTypes.addMimeMapping("xlsx", "application/vnd.openxmlformats-" +
                             "officedocument.spreadsheetml.sheet");
    mimeTypes.addMimeMapping("xltm", "application/vnd.ms-excel." +
                             "template.macroEnabled.12");
    mimeTypes.addMimeMapping("xltx", "application/vnd.openxmlformats-" +
                             "officedocument.spreadsheetml.template");

    context.setMimeTypes(mimeTypes);

    // API calls.
    final Controller controller = new ApiController();
    context.addServlet(new ServletHolder(controller), "/api/*");
    context.addFilter(new FilterHolder(controller.getQoSFilter()), "/api/*",
                      Context.ALL);

    // Video controller
    final VideoController videoController = new VideoController();
    context.addServlet(new ServletHolder(videoController), "/video/*");

    // GzipFilter, patched to skip download and streaming calls.
    FilterHolder gzipFilterHolder = new FilterHolder(PatchedGzipFilter.class);
    gzipFilterHolder.setInitParameter("mimeTypes", "text/javascript");
    context.addFilter(gzipFilterHolder, "/api/*", Context.ALL);

    // Rate-limiting filter for get_thumbnail API calls.
    FilterHolder throttlingFilterHolder =
        new FilterHolder(ThrottlingFilter.class);
    throttlingFilterHolder.setInitParameter("maximum", "10");
    context.addFilter(throttlingFilterHolder, "/api/get_thumbnail", Context.ALL);

    // Parses multipart messages.
    FilterHolder multiPartFilterHolder =
        new FilterHolder(MultiPartFilter.class);

    // Delete temporary files after the request is processed.
    multiPartFilterHolder.setInitParameter("deleteFiles",
                                           Boolean.TRUE.toString());
    context.addFilter(multiPartFilterHolder, "/api/update_file", Context.ALL);

    ServletHolder audioHolder =
        new ServletHolder(AudioTranscodingService.getInstance().getServlet());
    audioHolder.setInitParameter("acceptRanges", Boolean.TRUE.toString());
    audioHolder.setInitParameter("gzip", Boolean.FALSE.toString());
    context.addServlet(audioHolder, "/audiostream/*");

    // crossdomain.xml, served from a servlet that returns our policy.
    HttpServlet crossDomainServlet = new HttpServlet() {
      public void service(ServletRequest request, ServletResponse response)
          throws ServletException, IOException {
        final String crossdomainXml =
            "<?xml version=\"1.0\"?>\n" +
            "<!DOCTYPE cross-domain-policy " +
            "SYSTEM " +
            "\"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\n" +
            "<cross-domain-policy>\n" +
            "<allow-access-from domain=\"*\" secure=\"false\"/>\n" +
            "</cross-domain-policy>";
        response.setContentType("text/xml");
        response.getWriter().write(crossdomainXml);
      }
    };
    context.addServlet(new ServletHolder(crossDomainServlet),
                                         "/crossdomain.xml");

    /*
     * Serves files registered in authorizedDownloads, with caching and
     * byte-range support.
     */
    ServletHolder fileServletHolder = new ServletHolder(new DefaultServlet() {
      @Override public Resource getResource(String pathInContext) {
        Resource resource = null;
        try {
          String bareToken = StringUtils.substringAfter(pathInContext,
                                                        "/files/");
          String onDiskPath = authorizedDownloads.get(bareToken);
          if (!StringUtils.isNotEmpty(onDiskPath)) {
            return null;
          }
          File file = new File(onDiskPath);
          resource = new FileResource(file.toURI().toURL());
        } catch (Exception ex) {
          log.error("file servlet failed to get resource: " + pathInContext, ex);
        }
        return resource;
      }
    });
    fileServletHolder.setInitParameter("acceptRanges", Boolean.TRUE.toString());
    fileServletHolder.setInitParameter("aliases", Boolean.TRUE.toString());
    fileServletHolder.setInitParameter("gzip", Boolean.FALSE.toString());
    context.addServlet(fileServletHolder, "/files/*");
  }

  public int getHttpPort() {
    return httpPort;
  }

  public int getHttpzPort() {
    return httpzPort;
  }

  /**
   * Starts the server. It will attempt to find open ports as needed.
   */
  public void startUp() throws Exception {
    if (isRunning()) {
      //http interface already running
      return;
    }

    // If running from a debugger fix the ports to known values.
    if (AppSettings.isRunningDebugger()) {
      this.httpPort = PORT_RANGE_START;
      this.httpzPort = this.httpPort + 1;
    } else {
      this.httpPort = AppSettings.getHttpPort();
      this.httpzPort = AppSettings.getHttpzPort();
    }

    // If saved ports can't be used, we pick an open port range starting
    // at this base.
    int httpPortBase = PORT_RANGE_START;

    // Randomize the base, except in debugging mode.
    if (!AppSettings.isRunningDebugger()) {
      httpPortBase += RandomUtils.nextInt(PORT_RANGE);
    }

    // Each attempt re-initializes the server with a new pair of ports.
    int retries = 0;
    int maxRetries = 25;

    // Try to use old ports if they're set.
    if (httpPort > 0 && httpzPort > 0) {
      try {
        initAndStart();
        log.debug("using same ports as last time (or user configured): " +
                  "http=" + httpPort + ", httpz=" + httpzPort);
        return;
      } catch(Exception ex) {
        stopFailedServer();
        server = null;
      }
    }

    while (true) {

      try {
        httpPort = httpPortBase + retries;
        httpzPort = httpPort + 1;
        initAndStart();
        log.debug("using new ports: http=" + httpPort + ", httpz=" + httpzPort);

        // Save the ports if we had to pick a range of available ports.
        try {
          AppSettings.setHttpPort(httpPort);
          AppSettings.setHttpzPort(httpzPort);
          AppSettings.save();
        } catch (Exception e) {
          log.warn("error while saving ports to AppSettings", e);
        }
        return;
      } catch (BindException ex) {
         // Capture and retry.
        stopFailedServer();
        server = null; // Dispose of Server.
      } catch (MultiException ex) {
        List<Throwable> throwables = (List<Throwable>) ex.getThrowables();
        // If we have any errors that aren't bind exceptions, throw.
        for (Throwable t : throwables) {
          if (!(t instanceof BindException)) {
            throw ((t instanceof Exception) ?
                (Exception)t : new Exception(t));
          }
        }
        // In this case, all exceptions are bind exceptions.
        stopFailedServer();
        server = null; // Dispose of Server.
      }

      ++retries;

      if (retries >= maxRetries) {
        throw new Exception("could not find open ports");
      }
    }
  }

  /**
   * Stops a server whose start failed part way, so its bound sockets and threads go too.
   */
  private void stopFailedServer() {
    try {
      server.stop();
    } catch (Exception e) {
      log.warn("error while stopping server", e);
    }
  }

  /**
   * Initialize server and start.
   */
  private void initAndStart() throws Exception {
    init();
    server.start();
  }

  /**
   * Stops the server.
   */
  public void shutDown() throws Exception {
    if (server == null) {
      return;
    }
    try {
      M3U8TranscodingSession.stopOthers(null);
      server.stop();
    } finally {
      server = null;
    }
  }

  /**
   * Restart the HTTP interface without rebooting the local server. Waits
   * randomly on exponential backoff in cases where binding of ports fails.
   */
  public void restart() throws Exception {

    int maxRetries = 3;

    for (int retries = 0; retries < maxRetries; ++retries) {

      try {
        shutDown();
        startUp();
        return;
      } catch (BindException e) { // Helps catch java.net.BindException
        int nextRetry = RandomUtils.nextInt(2 << retries);
        log.warn("error while restarting http interface, retrying " +
                 "after " + nextRetry + " seconds", e);
        Thread.sleep(nextRetry * 1000);
      } catch (MultiException e) { // Helps catch org.mortbay.util.MultiException
        List<Throwable> throwables = (List<Throwable>)e.getThrowables();
        // If we have any errors that aren't bind exceptions, throw.
        for (Throwable t : throwables) {
          if (!(t instanceof BindException)) {
            throw ((t instanceof Exception) ? (Exception)t : new Exception(t));
          }
        }
        // In this case, all exceptions are bind exceptions.
        int nextRetry = RandomUtils.nextInt(2 << retries);
        log.warn("error while restarting http interface, retrying " +
                 "after " + nextRetry + " seconds", e);
        Thread.sleep(nextRetry * 1000);
      }
    }
    // If we've exhausted our attempts, give up.
    throw new Exception("failed to restart HttpInterface: could not re-bind " +
                        "ports");
  }

  public boolean isRunning() {
    return (server != null) && server.isRunning();
  }

  /**
   * Stop and start SSL connnector with error handling, retry, and backoff,
   * in the event that Jetty throws.
   */
  public void restartSsl() throws Exception {
    for (Connector connector : server.getConnectors()) {
      if (connector instanceof SslSelectChannelConnector) {
        int maxRetries = 5;
        for (int retries = 0; retries < maxRetries; ++retries) {
          try {
            connector.stop();
            connector.start();
            break;
          } catch (Exception ex) {
            if (retries == maxRetries - 1) {
              throw ex;
            }
            int nextRetry = RandomUtils.nextInt(2 << retries);
            log.warn("error while restarting ssl connector, retrying " +
                     "after " + nextRetry + " seconds", ex);
            Thread.sleep(nextRetry * 1000);
          }
        }
      }
    }
  }

  /**
   * A custom GzipFilter that skips download and streaming actions.
   * GzipFilter takes an inclusion filter, but we want the negative of it.
   */
  public static class PatchedGzipFilter extends GzipFilter {
    public void doFilter(ServletRequest request, ServletResponse response,
        FilterChain chain) throws IOException, ServletException {
      String action = Controller.getAction(request);
      if ("download".equals(action) || "stream".equals(action)) {
        chain.doFilter(request, response);
      } else {
        super.doFilter(request, response, chain);
      }
    }
  }

}
