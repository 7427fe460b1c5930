/*
 * Builds the settings for one transcode from a total bitrate and from which streams the source
 * has. getParams picks a QualityPreset for frame size, frame rate and audio ceiling, then an
 * AudioQualityPreset for the audio share, and returns a mutable object whose setters can change
 * any value afterwards. The video bitrate is not stored but derived as total minus audio, and
 * setting the audio bitrate also resets the channel count, so the order of setter calls matters.
 */
package com.elrador.local.server.streaming;

import com.elrador.exceptions.TranscodeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains information about how we should transcode a file.
 */
public class TranscodeParams {

    private int     segmentLength;
    private int     bitrate;
    /**
     * Both flags start true and getParams leaves them so, even when a stream is absent; only the
     * setters change them.
     */
    private boolean transcodeVideo = true;
    private boolean transcodeAudio = true;

    // Video parameters
    private int     width;
    private int     height;
    /**
     * Frame rate as a fraction string such as "24000/1001", copied unchanged from the chosen
     * QualityPreset.
     */
    private String  frameRate;
    /**
     * No preset touches the quantizer bounds, so they keep 15 and 51 unless a setter changes them.
     */
    private int     quantizerMin = 15;
    private int     quantizerMax = 51;

    // Audio parameters
    private int     audioBitrate;
    /**
     * Kept in step with audioBitrate: every setAudioBitrate call overwrites it with the channel
     * count of the matching AudioQualityPreset.
     */
    private int     channels;
    private int     sampleRate = 44100;

    /**
     * Generate a TranscodeParams based on a specified bitrate
     * 
     * @throws TranscodeException thrown if no audio stream or video stream
     */
    public static TranscodeParams getParams(int segmentLength, int bitrate,
            boolean hasVideoStream, boolean hasAudioStream)
            throws TranscodeException {
        // At least one stream is required; a file with neither is rejected before any field is
        // set.
        if(!hasVideoStream && !hasAudioStream)
            throw new TranscodeException("Could not create TranscodeParams when no streams are present");

        TranscodeParams bp = new TranscodeParams();
        bp.setSegmentLength(segmentLength);
        bp.setBitrate(bitrate);

        // With video present, the audio preset is chosen from what the
        // video preset leaves over
        if(hasVideoStream) {
            // For a requested 1000, QualityPreset.getForBitrate picks QUALITY_896, so the result
            // gets 854x480, "24000/1001" and an audio bitrate of 128 with 2 channels.
            bp.loadPreset(QualityPreset.getForBitrate(bitrate));
            // getVideoBitrate is the total minus the preset's audio ceiling, so subtracting it
            // leaves exactly that ceiling: 1000 - (1000 - 128) = 128, which picks
            // AudioQualityPreset QUALITY_128. The stored total stays 1000.
            if(hasAudioStream)
                bitrate -= bp.getVideoBitrate();
        }
        
        // Audio-only files use the whole requested bitrate, so 100 picks QUALITY_96 with 2
        // channels; a video-only file skips this and keeps what loadPreset set.
        if(hasAudioStream)
            bp.loadAudioPreset(AudioQualityPreset.getForBitrate(bitrate));
        return bp;
    }

    /**
     * Private, so getParams is the only way to create an instance.
     */
    private TranscodeParams() {}

    /**
     * Loads specified parameters from a QualityPreset into this bitrate object.
     * 
     * @param qp QualityPreset to load from
     */
    private void loadPreset(QualityPreset qp) {
        // setAudioBitrate also derives channels from the AudioQualityPreset at that bitrate, e.g.
        // 32 gives 1 channel and 128 gives 2.
        this.setAudioBitrate(qp.getMaxAudioBitrate());
        this.setWidth(qp.getMaxWidth());
        this.setHeight(qp.getMaxHeight());
        this.setFrameRate(qp.getMaxFramerate());
    }

    /**
     * setAudioBitrate runs after setChannels and re-derives channels from the preset found for the
     * same bitrate, so the result holds the preset's own count.
     */
    protected void loadAudioPreset(AudioQualityPreset aqp) {
        this.setChannels(aqp.getChannels());
        this.setAudioBitrate(aqp.getBitrate());
    }

