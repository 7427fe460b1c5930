/*
 * Opens one file through the MediaInfo native library and turns its per-stream text fields into
 * AudioData, VideoData and MediaData objects. The constructor opens the handle, and every getter
 * then queries it through getValue. getIntValue, getLongValue and getFloatValue parse that text
 * and fall back to 0 when it doesn't parse. Nothing is cached, so each getter reads the handle
 * again and must run before close(). isDrmed builds on getAudioStreams.
 */
package com.elrador.media;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import net.sourceforge.mediainfo.MediaInfo;

public class MediaInfoWrapper {
	
    /**
     * Audio codec name that isDrmed treats as a sign of protection.
     */
    private static final String ITUNES_DRM_CODEC = "drms";
    private File file;
	private MediaInfo info;
	
	public MediaInfoWrapper(File file) throws FileNotFoundException {
		this.file = file;
		info = new MediaInfo();
		// Open returns 0 when the file can't be opened, and any such failure is reported as
		// FileNotFoundException. The handle is closed first because the half-built wrapper never
		// reaches the caller.
		if (info.Open(file.getAbsolutePath()) == 0) {
			close();
			throw new FileNotFoundException("File " + file + " cannot be found");
		}
	}

	/**
	 * Releases the native handle. The wrapper can't be read after this.
	 */
	public void close() {
		info.Close();
	}
	
	public List<AudioData> getAudioStreams() {
		// Builds one AudioData per audio stream, indexed from 0 in MediaInfo's order. The list is
		// empty when the count is 0.
		int streamCount = getStreamCount(MediaInfo.StreamKind.Audio);
		List<AudioData> list = new ArrayList<AudioData>(streamCount);
		for (int i = 0; i < streamCount; i++) {
		    AudioData audio = new AudioData();
		    // The parsed value is divided by 1000 and cast, so "125400" becomes 125. Text that
		    // doesn't parse gives 0.
		    audio.setDuration((int) (getLongValue(MediaInfo.StreamKind.Audio, "Duration", i)/1000));
		    // The stream id is the position i, not an identifier read from the file.
		    audio.setStreamId(i);
			audio.setContentType(getValue(MediaInfo.StreamKind.Audio, "InternetMediaType", i));
			audio.setCodec(getValue(MediaInfo.StreamKind.Audio, "Format", i));
			audio.setBitrate(getIntValue(MediaInfo.StreamKind.Audio, "BitRate", i));
			audio.setChannels(getIntValue(MediaInfo.StreamKind.Audio, "Channels", i));
			audio.setSampleRate(getIntValue(MediaInfo.StreamKind.Audio, "SamplingRate", i));
			audio.setLanguage(getValue(MediaInfo.StreamKind.Audio, "Language", i));
			
			list.add(audio);
		}
		return list;
	}
	
	public List<VideoData> getVideoStreams() {
		int streamCount = getStreamCount(MediaInfo.StreamKind.Video);
		List<VideoData> list = new ArrayList<VideoData>(streamCount);
		for (int i = 0; i < streamCount; i++) {
			VideoData video = new VideoData();
			video.setDuration((int) (getLongValue(MediaInfo.StreamKind.Video, "Duration", i)/1000));
			video.setContentType(getValue(MediaInfo.StreamKind.Video, "InternetMediaType", i));
			video.setCodec(getValue(MediaInfo.StreamKind.Video, "Format", i));
			// The FourCC comes from the "Codec/CC" field, which is separate from the "Format"
			// codec name.
			video.setFourCC(getValue(MediaInfo.StreamKind.Video, "Codec/CC", i));
			video.setBitrate(getIntValue(MediaInfo.StreamKind.Video, "BitRate", i));
			video.setWidth(getIntValue(MediaInfo.StreamKind.Video, "Width", i));
			video.setHeight(getIntValue(MediaInfo.StreamKind.Video, "Height", i));
			// A frame rate that doesn't parse replaces VideoData's 23.97 default with 0 rather
			// than keeping the default.
			video.setFrameRate(getFloatValue(MediaInfo.StreamKind.Video,  "FrameRate", i));
            // Likewise, a pixel aspect ratio that doesn't parse overwrites the default of 1 with
            // 0.
            video.setPixelAspectRatio(getFloatValue(MediaInfo.StreamKind.Video, "PixelAspectRatio", i));
            // The raw profile text is mapped to a Profile by VideoData.setProfile.
            video.setProfile(getValue(MediaInfo.StreamKind.Video, "Format_Profile", i));
			list.add(video);
		}
		return list;
	}
	
	public VideoData getVideoStream() {
		// Parses every video stream only to return the first one, and returns null when there are
		// none.
		final List<VideoData> videoStreams = getVideoStreams();
		if (videoStreams.size() == 0) {
			return null;
		}
		return videoStreams.get(0);
	}
	
	public MediaData getContainerInfo() {
		MediaData media = new MediaData();
	    // Container values come from the General stream at index 0. Codec and FourCC are never set
	    // here, so they stay null.
	    media.setDuration((int) (getLongValue(MediaInfo.StreamKind.General, "Duration")/1000));
		media.setContentType(getValue(MediaInfo.StreamKind.General, "InternetMediaType"));
		media.setBitrate(getIntValue(MediaInfo.StreamKind.General, "BitRate"));
		return media;
	}
	
	public boolean isDrmed() {
        // Checks the first video stream's Encryption field first. Any non-empty text counts as
        // protected, without looking at the audio.
        final String encodeEncryption = getValue(MediaInfo.StreamKind.Video, "Encryption");
        if (encodeEncryption != null && encodeEncryption.length() > 0) {
            return true;
        }
        
        final List<AudioData> audioStreams = getAudioStreams();
        for (AudioData a : audioStreams) {
            // equals is called on the constant, so a null codec simply doesn't match.
            if (ITUNES_DRM_CODEC.equals(a.getCodec())) {
                return true;
            }
        }
        return false;
    }
	
	/**
	 * The two-argument overloads read index 0, the first stream of that kind.
	 */
	protected String getValue(MediaInfo.StreamKind streamKind, String attr) {
	    return getValue(streamKind, attr, 0);
	}
	
	protected String getValue(MediaInfo.StreamKind streamKind, String attr, int index) {
    	return info.Get(streamKind, index, attr, MediaInfo.InfoKind.Text);
	}
	
	protected int getIntValue(MediaInfo.StreamKind streamKind, String attr) {
	    return getIntValue(streamKind, attr, 0);
	}
	
	protected int getIntValue(MediaInfo.StreamKind streamKind, String attr, int index) {
		try {
			// Empty or non-numeric text makes parseInt throw NumberFormatException, which is
			// turned into 0.
			return Integer.parseInt(getValue(streamKind, attr, index));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
	protected long getLongValue(MediaInfo.StreamKind streamKind, String attr) {
        return getLongValue(streamKind, attr, 0);
    }
	
	 protected long getLongValue(MediaInfo.StreamKind streamKind, String attr, int index) {
        try {
            return Long.parseLong(getValue(streamKind, attr, index));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
	 
    protected float getFloatValue(MediaInfo.StreamKind streamKind, String attr) {
        return getFloatValue(streamKind, attr, 0);
    }
    
	protected float getFloatValue(MediaInfo.StreamKind streamKind, String attr, int index) {
		try {
			return Float.parseFloat(getValue(streamKind, attr, index));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}
	
	/**
	 * This count bounds the stream index loops in getAudioStreams and getVideoStreams.
	 */
	protected int getStreamCount(MediaInfo.StreamKind streamKind) {
		return info.Count_Get(streamKind);
	}
}
