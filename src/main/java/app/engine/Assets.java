/*
 * A static holder for the game's images, filled in one pass by loadAll. Bitmap2 fields come
 * straight from AppUtil.loadImage, and ImageHolder fields are created from a path. Array fields
 * are sized first and then filled by loadBitmaps or loadHolders from a path prefix plus an index,
 * so each array's length decides how many numbered files are read. The null check on background
 * guards the whole pass, so later calls leave every field as it is.
 */
package app.engine;

import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;

public final class Assets {

	public static ImageHolder background;

	public static ImageHolder[] icons;

	public static Bitmap2[] num1,
	num2,
	num3,
	popFrames;

	public static Bitmap2 comboImage,
	ball,
	ball2,
	bombTenImage,
	bomb9Image,
	bombColorImage,
	comboImage2,
	faceIcon;

	public static ImageHolder goImage,
	readyImage,
	boyImage,
	girlImage;

	public static Bitmap2 startGameButton;

	public static Bitmap2 accountLoginButton;

	public static Bitmap2 settingsButton;

	public static Bitmap2 addGoldButton,
	backButton,
	changeButton,
	readyButton;

	public static Bitmap2 toolBgImage;

	public static Bitmap2 darkImage,game2Image;

	public static Bitmap2[] kFrames,
	cellSelectFrames,
	fFrames,
	sFrames,
	boomFrames,
	bagFrames,
	toolFrames,
	vsFrames;
	
	public static ImageHolder[] pauseFrames;

	public static ImageHolder[] loginChecks;

	public static ImageHolder loadingBg;

	public static ImageHolder candypopImage,
	bar1Image,
	bar2Image;

	public static Bitmap2 progressImage;

	public static ImageHolder[] toolImages,
	baoFrames,
	baobFrames;
	
	public static Bitmap2 dialogBg,
	dialogOk,
	dialogCancel,
	dialogClose;

	public static Bitmap2[] slotBgs;

	public static Bitmap2 labelPanel,
	cornerImage,
	iconPanelImage,
	nameBoxImage,
	overlayImage,
	scoreLabel;

	public static ImageHolder pauseOverlay,
	toastFrame;

