package com.google.android.gms.cast;

/** Stand-in for the Google Cast SDK's CastMediaControlIntent (not served here). */
public final class CastMediaControlIntent {

    private CastMediaControlIntent() {
    }

    /** The media route control category of routes that can run the given receiver application. */
    public static String categoryForCast(String applicationId) {
        return "com.google.android.gms.cast.CATEGORY_CAST/" + applicationId;
    }
}
