package com.nhn.nni.library;

import com.nhn.nni.core.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Singleton holding the frames waiting to be written and the bytes read but not yet whole frames.
 */
public class AesBufferPool {
	private static AesBufferPool instance = null;

	private final ByteArrayOutputStream sendPool = new ByteArrayOutputStream();
	private final ByteArrayOutputStream recvPool = new ByteArrayOutputStream();
	private final List<JSONObject> jsonPacketLists = new ArrayList<JSONObject>();

	private AesBufferPool() {
	}

	public static synchronized AesBufferPool getInstance() {
		if (instance == null)
			instance = new AesBufferPool();

		return instance;
	}

	public synchronized void addSendBuffer(byte[] buffer) {
		sendPool.write(buffer, 0, buffer.length);
	}

	/**
	 * Every queued byte at once, emptying the pool; null when nothing is queued.
	 */
	public synchronized byte[] getSendBuffer() {
		if (sendPool.size() == 0)
			return null;

		byte[] buffer = sendPool.toByteArray();
		sendPool.reset();
		return buffer;
	}

	/**
	 * Each whole frame becomes one JSONObject of getJsonPacketLists(); a part of a frame waits for
	 * the rest. A frame that can't be decrypted or read is logged and dropped.
	 */
	public synchronized void addRecvBuffer(byte[] buffer) {
		recvPool.write(buffer, 0, buffer.length);
		ByteBuffer data = ByteBuffer.wrap(recvPool.toByteArray());
		while (data.remaining() >= 4 && data.remaining() - 4 >= data.getInt(data.position())) {
			byte[] body = new byte[data.getInt()];
			data.get(body);
			try {
				jsonPacketLists.add(JsonTranslator.toJson(AesPacket.decrypt(body)));
			} catch (Exception e) {
				Logger.e("AesBufferPool.addRecvBuffer(): frame dropped", e);
			}
		}
		recvPool.reset();
		recvPool.write(data.array(), data.position(), data.remaining());
	}

	public synchronized List<JSONObject> getJsonPacketLists() {
		return jsonPacketLists;
	}

	public synchronized void removeAllPacketLists() {
		jsonPacketLists.clear();
	}

	public synchronized void clearBufferPool() {
		sendPool.reset();
		recvPool.reset();
	}
}
