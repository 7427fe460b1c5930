package com.elrador.local.server.streaming.video.hls;

import com.sun.jna.Platform;
import com.elrador.exceptions.TranscodeException;
import com.elrador.local.server.LocalServerFile;
import com.elrador.local.server.streaming.MediaRequest;
import com.elrador.local.server.streaming.MediaStreamingService;
import com.elrador.local.server.streaming.StreamForwarder;
import com.elrador.local.server.streaming.TranscodeCore;
import com.elrador.util.ExternalProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the transcoder to write a sequence of .ts segment files that allow
 * for playing back to a player
 */
public class M3U8Transcoder {

    private static final Log log = LogFactory.getLog(
            "com.elrador.local.server.streaming.M3U8Transcoder");
    /**
     * Matches whole lines such as "SEGMENT_DATA: 3, 15", with exactly one whitespace after the
     * colon and the comma; group 1 is the segment index, group 2 the end time.
     */
    private static final Pattern SEGMENT_METADATA_PATTERN = Pattern.compile("SEGMENT_DATA:\\s(\\d+)\\,\\s(\\d+)");

    private LocalServerFile lsf;
    private double segmentDuration;
    /**
     * True only between startedTranscoding and finishedTranscoding, so the shared counter drops
     * once per increase however often stop runs.
     */
    private boolean decrementTranscoding = false;
    private MediaRequest mediaRequest;

    private ExternalProcess transcoder;
    private ExternalProcess segmenter;
    private BufferedReader segmenterOutput;
    private Vector<StreamForwarder> forwarders;
    private File baseDir;  //Directory holding the .ts segment files
		
	/**
	 * The constructor starts transcoding immediately; it throws IOException if the arguments can't
	 * be built or the launch fails.
	 */
	public M3U8Transcoder(File baseDir, LocalServerFile lsf,
			MediaRequest mediaRequest) throws IOException {
		this.baseDir = baseDir;
		this.lsf = lsf;
		this.mediaRequest = mediaRequest;
		segmentDuration = mediaRequest.getSegmentLength(); // in seconds.
		this.transcoder = null;
		this.segmenter = null;
		this.forwarders = new Vector<StreamForwarder>();
		start();
	}
	
	/**
	 * Returns the file for the segment at the given index
	 * @param index
	 * @return File for this segment
	 */
	public File getFileForSegment(int index) {
		// E.g. index 3 gives baseDir/3.ts.
		return new File(baseDir, String.format("%d.ts", index));
	}
	
	/**
	 * Returns what the target duration for the segments should be
	 * @return targetDuration
	 */
	public double getTargetSegmentDuration() {
		return segmentDuration;
	}
	
    private synchronized void startedTranscoding() {
        this.decrementTranscoding = true;
        MediaStreamingService.startedTranscoding();
    }

    /**
     * Safe to call repeatedly; only the first call after startedTranscoding decrements.
     */
    private synchronized void finishedTranscoding() {
        if (this.decrementTranscoding) {
            MediaStreamingService.finishedTranscoding();
        }
        this.decrementTranscoding = false;
    }
    
    /**
     * Builds the transcoder arguments, adds the output location for the
     * segment files and starts the process. Segment completion messages
     * are then read from the transcoder output.
     * @throws IOException
     */
    private void start() throws IOException {
    	// A no-op while a transcoder is already held.
    	if (null != transcoder) {
    		//already running
    		return;
    	}
    	
    	//Build normal commands 
        List<String> args = null;
        try {
        	args = TranscodeCore.buildTranscoderArgs(mediaRequest);
        } catch (TranscodeException e) {
        	log.error("Could not build transcoder arguments", e);
        	throw new IOException("Could not build transcoder args: " + 
        			lsf);
        }
        
        //Add output location for the segments
        String segmenterPath = TranscodeCore.getFilePath(baseDir) + "/%d.ts";
        // escape spaces in windows paths for gstreamer
        if (Platform.isWindows()) {
        	segmenterPath = segmenterPath.replace(" ", "\\ ");
        }
        args.add("location=\"" + 
        		segmenterPath + "\"");
        
        try {
        	// The count is raised before launching, so the catch's finishedTranscoding balances it
        	// if launch fails.
        	startedTranscoding();
        	transcoder = TranscodeCore.startGstLaunchProcess(args, lsf.getFile());
        	if (transcoder == null) {
        		throw new IOException("Could not start the transcoder for " + lsf);
        	}
        	forwarders.add(new StreamForwarder(transcoder.getErrorStream()));
	        for (StreamForwarder forwarder : forwarders) {
	            forwarder.start();
	        }

            // Standard output carries the segment lines; standard error goes to a forwarder.
            segmenterOutput = new BufferedReader(new InputStreamReader(transcoder.getInputStream()));
        }
        catch (IOException e) {
        	//Close out everything we created
            if (segmenterOutput != null) {
                segmenterOutput.close();
            }
            if (null != transcoder) {
            	transcoder.destroy();
            	transcoder = null;
            }
            if (null != segmenter) {
            	segmenter.destroy();
            	segmenter = null;
            }
            for (StreamForwarder forwarder : forwarders) {
            	forwarder.stop(true);
            }
            finishedTranscoding();
            throw e;
        }
    }
    
