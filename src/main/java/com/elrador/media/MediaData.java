/*
 * Holds the descriptive properties of one media item or stream (content type, codec, FourCC,
 * bitrate, duration) as plain mutable fields with no validation; unset fields stay null or 0.
 * Subclasses override getType to report their stream kind.
 */
package com.elrador.media;

public class MediaData {

    public static enum Type {
        CONTAINER, AUDIO, VIDEO, SUBTITLE
    }

    private String contentType;
    private String codec;
    private String fourCC;
    private int bitrate;
    private int duration;

    /**
     * Base objects report CONTAINER; VideoData overrides this to return VIDEO.
     */
    public Type getType() {
        return Type.CONTAINER;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    public String getCodec() {
        return codec;
    }

    public void setCodec(String codec) {
        this.codec = codec;
    }

    public String getFourCC() {
        return fourCC;
    }

    public void setFourCC(String fourCC) {
        this.fourCC = fourCC;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public String toString() {
        // Bitrate is integer-divided by 1024, so 131072 prints as 128kbps and any value below 1024
        // prints as 0.
        return String.format("MediaData<%s, %dkbps, duration:%d>", getContentType(), getBitrate() / 1024, getDuration());
    }

}
