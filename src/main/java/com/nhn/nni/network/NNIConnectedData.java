package com.nhn.nni.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton holding the connection id of the push server and the subscriptions, keyed by
 * serviceId. The map is read from the socket thread while the service adds entries.
 */
public class NNIConnectedData {
	private static NNIConnectedData instance = null;

	private volatile String connectionId = null;
	private final Map<String, SubscribeInfo> subscribeMap = new ConcurrentHashMap<String, SubscribeInfo>();

	public static synchronized NNIConnectedData getInstance() {
		if (instance == null)
			instance = new NNIConnectedData();

		return instance;
	}

	private NNIConnectedData() {
	}

	public String getConnectionId() {
		return connectionId;
	}

	public void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}

	public Map<String, SubscribeInfo> getSubscribeMap() {
		return subscribeMap;
	}

	public SubscribeInfo getSubscribeInfo(String serviceId) {
		return subscribeMap.get(serviceId);
	}

	/** Replaces any entry of the same serviceId. */
	public void putSubscribeInfo(SubscribeInfo info) {
		subscribeMap.put(info.getServiceId(), info);
	}

	public void removeSubscribeInfo(String serviceId) {
		subscribeMap.remove(serviceId);
	}

	/** The targetId subscribed for serviceId, or null with no entry. */
	public String getServiceTargetId(String serviceId) {
		SubscribeInfo info = subscribeMap.get(serviceId);
		return info != null ? info.getTargetId() : null;
	}

	/** The entries last sent in the request of this transId. */
	public List<SubscribeInfo> getSubscribeInfoListByTransId(int transId) {
		List<SubscribeInfo> list = new ArrayList<SubscribeInfo>();
		for (SubscribeInfo info : subscribeMap.values()) {
			if (info.transId == transId)
				list.add(info);
		}
		return list;
	}

	public static class SubscribeInfo {
		private final String packageName;
		private final String serviceId;
		private final String targetId;
		/** 0 subscribe, 1 unsubscribe. */
		private volatile int type = 0;
		private volatile boolean success = false;
		private volatile int transId = 0;

		public SubscribeInfo(String packageName, String serviceId, String targetId) {
			this.packageName = packageName;
			this.serviceId = serviceId;
			this.targetId = targetId;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getServiceId() {
			return serviceId;
		}

		public String getTargetId() {
			return targetId;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		public boolean isSuccess() {
			return success;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public void setTransId(int transId) {
			this.transId = transId;
		}
	}
}
