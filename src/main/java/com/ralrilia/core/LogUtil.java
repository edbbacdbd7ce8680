/*
 * Static helpers for timestamps and logging: whole-second clock readings, debug lines routed to
 * the renderer, and stack traces printed to standard output. logException turns an exception's
 * trace into text and hands it to printWithStack, which adds the caller's own trace after it.
 */
package com.ralrilia.core;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.engine3.Renderer;

public final class LogUtil {
	public static int currentSeconds() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	public synchronized static void log(String msg) {
		Renderer.logDebug(msg);
	}

	public static void logException(Throwable t) {
		StackTraceElement[] traces = t.getStackTrace();
		StringBuffer stack = new StringBuffer(400);
		stack.append(t.toString() + t.getMessage());
		for (int i = 0, n = traces.length; i < n; i++) {
			stack.append("\tat " + traces[i] + "\n");
		}
		printWithStack(stack.toString());
	}

	public static void printWithStack(String msg) {
		// A fresh Throwable records the stack at this call, so the output also shows where the
		// print was requested.
		Throwable t = new Throwable(msg);
		StackTraceElement[] traces = t.getStackTrace();
		StringBuffer stack = new StringBuffer(400);
		for (int i = 0, n = traces.length; i < n; i++) {
			stack.append("\tat " + traces[i] + "\n");
		}
		String logMsg = msg + "\n" + stack.toString();
		System.out.println(logMsg);
	}

	public static String formatNow(String pattern) {
		Date date = new Date();
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		String s = format.format(date);
		return s;
	}
}
