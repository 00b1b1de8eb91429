/*
 * Converts JSON objects to UTF-8 bytes and back, the payload that AesPacket encrypts and
 * AesBufferPool decodes.
 */
package com.nhn.nni.library;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonTranslator {
	public static byte[] toBytes(JSONObject jsonObject) {
		return jsonObject.toString().getBytes(StandardCharsets.UTF_8);
	}

	public static JSONObject toJson(byte[] bytes) throws JSONException {
		return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
	}
}