    /**
     * Wait for the transcoder process to finish executing, then stop
     */
    public void waitFor() {
    	// If interrupted, the wait ends early and stop still destroys the process.
    	try {
    		transcoder.waitFor();
    	}
    	catch (InterruptedException e) {}
    	stop();
    }
    
    /**
     * Checks whether the transcoder is running or has unread output
     * @return true if something is running
     */
    public boolean isRunning() {
    	if (null == transcoder) {
    		return false;
    	}
    	boolean running = false;
    	try {
        	// Unread output keeps this reporting running after the process exits, so readers can
        	// drain the remaining segment lines.
        	if (segmenterOutput.ready()) {
        		running = true;
        	}
    	}
    	catch (IOException e) {}
    	
    	if (!running) {
    		running = transcoder.isRunning();
    	}
    	
    	// Drops references once the process has exited and no output remains.
    	if (!running) {
    		transcoder = null;
    		segmenter = null;
    		forwarders.clear();
    	}
    	return running;
    }

    /**
     * Stop current transcoding (and segmenter) if applicable
     */
    public void stop() {
        if (null != transcoder) {
        	transcoder.destroy();
        }
        if (null != segmenter) {
        	segmenter.destroy();
        }
        for (StreamForwarder forwarder : forwarders) {
        	forwarder.stop(true);
        }
        // After stop, getNextSegmentMetadata throws IOException instead of reading.
        segmenterOutput = null;
        transcoder = null;
        segmenter = null;
        forwarders.clear();
        finishedTranscoding();
    }
    
    /**
     * Reads from the transcoder output until a segment completion line
     * is found. Blocks on the output stream until a new line arrives.
     * @return metadata of the completed segment, or null at the end of the output
     * @throws IOException If the output is not initialized or can't be read
     */
    public SegmentMetadata getNextSegmentMetadata() throws IOException {
    	SegmentMetadata metadata = null;
    	String line = null;
    	Matcher matcher = null;
    	if (segmenterOutput == null) {
    		throw new IOException("Segmenter output is not initialized");
    	}
        // Non-matching lines are logged and skipped; at end of stream this returns null.
        while (null != (line = segmenterOutput.readLine())) {
       		log.debug("Got line from transcoder: " + line);
        	matcher = SEGMENT_METADATA_PATTERN.matcher(line);
	        if (matcher.matches()) {
	        	metadata = new SegmentMetadata();
	        	// \d+ guarantees digits, but a value beyond int range throws
	        	// NumberFormatException.
	        	metadata.setSegmentIndex(Integer.parseInt(matcher.group(1)));
	        	metadata.setEndTime(Integer.parseInt(matcher.group(2)));
	            break;
	        }
        }
        return metadata;
    }
    
    /**
     * Class to hold the metadata for a completed segment
     */
    public class SegmentMetadata {
    	private int segmentIndex;
    	private int endTime;
		public int getSegmentIndex() {
			return segmentIndex;
		}
		public void setSegmentIndex(int segmentIndex) {
			this.segmentIndex = segmentIndex;
		}
		public int getEndTime() {
			return endTime;
		}
		public void setEndTime(int endTime) {
			this.endTime = endTime;
		}
    }
}
