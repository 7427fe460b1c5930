/*
 * Serves audio over HTTP, transcoding on demand with an external process when the request needs
 * it. service finds or creates a StreamingAudio in a 25-entry cache keyed by file id, format and
 * bitrate; a new transcode runs as a TranscodingThread on a two-thread pool, which pipes the
 * process output into the entry's temp file and sets its started, finished and status flags.
 * Request threads poll those flags, then either forward a finished file to the servlet from
 * getServlet or stream the still-growing output directly. Only two submitted jobs are tracked, and
 * a newer one cancels the oldest.
 */
package com.elrador.local.server.streaming.audio;

import com.sun.jna.Platform;
import com.elrador.app.Application;
import com.elrador.app.RunnableManager;
import com.elrador.cache.FileCategory;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.LocalServerFileService;
import com.elrador.local.server.streaming.MediaRequest;
import com.elrador.local.server.streaming.MediaStreamingService;
import com.elrador.local.server.streaming.StreamForwarder;
import com.elrador.local.server.streaming.TranscodeCore;
import com.elrador.remote.APIClient;
import com.elrador.util.ExternalProcess;
import com.elrador.util.FileUtility;
import com.elrador.util.LRUCache;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.EofException;
import org.mortbay.jetty.HttpContent;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.resource.FileResource;
import org.mortbay.resource.Resource;

/**
 * Transcodes audio files, if needed, and serves them
 */
public class AudioTranscodingService extends MediaStreamingService {
    
    private static final Log log = LogFactory.getLog("com.elrador.local.server.streaming.AudioTranscodingService");

    /**
     * Set once by getInstance; the constructor checks it so the shutdown task is registered on
     * first construction only.
     */
    private static AudioTranscodingService instance;
    
    
    // Number of simultaneous transcodes to run
    private static final int NUM_WORKERS = 2;
    private static final int TRANSCODE_CACHE_SIZE = 25;
    
    /**
     * The removal hook deletes the output file only for entries marked shouldDelete, which holds
     * for transcoded temp files; pass-through entries point at the source file and are never
     * deleted here.
     */
    private LRUCache<String,StreamingAudio> fileCache = new LRUCache<String,StreamingAudio>(TRANSCODE_CACHE_SIZE) {
        @Override
        public void objectRemoved(StreamingAudio oldObj) {
            log.debug("Removing entry from cache: " + oldObj);
            if (oldObj != null && oldObj.shouldDelete()) {
                FileUtility.delete(oldObj.getOutputFile());
            }
        }
    };
    
    /**
     * Submitted transcode jobs; when the queue is full the oldest job is
     * cancelled to make room for a new one.
     */
    private Queue<Future<?>> futureQueue = new ArrayBlockingQueue<Future<?>>(NUM_WORKERS);
    
