/*
 * End-to-end Robolectric tests of the service against ServiceHarness's push server. They cover
 * connect, subscribe and refusal, unsubscribe with restart, push delivery and acks, and health
 * checks both ways. They also cover loss of the connection, by a failed write or by a server close
 * followed by the alarm retry. Each test gets a fresh harness from setUp and closes it in
 * tearDown, and waitFor polls for results because the socket work runs on its own thread.
 */
package com.nhn.nni.network;

import static com.nhn.nni.network.ServiceHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.nhn.nni.NNIService;
import com.nhn.nni.core.NNIConstant;
import com.nhn.nni.core.NNIIntent;

import java.lang.reflect.Field;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Each job of the service, end to end against the stand-in push server.
 */
@RunWith(RobolectricTestRunner.class)
public class NNIServiceTest {
	private ServiceHarness harness;

	@Before
	public void setUp() throws Exception {
		harness = new ServiceHarness("news", "chat");
	}

	@After
	public void tearDown() throws Exception {
		// @After runs even when a test fails, so the harness is closed after every test.
		harness.close();
	}

	/**
	 * Returns only after the success event, so later steps can rely on the subscription being
	 * confirmed.
	 */
	private void subscribed(String packageName, String serviceId) throws Exception {
		harness.subscribe(packageName, serviceId);
		waitFor("subscribe of " + serviceId,
				() -> harness.events().contains("NNI Subscribe Success " + packageName));
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) harness.app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void startConnectsAndTellsApps() throws Exception {
		// An intent with no action takes only the connect check of onStartCommand.
		harness.start(new Intent());
		waitFor("connect", () -> harness.events().contains("NNI Connected"));

		JSONArray parameter = harness.server.received(3585).get(0).getJSONArray("parameter");
		// No Wi-Fi and no network operator here.
		assertEquals("[1,2,200,0,\"--\",\"" + NNIConstant.VERSION_NAME + "\"]", parameter.toString());
		// 2 is the connected status the controller reports.
		assertEquals(2, NNINetworkController.getInstance().getCurrentNetworkStatus());
		// The connect reply cancels the retry alarm set when the socket connected.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void subscribeSucceedsOrIsRetriedAfterRefusal() throws Exception {
		subscribed("com.example.news", "news");
		assertTrue(NNIConnectedData.getInstance().getSubscribeInfo("news").isSuccess());

		harness.subscribe("com.example.weather", "weather");
		// weather is not among the harness's ids, so the refused subscribe is sent again: the news
		// request plus two weather ones make three.
		waitFor("subscribe sent again", () -> harness.server.received(3587).size() == 3);
		List<JSONObject> subscribes = harness.server.received(3587);
		for (JSONObject subscribe : subscribes.subList(1, 3)) {
			// Block 0 at parameter index 4 holds the service id at its index 1.
			JSONArray block = subscribe.getJSONArray("parameter").getJSONArray(4).getJSONArray(0);
			assertEquals("weather", block.getString(1));
		}
		// A refused subscribe broadcasts no success event.
		assertTrue(!harness.events().contains("NNI Subscribe Success com.example.weather"));
	}