    public int getSegmentLength() {
        return segmentLength;
    }

    public void setSegmentLength(int segmentLength) {
        this.segmentLength = segmentLength;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public boolean shouldTranscodeVideo() {
        return transcodeVideo;
    }

    public void setTranscodeVideo(boolean transcodeVideo) {
        this.transcodeVideo = transcodeVideo;
    }

    public boolean shouldTranscodeAudio() {
        return transcodeAudio;
    }

    public void setTranscodeAudio(boolean transcodeAudio) {
        this.transcodeAudio = transcodeAudio;
    }

    public int getAudioBitrate() {
        return this.audioBitrate;
    }

    public void setAudioBitrate(int audioBitrate) {
        this.audioBitrate = audioBitrate;
        // Any channel count set earlier is replaced, so a custom count must be set after this
        // call; 48, or anything below 32, finds QUALITY_32 and gives 1 channel.
        this.setChannels(AudioQualityPreset.getForBitrate(audioBitrate).getChannels());
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(String frameRate) {
        this.frameRate = frameRate;
    }

    public int getQuantizerMin() {
        return quantizerMin;
    }

    public void setQuantizerMin(int quantizerMin) {
        this.quantizerMin = quantizerMin;
    }

    public int getQuantizerMax() {
        return quantizerMax;
    }

    public void setQuantizerMax(int quantizerMax) {
        this.quantizerMax = quantizerMax;
    }

    /**
     * Derived, not stored: a total of 1000 with audio at 128 returns 872; it goes negative if
     * audio exceeds the total.
     */
    public int getVideoBitrate() {
        return this.getBitrate() - this.getAudioBitrate();
    }
    
    public void setVideoBitrate(int videoBitrate) {
        // Keeps the current audio bitrate and moves the total to fit; a later setAudioBitrate then
        // changes the derived video bitrate, not the total.
        this.setBitrate(this.getAudioBitrate() + videoBitrate);
    }

    public int getChannels() {
        return this.channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int aSampleRate) {
        this.sampleRate = aSampleRate;
    }

    
    @Override
    public int hashCode() {
        // Mixes all twelve fields with the multiply-by-31 scheme so equal objects hash alike; the
        // booleans use 1231 and 1237 as Boolean.hashCode does.
        final int prime = 31;
        int result = 1;
        result = prime * result + audioBitrate;
        result = prime * result + bitrate;
        result = prime * result + channels;
        result = prime * result + ((frameRate == null) ? 0 : frameRate.hashCode());
        result = prime * result + height;
        result = prime * result + quantizerMax;
        result = prime * result + quantizerMin;
        result = prime * result + sampleRate;
        result = prime * result + segmentLength;
        result = prime * result + (transcodeAudio ? 1231 : 1237);
        result = prime * result + (transcodeVideo ? 1231 : 1237);
        result = prime * result + width;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        TranscodeParams other = (TranscodeParams) obj;
        if (audioBitrate != other.audioBitrate) return false;
        if (bitrate != other.bitrate) return false;
        if (channels != other.channels) return false;
        // frameRate is the only reference field, so it alone needs a null check; two nulls count
        // as equal.
        if (frameRate == null) {
            if (other.frameRate != null) return false;
        } else if (!frameRate.equals(other.frameRate)) return false;
        if (height != other.height) return false;
        if (quantizerMax != other.quantizerMax) return false;
        if (quantizerMin != other.quantizerMin) return false;
        if (sampleRate != other.sampleRate) return false;
        if (segmentLength != other.segmentLength) return false;
        if (transcodeAudio != other.transcodeAudio) return false;
        if (transcodeVideo != other.transcodeVideo) return false;
        if (width != other.width) return false;
        return true;
    }

    /**
     * Video tiers; rows must stay in ascending bitrate order because getForBitrate scans from the
     * last row down and returns the first that fits.
     */
    public enum QualityPreset {
                                                          // bitrate  width    height   max framerate   audio max
        QUALITY_64       (   64, 240, 160, "1/1",         32),      
        QUALITY_128      (  128, 432, 240, "5/1",         32),      
        QUALITY_256      (  256, 432, 240, "10/1",        32), 
        QUALITY_288      (  384, 560, 320, "13/1",        32),     
        QUALITY_512      (  512, 640, 360, "20/1",        64),  
        QUALITY_768      (  768, 640, 360, "24000/1001", 128),
        QUALITY_896      (  896, 854, 480, "24000/1001", 128), 
        QUALITY_1024     ( 1024, 854, 480, "24000/1001", 128),
        QUALITY_1536     ( 1536, 1280, 720, "24000/1001", 160), ;       

        private int bitrate;   
        private int maxWidth;  
        private int maxHeight; 
        private String maxFramerate; 
        private int maxAudioBitrate;

		public static QualityPreset getForBitrate(int bitrate) {
            // Walks from the highest tier down to the first whose bitrate is at or below the
            // request: 1000 gives QUALITY_896, 1536 or more gives QUALITY_1536, and anything under
            // 64, zero or negative included, falls to QUALITY_64.
            for (int i = values().length - 1; i >= 0; i--) {
                final QualityPreset qp = values()[i];
                if (bitrate >= qp.getBitrate()) {
                    return qp;
                }
            }
            return QUALITY_64;
        }

        /**
         * Tiers within both bounds inclusive, in ascending order; empty when none match or
         * qualityMin exceeds qualityMax.
         */
        public static List<QualityPreset> getQualityRange(int qualityMin,
                int qualityMax) {
            List<QualityPreset> range = new ArrayList<QualityPreset>();
            for (QualityPreset qp : QualityPreset.values()) {
                if(qp.getBitrate() >= qualityMin && qp.getBitrate() <= qualityMax)
                    range.add(qp);
            }
            return range;
        }

        QualityPreset(int qualityBitrate, int qualityWidth, int qualityHeight, String qualityFramerate, int qualityAudioMaxBitrate) {
            this.bitrate = qualityBitrate;
            this.maxWidth = qualityWidth;
            this.maxHeight = qualityHeight;
            this.maxFramerate = qualityFramerate;
            this.maxAudioBitrate = qualityAudioMaxBitrate;
        }
        
        public int getBitrate() {
            return bitrate;
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        public int getMaxHeight() {
            return maxHeight;
        }

        public String getMaxFramerate() {
            return maxFramerate;
        }

        public int getMaxAudioBitrate() {
            return maxAudioBitrate;
        }
        
        /**
         * Share left for video when audio takes its ceiling, e.g. QUALITY_512 gives 512 - 64 =
         * 448.
         */
        public int getMaxVideoBitrate() {
            return getBitrate() - getMaxAudioBitrate();
        }

    }

    
    /**
     * Audio tiers; only the lowest is mono, and rows must stay ascending for the downward scan in
     * getForBitrate.
     */
    public enum AudioQualityPreset {
        // bitrate, channels
        QUALITY_32(32, 1),
        QUALITY_64(64, 2),
        QUALITY_80(80, 2),
        QUALITY_96(96, 2),
        QUALITY_128(128, 2),
        QUALITY_160(160, 2),
        QUALITY_192(192, 2),
        QUALITY_256(256, 2),
        QUALITY_320(320, 2);
        
        private int bitrate;
        private int channels;
        
        /**
         * Same downward scan as QualityPreset.getForBitrate: 100 gives QUALITY_96, 400 gives
         * QUALITY_320, and under 32 gives the mono tier.
         */
        public static AudioQualityPreset getForBitrate(int bitrate) {
            for (int i = values().length - 1; i >= 0; i--) {
                AudioQualityPreset qp = values()[i];
                if (bitrate >= qp.getBitrate()) {
                    return qp;
                }
            }
            return QUALITY_32;
        }
        
        private AudioQualityPreset(int qualityBitrate, int qualityNumChannels) {
            this.bitrate = qualityBitrate;
            this.channels = qualityNumChannels;
        }
        
        public int getBitrate() {
            return this.bitrate;
        }
        
        public int getChannels() {
            return this.channels;
        }

    }

}
