/*
 * Runs the gst-launch transcoder. It locates the binary when the class loads and reads basic video
 * metadata through a MediaInfo wrapper on a small background pool with a timeout. It also maps
 * format names requested by clients to output formats, builds gst-launch pipeline arguments from a
 * MediaRequest, and starts the process. buildTranscoderArgs emits a bare "uri=" token that
 * startProcess replaces with the input file's URI, so the two are used together through
 * startGstLaunchProcess.
 */
package com.elrador.local.server.streaming;

import com.elrador.exceptions.TranscodeException;
import com.elrador.local.server.streaming.video.BasicVideoMetadata;
import com.elrador.media.AudioData;
import com.elrador.media.MediaData;
import com.elrador.media.MediaInfoWrapper;
import com.elrador.media.VideoData;
import com.elrador.os.Platform;
import com.elrador.util.ExternalProcess;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.rzo.yajsw.os.OperatingSystem;

public class TranscodeCore {
	
	public static final List<String> ACCEPTABLE_AUDIO_CODECS = Arrays.asList("mp3");
	public static final List<String> ACCEPTABLE_VIDEO_CODECS = Arrays.asList("h264");
	
	/**
	 * Resolved at class load; null when the transcoder is not installed.
	 */
	public static final File GST_LAUNCH = 
		ResourceHelper.findResource(Platform.isWindows() ? "gst-launch.exe" : "gstreamer/gst-launch-0.10"); 
	
	/**
	 * Plugins are looked for in a plugins folder beside the binary; the value is null when the
	 * binary was not found.
	 */
	private static final File GST_PLUGIN_PATH = GST_LAUNCH == null ? null : new File(GST_LAUNCH.getParent(), "plugins");

	private static final Log log = LogFactory.getLog("com.elrador.local.server.streaming.TranscodeCore");
	private static final List<String[]> envVars = new ArrayList<String[]>();
	static {
		if(Platform.isMacOS() && GST_PLUGIN_PATH != null) {
			envVars.add(new String[] { "GST_PLUGIN_PATH", GST_PLUGIN_PATH.getAbsolutePath() });
		}
	}
	
	public static boolean useGstreamer() {
		return true;
	}
	
	/**
	 * Two low-priority daemon workers, so at most two metadata parses run at once and they never
	 * keep the JVM alive.
	 */
	private static final ExecutorService METADATA_THREADPOOL = Executors.newFixedThreadPool(2,
		    new ThreadFactory() {
		        @Override
		        public Thread newThread(Runnable runnable) {
		            Thread thread = new Thread(runnable, "Metadata Worker");
		            thread.setDaemon(true);
		            thread.setPriority(Thread.MIN_PRIORITY);
		            return thread;
		        }
		    }
		);
	
	/**
	 * A timed-out task is cancelled with an interrupt, so that it does not keep holding one of
	 * the two workers.
	 */
	private static void runWithTimeout(SafeRunnable runnable, long timeout, TimeUnit timeUnit)
		throws ExecutionException, TimeoutException, InterruptedException
	{
		Future<?> future = METADATA_THREADPOOL.submit(runnable);
		
		// note: get throws the exception of the runnable when it throws it
		try {
			future.get(timeout, timeUnit);
		} catch (TimeoutException e) {
			future.cancel(true);
			throw e;
		}
	}
		
