/*
 * Streams a video to the client as FLV produced live by an external transcoder, or forwards the
 * file unchanged when no transcode is needed. The service keeps one transcoding process at a time
 * in a shared field. A new request destroys the current process, and a request that finds another
 * process registered after its own started gives up with 409. Transcoder output is forwarded into
 * a temporary streaming file while a second forwarder copies that file to the response. When
 * GStreamer is not in use, the first bytes pass through addDurationToFLVHeader first.
 */
package com.elrador.local.server.streaming.video;

import com.elrador.exceptions.TranscodeException;
import com.elrador.io.StreamingFile;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.http.HttpInterface;
import com.elrador.local.server.metadata.LocalServerMetadata;
import com.elrador.local.server.metadata.video.LocalServerVideoMetadata;
import com.elrador.local.server.streaming.MediaRequest;
import com.elrador.local.server.streaming.MediaStreamingService;
import com.elrador.local.server.streaming.StreamForwarder;
import com.elrador.local.server.streaming.TranscodeCore;
import com.elrador.util.ExternalProcess;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FLVVideoTranscodingService extends MediaStreamingService {
	private static final Log log = LogFactory.getLog("com.elrador.local.server.streaming.FLVVideoTranscodingService");

	private static final String MIME_TYPE = "video/x-flv";
	/**
	 * Guarded by synchronized(this); holds the process of the request currently streaming.
	 */
	private ExternalProcess transcodingProcess;
	
	public boolean canWriteFormat(LocalServerFile file, Collection<String> outputFormats) {
		return outputFormats.contains(TranscodeCore.OutputFormat.FLV.getName());
	}

	// Reads the start of the FLV stream and writes the given duration into its "duration" metadata entry
	private void addDurationToFLVHeader(InputStream inputStream, OutputStream outputStream, double duration) throws IOException {
		// Reads at most 200 bytes, looping because one read may return fewer, then searches them
		// for the marker sequence. The 8-byte big-endian double right after the last marker byte
		// is overwritten in place. For a marker ending at index 40 that is bytes 41 to 48, which
		// needs at least 49 bytes read. The bytes are written out whether or not the marker was
		// found.
		int count = 0;
		byte header[] = new byte[200];
		do {
			if(count >= 200) {
				break;
			}
			int bytesRead = inputStream.read(header, count, header.length - count);
			if(bytesRead <= 0) {
				break;
			}
			count += bytesRead;
		} while(true);
		if(count > 0) {
			byte marker[] = {
				0, 8, 100, 117, 114, 97, 116, 105, 111, 110, 
				0
			};
			int pos = 0;
			int matched = 0;
			do {
				if(pos >= count || pos >= 200) {
					break;
				}
				if(header[pos] == marker[matched]) {
					matched++;
					if(matched == marker.length) {
						int valueOffset = pos + 1;
						if(valueOffset + 8 <= count) {
							ByteBuffer buffer = ByteBuffer.wrap(header, valueOffset, 8);
							buffer.order(ByteOrder.BIG_ENDIAN);
							buffer.putDouble(duration);
						}
						break;
					}
				} else {
					// A mismatch restarts matching from the first marker byte.
					matched = 0;
				}
				pos++;
			} while(true);
		}
		// Only these bytes are written here; the caller forwards the rest of the stream from where
		// this read stopped.
		outputStream.write(header, 0, count);
	}
	
	public void service(LocalServerFile file, HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		LocalServerMetadata metadata = file.getMetadata();
		if(metadata == null || !(metadata instanceof LocalServerVideoMetadata)) {
			return;
		}
		LocalServerVideoMetadata vmetadata = (LocalServerVideoMetadata)metadata;
		MediaRequest mediaRequest = new MediaRequest(file, request);
		if (!mediaRequest.needsTranscode()) {
			// just stream it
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
		
		// Only one transcode at a time: any running transcode process is destroyed.
		synchronized (this) {
			if(null != transcodingProcess) {
				transcodingProcess.destroy();
				transcodingProcess = null;
			}
		}
					
		//transcode the file

		List<String> transcoderArgs;
		try {
			transcoderArgs = TranscodeCore.buildTranscoderArgs(mediaRequest);
		} catch (TranscodeException e) {
			log.error("Error building transcoding args", e);
			throw new IOException("Could not build transcoderArgs");
		}
		
		try {
			ExternalProcess proc;

			startedTranscoding();

			proc = TranscodeCore.startGstLaunchProcess(transcoderArgs, file.getFile());
			if(proc == null) {
				log.warn("Could not start transcoding process");
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
	
			// Another request started a transcode in the meantime
			synchronized(this) {
				// The field was cleared above, so a non-null value here means another request
				// registered its process while this one was starting. The registered process is
				// kept and this one is destroyed.
				if(null != transcodingProcess) {
					proc.destroy();
					response.sendError(HttpServletResponse.SC_CONFLICT);
					return;
				} else {
					transcodingProcess = proc;
				}
			}
	
			File tempFile = File.createTempFile("video", ".zumo");
	
			try {
				response.setContentType(MIME_TYPE);
	
				setEstimatedContentLengthHeader(response, file, mediaRequest);
				ServletOutputStream outputStream = response.getOutputStream();
		
				// Stream the file to a temp file
				StreamingFile streamingFile = new StreamingFile(tempFile);
				InputStream inputStream = streamingFile.openInputStream();
				// Copies the transcoder's standard output into the temporary streaming file, while
				// inputStream reads that same file from its start.
				StreamForwarder writeThread = new StreamForwarder(proc.getInputStream(), streamingFile.getOutputStream(), true);
				writeThread.start();
	
				// Drains the error stream so the process is not held up writing to it.
				StreamForwarder errorThread = new StreamForwarder(proc.getErrorStream());
				errorThread.start();
	
				if(!TranscodeCore.useGstreamer()) {
					try {
						// Sends the remaining length: a 600-second video with a seek to 120 gives
						// 480.
						addDurationToFLVHeader(inputStream, outputStream, vmetadata.getLength() - mediaRequest.getSeekPosition());
					} catch(IOException e) {
						writeThread.stop(true);
						errorThread.stop(true);
						streamingFile.close();
						throw e;
					}
				}
	
				StreamForwarder readThread = new StreamForwarder(inputStream, outputStream, false);
				
				try {
					readThread.start();
				} catch(Exception e) {
					log.warn("Stream forwarder failed for " + streamingFile, e);
				} finally {
					// The write timeout is set after start, and waitFor then blocks until the copy
					// to the client ends; a failure to start is only logged.
					readThread.setWriteTimeout(120000);
					readThread.waitFor();
				}
	
				writeThread.stop(true);
				errorThread.stop(true);
	
			} finally {
	
				// Deleting the temp file and destroying the process run on every exit once the
				// temp file exists.
				tempFile.delete();
				proc.destroy();
			}
		} finally {
			finishedTranscoding();
		}
	}
}
