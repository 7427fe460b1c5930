package com.elrador.media;

/**
 * Properties of one audio stream.
 */
public class AudioData extends MediaData {

    private int streamId;
    private int channels;
    private int sampleRate;
    private String language;

    public Type getType() {
        return Type.AUDIO;
    }

    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The label shown for this stream: its language when known, else "Track n" counted from 1.
     */
    public String getTrackName() {
        if (language != null && language.length() > 0) {
            return language;
        }
        return "Track " + (streamId + 1);
    }

    @Override
    public String toString() {
        return String.format("AudioData<%s, %dkbps, %dch, %dHz>", getContentType(), getBitrate() / 1024, channels, sampleRate);
    }
}
