/*
 * Android helpers that reach the platform through the static Main.instance activity: text wrapping
 * measured with Canvas2's paint, reading assets and cached files, network and Wi-Fi checks,
 * vibration, device queries, opening URLs, toasts through Main's handler, manifest meta-data
 * lookup and launching the installer for a downloaded APK. Main.instance must already be set when
 * the class loads, because the static deviceMatched field calls getDeviceId2 during class
 * initialization.
 */
package app.platform;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import app.engine3.ObjectList;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.GameConfig;
import com.ralrilia.core.GameView;
import com.ralrilia.core.LogUtil;
import com.ralrilia.net.pop.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AppUtil {
	// sdcard缓存路径
	public static String cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

	// 是否为指定的调试设备
	private static boolean deviceMatched = "000000000000000".equals(getDeviceId2());

	// 自动换行功能
	public static ObjectList wrapText(String text, int width, int totalChars) {
		// Builds lines one character at a time, measuring the pending line with a copy of
		// Canvas2.paint at text size totalChars. Newlines end a line, and a line that is blank
		// after trim is dropped there; carriage returns are skipped.
		if (text == null)
			return null;

		// Copying the paint keeps setTextSize from changing the shared Canvas2.paint.
		Paint text_paint = new Paint(Canvas2.paint);

		char char_case;
		int text_length = text.length();
		ObjectList list = new ObjectList();
		int i = 0;		// 当前字符位置

		StringBuffer tmp = new StringBuffer();

		while (i < text_length) {
			char_case = text.charAt(i++);
			if (char_case == '\n') {
				String line = tmp.toString();

				// 跳过空行
				if (line.trim().length() > 0) {
					list.add(line);
				}
				tmp = new StringBuffer();
				continue;
			} else if (char_case == '\r') {
				continue;
			}

			tmp.append(char_case);
			// 文本具体换行宽度
			text_paint.setTextSize(totalChars);
			int simpleWidth = (int) text_paint.measureText(tmp.toString());

			if (simpleWidth > width) {

				// 超出宽度的字符放到下一行重新处理
				tmp.deleteCharAt(tmp.length() - 1);
				String line = tmp.toString();
				list.add(line);
				// The index steps back so the removed character starts the next line. For example,
				// with width 100, if "abcd" measures 104 then "abc" is stored and 'd' is read
				// again.
				i = i - 1;
				tmp = new StringBuffer();

			}
		}
		// Trailing text without a final newline becomes the last line, and this path does not
		// apply the blank-line check.
		if (tmp.length() > 0) {
			list.add(tmp.toString());
		}

		return list;
	}


	// 加载图像
	public static Bitmap2 loadImage(String name) {
		// Logs and returns null when the asset can't be read; otherwise it decodes the bytes with
		// BitmapFactory.
		byte[] imagedata = readAsset(name);
		if (imagedata == null) {
			LogUtil.printWithStack("loadImage" + name + " null");
		} else {
			return new Bitmap2(BitmapFactory.decodeByteArray(imagedata, 0,imagedata.length));
		}
		return null;
	}

	// 读取assets目录下的资源
	private static byte[] readAsset(String s) {
		// Sizes the buffer from available() and fills it with one read call; it returns null if
		// opening or reading throws.
		byte[] abyte0 = null;
		AssetManager assetmanager = Main.instance.getAssets();
		try (InputStream inputstream = assetmanager.open(s)) {
			int len = inputstream.available();
			abyte0 = new byte[len];
			int b = inputstream.read(abyte0);
		} catch (IOException ioexception) {
			abyte0 = null;
			LogUtil.printWithStack("getDataFromAsset " + s + " faild");
		}
		
		return abyte0;
	}

	// 保存数据到缓存目录下的文件
	public static void saveFile(byte[] data) {
		// Always writes to the same fixed name under cacheDir and replaces its contents; failures
		// are only logged.
		File file = new File(cacheDir + "xxxx");
		try {
			// 是否已经有该文件存在了
			if (!file.exists()) {
				file.createNewFile();
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(data);
				out.flush();
			}
		} catch (IOException e) {
			LogUtil.printWithStack("saveFile faile " + e.toString());
		}
	}

	// 是否有网络连接
	public static boolean isNetworkConnected() {
		// True if any network that ConnectivityManager reports is CONNECTED; a missing manager or
		// array gives false.
		boolean flag = false;
		ConnectivityManager connectivitymanager = (ConnectivityManager) Main.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivitymanager != null) {
			NetworkInfo anetworkinfo[] = connectivitymanager
					.getAllNetworkInfo();
			if (anetworkinfo != null) {
				for (int i = 0; i < anetworkinfo.length; i++)
					if (anetworkinfo[i].getState() == android.net.NetworkInfo.State.CONNECTED)
						flag = true;

			}
		}
		return flag;
	}

	// 是否有WIFI连接
	public static boolean isWifiConnected() {
		// Same scan as isNetworkConnected, but the connected network must also be of type
		// TYPE_WIFI.
		boolean flag = false;
		ConnectivityManager connectivitymanager = (ConnectivityManager) Main.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivitymanager != null) {
			NetworkInfo anetworkinfo[] = connectivitymanager
					.getAllNetworkInfo();
			if (anetworkinfo != null) {
				for (int i = 0; i < anetworkinfo.length; i++)
					if (anetworkinfo[i].getState() == android.net.NetworkInfo.State.CONNECTED
							&& anetworkinfo[i].getType() == ConnectivityManager.TYPE_WIFI)
						flag = true;

			}
		}
		return flag;
	}
	
	// 读取缓存目录下的文件
	public static byte[] readFile(String s) {
		// Reads cacheDir + s into one buffer sized by available(). On any error it logs and
		// returns whatever byte0 holds, which is null if the open failed.
		byte byte0[] = null;
		try (InputStream inputstream = new FileInputStream(cacheDir + s)) {
			int b = inputstream.available();
			byte0 = new byte[b];
			int i = inputstream.read(byte0);
		} catch (Exception exception) {
			LogUtil.printWithStack("readFile error:" + s);
		}
		return byte0;
	}

	// 读取assets目录下的字符资源
	public static String readAssetText(String name) {
		// Copies the asset byte by byte, turning the four-byte UTF-16 little-endian
		// carriage-return/line-feed sequence 0D 00 0A 00 into 0A 00. It then decodes the result
		// with Java's "unicode" charset, an alias of UTF-16.
		AssetManager assetmanager = Main.instance.getAssets();
		try (InputStream inputstream = assetmanager.open(name)) {
			int index = 0;
			int len = inputstream.available();

			ByteArrayOutputStream bos = new ByteArrayOutputStream(len);

			while (index < len) {

				int b = inputstream.read();
				index++;
				if (b == 0x0D) {
					// When a 0D byte falls within the last three bytes there is no room for a full
					// sequence, so it is copied alone. For example, with len 10, a 0D at byte 8 is
					// copied as is, while one at byte 7 still has three bytes after it to check.
					if (index > len - 3) {
						bos.write(b & 0xff);
					} else {
						int c = inputstream.read();
						index++;
						int c1 = inputstream.read();
						int c2 = inputstream.read();
						index += 2;
						if (c == 0x00 && c1 == 0x0A && c2 == 0x00) {
							bos.write(0x0A);
							bos.write(0x00);
						} else {
							bos.write(b & 0xff);
							bos.write(c & 0xff);
							bos.write(c1 & 0xff);
							bos.write(c2 & 0xff);
						}
					}
				} else {
					bos.write(b & 0xff);
				}
			}

			return new String(bos.toByteArray(), "unicode");
		} catch (Exception _ex) {
			_ex.printStackTrace();
		}
		// Any failure returns a single space rather than null.
		return " ";
	}

	// 请求振动
	public static void vibrate2() {
		// Vibrates for 100 milliseconds.
		Vibrator vibrator = (Vibrator) Main.instance
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(100);
	}

	// 获得设备id
	public static String getDeviceId2() {

		// Returns whatever TelephonyManager.getDeviceId gives; deviceMatched compares this value
		// at class load.
		TelephonyManager tm = (TelephonyManager) Main.instance
				.getSystemService(Context.TELEPHONY_SERVICE);
		String s = tm.getDeviceId();

		return s;
	}

	// 打开网页
	public static void openUrl(String url) {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		Main.instance.startActivity(it);
	}

	// Shows the text as an Android toast, through Main's handler.
	public static void showToast(String text) {
		// sendMessage queues the message for Main's handler thread, so this can be called from any
		// thread.
		Message m = new Message();
		m.obj = text;
		m.what = 1;
		Main.instance.handler.sendMessage(m);
	}

	// 当前设备是否为指定的调试设备
	public static boolean isDeviceMatched() {
		return deviceMatched;
	}

	// 获得应用meta-data中的整数值
	public static int getMetaInt(String name) {
		// Returns 0 when the package is not found, and Bundle.getInt also gives 0 for a missing
		// key.
		int result = 0;
		try {
			PackageManager pm = Main.instance.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(Main.instance
					.getPackageName(), PackageManager.GET_META_DATA);
			result = appInfo.metaData.getInt(name);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	// 获得手机号码
	public static String getPhoneNumber() {
		TelephonyManager tm = (TelephonyManager) Main.instance
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	// 获取设备名称
	public static String getModel() {
		return Build.MODEL;
	}

	// 获取设备品牌
	public static String getBrand() {
		return Build.BRAND;
	}

	// 安装更新APK
	public static void installApk() {
		// Starts the system installer in a new task for cacheDir + GameConfig.apkDir +
		// GameConfig.apkName + ".apk", then calls GameView.exitGame.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setDataAndType(
				Uri.fromFile(new File(AppUtil.cacheDir + GameConfig.apkDir
						+ GameConfig.apkName+".apk")),
				"application/vnd.android.package-archive");
		Main.instance.startActivity(i);
		GameView.exitGame();		
	}
}
