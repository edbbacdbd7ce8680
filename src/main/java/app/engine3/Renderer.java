/*
 * Static drawing and utility helpers shared by the game: digit-sprite numbers, outlined and
 * shadowed text, gradients, line-wrapped text via AppUtil.wrapText, rectangle and widget hit
 * tests, and debug logging. All drawing goes through Canvas2 and uses whatever color and font are
 * set there when a helper is called. Public static fields hold screen and scene metrics and
 * download progress. downloadFile blocks while it updates downloadedBytes and totalBytes, so other
 * code can read progress, and when the download succeeds it hands an .apk on to
 * AppUtil.installApk.
 */
package app.engine3;

import app.engine.Assets;
import app.engine.dialog.MessageToast;
import app.engine2.Widget;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.GameConfig;
import com.ralrilia.core.LogUtil;
import com.ralrilia.core.MessageHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 渲染，呈现类
public final class Renderer
{
	public static int sceneWidth;

	public static int sceneHeight;

	public static int surfaceWidth;

	public static int surfaceHeight;

	public static int screenWidth;

	public static int screenHeight;

	public static float scaleX;

	public static float scaleY;

	public static int tickCount;

	/**
	 * Bytes written so far by downloadFile; it is reset to 0 at the start and on any failure, and
	 * a zero value stops the .apk install.
	 */
	public static int downloadedBytes;

	/**
	 * Content length reported by the server; HttpURLConnection gives -1 when the server sends
	 * none.
	 */
	public static int totalBytes; 

	public static int mode = 0;

	public static int level = 1;

	/**
	 * Draws num with one digit bitmap per character from the set chosen by type (2 and 3 pick num2
	 * and num3, anything else num1), stepping each digit right by its width minus overlap. It
	 * returns the total width, e.g. three digits 20 px wide with overlap 6 give 3 * 14 = 42. For a
	 * negative num, '-' fails to parse first, so it logs and returns 0 with nothing drawn.
	 */
	public static int drawNumber(int num, int x, int y, int type) {
		int overlap = 6;
		int width = 0;
		String numStr = Integer.toString(num);
		Bitmap2[] source = Assets.num1;
		if (type == 2) {
			source = Assets.num2;
		} else if (type == 3) {
			source = Assets.num3;
			overlap = 0;
		} 
		for (int i = 0; i < numStr.length(); i++) {
			int number = 0;
			try {
				number = Integer.parseInt(""+ numStr.charAt(i));
			} catch (NumberFormatException e) {
				LogUtil.printWithStack(numStr +" "+ numStr.charAt(i));
				return width;
			}
			Canvas2.drawImage(source[number], (source[number].bitmap
					.getWidth() - overlap)
					* i + x, y);
		}

		// The width is measured from the zero digit, so it matches the drawn span only when all
		// digits share one width.
		return width = numStr.length() * (source[0].bitmap.getWidth() - overlap);
	}

	/**
	 * Negative numbers fall back to plain text. Unlike drawNumber, here type 2 overlaps by 6
	 * pixels and the default set has no overlap.
	 */
	public static void drawScaledNumber(int num, int x, int y, int type, float scale) {
		if (num < 0) {
			Canvas2.drawText("" + num, x, y);
		} else {
			int overlap = 0;
			int width = 0;
			String numStr = Integer.toString(num);
			Bitmap2[] source = Assets.num1;
			if (type == 2) {
				source = Assets.num2;
				overlap = 6;
			} else if (type == 3) {
				source = Assets.num3;
				overlap = 0;
			} 
			for (int i = 0; i < numStr.length(); i++) {
				int number = Integer.parseInt(""+ numStr.charAt(i));
				 // Step = (width - overlap) * scale, and each digit is placed at x + step*i +
				 // step/2 and y + half its scaled height. For example, width 20, overlap 0 and
				 // scale 1.5 give a 30 px step, so the third digit goes at x + 75.
				 width = (int) ((source[number].bitmap.getWidth() - overlap) * scale);
				 int height= (int)(source[number].bitmap.getHeight() * scale)>>1;
				 Canvas2.drawImage(source[number], x+width*i+(width>>1),y+height,scale);
				 

			}

        }
	}

	// 按颜色数组逐行绘制渐变
	public static void drawGradient(int x, int y, int width, int[] colors, int border) {
		// Draws one horizontal line per color, inset by border on every side. Only colors.length -
		// 2*border rows are drawn, starting at colors[0], so the last 2*border colors are never
		// used.
		for (int i = 0; i < colors.length - border * 2; i++) {
			Canvas2.setColor(colors[i]);
			Canvas2.drawLine(x + border, y + border + i, x + width - border, y + border + i);
		}
	}
	
	// 文本描边填充
	public static void drawOutlinedText(String s, int i, int j, int k)
	{
		// Color 0 is drawn at the four one-pixel diagonal offsets, then color k on top, giving a
		// one-pixel outline.
		Canvas2.setColor(0);
		Canvas2.drawText(s, i - 1, j - 1);
		Canvas2.drawText(s, i - 1, j + 1);
		Canvas2.drawText(s, i + 1, j - 1);
		Canvas2.drawText(s, i + 1, j + 1);
		Canvas2.setColor(k);
		Canvas2.drawText(s, i, j);
	}


	
	public static void drawDoubleText(String s,int x,int y)
	{
		// Drawing twice one pixel apart thickens the glyphs horizontally.
		Canvas2.drawText(s,x,y);
		Canvas2.drawText(s,x+1,y);
	}

