/*
 * Reads item types, shop lists and equipment-set bonuses from text resources into static tables,
 * then serves lookups, stat totals, icon drawing and description text from those tables. loadItems
 * must run before every other method here; it calls loadEquipSets first, reads a header, then each
 * shop block, then one type line per item type followed by that type's item lines. Values are
 * stored as "key=value|" pairs and found with indexOf, and lists separate entries with "," and end
 * with "|". A SkillState refers to an item: its job field indexes itemTypes and its level field
 * indexes that type's frames array of UnitTemplate definitions.
 */
import javax.microedition.lcdui.Graphics;

public class ItemTable {

    static String itemImgPath;

    static MenuItemData itemTypes[];

    /**
     * Read before any item line is parsed, because parseItemDef multiplies stat sums by it to
     * derive prices for categories 0 and 1.
     */
    static int unitPrice;
    static int[][] equipSets;
    static String[] shopNames;
    static int[][] shopIds;
    static int[][] shopShowIds;



   static void loadItems() {
        //loading equipment sets
        loadEquipSets();

        // The header keys are searched from the start of the text, so their order in the file does
        // not matter.
        String data = GameScreen.display.readResourceText("/option/itemValue.txt");

        int pos = 0;
        int end = 0;

        int count;
        pos = data.indexOf("@typeCount");
        // Adding 1 skips the "=" itself, and the value then runs up to the next "|".
        pos = data.indexOf("=", pos) + 1;
        end = data.indexOf("|", pos);
        count = Integer.parseInt(data.substring(pos, end).toString());
        itemTypes = new MenuItemData[count];


        pos = data.indexOf("@itemImg");
        pos = data.indexOf("=", pos) + 1;
        end = data.indexOf("|", pos);
        itemImgPath = data.substring(pos, end).toString();


        pos = data.indexOf("@unitPrice");
        pos = data.indexOf("=", pos) + 1;
        end = data.indexOf("|", pos);
        unitPrice = Integer.parseInt(data.substring(pos, end).toString());

        int shopCount;
        pos = data.indexOf("@shopcount");
        pos = data.indexOf("=", pos) + 1;
        end = data.indexOf("|", pos);
        shopCount = Integer.parseInt(data.substring(pos, end).toString());
        shopNames = new String[shopCount];
        shopIds = new int[shopCount][];
        shopShowIds = new int[shopCount][];

        // Each search inside a shop block starts from pos, so every block must list its keys in
        // the order name, idCount, id, showCount, show, and the blocks are read in file order.
        for (int i = 0; i < shopCount; ++i) {
            pos = data.indexOf("@shopName", pos);
            pos = data.indexOf("=", pos) + 1;
            end = data.indexOf("|", pos);
            shopNames[i] = data.substring(pos, end).toString();

            pos = data.indexOf("@idCount", pos);
            pos = data.indexOf("=", pos) + 1;
            end = data.indexOf("|", pos);
            count = Integer.parseInt(data.substring(pos, end).toString());
            shopIds[i] = new int[count];
            // The search starts past the "@idCount" key, so "@id" matches the next key and not the
            // prefix of "@idCount".
            pos = data.indexOf("@id", pos);
            pos = data.indexOf("=", pos) + 1;
            // A one-entry list ends at "|". Otherwise the first entry ends at ",". For
            // "@id=3,7,9|" with idCount 3, the values read are 3, then 7, then 9, the last one
            // ending at "|". Element 0 is always written, so idCount must be at least 1.
            if (shopIds[i].length - 1 == 0) {
                end = data.indexOf("|", pos);

            } else {
                end = data.indexOf(",", pos);
            }

            shopIds[i][0] = Integer.parseInt(data.substring(pos, end).toString());
            for (int n = 1; n < shopIds[i].length; ++n) {
                // Each following entry starts just past the previous separator.
                pos = end + 1;
                if (n == shopIds[i].length - 1) {
                    end = data.indexOf("|", pos);
                } else {
                    end = data.indexOf(",", pos);
                }
                shopIds[i][n] = Integer.parseInt(data.substring(pos, end).toString());
            }

            pos = data.indexOf("@showCount", pos);
            pos = data.indexOf("=", pos) + 1;
            end = data.indexOf("|", pos);
            count = Integer.parseInt(data.substring(pos, end).toString());
            shopShowIds[i] = new int[count];
            // The search starts past "@showCount", so it reaches the separate "@show" key; the
            // list is read the same way as the id list.
            pos = data.indexOf("@show", pos);
            pos = data.indexOf("=", pos) + 1;
            if (shopShowIds[i].length - 1 == 0) {
                end = data.indexOf("|", pos);

            } else {
                end = data.indexOf(",", pos);
            }

            shopShowIds[i][0] = Integer.parseInt(data.substring(pos, end).toString());
            for (int n = 1; n < shopShowIds[i].length; ++n) {

                pos = end + 1;
                if (n == shopShowIds[i].length - 1) {
                    end = data.indexOf("|", pos);

                } else {
                    end = data.indexOf(",", pos);
                }
                shopShowIds[i][n] = Integer.parseInt(data.substring(pos, end).toString());
            }

        }

        // Type blocks come after all shops. Each "@typeName" line runs to "\r\n", so lines must
        // end with CRLF. The line is handed to parseItemType, and then exactly frames.length
        // "@name" lines follow and go to parseItemDef.
        String temp;
        for (int i = 0; i < itemTypes.length; i++) {
            pos = data.indexOf("@typeName", pos);
            end = data.indexOf("\r\n", pos);
            temp = data.substring(pos, end).toString();
            parseItemType(temp, i);
            // frames was sized from the type line's "@count", so the number of "@name" lines read
            // is fixed by that count.
            for (int m = 0; m < itemTypes[i].frames.length; m++) {
                pos = data.indexOf("@name", pos);
                end = data.indexOf("\r\n", pos);
                temp = data.substring(pos, end).toString();
                parseItemDef(temp, i, m);
                // Moving pos to the end of the line just consumed makes the next "@name" or
                // "@typeName" search start after it.
                pos = end;
            }
            pos = end;
        }
    }

