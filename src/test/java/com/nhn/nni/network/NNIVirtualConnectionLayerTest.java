/*
 * Checks how the singleton NNIVirtualConnectionLayer counts connect failures, reading each retry
 * it schedules from Robolectric's shadow AlarmManager once an NNIService is created. Each process
 * call either schedules a random-delay retry and returns false, or gives up with a fixed-interval
 * alarm and returns true. The layer, socket channel and network controller are process-wide
 * singletons, so tearDown resets their counts and status to keep one test from leaking into the
 * next.
 */
package com.nhn.nni.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.nhn.nni.NNIService;
import com.nhn.nni.core.NNIConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NNIVirtualConnectionLayerTest {
	private final NNIVirtualConnectionLayer layer = NNIVirtualConnectionLayer.getInstance();
	private ServiceController<NNIService> service;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		service = Robolectric.buildService(NNIService.class).create();
		alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void tearDown() {
		service.destroy();
		layer.resetRetryCount();
		layer.resetWaitingConnectCount();
		NNISocketChannel.getInstance().fireNetworkStatusChanged(0);
	}

	/** Takes the one pending alarm and returns its delay in ms. */
	private long takeAlarmDelay() {
		// Exactly one alarm must be pending; getNextScheduledAlarm then removes it, so the next
		// check starts from an empty list.
		assertEquals(1, alarms.getScheduledAlarms().size());
		return alarms.getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
	}

	private void assertRandomRetryDelay() {
		long delay = takeAlarmDelay();
		assertTrue(delay >= NNIConstant.RANDOM_ACCESS_MIN_SEC * 1000L);
		assertTrue(delay <= NNIConstant.RANDOM_ACCESS_MAX_SEC * 1000L);
	}

	@Test
	public void threeFailuresAreRetriedAndTheFourthGivesUp() {
		for (int i = 0; i < 3; i++) {
			// The first three failures, whatever the argument, each leave the layer retrying after
			// a delay between RANDOM_ACCESS_MIN_SEC and RANDOM_ACCESS_MAX_SEC seconds.
			assertFalse(layer.process(i == 0 ? 4 : -1));
			assertRandomRetryDelay();
		}
		assertTrue(layer.process(-1));
		assertEquals(NNIConstant.RETRY_CONNECT_OVER_INTERVAL, takeAlarmDelay());
		assertEquals(3, NNINetworkController.getInstance().getCurrentNetworkStatus());
	}

	@Test
	public void earlierFailuresAddToTheWaitingCountOfConnects() {
		layer.process(-1);
		layer.process(-1);
		// Drops the alarm left by the two failures, so the next check sees only the one that
		// process(2) schedules.
		alarms.getNextScheduledAlarm();

		// Waiting count 0 -> 1, plus the two failures: 3.
		assertFalse(layer.process(2));
		assertRandomRetryDelay();
		layer.process(2);
		assertEquals(NNIConstant.RETRY_CONNECT_OVER_INTERVAL, takeAlarmDelay());
	}
}
