/*
 * Sends the connectivity broadcast Android emits when Wi-Fi drops to the receiver of a created
 * NNIService and checks the outcome. With no active network, the controller reaches status 3 and a
 * retry alarm is set 10 s ahead. With another network still active, the status stays 2 and nothing
 * is scheduled. tearDown destroys the service and resets the shared singletons.
 */
package com.nhn.nni.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.nhn.nni.NNIService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectivityReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<NNIService> service;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		service = Robolectric.buildService(NNIService.class).create();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void tearDown() {
		service.destroy();
		NNIVirtualConnectionLayer.getInstance().resetWaitingConnectCount();
		NNISocketChannel.getInstance().fireNetworkStatusChanged(0);
	}

	/** The broadcast Android sends when Wi-Fi is lost, delivered to the service's receiver. */
	private void loseWifi() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		// The broadcast is delivered through the main looper, so the looper must be idled before
		// the assertions can see the receiver's effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lostNetworkWithNoneActiveDisconnectsAndRetriesIn10Seconds() {
		// A null active network makes the lost Wi-Fi the only network, which is the case where the
		// connection is dropped.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		loseWifi();

		assertEquals(3, NNINetworkController.getInstance().getCurrentNetworkStatus());
		// Robolectric's clock stands still until the looper is advanced, so the trigger time
		// equals now plus exactly 10000 ms.
		assertEquals(SystemClock.elapsedRealtime() + 10000L, alarms.getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void lostNetworkKeepsTheConnectionWhileAnotherIsActive() {
		// Connected, as the socket channel reports it; its waiting alarm is dropped.
		NNISocketChannel.getInstance().fireNetworkStatusChanged(2);
		// Removes the alarm that status 2 scheduled, so the empty list checked below reflects only
		// the broadcast.
		alarms.getNextScheduledAlarm();
		loseWifi();

		assertEquals(2, NNINetworkController.getInstance().getCurrentNetworkStatus());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