	public static void drawShadowText(String s,int x,int y,int shadowColor,int textColor)
	{
		// The shadow is drawn twice, at (0,+2) and (+1,+3), before the text so the text stays on
		// top.
		Canvas2.setColor(shadowColor);
		Canvas2.drawText(s,x,y + 2);
		Canvas2.drawText(s,x + 1,y+3);
		Canvas2.setColor(textColor);
		Canvas2.drawText(s,x,y);
	}
	// 下载文件
	public static void downloadFile(String urlStr,String filePath)
	{
		// Blocks the calling thread until the whole body has been copied to filePath in 20 KB
		// chunks, with 10-second connect and read timeouts.
		logDebug("downloadHttpFile:" + urlStr);
		FileOutputStream os = null;
		HttpURLConnection httpUrl = null;
		BufferedInputStream bis = null;
		downloadedBytes = 0;
		
		byte data[] = new byte[1024 * 20];
		try {
			URL url = new URL(urlStr);
			httpUrl = (HttpURLConnection) url.openConnection();
			httpUrl.setRequestMethod("GET");
			httpUrl.setRequestProperty("Connection", "keep-alive");
			httpUrl.setConnectTimeout(10000);
			httpUrl.setReadTimeout(10000);
			httpUrl.connect();
			
			totalBytes = httpUrl.getContentLength();
			bis = new BufferedInputStream(httpUrl.getInputStream());

			int c;
			os = new FileOutputStream(filePath);

			while ((c = bis.read(data)) != -1) {
				os.write(data, 0, c);
				downloadedBytes=downloadedBytes+c;
			}
			
			bis.close();
			httpUrl.disconnect();

			
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, progress is reset, a toast is shown and
			// MessageHandler.downloadUpdate is called; the reset also prevents the install below.
			downloadedBytes = 0;
			MessageToast.show("\u91cd\u8bd5\u4e0b\u8f7d");
			MessageHandler.getInstance().downloadUpdate();
		} finally {
			try {
				if (os != null) {
					os.flush();
					os.close();
				}
			} catch (Exception ee) {
				// A failed flush or close also zeroes the count, so the file is not installed.
				downloadedBytes = 0;
			}
			
		}
		//文件为apk且下载长度不为0时安装
		if(filePath.endsWith(".apk")&&downloadedBytes>0){
			File f=new File(filePath);
			System.out.println("apk length:"+f.length()+" download length:"+downloadedBytes);
			// installApk opens the path built from GameConfig, not filePath, so both must name the
			// same file.
			AppUtil.installApk();
		}
		
	}
	
	// 按行绘制字符串
	public static void drawTextLines(String za[],int i,int j,int k,int l,int i1)
	{
		// Draws za[k] up to but not including za[l], with l clamped to the array length, one line
		// every i1 pixels from (i, j); k >= l or a null array draws nothing.
		if(za != null)
		{
			if(l > za.length)
				l = za.length;
			for(int j1 = k; j1 < l; j1++)
				Canvas2.drawText(za[j1],i,(j1 - k) * i1 + j);

		}
	}


	public static void logMessage(String s)
	{
		logDebug(s);
	}

	// 判断num是否在l1到l2之间
	public static boolean isInRange(int num,int l1,int l2)
	{
		// Both ends are inclusive, unlike isPointInRect.
		return num >= l1 && num <= l2;
	}
	// 矩形碰撞检测
	public static boolean isPointInRect(int rectx,int recty,int rectWidth,int rectHeight,int pointx,int pointy)
	{
		// Edges are exclusive: a point exactly at rectx, recty, rectx+rectWidth or
		// recty+rectHeight does not count.
		return pointx > rectx && pointx < rectx+rectWidth && pointy > recty && pointy < recty+rectHeight;
	}

	// 判断点是否击中按钮中的方法
	public static boolean hitsButton(Widget butt,int x,int y)
	{
		// A disabled widget never registers a hit.
		return butt.isEnabled() ? isPointInRect(butt.getX(),butt.getY(),butt.getWidth(),butt.getHeight(),x,y) : false;
	}
	
	// 调试打印信息
	public static void logDebug( String s )
	{
		// Prints only in debug builds or on the device that AppUtil reports as matched.
		if (GameConfig.debug || AppUtil.isDeviceMatched()) {
			System.out.println(s);
		}
	}

	public static void printLine(String s) {
		System.out.println(s);
	}
	// 文字换行显示,返回各行文本
	public static String[] wrapText(String s,int width,int totalChars)
	{
		String Za[] = null;
		if(s == null)
			return Za;
		// Copies the wrapped lines into a plain array; null text or zero lines gives null rather
		// than an empty array.
		ObjectList v = AppUtil.wrapText(s,width,totalChars);
		if(v == null || v.size == 0)
			return Za;
		Za = new String[v.size];
		int len = Za.length;
		if(len > v.size)
			len = v.size;

		for(int i = 0; i < len; i++)
			Za[i] = (String)v.elements[i];

		return Za;
	}
	
}