	/**
	 * A timeout returns null. The range checks at the end apply whatever the parse did otherwise:
	 * failure or no video stream.
	 */
	public static BasicVideoMetadata getMetadata(final File sourceFile) throws IOException {

		final BasicVideoMetadata data = new BasicVideoMetadata();
		// Seconds allowed for one parse.
		final int TIMEOUT = 15;
		ExternalProcess ffmpeg = null;
		
		try {
			runWithTimeout(new SafeRunnable() {
				public void safeRun() throws FileNotFoundException
				{
					MediaInfoWrapper mediaInfo = new MediaInfoWrapper(sourceFile);
					MediaData container;
					List<AudioData> audio;
					VideoData video;
					try {
						container = mediaInfo.getContainerInfo();
						audio = mediaInfo.getAudioStreams();
						video = mediaInfo.getVideoStream();
					} finally {
						// The wrapper is closed even when a query throws. That exception then
						// comes out of future.get as an ExecutionException and is logged below.
						mediaInfo.close();
					}
					
					if (video == null) {
						log.warn("Could not find video stream in file: " + sourceFile);
						return;
					}
					
					// prefer the container duration, then the video stream,
					// then the first audio stream with a known duration
					int duration = container.getDuration();
					// A container duration of 0 falls through to the video stream, then to the
					// first audio stream with a positive duration. If all of these are 0, duration
					// stays 0 and the range check at the end returns null.
					if (duration == 0) {
						duration = video.getDuration();
					}
					if (duration == 0) {
						for(AudioData adata : audio) {
							if(adata.getDuration() > 0) {
								duration = adata.getDuration();
								break;
							}
						}
					}
					data.setDuration(duration);
					
					data.setFrameRate(video.getFrameRate());
					
					float aspectRatio = video.getPixelAspectRatio();
					// a missing or unreadable ratio reads as 0: take square pixels
					if (aspectRatio <= 0) {
						aspectRatio = 1;
					}
					
					data.setHeight(video.getHeight());
					// The stored width is scaled by the pixel aspect ratio; for example, 720 at
					// ratio 1.185 gives Math.round(853.2) = 853.
					data.setWidth(Math.round(aspectRatio * video.getWidth()));
					
					// stream ids are the stream indexes
					data.setVideoStreamId("0");
					// Audio ids are positions in the wrapper's list, so the first audio stream
					// gets "0", the same string as the video id.
					for(int i = 0; i < audio.size(); i++) {
						AudioData stream = audio.get(i);
						data.addAudioStream(Integer.toString(i), stream.getTrackName());
					}
				}
			}, TIMEOUT, TimeUnit.SECONDS);
		} catch (TimeoutException e)
		{
			log.warn("metadata parse timed out for: " + sourceFile.getAbsolutePath());
			return null;
		} catch (Exception e)
		{
			log.error("metadata parse failed for: " + sourceFile.getAbsolutePath(), e);
		} finally
		{
			if (ffmpeg != null)
			{
				ffmpeg.destroy();
			}
		}
		// The bound is 24*60*60 = 86400, so duration is compared as seconds.
		if (data.getDuration() <= 0 || data.getDuration() > 24 * 60 * 60) // The duration should NOT be greater than one day
		{
			return null;
		}
		else if (data.getWidth() <= 0 || data.getHeight() <= 0)
		{
			return null;
		}
		
		return data;
	}
	
	/**
	 * Each constant records whether it carries video, the raw audio caps fed to the audio encoder,
	 * the file extension (the lowercase name when none is given), and whether audio is linked into
	 * a muxer.
	 */
	public enum OutputFormat {
		M3U8(true),
		FLV(true), 
		MP4DOWNLOAD(true, "audio/x-raw-int", "mp4"), 
		FLVDOWNLOAD(true, "audio/x-raw-int", "flv"), 
		OGG(false, "audio/x-raw-float", null),
		/**
		 * MP3 is the only constant without a container, so its encoded audio is not linked to a
		 * muxer.
		 */
		MP3(false, false);
		
		private boolean isVideo;
		private String audioRawFormat;
		private String extension;
		private boolean hasContainer;
		
		/**
		 * Keys are the lowercase constant names plus two aliases for M3U8; lookups are
		 * case-sensitive.
		 */
		private static Map<String, OutputFormat> formatMap = new HashMap<String, OutputFormat>() {{
        	for(OutputFormat format : OutputFormat.values()) put(format.getName(), format);
        	put("m3u8segment", M3U8);
        	put("m3u8playlist", M3U8);
        }};
		
		/**
		 * The first requested name that maps to a format matching the file's kind wins, so the
		 * client's list order sets priority. For example, ["mp3","flv"] for a video file skips mp3
		 * and returns FLV; null is returned when nothing matches.
		 */
		public static OutputFormat getSuitableFormat(Collection<String> formats, boolean isAVideoFile) {
			for(String format : formats)
			{
				OutputFormat candidate = formatMap.get(format);
				if(candidate != null && candidate.isVideo() == isAVideoFile) {
					return candidate;
				}
			}
			return null;
		}
		
