/*
 * Reads the server stream on its own thread, which the constructor starts, and splits the bytes
 * into JSON objects that may arrive split across reads or several to a read. Each read is appended
 * to a byte stream, and parseMessage repeatedly takes one object off the front of the buffer. Each
 * object is logged; code 1001 is handled at once, and every other object is queued for
 * MessageHandler.processPending. Leftover bytes wait for the next read. The loop ends on end of
 * stream, an IOException or a cleared TcpClient.connected, and the connection is then stopped.
 */
package com.ralrilia.core;

import app.audio.InputPanel;
import app.engine.GameState;
import app.screen.LoginScreen;
import app.engine.dialog.WaitPopup;
import app.engine3.Renderer;
import app.engine3.StackManager;
import com.ralrilia.msg.GameOpNames;
import com.ralrilia.msg.MessageCodeNames;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

final class TcpReader implements Runnable
{
  /**
   * Reset to zero each time a message is parsed.
   */
  int idleCounter;
  /**
   * Bytes not yet parsed; parseMessage consumes objects from its front.
   */
  byte[] buffer;
  JSONObject currentMessage = null;

  public TcpReader()
  {
    new Thread(this).start();
  }

  /** 解析消息数据包 */
  private JSONObject parseMessage()
  {
    // If the data is incomplete or invalid, the JSONException leaves buffer unchanged and null
    // ends the caller's parsing loop.
    JSONObject message = null;
    try {
      String packet = new String(buffer, "utf-8");
      JSONTokener tokener = new JSONTokener(packet);
      message = new JSONObject(tokener);
      // The bytes the object took on the wire: whatever the tokener has not read follows it
      int rest = 0;
      while (tokener.more()) {
        tokener.next();
        rest++;
      }
      // Characters are counted, then re-encoded, so multi-byte UTF-8 text gives the right byte
      // count. For example, with the 10 bytes {"c":1}{"c the tokener leaves 3 characters, len is
      // 7, and the last 3 bytes stay in buffer.
      int len = packet.substring(0, packet.length() - rest).getBytes("utf-8").length;
      if (len < buffer.length) {
        byte[] temp = new byte[buffer.length - len];
        System.arraycopy(buffer, len, temp, 0, temp.length);
        buffer = temp;
      } else {
        buffer = new byte[0];
      }
    } catch (JSONException e) {
      message = null;
    } catch (UnsupportedEncodingException e1) {
      e1.printStackTrace();
      message = null;
    }
    return message;
  }

  /** TCP数据包读取线程体 */
  public final void run()
  {
    idleCounter = 0;
    InputStream in = TcpClient.input;
    byte[] readBuffer = new byte[1024];
    // Keeps bytes across reads until they form whole objects.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(3072);
    int len = 0;
    
    int noJSONCount = 0;
    
    try {
      // The read blocks; connected is checked before each read, so stopConnect closing the input
      // also ends a blocked read with IOException.
      while (TcpClient.connected && (len = in.read(readBuffer)) != -1) {
        // Any data, even an incomplete object, counts as activity for needReconnect.
        TcpClient.lastActiveTime = LogUtil.currentSeconds();
        TcpClient.waitingReply = false;
        bos.write(readBuffer, 0, len);
        buffer = bos.toByteArray();
        currentMessage = null;
        
        int lastLen = buffer.length;
        
        while ((currentMessage = parseMessage()) != null) {
          int c = currentMessage.optInt("c", -1);
          StringBuffer buff = new StringBuffer(200);
          buff.append(LogUtil.formatNow("HH:mm:ss:SSS") + "收到");
          String command = MessageCodeNames.nameOf(c);
          buff.append(command);
          int d = currentMessage.optInt("d");
          if (d > 0)
          	buff.append("." + GameOpNames.nameOf(d));
          buff.append("." + currentMessage.toString());
          idleCounter = 0;
          LogUtil.log(buff.toString()); 
          JSONObject packet = currentMessage;
          
          try {
            int code = packet.getInt("c");
            int syn = packet.optInt("syn");
            // A reply with syn 1 that matches the pending request clears it and stops the timeout
            // timer.
            if (syn == 1 && TcpClient.pendingRequest != null 
              && TcpClient.pendingRequest.syn == syn) {
              synchronized (TcpClient.lock) {
                TcpClient.pendingRequest = null;
              }
              TcpClient.stopTimer();
            }
            if (code == 1001) {// 断开连接
              // Code 1001 is handled here on the reader thread and never queued. The uid becomes
              // -1, the name is emptied and the window stack is cleared on both branches.
              GameState.getInstance().uid = -1;
              if (packet.getInt("t") == 0) {// 在别处登录
                GameView.returnToLogin();
                MessageHandler.instance.loggedElsewhere = true;
              } else {
                LoginScreen.loginEnabled = true;
                InputPanel.getInstance().hideAll(false);
                GameConfig.goToLogin();
                LoginScreen.getInstance().clearInputs();
              }
              WaitPopup.showing = false;
              GameState.getInstance().name = "";
              StackManager.clear();
            } else {
              // Every other code, including codes without a handler, goes to processPending.
              MessageHandler.pendingMessages.add(packet);
            }
          } catch (Exception exc) {
            exc.printStackTrace();
          }
        }
        
        // An unchanged length means no object was parsed from this read. After 15 such reads in a
        // row (the count goes above 14), command 10012 is sent and the buffered bytes are dropped.
        // Otherwise the stream is rebuilt from the remaining bytes, so the next read is appended
        // to them.
        if (lastLen == buffer.length) {
          noJSONCount++;
          Renderer.logDebug("noJSONCount:" + noJSONCount);
          if (noJSONCount > 14) {
            TcpClient.sendCommand(10012);
            bos.reset();
            noJSONCount = 0;
          }
        } else {
          bos.reset();
          bos.write(buffer);
          noJSONCount = 0;
        }
      }
      in.close();
    } catch (IOException ioExc) {
      
      LogUtil.logException(ioExc);
      
      // Marks the stream unreadable; the connection is stopped below on every exit path.
      TcpClient.readable = false;
    }
    Renderer.printLine("TCPClient read thread over " 
            + TcpClient.connected + " " + len);
    // stopConnect does nothing when connected is already false, such as after an explicit stop.
    TcpClient.instance.stopConnect();
  }
}
