/*
 * Builds the JSON requests the client sends to the push server and hands each one to the
 * NNINetworkController singleton. Every request has the shape {command, transid, parameter}, and
 * each builder draws a fresh transaction id from NNIProtocol.getTransId. The connect request
 * reports the network type, the operator and the library version. The subscribe and unsubscribe
 * requests gather pending entries from NNIConnectedData's subscribe map and stamp each one with
 * the request's transaction id. Both send nothing unless a non-empty connection id is already
 * stored.
 */
package com.nhn.nni.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.nhn.nni.core.Logger;
import com.nhn.nni.core.NNIConstant;
import com.nhn.nni.core.NNIProtocol;
import com.nhn.nni.library.PermissionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NNIRequestApi {
	/**
	 * Sent as the third element of every subscribe and unsubscribe block, so all of those requests
	 * use category 0.
	 */
	private static final int CATEGORY_ID = 0;
	
	/**
	 * Returns the transaction id so the caller can match the reply. The parameter array is built
	 * in a fixed order: 1, 2, 200, the Wi-Fi flag, the device spec and the version name.
	 */
	public static int connectNPushServer() throws JSONException {
		JSONObject jsObject = new JSONObject();
		jsObject.put("command", 3585);
		int transId = NNIProtocol.getTransId();
		jsObject.put("transid", transId);
		JSONArray parameter = new JSONArray();
		parameter.put(1);
		parameter.put(2);
		parameter.put(200);
		
		ConnectivityManager connectManager = (ConnectivityManager)NNINetworkController.getInstance().getServiceContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case sends 0, the
        // same as a mobile network.
        NetworkInfo activeNetworkInfo = connectManager.getActiveNetworkInfo();
        if(activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        	parameter.put(1);
        } else {
        	parameter.put(0);
        }
        
        PermissionManager.OperatorWrapper operator = PermissionManager.OperatorWrapper.getInstance(NNINetworkController.getInstance().getServiceContext());
        // For example, country code 450, operator code 5 and network type 13 give "450;5;13". A
        // negative country code sends "--" instead.
        if(operator.getCountryCode() >= 0) {
        	String deviceSpec = operator.getCountryCode() + ";" + operator.getOperatorCode() + ";" + operator.getNetworkType();
        	parameter.put(deviceSpec);
        } else {
        	parameter.put("--");
        }
        parameter.put(NNIConstant.VERSION_NAME);
		jsObject.put("parameter", parameter);
		
		Logger.i(NNIRequestApi.class.getSimpleName() + ".connectNPushServer(): " + jsObject);
		
		// This request goes through the controller's connectNPushServer, not requestApi like the
		// other requests.
		NNINetworkController.getInstance().connectNPushServer(jsObject);
		
		return transId;
	}
	
	/**
	 * A transaction id is drawn even when the method returns early. Only entries with type 0 that
	 * are not yet marked successful are sent, each as a [targetId, serviceId, CATEGORY_ID] block.
	 */
	public static void subscribeAllService() throws JSONException {
		JSONObject jsObject = new JSONObject();
		jsObject.put("command", 3587);
		int transId = NNIProtocol.getTransId();
		jsObject.put("transid", transId);
		
		JSONArray parameter = new JSONArray();
		parameter.put(1);
		parameter.put(2);
		parameter.put(200);
		if(NNIConnectedData.getInstance().getConnectionId() != null && NNIConnectedData.getInstance().getConnectionId().length() != 0)
			 parameter.put(NNIConnectedData.getInstance().getConnectionId());
		else
			return;
		
		JSONArray arrayData = new JSONArray();
		int arrayCount = 0;
		for(NNIConnectedData.SubscribeInfo info: NNIConnectedData.getInstance().getSubscribeMap().values()) {
			if(info.getType() == 0 && !info.isSuccess()) {
				JSONArray block = new JSONArray();
				block.put(info.getTargetId());
				block.put(info.getServiceId());
				block.put(CATEGORY_ID);
				arrayData.put(block);
				
				// Each sent entry records this request's id, so a later subscribe includes the
				// entry again as long as it stays unsuccessful.
				info.setTransId(transId);
				arrayCount++;
			}
		}
		parameter.put(arrayData);
		// If no entry qualifies, nothing is sent and preparedPackets is left untouched.
		if(arrayCount != 0) {
			parameter.put(System.currentTimeMillis());
			String packageName = NNINetworkController.getInstance().getServiceContext().getPackageName();
			// The device string is model;manufacturer;display;SDK level;package name, separated by
			// semicolons.
			parameter.put(android.os.Build.MODEL + ";" + android.os.Build.MANUFACTURER + ";" + android.os.Build.DISPLAY + ";" + android.os.Build.VERSION.SDK_INT + ";" + packageName);
			jsObject.put("parameter", parameter);
			
			Logger.i(NNIRequestApi.class.getSimpleName() + ".subscribeAllService(): " + jsObject);
			NNINetworkController.getInstance().preparedPackets.clear();
			NNINetworkController.getInstance().requestApi(jsObject);
		}
	}
	
	/**
	 * Same flow as subscribeAllService, but it selects entries of type 1. It also adds no
	 * timestamp or device string and does not clear preparedPackets.
	 */
	public static void unsubscribeAllService() throws JSONException {
		JSONObject jsObject = new JSONObject();
		jsObject.put("command", 3588);
		int transId = NNIProtocol.getTransId();
		jsObject.put("transid", transId);
		
		JSONArray parameter = new JSONArray();
		parameter.put(1);
		parameter.put(2);
		parameter.put(200);
		if(NNIConnectedData.getInstance().getConnectionId() != null && NNIConnectedData.getInstance().getConnectionId().length() != 0)
			 parameter.put(NNIConnectedData.getInstance().getConnectionId());
		else
			return;
		
		int arrayCount = 0;
		JSONArray arrayData = new JSONArray();
		for(NNIConnectedData.SubscribeInfo info: NNIConnectedData.getInstance().getSubscribeMap().values()) {
			if(info.getType() == 1 && !info.isSuccess()) {
				JSONArray block = new JSONArray();
				block.put(info.getTargetId());
				block.put(info.getServiceId());
				block.put(CATEGORY_ID);
				arrayData.put(block);
				
				info.setTransId(transId);
				arrayCount++;
			}
		}
		parameter.put(arrayData);
		if(arrayCount != 0) {
			jsObject.put("parameter", parameter);
			Logger.i(NNIRequestApi.class.getSimpleName() + ".unsubscribeAllService(): " + jsObject);
			NNINetworkController.getInstance().requestApi(jsObject);	
		}
	}
	
	/**
	 * Sends only command and transid, with no parameter field and no log line.
	 */
	public static int responseHealthCheck() throws JSONException {
		JSONObject jsObject = new JSONObject();
		jsObject.put("command", 34896);
		int transId = NNIProtocol.getTransId();
		jsObject.put("transid", transId);
		NNINetworkController.getInstance().requestApi(jsObject);
		return transId;
	}
	
	public static int requestClientHealthCheck() throws JSONException {
		JSONObject jsObject = new JSONObject();
		jsObject.put("command", 2129);
		int transId = NNIProtocol.getTransId();
		jsObject.put("transid", transId);
		Logger.i(NNIRequestApi.class.getSimpleName() + ".requestClientHealthCheck(): " + jsObject);
		NNINetworkController.getInstance().requestApi(jsObject);
		return transId;
	}
	
	/**
	 * The parameter array is 1, eventId, serviceId, categoryId, targetId. Here the category comes
	 * from the caller, not from CATEGORY_ID.
	 */
	public static int responseNotiPushEvent(String eventId, String serviceId, int categoryId, String targetId) throws JSONException {
		JSONObject jsObject = new JSONObject();
		jsObject.put("command", 36357);
		int transId = NNIProtocol.getTransId();
		jsObject.put("transid", transId);
		
		JSONArray parameter = new JSONArray();
		parameter.put(1);
		parameter.put(eventId);
		parameter.put(serviceId);
		parameter.put(categoryId);
		parameter.put(targetId);
		jsObject.put("parameter", parameter);
		
		NNINetworkController.getInstance().requestApi(jsObject);
		
		return transId;
	}
}
