package com.nhn.nni.network;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.nhn.nni.NNIService;
import com.nhn.nni.core.NNIConstant;
import com.nhn.nni.core.NNIIntent;
import com.nhn.nni.stubs.StubPushServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does the host's part for NNIServiceTest and NNIServiceExample: points NNIConstant at a stand-in
 * push server, creates NNIService as Android would and starts it with intents.
 */
public class ServiceHarness {
	final Application app = RuntimeEnvironment.getApplication();
	final StubPushServer server;
	final ServiceController<NNIService> service;

	ServiceHarness(String... servedServiceIds) throws IOException {
		server = new StubPushServer(0);
		for (String serviceId : servedServiceIds)
			server.serve(serviceId);
		NNIConstant.serverHost = "localhost";
		NNIConstant.serverPort = server.getPort();
		NNIConstant.nPushServerAddress = null;
		service = Robolectric.buildService(NNIService.class).create();
	}

	/** Installs an app of this package with a receiver for ACTION_FROM_NNI_MESSAGE. */
	public static void installApp(String packageName) {
		ResolveInfo receiver = new ResolveInfo();
		receiver.activityInfo = new ActivityInfo();
		receiver.activityInfo.packageName = packageName;
		receiver.activityInfo.name = packageName + ".PushReceiver";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(NNIIntent.ACTION_FROM_NNI_MESSAGE).setPackage(packageName), receiver);
	}

	void start(Intent intent) {
		service.withIntent(intent).startCommand(0, 0);
	}

	void subscribe(String packageName, String serviceId) {
		start(new Intent(NNIIntent.ACTION_SUBSCRIBE).putExtra("packageName", packageName)
				.putExtra("serviceId", serviceId).putExtra("targetId", "user-of-" + packageName));
	}

	void unsubscribe(String packageName, String serviceId) {
		start(new Intent(NNIIntent.ACTION_UNSUBSCRIBE).putExtra("packageName", packageName)
				.putExtra("serviceId", serviceId));
	}

	/** The broadcasts sent so far with this action. */
	List<Intent> broadcasts(String action) {
		List<Intent> list = new ArrayList<Intent>();
		// A copy: the socket thread may be adding to the list.
		for (Intent intent : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents())) {
			if (action.equals(intent.getAction()))
				list.add(intent);
		}
		return list;
	}

	/** Each ACTION_FROM_NNI_EVENT's id, followed by the package it is for when it names one. */
	List<String> events() {
		List<String> list = new ArrayList<String>();
		for (Intent intent : broadcasts(NNIIntent.ACTION_FROM_NNI_EVENT)) {
			String id = intent.getStringExtra("id");
			list.add(intent.getCategories() == null ? id : id + " " + intent.getCategories().iterator().next());
		}
		return list;
	}

	/**
	 * Runs the main looper, a second of its clock each turn so that delayed retries come due,
	 * until the condition holds; fails after 10 s.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			Thread.sleep(20);
		}
	}

	/** Stops the service and the server, leaving the singletons as a new process has them. */
	void close() throws IOException {
		service.destroy();
		server.close();
		NNIConnectedData.getInstance().getSubscribeMap().clear();
		NNIConnectedData.getInstance().setConnectionId(null);
		NNINetworkController.getInstance().preparedPackets.clear();
		NNIVirtualConnectionLayer.getInstance().resetRetryCount();
		NNIVirtualConnectionLayer.getInstance().resetWaitingConnectCount();
		NNISocketChannel.getInstance().fireNetworkStatusChanged(0);
	}
}
