/*
 * Keeps an encrypted key-value store for an Android app and uses it to save and read named blobs
 * as encrypted files under one base directory. init must succeed before getInstance returns
 * anything: it loads a native library, and then the constructor loads the store from a primary or
 * backup copy or builds a new one. writeFile and readFile look up a per-name CryptedFile entry in
 * the store and unwrap the data key through loadKey. They then move between two slot files,
 * choosing one by the entry's save count. Changes to the store are persisted through save, which
 * rewrites both store copies.
 */
package com.cytavex.tools.security;

import android.content.Context;

import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;

import unnamed.FileUtils;

public class CryptoManager {

    /**
     * Set only by init, so getInstance returns null until an init call has succeeded.
     */
    private static CryptoManager instance = null;

    /**
     * Keys into the store map: KEY_APPKEY1 maps to the random name of the key file, KEY_KEYPART to
     * a 128-character random string, and KEY_APPKEY2 to the map from file keys to CryptedFile
     * entries.
     */
    private static final String KEY_APPKEY1 = "abcde";
    private static final String KEY_APPKEY2 = "fghij";
    private static final String KEY_KEYPART = "klmno";

    private String pending = null;

    private static boolean nativeLoaded = false;

    private String primaryFile = null;
    private String backupFile = null;
    /**
     * The deserialized store; the whole map is passed to Generator.deriveKey, so the key that
     * wraps the data key is computed from its contents.
     */
    private HashMap<String, Object> data = null;

    private Context appContext = null;
    private String baseDir = null;
    private boolean dirty = false;
    /**
     * While true, save writes nothing and writeFile returns false.
     */
    private boolean locked = false;

    /**
     * Native check run right after the library loads; its result decides whether init may create
     * the instance.
     */
    private static native boolean va(Context context);

    public static synchronized CryptoManager getInstance() {
        return instance;
    }

    /**
     * Only the first successful call does any work; later calls ignore their arguments. If the
     * library cannot be linked or its check returns false, no instance is created and
     * IllegalStateException is thrown.
     */
    public static synchronized void init(Context context, String basedir) throws Exception {
        if (instance == null) {
            if (!loadNativeLibrary(context)) {
                throw new IllegalStateException("DataLib not activated!");
            }
            instance = new CryptoManager(context, basedir);
        }
    }

    /**
     * Both copies get the same bytes; a failure is thrown on to the caller. The plaintext is
     * cleared only after both writes.
     */
    private synchronized void save() {
        // Returning here leaves in-memory changes unsaved.
        if (locked)
            return;
        ObjectOutputStream out = null;
        try {
            final ByteArrayOutputStream bout = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bout);
            out.writeObject(data);
            out.flush();
            byte[] array = bout.toByteArray();
            // The serialized map is encrypted under Generator.configKey(), the same key the
            // constructor uses to read both copies back.
            CUtils.encryptToFile(Generator.configKey(), array, primaryFile);
            CUtils.encryptToFile(Generator.configKey(), array, backupFile);
            Arrays.fill(array, (byte) 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (Exception e2) {
                    e2.getMessage();
                }
        }
    }

