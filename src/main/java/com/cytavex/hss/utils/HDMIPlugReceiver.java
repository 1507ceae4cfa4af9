/*
 * Holds a static IntentFilter, built once when the class loads, that lists the HDMI plug actions
 * and several vendor video-output actions under which this receiver can be registered. Every
 * registration that uses the filter shares this one instance.
 */
package com.cytavex.hss.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receiver listening hdmi plug changes
 */
public class HDMIPlugReceiver extends BroadcastReceiver {
	/** intent filter used to register receiver if needed */
	public static IntentFilter filter = null;
	static {
		// Actions match by exact string, so each vendor's variant has to be added on its own.
		filter = new IntentFilter("android.intent.action.HDMI_PLUG");
		filter.addAction("android.intent.action.HDMI_PLUGGED");
		filter.addAction("android.intent.action.HDMI_AUDIO_PLUG");
		filter.addAction("android.mot.PortalService.action.ExtDispService");
		filter.addAction("com.motorola.dock.action.WebtopAppStart");
		filter.addAction("com.motorola.dock.action.DockAppStart");
		filter.addAction("com.sonyericsson.intent.action.VIDEO_OUT_EVENT");
		filter.addAction("archos.intent.action.TVOUT_CHANGED");
	}
	
	private HdmiPlugListener listener = null;
	
	/**
	 * Interface signaling an hdmi state change
	 */
	public interface HdmiPlugListener{
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
}
