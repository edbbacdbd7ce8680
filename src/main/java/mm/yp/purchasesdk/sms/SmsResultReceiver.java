/*
 * Receives the sent-status broadcast for a billing SMS. A caller stores a Message with
 * setPendingMessage. When the send action arrives with RESULT_OK or a generic failure, the
 * receiver calls aa.a(true), writes a result code into arg1 and delivers the Message to its
 * handler. While receiverFinished is true, every broadcast is ignored.
 */
package mm.yp.purchasesdk.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.telephony.SmsManager;

import cn.egame.terminal.paysdk.S;
import cn.egame.terminal.paysdk.T;
import cn.egame.terminal.paysdk.aa;

public final class SmsResultReceiver extends BroadcastReceiver {
    public static String sendAction = "aspire.iap.SMS_SEND_ACTIOIN";
    public static String deliveredAction = "aspire.iap.SMS_DELIVERED_ACTION";
    /**
     * A single shared slot, so only one outstanding send can be reported; each new call replaces
     * the previous Message.
     */
    private static Message pendingMessage;
    public static Boolean receiverFinished = false;

    public static void setPendingMessage(Message pendingMessage1) {
        pendingMessage = pendingMessage1;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Stays -1 unless S.a is 2, so in that case the target sees -1 for both success and
        // generic failure.
        int code = -1;
        T.a("SMSReceiver", "is receiver finished：" + receiverFinished);
        if (!receiverFinished) {
            // Only the send action is handled; broadcasts with the delivered action pass through
            // without effect.
            if (intent.getAction().equals(sendAction)) {
                try {
                    // This is the result code set for the sent broadcast. Error codes other than
                    // generic failure, such as no service or radio off, send no message.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            aa.a(true);
                            Message msg = pendingMessage;
                            System.out.println("CurrentRequest" + S.a);

                            switch (S.a) {
                                case 2:
                                    // When S.a is 2, success reports 1001.
                                    code = 1001;
                                    break;
                                default:
                                    break;
                            }

                            msg.arg1 = code;
                            pendingMessage.sendToTarget();
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        	aa.a(true);

                            msg = pendingMessage;

                            switch (S.a) {
                                case 2:
                                    // When S.a is 2, a generic failure reports 1213.
                                    code = 1213;
                                    break;
                                default:
                                    break;
                            }
                            msg.arg1 = code;

                            pendingMessage.sendToTarget();
                            break;
                        default:
                            break;
                    }
                } catch (Exception exp) {
                    // If setPendingMessage was never called, the resulting NullPointerException
                    // ends up here and nothing is delivered. getStackTrace only returns the trace,
                    // so nothing is printed.
                    exp.getStackTrace();
                }
            }
        }
    }
}
