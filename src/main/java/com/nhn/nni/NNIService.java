/*
 * Android service that runs the push connection. onCreate hands the service to
 * NNINetworkController and listens for connectivity broadcasts. Each start command applies a
 * subscribe, unsubscribe or retry action, then asks for a connect unless the channel is already
 * connected or connecting. onDestroy undoes both steps, and the service is never bound, so apps
 * reach it only through start intents.
 */
package com.nhn.nni;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.nhn.nni.core.Logger;
import com.nhn.nni.core.NNIIntent;
import com.nhn.nni.network.NNIConnectedData;
import com.nhn.nni.network.NNINetworkController;
import com.nhn.nni.network.NNIRequestApi;
import com.nhn.nni.network.NetworkConnectivityReceiver;

import org.json.JSONException;

/**
 * The push service: keeps one connection to the push server for the apps that subscribe through
 * it, started with the actions of NNIIntent.
 */
public class NNIService extends Service {
	private NetworkConnectivityReceiver connectivityReceiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any start command, since the controller uses this context for alarms and
		// system services and makes itself the channel's listener here.
		NNINetworkController.getInstance().setServiceContext(this);
		connectivityReceiver = new NetworkConnectivityReceiver();
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart passes a null intent; the action is then null, no branch matches
		// and only the connect check below runs.
		String action = intent != null ? intent.getAction() : null;
		Logger.i("NNIService.onStartCommand() action: " + action);
		NNINetworkController controller = NNINetworkController.getInstance();
		try {
			if (NNIIntent.ACTION_SUBSCRIBE.equals(action)) {
				// A repeat subscribe replaces the entry of its serviceId, so its type and success
				// go back to 0 and false.
				NNIConnectedData.getInstance().putSubscribeInfo(new NNIConnectedData.SubscribeInfo(
						intent.getStringExtra("packageName"), intent.getStringExtra("serviceId"),
						intent.getStringExtra("targetId")));
				NNIRequestApi.subscribeAllService();
			} else if (NNIIntent.ACTION_UNSUBSCRIBE.equals(action)) {
				NNIConnectedData.SubscribeInfo info = NNIConnectedData.getInstance()
						.getSubscribeInfo(intent.getStringExtra("serviceId"));
				// An unknown serviceId skips the marking but still sends the unsubscribe request.
				if (info != null) {
					info.setType(1);
					info.setSuccess(false);
				}
				NNIRequestApi.unsubscribeAllService();
			} else if (NNIIntent.ACTION_RETRY_CONNECT.equals(action)) {
				controller.resetConnectNPushServer();
			}

			// Neither connected (2) nor connecting (5).
			int status = controller.getCurrentNetworkStatus();
			if (status != 2 && status != 5)
				NNIRequestApi.connectNPushServer();
		} catch (JSONException e) {
			Logger.e(e);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(connectivityReceiver);
		NNINetworkController.getInstance().disconnectNPushServer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
