/*
 * Keeps one TCP connection to the game server in static fields that TcpReader and MessageSender
 * share. The constructor opens a blocking SocketChannel, takes its streams, creates a
 * MessageSender and a TcpReader thread, stamps the connect time and pauses 200 ms. Outgoing JSON
 * is only queued for MessageSender. sendRequest adds a rising "syn" number and arms a TimeChecker
 * whose timeout shows a toast. reset empties the send queue and the pending request; stopConnect
 * also closes the socket, which ends the reader.
 */
package com.ralrilia.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import org.json.JSONException;
import org.json.JSONObject;

import app.engine3.Callback;
import app.engine3.Renderer;
import app.engine3.TimeChecker;
import app.engine.dialog.MessageToast;
import app.platform.AppUtil;
import com.ralrilia.msg.GameOpNames;
import com.ralrilia.msg.MessageCodeNames;

/** TCP客户端类 */
public final class TcpClient implements Callback
{
  static byte[] emptyBytes = new byte[0];
  
  public static TcpClient instance;
  private static TimeChecker timer;
  
  /**
   * Static, so a new TcpClient replaces the channel and streams of the previous one.
   */
  static SocketChannel channel;
  /**
   * Cleared only by stopConnect. TcpReader loops while it is true, and needReconnect treats false
   * as a reason to reconnect.
   */
  public static boolean connected;
  /**
   * Updated on every read by TcpReader; needReconnect compares it with the current second.
   */
  static int lastActiveTime;
  static int connectTime;

  static InputStream input;
  static OutputStream output;

  /**
   * Set to false when a read fails with IOException.
   */
  static boolean readable;

  static boolean waitingReply;

  private String host;
  private int port;

  private MessageSender sender;
  
  static int synCounter;
  static Packet pendingRequest;
  /**
   * An empty array used only as a monitor for synCounter and pendingRequest.
   */
  static byte[] lock = new byte[0];
  
  public TcpClient(String host, int port) throws IOException
  {
    this.host = host;
    this.port = port;
    instance = this;
    connected = true;
	readable = true;
	channel = SocketChannel.open(new InetSocketAddress(this.host, this.port));
	// The streams must be assigned before new TcpReader(), because the reader thread takes
	// TcpClient.input as soon as it starts.
	input = channel.socket().getInputStream();
	output = channel.socket().getOutputStream();
	sender = new MessageSender();
	new TcpReader();
	connectTime = lastActiveTime = LogUtil.currentSeconds();
	try {
      // An interrupt only ends the 200 ms pause early.
      Thread.sleep(200);
    } catch (InterruptedException e) { 
    }
	pendingRequest = null;
  }
  
  
  public static void stopTimer() {
    if (timer != null) {
      timer.stop();
    }
  }

  /** 发送TCP协议命令 */
  public static boolean sendCommand(int command)
  {
    boolean bolError = false;
    try {
      JSONObject object = new JSONObject();
      object.put("c", command);
      // Returns sendJson's result, which is true when the channel is closed. An exception while
      // building the object returns false.
      return sendJson(object);
    } catch (Exception exc) {
      exc.printStackTrace();
    }
    return bolError;
  }

  /** 发送JSON数据包 */
  public static boolean sendJson(JSONObject request)
  {
    String packet = request.toString();
    boolean bolError = false;

    // Returns true as an error flag, after a toast, when no open channel exists. Otherwise the
    // text is only queued for MessageSender and false is returned.
    if (channel == null || !channel.isOpen()) {
      MessageToast.show("网络已断开,请稍等");
      bolError = true;
    } else {
      MessageSender.enqueue(packet);
    }
    return bolError;
  }

  /** 重置TCP连接 */
  public static void reset()
  {
	// The queue and pendingRequest are each cleared under their own monitor.
	synchronized (MessageSender.sendQueue) {
	    MessageSender.sendQueue.clear();	  
	}
	synchronized(lock) {
		pendingRequest = null;
	}
    if (timer != null) {
      timer.stop();
    }
  }
  
  /** 是否需要断开连接 */
  public static boolean needReconnect() {
    // For example, a last read at second 100 and a current time of 151 give 51, which is over 50
    // and asks for a reconnect.
    boolean bolNeedDisconnect = !connected || LogUtil.currentSeconds() 
      - lastActiveTime > 50;
    if (bolNeedDisconnect) 
      Renderer.printLine("bolNeedDisconnect:" + connected + " " + (LogUtil.currentSeconds() 
              - lastActiveTime) + " ");
    return bolNeedDisconnect;
  }


  /** 发送同步数据包 */
  public boolean sendRequest(JSONObject request) {
	  // A second synchronized request is refused with a toast while one is pending.
	  if (pendingRequest != null) {
		  MessageToast.show("请稍等");
		  return false;
	  }
	  int syn;
	  try {
		synchronized(lock) {
			// The counter is raised under lock, so syn values start at 1 and rise by one per
			// request.
			syn = ++synCounter;		  
		}
		request.put("syn", syn);
	 } catch (JSONException e1) {	
		e1.printStackTrace();
	 }
	  try {
		StringBuffer buff = new StringBuffer();
		// The log line uses a parsed copy. A request without "c" throws here, which skips the
		// timer and the log, but the request is still handed to MessageSender below.
		JSONObject req = new JSONObject(request.toString());
		String c = MessageCodeNames.nameOf(req.getInt("c"));
		buff.append("." + c);
		int d = request.optInt("d");
		if (d > 0)
			buff.append("." + GameOpNames.nameOf(d));
		buff.append("." + request.toString());
		timer = new TimeChecker(14);
		timer.setListener(this);
		timer.start();
		Renderer.logDebug("同步包 time:" + LogUtil.formatNow("HH:mm:ss:SSS") + " "
				+ buff.toString());
	} catch (JSONException e) {
	}
	MessageSender.setPendingPacket(request.toString());
	return true;
}


  /** 停止连接 */
  public final void stopConnect()
  {
    // Runs once per connection. Clearing connected first ends TcpReader's loop; then the queue is
    // reset, the input and channel are closed and the writer thread is interrupted.
    if (connected) {
      LogUtil.printWithStack("stopConnect");
      connected = false;
      reset();
      try {
        if (input != null)
          input.close();
        if (channel != null)
          channel.close();
        if (sender != null) {
          sender.writerThread_.interrupt();
        }
      } catch (Throwable exc) {
        exc.printStackTrace();
      }
    }
  }

  @Override
  public final void onTimeout() {
    // Called by the timer that sendRequest arms. It only warns and neither resends nor clears the
    // pending request.
    AppUtil.showToast("您的网络不稳定,请稍候");
  }
}
