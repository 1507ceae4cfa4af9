package unnamed;

public final class NativeLoader {
    /**
     * Shared lock object.
     */
    public static Object lock = new Object();

    /**
     * Loads the "mediaplayer" native library.
     */
    public static void loadNative() {
        // Throws UnsatisfiedLinkError if the library cannot be found or loaded.
        System.loadLibrary("mediaplayer");
    }
}
