/*
 * Static lookup tables for the battle tools, keyed by a tool index and a level from 1 to 3. They
 * give a display name, a description built from fixed text around a level-specific number, a
 * price, and the numeric effect amount. The numbers spliced into the descriptions match what
 * getEffectAmount returns for the same index and level, so changing one table means changing the
 * other. Current tool levels are read from GameState.toolLevels.
 */
package app.engine;

public final class EffectText {
    public static String[] effectNames = {"暂停攻击", "冰冻攻击", "石化攻击", "额外经验", "表情", "暂停攻击", "暴走", "同色炸弹"};

    /**
     * Index 999 is checked before the array lookup and returns the same text as entry 4; any other
     * index outside 0 to 7 throws.
     */
    public static String getName(int index) {
        if (index == 999) {
            return "表情";
        }
        return effectNames[index];
    }

    /**
     * Indexes 0 to 3 append a prefix, a number for level 1, 2 or 3, and a suffix; any other level
     * leaves out the number. Indexes 5 to 7 ignore level, and index 4 or unknown indexes return an
     * empty string.
     */
    public static String getDescription(int index, int level) {
        StringBuffer sb = new StringBuffer();
        if (index == 0) {
            sb.append("暂停对方游戏");
            if (level == 1) {
                sb.append("2");
            } else if (level == 2) {
                sb.append("3");
            } else if (level == 3) {
                sb.append("5");
            }
            sb.append("秒");
        } else if (index == 1) {
            sb.append("随机冰冻对方");
            if (level == 1) {
                sb.append("3");
            } else if (level == 2) {
                sb.append("4");
            } else if (level == 3) {
                sb.append("5");
            }
            sb.append("个图标");
        } else if (index == 2) {
            sb.append("随机石化");
            if (level == 1) {
                sb.append("一");
            } else if (level == 2) {
                sb.append("两");
            } else if (level == 3) {
                sb.append("三");
            }
            sb.append("排图标");
        } else if (index == 3) {
            sb.append("经验额外增加");
            if (level == 1) {
                sb.append("1");
            } else if (level == 2) {
                sb.append("3");
            } else if (level == 3) {
                sb.append("5");
            }
            // The digit followed by a trailing zero gives 10, 30 or 50 percent, the same amounts
            // getEffectAmount returns for index 3.
            sb.append("0%");
        } else if (index == 5) {
            sb.append("暂停对方游戏2秒");
        } else if (index == 6) {
            sb.append("进入暴走状态");
        } else if (index == 7) {
            sb.append("随机引爆一种同色炸弹");
        }
        return sb.toString();
    }

    /**
     * Only bundle sizes 5, 10, 15 and 20 get a quantity word; any other value returns the suffix
     * alone.
     */
    public static String getGiftPackText(int index) {
        StringBuffer sb = new StringBuffer();
        if (index == 5) {
            sb.append("一些");
        } else if (index == 10) {
            sb.append("很多");
        } else if (index == 15) {
            sb.append("大量");
        } else if (index == 20) {
            sb.append("巨量");
        }
        sb.append("道具和金币");
        return sb.toString();
    }

    /**
     * Indexes 0 to 3 scale with level (index 2 at level 3 costs 80) and return 0 for a level
     * outside 1 to 3; indexes 5 to 7 have flat prices and all others cost 0.
     */
    public static int getPrice(int index, int level) {
        if (index == 0) {
            if (level == 1) {
                return 20;
            }
            if (level == 2) {
                return 40;
            }
            if (level == 3) {
                return 60;
            }
            return 0;
        } else if (index == 1) {
            if (level == 1) {
                return 30;
            }
            if (level == 2) {
                return 50;
            }
            if (level == 3) {
                return 70;
            }
            return 0;
        } else if (index == 2) {
            if (level == 1) {
                return 40;
            }
            if (level == 2) {
                return 60;
            }
            if (level == 3) {
                return 80;
            }
            return 0;
        } else if (index == 3) {
            if (level == 1) {
                return 50;
            }
            if (level == 2) {
                return 70;
            }
            if (level == 3) {
                return 100;
            }
            return 0;
        } else if (index == 5) {
            return 50;
        } else {
            if (index == 6) {
                return 80;
            }
            if (index == 7) {
                return 100;
            }
            return 0;
        }
    }

    /**
     * Types past the end of toolLevels fall back to level 1; the array is created in the GameState
     * constructor, so GameState.getInstance() must have run first.
     */
    public static int getToolLevel(int type) {
        if (type < GameState.toolLevels.length) {
            return GameState.toolLevels[type];
        }
        return 1;
    }

    /**
     * Level indexes a four-entry table whose slot 0 is 0, so level must be 0 to 3 or the lookup
     * throws; index 0 at level 3 gives 5. Other indexes give 0.
     */
    public static int getEffectAmount(int index, int level) {
        int allCounts = 0;
        if (index == 0) {
            int[] values = new int[4];
            values[0] = 0;
            values[1] = 2;
            values[2] = 3;
            values[3] = 5;
            allCounts = values[level];
        } else if (index == 1) {
            int[] values = new int[4];
            values[0] = 0;
            values[1] = 3;
            values[2] = 4;
            values[3] = 5;
            allCounts = values[level];
        } else if (index == 2) {
            int[] values = new int[4];
            values[0] = 0;
            values[1] = 1;
            values[2] = 2;
            values[3] = 3;
            allCounts = values[level];
        } else if (index == 3) {
            int[] values = new int[4];
            values[0] = 0;
            values[1] = 10;
            values[2] = 30;
            values[3] = 50;
            allCounts = values[level];
        } else {
            allCounts = 0;
        }
        return allCounts;
    }
}
