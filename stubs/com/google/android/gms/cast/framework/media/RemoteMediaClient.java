package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the Google Cast SDK's RemoteMediaClient and the receiver's player behind it (not
 * served here): it plays what is loaded, keeps its queue, and prints each action.
 */
public class RemoteMediaClient {

    private final String receiverName;
    private final List<String> queue = new ArrayList<String>();
    private MediaInfo mediaInfo;
    private boolean playing;

    public RemoteMediaClient(String receiverName) {
        this.receiverName = receiverName;
    }

    public void requestStatus() {
        System.out.println(receiverName + ": " + (playing ? "playing " : "idle ") + queue);
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Returns nothing, unlike the Cast SDK, which returns a PendingResult.
     */
    public void load(MediaInfo media, boolean autoplay) {
        mediaInfo = media;
        playing = autoplay;
        queue.clear();
        queue.add(media.getContentId());
        System.out.println(receiverName + ": load " + media.getContentId());
    }

    public void queueAppendItem(MediaQueueItem item, JSONObject customData) {
        queue.add(item.getMedia().getContentId());
        System.out.println(receiverName + ": queue " + item.getMedia().getContentId());
    }
}
