/*
 * GameServer: the plain stand-in for the game's TCP server, written from shared/PROTOCOL.md and
 * the client sources. Raw JSON objects go back to back both ways: incoming bytes are split by brace
 * depth (string contents and escapes skipped), and every reply is org.json's own toString() in
 * UTF-8 with nothing between messages. "syn":1 is the last key of exactly the message that answers
 * a sync request. Accounts (seeded with a few bot players), tables and the seated opponent (a bot
 * the server plays itself) live in memory; every answer is computed from what was received and
 * from that state. The same port answers a plain HTTP GET for the update package that c=1013 names.
 * Use: new GameServer(port).start(); push(msg) sends an operator message to every client.
 */
package server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.temporal.TemporalAdjusters;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every message handler runs while holding this object's monitor, and so do bot moves and
 * connection cleanup, so accounts, tables and challenges are only touched by one thread at a time.
 */
public class GameServer {
  /** Version the stand-in offers; when newer than the client's login version it sends 1013 (null = off). */
  public volatile String newerVersion;
  /** Round settings: room 0 seconds, room 1 target score, and the bot's mean move interval (ms). */
  public volatile int roundTime = 60, raceTotal = 1500, botMs = 1500;
  /** Every message the clients sent, in arrival order (for tests). */
  public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());

  /**
   * COMBO is sent as "combo" when a round starts and on a state resync; QUIT_COST is the most a
   * quitter loses, capped at the gold they have.
   */
  static final int COMBO = 2000, QUIT_COST = 50;
  /**
   * DAILY is indexed by login streak minus one, capped at its last entry (streak 2 gives 40,
   * streak 9 gives 150); COINS by draw prize codes 0-4; EXP_PCT by the exp skill's level 1-3.
   */
  static final int[] DAILY = {20, 40, 70, 100, 150}, COINS = {10, 30, 50, 100, 1000}, EXP_PCT = {10, 30, 50};
  /**
   * UPGRADE[skill][level-1] is the gold to raise that skill one level; skill 1 at level 2 costs
   * 400.
   */
  static final int[][] UPGRADE = {{100, 300}, {200, 400}, {300, 500}, {400, 600}};
  /**
   * TOOL_PRICE[tool][level-1] is the unit price of tools 0-3, taken from the matching skill's
   * level, so tool 0 at skill level 3 costs 60.
   */
  static final int[][] TOOL_PRICE = {{20, 40, 60}, {30, 50, 70}, {40, 60, 80}, {50, 70, 100}};
  /**
   * Seconds that tool 0 pauses the opponent, by the user's skill 0 level.
   */
  static final int[] PAUSE = {2, 3, 5};
  /**
   * Maps a draw slot to a prize code: 0-4 pick a COINS amount, 5-8 give tools (see draw).
   */
  static final int[] SLOT_PRIZE = {5, 1, 3, 6, 2, 4, 0, 0, 8, 1, 0, 7};   // PROTOCOL 9.5
  /**
   * Weights run parallel to SLOT_PRIZE and sum to 92, so slot 0 comes up 1 time in 92 and slot 4
   * 12 times in 92.
   */
  static final int[] SLOT_WEIGHT = {1, 10, 6, 8, 12, 1, 10, 10, 6, 10, 10, 8};

  /**
   * A null login marks a seeded bot: pickBot only picks such accounts, and reconnect never matches
   * them. tools holds eight counters by tool type; skill holds four levels from 1 to 3.
   */
  static final class Acct {
    String login, pwd, name = "0";   // name "0" = not chosen yet (the client's own marker)
    /**
     * week is this week's room 0 score, best the best single round this week (both cleared by
     * rollWeek), con the login streak in days, and level the single-player level the client
     * reports.
     */
    int uid, sex, icon, gold = 1000, win, lose, lv = 1, exp, level, tel, week, best, con;
    int[] tools = {3, 3, 3, 0, 5, 3, 3, 3}, skill = {1, 1, 1, 1};
    /**
     * Epoch days of the last login and the last free draw; -1 means never.
     */
    long lastDay = -1, freeDay = -1;
    Conn conn;
    boolean named() { return !"0".equals(name); }
  }

  /**
   * A seat with no Conn is a bot. The pause, slow and frenzy deadlines (epoch millis) are only
   * read by botTick, so they only change play for bot seats.
   */
  static final class Seat {
    final Acct a; final Conn c; int score, combo, bao; boolean ready; long pauseUntil, slowUntil, frenzyUntil;
    /**
     * Bots are always ready, so a lone human starts a round just by readying.
     */
    Seat(Acct a, Conn c) { this.a = a; this.c = c; ready = c == null; }
  }

  static final class Table {
    /**
     * gen goes up at every round start, finish and quit; a bot thread keeps the gen it was started
     * with and exits once the two differ.
     */
    final int rid; final Seat[] seats = new Seat[2]; boolean playing; long start; int gen;
    Table(int rid) { this.rid = rid; }
  }

  private final int wantPort;
  private ServerSocket ss;
  private final List<Acct> all = new ArrayList<>();
  private final Map<String, Acct> logins = new HashMap<>();
  private final List<Conn> conns = new ArrayList<>();
  /**
   * One pending challenge per challenger; a new challenge replaces the old one.
   */
  private final Map<Integer, int[]> challenges = new HashMap<>();   // challenger uid -> {target uid, time}
  private final Random rnd = new Random();
  /**
   * Human uids start above the bot uids 1001-1008.
   */
  private int nextUid = 10001;
  /**
   * Epoch day of the current week's Monday; rollWeek compares against it to clear weekly scores.
   */
  private long weekKey = monday();

  public GameServer(int port) {
    wantPort = port;
    String[] names = {"小明", "阿狸", "糖糖", "大熊", "星星", "泡泡王", "Lucky", "消除达人"};
    // A fixed seed makes the bots' stats the same on every run.
    Random r = new Random(7);
    for (int i = 0; i < names.length; i++) {
      Acct b = new Acct();
      b.uid = 1001 + i; b.name = names[i]; b.sex = i % 2; b.icon = i % 10;
      b.gold = 100 + r.nextInt(2000); b.win = r.nextInt(30); b.lose = r.nextInt(30);
      // exp is drawn below lv*100, so each bot starts short of its next-level threshold.
      b.lv = 1 + r.nextInt(10); b.exp = r.nextInt(b.lv * 100); b.level = r.nextInt(40);
      b.week = 500 + r.nextInt(4500); b.best = b.week / 3;
      for (int k = 0; k < 3; k++) b.skill[k] = 1 + r.nextInt(3);
      all.add(b);
    }
  }

  public synchronized void start() throws IOException {
    // Binds the loopback address only, with a backlog of 50; port 0 picks a free port, which
    // port() then reports.
    ss = new ServerSocket(wantPort, 50, InetAddress.getLoopbackAddress());
    Thread t = new Thread(() -> {
      while (!ss.isClosed()) {
        // Once stop closes the socket, accept throws and the loop condition ends the thread. The
        // Conn starts its own reader thread, so no reference is kept here.
        try { new Conn(ss.accept()); } catch (IOException e) { /* closed */ }
      }
    }, "GameServer-accept");
    t.setDaemon(true);
    t.start();
  }

  public int port() { return ss.getLocalPort(); }

  public void stop() {
    try { if (ss != null) ss.close(); } catch (IOException e) { }
    // Iterates over a copy because each closed connection's reader thread removes itself from
    // conns as it ends.
    synchronized (this) { for (Conn c : new ArrayList<>(conns)) c.close(); }
  }

  /** Operator action: sends msg (e.g. 1002, 1003, 1004, 10005, 10007) to every connected client. */
  public synchronized void push(JSONObject msg) { for (Conn c : new ArrayList<>(conns)) send(c, msg); }

  /** Operator action: closes every client connection (the link drops; the port stays open). */
  public synchronized void drop() { for (Conn c : new ArrayList<>(conns)) c.close(); }

  // ---------------------------------------------------------------- connection and framing

  final class Conn implements Runnable {
    /**
     * lastSyn is the last sync number handled, used to drop resends; syn says whether the current
     * request still owes its sync answer; version comes from login.
     */
    final Socket s; OutputStream out; Acct a; Table t; int lastSyn = -1; boolean syn; String version = "";
    Conn(Socket s) { this.s = s; Thread th = new Thread(this, "GameServer-conn"); th.setDaemon(true); th.start(); }

    public void run() {
      try {
        InputStream in = new BufferedInputStream(s.getInputStream());
        out = s.getOutputStream();
        // Peeks one byte and resets, so both the HTTP path and the JSON path read the stream from
        // its first byte.
        in.mark(1);
        int first = in.read();
        if (first < 0) return;
        in.reset();
        // A first byte of 'G' or 'H' is taken as a GET or HEAD request; such connections are never
        // added to conns.
        if (first == 'G' || first == 'H') { http(in, out); return; }
        synchronized (GameServer.this) { conns.add(this); }
        ByteArrayOutputStream cur = new ByteArrayOutputStream();
        // depth counts open braces outside strings; str and esc track being inside a string and
        // just after a backslash, so in {"a":"}"} the quoted brace is skipped and depth reaches 0
        // only at the last byte.
        int depth = 0, b;
        boolean str = false, esc = false;
        while ((b = in.read()) >= 0) {
          if (depth == 0) {
            // Between messages any byte other than '{' is dropped, such as newlines or spaces.
            if (b == '{') { depth = 1; cur.reset(); cur.write(b); str = false; esc = false; }
            continue;
          }
          cur.write(b);
          if (str) {
            if (esc) esc = false; else if (b == '\\') esc = true; else if (b == '"') str = false;
          } else if (b == '"') str = true;
          else if (b == '{') depth++;
          else if (b == '}' && --depth == 0) onMessage(new String(cur.toByteArray(), StandardCharsets.UTF_8));
        }
      } catch (IOException e) {
        // connection gone
      } finally {
        // However the stream ends, the player is detached: they leave their table and lose any
        // round in play, without the quit cost.
        close();
        synchronized (GameServer.this) {
          conns.remove(this);
          try { detach(this); } catch (JSONException e) { }
        }
      }
    }

    void onMessage(String text) {
      JSONObject o;
      // Text that is not valid JSON is ignored and never recorded in received.
      try { o = new JSONObject(text); } catch (JSONException e) { return; }
      // Recorded before handling and outside the monitor; the list itself is synchronized.
      received.add(o);
      synchronized (GameServer.this) {
        // A failing handler is logged and the connection stays open.
        try { handle(this, o); } catch (Exception e) { e.printStackTrace(); }
      }
    }

    void close() { try { s.close(); } catch (IOException e) { } }
  }

  private void send(Conn c, JSONObject o) {
    // A null Conn is the normal case for a bot seat, so sending to the opponent's c simply does
    // nothing when the opponent is a bot.
    if (c == null || c.out == null) return;
    try {
      // Each message is written and flushed under the Conn's lock, so two messages are never
      // interleaved. On a write error the socket is closed, and the reader thread then cleans up.
      synchronized (c) { c.out.write(o.toString().getBytes(StandardCharsets.UTF_8)); c.out.flush(); }
    } catch (IOException e) { c.close(); }
  }

  /** Sends the answer to the request being handled; the first one carries "syn":1 as its last key. */
  private void reply(Conn c, JSONObject o) throws JSONException {
    // Clearing syn here means later messages for the same request go out without it, and handle's
    // final check knows the request has been answered.
    if (c.syn) { o.put("syn", 1); c.syn = false; }
    send(c, o);
  }

  /**
   * Arguments alternate key and value; keys must be Strings.
   */
  private static JSONObject j(Object... kv) throws JSONException {
    JSONObject o = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
    return o;
  }

  // ---------------------------------------------------------------- dispatch

  private void handle(Conn cn, JSONObject o) throws JSONException {
    // A message without c gets -1, which matches no branch, so only the final sync answer can
    // reply.
    int c = o.optInt("c", -1);
    cn.syn = o.has("syn");
    if (cn.syn) {
      int n = o.optInt("syn");
      // syn is cleared before returning so that the finally block sends nothing; for example,
      // after syn 5 is handled, a second syn 5 is dropped and syn 6 is handled.
      if (n == cn.lastSyn) { cn.syn = false; return; }   // a resend of the request just answered
      cn.lastSyn = n;
    }
    try {
      Acct a = cn.a;
      // Answered with send rather than reply, so a sync request here still gets the generic answer
      // from the finally block.
      if (c == 1008) send(cn, j("c", 1007));
      else if (c == 1000) login(cn, o);
      else if (c == 1017) register(cn, o);
      else if (c == 1009) reconnect(cn, o);
      else if (a == null) { if (cn.syn) reply(cn, j("c", 1005, "msg", "请先登录")); }
      else if (c == 1001) { detach(cn); reply(cn, j("c", 1001, "t", 1)); }
      else if (c == 1019) rename(cn, a, o);
      else if (c == 1021) send(cn, info(a, null));
      else if (c == 10012) rectify(cn);
      else if (c == 10018) pay(cn, a, o);
      else if (c == 10000) game(cn, a, o);
    } finally {
      // Handlers that only use send, or that return early, leave syn set, so the request still
      // gets one answer carrying "syn":1.
      if (cn.syn) reply(cn, j("c", 10000, "d", 1));   // a sync request nothing answered: release it
    }
  }

  private void game(Conn cn, Acct a, JSONObject o) throws JSONException {
    int d = o.optInt("d");
    Table t = cn.t;
    switch (d) {
      case 3: {
        int rid = o.optInt("rid");
        // Only rooms 0 and 1 exist; a current table is left first, paying the quit cost if a round
        // is in play.
        if (rid != 0 && rid != 1) { reply(cn, j("c", 1005, "msg", "房间不存在")); return; }
        if (t != null) quitTable(cn, true);
        enter(cn, rid, null);
        return;
      }
      case 14: {
        // A rematch stays in the same room but excludes the last opponent so a different bot sits
        // down; with no table it goes to room 0 and any bot may be picked.
        int rid = t == null ? 0 : t.rid;
        Acct prev = t == null ? null : other(t, seatOf(t, cn)).a;
        if (t != null) quitTable(cn, true);
        enter(cn, rid, prev);
        return;
      }
      case 13: {
        // Gold changes only when a round in play is quit, so the fresh 1020 goes out only then.
        boolean paid = t != null && t.playing;
        if (t != null) quitTable(cn, true);
        reply(cn, j("c", 1006));
        if (paid) send(cn, info(a, null));
        return;
      }
      case 6: ready(cn, t); return;
      case 20: score(cn, t, o); return;
      case 22: tool(cn, a, t, o); return;
      case 34:
        reply(cn, j("c", 10000, "d", 34));
        // Ends a timed room 0 round right away, with the two scores deciding the winner.
        if (t != null && t.playing && t.rid == 0) finish(t, null, null);
        return;
      case 24: buy(cn, a, o); return;
      case 25: upgrade(cn, a, o); return;
      case 26: ranking(cn, a, o.optInt("type")); return;
      // The stored level only ever rises.
      case 28: a.level = Math.max(a.level, o.optInt("level")); return;
      case 31: challenge(cn, a, o); return;
      case 32: draw(cn, a, o.optInt("t")); return;
      default: return;
    }
  }

  // ---------------------------------------------------------------- accounts

  private void login(Conn cn, JSONObject o) throws JSONException {
    String name = o.optString("name", ""), pwd = o.optString("pwd", "");
    cn.version = o.optString("version", "");
    Acct a = logins.get(name);
    String err = null;
    // The literal text "null" counts as an empty account name.
    if (name.isEmpty() || name.equals("null")) err = "账号不能为空";
    else if (a == null && o.optBoolean("mobile")) a = create(name, pwd);   // guest: device id
    else if (a == null) err = "账号不存在";
    else if (!a.pwd.equals(pwd)) err = "密码错误";
    if (err != null) { reply(cn, j("c", 1000, "re", 1, "msg", err, "bet", false)); return; }
    // A second login to the same account detaches the old connection (it leaves its table) and
    // sends it 1012; its socket stays open.
    if (a.conn != null && a.conn != cn) { Conn old = a.conn; detach(old); send(old, j("c", 1012)); }
    // A connection switching to another account first releases the one it had.
    if (cn.a != null && cn.a != a) detach(cn);
    cn.a = a; a.conn = cn;
    long today = LocalDate.now().toEpochDay();
    // bet is true while today's free draw is still unused.
    reply(cn, j("c", 1000, "re", 0, "bet", a.freeDay != today));
    send(cn, info(a, null));
    send(cn, tools(a));
    if (a.lastDay != today) {
      // Logging in on the day after the last login extends the streak; any gap resets it to 1. For
      // example, con 3 with lastDay yesterday becomes 4 and pays DAILY[3], which is 100.
      a.con = a.lastDay == today - 1 ? a.con + 1 : 1;
      int num = DAILY[Math.min(a.con, DAILY.length) - 1];
      a.gold += num;   // after the 1020 above: the client adds num itself
      send(cn, j("c", 10019, "num", num, "con", a.con));
    }
    // Set even when no bonus was paid, so later logins on the same day pay nothing.
    a.lastDay = today;
    if (!a.named()) send(cn, j("c", 10016));
    String v = newerVersion;
    if (newer(v, cn.version)) {
      // The link points back to this server's own port, where http() serves the download.
      String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port() + "/update/pop-" + v + ".apk";
      send(cn, j("c", 1013, "re", 1, "version", v, "msg", "发现新版本" + v + ",是否下载更新?", "url", url));
    }
  }

  private Acct create(String login, String pwd) {
    Acct a = new Acct();
    a.login = login; a.pwd = pwd; a.uid = nextUid++;
    // Only accounts made here enter logins, which keeps bots out of login and register lookups.
    all.add(a); logins.put(login, a);
    return a;
  }

  private void register(Conn cn, JSONObject o) throws JSONException {
    // The name is trimmed but the password is not; registering does not log in.
    String name = o.optString("name", "").trim(), pwd = o.optString("pwd", "");
    if (name.isEmpty() || pwd.isEmpty()) send(cn, j("c", 1017, "re", 2, "msg", "账号和密码不能为空"));
    else if (logins.containsKey(name)) send(cn, j("c", 1017, "re", 1, "msg", "账号已存在"));
    else { create(name, pwd); send(cn, j("c", 1017, "re", 0, "msg", "注册成功")); }
  }

  private void reconnect(Conn cn, JSONObject o) throws JSONException {
    Acct a = logins.get(o.optString("name", ""));
    // Falls back to matching the uid among human accounts only.
    if (a == null) for (Acct x : all) if (x.login != null && x.uid == o.optInt("uid", -1)) a = x;
    // The password is checked only when the request carries one; re 1 means bound, 0 means not.
    boolean ok = a != null && (!o.has("pwd") || a.pwd.equals(o.optString("pwd")));
    if (ok) {
      if (a.conn != null && a.conn != cn) { Conn old = a.conn; detach(old); send(old, j("c", 1012)); }
      cn.a = a; a.conn = cn;
    }
    reply(cn, j("c", 1009, "re", ok ? 1 : 0));
  }

  private void rename(Conn cn, Acct a, JSONObject o) throws JSONException {
    String name = o.optString("name", "").trim();
    // Length is counted in code points, so a character outside the BMP counts once; 2 to 8 are
    // allowed, and "0" is refused because it marks an unnamed account.
    int len = name.codePointCount(0, name.length());
    boolean taken = name.equals("0");
    for (Acct x : all) if (x != a && x.name.equals(name)) taken = true;
    if (len < 2 || len > 8) send(cn, j("c", 1019, "re", 0, "msg", "昵称须为2-8个字"));
    else if (taken) send(cn, j("c", 1019, "re", 0, "msg", "昵称已被使用"));
    else {
      a.name = name;
      a.sex = o.optInt("sex") == 1 ? 1 : 0;
      // sex is forced to 0 or 1 and icon clamped to 0..9.
      a.icon = Math.max(0, Math.min(9, o.optInt("icon")));
      send(cn, j("c", 1019, "re", 1, "name", name));
      send(cn, info(a, null));
    }
  }

  /** Leaves the table (a round in play is lost) and unbinds the account. */
  private void detach(Conn cn) throws JSONException {
    // Quitting here carries no gold penalty.
    if (cn.t != null) quitTable(cn, false);
    if (cn.a != null && cn.a.conn == cn) cn.a.conn = null;
    cn.a = null;
  }

  private JSONObject info(Acct a, String msg) throws JSONException {
    // next is the exp needed for the next level (lv*100); paiming is the 0-based place in the
    // weekly ranking, which is recomputed on every call.
    JSONObject m = j("c", 1020, "gold", a.gold, "userid", a.uid, "name", a.name, "tel", a.tel, "win", a.win,
        "lose", a.lose, "huiyuan", 0, "lv", a.lv, "exp", a.exp, "next", a.lv * 100, "sex", a.sex, "icon", a.icon,
        "lv_p", a.skill[0], "lv_f", a.skill[1], "lv_s", a.skill[2], "lv_e", a.skill[3],
        "paiming", rankOf(0, a), "score", a.level);
    if (msg != null) m.put("msg", msg);
    return m;
  }

  private static JSONObject tools(Acct a) throws JSONException {
    JSONObject m = j("c", 10000, "d", 27);
    for (int i = 0; i < 8; i++) m.put("tool" + i, a.tools[i]);
    return m;
  }

  // ---------------------------------------------------------------- menu jobs

  private void buy(Conn cn, Acct a, JSONObject o) throws JSONException {
    int type = o.optInt("type", -1), num = o.optInt("num");
    // Tools 0-3 cost according to the matching skill's level; 5, 6 and 7 have fixed prices; tool 4
    // and unknown types cost 0 and are refused. Type 1 at skill 2 costs 50, so num 3 takes 150.
    int unit = type >= 0 && type <= 3 ? TOOL_PRICE[type][a.skill[type] - 1]
        : type == 5 ? 50 : type == 6 ? 80 : type == 7 ? 100 : 0;
    // Capping num at 1000 keeps unit*num far inside int range (at most 100000).
    boolean ok = unit > 0 && num > 0 && num <= 1000 && a.gold >= unit * num;
    if (ok) { a.gold -= unit * num; a.tools[type] += num; }
    // re 0 means bought and 1 means refused; tool counts are resent either way.
    send(cn, j("c", 10000, "d", 24, "re", ok ? 0 : 1, "money", a.gold));
    send(cn, tools(a));
  }

  private void upgrade(Conn cn, Acct a, JSONObject o) throws JSONException {
    int t = o.optInt("t", -1);
    if (t < 0 || t > 3) { reply(cn, j("c", 1005, "msg", "没有这个技能")); return; }
    int lv = a.skill[t];
    // Cost depends on the current level; skill 0 at level 1 costs 100 and becomes level 2. Level 3
    // cannot go higher.
    String err = lv >= 3 ? "已是最高级" : a.gold < UPGRADE[t][lv - 1] ? "金币不足" : null;
    if (err == null) { a.gold -= UPGRADE[t][lv - 1]; a.skill[t] = lv + 1; }
    // The skill state reply always goes out first, followed by d=1 on success or a 1005 error.
    reply(cn, j("c", 10000, "d", 25, "t", t, "lv", a.skill[t], "gold", a.gold));
    send(cn, err == null ? j("c", 10000, "d", 1) : j("c", 1005, "msg", err));
  }

  private void draw(Conn cn, Acct a, int t) throws JSONException {
    long today = LocalDate.now().toEpochDay();
    // t 0 is the once-a-day free draw, t 1 a single draw for 50 gold, t 2 ten draws for 450.
    int cost = t == 1 ? 50 : t == 2 ? 450 : 0;
    String err = t < 0 || t > 2 ? "抽奖失败" : t == 0 && a.freeDay == today ? "今天的免费抽奖已用过"
        : a.gold < cost ? "金币不足" : null;
    if (err != null) { reply(cn, j("c", 10000, "d", 32, "t", -1, "msg", err)); return; }
    if (t == 0) a.freeDay = today;
    a.gold -= cost;
    int n = t == 2 ? 10 : 1;
    JSONArray list = new JSONArray();
    boolean toolsChanged = false;
    for (int i = 0; i < n; i++) {
      int slot = pickSlot(), prize = SLOT_PRIZE[slot];
      list.put(slot);
      // Codes 0-4 pay COINS; 5 gives 5 each of tools 5, 6 and 7; 6 gives one tool 6, 7 one tool 5,
      // and 8 one tool 7.
      if (prize <= 4) a.gold += COINS[prize];
      else {
        toolsChanged = true;
        if (prize == 5) { a.tools[5] += 5; a.tools[6] += 5; a.tools[7] += 5; }
        else a.tools[prize == 6 ? 6 : prize == 7 ? 5 : 7]++;
      }
    }
    // A single draw returns its slot in t; ten draws return t=-2 with the slot list; errors use
    // t=-1.
    reply(cn, n == 1 ? j("c", 10000, "d", 32, "t", list.getInt(0)) : j("c", 10000, "d", 32, "t", -2, "list", list));
    if (toolsChanged) send(cn, tools(a));
  }

  private int pickSlot() {
    int sum = 0;
    for (int w : SLOT_WEIGHT) sum += w;
    int r = rnd.nextInt(sum);
    // Subtracts weights until r goes negative: r=0 gives slot 0, and r=11 goes 10, 0, -6 and gives
    // slot 2.
    for (int i = 0; ; i++) if ((r -= SLOT_WEIGHT[i]) < 0) return i;
  }

  private void pay(Conn cn, Acct a, JSONObject o) throws JSONException {
    // money is clamped at 0 and decides how much is given for each type.
    int m = Math.max(0, o.optInt("money")), type = o.optInt("type");
    int[] pack = null;
    // Type 0 gives 100 gold per unit, type 1 raises every skill to 3, and type 3 gives 5 of tool 4
    // per unit.
    if (type == 0) a.gold += m * 100;
    else if (type == 1) Arrays.fill(a.skill, 3);
    else if (type == 2 || type == 6) pack = new int[] {0, 1, 2, 3};
    else if (type == 7 || type == 8) pack = new int[] {5, 6, 7, 3};
    else if (type == 3) a.tools[4] += m * 5;
    if (pack != null) {
      // For example, type 2 with money 3 gives 3 each of tools 0-3 plus 300 gold, while types 6-8
      // always give 5 each plus 500 gold.
      int k = type >= 6 ? 5 : m;   // the 2-yuan offer gives 5 of each (d=29 default)
      for (int i : pack) a.tools[i] += k;
      a.gold += k * 100;
    }
    send(cn, info(a, "充值成功"));
    send(cn, tools(a));
  }

  private void ranking(Conn cn, Acct a, int type) throws JSONException {
    // Unknown ranking types get no answer at all.
    if (type < 0 || type > 2) return;
    List<Acct> l = ranked(type, a);
    JSONObject h = j("c", 10000, "d", 26, "type", type, "start", 1);
    if (type < 2) {
      // index is the caller's 0-based place; type 2 gets neither index nor countdown.
      h.put("index", l.indexOf(a));
      if (type == 0) h.put("score", a.week); else h.put("win", a.win).put("lose", a.lose);
      // ranked has just run rollWeek, so weekKey+7 is next Monday; hour is what is left after
      // whole days.
      Duration left = Duration.between(LocalDateTime.now(), LocalDate.ofEpochDay(weekKey + 7).atStartOfDay());
      h.put("day", (int) left.toDays()).put("hour", (int) (left.toHours() % 24));
    }
    send(cn, h);
    JSONArray rows = new JSONArray();
    // Only the top 100 places are scanned; unnamed accounts are skipped but keep their index, so
    // listed indexes can have gaps.
    for (int i = 0; i < l.size() && i < 100; i++) {
      Acct x = l.get(i);
      if (!x.named()) continue;
      JSONObject r = j("index", i, "name", x.name);
      if (type == 0) r.put("icon", x.icon).put("sex", x.sex).put("score", x.week).put("line", x.conn != null ? 1 : 0).put("id", x.uid);
      else if (type == 1) r.put("icon", x.icon).put("sex", x.sex).put("win", x.win).put("lose", x.lose);
      else r.put("score", x.level).put("sex", x.sex).put("icon", x.icon);
      rows.put(r);
      // Rows go out ten at a time, and a last partial batch follows the loop.
      if (rows.length() == 10) { send(cn, j("c", 10000, "d", 26, "type", type, "list", rows)); rows = new JSONArray(); }
    }
    if (rows.length() > 0) send(cn, j("c", 10000, "d", 26, "type", type, "list", rows));
  }

  /** Named players (bots included) plus me, best first: 0 weekly score, 1 wins, 2 single-player level. */
  private List<Acct> ranked(int type, Acct me) {
    rollWeek();
    List<Acct> l = new ArrayList<>();
    for (Acct x : all) if (x.named() || x == me) l.add(x);
    // Best first: type 0 by weekly score, type 2 by level, type 1 by wins and then fewest losses;
    // the lower uid breaks any remaining tie.
    l.sort((x, y) -> type == 0 ? cmp(y.week, x.week, x, y)
        : type == 2 ? cmp(y.level, x.level, x, y) : x.win != y.win ? y.win - x.win : cmp(x.lose, y.lose, x, y));
    return l;
  }

  /**
   * Callers pass the pair already swapped for descending order; a tie falls back to ascending uid.
   */
  private static int cmp(int p, int q, Acct x, Acct y) { return p != q ? Integer.compare(p, q) : Integer.compare(x.uid, y.uid); }

  private int rankOf(int type, Acct a) { return ranked(type, a).indexOf(a); }

  /**
   * The week starts on Monday, using today when it is one.
   */
  private static long monday() { return LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toEpochDay(); }

  private void rollWeek() {
    long k = monday();
    // At a new week every account, bots included, has its weekly score and best round cleared.
    if (k != weekKey) { weekKey = k; for (Acct x : all) { x.week = 0; x.best = 0; } }
  }

  private void challenge(Conn cn, Acct a, JSONObject o) throws JSONException {
    int type = o.optInt("type"), uid = o.optInt("uid");
    Acct x = null;
    for (Acct y : all) if (y.uid == uid) x = y;
    if (type == 0) {
      // Type 0 issues a challenge; the target must be online, not the challenger, and not seated
      // at a table.
      String err = x == null || x.conn == null ? "对方不在线" : x == a ? "不能挑战自己"
          : x.conn.t != null ? "对方正在游戏中" : null;
      if (err != null) { send(cn, j("c", 10000, "d", 31, "type", 1, "msg", err)); return; }
      int time = (int) (System.currentTimeMillis() / 1000);
      challenges.put(a.uid, new int[] {x.uid, time});
      send(x.conn, j("c", 10000, "d", 31, "type", 2, "uid", a.uid, "time", time, "name", a.name));
      return;
    }
    // In replies (3 accept, 4 refuse) uid is the challenger, and the challenge must name the
    // replier as its target; it is removed before checking whether the challenger is still online.
    int[] p = challenges.get(uid);
    if (x == null || p == null || p[0] != a.uid) return;
    challenges.remove(uid);
    if (x.conn == null) { send(cn, j("c", 10000, "d", 31, "type", 1, "msg", "对方已下线")); return; }
    if (type == 4) { send(x.conn, j("c", 10000, "d", 31, "type", 4, "msg", a.name + "拒绝了你的挑战")); return; }
    if (type != 3) return;
    Conn them = x.conn;
    send(them, j("c", 10000, "d", 31, "type", 3));
    // Both players leave their tables, paying the quit cost if a round is in play, then share a
    // fresh room 0 table with the challenger in seat 0 and the round starting at once.
    if (them.t != null) quitTable(them, true);
    if (cn.t != null) quitTable(cn, true);
    Table t = new Table(0);
    t.seats[0] = new Seat(x, them); t.seats[1] = new Seat(a, cn);
    t.seats[0].ready = t.seats[1].ready = true;
    them.t = cn.t = t;
    send(them, d5(t)); send(cn, d5(t));
    startRound(t);
  }

  private void rectify(Conn cn) throws JSONException {
    Table t = cn.t;
    // where 0 means not at a table; otherwise the current table and round state are sent for a
    // resync.
    if (t == null) { send(cn, j("c", 10007, "where", 0)); return; }
    JSONObject g = j("start", t.playing ? 1 : 0, "userlist", users(t), "statelist", states(t));
    if (t.playing) {
      // Remaining seconds, never below 0: roundTime 60 and 45.5 s elapsed gives 15.
      if (t.rid == 0) g.put("time", Math.max(0, roundTime - (int) ((System.currentTimeMillis() - t.start) / 1000)));
      else g.put("total", raceTotal);
      g.put("combo", COMBO);
    }
    send(cn, j("c", 10007, "where", 1, "game", g));
  }

  // ---------------------------------------------------------------- tables and rounds

  private void enter(Conn cn, int rid, Acct exclude) throws JSONException {
    Table t = new Table(rid);
    t.seats[0] = new Seat(cn.a, cn);
    // The human takes seat 0 and a bot seat 1; no round starts until the human readies.
    t.seats[1] = new Seat(pickBot(exclude), null);
    cn.t = t;
    reply(cn, d5(t));
  }

  private Acct pickBot(Acct exclude) {
    List<Acct> bots = new ArrayList<>();
    for (Acct x : all) if (x.login == null && x != exclude) bots.add(x);
    // bots holds at most one exclusion, so with eight seeded bots it is never empty.
    return bots.get(rnd.nextInt(bots.size()));
  }

  /**
   * Any Conn that is not in seat 0 is taken to be seat 1.
   */
  private static Seat seatOf(Table t, Conn c) { return t.seats[0].c == c ? t.seats[0] : t.seats[1]; }

  private static Seat other(Table t, Seat s) { return t.seats[0] == s ? t.seats[1] : t.seats[0]; }

  /** Takes cn off its table. A round in play is lost (and costs gold when the player quits it). */
  private void quitTable(Conn cn, boolean penalty) throws JSONException {
    Table t = cn.t;
    cn.t = null;
    Seat mine = seatOf(t, cn), o = other(t, mine);
    if (t.playing) {
      // The cost is capped at the gold held: 30 gold loses 30.
      if (penalty) cn.a.gold -= Math.min(cn.a.gold, QUIT_COST);
      // The seat that stays wins, and the quitter gets no rewards or result message.
      finish(t, o, cn);
    }
    // Bumped even with no round in play, so any bot thread of this table stops.
    t.gen++;
    if (o.c != null) {   // a human stays: a bot takes the free seat
      // The quitter's seat goes to a bot other than the quitter, and the remaining human gets the
      // new line-up; if the other seat was a bot, the table is simply dropped.
      t.seats[t.seats[0] == mine ? 0 : 1] = new Seat(pickBot(cn.a), null);
      send(o.c, d5(t));
    }
  }

  private JSONObject d5(Table t) throws JSONException {
    return j("c", 10000, "d", 5, "rid", t.rid, "userlist", users(t), "statelist", states(t));
  }

  private JSONArray users(Table t) throws JSONException {
    JSONArray l = new JSONArray();
    for (Seat s : t.seats) {
      Acct a = s.a;
      JSONObject e = j("uid", a.uid, "name", a.name, "sex", a.sex, "icon", a.icon, "gold", a.gold, "lv", a.lv,
          "paiming", rankOf(t.rid == 0 ? 0 : 1, a));
      if (t.rid == 0) e.put("score", a.week); else e.put("win", a.win).put("lose", a.lose);
      l.put(e);
    }
    return l;
  }

  private static JSONArray states(Table t) throws JSONException {
    JSONArray l = new JSONArray();
    for (Seat s : t.seats) l.put(j("uid", s.a.uid, "ready", s.ready ? 1 : 0));
    return l;
  }

  private void ready(Conn cn, Table t) throws JSONException {
    if (t == null) { reply(cn, j("c", 1006)); return; }
    Seat mine = seatOf(t, cn), o = other(t, mine);
    mine.ready = true;
    reply(cn, j("c", 10000, "d", 15, "statelist", states(t)));
    if (o.c != null) send(o.c, j("c", 10000, "d", 15, "statelist", states(t)));
    // The round starts once both seats are ready, and the playing check keeps readying mid-round
    // from restarting it.
    if (o.ready && !t.playing) startRound(t);
  }

  private void startRound(Table t) throws JSONException {
    t.playing = true;
    t.start = System.currentTimeMillis();
    // This round's generation; bot threads started below keep it.
    int g = ++t.gen;
    for (Seat s : t.seats) { s.score = s.combo = s.bao = 0; s.pauseUntil = s.slowUntil = s.frenzyUntil = 0; }
    int[] b = new int[49];
    JSONArray blocks = new JSONArray();
    for (int i = 0; i < 49; i++) {
      do b[i] = rnd.nextInt(6);   // no ready-made line of three
      while ((i % 7 >= 2 && b[i - 1] == b[i] && b[i - 2] == b[i]) || (i >= 14 && b[i - 7] == b[i] && b[i - 14] == b[i]));
      blocks.put(b[i]);
    }
    JSONObject m = j("c", 10000, "d", 10, "bt", rnd.nextInt(4));
    if (t.rid == 0) m.put("time", roundTime); else m.put("total", raceTotal);
    m.put("combo", COMBO).put("userlist", users(t)).put("blocklist", blocks);
    for (Seat s : t.seats) {
      // Both humans get the same board; bot seats get a move thread instead.
      if (s.c != null) send(s.c, m);
      else botThread(t, s, g);
    }
  }

  private void botThread(Table t, Seat s, int g) {
    Thread th = new Thread(() -> {
      while (true) {
        // The sleep is 0.6 to 1.4 times botMs, so 1500 gives 900 to 2100 ms.
        try { Thread.sleep((long) (botMs * (0.6 + rnd.nextDouble() * 0.8))); } catch (InterruptedException e) { return; }
        synchronized (GameServer.this) {
          // The check runs under the monitor, so a finished or restarted round ends the thread
          // before it moves again.
          if (t.gen != g || !t.playing) return;
          try { botTick(t, s); } catch (JSONException e) { return; }
        }
      }
    }, "GameServer-bot");
    th.setDaemon(true);
    th.start();
  }

  /** One move of the seated bot: it scores, reports d=20, and now and then attacks or shows a face. */
  private void botTick(Table t, Seat s) throws JSONException {
    long now = System.currentTimeMillis(), age = now - t.start;
    // The bot is idle for the first 3 s, while paused, and in room 0 once the round time plus 3 s
    // has passed.
    if (age < 3000 || now < s.pauseUntil || (t.rid == 0 && age > roundTime * 1000L + 3000)) return;
    int pts = new int[] {20, 20, 20, 40, 40, 80}[rnd.nextInt(6)];
    s.combo = rnd.nextInt(10) < 6 ? s.combo + 1 : 1;
    // Example: base 40 at combo 3 gives 60; frenzy doubles it to 120, and slow then halves it to
    // 60.
    pts += 10 * (s.combo - 1);
    s.bao = now < s.frenzyUntil ? 1 : 0;
    if (s.bao == 1) pts *= 2;
    if (now < s.slowUntil) pts /= 2;
    s.score += pts;
    Seat o = other(t, s);
    send(o.c, j("c", 10000, "d", 20, "score", s.score, "combo", s.combo, "bao", s.bao));
    // In room 1 the first to reach raceTotal wins.
    if (t.rid == 1 && s.score >= raceTotal) { finish(t, s, null); return; }
    if (age > 6000 && rnd.nextInt(10) == 0) {
      // After 6 s, one tick in ten uses a tool (room 0 types 5-7, room 1 types 0-2 at the bot's
      // skill level); type 6 also boosts the bot's own score. Otherwise one tick in thirty sends a
      // face.
      int type = t.rid == 0 ? 5 + rnd.nextInt(3) : rnd.nextInt(3);
      if (type == 6) s.frenzyUntil = now + 5000;
      send(o.c, j("c", 10000, "d", 22, "type", type, "lv", type < 3 ? s.a.skill[type] : 0));
    } else if (rnd.nextInt(30) == 0) send(o.c, j("c", 10000, "d", 22, "type", 999, "face", rnd.nextInt(5)));
  }

  private void score(Conn cn, Table t, JSONObject o) throws JSONException {
    if (t == null || !t.playing) return;
    Seat mine = seatOf(t, cn), op = other(t, mine);
    // The reported totals replace the stored ones rather than adding to them.
    mine.score = o.optInt("score"); mine.combo = o.optInt("combo"); mine.bao = o.optInt("bao");
    send(op.c, j("c", 10000, "d", 20, "score", mine.score, "combo", mine.combo, "bao", mine.bao));
    if (t.rid == 1 && mine.score >= raceTotal) finish(t, mine, null);
  }

  private void tool(Conn cn, Acct a, Table t, JSONObject o) throws JSONException {
    if (t == null || !t.playing) return;
    Seat mine = seatOf(t, cn), op = other(t, mine);
    int type = o.optInt("type", -1);
    if (type == 999) {
      // A face uses up one tool 4 if any are left, but it is sent either way; against a bot, half
      // the time a random face comes back.
      if (a.tools[4] > 0) { a.tools[4]--; send(cn, tools(a)); }
      int face = Math.max(0, Math.min(4, o.optInt("face")));
      send(op.c, j("c", 10000, "d", 22, "type", 999, "face", face));
      if (op.c == null && rnd.nextBoolean()) send(cn, j("c", 10000, "d", 22, "type", 999, "face", rnd.nextInt(5)));
      return;
    }
    // Room 0 allows tools 5-7 and room 1 tools 0-2; wrong types or empty stock are ignored without
    // an answer.
    boolean valid = t.rid == 0 ? type >= 5 && type <= 7 : type >= 0 && type <= 2;
    if (!valid || a.tools[type] <= 0) return;
    a.tools[type]--;
    send(cn, tools(a));
    int lv = type < 3 ? a.skill[type] : 0;
    long now = System.currentTimeMillis();
    // Tool 0 pauses for PAUSE seconds (3 s at level 2). These deadlines only act on bot seats; a
    // human opponent just gets the d=22 message, and type 7 only uses up the tool.
    if (type == 0) op.pauseUntil = now + PAUSE[lv - 1] * 1000L;
    else if (type == 5 || type == 2) op.pauseUntil = now + 2000;
    else if (type == 1) op.slowUntil = now + 3000;
    else if (type == 6) mine.frenzyUntil = now + 5000;
    send(op.c, j("c", 10000, "d", 22, "type", type, "lv", lv));
  }

  /** Ends the round: winner from the two scores (or the given seat), stats, then d=11 to each player but skip. */
  private void finish(Table t, Seat forced, Conn skip) throws JSONException {
    t.playing = false;
    t.gen++;
    rollWeek();
    Seat[] s = t.seats;
    // A forced seat wins; otherwise the higher score wins, and 300 against 300 gives -1, so both
    // results are 2.
    int w = forced != null ? (forced == s[0] ? 0 : 1) : s[0].score == s[1].score ? -1 : s[0].score > s[1].score ? 0 : 1;
    int[] res = new int[2], bonus = new int[2];
    boolean[] best = new boolean[2], usedExp = new boolean[2];
    for (int i = 0; i < 2; i++) {
      Acct x = s[i].a;
      res[i] = w < 0 ? 2 : w == i ? 1 : 0;
      // Room 0 adds to the weekly score and best round; room 1 counts wins and losses, and a tie
      // changes neither. Stats are updated even for a quitter.
      if (t.rid == 0) { x.week += s[i].score; best[i] = s[i].score > x.best; if (best[i]) x.best = s[i].score; }
      else if (res[i] == 1) x.win++;
      else if (res[i] == 0) x.lose++;
      // Humans must ready again for the next round; bots stay ready.
      s[i].ready = s[i].c == null;
      if (s[i].c != null && s[i].c == skip) continue;   // a quitter earns nothing
      bonus[i] = res[i] == 1 ? 20 : 5;
      x.gold += bonus[i];
      int gain = res[i] == 1 ? 30 : 10;
      // One tool 3 adds EXP_PCT of the gain: a win at skill level 3 gives 30+15=45.
      if (x.tools[3] > 0) { x.tools[3]--; usedExp[i] = true; gain += gain * EXP_PCT[x.skill[3] - 1] / 100; }
      x.exp += gain;
      // Levels can chain: lv 2 with exp 190 plus 45 is 235, which becomes lv 3 with exp 35.
      while (x.exp >= x.lv * 100) { x.exp -= x.lv * 100; x.lv++; }
    }
    int type = t.rid == 0 ? 0 : 1;
    for (int i = 0; i < 2; i++) {
      Conn c = s[i].c;
      if (c == null || c == skip) continue;
      Acct x = s[i].a, y = s[1 - i].a;
      JSONObject m = j("c", 10000, "d", 11, "winner", res[i]);
      if (t.rid == 0) m.put("score", x.week).put("add", s[i].score).put("new", best[i]).put("score2", y.week);
      // Ranks are computed after this round's stats are applied.
      m.put("paiming", rankOf(type, x)).put("paiming2", rankOf(type, y)).put("gold", x.gold).put("bonus", bonus[i])
          .put("exp", x.exp).put("next", x.lv * 100).put("lv", x.lv);
      send(c, m);
      if (usedExp[i]) send(c, tools(x));
    }
  }

  // ---------------------------------------------------------------- update download

  static boolean newer(String v, String have) {
    if (v == null) return false;
    // Non-digit runs split the versions into numbers, and missing parts count as 0; "1.2.10" is
    // newer than "1.2.9", while "1.2" and "1.2.0" are equal, which gives false.
    String[] x = v.split("\\D+"), y = (have == null ? "" : have).split("\\D+");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      long p = num(x, i), q = num(y, i);
      if (p != q) return p > q;
    }
    return false;
  }

  private static long num(String[] s, int i) {
    // Parts out of range or unparsable (the empty part from a leading non-digit, or a number too
    // long for a long) count as 0.
    try { return i < s.length ? Long.parseLong(s[i]) : 0; } catch (NumberFormatException e) { return 0; }
  }

  /** A tiny HTTP/1.1 answer: GET /update/... gives some bytes (an "apk"), anything else 404. */
  private static void http(InputStream in, OutputStream out) throws IOException {
    ByteArrayOutputStream h = new ByteArrayOutputStream();
    int b, last = 0;
    while ((b = in.read()) >= 0 && h.size() < 8192) {
      h.write(b);
      last = (last << 8) | b;
      // last holds the latest four bytes; reading stops at a blank line (CRLF CRLF or LF LF) or
      // after 8192 bytes.
      if (last == 0x0d0a0d0a || (last & 0xffff) == 0x0a0a) break;
    }
    String[] p = h.toString("ISO-8859-1").split(" ");
    // p[1] is the request path, and only paths under /update/ succeed.
    boolean ok = p.length > 1 && p[1].startsWith("/update/");
    byte[] body = new byte[ok ? 4096 : 0];
    // A failed request has an empty body, so p[1] is only read when it exists; the body is 4096
    // bytes built from the path length.
    for (int i = 0; i < body.length; i++) body[i] = (byte) (i < 2 ? "PK".charAt(i) : i * 31 + p[1].length());
    String head = "HTTP/1.1 " + (ok ? "200 OK" : "404 Not Found") + "\r\nContent-Type: application/vnd.android.package-archive"
        + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    // HEAD gets the headers, including the Content-Length, but no body.
    if (!p[0].equals("HEAD")) out.write(body);
    out.flush();
  }
}
