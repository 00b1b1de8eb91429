package com.nhn.nni.library;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

public class PermissionManager {

	/**
	 * True only when the intent's package has a broadcast receiver for the intent's action; the
	 * intent is then made explicit to that receiver.
	 */
	public static boolean checkAndUpdateIntent(Context context, Intent intent) {
		for (ResolveInfo resolveInfo : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			ActivityInfo receiver = resolveInfo.activityInfo;
			if (receiver != null && receiver.packageName.equals(intent.getPackage())) {
				intent.setComponent(new ComponentName(receiver.packageName, receiver.name));
				return true;
			}
		}
		return false;
	}

	/**
	 * The mobile network's operator, as the connect request reports it.
	 */
	public static class OperatorWrapper {
		private final TelephonyManager telephonyManager;

		private OperatorWrapper(Context context) {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}

		public static OperatorWrapper getInstance(Context context) {
			return new OperatorWrapper(context);
		}

		/** The MCC, or -1 when the network operator is unknown. */
		public int getCountryCode() {
			String operator = getKnownOperator();
			return operator != null ? Integer.parseInt(operator.substring(0, 3)) : -1;
		}

		/** The MNC, or -1 when the network operator is unknown. */
		public int getOperatorCode() {
			String operator = getKnownOperator();
			return operator != null ? Integer.parseInt(operator.substring(3)) : -1;
		}

		/** The operator's MCC+MNC text, or null when it is unknown. */
		private String getKnownOperator() {
			String operator = telephonyManager.getNetworkOperator();
			return operator != null && operator.length() >= 4 ? operator : null;
		}

		public int getNetworkType() {
			return telephonyManager.getNetworkType();
		}
	}

	/**
	 * One partial wake lock, not reference-counted: NNISocketChannel counts its holders.
	 */
	public static class WakeLockWrapper {
		private static WakeLockWrapper instance = null;
		private final PowerManager.WakeLock wakeLock;

		private WakeLockWrapper(Context context) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NNI:socket");
			wakeLock.setReferenceCounted(false);
		}

		public static synchronized WakeLockWrapper getInstance(Context context) {
			if (instance == null)
				instance = new WakeLockWrapper(context);

			return instance;
		}

		public void acquire() {
			wakeLock.acquire();
		}

		public void release() {
			wakeLock.release();
		}
	}
}
