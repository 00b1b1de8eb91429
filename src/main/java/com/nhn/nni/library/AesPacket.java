package com.nhn.nni.library;

import com.nhn.nni.core.NNIConstant;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One frame of the push protocol: a 4-byte big-endian length, then the payload encrypted with AES.
 */
public class AesPacket {
	private byte[] packetBytes = null;

	public void createPacket(byte[] payload) throws IOException {
		byte[] body = cipher(Cipher.ENCRYPT_MODE, payload);
		packetBytes = ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
	}

	public byte[] getPacketBytes() {
		return packetBytes;
	}

	/**
	 * The payload of one frame's body, the bytes after its length.
	 */
	public static byte[] decrypt(byte[] body) throws IOException {
		return cipher(Cipher.DECRYPT_MODE, body);
	}

	private static byte[] cipher(int mode, byte[] data) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(NNIConstant.AES_KEY, "AES"),
					new IvParameterSpec(NNIConstant.AES_IV));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
