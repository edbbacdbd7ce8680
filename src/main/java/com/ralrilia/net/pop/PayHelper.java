/*
 * Starts SMS payments through the EgamePay SDK. Each entry point maps a price to a "toolsN" code
 * and calls startSmsPayment, which stores price and type in static fields for PayListener to read
 * when the SDK reports success. initListener must run first, as Main.onCreate ensures.
 */
package com.ralrilia.net.pop;

import app.engine.GameState;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

public final class PayHelper {
    public static PayHelper instance = new PayHelper();
    /**
     * Only one payment is tracked at a time; a new request overwrites these fields even if an
     * earlier result has not yet arrived.
     */
    static int payMoney;
    static int payType;
    private static EgamePayListener payListener;

    public static void payDefault() {
        startSmsPayment("tools4", 10, 0);
    }

    public static void payTools7() {
        startSmsPayment("tools7", 20, 1);
    }

    public static void payTools16() {
        startSmsPayment("tools16", 20, 3);
    }

    /**
     * Amounts 1, 2, 5, 10, 15 and 20 map to tools1 through tools6; for example, 15 gives "tools5".
     * The type is always 0.
     */
    public static void payByAmount(int amount) {
        StringBuffer level = new StringBuffer("tools");
        if (amount == 1) {
            level.append(1);
        } else if (amount == 2) {
            level.append(2);
        } else if (amount == 5) {
            level.append(3);
        } else if (amount == 10) {
            level.append(4);
        } else if (amount == 15) {
            level.append(5);
        } else if (amount == 20) {
            level.append(6);
        }

        startSmsPayment(level.toString(), amount, 0);
    }

    public static void payByTypeAndAmount(int amount, int payType) {
        String level = "";
        if (payType == 7) {
            // Integer division. For example, amount 10 gives "tools13" for type 7, and "tools9"
            // for type 2 through the next branch.
            level = "tools" + ((11 + amount / 5));
        } else if (payType == 2) {
            level = "tools" + ((7 + amount / 5));
        }
        startSmsPayment(level, amount, payType);
    }

    public static void startSmsPayment(String tools, int price, int type) {
        payType = type;

        payMoney = price;
        int uid = GameState.getInstance().uid;
        // A uid of zero or below is sent as 1, so the SDK always receives a positive id string.
        if (uid <= 0) {
            uid = 1;
        }

        EgamePay.payBySms(Main.instance, tools, String.valueOf(uid), payListener);
    }

    public static void initListener() {
        payListener = new PayListener();
    }
}
