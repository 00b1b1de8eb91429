/*
 * Drives one subscribe, push and unsubscribe scenario through ServiceHarness. It then prints the
 * message broadcasts, the service events and the requests the test server recorded.
 */
package com.nhn.nni.network;

import static com.nhn.nni.network.ServiceHarness.waitFor;

import android.content.Intent;

import com.nhn.nni.core.NNIIntent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: two apps subscribe through the service to a stand-in push server, which pushes a
 * message to each; then one app unsubscribes. Run with mvn -q test -Dtest=NNIServiceExample.
 */
@RunWith(RobolectricTestRunner.class)
public class NNIServiceExample {

	@Test
	public void run() throws Exception {
		// The server accepts these two service ids; NNIServiceTest shows another id being refused.
		ServiceHarness harness = new ServiceHarness("news", "chat");
		// Each app needs an installed receiver, or its message broadcast fails
		// checkAndUpdateIntent and is not sent.
		ServiceHarness.installApp("com.example.newsreader");
		ServiceHarness.installApp("com.example.messenger");
		harness.subscribe("com.example.newsreader", "news");
		harness.subscribe("com.example.messenger", "chat");
		// waitFor polls until both success events have been broadcast.
		waitFor("both subscribed", () -> harness.events().contains("NNI Subscribe Success com.example.newsreader")
				&& harness.events().contains("NNI Subscribe Success com.example.messenger"));

		harness.server.push("event-1", "news", "newsroom", "Morning headlines");
		harness.server.push("event-2", "chat", "alice", "Lunch at noon?");
		// One message per app, each to the package that subscribed its service.
		waitFor("both messages", () -> harness.broadcasts(NNIIntent.ACTION_FROM_NNI_MESSAGE).size() == 2);

		harness.unsubscribe("com.example.messenger", "chat");
		waitFor("unsubscribed", () -> harness.events().contains("NNI Unsubscribe Success com.example.messenger"));

		System.out.println("What the apps received:");
		for (Intent intent : harness.broadcasts(NNIIntent.ACTION_FROM_NNI_MESSAGE))
			System.out.println("  " + intent.getAction() + " to " + intent.getPackage() + ": " + intent.getExtras());
		for (String event : harness.events())
			System.out.println("  " + NNIIntent.ACTION_FROM_NNI_EVENT + ": " + event);

		System.out.println("What the stand-in push server recorded:");
		// Requests are printed grouped by command in this order, not in the order they were sent.
		for (int command : new int[] { 3585, 3587, 36357, 3588 }) {
			for (JSONObject json : harness.server.received(command))
				System.out.println("  " + json);
		}
		System.out.println("  subscriptions now: " + harness.server.subscriptions());
		harness.close();
	}
}