    private static void loadEquipSets() {
        // Uses the same "key=value|" format as the item file, with the "@count" header followed by
        // count blocks of "@equip", "@coll" and "@att" in that order.
        String data = GameScreen.display.readResourceText("/option/setEquip.txt");


        int pos = 0;
        int end = 0;
        pos = data.indexOf("@count");
        pos = data.indexOf("=", pos) + 1;
        end = data.indexOf("|", pos);
        int count = Integer.parseInt(data.substring(pos, end).toString());
        equipSets = new int[count][9];

        for (int i = 0; i < count; i++) {
            pos = data.indexOf("@equip", pos);
            pos = data.indexOf("=", pos) + 1;
            end = data.indexOf("|", pos);
            equipSets[i][0] = Integer.parseInt(data.substring(pos, end).toString());
            pos = data.indexOf("@coll", pos);
            pos = data.indexOf("=", pos) + 1;
            end = data.indexOf("|", pos);
            equipSets[i][1] = Integer.parseInt(data.substring(pos, end).toString());
            pos = data.indexOf("@att", pos);
            pos = data.indexOf("=", pos) + 1;
            // The seven "@att" values are comma-separated, with the last ending at "|". They fill
            // columns 2..8: the loop's n of 1..6 writes column n+2, and the first value goes to
            // column 2.
            end = data.indexOf(",", pos);
            equipSets[i][2] = Integer.parseInt(data.substring(pos, end).toString());

            for (int n = 1; n < 7; n++) {
                pos = end + 1;
                if (n == 6) {
                    end = data.indexOf("|", pos);

                } else {
                    end = data.indexOf(",", pos);
                }
                equipSets[i][n + 2] = Integer.parseInt(data.substring(pos, end).toString());
            }
        }

    }
    
