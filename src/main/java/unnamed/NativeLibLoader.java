/*
 * Loads a native library from the app's native library directory only after its MD5 matches an
 * entry in LibraryChecksums.checksums. tryLoadLibrary reports the outcome as a boolean, while
 * loadLibrary throws IllegalStateException when the file has no checksum or an unknown one.
 */
package unnamed;

import android.content.Context;

import com.cytavex.tools.security.utils.CUtils;

public final class NativeLibLoader {

    /**
     * Returns false only when the file's checksum matched no entry. A null result from CUtils.md5OfFile
     * loads nothing and still returns true.
     */
    public static boolean tryLoadLibrary(Context context, String libname) {
        // System.mapLibraryName turns a name such as foo into the platform file name, libfoo.so on
        // Android, which is looked up under nativeLibraryDir.
        String filePath = context.getApplicationInfo().nativeLibraryDir + "/" + System.mapLibraryName(libname);
        String md5 = CUtils.md5OfFile(filePath);
        boolean verified = true;
        if (md5 != null) {
            verified = false;
            String[][] checksumSets = LibraryChecksums.checksums;
            // break leaves only the inner loop; the outer loop keeps scanning but verified stays
            // true. Case is ignored in the comparison.
            for (String[] checksums : checksumSets) {
                for (String c : checksums) {
                    if (c.equalsIgnoreCase(md5)) {
                        verified = true;
                        break;
                    }
                }
            }
            // the library is loaded only when its checksum is known
            if (verified)
                System.load(filePath);
        }
        return verified;
    }

    public static void loadLibrary(Context context, String lib) {
        String filePath = context.getApplicationInfo().nativeLibraryDir + "/" + System.mapLibraryName(lib);
        String md5 = CUtils.md5OfFile(filePath);
        if (md5 != null) {
            boolean verified = false;
            String[][] checksumSets = LibraryChecksums.checksums;
            for (String[] checksums : checksumSets) {
                for (String c : checksums) {
                    if (c.equalsIgnoreCase(md5)) {
                        verified = true;
                        break;
                    }
                }
            }
            // An unknown checksum throws with the library name and checksum in the message, and
            // nothing is loaded.
            if (!verified) {
                throw new IllegalStateException("Unexpected library: " + lib + ", md5: " + md5);
            }
            System.loadLibrary(lib);
            return;
        }
        // Reached only when CUtils.md5OfFile returned null.
        throw new IllegalStateException("Library not found:" + lib);
    }
}
