package com.nhn.nni.core;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class NNIConstant {
	public static final String VERSION_NAME = "1.0";

	/**
	 * The push server, set by the app before the service starts. The resolved address is cached
	 * in nPushServerAddress and made anew from these once NNISocketChannel clears it.
	 */
	public static String serverHost = null;
	public static int serverPort = 0;
	public static InetSocketAddress nPushServerAddress = null;

	/** Key and IV of the AES frames exchanged with the push server (AesPacket). */
	public static final byte[] AES_KEY = "nni.push.aes.key".getBytes();
	public static final byte[] AES_IV = "nni.push.aes.iv.".getBytes();

	/** Holders of the socket channel's wake lock; it is released when this drops back to 0. */
	public static final AtomicInteger wakeLockRefCount = new AtomicInteger(0);

	/** Range of the random delay before a retried connect, subscribe or unsubscribe. */
	public static final int RANDOM_ACCESS_MIN_SEC = 5;
	public static final int RANDOM_ACCESS_MAX_SEC = 30;

	/** Delay of the next connect once the retries are used up: 30 minutes. */
	public static final long RETRY_CONNECT_OVER_INTERVAL = 30 * 60 * 1000L;

	public static synchronized InetSocketAddress getServerHost() {
		if (nPushServerAddress == null)
			nPushServerAddress = new InetSocketAddress(serverHost, serverPort);

		return nPushServerAddress;
	}
}