    @SuppressWarnings("unchecked")
    private CryptoManager(Context context, String basedir) throws Exception {
        appContext = context.getApplicationContext();
        baseDir = basedir;
        try {
            File dir = new File(baseDir);
            if (!dir.exists())
                dir.mkdirs();
            // Both store names depend only on the package name, so each start of the same app
            // finds the same files.
            primaryFile = resolvePath(hashedFileName(appContext, true));
            backupFile = resolvePath(hashedFileName(appContext, false));

            boolean corrupted = false;
            // A decrypt, deserialization or cast failure only marks this copy corrupted; data is
            // assigned only on success, so it stays null.
            if (FileUtils.fileExists(primaryFile)) {
                final byte[] da = CUtils.decryptFile(Generator.configKey(), primaryFile);
                ObjectInputStream sin = null;
                try {
                    sin = new ObjectInputStream(new ByteArrayInputStream(da));
                    data = (HashMap<String, Object>) sin.readObject();
                    sin.close();
                } catch (Exception e) {
                    corrupted = true;
                } finally {
                    if (sin != null)
                        sin.close();
                    if (da != null)
                        Arrays.fill(da, (byte) 0);
                }
            }
            // the backup copy is read when the primary one is missing or corrupted
            if((corrupted || !FileUtils.fileExists(primaryFile)) && FileUtils.fileExists(backupFile)) {
                final byte[] da = CUtils.decryptFile(Generator.configKey(), backupFile);
                ObjectInputStream sin = null;
                try {
                    sin = new ObjectInputStream(new ByteArrayInputStream(da));
                    data = (HashMap<String, Object>) sin.readObject();
                    sin.close();
                    // A good backup clears the flag, so the wipe below is skipped.
                    corrupted = false;
                } catch (Exception e) {
                    corrupted = true;
                } finally {
                    if (sin != null)
                        sin.close();
                    if (da != null)
                        Arrays.fill(da, (byte) 0);
                }
            }

            // reset to factory
            if(corrupted) {
                // Reached when the primary was bad and the backup was absent or also bad; both
                // copies are removed, and data is still null, so a new store is built next.
                FileUtils.wipeAndDelete(primaryFile);
                FileUtils.wipeAndDelete(backupFile);
            }

            // Reached when neither copy exists or both failed to decode; a new store
            // is built with new random values.
            if (data == null) {
                data = new HashMap<String, Object>();
                final String akey2 = Generator.randomString(32);
                final String kpart = Generator.randomString(128);
                data.put(KEY_APPKEY1, akey2);
                data.put(KEY_KEYPART, kpart);
                data.put(KEY_APPKEY2, new HashMap<String, CryptedFile>());
                // create the key file
                final byte[] appkey1 = Generator.deriveKey(data);
                if (appkey1 == null)
                    throw new IllegalStateException("Could not create key");
                if (!CUtils.encryptToFile(appkey1, Generator.randomBytes(32), resolvePath((String) data.get(KEY_APPKEY1)))) {
                    throw new IllegalStateException("Could not create key");
                }
                // The store is saved once its key file exists.
                save();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure becomes one generic Exception, and init then leaves the instance null.
            throw new Exception("Error of initialization");
        }
    }

    private static String hashedFileName(Context context, boolean first) throws NoSuchAlgorithmException {
        final String cst = context.getPackageName() + "327fbaPo";
        final MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(cst.getBytes());
        byte[] digest = md.digest();
        // The backup name is the MD5 of the primary digest bytes, so the two names differ but are
        // derived from the same input.
        if (!first) {
            final MessageDigest md2 = MessageDigest.getInstance("MD5");
            md2.update(digest);
            digest = md2.digest();
        }
        StringBuffer buffer = new StringBuffer();
        // Each byte becomes one or two hex digits without padding, so a name is 16 to 32
        // characters long.
        for (int i = 0; i < digest.length; i++) {
            buffer.append(Integer.toHexString((digest[i] & 0xFF)));
        }
        return buffer.toString();
    }

    /**
     * Returns null when the name has no entry or on any exception. An odd save count reads slot 1
     * and an even one reads slot 2. A full writeFile leaves the count even with slot 2 newest,
     * while a write that stopped after slot 1 leaves it odd. With legacy set, the first attempt
     * and its empty-result check are skipped.
     */
    public final synchronized byte[] readFile(String filekey, boolean legacy) {
        byte[] key = null;
        try {
            final CryptedFile cf = getEntry(filekey);
            if (cf == null)
                return null;
            if (!legacy) {
                key = loadKey();
                byte[] data_ = CUtils.decryptFile(key, resolvePath(cf.getSaveCount() % 2 == 1 ? cf.getRandomName1() : cf
                        .getRandomName2()));
                if (data_ != null && data_.length > 0)
                    return data_;
            }
            key = loadKey();
            // read
            return CUtils.decryptFile(key,
                    resolvePath(cf.getSaveCount() % 2 == 0 ? cf.getRandomName2() : cf.getRandomName1()));
        } catch (Exception e) {
        } finally {
            // The unwrapped data key is zeroed on every exit path.
            if (key != null) {
                // on ecrase la cle avant de la liberer
                Arrays.fill(key, (byte) 0);
            }
        }
        return null;
    }

    /**
     * Derives the wrapping key from the store, decrypts the key file with it and zeroes the
     * wrapping key. It throws when either step yields null, and the caller must zero the returned
     * key.
     */
    private byte[] loadKey() {
        final byte[] ck1 = Generator.deriveKey(data);
        if (ck1 == null)
            throw new IllegalStateException("Could not retrieve key");
        final byte[] key = CUtils.decryptFile(ck1, resolvePath((String) data.get(KEY_APPKEY1)));
        Arrays.fill(ck1, (byte) 0);
        if (key ==null)
            throw new IllegalStateException("Could not retrieve key");
        return key;
    }

    /**
     * Uses the baseDir to resolve any path
     * 
     * @return a path built from the baseDir and the relativePath
     */
    private String resolvePath(String relativePath) {
        return new StringBuilder(baseDir).append(File.separator).append(relativePath).toString();
    }

    /**
     * With a new entry, count 0 is even, so slot 1 is written and the count becomes 1. Count 1 is
     * odd, so slot 2 is written and the count becomes 2. A later call starting at 2 ends at 4 the
     * same way, while a call starting with an odd count writes only slot 2. Returns false on any
     * failure.
     */
    public final synchronized boolean writeFile(byte[] data_, String filekey) {
        if (locked)
            return false;
        byte[] key = null;
        boolean status = false;
        try {
            key = loadKey();
            CryptedFile cf = getEntry(filekey);
            if (cf == null) {
                cf = new CryptedFile();
                cf.setName(filekey);
                final HashMap<String, CryptedFile> cfs = (HashMap<String, CryptedFile>) data.get(KEY_APPKEY2);
                // Returns false when the store has no entry map.
                if (cfs == null)
                    return false;
                cfs.put(filekey, cf);
            }
            String rnd = Generator.randomString(32);
            // write first
            if ((cf.getSaveCount() % 2) == 0) {
                // New content goes to a fresh random name, and the old slot file is wiped only
                // after that write succeeds, so a failed write keeps the previous copy on disk.
                if (CUtils.encryptToFile(key, data_, resolvePath(rnd))) {
                    FileUtils.wipeAndDelete(resolvePath(cf.getRandomName1()));
                    cf.setRandomName1(rnd);
                    cf.setSaveCount(cf.getSaveCount() + 1);
                    save();
                } else {
                    // On failure the entry's slot 1 name is cleared and the store saved, with the
                    // count unchanged.
                    cf.setRandomName1(null);     
                    save();
                    return false;
                }
            }
            // then write second
            if (cf.getSaveCount() == 0 || (cf.getSaveCount() % 2) == 1) {
                rnd = Generator.randomString(32);
                key = loadKey();
                // Same order as slot 1: write the new file first, then wipe the old one.
                if (CUtils.encryptToFile(key, data_, resolvePath(rnd))) {
                    FileUtils.wipeAndDelete(resolvePath(cf.getRandomName2()));
                    cf.setRandomName2(rnd);
                } else {
                    return false;
                }
                if (cf.getSaveCount() != 0)
                    cf.setSaveCount(cf.getSaveCount() + 1);
                save();
            }
            status = true;
        } catch (Exception e) {
        } finally {
            if (key != null) {
                Arrays.fill(key, (byte) 0);
            }
        }
        return status;
    }

    /**
     * The store is saved even when the name had no entry.
     */
    public final synchronized void deleteFile(String filekey) {
        CryptedFile cf = getEntry(filekey);
        if (cf != null) {
            FileUtils.wipeAndDelete(resolvePath(cf.getRandomName1()));
            FileUtils.wipeAndDelete(resolvePath(cf.getRandomName2()));
            final HashMap<String, CryptedFile> cfs = (HashMap<String, CryptedFile>) data.get(KEY_APPKEY2);
            if (cfs != null)
                cfs.remove(filekey);
        }
        save();
    }

    /**
     * True if either slot's file exists, so an entry with only one successful slot write still
     * counts.
     */
    public final boolean hasFile(String filekey) {
        CryptedFile cf = getEntry(filekey);
        return cf != null && (FileUtils.fileExists(resolvePath(cf.getRandomName1())) || FileUtils.fileExists(resolvePath(cf.getRandomName2())));
    }

    private CryptedFile getEntry(String filekey) {
        final HashMap<String, CryptedFile> cfs = (HashMap<String, CryptedFile>) data.get(KEY_APPKEY2);
        return cfs == null ? null : cfs.get(filekey);
    }

    /**
     * Uses RSA/ECB/PKCS1Padding through CUtils and returns null, without throwing, for a null key
     * or any cipher failure.
     */
    public static byte[] rsaCrypt(byte[] array, Key key) {
        byte[] ret = null;
        try {
            if (key == null)
                throw new NullPointerException("A key must be provided !");
            ret = CUtils.cipher("RSA", "ECB", "PKCS1Padding", key, array);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * First tries the library through the system library path. If linking fails, it tries
     * liblgys.so in the app's files directory. nativeLoaded stores va's result: after true, later
     * calls skip loading, and after false, the next call tries again.
     */
    private static synchronized boolean loadNativeLibrary(Context context) {
        if (!nativeLoaded) {
            try {
                System.loadLibrary("lgys");
                nativeLoaded = va(context);
            } catch (UnsatisfiedLinkError err) {
                err.printStackTrace();
                try {
                    System.load(context.getFilesDir().getAbsolutePath() + "/liblgys.so");
                    nativeLoaded = va(context);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                }
            }
        }
        return nativeLoaded;
    }

}