		OutputFormat(boolean isVideo) {
			this(isVideo, "audio/x-raw-int", null);
		}
		
		OutputFormat(boolean isVideo, String audioRawFormat, String extension) {
			this.isVideo = isVideo;
			this.audioRawFormat = audioRawFormat;
			this.extension = extension;
			this.hasContainer = true;
		}
		
		/**
		 * Takes the one-argument defaults, then overrides hasContainer.
		 */
		OutputFormat(boolean isVideo, boolean hasContainer) {
			this(isVideo);
			this.hasContainer = hasContainer;
		}
		
		public String getAudioRawFormat() {
			return audioRawFormat;
		}
		
		public String getName() {
			return toString().toLowerCase();
		}
		
		public String getExtension() {
			return extension == null ? getName() : extension;
		}
		
		public boolean hasContainer() {
			return hasContainer;
		}
		
		public boolean isVideo() {
			return isVideo;
		}
	}
	
	public static List<String> buildTranscoderArgs(MediaRequest request) throws TranscodeException {
		TranscodeParams params = request.getTranscodeParams();
		OutputFormat outputFormat = request.getTranscodeOutputFormat();
		int seekPosition = request.getSeekPosition();
		
		// These tokens form one gst-launch pipeline description. The decoder is named dec so that
		// the video and audio branches below can link from it, and "uri=" is the token that
		// startProcess replaces.
		List<String> gstArgs = new ArrayList<String>(Arrays.asList(
				"-qe",
				"--seek=" + seekPosition,
				"uridecodebin",
				"name=dec",
				"uri="
			)
		);
		
		if (request.containsVideo() && params.shouldTranscodeVideo()) {
			// Profiles other than MAIN and HIGH map to 0.
			int profile = 0;
			switch(request.getH264Profile()) {
				case MAIN: profile = 2; break;
				case HIGH: profile = 5; break;
			}
			
			// A video bitrate of 1500 becomes bitrate=1500000. M3U8 uses a key-frame distance of
			// 12 instead of 200 because its multifilesink below starts a new file at key frames.
			gstArgs.addAll(Arrays.asList(
				"dec.","!","videoscale","!","videorate", "!",
				String.format("video/x-raw-yuv, width=%d, height=%d, framerate=%s", params.getWidth(), params.getHeight(), params.getFrameRate()), "!", 
				"ffmpegcolorspace","!","flumch264enc", 
				"bitrate=" + (params.getVideoBitrate() * 1000),  
				"profile=" + profile, 
				"max-keyframe-distance=" + (outputFormat == OutputFormat.M3U8 ? "12" : "200"),
				"!", "queue2", "max-size-bytes=0", "max-size-time=0", "max-size-buffers=0"
			));
			
			// The delay is multiplied by 1000, so 250 becomes delay=250000.
			if(request.getVideoDelay() > 0) {
				gstArgs.addAll(Arrays.asList(
					"!", "shift", "delay=" + (request.getVideoDelay() * 1000)
				));
			}
			
			gstArgs.addAll(Arrays.asList("!", "mux."));
		}
		
		if (request.containsAudio() && params.shouldTranscodeAudio()) {
			String rawType = outputFormat.getAudioRawFormat();
			
			gstArgs.addAll(Arrays.asList(
				"dec.","!","audioconvert", "!", "audioresample", "!", "audiorate", "!", 
				String.format("%s, rate=%d, channels=%d", rawType, params.getSampleRate(), params.getChannels())
			));
			
			if (outputFormat == OutputFormat.OGG)  {
				gstArgs.addAll(Arrays.asList(
					"!", "vorbisenc", "bitrate=" + (params.getAudioBitrate() * 1000)
				));
			} else if (outputFormat == OutputFormat.MP3) {
				gstArgs.addAll(Arrays.asList(
					"!", "flump3enc", "bitrate=" + (params.getAudioBitrate())
				));
				gstArgs.addAll(Arrays.asList(
					"!", "mp3parse"
				));
			} else {
				gstArgs.addAll(Arrays.asList(
					"!", "flumcaacenc", "header-type=0", "bitrate=" + (params.getAudioBitrate() * 1000)
				));
			}
			
			// For MP3 the branch is not linked to a muxer, so the fdsink appended below follows
			// mp3parse directly.
			if (outputFormat.hasContainer())
				gstArgs.addAll(Arrays.asList("!", "mux."));
		}
		
		// Declares the muxer named mux that the branches above linked to; MP3 has no case here.
		switch(outputFormat) {
			case M3U8:
				gstArgs.addAll(Arrays.asList(
					"mpegtsmux", "name=mux", "!",
					"multifilesink",
					"next-file=key-frame",
					"segment-duration=" + params.getSegmentLength()
				));
				break;
			case FLV:
				gstArgs.addAll(Arrays.asList(
					"flvmux", "streamable=true", "name=mux"
				));
				break;
			case FLVDOWNLOAD:
				gstArgs.addAll(Arrays.asList(
					"flvmux", "streamable=false", "name=mux"
				));
				break;
			case MP4DOWNLOAD:
				gstArgs.addAll(Arrays.asList("mp4mux", "faststart=false", "name=mux"));
				break;
			case OGG:
				gstArgs.addAll(Arrays.asList("oggmux", "name=mux"));
				break;
		}
		
		// streamed formats are written to stdout
		if (outputFormat != OutputFormat.M3U8 && outputFormat != OutputFormat.MP4DOWNLOAD 
				&& outputFormat != OutputFormat.FLVDOWNLOAD) {
			gstArgs.addAll(Arrays.asList("!", "fdsink", "fd=1"));
		}
		
		return gstArgs;
	}
	
