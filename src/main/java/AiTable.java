public class AiTable {
    static AiRule[] aiRules = null;
    static ItemTemplate[] properties;

    public AiTable() {
    }

    public static void loadAiTable() {
        String text = GameScreen.display.readResourceText("/option/ai.txt");
        int pos = 0;
        int index = 0;

        pos = text.indexOf("@count=", pos);
        pos = text.indexOf("=", pos);

        int size = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
        aiRules = new AiRule[size];

        for (int i = 0; i < size; i++) {
            // Each rule is one "@ai|" line ending in CRLF; pos moves to the line end so the next
            // search starts after it.
            int nextStart = text.indexOf("@ai|", pos);
            int lineEnd = text.indexOf("\r\n", nextStart);
            parseAi(text.substring(nextStart, lineEnd), i);
            pos = lineEnd;
        }
    }

    public static void parseAi(String s, int index) {
        AiRule r = new AiRule();
        int pos = 0;
        int effectIndex = 0;

        pos = s.indexOf("@kind");
        pos = s.indexOf("=", pos);
        r.kind = Integer.parseInt(s.substring(pos + 1, s.indexOf("|", pos)));

        pos = s.indexOf("@iq");
        pos = s.indexOf("=", pos);
        r.aggro = Integer.parseInt(s.substring(pos + 1, s.indexOf("|", pos)));

        pos = s.indexOf("@alertarea");
        pos = s.indexOf("=", pos);
        r.sightRange = Integer.parseInt(s.substring(pos + 1, s.indexOf("|", pos)));

        pos = s.indexOf("@attackarea");
        pos = s.indexOf("=", pos);
        r.castRange = Integer.parseInt(s.substring(pos + 1, s.indexOf("|", pos)));

        boolean magicAttack = false;
        // Flags hold only when their key is present; a flag's value is never read.
        if (s.indexOf("@magicattack") != -1) {
            magicAttack = true;
        }

        boolean selfAttack = false;
        if (s.indexOf("@selfattack") != -1) {
            selfAttack = true;
        }

        boolean stop = false;
        if (s.indexOf("@stop") != -1) {
            stop = true;
        }

        boolean fly = false;
        if (s.indexOf("@fly") != -1) {
            fly = true;
        }

        r.flying = fly;
        r.stationary = stop;
        r.hasSpells = magicAttack;
        r.chases = selfAttack;
        aiRules[index] = r;
    }

    /**
     * Dropping both tables means the load methods must run again before the tables are used.
     */
    public void release() {
        properties = null;
        aiRules = null;
        System.gc();
    }

    public static void loadProperties() {
        String str = GameScreen.display.readResourceText("/option/property.txt");
        int pos = 0;
        int index = 0;

        pos = str.indexOf("@count=", pos);
        pos = str.indexOf("=", pos);

        int itemCount = Integer.parseInt(str.substring(pos + 1, str.indexOf("\r\n", pos)));
        properties = new ItemTemplate[itemCount];

        for (int i = 0; i < itemCount; i++) {
            int nextStart = str.indexOf("@property", pos);
            // Each property block runs up to the next "END"; a block without it makes substring
            // fail.
            int endIndex = str.indexOf("END", nextStart);
            parseProperty(str.substring(nextStart, endIndex), i);
            pos = endIndex;
        }
    }

    public static void parseProperty(String data, int index) {
        int pos = 0;
        int effectIndex = 0;

        pos = data.indexOf("=");
        // The name is the value after the first "=" in the block.
        String name = data.substring(pos + 1, data.indexOf("|", pos));

        boolean tradable = false;
        if (data.indexOf("@Relive") != -1) {
            tradable = true;
        }

        // Each key is searched for after the previous value, so keys must appear in this order.
        pos = data.indexOf("=", data.indexOf("@shadow", pos));
        int requiredContribution = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@Element", pos));
        int itemType = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@speed", pos));
        int category = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@ani", pos));
        int tier = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@ai", pos));
        int requiredLevel = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@hp", pos));
        int maxStack = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@mp", pos));
        int minLevel = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@powA", pos));
        int weight = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@tecA", pos));
        int basePrice = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@powD", pos));
        int durability = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@tecD", pos));
        int sellPrice = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        int[][] recipes = null;
        // "@magic" is optional; without it recipes stay null and pos becomes -1, so the "@item"
        // search that follows starts from the beginning of the block.
        pos = data.indexOf("@magic", pos);
        if (pos != -1) {
            pos = data.indexOf("=", pos);
            recipes = GraphicsUtil.parseIntList2D(data.substring(pos + 1, data.indexOf("|", pos)), 2);
        }

        pos = data.indexOf("=", data.indexOf("@item", pos));
        // Requirements are read as rows of 3 ints and recipes as rows of 2.
        int[][] requirements = GraphicsUtil.parseIntList2D(data.substring(pos + 1, data.indexOf("|", pos)), 3);

        properties[index] = new ItemTemplate();
        properties[index].requiredContribution = requiredContribution;
        properties[index].itemType = (byte) itemType;
        properties[index].itemName = name;
        properties[index].tradable = tradable;
        properties[index].category = category;
        properties[index].tier = (byte) tier;
        properties[index].requiredLevel = requiredLevel;
        properties[index].maxStack = maxStack;
        properties[index].minLevel = minLevel;
        properties[index].weight = weight;
        properties[index].basePrice = basePrice;
        properties[index].durability = durability;
        properties[index].sellPrice = sellPrice;
        properties[index].requirements = requirements;
        properties[index].recipes = recipes;
    }
}
