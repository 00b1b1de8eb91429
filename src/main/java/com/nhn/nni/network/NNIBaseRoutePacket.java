/*
 * Handles packets that the network controller routes here by command id: push events, connection
 * ready, subscribe results and unsubscribe results. When the connection is ready it clears each
 * subscription's success flag, asks to subscribe all services and broadcasts a connected event
 * through the service context. Subscribe and unsubscribe results are matched to SubscribeInfo
 * entries by transaction id. On success each matched package is notified; on failure one retry is
 * scheduled on retryHandler after a random delay. Push events are checked for repeats per service
 * id in lastEventIds, sent on to the owning package when the permission check passes, and
 * acknowledged either way.
 */
package com.nhn.nni.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.nhn.nni.core.Logger;
import com.nhn.nni.core.NNIIntent;
import com.nhn.nni.library.PermissionManager;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NNIBaseRoutePacket implements NNINetworkController.Routing {

	/**
	 * A Handler built with no arguments binds to the Looper of the thread that creates this
	 * object, so both retry runnables run on that thread and outside the lock held by
	 * onRoutePacket.
	 */
	Handler retryHandler = new Handler();
	Runnable retrySubscribe = new Runnable() {
		@Override
		public void run() {
			subscribeAll();
		}
	};

	Runnable retryUnsubscribe = new Runnable() {
		@Override
		public void run() {
			unsubscribeAll();
		}
	};

	/**
	 * Keeps only the most recent event id for each service id, so only a repeat of that latest
	 * event counts as a duplicate. volatile covers only the map reference, not its contents.
	 */
	volatile HashMap<String, String> lastEventIds = new HashMap<String, String>();

	/**
	 * Synchronized on this instance, so packets are handled one at a time. Unknown command ids
	 * fall through the switch and are only logged.
	 */
	@Override
	public synchronized void onRoutePacket(int commandId, int transId,
			JSONObject json) {
		switch (commandId) {
		case 3589:
			// Sb2 Push 수신
			onNotiPushEvent(transId, json);
			break;
		case 36353:
			// 연결 초기화 완료
			initSubscribe();
			// Flags are cleared before resubscribing, so only results for the new connection can
			// mark a service as subscribed. The connected broadcast goes out once the requests are
			// sent, before any result arrives.
			subscribeAll();
			onNNIConnected();
			break;

		case 36355:
			// 서비스 구독 결과 수신
			onSubscribeResult(transId, json);
			break;

		case 36356:
			// 서비스 구독 취소 결과 수신
			onUnsubscribeResult(transId, json);
			break;

		}
		// Push packets are not logged here because onNotiPushEvent logs each event itself.
		if (commandId != 3589) {
			Logger.i("[Recv] NniBaseRoutePacket.onRoutePacket commandId: "
					+ commandId + ", json: " + json.toString());
		}
	}

	private void initSubscribe() {
		// 모든 서비스의 구독 성공 상태를 초기화한다.
		for (NNIConnectedData.SubscribeInfo info : NNIConnectedData.getInstance()
				.getSubscribeMap().values()) {
			info.setSuccess(false);
		}
	}

	private void subscribeAll() {
		try {
			NNIRequestApi.subscribeAllService();
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	private void unsubscribeAll() {
		try {
			NNIRequestApi.unsubscribeAllService();
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	private void onNNIConnected() {
		// NNI Service Connected를 Local로 Broadcast 한다.
		Context serviceContext = NNINetworkController.getInstance()
				.getServiceContext();
		if (serviceContext != null) {
			// Sending Inner Broadcast
			Intent message = new Intent().setAction(NNIIntent.ACTION_FROM_NNI_EVENT);
			message.putExtra("id", "NNI Connected");
			serviceContext.sendBroadcast(message);
		}

	}

	private void onSubscribeResult(int transId, JSONObject jsonObj) {
		Context serviceContext = NNINetworkController.getInstance()
				.getServiceContext();

		Logger.i("NniBaseRoutePacket.onSubscribeResult(): "
				+ NNINetworkController.getInstance().getCurrentBatteryLevel()
				+ "onSubscribeResult " + jsonObj.toString());
		try {
			JSONArray parameterArray = jsonObj.getJSONArray("parameter");
			int index = 0;

			// The first element of parameter is the error code: zero takes the success path, and
			// any other value schedules a retry.
			int errorCode = parameterArray.getInt(index++);

			List<NNIConnectedData.SubscribeInfo> subscribeList = NNIConnectedData.getInstance()
					.getSubscribeInfoListByTransId(transId);

			// success
			if (errorCode == 0) {
				for (NNIConnectedData.SubscribeInfo info : subscribeList) {
					info.setSuccess(true);
					if (serviceContext != null) {

						// Adding the package name as a category means only receivers whose filters
						// declare that category match the event.
						Intent subMessage = new Intent().setAction(NNIIntent.ACTION_FROM_NNI_EVENT).addCategory(info.getPackageName());
						subMessage.putExtra("id", "NNI Subscribe Success");
						serviceContext.sendBroadcast(subMessage);
					}
				}
			} else {
				// fail: 임의 지연 후 재구독
				int sec = NNINetworkController.getInstance()
						.getRandomAccessTimeInSec();

				// Removing the pending callback first leaves at most one resubscribe queued, so
				// repeated failures restart the delay instead of stacking retries. For example, a
				// random value of 7 posts the retry 7000 ms later, and it resubscribes every
				// service, not only this transaction.
				retryHandler.removeCallbacks(retrySubscribe);
				retryHandler.postDelayed(retrySubscribe, sec * 1000);
				Logger.d("retry subscribe scheduled after " + sec + " sec");
			}

		} catch (Exception e) {

			// A parse failure, such as a missing parameter array, is logged and dropped without
			// scheduling a retry.
			Logger.e(e);
		}
	}

	private void onUnsubscribeResult(int transId, JSONObject jsonObj) {
		Service serviceContext = NNINetworkController.getInstance()
				.getServiceContext();
		Logger.i("NniBaseRoutePacket.onUnsubscribeResult(): "
				+ NNINetworkController.getInstance().getCurrentBatteryLevel()
				+ "onUnSubscribeResult " + jsonObj.toString());
		try {
			JSONArray parameterArray = jsonObj.getJSONArray("parameter");
			int index = 0;

			int errorCode = parameterArray.getInt(index++);

			List<NNIConnectedData.SubscribeInfo> subscribeList = NNIConnectedData.getInstance()
					.getSubscribeInfoListByTransId(transId);

			// success
			if (errorCode == 0) {
				for (NNIConnectedData.SubscribeInfo info : subscribeList) {
					info.setSuccess(true);
					// Removing each confirmed entry lets the size check below tell whether any
					// subscription is left.
					NNIConnectedData.getInstance().removeSubscribeInfo(
							info.getServiceId());

					if (serviceContext != null) {

						Intent unsubMessage = new Intent().setAction(NNIIntent.ACTION_FROM_NNI_EVENT).addCategory(info.getPackageName());
						unsubMessage.putExtra("id", "NNI Unsubscribe Success");
						serviceContext.sendBroadcast(unsubMessage);

					}

				}

				// 구독 중인 서비스가 없으면 서비스를 재시작한다.
				if (NNIConnectedData.getInstance().getSubscribeMap().size() == 0) {
					// Runs only after a successful unsubscribe that leaves the subscribe map
					// empty.
					NNINetworkController.getInstance().restartService();
				}

			} else { // fail

				// 임의 지연 후 재시도
				int sec = NNINetworkController.getInstance()
						.getRandomAccessTimeInSec();

				// Same single-pending-retry rule as for subscribe, using its own runnable so the
				// two retries do not cancel each other.
				retryHandler.removeCallbacks(retryUnsubscribe);
				retryHandler.postDelayed(retryUnsubscribe, sec * 1000);
				Logger.d("retry unsubscribe scheduled after " + sec + " sec");
			}

		} catch (Exception e) {

			Logger.e(e);
		}
	}

	/**
	 * Does nothing, not even acknowledge, when there is no service context. One exception aborts
	 * the rest of the batch, so later events in the same packet are neither delivered nor
	 * acknowledged.
	 */
	private synchronized void onNotiPushEvent(int transId, JSONObject jsonObj) {
		Service serviceContext = NNINetworkController.getInstance()
				.getServiceContext();
		if (serviceContext != null) {
			try {
				// 각 항목: [resultCode, eventId, serviceId, categoryId, from, message]
				JSONArray parameterArray = jsonObj.getJSONArray("parameter");
				int arrayLength = parameterArray.length();
				for (int i = 0; i < arrayLength; i++) {
					JSONArray innerParameterArray = parameterArray
							.getJSONArray(i);
					int index = 0;

					// resultCode는 사용하지 않는다.
					innerParameterArray.getInt(index++);
					String eventId = innerParameterArray.getString(index++);
					String serviceId = innerParameterArray.getString(index++);
					int categoryId = innerParameterArray.getInt(index++);
					String from = innerParameterArray.getString(index++);
					String message = innerParameterArray.getString(index++);

					String targetId = NNIConnectedData.getInstance()
							.getServiceTargetId(serviceId);

					// check duplicated (같은 서비스아이디)
					String lastEventId = lastEventIds.get(serviceId);
					// For example, two events with id "a" for one service: the first is broadcast
					// and stored, and the second only gets an ack. An id seen before the latest
					// one is not caught.
					if (eventId.equals(lastEventId)) {
						Logger.w("[Recv] "
								+ NNINetworkController.getInstance()
										.getCurrentBatteryLevel()
								+ "NPushBaseRoutePacket.onNotiPushEvent() : already Received. "
								+ " eventId: " + eventId);

						// 중복된 푸시에 대해서도 Ack는 전송한다.
						NNIRequestApi.responseNotiPushEvent(eventId, serviceId,
								categoryId, targetId);
						continue;
					} else {
						// 매번 덮어씀.
						lastEventIds.put(serviceId, eventId);
					}

					// ==================sending local broadcast =========================

					Intent notiMessage = new Intent().setAction(NNIIntent.ACTION_FROM_NNI_MESSAGE);
					notiMessage.putExtra("eventId", eventId);
					notiMessage.putExtra("serviceId", serviceId);
					notiMessage.putExtra("categoryId", categoryId);
					notiMessage.putExtra("from", from);
					notiMessage.putExtra("message", message);

					NNIConnectedData.SubscribeInfo info = NNIConnectedData.getInstance()
							.getSubscribeInfo(serviceId);
					notiMessage.setPackage(info.getPackageName());
					// When the check returns false, the intent is not broadcast and the event is
					// logged as an error. It is still acknowledged below.
					boolean isSecurePath = PermissionManager
							.checkAndUpdateIntent(serviceContext, notiMessage);

					String logstring = "[Recv] "
							+ NNINetworkController.getInstance()
									.getCurrentBatteryLevel()
							+ getClass().getSimpleName()
							+ "Nni.onNotiPushEvent() " + " eventId: " + eventId
							+ ", serviceId: " + serviceId + ", categoryId: "
							+ categoryId + ", sender: " + from;

					if (isSecurePath) {
						serviceContext.sendBroadcast(notiMessage);
						Logger.i(logstring);
					} else {
						Logger.e(logstring);
					}

					// Every event that is not a duplicate is acknowledged here, whether or not it
					// was broadcast.
					NNIRequestApi.responseNotiPushEvent(eventId, serviceId,
							categoryId, targetId);
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}
	}

}