	@Test
	public void unsubscribeOfTheLastServiceRestartsTheService() throws Exception {
		subscribed("com.example.news", "news");
		harness.unsubscribe("com.example.news", "news");
		// Unsubscribing the only service stops and starts the service, which the shadow records.
		waitFor("restart", () -> shadowOf(harness.app).peekNextStartedService() != null);
		assertTrue(harness.events().contains("NNI Unsubscribe Success com.example.news"));

		assertNull(NNIConnectedData.getInstance().getSubscribeInfo("news"));
		// The server's first subscription list is empty after the unsubscribe.
		assertTrue(harness.server.subscriptions().get(0).isEmpty());
		assertEquals(NNIService.class.getName(),
				shadowOf(harness.app).getNextStoppedService().getComponent().getClassName());
		assertEquals(NNIService.class.getName(),
				shadowOf(harness.app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pushReachesTheSubscribedAppOnceAndIsAlwaysAcked() throws Exception {
		// Only news has a receiver; com.example.silent subscribes without one.
		ServiceHarness.installApp("com.example.news");
		subscribed("com.example.news", "news");
		subscribed("com.example.silent", "chat");

		harness.server.push("event-1", "news", "newsroom", "Morning headlines");
		// The same eventId twice: the checks below expect one broadcast but an ack for each push.
		harness.server.push("event-1", "news", "newsroom", "Morning headlines");
		harness.server.push("event-2", "chat", "alice", "no receiver");
		waitFor("three acks", () -> harness.server.received(36357).size() == 3);

		List<Intent> messages = harness.broadcasts(NNIIntent.ACTION_FROM_NNI_MESSAGE);
		assertEquals(1, messages.size());
		Intent message = messages.get(0);
		assertEquals("com.example.news", message.getPackage());
		assertEquals("com.example.news.PushReceiver", message.getComponent().getClassName());
		assertEquals("event-1", message.getStringExtra("eventId"));
		assertEquals("news", message.getStringExtra("serviceId"));
		// The default of -1 tells a missing extra apart from category 0.
		assertEquals(0, message.getIntExtra("categoryId", -1));
		assertEquals("newsroom", message.getStringExtra("from"));
		assertEquals("Morning headlines", message.getStringExtra("message"));

		String[] ackedEvents = new String[3];
		for (int i = 0; i < 3; i++)
			ackedEvents[i] = harness.server.received(36357).get(i).getJSONArray("parameter").getString(1);
		// Acks come in push order and cover the duplicate and the push with no receiver.
		assertEquals(Arrays.asList("event-1", "event-1", "event-2"), Arrays.asList(ackedEvents));
	}

	@Test
	public void healthChecksGoBothWays() throws Exception {
		harness.start(new Intent());
		waitFor("connect", () -> harness.events().contains("NNI Connected"));

		harness.server.sendHealthCheck();
		// The server's check, 2128 at the controller, is answered, and the server records the
		// answer under 34896.
		waitFor("health check answer", () -> harness.server.received(34896).size() == 1);
		NNIRequestApi.requestClientHealthCheck();
		// A check started by the client reaches the server as 2129.
		waitFor("client health check", () -> harness.server.received(2129).size() == 1);
	}

	@Test
	public void failedWriteClosesTheSelectorAndReportsTheLoss() throws Exception {
		harness.start(new Intent());
		waitFor("connect", () -> harness.events().contains("NNI Connected"));

		// Reads the private static selector by reflection; get(null) works because the field is
		// static.
		Field field = NNISocketChannel.class.getDeclaredField("channelSelector");
		field.setAccessible(true);
		Selector selector = (Selector) field.get(null);
		NNISocketChannel channel = NNISocketChannel.getInstance();
		// The event loop wakes at the close but waits for this lock to read it, so a write here
		// fails first: the peer answers the first write after its close with a reset.
		synchronized (channel) {
			harness.server.closeConnections();
			// sendRequestPacket returns 0 while writes still succeed, so writes repeat every 20 ms
			// until one fails.
			while (channel.sendRequestPacket(new JSONObject().put("command", 2129).put("transid", 0)) == 0)
				Thread.sleep(20);
		}
		// The failed write closed the selector and set the status to -1.
		assertTrue(!selector.isOpen());
		assertEquals(-1, NNINetworkController.getInstance().getCurrentNetworkStatus());
	}

	@Test
	public void lostConnectionIsRetriedByTheAlarm() throws Exception {
		harness.start(new Intent());
		waitFor("connect", () -> harness.events().contains("NNI Connected"));

		ShadowAlarmManager alarms = alarms();
		harness.server.closeConnections();
		// A server close, seen by the event loop, gives status -1 and one scheduled retry alarm.
		waitFor("retry alarm", () -> NNINetworkController.getInstance().getCurrentNetworkStatus() == -1
				&& alarms.getScheduledAlarms().size() == 1);

		// The alarm's saved intent is replayed below as a start command, as AlarmManager would
		// deliver it.
		Intent retry = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(NNIIntent.ACTION_RETRY_CONNECT, retry.getAction());
		// Requested while disconnected: sent after the next connect reply.
		NNIRequestApi.requestClientHealthCheck();
		harness.start(retry);
		// The retry action makes a second connect request.
		waitFor("second connect", () -> harness.server.received(3585).size() == 2);
		waitFor("held request", () -> harness.server.received(2129).size() == 1);
	}
}