    /**
     * The type's image is loaded on the first draw and kept until clearItemImages. The cell is
     * 16x16, and frames[level].imageIndex selects the region.
     */
    public static void drawItem(SkillState inf, Graphics g, int x, int y, boolean showCount) {
        // GraphicsUtil.loadImage receives the current (null) image along with the type's
        // imagePath, and the result is cached on the type.
        if (itemTypes[inf.job].image == null) {
            itemTypes[inf.job].image = GraphicsUtil.loadImage(itemTypes[inf.job].image, itemTypes[inf.job].imagePath);
        }
        GraphicsUtil.drawFrame(g, itemTypes[inf.job].image, x, y, 16, 16, itemTypes[inf.job].frames[inf.level].imageIndex);

        // Categories 0, 2, 5 and 6 never show a count; all other categories show prereqIds when
        // showCount is set.
        if (itemTypes[inf.job].category != 0 && 
            itemTypes[inf.job].category != 2 && 
            itemTypes[inf.job].category != 5 && 
            itemTypes[inf.job].category != 6)
        {
            if(showCount)
            {
                String s = inf.prereqIds+"";
                // Right-aligns the number in the 16x16 cell, assuming 7 px per character. For "12"
                // the x offset is 16 - 14 = 2, and y is offset by 9.
                GraphicsUtil.drawNumber(g, x + 16 - s.length() * 7, y + 16 - 7, s, 0, false);
            }
        }

    }

    public static int[] getItemStats(SkillState inf) {
        // star is the per-step growth chosen from level. Level 0 gives -1, which means no growth.
        // Otherwise (level-1)%3 equal to 0 gives 1, equal to 1 gives 2, and equal to 2 gives 4. So
        // levels 1, 4 and 7 get 1, levels 2, 5 and 8 get 2, and levels 3, 6 and 9 get 4.
        int star = 0;
        if (inf.level == 0) {
            star = -1;
        } else {
            int a = (inf.level - 1) % 3;
            if (a == 0) {
                star = 1;
            } else {
                star = a * 2;
            }
        }


        int[] results = new int[7];

        // Starts from the type's base bonuses only. The rune and effects that getItemStat adds are
        // not included here.
        results[0] = itemTypes[inf.job].frames[inf.level].bonus[0];
        results[1] = itemTypes[inf.job].frames[inf.level].bonus[1];
        results[2] = itemTypes[inf.job].frames[inf.level].bonus[2];
        results[3] = itemTypes[inf.job].frames[inf.level].bonus[3];
        results[4] = itemTypes[inf.job].frames[inf.level].bonus[4];
        results[5] = itemTypes[inf.job].frames[inf.level].bonus[5];
        results[6] = itemTypes[inf.job].frames[inf.level].bonus[6];

        if (star != -1) {
            int n;
            int s = 0;
            // Runs prereqIds-1 steps. Steps 1-3 add star, steps 4-6 add star+1, and steps 7-9 add
            // star+2. From step 10 on, s is reset to 0, so those steps add star again. Only stats
            // 2..5 that are already nonzero grow. For example, with level 2 (star 2), prereqIds 5
            // and a base of 10: steps 1-3 give 16, and step 4 gives 19.
            for (n = 1; n < inf.prereqIds; n++) {
                s = 0;
                if (n < 4) {
                    s = 0;
                } else if (n < 7) {
                    s = 1;
                } else if (n < 10) {
                    s = 2;
                }
                if (results[2] != 0) {
                    results[2] = results[2] + star + s;
                }
                if (results[3] != 0) {
                    results[3] = results[3] + star + s;
                }
                if (results[4] != 0) {
                    results[4] = results[4] + star + s;
                }
                if (results[5] != 0) {
                    results[5] = results[5] + star + s;
                }
            }
        }
        return results;
    }

    /**
     * Builds the reference that indexes itemTypes by type and frames by index; toItemRef makes the
     * same reference from a parsed definition.
     */
    public static SkillState createItemRef(int type, int index) {
        return new SkillState(type, index);
    }

    public static UnitTemplate getItemDef(int type, int number) {

        return itemTypes[type].frames[number];
    }

    /**
     * Relies on typeIndex and itemIndex, which parseItemDef sets for every definition.
     */
    public static SkillState toItemRef(UnitTemplate it) {
        return new SkillState(it.typeIndex, it.itemIndex);
    }

    public static UnitTemplate getItemDef(SkillState it) {
        return itemTypes[it.job].frames[it.level];
    }

