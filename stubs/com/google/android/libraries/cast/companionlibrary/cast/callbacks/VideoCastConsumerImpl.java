/*
 * Stand-in for Google Cast and its companion library, not served in the form the app calls: one
 * plain device that connects when its route button is chosen and keeps the media it is given.
 */
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

/** Told of the device's connection: d() when it connects, b() when it disconnects. */
public class VideoCastConsumerImpl {
    public void a() { }
    public void a(int statusCode, int errorCode) { }
    public void b() { }
    public void c() { }
    public void d() { }
    public void e() { }
    public void f() { }
}
