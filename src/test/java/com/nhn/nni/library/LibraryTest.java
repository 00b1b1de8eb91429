/*
 * Robolectric tests of two library pieces: AesBufferPool rebuilding frames from received chunks,
 * and PermissionManager accepting only a package that has a matching receiver.
 */
package com.nhn.nni.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.nhn.nni.core.NNIIntent;
import com.nhn.nni.network.ServiceHarness;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

	/**
	 * Builds a frame as the sender does: UTF-8 JSON, encrypted and length-prefixed by AesPacket.
	 */
	private static byte[] frame(JSONObject json) throws Exception {
		AesPacket packet = new AesPacket();
		packet.createPacket(JsonTranslator.toBytes(json));
		return packet.getPacketBytes();
	}

	@Test
	public void receivedBytesBecomePacketsOnlyAsWholeFrames() throws Exception {
		AesBufferPool pool = AesBufferPool.getInstance();
		// Non-ASCII text checks that JsonTranslator's UTF-8 survives the round trip.
		String text = "안녕하세요, ünïcode ✓";
		byte[] split = frame(new JSONObject().put("message", text));
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		chunk.write(frame(new JSONObject().put("command", 1)));
		// A frame that doesn't decrypt to JSON is dropped.
		chunk.write(new byte[] { 0, 0, 0, 16, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		chunk.write(frame(new JSONObject().put("command", 2)));
		// Only 2 bytes of the next frame, fewer than its 4-byte length, so they must stay in the
		// pool.
		chunk.write(split, 0, 2);

		pool.addRecvBuffer(chunk.toByteArray());
		List<JSONObject> packets = pool.getJsonPacketLists();
		assertEquals(2, packets.size());
		assertEquals(1, packets.get(0).getInt("command"));
		assertEquals(2, packets.get(1).getInt("command"));
		// The pool is a singleton, so its list is cleared for what follows.
		pool.removeAllPacketLists();

		// Bytes 2 to 10 finish the length and add 4 body bytes, still not a whole frame.
		pool.addRecvBuffer(Arrays.copyOfRange(split, 2, 10));
		assertTrue(pool.getJsonPacketLists().isEmpty());
		pool.addRecvBuffer(Arrays.copyOfRange(split, 10, split.length));
		// packets is the live list from getJsonPacketLists, so it shows the frame completed by the
		// last chunk.
		assertEquals(1, packets.size());
		assertEquals(text, packets.get(0).getString("message"));
		pool.removeAllPacketLists();
	}

	@Test
	public void onlyAPackageWithAReceiverIsASecurePath() {
		ServiceHarness.installApp("com.example.news");
		Intent withReceiver = new Intent(NNIIntent.ACTION_FROM_NNI_MESSAGE).setPackage("com.example.news");
		Intent withoutReceiver = new Intent(NNIIntent.ACTION_FROM_NNI_MESSAGE).setPackage("com.example.other");

		assertTrue(PermissionManager.checkAndUpdateIntent(RuntimeEnvironment.getApplication(), withReceiver));
		// installApp's receiver is .PushReceiver, now set as the intent's explicit component.
		assertEquals("com.example.news/.PushReceiver", withReceiver.getComponent().flattenToShortString());
		assertFalse(PermissionManager.checkAndUpdateIntent(RuntimeEnvironment.getApplication(), withoutReceiver));
		// A package without a receiver leaves the intent unchanged.
		assertNull(withoutReceiver.getComponent());
	}
}
