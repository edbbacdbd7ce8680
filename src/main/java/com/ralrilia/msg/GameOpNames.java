/*
 * Maps a game op code, such as the d field that MessageSender logs, to a readable constant-style
 * name. Codes 1 to 19 are resolved in a first switch. Anything left null goes to a second switch
 * covering 20 to 34, whose default returns the prefix 未添加: followed by the code, so the result is
 * never null.
 */
package com.ralrilia.msg;

public final class GameOpNames{
	/**
	 * No case falls through: each one assigns a name and breaks, and a code with no case leaves
	 * typeName null.
	 */
	public static String nameOf(int typeCode) {
		String typeName = null;
		switch(typeCode){
		case 1:
			typeName = "SERVER_ROOM_LIST";
			break;
		case 2:
			typeName = "USER_REQUEST_VIP_ROOM";
			break;
		case 3:
 			typeName = "USER_ENTER_ROOM";
			break;
		case 18:
			typeName = "SERVER_SIT_TABLE_OK";
			break;
		case 4:
			typeName = "USER_LEFT_ROOM";
			break;
		case 5:
			typeName = "SERVER_TABLE_USER_LIST";
			break;
		case 6:
			typeName = "USER_BE_READY";
			break;
		case 7:
			typeName = "SERVER_TABLE_SOMEONE_READY";
			break;
		case 8:
			typeName = "SERVER_SOMEONE_SIT_TABLE";
			break;
		case 9:
			typeName = "SERVER_SOMEONE_LEFT_TABLE";
			break;
			
		case 10:
			typeName = "SERVER_GAME_START";
			break;
		case 11:
			typeName = "SERVER_GAME_ONE_OVER";
			break;
		case 12:
			typeName = "SERVER_GAME_OVER";
			break;
			
		case 13:
			typeName = "USER_LEFT_TABLE";
			break;
		case 14:
			typeName = "USER_CHANGER_TABLE";
			break;
		case 15:
			typeName = "SERVER_UPDATE_USER_STATE";
			break;
		case 16:
			typeName = "SERVER_TABLE_USER_OFFLINE";
			break;
		case 17:
			typeName = "SERVER_NOTIFY_WATCH_TO_START";
			break;
		case 19:
			typeName = "USER_REQUEST_PLAYER_INFO";
			break;
	
		}
		
		// The second lookup runs only for codes the first switch did not name. For example, 27
		// gives SERVER_UPDATE_USER_TOOL_NUM, and 99 reaches the default.
		if (typeName==null){
			
			switch(typeCode){
			case 15:
				typeName = "SERVER_UPDATE_USER_STATE";
				break;
			case 20:
				typeName = "USER_UPDATE_SCORE";
				break;
			case 21:
				typeName = "USER_PASS_TOTAL";
				break;
			case 22:
				typeName = "USER_USER_TOOLS";
				break;
			case 23:
				typeName = "USER_X_TOOLS";
				break;
			case 24:
				typeName = "USER_BUY_TOOL";
				break;
			case 25:
				typeName = "USER_UPDATE_TOOL";
				break;
			case 26:
				typeName = "USER_REQUEST_PAIHANG";
				break;
			case 27:
				typeName = "SERVER_UPDATE_USER_TOOL_NUM";
				break;
			case 28:
				typeName = "USER_UPLOAD_GAMELEVEL";
				break;
			case 29:
				typeName = "SERVER_PROMOT";
				break;
			case 30:
				typeName = "SERVER_RECTIFY_GAME_SCORE";
				break;
			case 31:
				typeName = "USER_CHANLLENGE";
				break;
			case 32:
				typeName = "USER_BET";
				break;
			case 33:
				typeName = "USER_ATTACK";
				break;
			case 34:
				typeName = "USER_OVER_TIME";
				break;
			default:
				// An unknown code such as 99 yields 未添加:99, so unmapped codes still show their
				// number in logs.
				typeName = "未添加:"+typeCode;
				break;
			}
		}
		
		return typeName;
	}
}
