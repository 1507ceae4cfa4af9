package com.cytavex.drm;

public class MSDrmWrapper {
    
    /**
     * Native instance handle; openHeader passes it to open_header, while the static natives take
     * it explicitly.
     */
    public int handle = 0;
    
    public MSDrmWrapper(int handle) {
        super();
        this.handle = handle;
    }

    public static native void close(int instance);
    private static native int open_file(int instance, String filename); 
    /**
     * Returns the native open_header status unchanged, using this wrapper's handle.
     */
    public final int  openHeader(byte[] _header) {
        return open_header(handle, _header);
    };
    private static native int open_header(int instance, byte[] _header);
    public static native int delete_licenses(int instance, String hd);
    private static native int install_license_ack(int instance, byte[] license);
    public static native int install_license(int instance, byte[] data, StringBuffer challenge);
    public static native int generate_challenge(int instance, byte[] license_request, StringBuffer url, StringBuffer content_type, StringBuffer challenge);
    public static native int check_rights(int instance, Constraints constraints);
    private static native String get_client_info(int instance);
    private static native void release_context(int instance);
    public static native String get_kid(int instance);
    
}
