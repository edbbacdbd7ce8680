/*
 * Exposes one static payment entry point that forwards its arguments to PayLauncher.launch,
 * passing true as the final flag.
 */
package cn.egame.terminal.apay;

import android.app.Activity;

/**
 * 
 * @ClassName: EgamePay
 * @Description: SDK支付接口类
 * 
 */
public class EgamePay {

	/**
	 * 支付操作接口
	 * 
	 * @param payLinstener
	 *            支付结果回调接口
	 */
	public static void pay(Activity activity, String productID, int type, String apayFeeInfo,
			EgamePayListener payLinstener) {
		// apayFeeInfo is passed before type here, unlike the order in pay's own signature.
		PayLauncher.launch(activity, productID, apayFeeInfo, type, payLinstener,
				true);
	}
}
