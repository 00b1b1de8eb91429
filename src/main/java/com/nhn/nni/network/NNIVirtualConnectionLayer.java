/*
 * Turns each network status code into retry decisions, with two counters capped at
 * MAX_RETRY_COUNT. Statuses -1 and 4 count connect failures and schedule a retry alarm through
 * NNINetworkController until the cap, then call onRetryConnectOver. Status 2 counts completed
 * connects in waitingConnectCount and also schedules an alarm until that cap. Callers clear the
 * counters through the two reset methods.
 */
package com.nhn.nni.network;

import com.nhn.nni.core.Logger;

public class NNIVirtualConnectionLayer {
	private static NNIVirtualConnectionLayer instance = null;
	private static final int MAX_RETRY_COUNT = 3;
	private int connectRetryCount = 0;
	private int waitingConnectCount = 0;

	public static NNIVirtualConnectionLayer getInstance() {
		if (instance == null)
			instance = new NNIVirtualConnectionLayer();

		return instance;
	}

	private NNIVirtualConnectionLayer() {

	}

	public void resetRetryCount() {
		connectRetryCount = 0;
	}

	public void resetWaitingConnectCount() {
		waitingConnectCount = 0;
		Logger.d("resetWaitingConnectCount : " + waitingConnectCount);
	}

	/**
	 * Returns true for 3, 6, unknown codes, the failure that hits the cap, and a connect with no
	 * earlier failures. For example, failures move connectRetryCount 0→1→2→3, each scheduling an
	 * alarm. The fourth failure sees 3, resets it to 0, gives up and returns true.
	 */
	public boolean process(int networkStatus) {
		boolean ret = false;
		switch (networkStatus) {
		case 0:
			break;
		case -1:
		case 4:
			if (connectRetryCount >= MAX_RETRY_COUNT) {
				connectRetryCount = 0;
				Logger.i("NniVirtualConnectionLayer.process() virtual conn layer refuse count over");
				NNINetworkController.getInstance().onRetryConnectOver();
				ret = true;
			} else {
				connectRetryCount++;
				Logger.i("NniVirtualConnectionLayer.process() "
						+ String.format("virtual conn layer retry count = %d", connectRetryCount));
				NNINetworkController.getInstance().setRetryConnectAlarmManager();
			}
			break;
		case 3:
			ret = true;
			break;
		case 6:
			ret = true;
			break;
		case 5:
			break;
		case 2: {
			NNINetworkController controller = NNINetworkController.getInstance();
			// waitingConnectCount is not reset here, so every later connect also hits the cap
			// until resetWaitingConnectCount runs.
			if (waitingConnectCount >= MAX_RETRY_COUNT) {
				Logger.i("NniVirtualConnectionLayer.process(): waitingConnectConut retry over");
				controller.onRetryConnectOver();
			} else {
				waitingConnectCount++;
				NNINetworkController.getInstance().setRetryConnectAlarmManager();
				Logger.i("NniVirtualConnectionLayer.process() retry Count : " + waitingConnectCount);
			}

			// Earlier failures are added to the waiting count. After two failures a connect takes
			// it from 0 to 1, then to 3, so the next connect hits the limit. connectRetryCount is
			// not reset here.
			if (connectRetryCount > 0) {
				waitingConnectCount = waitingConnectCount + connectRetryCount;
			} else {
				ret = true;
			}

		}
			break;
		default:
			ret = true;
			break;
		}

		return ret;
	}
}
