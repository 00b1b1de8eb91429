/*
 * Ties the service, the socket channel and packet routing together as one lazily made singleton.
 * setServiceContext must run first: it stores the context used for alarms and system services,
 * creates the NNIBaseRoutePacket routing once, and makes this object the channel's listener.
 * Status changes go to NNIVirtualConnectionLayer, and each received packet is routed. The connect
 * reply also flushes the requests that requestApi held in preparedPackets while not connected.
 * Retries are alarms that start the service with ACTION_RETRY_CONNECT.
 */
package com.nhn.nni.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.nhn.nni.core.Logger;
import com.nhn.nni.core.NNIConstant;
import com.nhn.nni.core.NNIIntent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton between the service, the socket channel and the routing of received packets.
 */
public class NNINetworkController implements NNISocketChannel.ReceivedPacket,
		NNISocketChannel.NetworkStatusChanged {
	private static NNINetworkController instance = null;

	private Service serviceContext = null;
	private Routing routing = null;
	private final Random random = new Random();

	/**
	 * Requests made while the channel is not connected, sent after the connect reply.
	 */
	final List<JSONObject> preparedPackets = Collections.synchronizedList(new ArrayList<JSONObject>());

	public interface Routing {
		void onRoutePacket(int commandId, int transId, JSONObject json);
	}

	public static synchronized NNINetworkController getInstance() {
		if (instance == null)
			instance = new NNINetworkController();

		return instance;
	}

	private NNINetworkController() {
	}

	/**
	 * Called by the service on the main thread, whose looper the routing's retries then use.
	 */
	public void setServiceContext(Service service) {
		serviceContext = service;
		// Made only once, so a recreated service keeps the same routing while the channel's
		// listeners are set again each time.
		if (routing == null)
			routing = new NNIBaseRoutePacket();

		NNISocketChannel channel = NNISocketChannel.getInstance();
		channel.setReceivedPacket(this);
		channel.setNetworkStatusChanged(this);
	}

	public Service getServiceContext() {
		return serviceContext;
	}

	@Override
	public void onNetworkStatusChanged(int networkStatus) {
		NNIVirtualConnectionLayer.getInstance().process(networkStatus);
	}

	@Override
	public void onReceivedPacket(JSONObject respObj) {
		try {
			// A packet without command or transid throws here and is logged and dropped without
			// being routed.
			int commandId = respObj.getInt("command");
			int transId = respObj.getInt("transid");
			// The connection id and the reset counts are in place before routing sees this reply.
			if (commandId == 36353) {
				JSONArray parameter = respObj.getJSONArray("parameter");
				NNIConnectedData.getInstance().setConnectionId(parameter.getString(1));
				NNIVirtualConnectionLayer.getInstance().resetRetryCount();
				NNIVirtualConnectionLayer.getInstance().resetWaitingConnectCount();
				// cancel finds the pending alarm because getRetryConnectIntent rebuilds an equal
				// PendingIntent.
				getAlarmManager().cancel(getRetryConnectIntent());
			}

			// Routing runs before the held requests are flushed, so the reply is handled before
			// any of them is sent.
			routing.onRoutePacket(commandId, transId, respObj);

			if (commandId == 36353) {
				// Iterating a synchronizedList needs its lock held, which also makes a concurrent
				// requestApi add wait. If a send throws, clear() is skipped and every held packet
				// stays for the next connect reply.
				synchronized (preparedPackets) {
					for (JSONObject json : preparedPackets)
						NNISocketChannel.getInstance().sendRequestPacket(json);
					preparedPackets.clear();
				}
			} else if (commandId == 2128) {
				// A 2128 packet is answered with NNIRequestApi.responseHealthCheck() after it is
				// routed.
				NNIRequestApi.responseHealthCheck();
			}
		} catch (JSONException e) {
			Logger.e(e);
		} catch (IOException e) {
			Logger.e(e);
		}
	}

	/**
	 * Opens the channel and, once the connect request is queued, runs its event loop on a thread
	 * of its own.
	 */
	public void connectNPushServer(JSONObject jsonObject) {
		try {
			NNISocketChannel channel = NNISocketChannel.getInstance();
			// Only a result of 0 starts the event loop thread; any other result starts none.
			if (channel.connectNPushServer(1, jsonObject) == 0)
				new Thread(channel, "NNISocketChannel").start();
		} catch (IOException e) {
			Logger.e(e);
		}
	}

	/**
	 * Sends at once while connected; otherwise keeps the packet until the connect reply.
	 */
	public void requestApi(JSONObject jsonObject) {
		// Only status 2 sends at once; a packet given while connecting (5) or disconnected waits
		// for the next connect reply. A failed direct send is logged, not held.
		if (getCurrentNetworkStatus() == 2) {
			try {
				NNISocketChannel.getInstance().sendRequestPacket(jsonObject);
			} catch (IOException e) {
				Logger.e(e);
			}
		} else {
			preparedPackets.add(jsonObject);
		}
	}

	public void disconnectNPushServer() {
		try {
			NNISocketChannel.getInstance().disconnectNPushServer();
		} catch (IOException e) {
			Logger.e(e);
		}
	}

	public void resetConnectNPushServer() {
		try {
			NNISocketChannel.getInstance().resetConnectNPushServer();
		} catch (IOException e) {
			Logger.e(e);
		}
	}

	public int getCurrentNetworkStatus() {
		return NNISocketChannel.getInstance().getCurrentNetworkStatus();
	}

	/**
	 * The active network's ConnectivityManager.TYPE_*, or -1 with none.
	 */
	public int getCurrentNetworkInfo() {
		ConnectivityManager connManager = (ConnectivityManager) serviceContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
		return activeNetInfo != null ? activeNetInfo.getType() : -1;
	}

	/**
	 * For example "[battery 80%] ", put in front of log lines; empty when the level is unknown.
	 */
	public String getCurrentBatteryLevel() {
		Intent battery = serviceContext.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null)
			return "";

		// For example level 40 of scale 50 gives "[battery 80%] "; without a level extra it reads
		// 0%.
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		return "[battery " + (level * 100 / scale) + "%] ";
	}

	public int getRandomAccessTimeInSec() {
		// nextInt(30 - 5 + 1) gives 0 to 25, so the delay is 5 to 30 seconds inclusive.
		return NNIConstant.RANDOM_ACCESS_MIN_SEC + random.nextInt(
				NNIConstant.RANDOM_ACCESS_MAX_SEC - NNIConstant.RANDOM_ACCESS_MIN_SEC + 1);
	}

	public void setRetryConnectAlarmManager() {
		setRetryConnectAlarmManager(getRandomAccessTimeInSec() * 1000L);
	}

	/**
	 * Starts the service with the retry action ms from now, replacing the pending alarm.
	 */
	public void setRetryConnectAlarmManager(long ms) {
		// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; an equal PendingIntent
		// replaces the earlier alarm, so at most one retry is pending.
		getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + ms, getRetryConnectIntent());
		Logger.d("retry connect alarm after " + ms + " ms");
	}

	public void onRetryConnectOver() {
		disconnectNPushServer();
		// Drops the connection and waits 30 minutes before the next try instead of the random 5 to
		// 30 seconds.
		setRetryConnectAlarmManager(NNIConstant.RETRY_CONNECT_OVER_INTERVAL);
	}

	public void restartService() {
		// Stops and starts this service's own class, so onDestroy's disconnect and onCreate's
		// setup run again.
		Intent service = new Intent(serviceContext, serviceContext.getClass());
		serviceContext.stopService(service);
		serviceContext.startService(service);
	}

	private AlarmManager getAlarmManager() {
		return (AlarmManager) serviceContext.getSystemService(Context.ALARM_SERVICE);
	}

	private PendingIntent getRetryConnectIntent() {
		Intent retry = new Intent(serviceContext, serviceContext.getClass())
				.setAction(NNIIntent.ACTION_RETRY_CONNECT);
		// Request code 0 and the same component and action each time, so set and cancel always
		// meet the one pending retry.
		return PendingIntent.getService(serviceContext, 0, retry,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
