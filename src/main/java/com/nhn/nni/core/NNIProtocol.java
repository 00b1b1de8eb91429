package com.nhn.nni.core;

import java.util.concurrent.atomic.AtomicInteger;

public class NNIProtocol {
	private static final AtomicInteger lastTransId = new AtomicInteger(0);

	/**
	 * A new transaction id on each call; a reply echoes the id of its request.
	 */
	public static int getTransId() {
		return lastTransId.incrementAndGet();
	}
}
