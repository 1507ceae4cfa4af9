/*
 * Stand-in for Google Cast and its companion library, not served in the form the app calls: one
 * plain device that connects when its route button is chosen and keeps the media it is given.
 */
package com.google.android.gms.cast;

/**
 * Empty, unlike the library's MediaTrack, which carries a track's id, type and language.
 */
public final class MediaTrack {
}
