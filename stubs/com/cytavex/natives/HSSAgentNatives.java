/*
 * Stand-in for the natives of the DRM SDK's licence library (liblgyhss), which cannot load on a
 * JVM: a Robolectric shadow, named in robolectric.properties. Like a licence server, it refuses
 * every licence (check_context); the other natives give the plain settings of an SDK without a
 * licence, its server being the stand-in server of this machine.
 */
package com.cytavex.natives;

import com.cytavex.hss.HSSAgent;
import com.raltavo.beinsports.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import unnamed.SessionStore;

@Implements(value = HSSAgent.class, isInAndroidSdk = false)
public class HSSAgentNatives {

    /** Any answer but 0 refuses: 1, no valid licence found. */
    @Implementation
    protected static int check_context(String packageName, String deviceModel, String filesPath) {
        return 1;
    }

    /** The HSS device service of the app's settings. */
    @Implementation
    protected static String hss_url() {
        return SessionStore.getApplication().getString(R.string.hss_url);
    }

    @Implementation
    protected static String client() {
        return "hss";
    }

    @Implementation
    protected static String client_version() {
        return "4.8.110";
    }

    @Implementation
    protected static String hss_service_id() {
        return "beinsports";
    }

    @Implementation
    protected static boolean is_marlin_allowed() {
        return false;
    }

    @Implementation
    protected static boolean is_verimatrix_allowed() {
        return false;
    }

    @Implementation
    protected static boolean is_playready_allowed() {
        return true;
    }

    @Implementation
    protected static boolean is_root_allowed() {
        return false;
    }

    @Implementation
    protected static boolean is_tv_output_allowed() {
        return true;
    }

    /** Every event the SDK logs (levels 1 and 2) is kept. */
    @Implementation
    protected static int stats_level() {
        return 2;
    }

    @Implementation
    protected static int fingerprint_frequency() {
        return 24 * 3600;
    }

    @Implementation
    protected static boolean fingerprint_mandatory() {
        return false;
    }

    @Implementation
    protected static int fingerprint_tolerance() {
        return 2;
    }

    @Implementation
    protected static boolean local_certificates() {
        return false;
    }
}
