// Stand-in for the carrier billing SDK's payment entry, which can't be had here. It sends no SMS
// and charges nothing: every payment answers unpaid (payFailed) on the main thread, as the SDK
// answers. Only a test's own call may set answerPaid to make it answer paySuccess.
package cn.egame.terminal.paysdk;

import android.app.Activity;

public final class EgamePay {
	public static boolean answerPaid;

	public static void payBySms(Activity activity, final String alias, String userId, final EgamePayListener listener) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (answerPaid) {
					listener.paySuccess(alias);
				} else {
					listener.payFailed(alias, -1);
				}
			}
		});
	}
}
