/*
 * Serves the native DRM layer in two roles: as the credentials handler that stores and reads data
 * under given keys, and as the transformer that turns a content header into a license challenge.
 * init creates the single instance, which loads the lgyhss library. isReady lazily loads the
 * player libraries and creates the DRM context. After that, transform, checkRights and
 * deleteLicenses work on the MSDrmWrapper built from that context, and getTime takes the time from
 * HSSClockManager.
 */
package com.cytavex.hss;

import android.content.Context;
import android.content.res.AssetManager;

import com.cytavex.drm.Constraints;
import com.cytavex.drm.MSDrmWrapper;
import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.splayer.DRMCredentialsHandler;
import com.cytavex.splayer.LgySDRMPlayer;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import unnamed.NativeLibLoader;
import unnamed.FileUtils;
import unnamed.Transformer;

public class LgyDRMHandler extends Transformer implements DRMCredentialsHandler {
	
	private static LgyDRMHandler instance = null;
	
	private Context context = null;
	private String drmPath = null;
	/**
	 * Stays 0 until isReady creates a context; once it is nonzero, later isReady calls return true
	 * at once.
	 */
	private int drmContext = 0;
	
	MSDrmWrapper drmWrapper=null;
	
	private LgyDRMHandler(Context context) {
		this.context = context;
		System.loadLibrary("lgyhss");
	}
	
	private native int jni_get_lib_callback();
	
	/** The native DRM keeps its own keys. */
	@Override public void setKey(String keyB64) {
	}

	@Override public void saveData(String key, byte[] data) {
		CryptoManager.getInstance().writeFile(data, key);
	}

	/**
	 * Without local certificates, data comes from CryptoManager storage, and a missing entry for
	 * one of the four certificate keys is tried again with the .encr ending, e.g. priv.dat becomes
	 * priv.encr. With local certificates, those four keys are read from the app assets, and other
	 * keys from storage with readFile false, then true. Returns null when nothing is found.
	 */
	@Override public byte[] getData(String key) {
		byte bytes[] = null;
		
		if( ! HSSAgent.hasLocalCertificates() ) {
			bytes = CryptoManager.getInstance().readFile(key, false);
			if( bytes == null ) {
				// certificate files may be stored under their .encr name
				if( key.equals("bgroupcert.dat")) key = key.replace(".dat", ".encr");
				else if( key.equals("devcerttemplate.dat")) key = key.replace(".dat", ".encr");
				else if( key.equals("priv.dat")) key = key.replace(".dat", ".encr");
				else if( key.equals("zgpriv.dat")) key = key.replace(".dat", ".encr");
				bytes = CryptoManager.getInstance().readFile(key, false);
			}
		} else {
			String pkey = key;
			boolean readFromAssets = false;
			if( pkey.equals("bgroupcert.dat")) readFromAssets = true;
			else if( pkey.equals("devcerttemplate.dat")) readFromAssets = true;
			else if( pkey.equals("priv.dat")) readFromAssets = true;
			else if( pkey.equals("zgpriv.dat")) readFromAssets = true;
			
			
			if( ! readFromAssets && CryptoManager.getInstance().hasFile(pkey) ) {
				bytes = CryptoManager.getInstance().readFile(pkey, false);
				if( bytes == null ) bytes = CryptoManager.getInstance().readFile(pkey, true);
			}
			else if( readFromAssets ) {
				bytes = readAsset(key); 
			}
		}
		
		return bytes;
	}

