/*
 * Stand-in for the PlayReady SDK (com.microsoft.playready2), a native library that is not served.
 * It asks for no licence and decrypts nothing: the session fetches the manifest it is given over
 * HTTP and hands out its bytes; HttpClient posts for real.
 */
package com.microsoft.playready2;

/** The session's status: its position; no track groups are known. */
public class Native_Class10 {

    long position;

    public long method_52() { return 0; }
    public long method_7() { return position; }
    public int method_4() { return 0; }
    public int method_5(int group) { return 0; }
    public boolean method_13(int group) { return false; }
    public boolean method_15(int group, int track) { return false; }
    public int method_16(int type, int track) { return 0; }
    public int method_33(int group) { return 0; }
    public int method_27(int type, int track) { return 0; }
    public int method_28(int type, int track) { return 0; }
    public int method_44(int index) { return 0; }
    public int method_45(int index) { return 0; }
}