    public static int getItemStat(SkillState it, int att) {
        // att selects one of the seven bonus slots, from 0 to 6.
        int val = itemTypes[it.job].frames[it.level].bonus[att];
        // A weapon adds the rune set into it ("Khảm" keeps the rune in runeIndex).
        if (it.job == 0 && it.runeIndex != -1) {
            val += itemTypes[10].frames[it.runeIndex].bonus[att];
        }
        // Each effects row is read as [type, index, flag]. Only rows whose flag is 1 add the bonus
        // of that referenced item, so rows with any other flag are ignored.
        if (it.effects != null) {
            for (int i = 0; i < it.effects.length; i++) {
                if (it.effects[i][2] == 1) {
                    val += itemTypes[it.effects[i][0]].frames[it.effects[i][1]].bonus[att];
                }
            }
        }
        return val;
    }

    public static void applyItemBonus(UnitTemplate it, Actor p) {
        // Applies bonus slots 0..5 only; slot 6 is not added to the actor or to Stage.
        p.hp += it.bonus[0];
        p.mp += it.bonus[1];

        p.attack += it.bonus[2];
        p.defense += it.bonus[3];
        p.magicAttack += it.bonus[4];
        p.magicDefense += it.bonus[5];

        // Also adds to the running Stage totals, so each call accumulates there as well.
        Stage.bonusAttack += it.bonus[2];
        Stage.bonusDefense += it.bonus[3];
        Stage.bonusStamina += it.bonus[4];
        Stage.bonusSpirit += it.bonus[5];

        // hp and mp are capped at their maximums after adding, so any excess is lost. Negative
        // bonuses are not floored.
        if (p.hp > p.maxHp) {
            p.hp = p.maxHp;
        }
        if (p.mp > p.maxMp) {
            p.mp = p.maxMp;
        }
    }