	/**
	 * Loads all images once; later calls do nothing.
	 */
	public static void loadAll() {
		// background is assigned first and acts as the loaded marker for the whole block.
		if (background == null) {
			Assets.background = new ImageHolder("game/bg.jpg");
			Assets.icons = new ImageHolder[10];

			// Reads icons/0_0.png through icons/9_0.png.
			for (int i = 0; i < icons.length; i++) {
				icons[i] = new ImageHolder("icons/" + i + "_0.png");
			}

			Assets.ball = AppUtil.loadImage("game/ball.png");
			Assets.ball2 = AppUtil.loadImage("game/ball2.png");
			Assets.candypopImage = new ImageHolder("game/candypop.png");
			Assets.bar1Image = new ImageHolder("game/bar1.png");
			Assets.bar2Image = new ImageHolder("game/bar2.png");

			// The index is appended straight to the prefix, giving game/tool0.png to
			// game/tool2.png.
			toolFrames = new Bitmap2[3];
			Assets.loadBitmaps("game/tool", Assets.toolFrames);

			Assets.comboImage = AppUtil.loadImage("game/combo.png");
			Assets.bombTenImage = AppUtil.loadImage("game/bomb_ten.png");
			Assets.bomb9Image = AppUtil.loadImage("game/bomb_9.png");
			Assets.bombColorImage = AppUtil.loadImage("game/bomb_color.png");
			kFrames = new Bitmap2[4];
			Assets.loadBitmaps("game/k", Assets.kFrames);
			fFrames = new Bitmap2[8];
			// Here the prefix ends with an underscore, giving game/f_0.png to game/f_7.png.
			Assets.loadBitmaps("game/f_", Assets.fFrames);
			sFrames = new Bitmap2[6];
			Assets.loadBitmaps("game/s_", Assets.sFrames);
			Assets.progressImage = AppUtil.loadImage("game/progress.png");
			Assets.comboImage2 = AppUtil.loadImage("game/combo2.png");
			Assets.goImage = new ImageHolder("game/go.png");
			Assets.readyImage = new ImageHolder("game/ready.png");
			Assets.boyImage = new ImageHolder("game/boy.png");
			Assets.girlImage = new ImageHolder("game/girl.png");
			boomFrames = new Bitmap2[3];
			Assets.loadBitmaps("game/boom", Assets.boomFrames);
			Assets.faceIcon = AppUtil.loadImage("face/icon.png");
			cellSelectFrames = new Bitmap2[2];
			Assets.loadBitmaps("game/cell_select", Assets.cellSelectFrames);
			Assets.startGameButton = AppUtil.loadImage("main/startgame.png");
			accountLoginButton = AppUtil
					.loadImage("main/accountlogin.png");
			settingsButton = AppUtil.loadImage("main/set.png");

			Assets.addGoldButton = AppUtil.loadImage("ready/add_gold.png");
			Assets.backButton = AppUtil.loadImage("ready/back.png");
			Assets.changeButton = AppUtil.loadImage("ready/change.png");
			Assets.readyButton = AppUtil.loadImage("ready/ready.png");

			bagFrames = new Bitmap2[2];
			loadBitmaps("ready/bag", Assets.bagFrames);
			popFrames = new Bitmap2[3];
			loadBitmaps("ready/pop", Assets.popFrames);
			toolBgImage = AppUtil.loadImage("ready/tool_bg0.png");
			vsFrames = new Bitmap2[2];
			loadBitmaps("ready/vs", Assets.vsFrames);

			// Eight slots are made. The loop fills 0 to 3 from the tools folder and the lines
			// below fill 5 to 7, so slot 4 is not set in this method and stays null.
			Assets.toolImages = new ImageHolder[8];

			for (int i = 0; i < 4; i++) {
				Assets.toolImages[i] = new ImageHolder("tools/" + i + ".png");
			}

			// Slot and file number differ here: slot 5 gets bet/7.png, slot 6 gets bet/6.png and
			// slot 7 gets bet/8.png.
			toolImages[5] = new ImageHolder("bet/7.png");
			toolImages[6] = new ImageHolder("bet/6.png");
			toolImages[7] = new ImageHolder("bet/8.png");

			Assets.darkImage = AppUtil.loadImage("ready/dark.png");
			Assets.game2Image = AppUtil.loadImage("ready/game2.png");

			Assets.baoFrames = new ImageHolder[4];
			loadHolders("ready/bao", Assets.baoFrames);
			Assets.baobFrames = new ImageHolder[4];
			loadHolders("ready/baob", Assets.baobFrames);
			Assets.pauseFrames = new ImageHolder[8];

			// Reads game/pause_0.png through game/pause_7.png.
			for (int i = 0; i < Assets.pauseFrames.length; i++) {
				Assets.pauseFrames[i] = new ImageHolder("game/pause_" + i
						+ ".png");
			}
			
			// loadRoom has no guard of its own and relies on the check at the top of this method.
			loadRoom();
			loginChecks = new ImageHolder[2];
			loginChecks[0] = new ImageHolder("login/check0.png");
			loginChecks[1] = new ImageHolder("login/check1.png");
			Assets.loadingBg = new ImageHolder("loading_bg.png");
			Assets.num1 = new Bitmap2[10];

			for (int i = 0; i < num1.length; i++) {
				num1[i] = AppUtil.loadImage("num/1_" + i + ".png");
			}

			// num2 has 11 entries, num/2_0.png to num/2_10.png, while num1 and num3 have 10 each.
			Assets.num2 = new Bitmap2[11];

			for (int i = 0; i < num2.length; i++) {
				num2[i] = AppUtil.loadImage("num/2_" + i + ".png");
			}

			Assets.num3 = new Bitmap2[10];

			for (int i = 0; i < num3.length; i++) {
				num3[i] = AppUtil.loadImage("num/3_" + i + ".png");
			}

			Assets.dialogBg = AppUtil.loadImage("dialog/bg.png");
			Assets.dialogOk = AppUtil.loadImage("dialog/ok.png");
			Assets.dialogCancel = AppUtil.loadImage("dialog/cancel.png");
			Assets.dialogClose = AppUtil.loadImage("dialog/close.png");
			Assets.slotBgs = new Bitmap2[2];
			loadBitmaps("dialog/row", Assets.slotBgs);
			Assets.toastFrame = new ImageHolder("dialog/toast.png");
			Assets.labelPanel = AppUtil.loadImage("ready/label.png");
			Assets.cornerImage = AppUtil.loadImage("ready/corner.png");
			Assets.iconPanelImage = AppUtil.loadImage("rege/icon_bg.png");
			Assets.nameBoxImage = AppUtil.loadImage("rege/ok.png");
			Assets.overlayImage = AppUtil.loadImage("room/list_bg.png");
			Assets.scoreLabel = AppUtil.loadImage("room/score.png");
			Assets.pauseOverlay = new ImageHolder("game/pause_bg.png");
		}
	}
	/**
	 * Uses the same naming as loadBitmaps but wraps each path in an ImageHolder. The caller must
	 * size the array; a zero-length array loads nothing.
	 */
	private static void loadHolders(String prefix, ImageHolder[] imageHolders) {
		for (int i = 0; i < imageHolders.length; i++) {
			imageHolders[i] = new ImageHolder(prefix + i + ".png");
		}
	}
	/**
	 * Fills the array with the images path + index + ".png".
	 */
	public static void loadBitmaps(String path, Bitmap2[] bitmap2s) {
		// The array length sets the count. For example, length 3 with "room/r" reads room/r0.png,
		// room/r1.png and room/r2.png.
		for (int i = 0; i < bitmap2s.length; i++) {
			bitmap2s[i] = AppUtil.loadImage(path + i + ".png");
		}
	}

