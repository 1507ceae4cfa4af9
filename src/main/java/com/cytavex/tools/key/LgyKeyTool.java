/*
 * Installs a key. installKey reads the whole stream and hands the bytes to native code for a
 * handle. Only if that key reports type 1 does it add the device model, switch the key to type 2
 * and save it under the app files directory. A non-zero handle is freed in finally, and any
 * exception returns false.
 */
package com.cytavex.tools.key;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

public class LgyKeyTool {

	static {
		try{
			System.loadLibrary("lgykeytool");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private static native int load_key(byte[] key);
	private static native int get_type(int ctx);
	private static native void change_type(int ctx, int type);
	private static native void add_string(int ctx, String key, String val);
	private static native String get_string(int ctx, String key);
	private static native boolean save(int ctx, String file);
	private static native void destroy_key(int ctx);
	
	public static boolean installKey(Context context, InputStream keyContent) {		
		boolean ok = false;
		int ctx = 0;
		
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] tmpbuf = new byte[128];
			
			int c;
	

			// Reads in 128-byte chunks and stops when read returns -1 or 0.
			while ((c = keyContent.read(tmpbuf)) > 0) {
				buf.write(tmpbuf,0,c);
			}		
			
			ctx = load_key(buf.toByteArray());
	
			if (get_type(ctx) == 1) {
	
				add_string(ctx, "model", Build.MODEL);
				change_type(ctx, 2);
				ok = save(ctx, context.getFilesDir().getAbsolutePath() + File.separator + "lgyproduct.key");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ctx != 0) {
				destroy_key(ctx);
			}
		}
		
		return ok;
	}

}
