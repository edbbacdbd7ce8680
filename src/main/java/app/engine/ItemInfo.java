/*
 * Plain record for a character or player: display data, economy values, progress and match
 * statistics, with groupId and uid defaulting to -1. clone copies each field by hand into a new
 * ItemInfo, so a subclass such as GameState clones into a plain ItemInfo, and the sprite reference
 * is shared rather than duplicated.
 */
package app.engine;

import app.engine2.TextButton;

public class ItemInfo {
    private TextButton sprite;
    public String name;
    public byte sex;
    public int icon;
    public int price;
    public int sellPrice;
    public int gold;
    public int baseCost;
    public int level;
    public int exp;
    public int speed;
    public int nextExp;
    public int wins;
    public int losses;
    public int rank;
    public int score;
    public int groupId = -1;
    public int uid = -1;

    @Override
    public Object clone() {
        ItemInfo item = new ItemInfo();
        item.exp = this.exp;
        item.baseCost = this.baseCost;
        item.level = this.level;
        item.losses = this.losses;
        item.gold = this.gold;
        item.nextExp = this.nextExp;
        item.sex = this.sex;
        item.groupId = this.groupId;
        item.speed = this.speed;
        item.sprite = this.sprite;
        item.name = this.name;
        item.wins = this.wins;
        item.price = this.price;
        item.sellPrice = this.sellPrice;
        item.icon = this.icon;
        item.rank = this.rank;
        item.score = this.score;
        item.uid = this.uid;
        return item;
    }
}