	public static ExternalProcess startGstLaunchProcess(List<String> args, File inFile) throws IOException {
		return startProcess(GST_LAUNCH, args, inFile);
	}
	
	public static String getFilePath(File f) {
		String absPath = f.getAbsolutePath();
		if(Platform.isWindows()) {
			return absPath.replace("\\", "/");
		} else return absPath;
	}
	
	private static ExternalProcess startProcess(File executable, List<String> args, File inFile) throws IOException {
		 // Returns null rather than throwing when the binary is absent, so callers must check for
		 // null.
		 if (executable == null || !executable.exists()) return null;
		 String binary = executable.getAbsolutePath();
		 
		 if (StringUtils.isEmpty(binary))
		     return null;
		 
		 List<String> commands = new LinkedList<String>();
         commands.add(binary);
         if(args != null){
             for (String arg : args){
            	 if("-i".equals(arg) && inFile != null) {
            		 commands.add(arg);
            		 commands.add(inFile.getCanonicalPath());
            	 } else if("uri=".equals(arg) && inFile != null) {
            		 commands.add("uri=\"" + StringUtils.replace(inFile.toURI().toASCIIString(), "file:/", "file:///") + "\"");
            	 } else {
            		 commands.add(arg);
            	 }
             }
         }
         
         if(Platform.isWindows()) {
        	 // Inserted at index 1, right after the binary, so it comes before every other
        	 // argument; the relative path resolves against the working directory set below.
        	 commands.add(1, "--gst-plugin-path=plugins");
         }
         
         // The joined string is only logged; the process receives the list itself.
         String fullCommandLine = StringUtils.join(commands, " ");
         log.info(fullCommandLine);
                 
         if(Platform.isWindows()){
        	org.rzo.yajsw.os.Process proc = OperatingSystem.instance().processManagerInstance().createProcess();
        	proc.setCommand(commands.toArray(new String[commands.size()]));
        	proc.setWorkingDir(GST_LAUNCH.getParentFile().getAbsolutePath());
        	proc.setPipeStreams(true, false);
        	proc.setVisible(false);
        	proc.start();
        	
            return new ExternalProcess(proc);
         } else {
        	 ProcessBuilder pb = new ProcessBuilder(commands);
        	 // The plugin folder is passed through the environment, and the working directory is
        	 // the binary's own folder.
        	 pb.environment().put("GST_PLUGIN_PATH", GST_PLUGIN_PATH.getAbsolutePath());
        	 pb.directory(GST_LAUNCH.getParentFile());
             return new ExternalProcess(pb.start()) ;
         } 
	}
}
