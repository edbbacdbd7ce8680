/*
 * Maps the message code carried in a message's c field to a readable name, as MessageSender does
 * when logging each write. Named codes fall in three bands: 998 to 999, 1000 to 1024 and 10000 to
 * 10023. Any other value yields the prefix 未添加: followed by the number, so the method never
 * returns null.
 */
package com.ralrilia.msg;

public final class MessageCodeNames {

	public static String nameOf(int typeCode) {

		// The variable starts null, but every path through the switch assigns it, the default
		// included.
		String typeName = null;
		switch (typeCode) {
		case 998:
			typeName = "PHP_GAME_SMS_MONEY";
			break;
		case 999:
			typeName = "PHP_GAME_SERVER_NOTIFY";
			break;

		case 1000:
			typeName = "USER_LOGIN";
			break;

		case 1001:
			typeName = "USER_LOGOUT";
			break;

		case 1002:
			typeName = "SERVER_BROCAST";
			break;

		case 1003:
			typeName = "SERVER_KICK";
			break;

		case 1004:
			typeName = "SERVER_NORMAL_OP_ERROR";
			break;

		case 1005:
			typeName = "SERVER_NORMAL_INFO";
			break;
		case 1006:
			typeName = "SERVER_USER_ROOMSCREEN";
			break;
		case 1007:
			typeName = "SERVER_HEART";
			break;
		case 1008:
			// 1008 is also the command number that MessageSender's heartbeat passes to
			// sendCommand.
			typeName = "USER_HEART";
			break;
		case 1009:
			typeName = "USER_RECONNECT";
			break;
		case 1010:
			typeName = "SERVER_RECONNECT_GAME_STATE";
			break;
		case 1011:
			typeName = "SERVER_SYN";
			break;
		case 1012:
			typeName = "SERVER_LOGIN_SOMEWHERE";
			break;
		case 1013:
			typeName = "CHECK_CLIENT_VERSION";
			break;
		case 1014:
			typeName = "SERVER_NO_GOLD";
			break;
		case 1015:
			typeName = "USER_CHANGE_FEE";
			break;
		case 1016:
			typeName = "SERVER_SEND_GOLD";
			break;
		case 1017:
			typeName = "USER_REGEDIT";
			break;
		case 1018:
			typeName = "SERVER_REQUEST_MOBILE_INFO";
			break;
		case 1019:
			typeName = "USER_CHANGE_NAME";
			break;
		case 1020:
			typeName = "SERVER_UPDATE_USER_INFO";
			break;
		case 1021:
			typeName = "USER_REQUEST_INFO";
			break;
		case 1022:
			typeName = "USER_REQUSET_TASK";
			break;
		case 1023:
			typeName = "USER_SHOP";
			break;
		case 1024:
			typeName = "USER_BUY_MJ_GOLD";
			break;

		// The 10000 band starts here, so codes from 1025 to 9999 all reach the default.
		case 10000:
			typeName = "GAME";
			break;
		case 10001:
			typeName = "ADMIN";
			break;
		case 10002:
			typeName = "XXXXX";
			break;
		case 10003:
			typeName = "BUY_HUIYUAN";
			break;
		case 10004:
			typeName = "USER_DUIHUANG";
			break;
		case 10005:
			typeName = "SERVER_MSG";
			break;
		case 10006:
			typeName = "USER_VIDEO_CHECK_ACCOUNT";
			break;
		case 10007:
			typeName = "SERVER_RECTIFY_USER";
			break;
		case 10008:
			typeName = "WPAY_BUY_CHOUMA_MJ";
			break;
		case 10009:
			typeName = "USER_REQUEST_DINGDAN";
			break;
		case 10010:
			typeName = "USER_REQUEST_TEL_CHOUMA_MONEY";
			break;
		case 10011:
			typeName = "SERVER_SEND_MSG_TO_WEBVIEW";
			break;
		case 10012:
			typeName = "USER_REQUEST_RECTIFY";
			break;
		case 10013:
			typeName = "USER_GET_TIME_AWARD_CHOUMA";
			break;
		case 10014:
			typeName = "SERVER_NOTIFY_GET_AWARD_CHOUMA";
			break;
		case 10015:
			typeName = "USER_ITV_PAY";
			break;
		case 10016:
			typeName = "SERVER_REQUEST_CHANGE_NAME";
			break;
		case 10017:
			typeName = "USER_CHAT";
			break;
		case 10018:
			typeName = "USER_BUY_POP_GOLD";
			break;
		case 10019:
			typeName = "SERVER_CONTINUE_LOGIN_REWARD";
			break;
		// 10019 and 10020 map to the same text, so a log line alone cannot tell these two codes
		// apart.
		case 10020:
			typeName = "SERVER_CONTINUE_LOGIN_REWARD";
			break;
		case 10021:
			typeName = "USER_BUY_POP_DINGDAN";
			break;
		case 10022:
			typeName = "SERVER_PAIHANG_REWARDS";
			break;
		case 10023:
			typeName = "CHECK_PAY_SWITCH";
			break;
		default:
			// For example, nameOf(1025) matches no case and returns 未添加:1025, which keeps the raw
			// number visible in the send log.
			typeName = "未添加:" + typeCode;
			break;
		}

		return typeName;
	}
}
