/*
 * Serves video downloads as MP4 or FLV. A request that needs no transcode is forwarded to the
 * static file servlet. Otherwise a background thread transcodes into a temporary streaming file,
 * and clients read that file while it is still being written. Threads are shared through a
 * two-entry cache keyed by the media request, so repeated and resumed requests for the same output
 * reuse one transcode. A request carrying the header flag gets only the container's header and
 * footer bytes, and only once the transcode is complete.
 */
package com.elrador.local.server.streaming.video;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.mdat.MediaDataBox;
import com.elrador.exceptions.TranscodeException;
import com.elrador.io.StreamingFile;
import com.elrador.io.TempFile;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.http.HttpInterface;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.local.server.streaming.MediaRequest;
import com.elrador.local.server.streaming.MediaStreamingService;
import com.elrador.local.server.streaming.TranscodeCore;
import com.elrador.util.APIHelper;
import com.elrador.util.ExternalProcess;
import com.elrador.util.FileUtility;
import com.elrador.util.LRUCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadVideoTranscodingService extends MediaStreamingService {
	private static final Log log = LogFactory.getLog("com.elrador.local.server.streaming.DownloadVideoTranscodingService");
	private static final int HEADER_SIZE = 1024;
	private static final int FLV_HEADER_END = 52397;
	private static final int CACHE_SIZE = 2;
	
	/**
	 * Keeps at most CACHE_SIZE transcodes; when the cache reports a removed entry, that thread's
	 * external process is destroyed.
	 */
	private LRUCache<MediaRequest, TranscodeThread> requestMap = 
		new LRUCache<MediaRequest, TranscodeThread>(CACHE_SIZE) {
			public void objectRemoved(TranscodeThread transcodeThread) {
				if (transcodeThread != null) {
					transcodeThread.abort();
				}
			}
		};

	@Override
	public boolean canWriteFormat(LocalServerFile file, Collection<String> outputFormats) {
		return outputFormats.contains(TranscodeCore.OutputFormat.MP4DOWNLOAD.getName()) ||
			outputFormats.contains(TranscodeCore.OutputFormat.FLVDOWNLOAD.getName());
	}
	
	@Override
	public void service(LocalServerFile file, HttpServletRequest request,
			HttpServletResponse response) throws IOException {		
		LocalServerMetadata metadata = file.getMetadata();
		if(metadata == null || !(metadata instanceof LocalServerVideoMetadata)) {
			return;
		}
		MediaRequest mediaRequest = new MediaRequest(file, request);
		if (!mediaRequest.needsTranscode()) {
			// no transcode needed, just stream it
			log.info("streaming raw file: " + file);
			try {
				HttpInterface.getInstance().forwardToStaticFileServlet(request, response, file);
			}
			catch(ServletException se) {
				log.error("Could not serve raw file", se);
				throw new IOException("Could not serve raw file: " + file);
			}
			return;
		}
		
		//transcode the file
		TranscodeThread transcodeThread = getOrCreateTranscodeThread(mediaRequest);
		if (transcodeThread == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		else if (transcodeThread.hasFailed()) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		
		// This request header is set to true on every full response sent below. Either it or the
		// header query parameter selects the header-only branch.
		boolean redownloadHeaders = Boolean.valueOf(request.getHeader("X-REDOWNLOAD-HEADERS"));
				
		if (!APIHelper.getBooleanParam(request, "header", false) && !redownloadHeaders) {
			// setup the response
			response.setContentType(getContentType(mediaRequest.getTranscodeOutputFormat()));
			response.setHeader("X-REDOWNLOAD-HEADERS", "true");
			
			// A finished transcode has an exact length; while it is still writing, only the base
			// class's estimate can be sent.
			if (transcodeThread.getStreamingFile().isWriteComplete()) {
				log.info("Serving transcoded file: " + transcodeThread.getStreamingFile().getOutputFile());
				response.setContentLength((int)transcodeThread.getStreamingFile().getOutputFile().length());
			}
			else {
				setEstimatedContentLengthHeader(response, file, mediaRequest);
			}
			// get the transcoding info
			InputStream input = transcodeThread.getStreamingFile().openInputStream();
			try {
			final File outputFile = transcodeThread.getStreamingFile().getOutputFile();	
			// Only the start of a Range header is used: "bytes=5000-" gives 5000, and no header
			// gives 0.
			long rangeSkip = getStartFromRange(request.getHeader("Range"));
			
			if(rangeSkip > 0) {
				log.info("Client requested resume from: " + rangeSkip);
				// Polls every 100 ms until the output has grown past the requested offset, the
				// transcode completes or it fails, so the skip below has written bytes to pass
				// over.
				while(!transcodeThread.hasFailed() && !transcodeThread.getStreamingFile().isWriteComplete() && outputFile.length() <= rangeSkip) {
					try {
						Thread.sleep(100);
					} catch(InterruptedException e) {
						// do nothing
					}
				}
				input.skip(rangeSkip);
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
				// With a start of 5000 and a finished 8000-byte file this sends "bytes
				// 5000-8000/8000" and a content length of 3000. While the file is still being
				// written the range stays open-ended and no length is set.
				String contentRange = String.format("bytes %d-", rangeSkip);
				if(transcodeThread.getStreamingFile().isWriteComplete()) {
					contentRange += (outputFile.length() + "/" +
							 outputFile.length());
					response.setContentLength((int)(outputFile.length() - rangeSkip));
				}
				
				response.setHeader("Content-Range", contentRange);
			} else {
				response.setStatus(HttpServletResponse.SC_OK);
			}
				FileUtility.copyStream(input, response.getOutputStream());
			}
			finally {
				input.close();
			}
		}
		else {
			// headers can only be redownloaded once the transcode is complete
			if (!transcodeThread.getStreamingFile().isWriteComplete()) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			
			// Any other output format sends nothing in this branch.
			if (mediaRequest.getTranscodeOutputFormat() == TranscodeCore.OutputFormat.FLVDOWNLOAD) {
				sendFLVFileHeaders(response, transcodeThread.getStreamingFile());
			}
			else if (mediaRequest.getTranscodeOutputFormat() == TranscodeCore.OutputFormat.MP4DOWNLOAD) {
				sendMP4FileHeaders(response, transcodeThread.getStreamingFile());
			}
		}
	}
	
	protected String getContentType(TranscodeCore.OutputFormat format) {
		if (format == TranscodeCore.OutputFormat.FLVDOWNLOAD) {
			return "video/x-flv";
		}
		else if (format == TranscodeCore.OutputFormat.MP4DOWNLOAD) {
			return "video/mp4";
		}
		else {
			return "video/other";
		}
	}

	protected void sendFLVFileHeaders(HttpServletResponse response, StreamingFile streamingFile) throws IOException {

		response.setStatus(HttpServletResponse.SC_OK);
		// The FLV header block is a fixed FLV_HEADER_END bytes. The same number is reported as
		// both header size and footer start, so no separate footer follows.
		response.setContentLength(FLV_HEADER_END);
		response.setContentType(getContentType(TranscodeCore.OutputFormat.FLVDOWNLOAD));
		response.setHeader("X-REDOWNLOAD-HEADER-SIZE", Integer.toString(FLV_HEADER_END));
		response.setHeader("X-REDOWNLOAD-FOOTER-START", Integer.toString(FLV_HEADER_END));
		InputStream input = streamingFile.openInputStream();
		try {
			FileUtility.copyStream(input, 0, (long)FLV_HEADER_END, response.getOutputStream());	
		}
		finally {
			input.close();
		}
	}	
	
	protected void sendMP4FileHeaders(HttpServletResponse response, StreamingFile streamingFile) throws IOException {
		IsoFile isoFile = new IsoFile(streamingFile.getOutputFile().getAbsolutePath());
		int headerSize;
		int footerSize;
		try {
			MediaDataBox mdatBox = isoFile.getBoxes(MediaDataBox.class).get(0);
			MovieBox moovBox = isoFile.getMovieBox();

			// The header runs to the start of the media data box plus HEADER_SIZE more bytes, and
			// the footer is the whole movie box. The parsed file is closed in finally before
			// anything is written.
			headerSize = (int)mdatBox.getOffset() + HEADER_SIZE;
			footerSize = (int)moovBox.getSize();
		}
		finally {
			isoFile.close();
		}
		// Takes the footer as the file's last footerSize bytes. Example: an mdat offset of 40, a
		// 500-byte movie box and a 10000-byte file give headerSize 1064, footerStart 9500 and a
		// 1564-byte body.
		int footerStart = (int)(streamingFile.getOutputFile().length() - footerSize);
		log.info("Redownloading mp4 headers, headerSize: " + headerSize + ", footerSize: " + footerSize);

		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentLength(headerSize+footerSize);
		response.setContentType(getContentType(TranscodeCore.OutputFormat.MP4DOWNLOAD));
		response.setHeader("X-REDOWNLOAD-HEADER-SIZE", Integer.toString(headerSize));
		response.setHeader("X-REDOWNLOAD-FOOTER-START", Integer.toString(footerStart));
		InputStream input = streamingFile.openInputStream();
		try {
			FileUtility.copyStream(input, 0, (long)headerSize, response.getOutputStream());
			// The first stream has already been read past the header, so a fresh stream is opened
			// from byte 0 and skipped to footerStart.
			input.close();
			input = streamingFile.openInputStream();
			input.skip(footerStart);
			FileUtility.copyStream(input, response.getOutputStream());
			response.flushBuffer();
		}
		finally {
			input.close();
		}
	}

	/**
	 * Runs one external transcode into its own temporary file. The failed flag and the streaming
	 * file's write-complete mark are what request threads poll to decide when to stop waiting.
	 */
	private class TranscodeThread extends Thread {
		private StreamingFile streamingFile;
		private MediaRequest mediaRequest;
		private ExternalProcess process;
		private boolean failed;

		public TranscodeThread(MediaRequest mediaRequest) throws IOException {
			this.mediaRequest = mediaRequest;
			this.streamingFile = StreamingFile.createFromExternalFile(TempFile.createFile("transcode-download", this.mediaRequest.getTranscodeOutputFormat().getExtension()));
			this.process = null;
		}
		public StreamingFile getStreamingFile() {
			return streamingFile;
		}

		public boolean hasFailed() {
			return failed;
		}
		/**
		 * Does nothing until run has stored a started process.
		 */
		public void abort() {
			if (process != null) {
				log.warn("Aborting process" + this);
				process.destroy();
			}
		}

		@Override
		public void run() {
			failed = false;
			List<String> commands;
			try {
				commands = TranscodeCore.buildTranscoderArgs(mediaRequest);
				// Sends the transcoder output to the streaming file's path through a filesink
				// element appended to the argument list.
				commands.addAll(Arrays.asList("!", "filesink", "location=\"" + TranscodeCore.getFilePath(getStreamingFile().getOutputFile()) + "\""));
			}
			catch (TranscodeException e) {
				log.error("Error building transcoding args", e);
				failed = true;
				return;
			}
			
			try {
				startedTranscoding();
				try {
					process = TranscodeCore.startGstLaunchProcess(commands, mediaRequest.getFile().getFile());
					if (process == null) {
						log.warn("Could not start transcoding process");
						failed = true;
						return;
					}
					// A nonzero exit code marks the transcode failed; so does any exception while
					// starting the process or waiting for it.
					failed = (process.waitFor() != 0);
				}
				catch (Exception e) {
					failed = true;
					log.warn("Error during transcoding", e);
				}
				finally {
					if (process != null) {
						process.destroy();
					}
					// Marked complete in finally, even after a failure, so readers waiting on
					// isWriteComplete in service are released.
					getStreamingFile().setWriteComplete();
				}
			}
			finally {
				// Pairs with startedTranscoding on every path once that call was made, including
				// the early return when no process starts.
				finishedTranscoding();
			}
		}
	}

	/**
	 * Under the cache lock, returns the thread for an equal request. When there is none, or it has
	 * failed, it creates, caches and starts a new one. Returns null only when the temporary output
	 * file cannot be created, which service turns into a 404.
	 */
	protected TranscodeThread getOrCreateTranscodeThread(MediaRequest mediaRequest) {
		TranscodeThread transcodeThread;
		synchronized (requestMap) {
			transcodeThread = requestMap.get(mediaRequest);

			if (transcodeThread == null || transcodeThread.hasFailed()) {
				try {
					transcodeThread = new TranscodeThread(mediaRequest);
				}
				catch (IOException e) {
					log.error("Could not create TranscodeThread", e);
					return null;
				}
				requestMap.put(mediaRequest, transcodeThread);
				transcodeThread.start();
			}
		}
		return transcodeThread;
	}

	/**
	 * A header without "bytes=" leaves an empty string, and an empty or non-numeric start makes
	 * Long.parseLong throw NumberFormatException.
	 */
	private long getStartFromRange(String range) {
		if(range != null) {
			range = StringUtils.substringAfter(range, "bytes=");
		}
		if(range != null) {
			range = StringUtils.substringBefore(range, "-");
		}
		if(range != null) {
			return Long.parseLong(range);
		}
		return 0;
	}
}
