/*
 * Chat window. Messages arriving as JSON and messages typed by the user both become ItemInfoBox
 * entries in a scrolling list, capped by addMessage. Sending trims the input and rejects text
 * wider than a fixed limit. It then masks each listed bad word with ***, shows the message
 * locally, clears the input and sends the text in a packet with code 10017. Touches go to the two
 * buttons first, then to the list or the input panel. The static current is cleared when the close
 * button is released.
 */
package app.engine.dialog;

import app.audio.InputPanel;
import app.engine2.ScrollPanel;
import app.engine2.Window;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.engine.GameState;
import app.game.ui.widget.ItemInfoBox;
import app.game.ui.widget.SpriteToggle;
import com.ralrilia.core.TcpClient;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;

public final class ChatScreen extends Window {
  public static ChatScreen current;
  private SpriteToggle closeButton;
  private SpriteToggle sendButton;
  private Bitmap2[] images;
  private String[] badWords;
  private ScrollPanel messageList;

  /**
   * With more than 10 entries, only the newest five are kept, in their order. For example,
   * entries 0 to 10 become 6, 7, 8, 9, 10 and then the new box.
   */
  private synchronized void addMessage(ItemInfoBox box) {
    List entries = this.messageList.getEntries();
    if (entries.size() > 10) {
      int i = entries.size() - 5;
      List list = new ArrayList();

      // Copies the last five entries by index, from size - 5 up to size - 1.
      for (int j = 0; j < 5; ++j) {
        list.add(entries.get(i));
        ++i;
      }

      list.add(box);
      this.messageList.setEntries(list);
    } else {
      entries.add(box);
      messageList.clampScroll();
    }
  }

  @Override
  public final void render() {
    Canvas2.drawImage(this.images[0], 999, 999);
    Canvas2.drawImage(this.images[1], 20, 520);
    // The two buttons sit on either side of screenWidth / 2, with a 10 pixel gap each.
    this.sendButton.drawAt(Renderer.screenWidth / 2 - this.sendButton.getWidth() - 10, 588);
    this.closeButton.drawAt(Renderer.screenWidth / 2 + 10, this.sendButton.getY());
    InputPanel.getInstance().firstWidget.setBounds(48, 538, 220);
    this.messageList.setSize(416, 350);
    this.messageList.draw();
    Canvas2.restore();
    InputPanel.getInstance();
    InputPanel.drawAll();
  }

  @Override
  public final void onDrag(int y) {
    this.messageList.onDrag(y);
  }

  @Override
  public final void onTouchDown(int x, int y) {
    if (Renderer.hitsButton(this.closeButton, x, y)) {
      this.closeButton.active = true;
    } else if (Renderer.hitsButton(this.sendButton, x, y)) {
      this.sendButton.active = true;
    } else {
      this.messageList.onTouchDown(x, y);
    }
  }

  public final void receiveMessage(JSONObject message) {
    // Missing keys do not fail here: optString gives an empty string and optInt gives 0.
    String sender = message.optString("sender");
    int icon = message.optInt("icon");
    String content = message.optString("content");
    ItemInfoBox box = new ItemInfoBox();
    box.title = sender;
    box.spriteIndex = icon;
    box.subtitle = content;
    this.addMessage(box);
  }

  @Override
  public final void onTouchUp(int x, int y) {
    this.closeButton.active = false;
    this.sendButton.active = false;
    String input;
    String text;
    ItemInfoBox box;
    // A list drag in progress takes the release ahead of both buttons, so a drag that ends over a
    // button does not trigger it.
    if (this.messageList.dragging) {
      this.messageList.onTouchUp(x, y);
    } else if (Renderer.hitsButton(this.closeButton, x, y)) {
      InputPanel.getInstance().hideAll(false);
      StackManager.pop();
      // Cleared only on this path, after the input is hidden and the screen popped.
      current = null;
    } else if (Renderer.hitsButton(this.sendButton, x, y)) {
      input = InputPanel.getInstance().getFirstText();
      // A null or whitespace-only input sends nothing.
      if (input != null) {
        text = input.trim();
        if (text.length() > 0) {
          // The limit is the measured width of 25 'a' characters, and it is compared with the
          // measured width of the text.
          if (Canvas2.measureText(text) > Canvas2.measureText("aaaaaaaaaaaaaaaaaaaaaaaaa")) {
            MessageToast.show("\u4fe1\u606f\u8fc7\u957f\uff0c\u8bf7\u5206\u6b21\u53d1\u6b21");
            return;
          }

          box = new ItemInfoBox();
          box.title = "\u6211";
          int wordCount = this.badWords.length;

          // Masking runs after the width check, so the check measured the unmasked text.
          // replaceAll treats each word as a regular expression and replaces every match.
          for (int i = 0; i < wordCount; ++i) {
            String word = this.badWords[i];
            if (text.indexOf(word) != -1) {
              Renderer.logDebug("cant:" + word);
              text = text.replaceAll(word, "***");
            }
          }

          box.subtitle = text;
          box.spriteIndex = GameState.getInstance().icon;
          this.addMessage(box);
          InputPanel.getInstance().firstWidget.setText("");
          // The box is shown and the input cleared before the packet is built. A JSON failure only
          // prints a stack trace, and the message stays displayed.
          JSONObject packet = new JSONObject();

          try {
            packet.put("c", 10017);
            packet.put("content", text);
            TcpClient.sendJson(packet);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    } else {
      // Taps outside the list and buttons go to the input panel.
      InputPanel.selectAt(x, y);
    }
  }
}
