/*
 * Handles connectivity broadcasts. Connected and available events are only logged, and the first
 * one each instance sees is skipped. When the network in the event is down or unavailable, it
 * disconnects from the push server and schedules a retry alarm. The exception is when another
 * active network is up and the push status is 2.
 */
package com.nhn.nni.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nhn.nni.core.Logger;

public class NetworkConnectivityReceiver extends BroadcastReceiver {
	/**
	 * Per instance, so a newly created receiver skips its own first connected event again.
	 */
	private boolean initializeEvent = false;
	

	public NetworkConnectivityReceiver() {
		initializeEvent = false;
	
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if (networkInfo != null) {
			if (networkInfo.isConnected() && networkInfo.isAvailable()) {
				if (initializeEvent == false) {
					initializeEvent = true;
				} else {
					Logger.d("NetworkConnectivityReceiver.onReceive() network info = " + networkInfo.toString());

					// These branches only log the network type and battery level; no reconnect is
					// started from here.
					switch (networkInfo.getType()) {
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_WIFI:
					case ConnectivityManager.TYPE_WIMAX:
						switch (networkInfo.getType()) {
						case ConnectivityManager.TYPE_MOBILE:
							Logger.d(NNINetworkController.getInstance().getCurrentBatteryLevel() + "Available to 3G");
							break;
						case ConnectivityManager.TYPE_WIFI:
							Logger.d(NNINetworkController.getInstance().getCurrentBatteryLevel() + "Available to WIFI");
							break;
						case ConnectivityManager.TYPE_WIMAX:
							Logger.d(NNINetworkController.getInstance().getCurrentBatteryLevel() + "Available to WiMax");
							break;
						}
						break;
					}
				}
			} else {
				// The network in the broadcast may not be the active one, so the active network is
				// checked on its own.
				ConnectivityManager connManager =
						(ConnectivityManager) NNINetworkController.getInstance().getServiceContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
				
				// Another network is still active and the push connection is up, so keep it.
				if(activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable()) {
					int currentNetworkStatus =  NNINetworkController.getInstance().getCurrentNetworkStatus();
					if(currentNetworkStatus == 2) {
						Logger.d("NetworkConnectivityReceiver.onReceive(): already connected");
						return;
					}
				}
				
				Logger.i("NetworkConnectivityReceiver.onReceive(): " + NNINetworkController.getInstance().getCurrentBatteryLevel() + String.format("networkInfo.isConnected()->%b, networkInfo.isAvailable()->%b", networkInfo.isConnected(), networkInfo.isAvailable()));
				NNINetworkController.getInstance().disconnectNPushServer();
				// Unlike the retry path in NNIVirtualConnectionLayer, this call passes an explicit
				// 10000L argument.
				NNINetworkController.getInstance().setRetryConnectAlarmManager(10000L);
			}
		}
	}
	
	/**
	 * Package-private; it only logs and passes the call to the controller.
	 */
	void resetConnectNPushServer() {
		Logger.d("NetworkConnectivityReceiver.resetConnectNPushServer()");
		NNINetworkController.getInstance().resetConnectNPushServer();
	}
}
