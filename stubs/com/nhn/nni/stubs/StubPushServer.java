package com.nhn.nni.stubs;

import com.nhn.nni.library.AesPacket;
import com.nhn.nni.library.JsonTranslator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push server, which can't be had here: a small server on a loopback port that
 * speaks the push protocol (JSON packets in AES frames made by the project's AesPacket). It keeps
 * each connection's subscriptions, pushes messages to the connections subscribed to a service and
 * records every packet it receives. For the tests and the example only.
 */
public class StubPushServer {
	private final ServerSocket serverSocket;
	private final Set<String> servedServiceIds = ConcurrentHashMap.newKeySet();
	private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
	private final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
	private final AtomicInteger lastId = new AtomicInteger(0);

	private class Connection {
		final Socket socket;
		final String connectionId = "conn-" + lastId.incrementAndGet();
		final Set<String> serviceIds = ConcurrentHashMap.newKeySet();

		Connection(Socket socket) {
			this.socket = socket;
		}

		synchronized void send(int command, int transId, JSONArray parameter) throws IOException {
			try {
				JSONObject json = new JSONObject().put("command", command).put("transid", transId);
				if (parameter != null)
					json.put("parameter", parameter);
				AesPacket packet = new AesPacket();
				packet.createPacket(JsonTranslator.toBytes(json));
				OutputStream out = socket.getOutputStream();
				out.write(packet.getPacketBytes());
				out.flush();
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/** Listens on the loopback port given, or a free one for 0. */
	public StubPushServer(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		startThread(() -> {
			try {
				while (true)
					accept(serverSocket.accept());
			} catch (IOException e) {
				// closed
			}
		});
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** A service this server serves; subscribing to any other is refused. */
	public void serve(String serviceId) {
		servedServiceIds.add(serviceId);
	}

	/** Every packet received so far with this command, in order. */
	public List<JSONObject> received(int command) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject json : received) {
			if (json.optInt("command") == command)
				list.add(json);
		}
		return list;
	}

	/** The serviceIds each open connection is subscribed to. */
	public List<Set<String>> subscriptions() {
		List<Set<String>> list = new ArrayList<Set<String>>();
		for (Connection connection : connections)
			list.add(connection.serviceIds);
		return list;
	}

	/** Sends push event 3589 to each connection subscribed to serviceId. */
	public void push(String eventId, String serviceId, String from, String message) throws IOException {
		JSONArray event = new JSONArray().put(0).put(eventId).put(serviceId).put(0).put(from).put(message);
		for (Connection connection : connections) {
			if (connection.serviceIds.contains(serviceId))
				connection.send(3589, lastId.incrementAndGet(), new JSONArray().put(event));
		}
	}

	/** Sends the server's health check 2128 to each connection. */
	public void sendHealthCheck() throws IOException {
		for (Connection connection : connections)
			connection.send(2128, lastId.incrementAndGet(), null);
	}

	/** Closes every connection, as a server that goes away. */
	public void closeConnections() throws IOException {
		for (Connection connection : connections) {
			connections.remove(connection);
			connection.socket.close();
		}
	}

	public void close() throws IOException {
		serverSocket.close();
		closeConnections();
	}

	private void accept(Socket socket) {
		Connection connection = new Connection(socket);
		connections.add(connection);
		startThread(() -> {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					JSONObject json = JsonTranslator.toJson(AesPacket.decrypt(body));
					received.add(json);
					answer(connection, json);
				}
			} catch (IOException | JSONException e) {
				connections.remove(connection);
			}
		});
	}

	private void answer(Connection connection, JSONObject json) throws IOException, JSONException {
		int transId = json.getInt("transid");
		JSONArray parameter = json.optJSONArray("parameter");
		switch (json.getInt("command")) {
		case 3585:
			connection.send(36353, transId, new JSONArray().put(0).put(connection.connectionId));
			break;
		case 3587:
		case 3588:
			boolean subscribe = json.getInt("command") == 3587;
			JSONArray blocks = parameter.getJSONArray(4);
			int errorCode = connection.connectionId.equals(parameter.getString(3)) ? 0 : 1;
			for (int i = 0; i < blocks.length(); i++) {
				if (subscribe && !servedServiceIds.contains(blocks.getJSONArray(i).getString(1)))
					errorCode = 2;
			}
			for (int i = 0; errorCode == 0 && i < blocks.length(); i++) {
				String serviceId = blocks.getJSONArray(i).getString(1);
				if (subscribe)
					connection.serviceIds.add(serviceId);
				else
					connection.serviceIds.remove(serviceId);
			}
			connection.send(subscribe ? 36355 : 36356, transId, new JSONArray().put(errorCode));
			break;
		case 2129:
			connection.send(34897, transId, new JSONArray().put(0));
			break;
		}
	}

	private static void startThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "StubPushServer");
		thread.setDaemon(true);
		thread.start();
	}
}
