/*
 * Static helpers to check, read, write, zero-wipe and recursively delete files; every stream
 * opened here is closed in a finally block, and the wipe helper swallows I/O errors rather than
 * throwing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * File helpers of the SDK.
 */
public final class FileUtils {

    private FileUtils() {
    }

    public static boolean fileExists(String path) {
        // A null path counts as missing rather than throwing.
        return path != null && new File(path).exists();
    }

    public static byte[] readBytes(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static void writeBytes(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** Overwrites a file with zeros, then deletes it. */
    public static void wipeAndDelete(String path) {
        if (path == null)
            return;
        File file = new File(path);
        // Missing paths and directories are skipped without deleting anything.
        if (!file.isFile())
            return;
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            try {
                byte[] zeros = new byte[8192];
                // Writes whole 8192-byte blocks, then a final partial one: a 10000-byte file gets
                // 8192 zeros and then 1808.
                for (long left = raf.length(); left > 0; left -= zeros.length)
                    raf.write(zeros, 0, (int) Math.min(zeros.length, left));
            } finally {
                raf.close();
            }
        } catch (IOException e) {
        }
        // Deletion is attempted even when the overwrite failed part-way, since the catch above
        // only swallows the error.
        file.delete();
    }

    /** Deletes a file, or a folder with all it holds. */
    public static void deleteRecursive(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or a missing path, so those go straight to
        // delete; a folder is emptied depth first, since delete fails on a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursive(child.getAbsolutePath());
        }
        file.delete();
    }
}
