/*
 * Finds out, once per process, which of several vendor HDMI or TV-out interfaces the device
 * exposes, and answers connection queries through it. The private constructor probes hidden
 * platform classes by reflection, system properties and a sysfs switch file, recording the outcome
 * as a type code in hdmiType; getInstance creates the single instance on first use. Each query
 * branches on hdmiType and calls the matching reflective method or reads the matching property or
 * file, and any exception yields false. The ServiceConnection callbacks are empty.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;

public final class HdmiDetector implements ServiceConnection {
    private static HdmiDetector instance = null;
    /**
     * Stays -1 when every probe fails; each query then matches no branch and returns false.
     */
    private int hdmiType = -1;
    private Class hdmiClass = null;
    private Class hdmiHelperClass = null;
    private Object hdmiHelper = null;

    /**
     * Probes run in a fixed order and each success overwrites hdmiType, so the last matching probe
     * wins: a device with both the first TV-out class and the sysfs file ends with type 5.
     * hdmiHelper and hdmiClass keep the last class that loaded even when a later property or file
     * probe changes the type.
     */
    private HdmiDetector() {
        try {
            // newInstance of a missing class throws, the empty catch swallows it, and the earlier
            // values stay in place.
            this.hdmiHelper = Class.forName("android.hardware.TvOut").newInstance();
            this.hdmiClass = this.hdmiHelper.getClass();
            this.hdmiType = 0;
        } catch (Exception ignored) {
        }
        try {
            this.hdmiHelper = Class.forName("android.hardware.TvoutSystem").newInstance();
            this.hdmiClass = this.hdmiHelper.getClass();
            this.hdmiType = 6;
        } catch (Exception ignored) {
        }
        try {
            this.hdmiHelper = Class.forName("android.media.HDMINative").newInstance();
            this.hdmiClass = this.hdmiHelper.getClass();
            this.hdmiType = 4;
        } catch (Exception ignored) {
        }
        try {
            // SystemProperties is hidden API, so its static get(String) is found by reflection and
            // invoked with a null receiver; a null or empty value is turned into an exception so
            // the type is not set.
            String p = (String) Class.forName("android.os.SystemProperties").getMethod("get", Class.forName("java.lang.String")).invoke(null, "service.hdmi.changestate");
            if (p == null || p.length() == 0) {
                throw new Exception("not sony ericsson");
            }
            this.hdmiType = 1;
        } catch (Exception ignored) {
        }
        try {
            String p2 = (String) Class.forName("android.os.SystemProperties").getMethod("get", Class.forName("java.lang.String")).invoke(null, "sys.HdmiAttached");
            if (p2 == null || p2.length() == 0) {
                throw new Exception("not motorola");
            }
            this.hdmiType = 2;
        } catch (Exception ignored) {
        }
        try {
            // Only the file's existence is checked here; its content is read later in
            // isHdmiConnected.
            File f = new File("/sys/class/switch/hdmi/state");
            if (!f.exists()) {
                throw new Exception("");
            }
            this.hdmiType = 5;
        } catch (Exception ignored) {
        }
        try {
            String p3 = (String) Class.forName("android.os.SystemProperties").getMethod("get", Class.forName("java.lang.String")).invoke(null, "archos.tvOutState");
            if (p3 == null || p3.length() == 0) {
                throw new Exception("not archos");
            }
            this.hdmiType = 3;
        } catch (Exception ignored) {
        }
    }

    /**
     * Created on the first call and reused afterwards, so the probes run only once.
     */
    public static HdmiDetector getInstance() {
        if (instance == null) {
            instance = new HdmiDetector();
        }
        return instance;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName className, IBinder service) {
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName className) {
    }

    /**
     * Reads the live state for the recorded type: reflective boolean or int calls for the
     * class-based types, the first character of a sysfs file for type 5, and property text
     * compared with a fixed word for types 1, 2 and 3. Any exception, including one thrown by
     * close inside an inner catch, lands in the outer catch and returns whatever b held.
     */
    public final boolean isHdmiConnected() {
        boolean b = false;
        FileReader f = null;
        try {
            if (this.hdmiType == 0) {
                b = ((Boolean) this.hdmiClass.getMethod("isHdmiEnabled", new Class[0]).invoke(this.hdmiHelper, new Object[0])).booleanValue();
            } else if (this.hdmiType == 6) {
                b = ((Boolean) this.hdmiClass.getMethod("TvoutGetStatus", new Class[0]).invoke(this.hdmiHelper, new Object[0])).booleanValue();
            } else if (this.hdmiType == 4) {
                // A nonzero int from the native method counts as enabled.
                b = ((Integer) this.hdmiClass.getMethod("nativeIsHdmiEnabled", new Class[0]).invoke(this.hdmiHelper, new Object[0])).intValue() != 0;
            } else if (this.hdmiType != 2) {
                if (this.hdmiType == 5) {
                    try {
                        f = new FileReader("/sys/class/switch/hdmi/state");
                        char[] ch = new char[64];
                        // True only when at least one character was read and the first is '1':
                        // content of 1 followed by a newline gives true, content of 0 gives false,
                        // an empty file gives false.
                        b = f.read(ch, 0, ch.length) > 0 && ch[0] == '1';
                        f.close();
                        // f is cleared after a successful close so the catch below never closes it
                        // a second time.
                        f = null;
                    } catch (Exception e) {
                        if (f != null) {
                            f.close();
                        }
                    }
                } else if (this.hdmiType == 1) {
                    String p = (String) Class.forName("android.os.SystemProperties").getMethod("get", Class.forName("java.lang.String")).invoke(null, "service.hdmi.changestate");
                    b = p != null && p.trim().equals("HDMI_IN_USE");
                } else if (this.hdmiType == 3) {
                    String p2 = (String) Class.forName("android.os.SystemProperties").getMethod("get", Class.forName("java.lang.String")).invoke(null, "archos.tvOutState");
                    b = p2 != null && p2.trim().equals("connected");
                }
            } else {
                // Type 2 checks the property and then the extdock switch file; either reading as
                // attached makes b true, and the file check can only set b, never clear it.
                try {
                    String p3 = (String) Class.forName("android.os.SystemProperties").getMethod("get", Class.forName("java.lang.String")).invoke(null, "sys.HdmiAttached");
                    b = p3 != null && p3.trim().equals("1");
                } catch (Exception e2) {
                }
                try {
                    f = new FileReader("/sys/class/switch/extdock/state");
                    char[] ch2 = new char[64];
                    if (f.read(ch2, 0, ch2.length) > 0 && ch2[0] == '1') {
                        b = true;
                    }
                    f.close();
                    f = null;
                } catch (Exception e3) {
                    if (f != null) {
                        f.close();
                    }
                }
            }
        } catch (Exception e4) {
        }
        return b;
    }

    public final boolean isTvoutEnabled() {
        boolean b = false;
        // Without a loaded helper class there is nothing to ask; with one, only type 0 has an
        // answer, so every other type returns false.
        if (this.hdmiHelper == null) {
            return false;
        }
        try {
            if (this.hdmiType == 0) {
                b = ((Boolean) this.hdmiClass.getMethod("isEnabled", new Class[0]).invoke(this.hdmiHelper, new Object[0])).booleanValue();
            }
        } catch (SecurityException ignored) {
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }
        return b;
    }

    public final boolean isTvoutCableAttached() {
        boolean b = false;
        // Same rule as isTvoutEnabled: a null helper or any type but 0 gives false.
        if (this.hdmiHelper == null) {
            return false;
        }
        try {
            if (this.hdmiType == 0) {
                b = ((Boolean) this.hdmiClass.getMethod("isTvoutCableConnected", new Class[0]).invoke(this.hdmiHelper, new Object[0])).booleanValue();
            }
        } catch (SecurityException ignored) {
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }
        return b;
    }

    public final boolean isCableConnected() {
        // Types 0, 6 and 4 are recorded only after their class loaded, so the helper is present
        // when these branches call it; type -1 matches no branch and returns false.
        boolean b = false;
        try {
            if (this.hdmiType == 0) {
                b = ((Boolean) this.hdmiClass.getMethod("isHdmiCableConnected", new Class[0]).invoke(this.hdmiHelper, new Object[0])).booleanValue();
            } else if (this.hdmiType == 6) {
                b = ((Boolean) this.hdmiClass.getMethod("TvoutGetCableStatus", new Class[0]).invoke(this.hdmiHelper, new Object[0])).booleanValue();
            } else if (this.hdmiType == 4) {
                // A nonzero result from the native check counts as connected.
                b = ((Integer) this.hdmiClass.getMethod("nativeCheckCableConnection", new Class[0]).invoke(this.hdmiHelper, new Object[0])).intValue() != 0;
            } else if (this.hdmiType == 2 || this.hdmiType == 1 || this.hdmiType == 5) {
                // these variants cannot report the cable state and assume it is connected
                b = true;
            } else if (this.hdmiType == 3) {
                // Type 3 likewise reports true without reading anything.
                b = true;
            }
        } catch (SecurityException ignored) {
        } catch (NoSuchMethodException ignored) {
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalAccessException ignored) {
        } catch (InvocationTargetException ignored) {
        }
        return b;
    }
}