    public static String describeItem(SkillState it, boolean inShop) {
        // The text is built from the markers "@", "&", "#", "/", "*" and "^" for whoever renders
        // it. The name and intro always come first, and the category then decides what follows.
        // Categories without a case here get only the name and intro.
        StringBuffer result = new StringBuffer();

        result.append("@");
        UnitTemplate item = getItemDef(it);
        result.append(item.name);   //name
        result.append("&@");
        result.append(getItemDef(it).intro);    //describe
        result.append("&");

        switch (itemTypes[it.job].category) {
            case 0: {
                result.append("#Trang bị cấp bậc hạn chế：/");
                result.append(item.levelLimit);
                result.append("&");

                // The contribution line appears only when describing an item in a shop.
                if (inShop) {
                    result.append("#Cống hiến ：/");
                    result.append(getItemDef(it).contribution);
                    result.append("&");
                }
                int val;
                int count = 0;
                // Uses getItemStat, so the rune and any flagged effects are included, and only
                // nonzero stats are listed.
                for (int i = 0; i < 7; i++) {
                    val = getItemStat(it, i);
                    if (val != 0) {
                        switch (i) {
                            case 0: {
                                result.append("@Tăng máu：/");
                                break;
                            }
                            case 1: {
                                result.append("@Tăng mana：/");
                                break;
                            }
                            case 2: {
                                result.append("@Công vật：/");
                                break;
                            }
                            case 3: {
                                result.append("@Thủ vât：/");
                                break;
                            }
                            case 4: {
                                result.append("@Công ma：/");
                                break;
                            }
                            case 5: {
                                result.append("@Thủ ma：/");
                                break;
                            }
                            case 6: {
                                result.append("@Trọng kích：/");
                                break;
                            }
                        }
                        result.append(val);
                        result.append("&");
                    }
                }
                // Type 0 also lists its rune (runeIndex) as an item of type 10. The value -1
                // means none.
                if (it.job == 0) {
                    result.append("Phụ ma：*");
                    if (it.runeIndex != -1) {
                        result.append(getItemDef(10, it.runeIndex).name + "/");
                    } else {
                        result.append("Không/");
                    }
                }

                //equipment set info
                result.append("&Thuộc tính trang bị：");
                // Every set row whose column 0 equals the item's level is listed, so several
                // matching rows each add a block.
                for (int i = 0; i < equipSets.length; i++) {
                    if (equipSets[i][0] == it.level) {
                        result.append("&Lắp ráp*");
                        result.append(equipSets[i][1]);
                        result.append("/Time：&");

                        for (int n = 0; n < 7; n++) {
                            // Set columns 2..8 map to stat slots 0..6.
                            val = equipSets[i][2 + n];
                            if (val != 0) {
                                switch (n) {
                                    case 0: {
                                        result.append("@Tăng máu：/");
                                        break;
                                    }
                                    case 1: {
                                        result.append("@Tăng mana：/");
                                        break;
                                    }
                                    case 2: {
                                        result.append("@Công vật：/");
                                        break;
                                    }
                                    case 3: {
                                        result.append("@Thủ vât：/");
                                        break;
                                    }
                                    case 4: {
                                        result.append("@Công ma：/");
                                        break;
                                    }
                                    case 5: {
                                        result.append("@Thủ ma：/");
                                        break;
                                    }
                                    case 6: {
                                        result.append("@Trọng kích：/");
                                        break;
                                    }
                                }
                                result.append(val);
                                result.append("&");
                            }
                        }
                    }
                }
            }
            break;
            case 1: {
                if (inShop) {
                    result.append("#Cống hiến ：/");
                    result.append(getItemDef(it).contribution);
                    result.append("&");
                }
                // Same stat list as category 0 but with different separators: slots 0 and 1 put
                // "&" before the value, and each value is followed by "/ ". There is no level
                // limit, rune or set section here.
                for (int i = 0; i < 7; i++) {
                    int val = getItemStat(it, i);
                    if (val != 0) {
                        switch (i) {
                            case 0: {
                                result.append("@Tăng máu：/&");
                                break;
                            }
                            case 1: {
                                result.append("@Tăng mana：/&");
                                break;
                            }
                            case 2: {
                                result.append("@Công vật：/");
                                break;
                            }
                            case 3: {
                                result.append("@Thủ vât：/");
                                break;
                            }
                            case 4: {
                                result.append("@Công ma：/");
                                break;
                            }
                            case 5: {
                                result.append("@Thủ ma：/");
                                break;
                            }
                            case 6: {
                                result.append("@Tỷ lệ tăng：/");
                                break;
                            }
                        }
                        result.append(val);
                        result.append("/ ");
                    }
                }

            }
            break;
            case 2: {
                if (inShop) {
                    result.append("#Cống hiến ：/");

                    result.append(getItemDef(it).contribution);
                    result.append("&");
                }

                // Level 0 omits the prereqIds line.
                if (it.level != 0) {
                    result.append("@Cấp bậc ：/");
                    result.append(it.prereqIds);
                    result.append("&");
                }

                result.append("@Sức mạnh ：/");
                result.append(it.progress);

                // The cap after progress is 20 at level 0, and otherwise prereqIds*10+30. For
                // example, prereqIds 3 gives a cap of 60.
                result.append("^/*");
                if (it.level == 0) {
                    result.append(20);
                } else {
                    result.append(it.prereqIds * 10 + 30);
                }

                result.append("/&");

                int val;

                for (int i = 0; i < 7; i++) {
                    // Uses getItemStats, the growth-adjusted base values, instead of getItemStat.
                    // It is recomputed on each pass but returns the same array contents every
                    // time.
                    val = getItemStats(it)[i];
                    if (val != 0) {
                        switch (i) {
                            case 0: {
                                result.append("@Tăng máu：/");
                                break;
                            }
                            case 1: {
                                result.append("@Tăng mana：/");
                                break;
                            }
                            case 2: {
                                result.append("@Công vật：/");
                                break;
                            }
                            case 3: {
                                result.append("@Thủ vât：/");
                                break;
                            }
                            case 4: {
                                result.append("@Công ma：/");
                                break;
                            }
                            case 5: {
                                result.append("@Thủ ma：/");
                                break;
                            }
                            case 6: {
                                result.append("@Trọng kích：/");
                                break;
                            }
                        }
                        result.append(val);
                        result.append("&");
                    }
                }

            }
            break;
            case 4: {
                if (inShop) {
                    // Only the shop contribution is added, with no trailing "&".
                    result.append("#Cống hiến ：/");
                    result.append(getItemDef(it).contribution);
                }
            }
            break;

        }

        return result.toString();
    }

