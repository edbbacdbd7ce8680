/*
 * Sends JSON text to the server over TcpClient's channel from a writer thread that the constructor
 * starts. Callers either queue fire-and-forget messages with enqueue or set a single pending
 * request with setPendingPacket. Both act only while ClientState.status is 2, and both refresh
 * TcpClient.connectTime. Every 200 ms the loop writes the pending request while holding
 * TcpClient.lock, or asks it to resend once it is marked sent. It then drains the queue and sends
 * command 1008 when connectTime or lastActiveTime has gone stale. The loop ends once
 * TcpClient.connected is false.
 */
package com.ralrilia.core;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import app.engine.dialog.MessageToast;
import app.engine2.Widget;
import app.engine2.WidgetListener;
import app.engine3.Renderer;
import com.ralrilia.msg.GameOpNames;
import com.ralrilia.msg.MessageCodeNames;

final class MessageSender implements WidgetListener, Runnable {

	/**
	 * Static, so each new instance replaces the queue that enqueue and the writer loop use.
	 */
	static Vector sendQueue;

	/**
	 * Byte count from the last write, or -1 after a write threw.
	 */
	public int bytesWritten;

	Thread writerThread_;

	public MessageSender() {
		sendQueue = new Vector();
		writerThread_ = new Thread(this);
		writerThread_.start();
	}
	
	/**
	 * Messages are dropped unless ClientState.status is 2. Each accepted message refreshes
	 * connectTime, which delays the next 20 s heartbeat.
	 */
	public static void enqueue(String msg){
		if (isConnected()) {
			TcpClient.connectTime = LogUtil.currentSeconds();
			sendQueue.add(msg);
		}
	}

	private static boolean isConnected() {
		return ClientState.status == 2;
	}

	/**
	 * Replaces any earlier pending request, since only one is tracked, and stamps it with the
	 * current synCounter.
	 */
	static void setPendingPacket(String data) {
		if (isConnected()) {
			TcpClient.connectTime = LogUtil.currentSeconds();
			Packet p = new Packet();
			p.data = data;
			p.synCounter = TcpClient.synCounter;
			TcpClient.pendingRequest = p;
		}
	}

	/**
	 * Logs the time, the name of key c and the name of key d when d is positive, then writes the
	 * UTF-8 bytes. Text that is not valid JSON skips the log but is still written. Any exception
	 * during the write returns false.
	 */
	private boolean writeMessage(String jsonStr) {

		JSONObject json = null;
		boolean ret = false;
		try {
			json = new JSONObject(jsonStr);
			StringBuffer sbf = new StringBuffer();
			sbf.append(LogUtil.formatNow("HH:mm:ss:SSS") + "发送:");
			sbf.append(MessageCodeNames.nameOf(json.getInt("c")));
			int opCode = json.optInt("d");
			if (opCode > 0)
				sbf.append("." + GameOpNames.nameOf(opCode));
			LogUtil.log(sbf.append(jsonStr).append(Thread.currentThread().getName()).toString());
		} catch (JSONException e1) {
		}
		bytesWritten = 0;

		try {
			ByteBuffer buffer = ByteBuffer.wrap(jsonStr.getBytes("UTF-8"));
			bytesWritten = TcpClient.channel.write(buffer);
			TcpClient.channel.socket().getOutputStream().flush();
			if (bytesWritten >= buffer.remaining()) {
				ret = true;
			}
		} catch (Exception e) {
			bytesWritten = -1;
			LogUtil
					.printWithStack("数据发送不出sendMsg " + e.toString() + " josn:" + jsonStr);

			// A write failure is reported to MessageHandler as a disconnect only while
			// GameView.reconnecting is set.
			if (GameView.reconnecting) {
				MessageHandler.getInstance().onDisconnected();
			}
		}
		return ret;
	}

	@Override
	public final void onEvent(Widget w) {
	}

	@Override
	public final void run() {

		Renderer.logDebug("write thread:"
						+ Thread.currentThread().getName() + " "
						+ Thread.currentThread().getId());
		while (TcpClient.connected) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}

			// The whole tick is skipped while there is no output stream, heartbeats included.
			if (TcpClient.output == null) {
				Renderer.logDebug("XXX: outputStream null");
				continue;
			}

			// ==================发包请求=================================

			synchronized (TcpClient.lock) {
				if (TcpClient.pendingRequest != null) {
					if (!TcpClient.pendingRequest.sent) {
						int index = 0;

						// Retries every 500 ms while the link is up, holding TcpClient.lock.
						// The toast shows once, on the third failure.
						while (TcpClient.connected && !writeMessage(TcpClient.pendingRequest.data)) {
							Renderer.printLine("发不出去，重试:"
									+ index);
							index++;
							try {

								Thread.sleep(500);
							} catch (InterruptedException e) {
							}

							if (index == 3) {
								// 网络有问题了
								MessageToast.show("网络有问题，请检查");
							}

						}
						// The time is stamped after a successful write, or after the retry loop
						// stops because the link dropped.
						TcpClient.pendingRequest.sentTime = LogUtil
								.currentSeconds();
						TcpClient.pendingRequest.sent = true;
					} else {
						// Once the request is marked sent, the request's own resend decides
						// whether it goes out again.
						TcpClient.pendingRequest.resend();
					}
				}

			}

			// ==================发包非请求数据=================================

			while (!sendQueue.isEmpty() && TcpClient.connected) {

				try {

					int index = 0;
					String json = null;
					// The outer isEmpty test runs without the lock, so the queue is checked again
					// under it before removing; continue re-enters the outer test.
					synchronized (sendQueue) {
						if (!sendQueue.isEmpty()) {
							json = (String) sendQueue.remove(0);
						} else {
							continue;
						}
					}
					// Same retry pattern as the pending request, with a 500 ms pause and a toast
					// on the third failure, but TcpClient.lock is not held here.
					while (TcpClient.connected && !writeMessage(json)) {
						index++;
						Renderer.logDebug("发不出去，重试:"
								+ index);

						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						if (index == 3) {
							// 网络有问题了
							MessageToast.show("网络有问题，请检查");

						}
					}

				} catch (Throwable t) {
					LogUtil.logException(t);

				}
			}

			// ==================发包心跳包===========================

			if (LogUtil.currentSeconds() - TcpClient.connectTime > 20) {
				// Because every accepted message also resets connectTime, a message sent at t=100
				// pushes this heartbeat to t=121 at the earliest.
				TcpClient.connectTime = LogUtil.currentSeconds();
				TcpClient.instance
						.sendCommand(1008);
			}
			if (LogUtil.currentSeconds()
					- TcpClient.lastActiveTime > 30
					&& !TcpClient.waitingReply) {
				// The flag stops this probe from repeating every 200 ms tick, because nothing in
				// this loop clears it.
				TcpClient.waitingReply = true;
				TcpClient.instance
						.sendCommand(1008);
				Renderer.printLine(LogUtil
						.formatNow("HH:mm:ss") + "超过30秒没收到数据");
			}
		}
	}
}
