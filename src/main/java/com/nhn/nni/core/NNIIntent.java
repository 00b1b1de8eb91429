package com.nhn.nni.core;

public class NNIIntent {
	/** Broadcast to apps: service events, with extra "id" (for example "NNI Connected"). */
	public static final String ACTION_FROM_NNI_EVENT = "com.nhn.nni.intent.action.FROM_NNI_EVENT";
	/** Broadcast to the subscribed app: one push message. */
	public static final String ACTION_FROM_NNI_MESSAGE = "com.nhn.nni.intent.action.FROM_NNI_MESSAGE";

	/** Service actions: extras packageName, serviceId and targetId (subscribe only). */
	public static final String ACTION_SUBSCRIBE = "com.nhn.nni.intent.action.SUBSCRIBE";
	public static final String ACTION_UNSUBSCRIBE = "com.nhn.nni.intent.action.UNSUBSCRIBE";
	/** Service action of the controller's retry alarm. */
	public static final String ACTION_RETRY_CONNECT = "com.nhn.nni.intent.action.RETRY_CONNECT";
}
