/*
 * Owns the one non-blocking NIO socket to the push server and the selector that watches it, both
 * held in static fields. connectNPushServer opens the channel and queues the first packet,
 * encrypted, in AesBufferPool. run() then drives peekChannelEventLoop, which finishes the connect,
 * writes the queued bytes, and passes each decoded JSON reply to the ReceivedPacket listener.
 * Every state change goes through fireNetworkStatusChanged, which stores the code and notifies the
 * NetworkStatusChanged listener. run() only does work after a connect, because the loop exits at
 * once while the selector or channel is null.
 */
package com.nhn.nni.network;

import android.net.ConnectivityManager;

import com.nhn.nni.core.Logger;
import com.nhn.nni.core.NNIConstant;
import com.nhn.nni.library.AesBufferPool;
import com.nhn.nni.library.AesPacket;
import com.nhn.nni.library.JsonTranslator;
import com.nhn.nni.library.PermissionManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NNISocketChannel implements Runnable {
	private static NNISocketChannel instance = null;
	/**
	 * readChannel sets this to false when the peer closes or the channel reports not connected.
	 * The event loop then sets it back to true and throws, so the socket is torn down.
	 */
	private static boolean isConnect = true;

	private static SocketChannel npushSocketChannel = null;
	private static Selector channelSelector = null;
	/**
	 * Stores the command from the last connect so the loop knows which status to fire when the
	 * connect completes; only command 1 is handled.
	 */
	private static int connectServerType = 0;
	/**
	 * Holds the last value passed to fireNetworkStatusChanged. This class uses 0 at creation, 5
	 * when a connect starts, 2 once it completes, 3 on disconnect, 4 from run() and -1 on errors.
	 * resetConnectNPushServer also sets it to 0 directly.
	 */
	private static int networkStatus = 0;

	private NetworkStatusChanged networkStatusChangedHandler = null;
	private ReceivedPacket receivedPacketHandler = null;
	private PermissionManager.WakeLockWrapper mWakeLock = null;

	public interface ReceivedPacket {
		public void onReceivedPacket(JSONObject respObj);
	}

	public interface NetworkStatusChanged {
		public void onNetworkStatusChanged(int networkStatus);
	}

	private NNISocketChannel() {
	}

	/**
	 * Not synchronized. The first call fires status 0 before any listener can be set, so that
	 * status is only stored and logged.
	 */
	public static NNISocketChannel getInstance() {
		if (instance == null) {
			instance = new NNISocketChannel();
			instance.fireNetworkStatusChanged(0);
			instance.mWakeLock = PermissionManager.WakeLockWrapper.getInstance(NNINetworkController.getInstance()
							.getServiceContext());
		}

		return instance;
	}

	public void setReceivedPacket(ReceivedPacket listener) {
		receivedPacketHandler = listener;
	}

	public void setNetworkStatusChanged(NetworkStatusChanged listener) {
		networkStatusChangedHandler = listener;
	}

	/**
	 * peekChannelEventLoop handles its own exceptions, so this handler only sees what escapes
	 * them, such as an IOException thrown while closing inside that handler. It reports status 4
	 * instead of -1.
	 */
	@Override
	public void run() {
		try {
			peekChannelEventLoop();
		} catch (Exception e) {
			Logger.e(e);
			try {
				closeNPushSocket();
			} catch (IOException e1) {
				Logger.e(e);
			}
			fireNetworkStatusChanged(4);
		}
	}

	/**
	 * Returns 0 only when the command is 1 and the first packet was queued; any other command
	 * returns -1. The buffer pool is cleared first so packets left from an earlier connection are
	 * not sent. The connect finishes later, in peekChannelEventLoop.
	 */
	public synchronized int connectNPushServer(int command, JSONObject jsonObject) throws IOException {
		int ret = -1;
		try {
			fireNetworkStatusChanged(5);
			connectServerType = command;

			// Makes name lookups prefer IPv4 addresses. The property is process-wide.
			System.setProperty("java.net.preferIPv6Addresses", "false");
			
			AesBufferPool bufferPool = AesBufferPool.getInstance();
			bufferPool.clearBufferPool();

			switch (command) {
			case 1:
				InetSocketAddress serverInfo = NNIConstant.getServerHost();
				Logger.d(String.format("REQ_NPUSH_CONNECT ip:%s, port:%d",
								serverInfo.getHostName(),
								serverInfo.getPort()));
				channelSelector = Selector.open();
				npushSocketChannel = SocketChannel.open();
				npushSocketChannel.socket().setKeepAlive(true);
				npushSocketChannel.configureBlocking(false);
				// Registering before connect() means the selector reports the completion as
				// OP_CONNECT.
				npushSocketChannel.register(channelSelector, SelectionKey.OP_CONNECT | SelectionKey.OP_READ);
				npushSocketChannel.connect(serverInfo);
				// The packet is only queued here; the event loop writes it once the connect
				// completes.
				if (addBufferPool(jsonObject) == true)
					ret = 0;
				break;
			}
		} catch (UnresolvedAddressException e) {
			Logger.e(e);
			closeNPushSocket();
			NNIConstant.nPushServerAddress = null;
			fireNetworkStatusChanged(-1);
		} catch (Exception e) {
			closeNPushSocket();
			Logger.e("connectNPushServer exception!!", e);
			fireNetworkStatusChanged(-1);
		}

		return ret;
	}

	/**
	 * On Wi-Fi the server address is cleared even when no socket is open. The selector is woken
	 * and then closed, and both fields are set to null, which ends the event loop's while
	 * condition. Errors from the selector are logged and not thrown.
	 */
	public synchronized void closeNPushSocket() throws IOException {
		if (NNINetworkController.getInstance().getCurrentNetworkInfo() == ConnectivityManager.TYPE_WIFI) {
			NNIConstant.nPushServerAddress = null;
			Logger.d("NNINetworkController.getCurrentNetworkInfo() : WiFi, ServerAddress = null");
		}

		if (npushSocketChannel != null) {
			Logger.d(NNISocketChannel.class.getSimpleName() + ".closeNPushSocket()");
			npushSocketChannel.close();
			npushSocketChannel = null;
			try {
				if (channelSelector != null) {
					channelSelector.wakeup();
					channelSelector.close();
				}
			} catch (Exception e) {
				Logger.e(e);
			}
			channelSelector = null;
		}
	}

	public void disconnectNPushServer() throws IOException {
		Logger.d(NNISocketChannel.class.getSimpleName() + ".disconnectNPushServer()");
		// Status 3 is fired before the socket closes, so listeners see it while the channel still
		// exists.
		fireNetworkStatusChanged(3);
		closeNPushSocket();
	}

	public void resetConnectNPushServer() throws IOException {
		Logger.d(NNISocketChannel.class.getSimpleName() + ".resetConnectNPushServer()");
		closeNPushSocket();
		// Zeroes the status without notifying listeners, then starts a fresh connect through
		// NNIRequestApi and the controller.
		networkStatus = 0;
		try {
			NNIRequestApi.connectNPushServer();
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	public void refuseNPushServer() {

	}

	/**
	 * Returns 0 only when the packet was queued, the channel is connected and every byte was
	 * written; otherwise it returns -2. While a connect is still pending, the packet stays queued
	 * in AesBufferPool. The loop then takes the send buffer from there when the connect completes.
	 */
	public synchronized int sendRequestPacket(JSONObject jsonObject) throws IOException {
		int ret = -2;
		if (addBufferPool(jsonObject) == true) {
			if (npushSocketChannel != null && npushSocketChannel.isConnected()) {
				Logger.i(NNISocketChannel.class.getSimpleName() + "[Send] sendRequestPacket() " + String.format("%s", jsonObject.toString()));
				AesBufferPool bufferPool = AesBufferPool.getInstance();
				byte[] sendingBuffer = bufferPool.getSendBuffer();

				if (writeChannel(sendingBuffer) == true)
					ret = 0;
			}
		}

		return ret;
	}

	/**
	 * Each wake-up acquires the wake lock and increments the shared wakeLockRefCount. The lock is
	 * released only when that count falls back to 0, so the nested acquire on the read path does
	 * not release it early. A select that returns zero keys ends the loop. Any exception closes
	 * the socket and fires -1.
	 */
	public void peekChannelEventLoop() throws IOException {
		Logger.d("peekChannelEventLoop thread start");
		try {
			while (channelSelector != null && npushSocketChannel != null) {
				int selectCounts = channelSelector.select();
				mWakeLock.acquire();
				NNIConstant.wakeLockRefCount.incrementAndGet();
				try {
					if (selectCounts == 0) {
						Logger.d("peekChannelEventLoop thread end by selectCount == 0");
						return;
					}

					Set<SelectionKey> keys = channelSelector.selectedKeys();
					Iterator<SelectionKey> itor = keys.iterator();

					while (itor.hasNext()) {
						SelectionKey selKey = itor.next();
						// The key must be removed from the selected set, or the next select would
						// report it again.
						itor.remove();
						if (selKey.isConnectable() && selKey.isValid()) {
							// finishConnect throws if the connection was refused, which reaches
							// the catch below.
							if (npushSocketChannel != null && npushSocketChannel.isConnectionPending())
								npushSocketChannel.finishConnect();

							// Clears OP_CONNECT so the selector stops reporting the now-connected
							// channel as connectable and waits only for reads.
							selKey.interestOps(selKey.interestOps() & ~SelectionKey.OP_CONNECT);

							AesBufferPool bufferPool = AesBufferPool.getInstance();
							byte[] sendingBuffer = bufferPool.getSendBuffer();
							// Sends the packet queued by connectNPushServer and any packets
							// sendRequestPacket queued while the connect was pending.
							writeChannel(sendingBuffer);

							switch (connectServerType) {
							case 1:
								fireNetworkStatusChanged(2);
								Logger.d("peekChannelEventLoop NETWORK_STATUS_CONNECTED_NPUSH");
								break;
							}

						}

						if (selKey.isReadable() && selKey.isValid()) {
							mWakeLock.acquire();
							NNIConstant.wakeLockRefCount.incrementAndGet();
							try {
								routePackets();
							} finally {
								if (NNIConstant.wakeLockRefCount.decrementAndGet() == 0) {
									mWakeLock.release();
								}
							}

							// Throwing sends a closed peer through the same catch as other errors:
							// the socket is closed and -1 is fired.
							if (isConnect == false) {
								Logger.d("npushSocketChennel.isConnected() : false, peekChannelEventLoop end");
								isConnect = true;
								throw new Exception();
							}
						}

					}

				} finally {
					if (NNIConstant.wakeLockRefCount.decrementAndGet() == 0) {
						mWakeLock.release();
					}
				}
			}
			Logger.d("peekChannelEventLoop thread end");

		} catch (Exception e) {
			closeNPushSocket();
			Logger.e("peekChannelEventLoop exception", e);
			fireNetworkStatusChanged(-1);
		}
	}

	/**
	 * Works only after readChannel added bytes. It then takes the decoded JSON packets from the
	 * pool, hands them to the listener in order, and empties the pool's packet list.
	 */
	synchronized void routePackets() throws IOException {
		if (readChannel() == true) {
			AesBufferPool bufferPool = AesBufferPool.getInstance();
			List<JSONObject> responseObjectArray = bufferPool.getJsonPacketLists();

            if(responseObjectArray != null) {
                for (int i = 0; i < responseObjectArray.size(); i++) {
                    JSONObject jsonObject = responseObjectArray.get(i);
                    receivedPacketHandler.onReceivedPacket(jsonObject);
                }
            }

			bufferPool.removeAllPacketLists();

		}
	}

	/**
	 * Loops until the whole buffer is written. Returns false when the buffer or channel is null or
	 * a write fails. A failed write closes the socket and fires -1.
	 */
	synchronized boolean writeChannel(byte[] bufferByte) throws IOException {
		boolean retValue = true;
		if (bufferByte != null && npushSocketChannel != null) {
			
			ByteBuffer sendingBuf = ByteBuffer.wrap(bufferByte);
			try {
				while (sendingBuf.hasRemaining()) {
					long writesize = npushSocketChannel.write(sendingBuf);
					Logger.d(String.format("write size = %d", writesize));
				}
				
			} catch (IOException e) {
				Logger.e(e);
				if (npushSocketChannel != null) {
					closeNPushSocket();
					fireNetworkStatusChanged(-1);
				}
				retValue = false;
			} catch (Exception e) {
				if (npushSocketChannel != null) {
					closeNPushSocket();
					fireNetworkStatusChanged(-1);
				}
				Logger.e(e);
				retValue = false;
			}
		} else {
			retValue = false;
		}

		return retValue;
	}

	/**
	 * Returns true once at least one chunk was added to the pool. For example, with 6000 bytes
	 * waiting, the first read fills 4096, which are copied and cleared. The next read gets 1904,
	 * and a read of 0 ends the loop with two chunks added. A read of -1 or a channel that is not
	 * connected sets isConnect to false and returns false.
	 */
	synchronized boolean readChannel() throws IOException {
		boolean retValue = false;
		if (npushSocketChannel != null) {
			AesBufferPool bufferPool = AesBufferPool.getInstance();
			ByteBuffer recvBuf = ByteBuffer.allocate(4096);
			if (npushSocketChannel.isConnected() == false) {

				Logger
						.d("NniSocketChannel.readChannel(): npushSocketChannel.isConnected() = false");
				isConnect = false;
			} else {
				int readByte = npushSocketChannel.read(recvBuf);
				switch (readByte) {
				case -1:
					Logger.i(String.format(
							"NniSocketChannel.readChannel(): reason %d disconnected.", readByte));
					isConnect = false;
					break;
				case 0:
					break;
				default:
					while (readByte > 0) {
						// After a read, position() is the number of bytes stored since the last
						// clear().
						int len = recvBuf.position();
						byte buf[] = new byte[len];
						recvBuf.flip();
						recvBuf.get(buf);
						recvBuf.clear();
						bufferPool.addRecvBuffer(buf);
						try {
							readByte = npushSocketChannel.read(recvBuf);
						} catch (Exception e) {
							Logger.e("NniSocketChannel.readChannel(): readchannel failed!!", e);
							retValue = true;
							break;
						}
					}
					retValue = true;
				}
			}
		}

		return retValue;
	}

	/**
	 * Returns false when there is no channel, when jsonObject is null or when JsonTranslator gives
	 * null.
	 */
	synchronized boolean addBufferPool(JSONObject jsonObject) throws IOException {
		boolean ret = false;
		if (npushSocketChannel != null && jsonObject != null) {
			byte[] buffer = JsonTranslator.toBytes(jsonObject);
			if (buffer != null)
				ret = addBufferPool(buffer);
		}

		return ret;
	}

	/**
	 * Wraps the bytes in an AesPacket and appends the result to the pool's send queue; it always
	 * returns true.
	 */
	synchronized boolean addBufferPool(byte[] buffer) throws IOException {
		AesPacket aesPacket = new AesPacket();
		aesPacket.createPacket(buffer);
		byte[] sendBuffer = aesPacket.getPacketBytes();
		AesBufferPool bufferPool = AesBufferPool.getInstance();
		bufferPool.addSendBuffer(sendBuffer);

		return true;
	}

	public int getCurrentNetworkStatus() {
		return networkStatus;
	}

	/**
	 * Not synchronized. The listener runs on the calling thread, which may be the event loop
	 * holding this instance's lock.
	 */
	void fireNetworkStatusChanged(int status) {
		networkStatus = status;
		Logger.d("fireNetworkStatusChanged = " + status);
		if (networkStatusChangedHandler != null)
			networkStatusChangedHandler.onNetworkStatusChanged(networkStatus);
	}
}
