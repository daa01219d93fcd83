public class AiTable {
    static AiRule[] aiRules = null;
    static ItemTemplate[] properties;

    public AiTable() {
    }

    public static void loadAiTable() {
        String text = GameScreen.display.readResourceText("/option/ai.txt");
        int pos = 0;

        pos = text.indexOf("@count=", pos);
        pos = text.indexOf("=", pos);

        // The count runs to the first CRLF after "=", so the header line must end with \r\n; e.g.
        // "@count=12\r\n" allocates 12 slots.
        int size = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
        aiRules = new AiRule[size];

        for (int i = 0; i < size; i++) {
            int nextStart = text.indexOf("@ai|", pos);
            int lineEnd = text.indexOf("\r\n", nextStart);
            // Each rule is exactly one line cut at its CRLF; if the last line has no trailing
            // \r\n, lineEnd is -1 and substring throws.
            parseAi(text.substring(nextStart, lineEnd), i);
            // Moving pos to the line end keeps the next search from finding the same record again.
            pos = lineEnd;
        }
    }

    public static void parseAi(String s, int index) {
        AiRule r = new AiRule();
        int pos = 0;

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

        // Flags carry no value: presence of the tag text anywhere in the line sets them.
        boolean magicAttack = false;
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
     * Clears the static tables that every instance shares, then asks the VM to collect.
     */
    public void release() {
        properties = null;
        aiRules = null;
        System.gc();
    }

    public static void loadProperties() {
        String str = GameScreen.display.readResourceText("/option/property.txt");
        int pos = 0;

        pos = str.indexOf("@count=", pos);
        pos = str.indexOf("=", pos);

        // Unlike ai.txt, a record here may span several lines; the slice ends just before the next
        // "END".
        int itemCount = Integer.parseInt(str.substring(pos + 1, str.indexOf("\r\n", pos)));
        properties = new ItemTemplate[itemCount];

        for (int i = 0; i < itemCount; i++) {
            int nextStart = str.indexOf("@property", pos);
            int endIndex = str.indexOf("END", nextStart);
            parseProperty(str.substring(nextStart, endIndex), i);
            pos = endIndex;
        }
    }

    public static void parseProperty(String data, int index) {
        int pos = 0;

        pos = data.indexOf("=");
        String name = data.substring(pos + 1, data.indexOf("|", pos));

        boolean relive = false;
        if (data.indexOf("@Relive") != -1) {
            relive = true;
        }

        pos = data.indexOf("=", data.indexOf("@shadow", pos));
        int shadow = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@Element", pos));
        int element = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@speed", pos));
        int speed = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@ani", pos));
        int animIndex = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@ai", pos));
        int aiIndex = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@hp", pos));
        int hp = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@mp", pos));
        int mp = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@powA", pos));
        int powerAttack = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@tecA", pos));
        int techAttack = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@powD", pos));
        int powerDefense = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        pos = data.indexOf("=", data.indexOf("@tecD", pos));
        int techDefense = Integer.parseInt(data.substring(pos + 1, data.indexOf("|", pos)));

        int[][] attacks = null;
        // "@magic" is optional; without it attacks stay null and pos becomes -1, so the "@item"
        // search that follows starts from the beginning of the block.
        pos = data.indexOf("@magic", pos);
        if (pos != -1) {
            pos = data.indexOf("=", pos);
            attacks = GraphicsUtil.parseIntList2D(data.substring(pos + 1, data.indexOf("|", pos)), 2);
        }

        pos = data.indexOf("=", data.indexOf("@item", pos));
        // Drops are read as rows of 3 ints and attacks as rows of 2.
        int[][] drops = GraphicsUtil.parseIntList2D(data.substring(pos + 1, data.indexOf("|", pos)), 3);

        properties[index] = new ItemTemplate();
        properties[index].shadow = shadow;
        // element and animIndex are stored as bytes, so values above 127 wrap; e.g. 200 becomes
        // -56.
        properties[index].element = (byte) element;
        properties[index].name = name;
        properties[index].relive = relive;
        properties[index].speed = speed;
        properties[index].animIndex = (byte) animIndex;
        properties[index].aiIndex = aiIndex;
        properties[index].hp = hp;
        properties[index].mp = mp;
        properties[index].powerAttack = powerAttack;
        properties[index].techAttack = techAttack;
        properties[index].powerDefense = powerDefense;
        properties[index].techDefense = techDefense;
        properties[index].drops = drops;
        properties[index].attacks = attacks;
    }
}
