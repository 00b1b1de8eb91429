package com.nhn.nni.network;

import com.nhn.nni.core.Logger;

public class NNIVirtualConnectionLayer {
	private static NNIVirtualConnectionLayer instance = null;
	private static final int MAX_RETRY_COUNT = 3;
	private int connectRetryConut = 0;
	private int waitingConnectConut = 0;

	public static NNIVirtualConnectionLayer getInstance() {
		if (instance == null)
			instance = new NNIVirtualConnectionLayer();

		return instance;
	}

	private NNIVirtualConnectionLayer() {

	}

	public void resetRetryCount() {
		connectRetryConut = 0;
	}

	public void resetWaitingConnectCount() {
		waitingConnectConut = 0;
		Logger.d("resetWaitingConnectCount : " + waitingConnectConut);
	}

	public boolean process(int networkStatus) {
		boolean ret = false;
		switch (networkStatus) {
		case 0:
			break;
		case -1:
		case 4:
			// Statuses -1 and 4 schedule up to MAX_RETRY_COUNT (3) retry alarms. The fourth
			// failure in a row resets the count and calls onRetryConnectOver.
			if (connectRetryConut >= MAX_RETRY_COUNT) {
				connectRetryConut = 0;
				Logger.i("NniVirtualConnectionLayer.process() virtual conn layer refuse count over");
				NNINetworkController.getInstance().onRetryConnectOver();
				ret = true;
			} else {
				connectRetryConut++;
				Logger.i("NniVirtualConnectionLayer.process() "
						+ String.format("virtual conn layer retry count = %d", connectRetryConut));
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
			// Once 3 is reached, every further 2 calls onRetryConnectOver until
			// resetWaitingConnectCount.
			if (waitingConnectConut >= MAX_RETRY_COUNT) {
				Logger.i("NniVirtualConnectionLayer.process(): waitingConnectConut retry over");
				controller.onRetryConnectOver();
			} else {
				waitingConnectConut++;
				NNINetworkController.getInstance().setRetryConnectAlarmManager();
				Logger.i("NniVirtualConnectionLayer.process() retry Count : " + waitingConnectConut);
			}

			// Earlier failures are added to the waiting count. After two failures a connect takes
			// it from 0 to 1, then to 3, so the next connect hits the limit. connectRetryConut is
			// not reset here.
			if (connectRetryConut > 0) {
				waitingConnectConut = waitingConnectConut + connectRetryConut;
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