    /**
     * Dropping the cached images makes the next drawItem for each type load its image again from
     * imagePath.
     */
    public static void clearItemImages() {
        for (int i = 0; i < itemTypes.length; i++) {
            if (itemTypes[i].image != null) {
                itemTypes[i].image = null;
            }
        }

    }

    public static void parseItemType(String data, int m) {
        int pos = 0;
        int end = 0;

        // data is one type line. Each later key is searched from the previous position, so keys
        // must appear in the order typeName, count, type, tCount, then optional imgSrc, then
        // imgID. Searching after "@count" keeps "@type" from matching the "@typeName" prefix.
        pos = data.indexOf("@typeName", pos);
        pos = data.indexOf("=", pos) + 1;
        end = data.indexOf("|", pos);
        String typeName = data.substring(pos, end).toString();

        int itemCount;
        pos = data.indexOf("@count", pos);
        pos = data.indexOf("=", pos) + 1;
        end = data.indexOf("|", pos);
        itemCount = Integer.parseInt(data.substring(pos, end).toString());

        int category;
        pos = data.indexOf("@type", pos);
        pos = data.indexOf("=", pos) + 1;
        end = data.indexOf("|", pos);
        category = Integer.parseInt(data.substring(pos, end).toString());

        int tCount;
        pos = data.indexOf("@tCount", pos);
        pos = data.indexOf("=", pos) + 1;
        end = data.indexOf("|", pos);
        tCount = Integer.parseInt(data.substring(pos, end).toString());


        String imageName = null;
        int imageIndex;
        pos = data.indexOf("@imgSrc", pos);
        // When "@imgSrc" is absent, pos becomes -1 and imagePath stays null. The "@imgID" search
        // then starts from -1, which String.indexOf treats as 0, so it scans the whole line.
        if (pos != -1) {
            pos = data.indexOf("=", pos) + 1;
            end = data.indexOf("|", pos);
            imageName = data.substring(pos, end).toString();
        }

        pos = data.indexOf("@imgID", pos);
        pos = data.indexOf("=", pos) + 1;
        end = data.indexOf("|", pos);
        imageIndex = Integer.parseInt(data.substring(pos, end).toString());

        itemTypes[m] = new MenuItemData();
        itemTypes[m].title = typeName;
        itemTypes[m].frames = new UnitTemplate[itemCount];
        itemTypes[m].category = category;
        itemTypes[m].imagePath = imageName;
        itemTypes[m].imageIndex = imageIndex;
        itemTypes[m].tCount = tCount;
    }