    /**
     * Daemon workers, so running transcodes don't keep the JVM alive; the two threads bound how
     * many transcodes run at once.
     */
    private ExecutorService exec = Executors.newFixedThreadPool(NUM_WORKERS, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r,"AudioTranscodingService Worker");
            t.setDaemon(true);
            return t;
        }
    });
    
    /**
     * Called only from getInstance while instance is still null, so a single shutdown task that
     * clears the cache is registered.
     */
    private AudioTranscodingService() {
        if (instance == null) {
            Application.getInstance().addShutdownRunnable(new Runnable() {
                public void run() {
                    if (AudioTranscodingService.this.fileCache != null) {
                        AudioTranscodingService.this.fileCache.clear();
                    }
                }
            });
        }
    }

    public static synchronized AudioTranscodingService getInstance() {
        if (instance == null) {
            instance = new AudioTranscodingService();
        }
        return instance;
    }

    @Override
    public boolean canWriteFormat(LocalServerFile file,
            Collection<String> writeElements) {
        // True when the writable formats include OGG or MP3; any other list returns false.
        return (writeElements.contains(TranscodeCore.OutputFormat.OGG.getName())) ||
                (writeElements.contains(TranscodeCore.OutputFormat.MP3.getName())); 
    }

    @Override
    public void service(LocalServerFile file, HttpServletRequest request, HttpServletResponse response) throws IOException {
        log.info("Starting audio transcode request");
        boolean openCORE = false;
        
        /* The request might be starting a transcode or joining one in progress,
         * so we build a media request and look up or create the StreamingAudio for it.
         */
        MediaRequest mediaRequest = new MediaRequest(file, request);
        log.info("Got mediaRequest: " + mediaRequest);

        // Synchronized lookup, so concurrent requests for the same file, format and bitrate share
        // one entry and one transcode.
        StreamingAudio audio = getAudioFromCache(file, mediaRequest);
        log.info("Got streamingAudio object: " + audio);

        // OpenCORE matters only for Android clients; Android players without it skip the range
        // wait below.
        boolean android = APIClient.isAndroid(request.getParameter("api_key"));
        if(request.getParameter("api_key") != null && android)  {
            // User is android, check user agent for opencore
            String userAgent = request.getHeader("User-Agent");
            if(userAgent != null && userAgent.indexOf("OpenCORE") > 0) {
                openCORE = true;
            }
        }
        
        // The poll ends once started is set, which the worker's finally block and the done hook of
        // a job cancelled before running both do, even on failure. A null audio throws here and is
        // answered 406 by the catch below.
        try {
            // wait for the transcode process to start before proceeding
            while (!audio.hasStarted()) {
                log.debug("Transcoding has not yet started, sleeping");
                Thread.sleep(500);                
            }

            // pull the range request headers, must wait for transcode to complete before serving range requests;
            // android devices not using OpenCORE are served without waiting.
            if ((audio.isTranscoding() && request.getHeader("Range") != null || request.getHeader("range") != null) 
                    && !(android && !openCORE)) {
                // Reached because && binds tighter than ||: the lowercase range header alone meets
                // the first part, and the loop below ends at once when the transcode is already
                // done. Range requests wait for a complete file because the live stream refuses
                // ranges.
                log.info("Range request, waiting until transcode is complete");
                while(audio.isTranscoding()) {
                    Thread.sleep(200);
                }
            }
        } catch(NullPointerException e) {
            log.warn("Could not create cachedFile " + file.getName(), e);
            response.setStatus(406);
            return;
            
        } catch(Exception e) {
            // Also covers InterruptedException from the sleeps; only this request ends with 500,
            // the transcode carries on.
            log.warn("Exception " + e + " while waiting on cached file " + audio, e);
            response.setStatus(500);
            return;
        }
        
        // The status set by the worker or the cancel hook is sent as the error code.
        if (audio.failed()) {
            log.info("Cached file error occurred " + audio.getStatus() + " for " + audio);
            response.sendError(audio.getStatus());
            return;
        }

        // a finished file is served through the audiostream servlet
        if (!audio.isTranscoding()) {
            
            // Matches the layout getResource parses: file 42 in mp3 at 128 gives
            // /audiostream/42/mp3/128/42.mp3.
            String fileUrl = "/audiostream/" + audio.getSourceFile().getId() 
                    + "/" + audio.getTargetFormat() + "/" + audio.getBitrate()
                    + "/" + audio.getSourceFile().getId() + "." + audio.getTargetFormat();
            
            log.debug("Redirecting to " + fileUrl + " for " + audio);
            try {   
                // Forwarding lets the servlet's file handling serve the finished file, range
                // requests included.
                request.getRequestDispatcher(fileUrl).forward(request, response);              
                return;
            } catch (EofException e) {
                // EofException means the client closed the connection, so no stack trace is
                // logged.
                log.warn("Redirect failed: End of File");
            } catch (Exception e) {
                log.warn("Redirect failed", e);
            }
            return;
        }
        
        // finally, stream the data to the client
        response.setStatus(HttpServletResponse.SC_OK);
        // The output is still growing, so byte ranges are refused and the length sent is only an
        // estimate.
        response.setHeader("Accept-Ranges", "none");
        setEstimatedContentLengthHeader(response, file, mediaRequest);
        if (FileCategory.getM4aExtensions().contains(audio.getTargetFormat())) {
            response.setContentType("audio/mp4");
        } else if (audio.getTargetFormat().equals("mp3")) {
            response.setContentType("audio/mpeg");
        } else if (audio.getTargetFormat().equals("ogg")) {
            response.setContentType("audio/ogg");
        }
        
        response.addHeader("Connection", "close");
        response.flushBuffer();
        
        // Reads the output while the worker writes it; pass-through entries never get here because
        // they are created finished.
        StreamForwarder streamForwarder = new StreamForwarder(audio.openInputStream(), response.getOutputStream(), false);
        try {
            streamForwarder.start();
        } catch(Exception e) {
            log.warn("Stream forwarder failed for " + audio, e);
        } finally  {
            // streamForwarding is complete
            streamForwarder.waitFor();
        }
    }
    
    private String audioCacheKey(StreamingAudio audio) {
        return audioCacheKey(audio.getSourceFile(), audio.getTargetFormat(), audio.getBitrate());
    }
    
    /**
     * Key layout fileId-format@bitrate, e.g. "42-mp3@128"; lookups and invalidations all build
     * keys here so they match.
     */
    private String audioCacheKey(LocalServerFile file, String targetFormat, int bitrate) {
        return file.getId() + "-" + targetFormat + "@" + bitrate;
    }
    
    /**
     * Fetch an audio transcode object from the cache, if it exists
     */
    public StreamingAudio getAudioFromCache(Long fileId, String format, int bitrate) throws IOException {
        LocalServerFile file = LocalServerFileService.getInstance().findByIdSafe(fileId, true);
        StreamingAudio audio = fileCache.get(audioCacheKey(file, format, bitrate));

        // An entry is reused only while its output file exists and its timestamp, refreshed when
        // the transcode ends, is no older than the source's last change; otherwise it is evicted
        // and null returned. An entry still transcoding keeps its creation time.
        if (audio != null) {
            if (audio.getOutputFile().exists() && audio.getTimestamp() >= file.getLastModified()) {
                log.debug("Recalling cache entry=" + audio);
            } else {
                log.debug("Flushing cache entry=" + audio);
                fileCache.invalidate(audioCacheKey(audio));
                audio = null;
            }
        }   
        
        return audio;
    }
    
    /**
     * Synchronized so lookup, creation, job submission and cache insert happen as one step, and
     * futureQueue is touched only here.
     */
    private synchronized StreamingAudio getAudioFromCache(LocalServerFile serverFile, MediaRequest request) throws IOException {
        StreamingAudio audio = null;

        String format = request.getTranscodeOutputFormat().getExtension();
        
        // Without an extension no lookup is done, so each such request builds a new entry.
        if (format != null) {
            audio = fileCache.get(audioCacheKey(serverFile, format, request.getBitrate()));
        }
        
        if (audio == null) {
            // the requested resource was not in the cache, so either stream without
            // transcoding, or transcode
            if (!request.needsTranscode()) {
                // No transcode needed: the entry reads the source file directly and is marked
                // started and finished at once, so service forwards it to the servlet.
                audio = new StreamingAudio(serverFile, format, request.getBitrate(), false);
                log.debug("Streaming original file: " + audio);
                audio.setStarted();
                audio.setFinished();
            } else {
                audio = new StreamingAudio(serverFile, format, request.getBitrate(), true);
                log.info("Queuing transcodeThread: " + audio);
                
                final StreamingAudio queued = audio;
                // Wraps the worker so the done hook below can detect a job cancelled from
                // futureQueue before it ran.
                FutureTask<Object> future = new FutureTask<Object>(new TranscodingThread(audio, request), null) {
                    @Override
                    protected void done() {
                        // A job cancelled before it ran never reaches the worker's finally block,
                        // so its entry is ended here for the requests waiting on it.
                        if (isCancelled() && !queued.hasStarted()) {
                            // 404 ends the waiting requests with an error, and the invalidation
                            // stops later requests reusing the dead entry.
                            queued.setStatus(HttpServletResponse.SC_NOT_FOUND);
                            queued.setStarted();
                            queued.setFinished();
                            fileCache.invalidate(audioCacheKey(queued));
                        }
                    }
                };
                exec.execute(future);
                if (future != null) {
                    while (futureQueue.size() >= NUM_WORKERS) {
                        // cancel(true) also interrupts a job that is already running; futures that
                        // already finished still count toward the limit until pushed out.
                        futureQueue.remove().cancel(true);
                    }
                    futureQueue.add(future);
                }
            }
            
            // put it in the cache
            if (audio != null) {
                // Cached before the transcode finishes, so later requests for the same key join
                // this entry.
                fileCache.put(audioCacheKey(audio), audio);
            }
        }

        return audio;
    }
    
    public Servlet getServlet() {
        // Serves finished files: getResource maps the URL to a cached entry's output file, and
        // sendData sets an audio content type when none is set.
        return new DefaultServlet() {
            @Override
            protected void sendData(HttpServletRequest request,
                    HttpServletResponse response, boolean include,
                    Resource resource, HttpContent content,
                    Enumeration reqRanges) throws IOException {
                
                if (StringUtils.isEmpty(response.getContentType()) && resource != null) {
                    // substringAfterLast gives an empty string when there is no dot, which matches
                    // no type and leaves the content type unset.
                    String extension = StringUtils.substringAfterLast(resource.getName(), ".");
                    
                    if (FileCategory.getM4aExtensions().contains(extension)) {
                        response.setContentType("audio/mp4");
                    } else if (extension.equals("mp3")) {
                        response.setContentType("audio/mpeg");
                    } else if (extension.equals("ogg")) {
                        response.setContentType("audio/ogg");
                    }
                    
                    
                }
                
                super.sendData(request, response, include, resource, content, reqRanges); 
            }
            
            @Override
            public Resource getResource(String pathInContext) {
                // Requests for a .gz variant get no resource, so only the plain file is served.
                if (StringUtils.substringAfterLast(pathInContext, ".").toLowerCase().equals("gz")) {
                    return null;
                }
                
                // Decode the URL, the file should be in /audiostream/fileId/format/bitrate/fileId.ext
                String[] urlElements = pathInContext.split("/");

                log.debug("Finding file " + pathInContext + ", Size=" + urlElements.length);
                if (urlElements.length < 5) {
                    return null;
                }
                
                // For /audiostream/42/mp3/128/42.mp3 the parts are "", "audiostream", "42", "mp3",
                // "128", "42.mp3", so id, format and bitrate sit at 2, 3 and 4 and the file-name
                // part is not read. A non-numeric id or bitrate throws NumberFormatException here,
                // outside the try.
                long serverFileId = Long.valueOf(urlElements[2]);
                String format = urlElements[3];
                int bitrate = Integer.valueOf(urlElements[4]);
                
                StreamingAudio audio = null;
                try {
                    log.debug("Getting audio from cache: id=" + serverFileId + ", format=" + format + ", bitrate=" + bitrate);
                    audio = getAudioFromCache(serverFileId, format, bitrate);
                    // A missing or stale entry becomes an exception so it reaches the info-level
                    // log below; both catch paths return null.
                    if (audio == null) throw new NullPointerException();
                    return new FileResource(audio.getOutputFile().toURI().toURL());
                } catch(NullPointerException e) {
                    log.info("Nonexistent file", e);
                } catch(Exception e) {
                    log.warn("Could not create resource for stream " + audio + ": " + e);
                } 

                return null;
            }
        };
    }
    
    /**
     * Worker for one transcode; it sets the started, finished and status fields of its entry.
     */
    private class TranscodingThread implements Runnable {
        private StreamingAudio     audio;
        private MediaRequest      mediaRequest;
        
        TranscodingThread(StreamingAudio streamingAudio, MediaRequest mr) {
            audio = streamingAudio;
            mediaRequest = mr;
        }
        
        public void run() {
            log.debug("Transcoding file: " + audio);
            ExternalProcess proc = null;
            
            try {
                // Paired with finishedTranscoding in the finally block, which runs on every exit,
                // the early return included.
                startedTranscoding();
                
                // start and wait for the transcoding process to finish
                proc = TranscodeCore.startGstLaunchProcess(TranscodeCore.buildTranscoderArgs(mediaRequest),
                        audio.getSourceFile().getFile());
                
                // process is constructed, now start process, set up streams, 
                // and wait for exec to finish
                if (proc == null) {
                    // The finally block turns this into a cache eviction with status 404.
                    log.warn("Could not start audio transcoding process");
                    audio.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    
                    return;
                } else {
                    StreamForwarder sf = null, ef = null;
                    
                    try {
                        // Process output goes into the entry's temp file, and a second forwarder
                        // reads the error stream.
                        sf = new StreamForwarder(proc.getInputStream(), audio.getOutputStream(), true);
                        ef = new StreamForwarder(proc.getErrorStream());
                        sf.start();
                        ef.start();
                        // Marked started only once forwarding runs, so waiting requests don't open
                        // the stream before data can arrive.
                        audio.setStarted();
                    
                        proc.waitFor();
                        // read the output to its end, so its last chunk reaches the file
                        sf.waitFor();
                    } catch (Exception e) {
                        sf.stop(true);
                        throw e;
                    } finally {
                        sf.stop(false);
                        ef.stop(true);
                    }
                    
                    // transcoding process completed
                    if (proc.waitFor() != 0) {
                        // A nonzero exit marks the entry as failed, so it is not served from
                        // the cache.
                        log.warn("Audio transcoding process failed with rc=" + proc.exitValue() + " for " + audio);
                        audio.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                }
                
            } catch(InterruptedException e) {
                // The external process is destroyed so it does not keep running after the job
                // ends.
                if (proc != null) {
                    proc.destroy();
                }
                audio.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                log.info("Audio transcode interrupted, audio=" + audio);
            } catch(Exception e) {
                if (proc != null) {
                    proc.destroy();
                }
                audio.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                log.warn("Audio transcode exception, audio=" + audio, e);
            } finally {
                // Set again here so requests polling hasStarted are released even when the process
                // never started.
                audio.setStarted();
                audio.setFinished();
                
                // update the timestamp just before we set the cache entry
                // as valid
                audio.updateTimestamp();
                
                // Any status other than 200 counts, the 500 set above included.
                if(!audio.successful()) {
                    log.warn("Did not finish process for " + audio);
                    if(Platform.isWindows()) {
                        // delete the output file later instead of on cache eviction
                        audio.setShouldDelete(false);
                        final File file = audio.getOutputFile();
                        RunnableManager.getInstance().scheduleOneTimeTask(new SafeRunnable() {
                            
                            @Override
                            public void safeRun() {
                                file.delete();
                            }
                        }, 1000);
                    }
                    // Evicted so later requests start a fresh transcode; 404 replaces any 500 so
                    // every waiting request sees the same code.
                    fileCache.invalidate(audioCacheKey(audio));
                    audio.setStatus(HttpServletResponse.SC_NOT_FOUND);
                }
                finishedTranscoding();
            } 
        }
    }
}
