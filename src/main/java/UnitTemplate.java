public class UnitTemplate {
    public String name;
    public int power;
    public int kind;
    public int tier;
    public int cost;
    public int range;
    public int hurt;
    public int[] bonus;
    public String icon;
    /**
     * count defaults to 1 when not set.
     */
    public int count = 1;
    public int target;
    public int area;
    public int level;
}