    public static void parseItemDef(String data, int m, int n) {
        int pos = 0;
        int end = 0;


        // data is one item line. Each required key here is searched from the start of the line, so
        // these keys can appear in any order.
        pos = data.indexOf("@name");
        pos = data.indexOf("=", pos) + 1;
        end = data.indexOf("|", pos);
        String itemName = data.substring(pos, end).toString();

        int levelLimit;
        int pos2 = data.indexOf("@liml");
        // A missing "@liml" is stored as -1, and so is a missing "@imgID".
        if (pos2 != -1) {

            pos = data.indexOf("=", pos2) + 1;
            end = data.indexOf("|", pos);
            levelLimit = Integer.parseInt(data.substring(pos, end).toString());
        } else {
            levelLimit = -1;
        }

        int type;
        pos = data.indexOf("@type");
        pos = data.indexOf("=", pos) + 1;
        end = data.indexOf("|", pos);
        type = Integer.parseInt(data.substring(pos, end).toString());

        int imageIndex;
        pos2 = data.indexOf("@imgID");
        if (pos2 != -1) {

            pos = data.indexOf("=", pos2) + 1;
            end = data.indexOf("|", pos);
            imageIndex = Integer.parseInt(data.substring(pos, end).toString());
        } else {
            imageIndex = -1;
        }
        int showId = -1;
        int useCount = 1;
        int price = 0;
        int bonus[] = new int[7];
        int tier = 0;
        int contribution = 0;

        // "@show" is required. Its value is stored as showId.
        pos = data.indexOf("=", data.indexOf("@show")) + 1;
        end = data.indexOf("|", pos);
        showId = Integer.parseInt(data.substring(pos, end).toString());

        // This relies on parseItemType having already set the category for type m. Categories 3
        // and 4 carry no "@att" list.
        if (itemTypes[m].category != 3 && itemTypes[m].category != 4) {
            //att
            pos = data.indexOf("=", data.indexOf("@att")) + 1;
            // Seven comma-separated stats, with the last ending at "|", are read in the same slot
            // order used by getItemStat and applyItemBonus.
            end = data.indexOf(",", pos);
            bonus[0] = Integer.parseInt(data.substring(pos, end).toString());

            for (int i = 1; i < 7; ++i) {
                pos = end + 1;
                if (i == 6) {
                    end = data.indexOf("|", pos);
                } else {
                    end = data.indexOf(",", pos);
                }
                bonus[i] = Integer.parseInt(data.substring(pos, end).toString());
            }

            // Defaults to 1 when "@useCount" is absent.
            pos2 = data.indexOf("@useCount");
            if (pos2 != -1) {
                pos = data.indexOf("=", pos2) + 1;
                end = data.indexOf("|", pos);
                useCount = Integer.parseInt(data.substring(pos, end).toString());
            }


            //get Price
            if (itemTypes[m].category == 0) {
                // Example: bonus[2..6] of 5, 3, 0, 0, 0 with unitPrice 10 gives a price of 80.
                // Slots 0 and 1 do not count for category 0.
                price = (bonus[2] + bonus[3] + bonus[4] + bonus[5] + bonus[6]) * unitPrice;
            } else if (itemTypes[m].category == 1) {
                // Integer division applies throughout. With bonus[0]=60, bonus[1]=40 and the other
                // slots 0, the price is 10 + 10 = 20.
                price = (bonus[0] / 6 + bonus[1] / 4 + (bonus[2] + bonus[3] + bonus[4] + bonus[5] + bonus[6]) * unitPrice * 3 / 2);
            }
        }
        // An explicit "@price" replaces the derived price. Its value is looked up from pos, past
        // the keys already read, so it must follow them in the line.
        if (data.indexOf("@price") != -1) {
            pos = data.indexOf("=", data.indexOf("@price", pos)) + 1;
            end = data.indexOf("|", pos);
            price = Integer.parseInt(data.substring(pos, end).toString());

        }

        // "@sw" fills contribution, which stays 0 when the key is absent. It is looked up from pos
        // in the same way as "@price".
        if (data.indexOf("@sw") != -1) {
            pos = data.indexOf("=", data.indexOf("@sw", pos)) + 1;
            end = data.indexOf("|", pos);
            contribution = Integer.parseInt(data.substring(pos, end).toString());
        }

        //intro
        pos = data.indexOf("=", data.indexOf("@intro")) + 1;
        end = data.indexOf("|", pos);
        String itemIntro = data.substring(pos, end).toString();

        // One UnitTemplate is created per item and owned by the frames array of its type.
        itemTypes[m].frames[n] = new UnitTemplate();

        itemTypes[m].frames[n].name = itemName;
        itemTypes[m].frames[n].levelLimit = levelLimit;
        itemTypes[m].frames[n].type = type;
        itemTypes[m].frames[n].imageIndex = imageIndex;
        itemTypes[m].frames[n].intro = itemIntro;
        itemTypes[m].frames[n].price = price;

        itemTypes[m].frames[n].contribution = contribution;
        itemTypes[m].frames[n].showId = showId;
        // typeIndex and itemIndex record this item's type and index so that toItemRef can rebuild a
        // reference.
        itemTypes[m].frames[n].typeIndex = m;
        itemTypes[m].frames[n].itemIndex = n;

        // For categories 3 and 4, tier, bonus and useCount are not assigned here, so callers that
        // read bonus for those categories get whatever UnitTemplate starts with.
        if (itemTypes[m].category != 3 && itemTypes[m].category != 4) {
            itemTypes[m].frames[n].tier = tier;
            itemTypes[m].frames[n].bonus = bonus;
            itemTypes[m].frames[n].useCount = useCount;
        }
    }
}
