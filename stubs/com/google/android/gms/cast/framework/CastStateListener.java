package com.google.android.gms.cast.framework;

/** Stand-in for the Google Cast SDK's CastStateListener (not served here). */
public interface CastStateListener {
    void onCastStateChanged(int newState);
}
