package com.google.android.gms.cast;

/** Stand-in for the Google Cast SDK's MediaInfo (not served here): the media a receiver loads. */
public class MediaInfo {

    public static final int STREAM_TYPE_LIVE = 2;

    private final String contentId;
    /**
     * Stream and content type are stored but have no getters here, unlike the Cast SDK's
     * MediaInfo.
     */
    private int streamType;
    private String contentType;

    private MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }

    public static class Builder {
        private final MediaInfo mediaInfo;

        public Builder(String contentId) {
            mediaInfo = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType) {
            mediaInfo.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            mediaInfo.contentType = contentType;
            return this;
        }

        public MediaInfo build() {
            return mediaInfo;
        }
    }
}
