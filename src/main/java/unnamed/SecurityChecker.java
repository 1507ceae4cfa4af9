/*
 * Checks the running app and device. isDebugSigned parses the package's signing certificates and
 * reports whether any carries the standard Android debug subject; it gives false when the package
 * or a certificate cannot be read. isSuperUserInstalled looks for known su manager packages and su
 * binaries. Both are static.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public final class SecurityChecker {
    private static final X500Principal debugCertPrincipal;
    private static Process process = null;
    private static boolean superUserDetected = false;
    private static boolean debugSignatureDetected = false;

    static {
        X500Principal x500Principal;
        // Subject of the Android SDK's default debug certificate; equals requires the certificate
        // subject to match this distinguished name.
        x500Principal = new X500Principal("CN=Android Debug,O=Android,C=US");
        debugCertPrincipal = x500Principal;
    }

    /**
     * Returns on the first debug certificate found; a parse failure on any signature ends the scan
     * with false, even if a later one would match.
     */
    private static boolean verifyCerts(Signature[] signatures) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (int i = 0; i < signatures.length; i++) {
                InputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                X500Principal principal = cert.getSubjectX500Principal();
                if (principal.equals(debugCertPrincipal)) {
                    return true;
                }
            }
            return false;
        } catch (CertificateException e) {
            return false;
        }
    }

    public static boolean isDebugSigned(Context context) {
        boolean flags = false;
        try {
            // Requests the package's own info with flags 64 and hands its signatures array to
            // verifyCerts; NameNotFoundException leaves the result false.
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
            Signature[] signatures = pinfo.signatures;
            flags = verifyCerts(signatures);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return flags;
    }

    /**
     * Starts from true and clears it only after all five checks miss: two package lookups, then
     * three fixed file paths, each tried only when the previous one failed.
     */
    public static synchronized boolean isSuperUserInstalled(Context ctx) {
        boolean detected = true;
        try {
            PackageManager packageManager = ctx.getPackageManager();
            packageManager.getApplicationInfo("com.noshufou.android.su", 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
            try {
                PackageManager packageManager2 = ctx.getPackageManager();
                packageManager2.getApplicationInfo("eu.chainfire.supersu", 0);
            } catch (PackageManager.NameNotFoundException nnfe2) {
                File file = new File("/system/app/Superuser.apk");
                if (!file.exists()) {
                    File file2 = new File("/system/xbin/su");
                    if (!file2.exists()) {
                        File file3 = new File("/system/bin/su");
                        if (!file3.exists()) {
                            detected = false;
                        }
                    }
                }
            }
        }
        return detected;
    }
}