	/**
	 * Copies the asset in 64-byte chunks until read returns -1; any IOException gives null, and
	 * the stream is closed either way.
	 */
	private byte[] readAsset( String key ) {
		AssetManager am = context.getAssets();
		byte bData[] = new byte[64];
        InputStream is = null;
        int readcount = 0;
        ByteArrayOutputStream bytesRead = new ByteArrayOutputStream();
		try {
			is = am.open(key);
			readcount = is.read(bData, 0, 64);
	        while( readcount > 0 ) {
	        	bytesRead.write(bData, 0, readcount );
	            readcount = is.read(bData, 0, 64); 
	        }
	        return bytesRead.toByteArray();
		} catch (IOException e) {
			return null;
		} finally {
			if( is != null ) try { is.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * creates the handler instance and the drm directory
	 */
	public static void init(Context context) {
		// Only the first call's context is kept, and the drm directory under the files dir is
		// created then.
		if( instance == null ) {
			instance = new LgyDRMHandler(context); 
			try {
				new File(context.getFilesDir().toString()+"/drm").mkdirs();
			} catch( Exception e ) {}
		}
	}
	
	public static LgyDRMHandler getInstance() {
		return instance;
	}
	
	@Override
	public final boolean isReady() {
		if( drmContext != 0 ) {
		} else {
			// openssl, lgyplayer and lgysplayer must load, while the ffmpeg libraries are optional
			// through tryLoadLibrary. A missing device id returns false.
			try {
				new File(context.getFilesDir().toString()+"/drm").mkdirs();
				
				NativeLibLoader.loadLibrary(context, "openssl");
				// try loading ffmpeg stuff
				NativeLibLoader.tryLoadLibrary(context, "avutil");
				NativeLibLoader.tryLoadLibrary(context, "avcodec");
				NativeLibLoader.tryLoadLibrary(context, "avformat");
				NativeLibLoader.tryLoadLibrary(context, "swscale");
				NativeLibLoader.tryLoadLibrary(context, "swresample");
				NativeLibLoader.tryLoadLibrary(context, "avfilter");
				NativeLibLoader.tryLoadLibrary(context, "avdevice");
				NativeLibLoader.loadLibrary(context, "lgyplayer");
				NativeLibLoader.loadLibrary(context, "lgysplayer");
						
				drmContext = LgySDRMPlayer.createStandaloneSDRMContext(context.getFilesDir().toString()+"/drm", CUtils.encode( HSSAuthentManager.getInstance().getDeviceId() ), context );
			} catch( DeviceIdUnavailableException e ) {
				e.printStackTrace();
				return false;
			}
			if( drmContext != 0 ) {
				LgySDRMPlayer.setCustomDRMCredentialsHandler( drmContext, this );
				int handle = LgySDRMPlayer.retrieveDRMContext( drmContext );
				if( handle != 0 ) {
					// The wrapper is built only when retrieveDRMContext returns a nonzero handle,
					// so it can stay null even though isReady returns true.
					drmWrapper = new MSDrmWrapper(handle);
				}
			} else {
				// the context could not be created: wipe sdrm.dat and try again
				try {
					// On failure, sdrm.dat is wiped and the context is created once more; a second
					// failure makes isReady return false.
					FileUtils.wipeAndDelete(context.getFilesDir().toString()+"/drm/sdrm.dat");
					new File(context.getFilesDir().toString()+"/drm" ).mkdirs();
					drmContext = LgySDRMPlayer.createStandaloneSDRMContext(context.getFilesDir().toString()+"/drm", CUtils.encode( HSSAuthentManager.getInstance().getDeviceId() ), context );
				} catch( DeviceIdUnavailableException e ) {
					e.printStackTrace();
					return false;
				}
			
				if( drmContext != 0 ) {
					LgySDRMPlayer.setCustomDRMCredentialsHandler( drmContext, this );
					int handle = LgySDRMPlayer.retrieveDRMContext( drmContext );
					if( handle != 0 ) {
						drmWrapper = new MSDrmWrapper(handle);
					}
				}
			}
			return drmContext != 0;
		}
		return true;
	}


	@Override
	public final String transform(byte[] unsResponse, byte[] customData, StringBuffer licenseServerUrl) {
		// The result is ignored; a null wrapper or a header that won't open returns null.
		isReady();
		if(drmWrapper!=null && drmWrapper.openHeader(unsResponse)==0)
		{

			String urlret=null;

			// Empty custom data is passed as null.
			if( customData!=null && customData.length==0) {
				customData=null;
			}

			StringBuffer out_response_msg = new StringBuffer();
			StringBuffer inout_custom_data=new StringBuffer();
			StringBuffer out_drm_request_url=licenseServerUrl;

			// The caller's licenseServerUrl buffer receives the request URL; the returned string
			// is the custom data output, or null when ret is nonzero. The handle is closed after
			// the challenge whatever the result.
			int ret=MSDrmWrapper.generate_challenge(drmWrapper.handle,customData,inout_custom_data,out_drm_request_url,out_response_msg);
			MSDrmWrapper.close(drmWrapper.handle);
			if(ret==0)
			{	
				urlret=inout_custom_data.toString();
			}
			return urlret;
		}
		return null;
	}

	@Override
	public final void deleteLicenses(String licenseId) {
		if(licenseId!=null) {
			MSDrmWrapper.delete_licenses(drmWrapper.handle,licenseId);
		}
	}
	
	
	
	@Override
	public long getTime() {
		return HSSClockManager.getInstance().getCurrentTime();
	}

	public final HSSDownloadRights checkRights( byte[] header ) {
		// open the header
		drmWrapper.openHeader(header);

		//CHECK THE RIGHTS
		Constraints constraints= new Constraints();
			// Returns the rights built from the filled constraints and the key id only when
			// check_rights gives 0, otherwise null.
			int ret = MSDrmWrapper.check_rights(drmWrapper.handle,constraints);
			if( ret ==0)
			{
				return new HSSDownloadRights(constraints.getCount(), constraints.getStart(), constraints.getEnd(), MSDrmWrapper.get_kid(drmWrapper.handle), constraints.isChangeAfterFirstPlay());
			}	
		
		return null;
	}
}
