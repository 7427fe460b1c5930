/*
 * Extends MediaData with frame size, frame rate, pixel aspect ratio and an encoding profile parsed
 * from free text. Until the setters run, frame rate is 23.97, pixel aspect ratio 1, width and
 * height 0, and profile null.
 */
package com.elrador.media;

public class VideoData extends MediaData {

    public enum Profile {
        BASE, MAIN, HIGH;

        public static Profile fromString(String profile) {
            if (profile == null) {
                return null;
            }
            profile = profile.toLowerCase();
            for (Profile p : Profile.values()) {
                if (profile.contains(p.name().toLowerCase())) {
                    return p;
                }
            }
            return null;
        }
    };

    private int width;
    private int height;
    private float frameRate;
    private float pixelAspectRatio = 1;
    private Profile profile;

    public Type getType() {
        return Type.VIDEO;
    }

    public VideoData() {
        frameRate = 23.97f;
        width = 0;
        height = 0;
        profile = null;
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

    public float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public float getPixelAspectRatio() {
        return pixelAspectRatio;
    }

    public void setPixelAspectRatio(float pixelAspectRatio) {
        this.pixelAspectRatio = pixelAspectRatio;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Unmatched text stores null, clearing any earlier profile.
     */
    public void setProfile(String profile) {
        this.profile = Profile.fromString(profile);
    }

    @Override
    public String toString() {
        // If the content type is null, concatenation produces labels such as "null(HIGH)".
        String profile = getContentType();
        if (getProfile() != null) {
            profile += "(" + getProfile() + ")";
        }
        // Kbps uses integer division by 1024, as in MediaData.toString.
        return String.format("VideoData<%s, %dkbps, %dx%d>", profile,  getBitrate() /1024, getWidth(), getHeight());
    }

}
