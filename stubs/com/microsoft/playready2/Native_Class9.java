/*
 * Stand-in for the PlayReady SDK (com.microsoft.playready2), a native library that is not served.
 * It asks for no licence and decrypts nothing: the session fetches the manifest it is given over
 * HTTP and hands out its bytes; HttpClient posts for real.
 */
package com.microsoft.playready2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

/** A playback session: its data source is fetched whole when it is prepared. */
public class Native_Class9 {

    public interface IHandler_1 {
        void call(int index, int mediaType, int selectionState, boolean fullRefreshRequired) throws Exception;
    }

    public interface IHandler_2 {
        void call(int newObjectId, int newTrackType, long newSessionId) throws Exception;
    }

    public interface IHandler_3 {
        void call(internal_class_3 request) throws Exception;
    }

    /** A licence request; the stand-in session never makes one. */
    public static class internal_class_3 {
        public Native_Class8.internal_class_1 method_4(String token, String customData) {
            return new Native_Class8.internal_class_1();
        }

        public String method_6(byte[] response) throws DrmException {
            return "";
        }

        public void method_5(byte[] response) throws DrmException {
        }
    }

    public static class internal_class_7 {
        public long mField1;
        public long mField2;
    }

    public static class internal_class_2 {
        public String mField2;
        public internal_class_5[] mField3 = new internal_class_5[0];
    }

    public static class internal_class_4 {
        public String mField1;
        public int[] mField2 = new int[0];
        public String[] mField3 = new String[0];
    }

    public static class internal_class_5 {
        public int mField1;
        public internal_class_6 mField2 = new internal_class_6();
        public boolean mField3;
        public String mField4;
        public String mField5;
    }

    public static class internal_class_6 {
        public long mField1;
        public long mField2;
        public long mField3;
    }

    private String dataSource;
    private byte[] data = new byte[0];
    private final Native_Class10 status = new Native_Class10();

    public void setHandler1(IHandler_1 handler) {
    }

    public void setHandler2(IHandler_2 handler) {
    }

    public void setHandler3(IHandler_3 handler) {
    }

    public void method_4(String dataSource) {
        this.dataSource = dataSource;
    }

    /** Prepares: reads the data source. */
    public void method_14() throws Exception {
        try (InputStream in = new URL(dataSource).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            data = out.toByteArray();
        }
    }

    public void method_13() {
    }

    public void method_15(internal_class_7 position, boolean exact, float rate) {
        status.position = position.mField1 * 1000 / position.mField2;
    }

    public Native_Class10 method_11() {
        return status;
    }

    /** The source's bytes from start, at most length of them. */
    public byte[] method_10(int start, int length) {
        int from = Math.min(Math.max(start, 0), data.length);
        return Arrays.copyOfRange(data, from, from + Math.min(length, data.length - from));
    }

    public internal_class_7 method_17(internal_class_7 position) {
        return position;
    }
}