	/**
	 * These room images are declared here and filled only by loadRoom.
	 */
	public static Bitmap2 roomGold,
	roomEdit,
	roomShop,
	roomTousu,
	roomToolUpdate,
	roomSort,
	roomHeadBg,
	roomLv,
	roomGoRoom,
	roomJiang;

	public static ImageHolder[] roomSortFrames;

	public static ImageHolder roomTitles,
	roomOff,
	roomVs;

	public static Bitmap2[] roomFrames,
	roomBarFrames,
	roomTFrames,
	roomRes;
	
	private static void loadRoom() {
		Assets.roomGold = AppUtil.loadImage("room/gold.png");
		Assets.roomEdit = AppUtil.loadImage("room/edit.png");
		Assets.roomShop = AppUtil.loadImage("room/shop.png");
		Assets.roomTousu = AppUtil.loadImage("room/tousu.png");
		Assets.roomToolUpdate = AppUtil.loadImage("room/tool_update.png");
		Assets.roomSort = AppUtil.loadImage("room/sort.png");
		Assets.roomGoRoom = AppUtil.loadImage("room/go_room.png");
		Assets.roomHeadBg = AppUtil.loadImage("room/head_bg.png");
		Assets.roomLv = AppUtil.loadImage("room/lv.png");

		Assets.roomFrames = new Bitmap2[3];
		// The bare folder prefix gives room/0.png, room/1.png and room/2.png.
		loadBitmaps("room/", Assets.roomFrames);
		Assets.roomBarFrames = new Bitmap2[2];
		loadBitmaps("room/bar", Assets.roomBarFrames);
		Assets.roomTFrames = new Bitmap2[4];
		loadBitmaps("room/t", Assets.roomTFrames);
		Assets.roomSortFrames = new ImageHolder[3];
		loadHolders("room/sort", Assets.roomSortFrames);
		Assets.roomTitles = new ImageHolder("room/titles.png");
		Assets.roomOff = new ImageHolder("room/off.png");
		Assets.roomVs = new ImageHolder("room/vs.png");
		Assets.roomJiang = AppUtil.loadImage("room/jiang.png");

		Assets.roomRes = new Bitmap2[3];
		loadBitmaps("room/r", Assets.roomRes);
	}
}
