package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cytavex.hss.HSSAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * receiver who listens network changes and send events to listeners who inherit {@link ConnectionListener} interface
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	
	/**
	 * Broadcast event listener
	 */
	public interface ConnectionListener{
		/**
		 * called when connection changes from the {@link ConnectionChangeReceiver} intent
		 * @param connectionType the current connectivity type
		 */
		void onConnectionChanged(int connectionType);
	}
	
	private static ConnectionChangeReceiver instance = null;
	
	/**
	 * Starts at -1 so the first broadcast is forwarded unless the reported type is itself -1.
	 */
	private int lastState = -1;
	
	/** listeners notified on connection changes */
	public HashMap<ConnectionListener, ConnectionListener> listeners = new HashMap<ConnectionListener, ConnectionChangeReceiver.ConnectionListener>();
	
	/**
	 * Add a {@link ConnectionListener} to the listeners list called when network state is received.
	 * @param listener the {@link ConnectionListener} to add
	 */
	public final void addListener(ConnectionListener listener){
		// The listener is its own key, so adding the same listener twice keeps one entry and it is
		// notified once.
		listeners.put(listener,listener);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				int connState = HSSAgent.getStorageManager().getBearer();
				// state 6 is always forwarded, other states only when they change
				if(connState == 6 || connState != lastState) {
					// Listeners are called on a copy, so one may add listeners during its callback
					// without disturbing this loop.
					ArrayList<ConnectionListener> list = new ArrayList<ConnectionChangeReceiver.ConnectionListener>(listeners.values());
					for(ConnectionListener listener : list){
						try{
							// A listener that throws is logged and the rest are still notified.
							listener.onConnectionChanged(connState);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					this.lastState = connState;
				}
					
			}
			
		}catch(Exception e){
			
		}
		
	}
	
	public static ConnectionChangeReceiver getInstance(){
		if(instance == null)
			instance = new ConnectionChangeReceiver();
		return instance;
	}

}
