package app.engine;

import app.engine2.TextButton;

public class ItemInfo {
    private TextButton sprite;
    public String name;
    public byte type;
    public int rarity;
    public int price;
    public int sellPrice;
    public int maxLevel;
    public int baseCost;
    public int upgradeCost;
    public int power;
    public int speed;
    public int radius;
    public int duration;
    public int cooldown;
    public int weight;
    public int stackSize;
    public int groupId = -1;
    public int linkedId = -1;

    @Override
    public Object clone() {
        ItemInfo item = new ItemInfo();
        item.power = this.power;
        item.baseCost = this.baseCost;
        item.upgradeCost = this.upgradeCost;
        item.cooldown = this.cooldown;
        item.maxLevel = this.maxLevel;
        item.radius = this.radius;
        item.type = this.type;
        item.groupId = this.groupId;
        item.speed = this.speed;
        item.sprite = this.sprite;
        item.name = this.name;
        item.duration = this.duration;
        item.price = this.price;
        item.sellPrice = this.sellPrice;
        item.rarity = this.rarity;
        item.weight = this.weight;
        item.stackSize = this.stackSize;
        item.linkedId = this.linkedId;
        return item;
    }
}
