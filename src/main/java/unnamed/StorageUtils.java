package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage and hex helpers of the SDK.
 */
public final class StorageUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StorageUtils() {
    }

    /** At most maxBytes from the start of a file; null when it cannot be read. */
    public static byte[] readFile(String path, int maxBytes) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                byte[] data = new byte[(int) Math.min(maxBytes, new File(path).length())];
                int read = 0;
                for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; )
                    read += n;
                return data;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The sub folder of every external files dir that can be written. */
    public static List<String> getStorageDirs(Context context, String sub) {
        List<String> dirs = new ArrayList<String>();
        File[] roots = context.getExternalFilesDirs(sub);
        if (roots != null) {
            for (File root : roots) {
                if (root != null && (root.isDirectory() || root.mkdirs()) && root.canWrite())
                    dirs.add(root.getAbsolutePath());
            }
        }
        return dirs;
    }

    public static String toHex(byte[] data) {
        char[] chars = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            chars[2 * i] = HEX[(data[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[data[i] & 0xF];
        }
        return new String(chars);
    }

    public static byte[] fromHex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }
}
